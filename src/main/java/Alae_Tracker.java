import edu.stanford.rsl.jpop.FunctionOptimizer;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.Plot;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.text.TextWindow;

import java.awt.Color;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * This Plugin does Nasenfluegelextraction out of a a given image opened in ImageJ.
 * The user has to define a ROI as linear segment in this image from which the resliced
 * image will be generated. Then an optimization algorithm estimates the position
 * of the base of each Nasenfluegel for each slice of the resliced image.
 */
public class Alae_Tracker implements PlugInFilter, ActionListener {
	
	/**
	 * The input image.
	 */
	ImagePlus img;
	
	/**
	 * The rescaled image for optimization, if rescaling is disabled it contains the input image.
	 */
	ImagePlus scaledImg;
	
	/**
	 * The ImagePlus containing the generated resliced image for the optimization algorithm.
	 */
	ImagePlus reslicedImg;
	
	/**
	 * The interpolation method for resizing the input image.
	 */
	private int interpolationMethod = ImageProcessor.BILINEAR;
	
	/**
	 * The Roi Type the estimates resulting from the optimization algorithm should be shown in the
	 * resliced image.
	 */
	private ROITypes roiType = ROITypes.POLYGON_ROI;
	
	/**
	 * The scale factor value for resizing the input image. 
	 */
	private double scaleFactor;
	
	/**
	 * Indicates if the input image should be resized for the optimization process step.
	 */
	private boolean scalePicture;

	/**
	 * The title name for the result images.
	 */
	private String title;
	
	/**
	 * Indicates if unplausible optimization result entries should be corrected using
	 * adjacent results (works only if the original ROI contains adjacent optimization results).
	 */
	private boolean interpolateImprobableResults;
	
	/**
	 * Indicates if the optimization results should be ordered upwards.
	 */
	private boolean orderEstimatedResults = true;
	
	/**
	 * Indicates whether plot windows containing the intensity values and estimated curve
	 * for the first image line (y=0) should be displayed.
	 */
	private boolean showPlots = false;

	/**
	 * An instance of the ImageJ RoiManager we use to persist the
	 * found anatomical structures and also display them with the
	 * help of the RoiManager list.
	 */
	RoiManager roiManager;
	
	/**
	 * An instance of the ImageJ ResultsTable we use to show all measurements of this PlugIn.
	 */
	ResultsTable resultsTable;
	
	/**
	 * The Roi corresponding to the left wing of the nose.
	 */
	Roi left;
	
	/**
	 * The Roi corresponding to the middle wing of the nose.
	 */
	Roi middle;
	
	/**
	 * The Roi corresponding to the right wing of the nose.
	 */
	Roi right;
	
	
	/**
	 * Position where the left nose wing can be found.
	 */
	protected static final String POSITION_LEFT_SIDE = "Position linker Nasenflügel";
	
	/**
	 * Position where the right nose wing can be found.
	 */
	protected static final String POSITION_RIGHT_SIDE = "Position rechter Nasenflügel";
	
	/**
	 * Position where the nasal septum can be found.
	 */
	protected static final String POSITION_NASAL_SEPTUM = "Position Nasenscheidewand";
	
	/**
	 * Distance of the left nose wing to the nasal septum.
	 */
	protected static final String DISTANCE_LEFT = "Abstand links";
	
	/**
	 * Distance of the right nose wing to the nasal septum.
	 */
	protected static final String DISTANCE_RIGHT = "Abstand rechts";
	
	/**
	 * Time when the measure was taken relative to the experiment
	 */
	protected static final String TIME = "Zeitpunkt";
	
	/**
	 * The String representing the menu entry to update the measurements in the results
	 * @see #actionPerformed
	 */
	protected static final String MenuUpdate = "Update";

	
	public int setup(String arg, ImagePlus imp) {
		if (imp == null) {
			IJ.error("No image with selection open");
			return DONE;
		}
		img = imp;
		// Without DOES_STACKS, ImageJ calls run once, and the stack is read through img rather
		// than the passed processor. NO_CHANGES marks the input as left unmodified.
		return DOES_8G + DOES_16 + DOES_32 + DOES_RGB + STACK_REQUIRED + NO_CHANGES;
	}
	
