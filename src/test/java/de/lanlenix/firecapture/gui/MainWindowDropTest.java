package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.image.DarkFrame;
import de.lanlenix.firecapture.util.FitsReader;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JOptionPane;

import nom.tam.fits.Fits;
import nom.tam.util.BufferedDataOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drops a .ser, a .dark and a .set onto the main window of the program started with the dummy
 * camera, as a file manager does. Runs under a display.
 */
class MainWindowDropTest {

	@Test
	void droppedVideoPlaysDarkIsSubtractedAndSettingsAreLoaded(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("FireCapture.ini"));
		Files.createDirectory(dir.resolve("profiles"));
		WorkingDir.copyLibraries(dir);
		// a 40x30 video of 8 bit whose pixels are all 60, a dark of 20 of the same size and the
		// gain of filter L for the dummy camera in the default profile
		byte[] frame = new byte[40 * 30];
		Arrays.fill(frame, (byte) 60);
		SERWriter ser = new SERWriter(dir.resolve("moon.ser").toString(), new Rectangle(40, 30), false);
		ser.saveData(new Date(), frame);
		ser.finish();
		byte[][] dark = new byte[30][40];
		for (byte[] row : dark) {
			Arrays.fill(row, (byte) 20);
		}
		try (BufferedDataOutputStream out = new BufferedDataOutputStream(new FileOutputStream(dir.resolve("dark.fit").toFile()))) {
			Fits.makeHDU(dark).write(out);
		}
		Files.writeString(dir.resolve("gain.set"), "NewProfile=filter_DummyCam_L=Gain_off1200,\n");

		assertEquals("40x30 60 40 1200", WorkingDir.run(dir, User.class, "dummy"));
	}

	/** Starts the program and drops the three files one after the other, confirming the .set. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				WorkingDir.waitForFirstFrame();
				StringBuilder out = new StringBuilder();
				FileDrop.drop(FireCapture.INSTANCE, new File("moon.ser"));
				out.append(CamWorker.getCam().getWidth() + "x" + CamWorker.getCam().getHeight());
				out.append(' ').append(waitForPixel(60));

				// a dark as the program stores it, from the FITS file
				new DarkFrame(FitsReader.openFITS(new File("dark.fit")), false).store("moon.dark");
				FileDrop.drop(FireCapture.INSTANCE, new File("darks", "moon.dark"));
				out.append(' ').append(waitForPixel(40));

				Dialogs.answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.OK_OPTION));
				FileDrop.drop(FireCapture.INSTANCE, new File("gain.set"));
				out.append(' ').append(CamWorker.getCam().getGain());
				System.out.println(out);
			} finally {
				System.exit(0);
			}
		}

		private static int waitForPixel(int value) throws InterruptedException {
			for (int i = 0; i < 100 && pixel() != value; i++) {
				Thread.sleep(100);
			}
			return pixel();
		}

		private static int pixel() {
			byte[] b = Capture.getInstance().currentData == null ? null : Capture.getInstance().currentData.bytePixels;
			return b == null || b.length <= 600 ? -1 : b[600] & 0xff;
		}
	}
}
