/*
 * Runs Measure ROIs, Scaler and Validate Measurements Ground Truth after putting ROIs into the ROI
 * Manager, then checks the tables, images and ROIs they produce and the error message for each
 * wrong input. polyline builds POLYLINE ROIs whose y is the vertex index, so the x values alone
 * set the positions per row; calibrated gives a 0.5 mm hyperstack. scalerRules calls
 * Scaler_.scaleRoi and parseRoiIDs directly.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;

import org.junit.Test;

/** Plugins > Measure ROIs, Scaler and Validate Measurements Ground Truth. */
public class RoiPlugInsTest extends PlugInTestCase {

	static PolygonRoi polyline(int... xs) {
		int[] ys = new int[xs.length];
		for (int i = 0; i < ys.length; i++) ys[i] = i;
		return new PolygonRoi(xs, ys, xs.length, Roi.POLYLINE);
	}

	/**
	 * ROIs are added in argument order, so their manager indexes start at 0, because closeAll
	 * resets the manager after each test.
	 */
	static RoiManager roisOf(Roi... rois) {
		RoiManager rm = roiManager();
		for (Roi roi : rois) rm.addRoi(roi);
		return rm;
	}

	static ImagePlus calibrated(int channels, int slices) {
		ImagePlus imp = IJ.createHyperStack("input", 60, 40, channels, slices, 1, 8);
		imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = 0.5;
		imp.getCalibration().setUnit("mm");
		return imp;
	}

	@Test
	public void measureRoisGivesPositionsAndDistances() throws Exception {
		roisOf(polyline(10, 11, 12), polyline(20, 22, 21), polyline(40, 41, 45));
		// Spaces and brackets in the list are accepted. Left distance is (middle - left) · 0.5:
		// row 0 gives (20-10) · 0.5 = 5, and row 2 gives (21-12) · 0.5 = 4.5.
		run(null, "Measure ROIs", "rois=[0, 1,2] pixelwidth=0.5");
		ResultsTable rt = table("Measurements");
		assertEquals(3, rt.size());
		assertArrayEquals(new double[] { 10, 11, 12 }, rt.getColumnAsDoubles(rt.getColumnIndex(Measure_ROIs.POSITION_LEFT_SIDE)), 0);
		assertArrayEquals(new double[] { 5, 5.5, 4.5 }, rt.getColumnAsDoubles(rt.getColumnIndex(Measure_ROIs.DISTANCE_LEFT)), 1e-9);
		assertArrayEquals(new double[] { 10, 9.5, 12 }, rt.getColumnAsDoubles(rt.getColumnIndex(Measure_ROIs.DISTANCE_RIGHT)), 1e-9);
	}

	@Test
	public void scalerScalesTheImageInXAndTheChosenRois() throws Exception {
		Roi line = new Line(1, 2, 3, 4);
		line.setName("line");
		Roi poly = polyline(5, 6, 7);
		poly.setName("poly");
		// A rectangle (index 2) and an index without a ROI (9) are logged and skipped.
		RoiManager rm = roisOf(line, poly, new Roi(0, 0, 5, 5));
		// The "x" entry is dropped when the list is parsed. In the result, the scaled ROIs have x
		// doubled and y kept.
		run(calibrated(2, 3), "Scaler", "scale=2 title=big interpolation=Bilinear rois=0,x,1,2,9 scale_0 scale_2");
		ImagePlus big = WindowManager.getImage("big");
		// Width 60 · 2 = 120. Height, 2 channels, 3 slices and 1 frame are unchanged.
		assertArrayEquals(new int[] { 120, 40, 2, 3, 1 }, big.getDimensions());
		assertTrue(big.isHyperStack());
		assertEquals(0.25, big.getCalibration().pixelWidth, 1e-12);
		assertEquals(0.5, big.getCalibration().pixelHeight, 1e-12);
		// Three input ROIs plus the two scaled copies.
		assertEquals(5, rm.getCount());
		Line scaledLine = (Line) rm.getRoi(rm.getIndex("line-scaled"));
		assertArrayEquals(new int[] { 2, 2, 6, 4 }, new int[] { scaledLine.x1, scaledLine.y1, scaledLine.x2, scaledLine.y2 });
		java.awt.Polygon scaledPoly = rm.getRoi(rm.getIndex("poly-scaled")).getPolygon();
		assertArrayEquals(new int[] { 10, 12, 14 }, scaledPoly.xpoints);
		assertArrayEquals(new int[] { 0, 1, 2 }, scaledPoly.ypoints);
	}

	@Test
	public void scalerRules() {
		// Both flags true scale x and y by 1.5: 1 and 3 give 1.5 and 4.5, which become 2 and 5.
		Line line = (Line) Scaler_.scaleRoi(new Line(1, 2, 3, 4), 1.5, true, true);
		assertArrayEquals(new int[] { 2, 3, 5, 6 }, new int[] { line.x1, line.y1, line.x2, line.y2 });
		// First flag false, second true: x stays 2 and 4, while y goes from 0 and 1 to 0 and 3.
		java.awt.Polygon poly = Scaler_.scaleRoi(polyline(2, 4), 3, false, true).getPolygon();
		assertArrayEquals(new int[] { 2, 4 }, poly.xpoints);
		assertArrayEquals(new int[] { 0, 3 }, poly.ypoints);
		try {
			Scaler_.scaleRoi(new Roi(0, 0, 5, 5), 2, true, true);
			fail("a rectangle is no line");
		} catch (IllegalArgumentException expected) {
		}
		// Entries that don't parse are left out of the returned array.
		assertArrayEquals(new Integer[] { 1, 3 }, new Scaler_().parseRoiIDs("1, x,3"));
	}

