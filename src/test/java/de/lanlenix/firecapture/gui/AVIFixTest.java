/*
 * Checks that AVIFix rewrites an AVI with a wrong frame size in its header into a file with the
 * size typed into its spinners, top row first. The test writes two 40x30 frames under a 60x20
 * header and drops the file on the tool. It then sets width and height, runs fixAvi on the event
 * thread and compares moon_fixed.avi pixel by pixel with pixel().
 */
package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.data.avi.AVI_Reader;
import de.lanlenix.firecapture.data.avi.AviWriterStandard;
import de.lanlenix.firecapture.util.BufferedRandomAccessOutputStream;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under a display (xvfb-run -a). */
class AVIFixTest {

	private static final int W = 40;
	private static final int H = 30;

	@TempDir
	Path dir;

	/**
	 * Gives a ramp that shifts by 3 per frame. For example, frame 1 at x=2, y=1 gives 8+2+3=13.
	 * The mask keeps values above 255 within a byte; at y=29 the sum reaches 274.
	 */
	private static int pixel(int frame, int x, int y) {
		return (y * 8 + x + frame * 3) & 0xff;
	}

	@Test
	void fixedFileHoldsTheFramesAtTheGivenSizeTopRowFirst() throws Exception {
		// 40x30 frames under a header that says 60x20; the writer takes the bottom row first
		File avi = dir.resolve("moon.avi").toFile();
		BufferedRandomAccessOutputStream out = new BufferedRandomAccessOutputStream(avi.toString());
		AviWriterStandard writer = new AviWriterStandard(out, 2, 60, 20, 25, false);
		for (int f = 0; f < 2; f++) {
			byte[] b = new byte[W * H];
			// Row y is stored at (H-1-y)*W, so the file holds the bottom row first. The check
			// below expects AVIFix to turn it top row first.
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					b[(H - 1 - y) * W + x] = (byte) pixel(f, x, y);
			writer.saveFrame(b);
		}
		writer.finish();
		out.close();

		AVIFix[] fix = new AVIFix[1];
		SwingUtilities.invokeAndWait(() -> fix[0] = new AVIFix(false));
		FileDrop.drop(fix[0], avi);
		SwingUtilities.invokeAndWait(() -> {
			List<JSpinner> spinners = FileDrop.find(fix[0].getContentPane(), JSpinner.class);
			spinners.get(0).setValue(W);
			spinners.get(1).setValue(H);
			fix[0].fixAvi();
			fix[0].dispose();
		});

		AVI_Reader reader = new AVI_Reader();
		reader.openAVI(dir.resolve("moon_fixed.avi").toString());
		assertEquals(W, reader.getWidth());
		assertEquals(H, reader.getHeight());
		assertEquals(2, reader.getTotalFrames());
		for (int f = 0; f < 2; f++) {
			// AVI_Reader counts frames from one, hence f + 1.
			byte[] b = reader.getBytes(f + 1);
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					assertEquals(pixel(f, x, y), b[y * W + x] & 0xff, "frame " + f + " at " + x + "/" + y);
		}
	}
}
