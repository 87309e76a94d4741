import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Polygon;

/**
 * Pairs three polyline ROIs from the ROI Manager and measures the x offset between paired points.
 * It then reports the mean and variance of the absolute and signed offsets.
 */
public class ValidateMeasurementsGroundTruth implements PlugInFilter, PlugIn{
	
	Roi[][] roiPairs; /** The roi pairs to apply the difference to. **/
	int[][][] xvals;
	double[] signeddifferences;
	double[] absdifferences; /** actual differences. Order: rois as given in selection -> y-value in image -> first element is the same for all... **/
	unit unitType;
	
	enum unit{
		PIXELS ("pixels", "px"),
		MILLIMETERS ("millimeters", "mm");
		
		final String stringValue;
		final String shortStringValue;
		unit(String name, String shortName){
			stringValue = name;
			shortStringValue = shortName;
		}
		static String[] getArray(){
			unit[] units = values();
			String[] result = new String[units.length];
			for(int i = 0; i < units.length; ++i){
				result[i] = units[i].stringValue;
			}
			return result;
		}
		public String toString() { return stringValue; }
	}
	
	ImagePlus img;
	private boolean debug = false;

	@Override
	public void run(String arg) {
		// ImageJ always starts this class here, so the image that is open is taken; with no image
		// there is no calibration, so only pixel units can be used.
		img = WindowManager.getCurrentImage();
		run((ImageProcessor) null);
	}
	
	@Override
	public int setup(String arg, ImagePlus imp) {
		img = imp;
		// NO_CHANGES: the image is only read.
		return DOES_ALL + NO_CHANGES;
	}

	@Override
	public void run(ImageProcessor ip) {
		roiPairs = new Roi[3][2];
		if(!showDialog()) return;
		getValues();
		if(!getDifferences()) return;
		// These values feed only the debug output, because showResultTable computes its own.
		double absMean = calculateMean(absdifferences);
		double signedMean = calculateMean(signeddifferences);
		showResultTable();
		
		if(debug){
			System.out.println("Abs. Mean: " + absMean);
			System.out.println("Signed Mean: " + signedMean);
			
			System.out.println("Abs. Variance: " + calculateVariance(absdifferences, absMean));
			System.out.println("Signed Variance: " + calculateVariance(signeddifferences, signedMean));
		}
	}
	
	/**
	 * Returns false if the dialog was canceled or the input is invalid
	 */
	public boolean showDialog(){
		GenericDialog gd = new GenericDialog("Plugin options");
		gd.addMessage("Put in field corresponding ROI pairs, separate elements with \",\"");
		gd.addStringField("ROI pair 1", "");
		gd.addStringField("ROI pair 2", "");
		gd.addStringField("ROI pair 3", "");
		gd.addChoice("Unit", unit.getArray(), unit.getArray()[0]);
		gd.showDialog();
		if(gd.wasCanceled()) return false;
		String[] pairsString = new String[]{ gd.getNextString(), gd.getNextString(), gd.getNextString() };
		unitType = unit.values()[gd.getNextChoiceIndex()];
		
		// Millimetres need the image calibration, so without an image, or with an image that is not
		// calibrated in mm, the unit falls back to pixels.
		if(img == null && unitType != unit.PIXELS){
			IJ.showMessage("Unit type " + unitType.stringValue + " not supported if no image is available. " +
							"Unit type is set to " + unit.PIXELS.stringValue + ".");
			unitType = unit.PIXELS;
		}else if(unitType == unit.MILLIMETERS && !img.getCalibration().getXUnit().equals("mm")){
			IJ.showMessage("Unit type " + unitType.stringValue + " needs an image calibrated in mm. " +
							"Unit type is set to " + unit.PIXELS.stringValue + ".");
			unitType = unit.PIXELS;
		}
		
		
		int[][] roiPairIDs = new int[3][2];
		
		for(int i = 0; i < 3; ++i){
			// Whitespace is removed so that "3, 7" parses. Each field must then hold exactly two
			// integers.
			pairsString[i] = pairsString[i].replaceAll("\\s", "");
			String[] ids = pairsString[i].split(",");
			
			if(debug){
				for(String id : ids){
					System.out.println(id);
				}
			}
			
			if(ids.length != 2){ IJ.error("Invalid number of ROIs in input field - plugin aborted"); return false; }
			try{
				roiPairIDs[i][0] = Integer.parseInt(ids[0]);
				roiPairIDs[i][1] = Integer.parseInt(ids[1]);
			}catch(NumberFormatException e){
				IJ.error("Not able to parse " + ids[0] + " or " + ids[1]);
				return false;
			}
		}
		
		// The IDs are zero-based indexes into the manager's current ROI list.
		RoiManager roiManager = RoiManager.getInstance() == null ? new RoiManager() : RoiManager.getInstance();
		Roi[] currentRois = roiManager.getRoisAsArray();
		//TODO: Check if array is sorted in order of inserting -> 1.) Sort the array, 2.) identify the rois you need - give order
		
		for(int i = 0; i < 3; ++i){
			for(int id : roiPairIDs[i]){
				if(id < 0 || id >= currentRois.length){ IJ.error("No ROI with index " + id + " - plugin aborted"); return false; }
			}
			if(currentRois[roiPairIDs[i][0]].getType() != Roi.POLYLINE 
					|| currentRois[roiPairIDs[i][1]].getType() != Roi.POLYLINE){
				IJ.error("ROI type must be POLYLINE! - plugin aborted"); return false;
			}
			roiPairs[i][0] = currentRois[roiPairIDs[i][0]];
			roiPairs[i][1] = currentRois[roiPairIDs[i][1]];
		}
		
		return true;
	}
		
	
	/**
	 * gets the corresponding x-values for the pairs of rois given from the user and saves them to xvals
	 */
	boolean getValues() throws IllegalArgumentException
	{
		
		//TODO: this is not checked to be working!!!!!!
		xvals = new int[3][2][];
		
		for(int i = 0; i < 3; ++i){
			Polygon poly0 = roiPairs[i][0].getPolygon();
			Polygon poly1 = roiPairs[i][1].getPolygon();
			
			xvals[i][0] = new int[poly0.npoints];
			xvals[i][1] = new int[poly1.npoints];
			
			// Points are paired by index, so both lines need the same point count in matching
			// order; getDifferences checks that, so only the points both have are copied here.
			for(int idx = 0; idx < Math.min(poly0.npoints, poly1.npoints); ++idx){
				xvals[i][0][idx] = poly0.xpoints[idx];
				xvals[i][1][idx] = poly1.xpoints[idx];
			}
		
		}
		
		return true;
	}
	