	/**
	 * Pairs ROI 0 with 3, 1 with 4 and 2 with 5; the unit is appended by each run.
	 */
	static final String PAIRS = "roi=0,3 roi_0=1,4 roi_1=2,5 unit=";

	static void assertMoments(String unit, double scale) {
		ResultsTable rt = table("Moments");
		// The absolute differences are 3, 1 and 0, each four times. Their mean is 4/3, and the
		// variance over all values is (25+1+16)/9/3 = 14/9. Signed, the mean is -2/3 and the
		// variance is (49+25+4)/9/3 = 26/9. Means scale with the pixel size and variances with its
		// square.
		assertEquals(4 / 3.0 * scale, rt.getValue("Mean (abs. diff.) " + unit, 0), 1e-9);
		assertEquals(14 / 9.0 * scale * scale, rt.getValue("Variance (abs. diff.) " + unit, 0), 1e-9);
		assertEquals(-2 / 3.0 * scale, rt.getValue("Mean (sign. diff.) " + unit, 0), 1e-9);
		assertEquals(26 / 9.0 * scale * scale, rt.getValue("Variance (sign. diff.) " + unit, 0), 1e-9);
	}

	/** Differences of the pairs: -3 four times, 1 four times, 0 four times. */
	@Test
	public void validateGivesMomentsInPixelsAndMillimeters() throws Exception {
		roisOf(polyline(10, 11, 10, 12), polyline(20, 21, 20, 22), polyline(30, 31, 30, 32),
				polyline(13, 14, 13, 15), polyline(19, 20, 19, 21), polyline(30, 31, 30, 32));
		ImagePlus imp = calibrated(1, 2);
		run(imp, "Validate Measurements Ground Truth", PAIRS + "pixels");
		assertMoments("px", 1);
		run(imp, "Validate Measurements Ground Truth", PAIRS + "millimeters");
		// In millimetres, a 0.5 mm pixel halves the means and quarters the variances.
		assertMoments("mm", 0.5);
		// An image calibrated in another unit has no millimeters either.
		imp.getCalibration().setUnit("inch");
		run(imp, "Validate Measurements Ground Truth", PAIRS + "millimeters");
		assertMoments("px", 1);
		// Without an image there is no calibration: millimeters fall back to pixels.
		run(null, "Validate Measurements Ground Truth", PAIRS + "millimeters");
		assertMoments("px", 1);
	}

	@Test
	public void plugInsStopOnWrongInput() throws Exception {
		// Indexes 0 to 2 are two-point polylines, 3 is a rectangle and 4 is a three-point
		// polyline, which gives each error case a ROI to trip over.
		roisOf(polyline(1, 2), polyline(3, 4), polyline(5, 6), new Roi(0, 0, 5, 5), polyline(7, 8, 9));
		String[][] cases = {
				{ "Measure ROIs", "rois=0,1", "This plugin needs 3 rois - plugin aborted" },
				{ "Measure ROIs", "rois=0,x,2", "Not able to parse x." },
				{ "Measure ROIs", "rois=0,1,3", "ROI type must be POLYLINE! - plugin aborted" },
				{ "Measure ROIs", "rois=0,1,9", "No ROI with index 9 - plugin aborted" },
				{ "Validate Measurements Ground Truth", "roi=0 roi_0=1,2 roi_1=1,2 unit=pixels",
						"Invalid number of ROIs in input field - plugin aborted" },
				{ "Validate Measurements Ground Truth", "roi=0,x roi_0=1,2 roi_1=1,2 unit=pixels", "Not able to parse 0 or x" },
				{ "Validate Measurements Ground Truth", "roi=0,3 roi_0=1,2 roi_1=1,2 unit=pixels",
						"ROI type must be POLYLINE! - plugin aborted" },
				{ "Validate Measurements Ground Truth", "roi=1,2 roi_0=4,4 roi_1=4,4 unit=pixels",
						"Plugin can only handle thre rois with same length. Pluin is aborted." },
				{ "Scaler", "scale=abc title=big interpolation=Bilinear scale_2",
						"Invalid input for scale factor (no number) - plugin aborted." },
				{ "Scaler", "scale=0 title=big interpolation=Bilinear scale_2",
						"Invalid input for scale factor (negative number) - plugin aborted." } };
		for (String[] c : cases) {
			// Each case gets a fresh image, and the options serve as the assertion message.
			run(calibrated(1, 1), c[0], c[1]);
			assertEquals(c[1], c[2], IJ.getErrorMessage());
		}
		// No failed run may leave an output window behind.
		assertNull(WindowManager.getFrame("Measurements"));
		assertNull(WindowManager.getFrame("Moments"));
		assertNull(WindowManager.getImage("big"));
	}
}