	public void run(ImageProcessor ip) {
		Roi regionOfInterest = img.getRoi();

		// check for existence of Roi
		if (regionOfInterest == null) {
			IJ.error("No region of interest defined.");
			return;
		}
		
		// check for correct type of Roi (line)
		if (regionOfInterest.getType() != Roi.LINE) {
			IJ.error("Plugin only handles line rois.");
			return;
		}

		// show dialog and get options
		if (!showDialog()) {
			return;
		}
		
		// do the scaling if requested by user
		if (scalePicture) {
			scaledImg = Scaler_.createRescaledStack(img, scaleFactor, 
										interpolationMethod, title, true);					// create the scaled image
			// The ROI has to be set on scaledImg first, because getReslicedPictureFromLineRoi
			// reads the line from scaledImg and casts it to Line.
			scaledImg.setRoi(Scaler_.scaleRoi(regionOfInterest, scaleFactor, true, true),false); 	// translate and scale Roi
			reslicedImg = getReslicedPictureFromLineRoi();										// generate the resliced image from the scaled image
		} else {
			// Here scaledImg is the input itself, which still holds the line ROI checked above.
			scaledImg = img;					  // no need for scaling operations, because scaleFactor == 1
			reslicedImg = getReslicedPictureFromLineRoi();
		}
		
		// create and show the resliced image
		// it's the image used by the optimization algorithm
		reslicedImg.show();
		
		// optimize the segments corresponding to the nose wings
		int[][] anatomicalMaxima = getNasenflugelEstimates(true);
		
		// configure and update a RoiManager to handle the
		// optimization results and show the nose wing ROIs in
		// the resliced image
		Roi[] anatomicalRoi = getAnatomicalRoi(anatomicalMaxima);
		
		// Initialize and get the instance of the ImageJ RoiManager we use to
		// manage the ROIs and display the measurement results
		if (roiManager == null) {
			// An existing manager is reused, so ROIs from earlier runs stay in its list next to
			// the new ones.
			if (RoiManager.getInstance() == null) {
				// There is no RoiManager that we could use, so we create
				// a new RoiManager
				roiManager = new RoiManager();
			} else {
				// Use the available RoiManager
				roiManager = RoiManager.getInstance();
			}
		}
		
		// These names are the keys updateAnatomicalMeasurements uses to find the ROIs again, so
		// they must stay identical to the names it compares against.
		left = anatomicalRoi[0];
		left.setName("ROI left wall");
		roiManager.addRoi(left);
		middle = anatomicalRoi[1];
		middle.setName("ROI middle wall");
		roiManager.addRoi(middle);
		right = anatomicalRoi[2];
		right.setName("ROI right wall");
		roiManager.addRoi(right);
		
		// Show results of the found nasal wings
		if (resultsTable == null) {
			resultsTable = new ResultsTable();
		}
		
		// Fill the results table
		putResultsInTable(anatomicalMaxima);
		
		resultsTable.showRowNumbers(false);
		resultsTable.show("Measurements");
		
		// We modify the ResultsTable in the window titled "Measurements" we
		// just opened
		TextWindow tw = (TextWindow) WindowManager.getFrame("Measurements");
		
		// Create our menu with option to update the measurements
		MenuBar resultBar = tw.getMenuBar();
		// The menu label and the item both use MenuUpdate, which is the command string
		// actionPerformed checks.
		Menu m = new Menu(MenuUpdate);
		m.add(new MenuItem(MenuUpdate));
		m.addActionListener(this);
		resultBar.add(m);
		tw.setMenuBar(resultBar);
	}

	/**
	 * Put the values of anatomicalMaxima into the resultsTable.
	 * @param anatomicalMaxima
	 */
	private void putResultsInTable(int[][] anatomicalMaxima) {
		// We need the scaling to convert pixels to actual units of measure
		Calibration reslicedCalibr = reslicedImg.getCalibration();

		//Fill every row of the table
		for (int i = 0; i < anatomicalMaxima[0].length; i++) {
			resultsTable.incrementCounter();
			resultsTable.addValue(TIME, i);
			resultsTable.addValue(POSITION_LEFT_SIDE, anatomicalMaxima[0][i]);
			resultsTable.addValue(POSITION_NASAL_SEPTUM, anatomicalMaxima[1][i]);
			resultsTable.addValue(POSITION_RIGHT_SIDE, anatomicalMaxima[2][i]);
			// The distance is the column difference times the calibrated pixel width; for example,
			// columns 25 and 40 with a width of 0.05 give 0.75. It turns negative when the
			// positions are not in ascending order, which can happen with ordering off or after
			// manual edits.
			resultsTable.addValue(DISTANCE_LEFT, 
					(anatomicalMaxima[1][i] - anatomicalMaxima[0][i])*reslicedCalibr.pixelWidth);
			resultsTable.addValue(DISTANCE_RIGHT,
					(anatomicalMaxima[2][i] - anatomicalMaxima[1][i])*reslicedCalibr.pixelWidth);
		}
	}

