/*
 * Drives the autorun window in the program started with the dummy camera. Two rows capture one SER
 * file each, with the frame limit of its row, and closing the window writes the rows to
 * scripts/latest.run. A table without rows leaves the Start button in place. Each nested main
 * works the window on the event thread, prints a one-word verdict for the test to compare with
 * what WorkingDir.run returns, and calls System.exit in finally so the child ends even when a
 * lookup throws.
 */
package de.lanlenix.firecapture.gui.autorun;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.gui.FileDrop;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs an autorun table of two rows in the program started with the dummy camera, in a working
 * folder of its own. Runs under a display.
 */
class AutorunTest {

	@Test
	void twoRowsCaptureOneFileEachWithTheirFrameLimits(@TempDir Path dir) throws Exception {
		// The captures folder becomes captureRootDir, so only this run's files are counted.
		Path captures = Files.createDirectory(dir.resolve("captures"));
		// filters=L,R defines the filters the rows pick; each file name ends in its row's filter,
		// as the asserts check.
		Files.writeString(dir.resolve("FireCapture.ini"), "captureRootDir=" + captures + "\nfilters=L,R\n");
		Files.createDirectory(dir.resolve("scripts"));
		WorkingDir.copyLibraries(dir);

		assertEquals("done", WorkingDir.run(dir, User.class, "dummy"));

		// The check on names expects the L file to be listed before the R file.
		List<Path> sers = WorkingDir.filesEndingWith(captures, ".ser");
		assertEquals(2, sers.size(), sers.toString());
		assertTrue(sers.get(0).toString().endsWith("_L.ser") && sers.get(1).toString().endsWith("_R.ser"), sers.toString());
		// 20 and 10 come from FRAMES_20 and FRAMES_10 of the two rows.
		assertEquals(20, new SERReader(sers.get(0).toFile()).getFrameCount());
		assertEquals(10, new SERReader(sers.get(1).toFile()).getFrameCount());
		// closing the window keeps the rows in the script folder
		assertTrue(Files.readString(dir.resolve("scripts/latest.run")).endsWith("1;L;FRAMES_20;1" + System.lineSeparator() + "1;R;FRAMES_10;1"));
	}

	@Test
	void startWithoutRowsLeavesTheWindowIdle(@TempDir Path dir) throws Exception {
		Path captures = Files.createDirectory(dir.resolve("captures"));
		Files.writeString(dir.resolve("FireCapture.ini"), "captureRootDir=" + captures + "\n");
		Files.createDirectory(dir.resolve("scripts"));
		WorkingDir.copyLibraries(dir);

		// "Start" is printed only if a button with the start text is still there after pressing
		// Start on an empty table.
		assertEquals("Start", WorkingDir.run(dir, EmptyStart.class, "dummy"));
	}

	/** Starts the program, presses Start in an autorun window without rows and prints the button's text. */
	public static class EmptyStart {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				SwingUtilities.invokeAndWait(() -> {
					FireCapture.INSTANCE.getCamPanel().openAutorunTimelapse(SystemSettings.MODE.AUTORUN);
					for (Window w : Window.getWindows()) {
						if (w instanceof AutorunUI && w.isShowing()) {
							AutorunUI ui = (AutorunUI) w;
							// An empty list leaves the table without rows before Start is pressed.
							ui.rebuildTable(List.of());
							try {
								// A failure of doStartStop is printed and swallowed, so the button
								// check below still runs and prints.
								ui.doStartStop();
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
							System.out.println(FileDrop.find(ui.getContentPane(), JButton.class).stream().map(JButton::getText)
									.anyMatch(Resource.getString("AutorunUI.start")::equals) ? "Start" : "no Start button");
						}
					}
				});
			} finally {
				System.exit(0);
			}
		}
	}

	/** Starts the program, runs two rows read in the .run format through the autorun window, closes it. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				// A one-element array lets the event-thread lambda hand the window back, since a
				// lambda can only capture effectively final locals.
				AutorunUI[] ui = new AutorunUI[1];
				SwingUtilities.invokeAndWait(() -> {
					FireCapture.INSTANCE.getCamPanel().openAutorunTimelapse(SystemSettings.MODE.AUTORUN);
					for (Window w : Window.getWindows()) {
						if (w instanceof AutorunUI && w.isShowing()) {
							ui[0] = (AutorunUI) w;
						}
					}
					// These lines are in the .run format and match the lines expected in
					// latest.run.
					ui[0].rebuildTable(List.of(AutorunWorker.create(ui[0], "1;L;FRAMES_20;1"), AutorunWorker.create(ui[0], "1;R;FRAMES_10;1")));
					ui[0].doStartStop();
				});
				// The model's list is read directly from this thread, which then polls the status
				// of its rows.
				List<AutorunWorker> rows = ((AutorunTableModel) ui[0].getJTable().getModel()).dataList;
				long end = System.currentTimeMillis() + 60000;
				// Only the last row is waited for, for at most 60 seconds.
				while (rows.get(1).status != AutorunWorker.Status.DONE && System.currentTimeMillis() < end) {
					Thread.sleep(100);
				}
				// Both statuses are printed for diagnosis, before the verdict line.
				System.out.println(rows.get(0).status + " " + rows.get(1).status);
				// Disposing the window is what writes the rows to scripts/latest.run, as the outer
				// test checks.
				SwingUtilities.invokeAndWait(() -> ui[0].dispose());
				System.out.println(rows.get(1).status == AutorunWorker.Status.DONE ? "done" : "not done");
			} finally {
				System.exit(0);
			}
		}
	}
}
