/**
 * The ROI types in which the Alae_Tracker can show its estimates in the resliced image.
 */
public enum ROITypes {
	POINT_ROI ("Point"),
	FREEHAND_ROI ("Freehand"),
	POLYGON_ROI ("Polygon");
	
	final String stringValue;
	ROITypes(String name){
		stringValue = name;
	}
	/** The labels of all types, in the order of their ordinals. */
	static String[] getStringArray(){
		ROITypes[] types = values();
		String[] result = new String[types.length];
		for(int i = 0; i < types.length; ++i){
			result[i] = types[i].stringValue;
		}
		return result;
	}
	static ROITypes getByNumber(int number){ return values()[number]; }
}