	private boolean showDialog() {
		scalePicture = true;
		scaleFactor = 10.0;
		title = WindowManager.getUniqueName(img.getTitle());

		String[] methods = ImageProcessor.getInterpolationMethods();
		
		GenericDialog gd = new GenericDialog("Plugin options");
		gd.addCheckbox("Use a scaled picture for extimation process.", scalePicture);
		gd.addStringField("Scale factor", scaleFactor+"");
		// The stored interpolation method doubles as an index into the method names, and the
		// chosen index is stored back as the method.
		gd.addChoice("Interpolation method for scaling", methods, methods[interpolationMethod]);
		gd.addCheckbox("Interpolate failed estimation results", true);
		String[] roiTypes = ROITypes.getStringArray();
		gd.addChoice("ROI type for displaying the estimates", roiTypes, roiTypes[ROITypes.POLYGON_ROI.ordinal()]);
		gd.addCheckbox("Show Example Plots", false);
		
		gd.showDialog();
		if (gd.wasCanceled()) return false;
		// The getNext calls must follow the order in which the fields were added to the dialog.
		scalePicture = gd.getNextBoolean();
		
		String scaleStr = gd.getNextString();
		interpolationMethod = gd.getNextChoiceIndex();
		interpolateImprobableResults = gd.getNextBoolean();
		roiType = ROITypes.getByNumber(gd.getNextChoiceIndex());
		showPlots = gd.getNextBoolean();
		
		if (scalePicture) {
			// get scale factor from user's input
			if (!scaleStr.equals(scaleFactor+"")) {
				try {
					scaleFactor = Double.parseDouble(scaleStr);
				}
				catch(NumberFormatException e) {
					IJ.showMessage("Invalid input for scale factor - no scaling is used.");
					scaleFactor = 1;
				}
			}
			if (scaleFactor < 1) {
				IJ.showMessage("Scale factor for this Plugin has to be >= 1.0 - no scaling is used.");
				scaleFactor = 1;
			}
			// A factor of exactly 1 turns scaling off, so run takes the unscaled branch.
			if (scaleFactor == 1) {
				scalePicture = false;
			}
		}
		
		return true;
	}
	
	/**
	 * Generates Roi's for each maxima value from the position list
	 * representing the specified ROITypes. The returned Roi Array has position 0 for the
	 * linkes, 1 for the middle and 2 for the rights maximum coordinate list.
	 */
	private Roi[] getAnatomicalRoi(int[][] anatomicalMaxima) {
		// we need copies of the original arrays, because there were no
		// guarantees that the maxima value list wont be changed anymore
		int[] xvaluesRoi1 = Arrays.copyOf(anatomicalMaxima[0], anatomicalMaxima[0].length);
		int[] xvaluesRoi2 = Arrays.copyOf(anatomicalMaxima[1], anatomicalMaxima[1].length);
		int[] xvaluesRoi3 = Arrays.copyOf(anatomicalMaxima[2], anatomicalMaxima[2].length);
		
		// the y-value of each viewed point is its position in the resliced image <=> its
		// index in each list
		int[] yvalues = fillIntegerArray(reslicedImg.getHeight(), 0, 1);
		
		Roi leftRoi = null;
		Roi middleRoi = null;
		Roi rightRoi = null;
		switch(roiType) {
		case POINT_ROI:  leftRoi = new PointRoi(xvaluesRoi1, yvalues, yvalues.length);
						middleRoi = new PointRoi(xvaluesRoi2, yvalues, yvalues.length);
						rightRoi = new PointRoi(xvaluesRoi3, yvalues, yvalues.length);
						break;
			
		case FREEHAND_ROI:  leftRoi = new PolygonRoi(xvaluesRoi1, yvalues, yvalues.length, Roi.FREELINE);
							middleRoi = new PolygonRoi(xvaluesRoi2, yvalues, yvalues.length, Roi.FREELINE);
							rightRoi = new PolygonRoi(xvaluesRoi3, yvalues, yvalues.length, Roi.FREELINE);
							break;
							
		case POLYGON_ROI:  leftRoi = new PolygonRoi(xvaluesRoi1, yvalues, yvalues.length, Roi.POLYLINE);
							middleRoi = new PolygonRoi(xvaluesRoi2, yvalues, yvalues.length, Roi.POLYLINE);
							rightRoi = new PolygonRoi(xvaluesRoi3, yvalues, yvalues.length, Roi.POLYLINE);
							break;
		}
		
		return new Roi[]{leftRoi, middleRoi, rightRoi};
	}

