package de.lanlenix.firecapture.gui.timelapse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.gui.Dialogs;
import de.lanlenix.firecapture.gui.FileDrop;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a timelapse of two repeats of two frames each, one second apart, through the timelapse
 * window of the program started with the dummy camera. Runs under a display.
 */
class TimeLapseWorkerTest {

	@Test
	void eachRepeatCapturesTheFramesOfItsLimit(@TempDir Path dir) throws Exception {
		Path captures = Files.createDirectory(dir.resolve("captures"));
		// numbered names: a SER file takes the name of its mid time, which the next repeat may start at
		Files.writeString(dir.resolve("FireCapture.ini"), "captureRootDir=" + captures + "\nfilenameProperties=TIME,CAPTURECOUNT,FILTER\n");
		Files.createDirectory(dir.resolve("profiles"));
		WorkingDir.copyLibraries(dir);

		assertEquals("done", WorkingDir.run(dir, User.class, "dummy"));

		List<Path> sers = WorkingDir.filesEndingWith(captures, ".ser");
		assertEquals(2, sers.size(), sers.toString());
		for (Path ser : sers) {
			assertEquals(2, new SERReader(ser.toFile()).getFrameCount(), ser.toString());
		}
	}

	@Test
	void aTimelapseAfterASingleRunCapturesAllItsRepeats(@TempDir Path dir) throws Exception {
		Path captures = Files.createDirectory(dir.resolve("captures"));
		Files.writeString(dir.resolve("FireCapture.ini"), "captureRootDir=" + captures + "\nfilenameProperties=TIME,CAPTURECOUNT,FILTER\n");
		Files.createDirectory(dir.resolve("profiles"));
		WorkingDir.copyLibraries(dir);

		assertEquals("done", WorkingDir.run(dir, OneThenTwo.class, "dummy"));

		// one run of the first timelapse, two of the second
		List<Path> sers = WorkingDir.filesEndingWith(captures, ".ser");
		assertEquals(3, sers.size(), sers.toString());
	}

	/** As User, but one timelapse of one repeat and then, in the same window, one of two. */
	public static class OneThenTwo {
		public static void main(String[] args) throws Exception {
			User.repeats = new int[] {1, 2};
			User.main(args);
		}
	}

	/** Opens the timelapse window, sets delay, repeats and a limit of 2 frames, starts it and waits. */
	public static class User {
		/** The repeats of each timelapse, started one after the other in the same window. */
		static int[] repeats = {2};

		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				WorkingDir.waitForFirstFrame();
				TimeLapseUI[] ui = new TimeLapseUI[1];
				SwingUtilities.invokeAndWait(() -> {
					FireCapture.INSTANCE.getCamPanel().openAutorunTimelapse(SystemSettings.MODE.TIMELAPSE);
					for (Window w : Window.getWindows()) {
						if (w instanceof TimeLapseUI && w.isShowing()) {
							ui[0] = (TimeLapseUI) w;
						}
					}
					// the delay spinner goes up to an hour, the repeat spinner further
					for (JSpinner s : FileDrop.find(ui[0].getContentPane(), JSpinner.class)) {
						Comparable<?> max = ((SpinnerNumberModel) s.getModel()).getMaximum();
						s.setValue(max.equals(3600) ? 1 : s.getValue());
					}
				});
				// the limit picker: type frames, keypad 2, OK
				Dialogs.answer(JOptionPane.class, pane -> {
					button(pane, JRadioButton.class, Limit.Type.FRAMES.toString()).doClick();
					button(pane, JButton.class, "2").doClick();
					pane.setValue(JOptionPane.OK_OPTION);
				});
				SwingUtilities.invokeAndWait(() -> button(ui[0], JButton.class, new Limit(Limit.Type.MINUTES, 60).getLimitString()).doClick());
				JButton start = button(ui[0], JButton.class, Resource.getString("TimelapseUI.start"));
				boolean done = true;
				for (int r : repeats) {
					SwingUtilities.invokeAndWait(() -> {
						for (JSpinner s : FileDrop.find(ui[0].getContentPane(), JSpinner.class)) {
							if (((SpinnerNumberModel) s.getModel()).getMaximum().equals(10000))
								s.setValue(r);
						}
						start.doClick();
					});
					long end = System.currentTimeMillis() + 60000;
					while (!start.getText().equals(Resource.getString("TimelapseUI.start")) && System.currentTimeMillis() < end) {
						Thread.sleep(100);
					}
					done &= start.getText().equals(Resource.getString("TimelapseUI.start"));
				}
				System.out.println(done ? "done" : "not done");
			} finally {
				System.exit(0);
			}
		}

		private static <T extends AbstractButton> T button(Container c, Class<T> type, String text) {
			return FileDrop.find(c, type).stream().filter(b -> text.equals(b.getText())).findFirst().get();
		}
	}
}
