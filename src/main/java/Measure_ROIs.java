/*
 * Measures three polyline ROIs from the ROI Manager and shows the results in a table named
 * "Measurements". run first calls showDialog. That method parses three ROI Manager indices and an
 * optional pixel width, checks each ROI, and stores the chosen ROIs in rois. measureRois then
 * clears the table and takes the x coordinates of each ROI's points. putResultsInTable writes one
 * row per point, holding the three positions and the two scaled distances between them.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;

/**
 * 
 * Plugin to measure ROIs. Shows x-positions of the points of three polyline 
 * ROIs plus the distances between the ROIs.
 *
 */
public class Measure_ROIs implements PlugIn {
    
    ImagePlus img;
    RoiManager roiManager;
    ResultsTable resultsTable;
    
    Roi left;
    Roi middle;
    Roi right;
    
    boolean debug;
    
    /**
     * Filled by showDialog in the order the indices were typed. Index 0 goes to the left-side
     * column, 1 to the septum column and 2 to the right-side column.
     */
    Roi[] rois = new Roi[3];
    
    /**
     * Scales the x differences in the two distance columns. It stays 1 when the pixel width field
     * is left empty, so the distances are then in pixels.
     */
    double pixelWidth = 1;
    
    protected static final String POSITION_LEFT_SIDE = 
        "Position linker Nasenfl\u00fcgel";
    protected static final String POSITION_RIGHT_SIDE = 
        "Position rechter Nasenfl\u00fcgel";
    protected static final String POSITION_NASAL_SEPTUM = 
        "Position Nasenscheidewand";
    protected static final String DISTANCE_LEFT = "Abstand links";
    protected static final String DISTANCE_RIGHT = "Abstand rechts";
    protected static final String TIME = "Zeitpunkt";
    protected static final String MenuUpdate = "Update";
    
    
    public void run(String arg) {  
        
        // Returns on cancel or invalid input, so measureRois only runs once all three entries of
        // rois are set.
        if (!showDialog()) {
            return;
        }
        
        if (resultsTable == null) {
            resultsTable = new ResultsTable();
        }
        
        measureRois();
        
        resultsTable.show("Measurements");
        
    }

    //***** Private methods *****
    
    private void putResultsInTable(int[][] anatomicalMaxima, double pixelWidth) {
        
        // One row per point of the first ROI. showDialog ensures the other two ROIs have at least
        // as many points, so reading rows 1 and 2 stays in bounds. Any extra points on those ROIs
        // are not written.
        for(int i = 0;i < anatomicalMaxima[0].length; i++) {
            
            resultsTable.incrementCounter();
            
            // The point index serves as the time value.
            resultsTable.addValue(TIME, i);
            resultsTable.addValue(POSITION_LEFT_SIDE, 
                anatomicalMaxima[0][i]);
            resultsTable.addValue(POSITION_NASAL_SEPTUM, 
                anatomicalMaxima[1][i]);
            resultsTable.addValue(POSITION_RIGHT_SIDE, 
                anatomicalMaxima[2][i]);
            
            // For example, left x 40, septum x 55 and pixel width 0.5 give (55 - 40) * 0.5 = 7.5.
            // The right distance is the right x minus the septum x, scaled the same way.
            resultsTable.addValue(DISTANCE_LEFT, (anatomicalMaxima[1][i] - 
                anatomicalMaxima[0][i]) * pixelWidth);
            
            resultsTable.addValue(DISTANCE_RIGHT, (anatomicalMaxima[2][i] - 
                anatomicalMaxima[1][i]) * pixelWidth);
            
        }
    }
    
    /**
     * Measures the ROIs and displays the results.
     */
    private void measureRois() {
        
        // Clearing first means the table holds only the rows from this run.
        resultsTable.reset();
        
        // Only x coordinates go into the table; y coordinates are not used.
        int xpoints0[] = rois[0].getPolygon().xpoints;
        int xpoints1[] = rois[1].getPolygon().xpoints;
        int xpoints2[] = rois[2].getPolygon().xpoints;
        
        putResultsInTable(new int[][] { xpoints0, xpoints1, xpoints2 }, pixelWidth);
        
        resultsTable.show("Measurements");
        
    }
    
    /**
     * Show dialog and parse input
     * @return true if dialog was not canceled and input is valid, false otherwise
     */
    public boolean showDialog() {
        
        GenericDialog gd = new GenericDialog("Plugin options");
        
        gd.addMessage("Put in field three ROI IDs for measurement, " +
                "separate elements with \",\"");
        
        gd.addStringField("ROIs ", "");
        
        gd.addStringField("Pixelwidth ", "");
        
        gd.showDialog();
        
        if (gd.wasCanceled()) {
            return false;
        }
        
        String roiString = gd.getNextString();
        String pixelW = gd.getNextString();
        
        // An empty field keeps the current pixel width.
        if(!(pixelW == null) && !pixelW.equals("")) {
            try {
                pixelWidth = Double.valueOf(pixelW);
            } catch (NumberFormatException e) {
                IJ.error("Not able to parse " + pixelW + ".");
                return false;
            }
        }
        // to get rid of whitespaces
        roiString = roiString.replaceAll("\\s", ""); 
        
        // After whitespace is removed, "1, 2,3" splits into "1", "2" and "3". Trailing empty
        // entries are dropped, so "1,2,3," also gives three entries.
        String[] ids = roiString.split(",");
        
        if (debug) {
            for (String id: ids) {
                System.out.println(id);
            }
        }
        
        if (ids.length != 3) {
            IJ.error("This plugin needs 3 rois - plugin aborted");
            return false;
        }
        
        int[] roiIDs = new int[3];
        
        for (int i = 0; i < 3; i++) {
            try {
                roiIDs[i] = Integer.parseInt(ids[i]);
            } catch (NumberFormatException e) {
                IJ.error("Not able to parse " + ids[i] + ".");
                return false;
            }
        }
        
        RoiManager roiManager = null;
        
        // Opens a ROI Manager if none exists; a new, empty manager makes the range check below
        // reject every index.
        if (RoiManager.getInstance() == null) {
            roiManager = new RoiManager();
        } else {
            roiManager = RoiManager.getInstance();
        }
        
        Roi[] currentRois = roiManager.getRoisAsArray();
        
        // Each index must be in range and point at a polyline. The first one that fails aborts the
        // plugin, and rois may then be only partly filled.
        for (int k = 0; k < 3; k++) {
            if (roiIDs[k] < 0 || roiIDs[k] >= currentRois.length) {
                IJ.error("No ROI with index " + roiIDs[k] + " - plugin aborted");
                return false;
            } else if (currentRois[roiIDs[k]].getType() != Roi.POLYLINE) {
                IJ.error("ROI type must be POLYLINE! - plugin aborted");
                return false;
            } else {
                rois[k] = currentRois[roiIDs[k]];
            }
        }
        
        // putResultsInTable reads as many points from the second and third ROI as the first has.
        if (rois[1].getPolygon().npoints < rois[0].getPolygon().npoints
                || rois[2].getPolygon().npoints < rois[0].getPolygon().npoints) {
            IJ.error("The second and third ROI need as many points as the first - plugin aborted");
            return false;
        }
        
        return true;
    }
    
}
