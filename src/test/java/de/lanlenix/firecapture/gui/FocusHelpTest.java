package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.data.ser.SERWriter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Date;

import javax.swing.DebugGraphics;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Focus help in the preview of the program started with the dummy camera: the camera first plays
 * a blurred disc, then the same disc sharp. Runs under a display.
 */
class FocusHelpTest {

	private static final int W = 96, H = 80;

	/** a disc of radius 12 in the centre, blurred over blur pixels around its edge */
	private static void writeDisc(Path file, double blur) throws Exception {
		byte[] b = new byte[W * H];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				double r = Math.hypot(x - W / 2, y - H / 2);
				b[y * W + x] = (byte) (200 * Math.min(1, Math.max(0, (12 + blur - r) / (2 * blur + 1))));
			}
		SERWriter ser = new SERWriter(file.toString(), new Rectangle(W, H), false);
		ser.saveData(new Date(), b);
		ser.finish();
	}

	@Test
	void sharpnessValueRisesWhenTheDiscIsSharp(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "profile=Moon\n");
		Path profiles = Files.createDirectory(dir.resolve("profiles"));
		Files.writeString(profiles.resolve("Moon.cap"), "name=Moon\nshortname=Moon\n");
		WorkingDir.copyLibraries(dir);
		writeDisc(Files.createDirectories(dir.resolve("testImages/moon")).resolve("moon.ser"), 10);
		writeDisc(dir.resolve("sharp.ser"), 0);

		String[] values = WorkingDir.run(dir, User.class, "dummy").split(" ");
		// the first value is the baseline of 100 percent
		assertEquals("100", values[0]);
		assertTrue(Integer.parseInt(values[1]) > 100, values[1]);
	}

	/** Turns focus help on, reads the sharpness shown, plays the sharp disc and reads it again. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				WorkingDir.waitForFirstFrame();
				SwingUtilities.invokeAndWait(() -> FireCapture.INSTANCE.getOptionsPanel().chckbxFocushelp.doClick());
				String blurred = sharpness(-1);
				((FireDummyCam) CamWorker.getCam()).loadFile(new File("sharp.ser"));
				System.out.println(blurred + " " + sharpness(Integer.parseInt(blurred)));
			} finally {
				System.exit(0);
			}
		}

		/** The sharpness the preview shows, once it differs from the given value. */
		private static String sharpness(int old) throws Exception {
			String[] text = new String[1];
			for (int i = 0; i < 100; i++) {
				SwingUtilities.invokeAndWait(() -> FireCapture.INSTANCE.getPanelLiveView().drawFocusHelp(new DebugGraphics(
						new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB).createGraphics()) {
					@Override
					public void drawString(AttributedCharacterIterator it, int x, int y) {
						StringBuilder s = new StringBuilder();
						for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
							s.append(c);
						}
						if (s.indexOf("Sharpness") != -1) {
							text[0] = s.toString().replaceAll("\\D", "");
						}
					}
				}));
				if (text[0] != null && !text[0].equals(String.valueOf(old))) {
					break;
				}
				Thread.sleep(100);
			}
			return text[0];
		}
	}
}
