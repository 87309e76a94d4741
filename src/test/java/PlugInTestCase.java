import ij.Executer;
import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Menus;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;
import ij.text.TextWindow;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the plug-ins as ImageJ's Plugins menu does: each command is looked up under the name that
 * plugins.config gives it and run by ImageJ's Executer on the given image, and its macro options
 * stand in for the dialog, as in IJ.run, whose images a test could not see.
 */
public abstract class PlugInTestCase {

	@Before
	public void clearErrors() {
		IJ.getErrorMessage();
	}

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void registerCommands() throws Exception {
		Hashtable<String, String> commands = Menus.getCommands();
		try (BufferedReader config = new BufferedReader(new InputStreamReader(
				PlugInTestCase.class.getResourceAsStream("/plugins.config"), "UTF-8"))) {
			for (String line; (line = config.readLine()) != null; ) {
				String[] entry = line.split(", ");
				if (entry[0].equals("Plugins")) commands.put(entry[1].replace("\"", ""), entry[2]);
			}
		}
	}

	static void run(ImagePlus imp, String command, String options) {
		Thread.currentThread().setName("Run$_test"); // a dialog reads macro options on such threads only
		WindowManager.setTempCurrentImage(imp);
		Macro.setOptions(options);
		new Executer(command).run();
		Macro.setOptions(null);
		WindowManager.setTempCurrentImage(null);
	}

	static ResultsTable table(String title) {
		return ((TextWindow) WindowManager.getFrame(title)).getResultsTable();
	}

	static RoiManager roiManager() {
		return RoiManager.getInstance() == null ? new RoiManager() : RoiManager.getInstance();
	}

	@After
	public void closeAll() throws Exception {
		for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList()) {
			ImagePlus imp = WindowManager.getImage(id);
			imp.changes = false;
			imp.close();
		}
		for (Frame frame : WindowManager.getNonImageWindows()) {
			if (frame instanceof TextWindow) ((TextWindow) frame).close(false);
		}
		EventQueue.invokeAndWait(() -> roiManager().reset()); // the manager's list paints on the event thread
	}
}