	/**
	 * Calculates the differences of all the x values of the roi pairs and puts them in the arrays absdifferences and signeddifferences
	 * @return false if the pairs differ in length, and the plugin is aborted
	 */
	public boolean getDifferences()
	{
		
		if(xvals[0][0].length != xvals[1][0].length || xvals[1][0].length != xvals[2][0].length) {
			 IJ.error("Plugin can only handle thre rois with same length. Pluin is aborted.");
			 return false;
		}
		
		for(int i = 0; i < 3; ++i){
			
			Polygon poly0 = roiPairs[i][0].getPolygon();
			Polygon poly1 = roiPairs[i][1].getPolygon();
			
			if(poly0.npoints != poly1.npoints){
				throw new IllegalArgumentException(
						"Number of points for ROIs does not coincide. Polygon 0: " + 
							poly0.npoints + ", " + "Polygon 1: " + poly1.npoints + ".\n" + 
							" Problem for ids " + roiPairs[i][0] + " and " + roiPairs[i][1] + ".");
			}
			
		}
		
		int npoints = xvals[0][0].length;
		//TODO: Check this line
		absdifferences = new double[3*npoints];
		signeddifferences = new double[3*npoints];
		
		
		for(int i = 0; i < 3; ++i){
				for(int j = 0; j < npoints; ++j){
					// The sign is first ROI minus second. It is positive when the first line lies
					// to the right.
					double distance = xvals[i][0][j] - xvals[i][1][j];
					
					// Scaling is applied only when the calibration's x unit is exactly "mm".
					if(unitType == unit.MILLIMETERS){
						Calibration calibr = img.getCalibration();
						if(calibr.getXUnit().equals("mm")){
							distance *= calibr.pixelWidth;
						}
					}
					
					// Each pair fills its own block of npoints entries. With npoints = 10, pair 2
					// point 3 goes to index 23.
					absdifferences[j + i * npoints] = Math.abs(distance);
					signeddifferences[j + i * npoints] = distance;
			}
		}	
		return true;
	}
	
	public double calculateMean(double[] values){
		double mean = 0;
		for(int i = 0; i < values.length; ++i){
			mean += values[i];
		}
		// An empty array gives 0/0, which is NaN.
		return mean / values.length;
	}
	
	public double calculateVariance(double[] values){
		double mean = calculateMean(values);
		return calculateVariance(values, mean);
	}
	
	public double calculateVariance(double[] values, double mean){
		//TODO: Mean einzeln berechnen?
		double variance = 0;
		for(int i = 0; i < values.length; ++i){
			variance += (values[i] - mean) * (values[i] - mean);
		}
		// This is the population variance, divided by n. For {1, 3} the mean is 2 and the variance
		// is 1.
		return variance / values.length;
	}
	
	public void showResultTable(){
		ResultsTable resultsTable = new ResultsTable();
		resultsTable.incrementCounter();
		
		double absMean = calculateMean(absdifferences);
		double absVariance = calculateVariance(absdifferences, absMean);
		double signedMean = calculateMean(signeddifferences);
		double signedVariance = calculateVariance(signeddifferences, signedMean);
		
		String unitStr = unitType.shortStringValue;
		resultsTable.addValue("Mean (abs. diff.) " + unitStr, absMean);
		resultsTable.addValue("Variance (abs. diff.) " + unitStr, absVariance);
		resultsTable.addValue("Mean (sign. diff.) " + unitStr, signedMean);
		resultsTable.addValue("Variance (sign. diff.) " + unitStr, signedVariance);
		
		resultsTable.showRowNumbers(false);
		resultsTable.show("Moments");
	}

}