	/**
	 * Generates an 2D ImagePlus from 'scaledImg' by resampling each line
	 * segment corresponding to the line selection in the image.
	 */
	private ImagePlus getReslicedPictureFromLineRoi() {
		Line roi = (Line) scaledImg.getRoi();			// get the line Roi
		ImageStack stack = scaledImg.getStack();		// image can be an image stack
		int stacksize = stack.getSize();
		
		/* we need here a line because of complicated ImageJ routines for getting 
		 * value arrays. This is a little hack to get the shortest array representing
		 * this line which is as long as the line
		 * Only the first image will be read - all others have to have the same size
		 * otherwise an error will be thrown
		 */
		ImageProcessor curip = stack.getProcessor(1);
		// The sample count of the first slice fixes the width of the resliced image. Each slice
		// then becomes one row, so rows are time points and the row index is what gets written as
		// TIME.
		int linelength = curip.getLine(roi.x1, roi.y1, roi.x2, roi.y2).length;
		
		/* use array of same type as input image to get max performance from Java
		 * and to avoid conversion of whole image
		 * (to store whole image in double[][][] would take about 8 times more memory)
		 */
		byte[] resultArrayLine8G = new byte[linelength*stacksize];
		short[] resultArrayLine16G = new short[linelength*stacksize];
		float[] resultArrayLine32G = new float[linelength*stacksize];
		
		// resample line for each image plane
		for (int i = 0; i < stacksize; i++) {
			int arrayOffset = i*linelength;
			
			// get line Roi's from current image
			curip = stack.getProcessor(i+1);
			double[] curline = curip.getLine(roi.x1, roi.y1, roi.x2, roi.y2);
			
			// check for correct size of current line segment
			if (curline.length != linelength) {
				IJ.error("Plugin implementation error: Length of current line segment does not comply with linelength before!\n" +
						"linelength: "+linelength+", curlinelength: "+curline.length);
			}
			
			// convert to correct output size (depending on image type)
			// it's assumed that every image has same type as the first input image
			for(int j=0; j < linelength; j++) {
				// The type is taken from img, not from scaledImg, so the scaled stack must keep
				// the input's type.
				switch(img.getType()) {
				// The casts truncate interpolated samples toward zero. ShortProcessor and
				// ByteProcessor read their arrays as unsigned, so 16-bit values above 32767 and
				// 8-bit values above 127 keep their meaning after the narrowing cast.
				case ImagePlus.GRAY16: resultArrayLine16G[j + arrayOffset] = (short) curline[j];
									   break;
				case ImagePlus.GRAY32: resultArrayLine32G[j + arrayOffset] = (float) curline[j];
									   break;
				case ImagePlus.GRAY8:
				case ImagePlus.COLOR_RGB: resultArrayLine8G[j + arrayOffset] = (byte) curline[j];
									   break;
				default: IJ.error("Unhandled image type in switch-case statement.");
						 throw new IllegalArgumentException("Unhandled image type in switch-case statement.");
				}
				
			}
		}
		
		// use type of first imageslice for resulting image to get same properties as input image
		ImagePlus result;
		switch(img.getType()) {
		case ImagePlus.GRAY8:
		case ImagePlus.COLOR_RGB: result = new ImagePlus("Resliced",new ByteProcessor(linelength,stacksize,resultArrayLine8G));
		   						  break;
		case ImagePlus.GRAY16: result = new ImagePlus("Resliced",new ShortProcessor(linelength,stacksize,resultArrayLine16G,null));
		   					   break;
		case ImagePlus.GRAY32: result = new ImagePlus("Resliced",new FloatProcessor(linelength,stacksize,resultArrayLine32G));
		   					   break;
		default: IJ.error("Unhandled image type in switch-case statement.");
				 throw new IllegalArgumentException("Unhandled image type in switch-case statement.");
		}
		
		// update image calibration for resliced image due to scaling; a copy, because without
		// scaling scaledImg is the input image, whose calibration must stay as it is
		Calibration imageCalibration = scaledImg.getCalibration().copy();
		imageCalibration.setXUnit(img.getCalibration().getXUnit());	// get unit to image unit (necessary because scale changes this to pixels)
		// calculate the length of the line ROI, in pixel widths, and map to distance in new image
		double xdistance = Math.hypot(roi.x2 - roi.x1, (roi.y2 - roi.y1) * imageCalibration.pixelHeight
				/ imageCalibration.pixelWidth)+1;  // +1 because of the Roi reference border
		// The whole length of the line enters the factor, so a steep or vertical line measures as
		// a horizontal one does. Example: a line spanning 100 pixels in x and in y yields 142
		// samples over its length of 141.4 pixels, and pixelWidth is multiplied by 142.4/142. The
		// distances in the results table use this width.
		imageCalibration.pixelWidth *= xdistance / (linelength);  		// unit will be same as after rescaling
		result.setCalibration(imageCalibration);
		
		return result;
	}
	
