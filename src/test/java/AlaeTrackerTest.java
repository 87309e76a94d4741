/*
 * Runs the Alae Tracker command on a synthetic stack and checks the Resliced image, the ROI
 * Manager entries, the Measurements table and its Update menu that it leaves behind. ridgeStack
 * builds the input from ridges(), so the tracked positions can be compared with the known ridge
 * centres of each slice. Each run goes through PlugInTestCase.run, whose macro options stand in
 * for the dialog. closeAll after each test clears the images, the text windows and the ROI
 * Manager, so the names "Resliced" and "Measurements" always refer to the current run. Two tests
 * reach private helpers of Alae_Tracker by reflection.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import org.junit.Test;

/** Plugins > Alae Tracker and its Update menu. */
public class AlaeTrackerTest extends PlugInTestCase {

	/**
	 * ROI Manager names and table columns share one left, middle, right order, so index k pairs
	 * NAMES[k] with POSITIONS[k].
	 */
	static final String[] NAMES = { "ROI left wall", "ROI middle wall", "ROI right wall" };
	static final String[] POSITIONS = { Alae_Tracker.POSITION_LEFT_SIDE, Alae_Tracker.POSITION_NASAL_SEPTUM,
			Alae_Tracker.POSITION_RIGHT_SIDE };

	/** Three bright ridges that move from slice to slice. */
	static int[] ridges(int slice) {
		// Slice 0 gives 15, 30 and 45; slice 3 gives 18, 29 and 42. The left ridge moves right one
		// pixel a slice, the right one moves left, and the middle one alternates between 30 and
		// 29.
		return new int[] { 15 + slice, 30 - slice % 2, 45 - slice };
	}

	/** A 60x40 stack, 0.5 mm a pixel, with the ridges and a line across them. */
	static ImagePlus ridgeStack(int slices) {
		ImageStack stack = new ImageStack(60, 40);
		for (int s = 0; s < slices; s++) {
			ByteProcessor ip = new ByteProcessor(60, 40);
			for (int x = 0; x < 60; x++) {
				double v = 20;
				// Each ridge adds a bump of height 200 with deviation 2 pixels (exp(-d²/8)) on a
				// background of 20. Centres 15 pixels apart barely overlap, so the peak stays near
				// 220 and fits in a byte.
				for (int c : ridges(s)) v += 200 * Math.exp(-(x - c) * (x - c) / 8.0);
				// Every row gets the same value, so any horizontal line through the image sees the
				// same profile.
				for (int y = 0; y < 40; y++) ip.set(x, y, (int) v);
			}
			stack.addSlice(ip);
		}
		ImagePlus imp = new ImagePlus("ridges", stack);
		imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = 0.5;
		imp.getCalibration().setUnit("mm");
		// A horizontal line through row 20 across the full width; the plugin needs a line ROI to
		// read along.
		imp.setRoi(new Line(0, 20, 59, 20));
		return imp;
	}

	@Test
	public void tracksTheRidgesInAScaledPicture() throws Exception {
		// With "use scale=10" the resliced positions are in tenfold pixels, and "show" is what
		// makes the three plot windows counted below appear.
		run(ridgeStack(6), "Alae Tracker", "use scale=10 interpolation=Bilinear interpolate roi=Polygon show");
		ImagePlus resliced = WindowManager.getImage("Resliced");
		// One resliced row per slice, so the height equals the slice count.
		assertEquals(6, resliced.getHeight());
		RoiManager rm = roiManager();
		for (String name : NAMES) {
			Roi roi = rm.getRoi(rm.getIndex(name));
			// With roi=Polygon each wall becomes a POLYLINE with one vertex per slice.
			assertEquals(Roi.POLYLINE, roi.getType());
			assertEquals(6, roi.getPolygon().npoints);
		}
		ResultsTable rt = table("Measurements");
		assertEquals(6, rt.size());
		double width = resliced.getCalibration().pixelWidth;
		for (int row = 0; row < 6; row++) {
			assertEquals(row, rt.getValue(Alae_Tracker.TIME, row), 0);
			for (int k = 0; k < 3; k++) {
				// Dividing by the scale 10 maps back to input pixels; for row 2 the left ridge at
				// 17 is expected near 170, within one pixel.
				assertEquals(ridges(row)[k], rt.getValue(POSITIONS[k], row) / 10, 1);
			}
			// The distance is the position difference times the resliced pixel width, so the same
			// arithmetic matches to 1e-9.
			assertEquals((rt.getValue(POSITIONS[1], row) - rt.getValue(POSITIONS[0], row)) * width,
					rt.getValue(Alae_Tracker.DISTANCE_LEFT, row), 1e-9);
			assertEquals((rt.getValue(POSITIONS[2], row) - rt.getValue(POSITIONS[1], row)) * width,
					rt.getValue(Alae_Tracker.DISTANCE_RIGHT, row), 1e-9);
		}
		int plots = 0;
		for (int id : WindowManager.getIDList()) {
			// "ReclicedPlot" is the title prefix of the plot windows, used here as it stands.
			if (WindowManager.getImage(id).getTitle().startsWith("ReclicedPlot")) plots++;
		}
		assertEquals(3, plots);
	}

