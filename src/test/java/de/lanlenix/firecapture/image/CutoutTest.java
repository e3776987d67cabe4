/*
 * Checks that a capture with the cut-out turned on stores only the centre of each camera frame.
 * The test writes a working directory with a settings file, a Moon profile asking for a 16x12
 * cut-out, and a one-frame 64x48 SER whose pixels follow a position pattern. It then runs User as
 * a separate program with the dummy camera. User ticks the cut-out, confirms its note, captures
 * two frames and prints the file name. The test reads that file back and compares every stored
 * pixel with the pattern, offset to the centre of the full frame.
 */
package de.lanlenix.firecapture.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.gui.Dialogs;
import de.lanlenix.firecapture.gui.FireCapture;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Captures with the cut-out turned on in the program started with the dummy camera, which plays a
 * known 64x48 frame; the profile asks for a cut-out of 16x12. Runs under a display.
 */
class CutoutTest {

	/**
	 * The modulus 251 keeps each value within 0..250, so it fits an unsigned byte. The two factors
	 * make neighbouring pixels differ, so a window shifted by one pixel fails the check. Example:
	 * pixel(24, 18) = (888 + 1818) % 251 = 196.
	 */
	private static int pixel(int x, int y) {
		return (x * 37 + y * 101) % 251;
	}

	@Test
	void capturedFramesHoldTheCentreOfTheFrame(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "captureRootDir=" + dir.resolve("out") + "\nprofile=Moon\n");
		Files.createDirectories(dir.resolve("out"));
		Path profiles = Files.createDirectory(dir.resolve("profiles"));
		Files.writeString(profiles.resolve("Moon.cap"), "name=Moon\nshortname=Moon\ncutoutWidth=16\ncutoutHeight=12\n");
		WorkingDir.copyLibraries(dir);
		// Row-major and one byte per pixel, as the cut-out check reads it back with y * 16 + x.
		byte[] frame = new byte[64 * 48];
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				frame[y * 64 + x] = (byte) pixel(x, y);
		// The folder sits below the working directory and is named after the Moon profile that the
		// ini selects.
		Path moon = Files.createDirectories(dir.resolve("testImages/moon"));
		// The buffer passed to saveData holds 64*48 single bytes, so the frame is written with one
		// byte per pixel.
		SERWriter ser = new SERWriter(moon.resolve("moon.ser").toString(), new Rectangle(64, 48), false);
		ser.saveData(new Date(), frame);
		ser.finish();

		// run returns what User printed, which is the latest capture file name.
		SERReader reader = new SERReader(Path.of(WorkingDir.run(dir, User.class, "dummy")).toFile());
		assertEquals(16, reader.width);
		assertEquals(12, reader.height);
		// Two frames, because User limits the capture to two.
		assertEquals(2, reader.getFrameCount());
		byte[] b = reader.getBytes(1);
		// centred: (64 - 16) / 2 = 24, (48 - 12) / 2 = 18
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 16; x++)
				assertEquals(pixel(24 + x, 18 + y), b[y * 16 + x] & 0xff, x + "/" + y);
	}

	/** Ticks the cut-out box, confirms its note and captures two frames to SER. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				Capture capture = Capture.getInstance();
				// Polls until the first frame has arrived, so the panels are ready before they are
				// used.
				while (capture.currentData == null) {
					Thread.sleep(50);
				}
				// The answer is registered before the click, because ticking the cut-out raises an
				// option pane; the answer closes it with OK so the capture can go on.
				Dialogs.answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.OK_OPTION));
				// Swing components are changed only on the event thread, and invokeAndWait blocks
				// until all three steps have run there.
				SwingUtilities.invokeAndWait(() -> {
					FireCapture.INSTANCE.getOptionsPanel().chckbxCutout.doClick();
					FireCapture.INSTANCE.getCamPanel().setLimit(new Limit(Limit.Type.FRAMES, 2));
					FireCapture.INSTANCE.getCamPanel().forceStartCapture();
				});
				long end = System.currentTimeMillis() + 60000;
				// The loop ends once a file name exists and no capture is started or pending, or
				// after 60 s. On a timeout it may print null, and the test then fails when it
				// reads the file.
				while ((capture.getLatestFilename() == null || capture.isCaptureStartedOrPending()) && System.currentTimeMillis() < end) {
					Thread.sleep(100);
				}
				System.out.println(capture.getLatestFilename());
			} finally {
				// The exit in finally ends the process on success and on failure, so run is never
				// left waiting on live Swing threads.
				System.exit(0);
			}
		}
	}
}