	/**
	 * Performs optimization on all line segments corresponding to the rows of the
	 * resliced image in order to get a list of maxima positions corresponding to
	 * the position of the root of the three simple peaks of both nose wings.
	 * @param statusMessage	Indicates if in the process status messages will be shown.
	 * @return 	A two-dimensional integer array containing the x coordinates (positions within
	 * 			the rows of the resliced image) of the maxima defining the nose wing position
	 * 			at array index [0] for left nose wing, [1] estimated nasal septum position
	 * 			and [2] for right nose wing.
	 * 			Elements contain -1 if determination of maxima failed and they were not interpolated.
	 */
	private int[][] getNasenflugelEstimates(boolean statusMessage) {
		int[][] result = new int[3][reslicedImg.getHeight()];
		
		// get function optimizers for each line segment corresponding
		// to each row of the resliced image
		LinkedList<Pair<GaussianOptimizationFunction, double[]>> optFunctions = constructOptimizationFunctions();
		int n = reslicedImg.getHeight();
		
		// do optimization and maxima determination for each line segment
		for (int i = 0; i < reslicedImg.getHeight(); i++) {
			if (statusMessage) {
				IJ.showStatus("Get estimation result: "+i+"/"+n);
			}
			
			// get the optimization result and save them into result array
			// if processing of current line segment failed, result array elements will
			// contain -1
			double[] parameters = doOptimization(optFunctions.get(i).firstElement, optFunctions.get(i).secondElement);
			if (parameters == null) {
				// -1 marks a failed row for all three structures; interpolateResultList treats any
				// negative value this way.
				result[2][i] = result[1][i] = result[0][i] = -1;
			} else {
				// Only entries 0, 2 and 4 are read as positions. They are rounded to whole columns
				// of the resliced row.
				result[0][i] = (int) Math.round(parameters[0]);
				result[1][i] = (int) Math.round(parameters[2]);
				result[2][i] = (int) Math.round(parameters[4]);
			}
			
			// The plots are drawn only for row 0 and use that row's fitted parameters; a failed row 0
			// has none, so it gets no plots.
			if (i == 0 && showPlots && parameters != null) {
				/* test output for first line segment */
				// show all results for line 'i' in extra windows to have a visual inspection
				// on how good the algorithm approximates the real picture
				// collect the x-coordinates of the line segment
				double[] xValues = fillCont(reslicedImg.getWidth(), 0);
				double[] intensityValues = reslicedImg.getProcessor().getLine(0, i, reslicedImg.getWidth(), i);
				double[] yValues = getModelFunctionValues(parameters, xValues);
				Plot plotTogether = createPlot(xValues, yValues, intensityValues);
				Plot plotIntensities = createPlot(xValues, intensityValues);
				Plot plotModelFunction = createPlot(xValues, yValues);
				plotTogether.show();
				plotIntensities.show();
				plotModelFunction.show();
			}
			
			if (statusMessage) {
				IJ.showProgress(i,n);
			}
		}
		
		if (interpolateImprobableResults) 
		// correct failed estimation values with estimates from adjacrent lines by simple
		// linear interpolation over results
		{
			IJ.showStatus("Interpolating improbable results.");
			IJ.showProgress(0);
			
			interpolateResultList(result);
		}
		
		// Ordering runs after interpolation so that filled values are sorted as well. Without
		// interpolation no -1 entries can occur here.
		if (orderEstimatedResults)
		// order result according to the real structure of the human nose
		{
			orderResults(result);
		}
		
		if (statusMessage) {
			IJ.showProgress(1);
		}
		return result;
	}
	
