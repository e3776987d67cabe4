package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An RGB sequence without delay: one capture started on R goes on through G and B and ends there.
 * In the program started with the dummy camera. Runs under a display.
 */
class RGBSequenceTest {

	@Test
	void oneStartCapturesEachFilterOfTheSequence(@TempDir Path dir) throws Exception {
		Path captures = Files.createDirectory(dir.resolve("captures"));
		Files.writeString(dir.resolve("FireCapture.ini"), "captureRootDir=" + captures + "\nfilters=L,R,G,B\nfilter=R\n"
				+ "useRgbSequence=true\nrgbSequence=R,G,B\nrgbDelay=0\nresetRgbSequence=false\n");
		Files.createDirectory(dir.resolve("profiles"));
		WorkingDir.copyLibraries(dir);

		assertEquals("B", WorkingDir.run(dir, User.class, "dummy"));

		List<Path> sers = WorkingDir.filesEndingWith(captures, ".ser");
		assertEquals(3, sers.size(), sers.toString());
		for (String f : new String[] { "R", "G", "B" }) {
			Path ser = sers.stream().filter(p -> p.toString().endsWith("_" + f + ".ser")).findFirst().get();
			assertEquals(3, new SERReader(ser.toFile()).getFrameCount(), ser.toString());
		}
	}

	/** Sets a limit of 3 frames for all RGB filters, starts one capture and waits for the sequence. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				WorkingDir.waitForFirstFrame();
				SystemSettings settings = SystemSettings.getCurrent();
				SwingUtilities.invokeAndWait(() -> {
					FireCapture.INSTANCE.getCamPanel().setNewLimit(new Limit(Limit.Type.FRAMES, 3), true, false);
					FireCapture.INSTANCE.getCamPanel().forceStartCapture();
				});
				long end = System.currentTimeMillis() + 60000;
				while ((!settings.currentFilter.getName().equals("B") || Capture.getInstance().isCaptureStartedOrPending()
						|| Capture.getInstance().getLatestFilename() == null || !Capture.getInstance().getLatestFilename().endsWith("_B.ser"))
						&& System.currentTimeMillis() < end) {
					Thread.sleep(100);
				}
				// the sequence ends on its last filter
				Thread.sleep(1000);
				System.out.println(settings.currentFilter.getName());
			} finally {
				System.exit(0);
			}
		}
	}
}
