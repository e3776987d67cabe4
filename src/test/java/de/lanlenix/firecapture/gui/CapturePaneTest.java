/*
 * Drives the capture pane with the dummy camera, each case in its own program run; the tests check
 * the line it prints. run writes an ini with the temp folder as capture root plus the case's own
 * lines, creates the profiles folder and starts User with the case name. User waits for camera
 * data, then either arms a timed capture and types into the name field, or captures 150 frames and
 * reads the status pane. Lookups walk the showing components of all windows, and waits poll for up
 * to a minute.
 */
package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecam.ICaptureListener;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.capture.WorkerStatistics;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.TextField;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The capture pane with the dummy camera, each case in a program run of its own. Runs under a
 * display.
 */
class CapturePaneTest {

	@TempDir
	Path dir;

	private String run(String kase, String ini) throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "captureRootDir=" + dir + "\n" + ini);
		Files.createDirectory(dir.resolve("profiles"));
		return WorkingDir.run(dir, User.class, kase);
	}

	@Test
	void armedCaptureStartsWithTheFocusInTheNameField() throws Exception {
		assertEquals("armed focus started", run("timer", ""));
	}

	@Test
	void statusPaneShowsFramesAndTheAverageFpsOfAFinishedCapture() throws Exception {
		// the finished capture's row stays in the status pane
		String[] v = run("status", "captureDetailsHideAfterSeconds=600\n").split(" ");
		assertEquals("150 150", v[0] + " " + v[1]);
		// between the frames over the elapsed time seen from outside and from inside the capture
		float fps = Float.parseFloat(v[2]);
		// v[3] comes from the later clock reading and so is the lower bound; v[4] comes from the
		// earlier one and is the upper bound. 0.05 fps is the margin on each side.
		assertTrue(fps >= Float.parseFloat(v[3]) - 0.05f && fps <= Float.parseFloat(v[4]) + 0.05f, String.join(" ", v));
	}

	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram("dummy");
				await(() -> Capture.getInstance().currentData != null);
				System.out.println(args[0].equals("timer") ? timer() : status());
				System.exit(0);
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(1);
			}
		}

		/** arms the capture a few seconds ahead from the capture tools, then types into the name field */
		private static String timer() throws Exception {
			CameraPanel panel = FireCapture.INSTANCE.getCamPanel();
			String tools = Resource.getString("CameraPanel.toolsAndSettings");
			EventQueue.invokeAndWait(() -> find(JSplitButton.class, b -> tools.equals(b.getToolTipText())).doClick());
			String autoCapture = Resource.getString("CameraPanel.autoCapture");
			JButton arm = find(JButton.class, b -> autoCapture.equals(b.getText()));
			// This uses invokeLater, not invokeAndWait, because the click opens a dialog and may
			// not return until the dialog closes. This thread polls for the pane instead.
			EventQueue.invokeLater(arm::doClick);
			await(() -> find(JOptionPane.class, p -> true) != null);
			JOptionPane pane = find(JOptionPane.class, p -> true);
			EventQueue.invokeAndWait(() -> {
				// Sets the start time 3 s ahead. Setting the pane's value to OK closes it as the
				// OK button would.
				find(pane, JSpinner.class, s -> true).setValue(new Date(System.currentTimeMillis() + 3000));
				pane.setValue(JOptionPane.OK_OPTION);
			});
			await(() -> SystemSettings.getCurrent().autoCaptureTimer != null);
			String out = SystemSettings.getCurrent().autoCaptureTimer != null ? "armed" : "not armed";
			TextField name = find(FireCapture.INSTANCE, TextField.class, f -> true);
			EventQueue.invokeAndWait(() -> {
				FireCapture.INSTANCE.toFront();
				name.requestFocus();
				name.setText("typed");
			});
			await(panel::hasInputFocus);
			boolean focus = false;
			// Samples focus every 10 ms, for up to 60 s, until the capture is started or pending.
			// focus therefore holds the last value seen before the start.
			for (int i = 0; i < 6000 && !Capture.getInstance().isCaptureStartedOrPending(); i++) {
				focus = panel.hasInputFocus();
				Thread.sleep(10);
			}
			return out + (focus ? " focus" : " no focus") + (Capture.getInstance().isCaptureStartedOrPending() ? " started" : " not started");
		}

		/**
		 * Captures 150 frames; returns the status pane's frames, saved frames and average FPS, and
		 * the bounds of the average from the elapsed time seen around the end of the capture.
		 */
		private static String status() throws Exception {
			// The listener keeps the started capture's worker, whose statistics give the start
			// time, average FPS and saved frames.
			AtomicReference<Worker> worker = new AtomicReference<>();
			Capture.getInstance().addCaptureListener(new ICaptureListener() {
				public void captureStarted(IFireCam cam, Worker w) {
					worker.set(w);
				}
			});
			CameraPanel panel = FireCapture.INSTANCE.getCamPanel();
			EventQueue.invokeAndWait(() -> {
				panel.setLimit(new Limit(Limit.Type.FRAMES, 150));
				panel.forceStartCapture();
			});
			await(() -> worker.get() != null);
			WorkerStatistics s = worker.get().getStatistics();
			// seen takes each clock reading made while the average is still zero, so it ends as
			// the last reading before the average appeared.
			long seen = s.getStartTime() + 1;
			for (long t = System.currentTimeMillis(); s.getAvgFPS() == 0; t = System.currentTimeMillis()) {
				seen = t;
				Thread.sleep(5);
			}
			long after = System.currentTimeMillis();
			// the clock is read a moment before the average is set
			seen -= 1;
			await(() -> find(JLabel.class, l -> "\u2300 FPS".equals(l.getText())) != null);
			// The empty task lets pending updates on the event thread finish before the labels are
			// read.
			EventQueue.invokeAndWait(() -> {});
			String value = "";
			for (String caption : new String[] { Resource.getString("Limit.Frames"), "Saved", "\u2300 FPS" }) {
				// Each caption label sits in a row inside a CapturedPanel; the value shown is the
				// row's second component.
				JLabel l = find(JLabel.class, c -> c.getParent().getParent() instanceof CapturedPanel && caption.equals(c.getText()));
				value += ((JLabel) l.getParent().getComponent(1)).getText() + " ";
			}
			int saved = s.getFramesSaved();
			// For example, 150 frames saved over 5000 ms gives 30.0 frames per second.
			return value + saved * 1000f / (after - s.getStartTime()) + " " + saved * 1000f / (seen - s.getStartTime());
		}

		private static <T extends Component> T find(Class<T> type, Predicate<T> p) {
			for (Window w : Window.getWindows()) {
				T t = find(w, type, p);
				if (t != null)
					return t;
			}
			return null;
		}

		private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
			for (Component child : c.getComponents()) {
				if (type.isInstance(child) && child.isShowing() && p.test(type.cast(child)))
					return type.cast(child);
				if (child instanceof Container) {
					T t = find((Container) child, type, p);
					if (t != null)
						return t;
				}
			}
			return null;
		}

		/**
		 * Tries up to 600 times at 100 ms each. It returns quietly if the condition stays false,
		 * and the caller carries on regardless.
		 */
		private static void await(BooleanSupplier condition) throws InterruptedException {
			for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
				Thread.sleep(100);
		}
	}
}