	/**
	 * Given a two-dimensional result array that contains -1 at its elements that have to be
	 * interpolated linearly interpolates those from the two nearest adjacent lines from which
	 * optimization results are available.
	 * @param optimizationResult		The result list
	 */
	private void interpolateResultList(int[][] optimizationResult) {
		for (int x = 0; x < optimizationResult.length; x++) {
			for (int i = 0; i < optimizationResult[x].length; i++) {
				if (optimizationResult[x][i] < 0) {
					
					// We need two baseline values for linear interpolation
					int interpolationBasis1=0;	// This will be the result at the line before i
					int interpolationBasis2=0;	// This will be the result at the line after i
					
					// search for the range of lines with invalid optimization parameters
					int j = 0;
					// j is from here the number of the current line for which no estimates are available
					while (optimizationResult[x][i + j] < 0) {				
						j++;
						if (i+j >= optimizationResult[x].length) {
							break;
						}
					}
					
					
					// All values after the i-th one are invalid -> Use i-1 values to interpolate
					if (i+j >= optimizationResult[x].length && i==0) {
						
						IJ.error("Selected ROI is to short for interpolation or no valid interpolation results found.");
						return;
					} else if (i+j >= optimizationResult[x].length) {
						// The run reaches the end of the row, so the last valid value before it is
						// repeated over the run.
						interpolationBasis1 = interpolationBasis2 = optimizationResult[x][i-1];
					} else if (i==0) {
						// The run starts at row 0, so the first valid value after it is repeated
						// over the run.
						interpolationBasis1 = interpolationBasis2 = optimizationResult[x][i+j];
					} else {
						interpolationBasis1 = optimizationResult[x][i-1];
						interpolationBasis2 = optimizationResult[x][i+j];
					}
					
					

					int start = i-1;		// the start pint of the weighted interpolation
					int end = i+j;     		// the end point of the weighted interpolation
					double distance = j + 1;// the distance between start and end
					
		
					// interpolate current unavailable result set
					for (int curpos = i; curpos < i+j; curpos++) {
						// The weights of the two bases always sum to one, because end minus start
						// equals distance. Example: valid 10 at row 2 and 16 at row 5, with rows 3
						// and 4 failed, gives i=3, j=2 and distance 3. Row 3 becomes
						// 10*2/3+16*1/3=12 and row 4 becomes 10*1/3+16*2/3=14. With equal bases
						// the whole run is filled with that single value.
						optimizationResult[x][curpos] = (int) Math.round((interpolationBasis1*(distance-(curpos-start))/distance + interpolationBasis2*(distance-(end-curpos))/distance));
					}
				}
			}
		}
	}

	/**
	 * Constructs a list of GradientOptimizableFunctions to be used by an optimization algorithm.
	 * A function optimizer provides all necessary parts of function estimation, except the function
	 * itself.
	 * Each list entry corresponds to an approximation for each line of the resliced picture.
	 * 
	 * @return	The list of initialized optimization functions for each line segment
	 */
	private LinkedList<Pair<GaussianOptimizationFunction, double[]>>constructOptimizationFunctions() {
		LinkedList<Pair<GaussianOptimizationFunction, double[]>> resultList = 
		new LinkedList<Pair<GaussianOptimizationFunction,double[]>>();
		
		
		ImageProcessor processor = reslicedImg.getProcessor();
		// One shared x array, from 0 to width-1, serves every row.
		double[] xValues = fillCont(reslicedImg.getWidth(), 0);
		
		for (int i = 0; i < reslicedImg.getHeight(); i++) {
			// get line i of the resliced image
			double[] intensityValues = processor.getLine(0,i,reslicedImg.getWidth(),i);
			GaussianOptimizationFunction optFunction = new ScalableGaussianOptimizationFunction(xValues, intensityValues);
			double[] initialValues = getInitialValues(intensityValues);
			
			// add optimization function to list
			resultList.add(new Pair<GaussianOptimizationFunction,double[]>(optFunction, initialValues));
		}
				
		return resultList;
	}

	/**
	 * Get the starting parameters for the optimization of the Gaussian model function.
	 * @param intensityValues	The X<sub>i</sub>s for which to estimate the inital values
	 * @return	The list of inital values of the function parameter vector
	 */
	private double[] getInitialValues(double[] intensityValues) {
		// The integer division happens before the widening to double. A 100-sample row gives 16,
		// not 16.67, so the three positions start at 16, 48 and 80 and the three scale entries at
		// 400.
		double sixth = intensityValues.length / 6;
		double scaleFactor = 4 * intensityValues.length;
		// doOptimization requires exactly nine values. Indices 0, 2 and 4 are the positions read
		// back as left, septum and right. Indices 1, 3 and 5 start at one sixth of the row, and 6
		// to 8 start at four times its length.
		return new double[] {sixth, sixth, 3 * sixth, sixth, 5 * sixth, sixth, scaleFactor, scaleFactor, scaleFactor};
	}

