/*
 * Checks the DeBayer tool on raw Bayer AVIs. Two files of different sizes dropped together must
 * each become a 24-bit colour AVI of the scene. A source already named like a target must stay
 * untouched while its output gets the suffix once more. Each test sets the GR pattern and no
 * cutout in the shared settings, writes 8-bit AVIs and opens the tool under the Substance look and
 * feel. It picks only nearest-neighbour mode, runs on the event thread and restores the previous
 * look and feel before reading the results.
 */
package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.data.avi.AVI_Reader;
import de.lanlenix.firecapture.data.avi.AviWriterStandard;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.BufferedRandomAccessOutputStream;
import de.lanlenix.firecapture.util.Debayer;

import java.io.File;
import java.nio.file.Path;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pushingpixels.substance.api.skin.SubstanceBusinessBlueSteelLookAndFeel;

/** Runs under a display (xvfb-run -a). */
class DeBayerTest {

	/** width and height of the two files dropped together, the smaller one second */
	private static final int[][] SIZES = { { 16, 12 }, { 10, 8 } };
	/** blue, green, red of the upper and the lower half of the scene */
	private static final int[] TOP = { 20, 100, 200 };
	private static final int[] BOTTOM = { 180, 90, 30 };

	@TempDir
	Path dir;

	@Test
	void rawBayerAvisOfTwoSizesBecomeColourAvisTopRowFirst() throws Exception {
		SystemSettings.getCurrent().setDebayerPattern(Debayer.BayerPattern.GR);
		SystemSettings.getCurrent().setCutoutImage(false);
		// GRBG mosaic of the scene, bottom row first as the AVI writer takes it
		File[] avis = new File[SIZES.length];
		for (int n = 0; n < SIZES.length; n++) {
			int W = SIZES[n][0], H = SIZES[n][1];
			File avi = avis[n] = dir.resolve("jup" + n + ".avi").toFile();
			BufferedRandomAccessOutputStream out = new BufferedRandomAccessOutputStream(avi.toString());
			AviWriterStandard writer = new AviWriterStandard(out, 2, W, H, 25, false);
			for (int f = 0; f < 2; f++) {
				byte[] b = new byte[W * H];
				for (int y = 0; y < H; y++)
					for (int x = 0; x < W; x++) {
						// Even rows hold green and red, and odd rows hold blue and green; c is
						// ordered blue, green, red. H/2 is even for both sizes (6 and 4), so every
						// 2x2 cell lies within one half, which lets the check expect exact
						// colours.
						int[] c = y < H / 2 ? TOP : BOTTOM;
						b[(H - 1 - y) * W + x] = (byte) (y % 2 == 0 ? (x % 2 == 0 ? c[1] : c[2]) : (x % 2 == 0 ? c[0] : c[1]));
					}
				writer.saveFrame(b);
			}
			writer.finish();
			out.close();
		}

		// the look and feel main sets, which the frame slider's painter needs
		LookAndFeel before = UIManager.getLookAndFeel();
		DeBayer[] debayer = new DeBayer[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The look and feel is set on the event thread before the DeBayer is built, so its
				// components are created under Substance.
				UIManager.setLookAndFeel(new SubstanceBusinessBlueSteelLookAndFeel());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			debayer[0] = new DeBayer();
			debayer[0].setVisible(true);
		});
		FileDrop.drop(debayer[0], avis);
		SwingUtilities.invokeAndWait(() -> {
			// With NEAREST as the only mode, each output is named after its source plus _NEAREST,
			// which is the name read back below.
			debayer[0].selectedModes.clear();
			debayer[0].selectedModes.add(Debayer.MODE.NEAREST);
			debayer[0].startDebayer();
			// dispose would end the JVM
			debayer[0].setVisible(false);
			try {
				UIManager.setLookAndFeel(before);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		for (int n = 0; n < SIZES.length; n++) {
			int W = SIZES[n][0], H = SIZES[n][1];
			AVI_Reader reader = new AVI_Reader();
			reader.openAVI(dir.resolve("jup" + n + "_NEAREST.avi").toString());
			// 24 bits means three bytes per pixel, read at 3i, 3i+1 and 3i+2 in the same blue,
			// green, red order as TOP and BOTTOM.
			assertEquals(24, reader.getBitCount());
			assertEquals(W, reader.getWidth());
			assertEquals(H, reader.getHeight());
			assertEquals(2, reader.getTotalFrames());
			for (int f = 1; f <= 2; f++) {
				byte[] b = reader.getBytes(f);
				for (int i = 0; i < W * H; i++) {
					// i / W is the row counted from the top, so the output is expected top row
					// first.
					int[] c = i / W < H / 2 ? TOP : BOTTOM;
					for (int k = 0; k < 3; k++)
						assertEquals(c[k], b[3 * i + k] & 0xff, "file " + n + " frame " + f + " pixel " + i);
				}
			}
		}
	}

	@Test
	void sourceNamedLikeATargetIsKeptAndNotOverwritten() throws Exception {
		SystemSettings.getCurrent().setDebayerPattern(Debayer.BayerPattern.GR);
		SystemSettings.getCurrent().setCutoutImage(false);
		int W = 8, H = 6;
		// The source's name already ends in _NEAREST, the suffix this mode adds to its output.
		File avi = dir.resolve("jup_NEAREST.avi").toFile();
		BufferedRandomAccessOutputStream out = new BufferedRandomAccessOutputStream(avi.toString());
		AviWriterStandard writer = new AviWriterStandard(out, 2, W, H, 25, false);
		for (int f = 0; f < 2; f++)
			writer.saveFrame(new byte[W * H]);
		writer.finish();
		out.close();

		LookAndFeel before = UIManager.getLookAndFeel();
		DeBayer[] debayer = new DeBayer[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				UIManager.setLookAndFeel(new SubstanceBusinessBlueSteelLookAndFeel());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			debayer[0] = new DeBayer();
			debayer[0].setVisible(true);
		});
		FileDrop.drop(debayer[0], avi);
		SwingUtilities.invokeAndWait(() -> {
			debayer[0].selectedModes.clear();
			debayer[0].selectedModes.add(Debayer.MODE.NEAREST);
			debayer[0].startDebayer();
			debayer[0].setVisible(false);
			try {
				UIManager.setLookAndFeel(before);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		AVI_Reader source = new AVI_Reader();
		source.openAVI(avi.toString());
		// The source is still the 8-bit two-frame file, so the 24-bit output did not replace it.
		assertEquals(8, source.getBitCount());
		assertEquals(2, source.getTotalFrames());
		AVI_Reader target = new AVI_Reader();
		// The suffix follows the full source name, giving jup_NEAREST_NEAREST.avi.
		target.openAVI(dir.resolve("jup_NEAREST_NEAREST.avi").toString());
		assertEquals(24, target.getBitCount());
		assertEquals(2, target.getTotalFrames());
	}
}