	@Test
	public void updateReadsTheMovedRoiBackAndLeavesTheInputCalibration() throws Exception {
		ImagePlus imp = ridgeStack(4);
		imp.setRoi(new Line(0, 5, 59, 35)); // 67 samples over its 66.2 pixels
		// Without "use", scaling is off, so positions stay in resliced pixels.
		run(imp, "Alae Tracker", "scale=1 interpolation=Bilinear interpolate roi=Polygon");
		// The run must not overwrite the input's calibration with the resliced one.
		assertEquals(0.5, imp.getCalibration().pixelWidth, 0);
		assertEquals("mm", imp.getCalibration().getXUnit());
		RoiManager rm = roiManager();
		int index = rm.getIndex(NAMES[0]);
		java.awt.Polygon left = rm.getRoi(index).getPolygon();
		// The first vertex of the left wall is moved 3 pixels, and the new ROI keeps the old name
		// and index, because Update looks the ROIs up by name.
		left.xpoints[0] += 3;
		PolygonRoi moved = new PolygonRoi(left, Roi.POLYLINE);
		moved.setName(NAMES[0]);
		rm.setRoi(moved, index);

		MenuBar bar = ((Frame) WindowManager.getFrame("Measurements")).getMenuBar();
		// Update is the last menu of the Measurements window. Its first item is fired on the event
		// thread with invokeAndWait, so the table is updated before the checks run.
		Menu update = bar.getMenu(bar.getMenuCount() - 1);
		assertEquals("Update", update.getLabel());
		MenuItem item = update.getItem(0);
		EventQueue.invokeAndWait(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "Update")));

		ResultsTable rt = table("Measurements");
		assertEquals(4, rt.size());
		// Update writes the moved x into row 0 of the left column as it is, because scale is 1
		// here.
		assertEquals(left.xpoints[0], rt.getValue(POSITIONS[0], 0), 0);
		double septum = rt.getValue(POSITIONS[1], 0);
		double width = WindowManager.getImage("Resliced").getCalibration().pixelWidth;
		// The line is hypot(59, 30) ≈ 66.19 pixels long and is sampled in 66 steps, so one
		// resliced pixel is 0.5 · 66.19 / 66 ≈ 0.5014 mm.
		assertEquals(0.5 * Math.hypot(59, 30) / 66, width, 1e-3); // one sample step along the tilted line
		assertEquals((septum - left.xpoints[0]) * width, rt.getValue(Alae_Tracker.DISTANCE_LEFT, 0), 1e-9);

		// A renamed ROI is no longer found: Update says so and leaves the table as it is.
		Roi renamed = (Roi) rm.getRoi(rm.getIndex(NAMES[2])).clone();
		renamed.setName("renamed");
		rm.setRoi(renamed, rm.getIndex(NAMES[2]));
		EventQueue.invokeAndWait(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "Update")));
		assertEquals("Update needs the ROIs \"ROI left wall\", \"ROI middle wall\" and \"ROI right wall\" in the ROI Manager.",
				IJ.getErrorMessage());
		// The failed Update leaves all 4 rows in place.
		assertEquals(4, table("Measurements").size());
	}

	@Test
	public void drawsTheChosenRoiType() throws Exception {
		String[] types = { "Point", "Freehand" };
		// Parallel arrays: the Point option yields Roi.POINT and the Freehand option yields
		// Roi.FREELINE.
		int[] expected = { Roi.POINT, Roi.FREELINE };
		for (int t = 0; t < 2; t++) {
			run(ridgeStack(3), "Alae Tracker", "scale=1 interpolation=Bilinear interpolate roi=" + types[t]);
			RoiManager rm = roiManager();
			assertEquals(expected[t], rm.getRoi(rm.getIndex(NAMES[1])).getType());
			// Closing between the two runs resets the ROI Manager, so the name lookup finds this
			// run's ROI.
			closeAll();
		}
	}

	@Test
	public void stopsOrFallsBackOnWrongInput() throws Exception {
		ImagePlus imp = ridgeStack(3);
		imp.deleteRoi();
		run(imp, "Alae Tracker", "");
		// Without a ROI, and with a rectangle, the command reports an error and makes no Resliced
		// image.
		assertEquals("No region of interest defined.", IJ.getErrorMessage());
		imp.setRoi(new Roi(0, 0, 10, 10));
		run(imp, "Alae Tracker", "");
		assertEquals("Plugin only handles line rois.", IJ.getErrorMessage());
		assertNull(WindowManager.getImage("Resliced"));

		// A factor that is no number or below 1 turns scaling off.
		for (String factor : new String[] { "abc", "0.5" }) {
			run(ridgeStack(3), "Alae Tracker", "use scale=" + factor + " interpolation=Bilinear roi=Polygon");
			// Unscaled, the horizontal line from x 0 to 59 gives 60 samples.
			assertEquals(60, WindowManager.getImage("Resliced").getWidth());
			assertEquals(ridges(0)[0], table("Measurements").getValue(POSITIONS[0], 0), 1);
			closeAll();
		}
	}

	/** Failed rows (-1) are filled from their valid neighbours; a row with none is an error. */
	@Test
	public void interpolatesFailedRows() throws Exception {
		// A blank first frame: its fit fails, so it has no example plots and takes row 1's positions.
		ImagePlus imp = ridgeStack(3);
		// Slice 1 becomes a flat background of 20 with no ridges, so its fit has nothing to find.
		imp.getStack().getProcessor(1).set(20);
		run(imp, "Alae Tracker", "scale=1 interpolation=Bilinear interpolate roi=Polygon show");
		for (String position : POSITIONS) {
			assertEquals(table("Measurements").getValue(position, 1), table("Measurements").getValue(position, 0), 0);
		}

		Method interpolate = Alae_Tracker.class.getDeclaredMethod("interpolateResultList", int[][].class);
		interpolate.setAccessible(true);
		// Row 0 fills its gap linearly between 10 and 16 in steps of 2. Leading -1 entries take
		// the first valid value (5), and trailing ones take the last (4).
		int[][] rows = { { 10, -1, -1, 16 }, { -1, -1, 5, 7 }, { 3, 4, -1, -1 } };
		// The cast makes the int[][] the single argument instead of spreading it as varargs.
		interpolate.invoke(new Alae_Tracker(), (Object) rows);
		assertArrayEquals(new int[] { 10, 12, 14, 16 }, rows[0]);
		assertArrayEquals(new int[] { 5, 5, 5, 7 }, rows[1]);
		assertArrayEquals(new int[] { 3, 4, 4, 4 }, rows[2]);

		interpolate.invoke(new Alae_Tracker(), (Object) new int[][] { { -1, -1 } });
		assertEquals("Selected ROI is to short for interpolation or no valid interpolation results found.",
				IJ.getErrorMessage());
	}

	@Test
	public void ordersThePositionsOfEachRow() throws Exception {
		Method order = Alae_Tracker.class.getDeclaredMethod("orderResults", int[][].class);
		order.setAccessible(true);
		// orderResults sorts the values at each second index across the rows: at index 0, 30, 10,
		// 20 become 10, 20, 30, while 5, 20, 40 at index 1 are already ascending and stay.
		int[][] rows = { { 30, 5 }, { 10, 20 }, { 20, 40 } };
		order.invoke(new Alae_Tracker(), (Object) rows);
		assertArrayEquals(new int[][] { { 10, 5 }, { 20, 20 }, { 30, 40 } }, rows);
	}
}