	/**
	 * Fits the gaussian model function using a gradient-based optimizer.
	 * 
	 * @param optimizationFunction		Contains the function and gradient for the gradient-based optimizer
	 * @param initialValues		The initial values of the parameter vector to start with
	 * @return	The estimated function parameters, or null if the optimizer did not terminate
	 * 			successfully and improbable results are to be interpolated
	 */
	private double[] doOptimization(GaussianOptimizationFunction optimizationFunction, double[] initialValues) {
		if (initialValues.length != 9)
			throw new IllegalArgumentException("The number of intial values is incorrect");
		
		// The dimension nine must match the length of the initial vector checked above.
		FunctionOptimizer optimizer = new FunctionOptimizer(9);
		optimizer.setInitialX(initialValues);
		optimizer.setOptimizationMode(FunctionOptimizer.OptimizationMode.Gradient);
		double[] results = optimizer.optimizeFunction(optimizationFunction);
		// Null, and with it the -1 markers, is only produced when interpolation is enabled, so
		// interpolateResultList later replaces those markers. With interpolation off, the raw
		// optimizer output is returned whatever its termination code.
		if (interpolateImprobableResults) {
			FunctionOptimizer.TerminationCode termCode = optimizer.getTerminationCode();
			IJ.log(termCode.toString());
			// Only these four termination codes count as success; any other code marks the row as
			// failed.
			if (termCode == FunctionOptimizer.TerminationCode.OptimalSolution ||
				termCode == FunctionOptimizer.TerminationCode.GradientSmall ||
				termCode == FunctionOptimizer.TerminationCode.StepsizeSmall ||
				termCode == FunctionOptimizer.TerminationCode.LowestPointFound)
				return results;
			else {
				IJ.log("Interpolate estimization result.");
				return null;
			}
		} else
			return results;
	}
	
	/**
	 * Orders the result list in maximum ascending order from left wing, to
	 * nasal septum to right wing by assuming that the maxima lists are correctly assigned.
	 * The overall movement is assumed to be neglectable (ROI is movement corrected).
	 * @param optimizationResult	The result list
	 */
	private void orderResults(int[][] optimizationResult) {
		for (int i = 0; i < optimizationResult[0].length; i++) {
			// control only for each column if each element list of all maxima lists
			// guarantees ascending order of the corresponding structures
			if (optimizationResult[0][i] >= optimizationResult[1][i] 
			                                                     ||
			    optimizationResult[1][i] >= optimizationResult[2][i]) {
				// a simple sort is sufficient, because at most 3 elements
				// check if all of the three elements are ordered
				for (int x = 2; x > 0; x--)
					for (int y = 0; y < x; y++)
						if (optimizationResult[y][i] > optimizationResult[y+1][i]) {
							// exchange the neighbor elements because they are in wrong order
							int temp = optimizationResult[y][i];
							optimizationResult[y][i] = optimizationResult[y+1][i];
							optimizationResult[y+1][i] = temp;
						}
			}
		}
	}
	/**
	 * It is expected to store the estimated model function form 
	 * (that represents the curve because of the simple peak form of this problem) for each
	 * position in xValues.
	 * @param parameters	The estimated parameters of the model function
	 * @param xValues	The values on the X-axis on which the model function will be evaluated
	 * @return			The result values on the Y-axis
	 */
	private double[] getModelFunctionValues(double[] parameters, double[] xValues) {
		double[] results = new double[xValues.length];
		// Only evaluateBasisFunction is used here, so the instance is built without data.
		GaussianOptimizationFunction functionDummy = new ScalableGaussianOptimizationFunction();

		for (int i = 0; i < xValues.length; i++)
			results[i] = functionDummy.evaluateBasisFunction(xValues[i], parameters);
		
		return results;
	}
	
	/**
	 * Generate a plot for the form of the three-peak model structure by evaluating the model function.
	 * @param xValues	The xValues to be put into the model function
	 * @param yValues	The resulting yValues of the model function for the corresponding xValues.
	 * @param intensityValues The intensity values of the line segment
	 * @return	A plot object containing the plot.
	 */
	private Plot createPlot(double[] xValues, double[] yValues, double[] intensityValues ) {
		if (xValues.length != yValues.length)
			throw new IllegalArgumentException("The number of intial values is incorrect");
		
		Plot plot = new Plot("ReclicedPlot", "position", "gray value", xValues, yValues);
		// The colour set here applies to the intensity points added next; the model curve was
		// already passed to the constructor.
		plot.setColor(Color.red);
		plot.addPoints(xValues, intensityValues, Plot.LINE);
		plot.setColor(Color.blue);
		
		return plot;
	}
	
