/*
 * Scales ROIs and images by one factor along either or both axes. setup accepts 8-bit, 16-bit,
 * 32-bit and RGB images and declares that the input is not modified. run calls showDialog, which
 * stores the factor, title, interpolation method, ROI indices and axis flags in fields for the
 * later steps. scaleChosenRois adds scaled copies of the chosen line and polyline ROIs to the ROI
 * Manager. createRescaledStack builds a resized copy of every slice with adjusted calibration,
 * which run then shows. Both paths round coordinates and sizes through the same helper, scale.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.util.LinkedList;

public class Scaler_  implements PlugInFilter {  
    
    boolean debug = false;

    ImagePlus imp;
    String title;
    
    int interpolationMethod = ImageProcessor.BILINEAR;
    /**
     * Set by showDialog; it is positive whenever showDialog returns true.
     */
    double scaleFactor;
    
    /**
     * Null when the ROI field was left empty, which makes run skip ROI scaling.
     */
    Integer[] indices;
    
    boolean scaleImage;
    
    boolean scaleX;
    boolean scaleY;
    
    public int setup(String arg, ImagePlus imp) {
        this.imp = imp;
        return DOES_8G + DOES_16 + DOES_32 + DOES_RGB + NO_CHANGES;
    }
    
    public void run(ImageProcessor ip) {

        // Both steps read fields that showDialog sets, so nothing happens on cancel or on invalid
        // input.
        if (showDialog()) {
            
            if (indices != null) {
                scaleChosenRois();
            }

            if (scaleImage) {
                ImagePlus scaledImg = createRescaledStack(imp, scaleFactor, 
                    interpolationMethod, title, true, scaleX, scaleY);
                scaledImg.show();
            }
                        
        }
                
        return;
    }
    
    /**
     * Asks for scale factor and returns true when dialog was not canceled and
     * false otherwise. Saves results into member variables.
     * @return true dialog was not canceled, false otherwise.
     */
    private boolean showDialog() {
        
        // Default shown in the dialog; it is replaced by the parsed value.
        scaleFactor = 10;
        
        
        String methods[] = ImageProcessor.getInterpolationMethods();
        
        // Proposes a title that does not clash with an open window.
        title = WindowManager.getUniqueName(imp.getTitle());
        
        GenericDialog gd = new GenericDialog("Scaler plugin options");
        gd.addStringField("Scale factor", "" + scaleFactor);
        gd.addStringField("Title", title, 12);
        // The field is used as an index into the method list, so its BILINEAR default preselects
        // that entry. The chosen index is later stored back into the field and passed on as the
        // method.
        gd.addChoice("Interpolation method", methods, methods[interpolationMethod]);
        gd.addStringField("ROIs (RoiManager-indices) you want to scale (start "
            + "with 0, separate by ,)", "", 24);
        gd.addCheckbox("Scale in x-direction", true);
        gd.addCheckbox("Scale in y-direction", true);
        gd.addCheckbox("Scale image as well", true);
        
        gd.showDialog();
        
        if (gd.wasCanceled()) {
            return false;
        }

        // GenericDialog hands values back in the order the fields were added, so these reads must
        // match the add calls above.
        String scaleStr = gd.getNextString();
        title = gd.getNextString();
        interpolationMethod = gd.getNextChoiceIndex();
        String roiString = gd.getNextString();
        scaleX = gd.getNextBoolean();
        scaleY = gd.getNextBoolean();
        scaleImage = gd.getNextBoolean();
        
        
        try {
            scaleFactor = Double.parseDouble(scaleStr);
        } catch (NumberFormatException e) {
            IJ.error("Invalid input for scale factor (no number)" +
                        " - plugin aborted.");
            return false;
        }
        
        // Zero is rejected too, since it would give a zero-sized image.
        if (scaleFactor <= 0) {
            IJ.error("Invalid input for scale factor (negative number)" +
                    " - plugin aborted.");
            return false;
        }
        
        if (!roiString.equals("")) {
            indices = parseRoiIDs(roiString);
        } else {
            indices = null;
        }
        
        return true;
        
    }
    
    /**
     * Returns an array with the ID's of the ROIs to scale. Is not allowed to
     * throw an exception!
     * @param roiString 
     * @return Integer array with the IDs
     */
    public Integer[] parseRoiIDs(String roiString) {
        
        LinkedList<Integer> roiIndices = new LinkedList<Integer>();
        
        roiString = roiString.replaceAll("\\s",""); //to get rid of whitespaces
        
        // For example, "0, x,2" becomes "0,x,2". It yields indices 0 and 2, and "x" is logged and
        // skipped, so no exception escapes.
        String[] numbers = roiString.split(",");
        
        for (int i = 0; i < numbers.length; i++) {
            
            Integer curInt = null;
            
            try {
                curInt = Integer.parseInt(numbers[i]);
            } catch (NumberFormatException e) {
                IJ.log("Not able to parse " + numbers[i]);
                continue;
            }
            
            roiIndices.add(curInt);
            
        }
        
        // The array may be empty if nothing parsed, in which case scaleChosenRois adds nothing.
        Integer[] indices = new Integer[roiIndices.size()];
        
        roiIndices.toArray(indices);
        
        if (debug) {
        
            for (int i = 0; i < indices.length; i++) {
                System.out.println(indices[i]);
            }
        
        }
        
        return indices;
        
    }  
    
    private void scaleChosenRois() {
        
        RoiManager roiManager = null;
        
        if (RoiManager.getInstance() == null) {
            roiManager = new RoiManager();
        } else {
            roiManager = RoiManager.getInstance();
        }
        
        Roi[] currentRois = roiManager.getRoisAsArray(); 
        
        for (int i = 0; i < indices.length; i++) {
            
            // Like an unparsable entry, an index without a ROI is logged and skipped.
            if (indices[i] < 0 || indices[i] >= currentRois.length) {
                IJ.log("No ROI with index " + indices[i]);
                continue;
            }
            
            Roi old = currentRois[indices[i]];
            // The original ROI stays in the manager, and the scaled copy is added alongside it.
            // A ROI of a type that scaleRoi does not handle is logged and skipped as well.
            Roi neu;
            try {
                neu = scaleRoi(old, scaleFactor, scaleX, scaleY);
            } catch (IllegalArgumentException e) {
                IJ.log(e.getMessage() + ": ROI " + indices[i]);
                continue;
            }
            neu.setName(old.getName() + "-scaled");            
            roiManager.addRoi(neu);

        }
              
    }
    
    /** 
     * Return a scaled version of this image or stack.
     */
    
    static ImagePlus createRescaledStack( ImagePlus imp, double scaleFactor, 
            int interpolationMethod, String title, boolean statusMessage ) { 

        // Scales both axes.
        return createRescaledStack(imp, scaleFactor, interpolationMethod, 
            title, statusMessage, true, true);

}

    static ImagePlus createRescaledStack(ImagePlus imp, double scaleFactor, 
        int interpolationMethod, String title, boolean statusMessage, 
        boolean scaleX, boolean scaleY) {
        
        int nSlices = imp.getStackSize();
        int width = imp.getWidth();
        int height = imp.getHeight(); 
        
        // For example, width 100 at factor 1.5 gives 150; with scaleX false it stays 100.
        int newWidth = scaleX ? scale(width, scaleFactor) : width;
        int newHeight = scaleY ? scale(height, scaleFactor) : height;
        
        ImagePlus imp2 = imp.createImagePlus(); 
        ImageStack stack1 = imp.getStack();
        ImageStack stack2 = new ImageStack(newWidth, newHeight);
        
        int method = interpolationMethod;
        // Images that are one pixel wide or high are resized without interpolation.
        if ( width==1 || height==1 ) 
            method = ImageProcessor.NONE; 
        
        for (int i = 1; i <= nSlices; i++) { 
            if ( statusMessage ) 
                IJ.showStatus( "Scale: "+i+"/"+nSlices );        
            
            ImageProcessor ip1 = stack1.getProcessor(i);
            String label = stack1.getSliceLabel(i);
            // The source processor's own interpolation setting is saved here and restored after
            // resizing, leaving the input as it was.
            int interpolSave = ip1.getInterpolationMethod();
            ip1.setInterpolationMethod(method);
            ImageProcessor ip2; 
            // The third argument turns on averaging when the image shrinks.
            ip2 = ip1.resize(newWidth, newHeight, true);
            ip1.setInterpolationMethod(interpolSave);
            if (ip2 != null)
                stack2.addSlice(label, ip2);
            if ( statusMessage ) 
                IJ.showProgress(i, nSlices);        
        }
        
        imp2.setStack(title, stack2);
        
        
        Calibration cal = imp2.getCalibration(); 
        
        // The pixel size of each scaled axis shrinks by the factor so the physical extent stays
        // the same: 0.2 units at factor 2 becomes 0.1. An axis that is not scaled keeps its pixel
        // size. Uncalibrated images are left alone.
        if (cal.scaled()) {
            if (scaleX) cal.pixelWidth *= 1 / scaleFactor;
            if (scaleY) cal.pixelHeight *= 1 / scaleFactor;  
        }
        
        if ( statusMessage ) 
            IJ.showProgress(1.0);
        
        // getDimensions yields width, height, channels, slices and frames. The last three are
        // copied so the new stack keeps the same layout.
        int[] dim = imp.getDimensions();
        imp2.setDimensions(dim[2],dim[3],dim[4]);
        if ( imp.isHyperStack() )
            imp2.setOpenAsHyperStack( true );

        return imp2;
    }
    
    /**
     * Rounds to the nearest integer: 7 * 1.5 = 10.5 becomes 11.
     */
    private static int scale(int x, double factor) {
        return (int) Math.round(x * factor);
    }
    
    
    public static Roi scaleRoi(Roi roi, double factor, boolean scaleX, 
        boolean scaleY) {
        
        // Only lines and polylines are handled. Other types throw, and scaleChosenRois catches
        // that, logs it and moves on.
        switch (roi.getType()) {
            
            case Roi.LINE:
                return scaleRoi((Line) roi, factor, scaleX, scaleY);
            case Roi.POLYLINE:
                return scaleRoi((PolygonRoi) roi, factor, scaleX, scaleY);
            default:
                throw new IllegalArgumentException("Roitype is not supported");
                
        }
        
    }
    
    
    public static Line scaleRoi(Line roi, double factor, boolean scaleX, 
        boolean scaleY) {
        
        // The end points are read as integers, so any subpixel position is lost before scaling.
        int x1 = roi.x1;
        int x2 = roi.x2;
        int y1 = roi.y1;
        int y2 = roi.y2;
        
        if (scaleX) {
            x1 = scale(x1, factor);
            x2 = scale(x2, factor);
        }
        
        if (scaleY) {
            y1 = scale(y1, factor);
            y2 = scale(y2, factor);
        }
        
        return new Line(x1, y1, x2, y2);
        
    }
    
    public static PolygonRoi scaleRoi(PolygonRoi roi, double factor, boolean scaleX, 
            boolean scaleY) {
        
        // Rejects PolygonRoi subtypes such as polygons, since only polylines are rebuilt here.
        if (roi.getType() != Roi.POLYLINE) {
            throw new IllegalArgumentException("Only Polylines can be scaled right now!");
        }
        
        Polygon poly = roi.getPolygon();

        
        int[] xvals = poly.xpoints;
        int[] yvals = poly.ypoints;
        
        // Sized by npoints because the Polygon arrays may be longer than the number of points in
        // use.
        int[] xvalsnew = new int[poly.npoints];
        int[] yvalsnew = new int[poly.npoints];
        
        for (int i = 0; i < poly.npoints; i++) { 
                xvalsnew[i] = (scaleX ? scale(xvals[i], factor) : xvals[i]);
                yvalsnew[i] = (scaleY ? scale(yvals[i], factor) : yvals[i]);
        }      
            
        // The result is built from new arrays, so the source ROI's points are left unchanged.
        return new PolygonRoi(xvalsnew, yvalsnew, yvalsnew.length, Roi.POLYLINE);       
        
    }
    
}