	/**
	 * Generate a plot containing the intensity values of a line segment.
	 * @param x	The xValues
	 * @param fx	The yValues
	 * @return	A plot object containing the plot.
	 */
	private Plot createPlot(double[] x, double[] fx) {
		if (x.length != fx.length)
			throw new IllegalArgumentException("The number of intial values is incorrect");
		
		Plot plot = new Plot("ReclicedPlot", "position", "gray value", x, fx);
		plot.setColor(Color.red);
		return plot;
	}
	
	/**
	 * Generate a double array which contains all consecutive integer numbers from begin to begin+length-1. 
	 * @param length	Length of the array to generate
	 * @param begin		Start value
	 * @return The array containing consecutive numbers from begin to begin+length-1
	 */
	protected static double[] fillCont(int length, int begin) {
		// A negative length gives null and a zero length gives an empty array.
		if (length < 0) return null;
		
		double[] result = new double[length];
		for (int i = 0; i < length; i++) {
			result[i] = begin + i;
		}
		return result;
	}
	
	/**
	 * Generating an integer array filled with equally spaced values.
	 * @param length	The length of the array to return
	 * @param begin		The lowest value of the array to be returned
	 * @param stepsize	The stepsize in the list between the value at index i and i+1
	 * @return	The generated array containing in the given length all equally spaced
	 * 			values from begin to begin+(length-1)*stepsize.
	 */
	protected static int[] fillIntegerArray(int length, int begin, int stepsize) {
		if (length < 0) return null;
		
		int[] result = new int[length];
		for (int i = 0; i < length; i++) {
			result[i] = begin + i * stepsize;
		}
		return result;
	}
	
	/**
	 * Couples each row's optimization function with its own start vector.
	 * constructOptimizationFunctions keeps the list index equal to the row index.
	 */
	protected class Pair<U,V> {
		U firstElement;
		V secondElement;
		
		Pair(U value1, V value2) {
			this.firstElement = value1;
			this.secondElement = value2;
		}
	}

	/**
	 * The action method that is triggered whenever an event happens that has previously
	 * been registered with this class through addActionListener.
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		String cmd = evt.getActionCommand();
		if (cmd.equals(MenuUpdate)) {
			updateAnatomicalMeasurements();
		} else {
			// Any command other than MenuUpdate is rejected.
			throw new IllegalArgumentException("Action command "+ cmd +" is not supported by this ActionListener");
		}
	}

	/**
	 * Because the user is able to manually readjust the maxima positions for the nose
	 * wings via Roi's we update the measure anatomical structures just before we would
	 * save them or do some measurements with them.
	 */
	private void updateAnatomicalMeasurements() {
		// Find the Rois we created from the anatomical structures
		// by the names we gave them
		Roi[] currentRois = roiManager.getRoisAsArray();
		Roi matchedLeft = null;
		Roi matchedMiddle = null;
		Roi matchedRight = null;
		
		for (int i = 0; i < currentRois.length; i++) {
			// Matching is by name only. If earlier runs left ROIs with the same name, the last one
			// in the manager wins. Each of the three names must be present, otherwise the matched
			// reference stays null and the update stops below.
			if (left.getName().equals(currentRois[i].getName())) {
				matchedLeft = currentRois[i];
			}
			if (right.getName().equals(currentRois[i].getName())) {
				matchedRight = currentRois[i];
			}
			if (middle.getName().equals(currentRois[i].getName())) {
				matchedMiddle = currentRois[i];
			}
		}
		if (matchedLeft == null || matchedMiddle == null || matchedRight == null) {
			IJ.error("Update needs the ROIs \"" + left.getName() + "\", \"" + middle.getName() + "\" and \""
					+ right.getName() + "\" in the ROI Manager.");
			return;
		}

		// Clearing first makes the table hold only the rows rebuilt from the current ROIs.
		resultsTable.reset();
		
		// Only x coordinates are read, and vertex k is taken as the position in resliced row k.
		// Edited ROIs therefore need one vertex per row, in the original order.
		int[] xpoints0 = matchedLeft.getPolygon().xpoints;
		int[] xpoints1 = matchedMiddle.getPolygon().xpoints;
		int[] xpoints2 = matchedRight.getPolygon().xpoints;
		
		putResultsInTable(new int[][] {xpoints0, xpoints1, xpoints2});
		
		resultsTable.show("Measurements");
	}
}
