/*
 * Checks hot pixel correction. The hot pixel list for the dummy camera is written to the working
 * folder, loaded with HPC.initHotpixels and then deleted. A grey frame of 30 with 255 at (50, 40)
 * and 60 to its right is then preprocessed. Both cases expect 35 at that place: one lists (50, 40)
 * directly, and the binned case lists (100, 80).
 */
package de.lanlenix.firecapture.hpc;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HPCTest {

	@Test
	void aListedHotPixelGetsTheMeanOfItsNeighbours() throws Exception {
		assertEquals(35, correctedHotPixel(new FireDummyCam(), "50/40")); // (60 + 5 * 30) / 6
	}

	@Test
	void aListedHotPixelIsCorrectedAtHalfItsPlaceInABinnedFrame() throws Exception {
		// The subclass changes only isBinning, so the frame keeps its size.
		IFireCam binning = new FireDummyCam() {
			@Override
			public boolean isBinning() {
				return true;
			}
		};
		// the list holds unbinned places
		assertEquals(35, correctedHotPixel(binning, "100/80"));
	}

	/** The value of the hot pixel at (50, 40) of a frame after preprocessing with the list given. */
	private static int correctedHotPixel(IFireCam cam, String hotPixels) throws Exception {
		SystemSettings settings = SystemSettings.getCurrent();
		new CamWorker(cam);
		settings.init(cam, cam.getROI(), cam.getMaxSize());
		// The frame is treated as mono and not raw Bayer, in mode 0.
		settings.isRawBayer = false;
		settings.isColorCam = false;
		settings.setCurrentMode(0);

		// the list the detection dialog stores for this camera, in the working folder
		Path file = Path.of("hotPixels_DummyCam.txt");
		Files.writeString(file, hotPixels);
		try {
			HPC.initHotpixels();
		} finally {
			// The file has to exist only while the list loads; deleting it leaves no file behind.
			Files.delete(file);
		}
		settings.useHPC = true;
		try {
			ImageData d = new ImageData(cam);
			Arrays.fill(d.bytePixels, (byte) 30);
			int w = d.box.width;
			// Pixels are stored by row, so (50, 40) is 40 * w + 50 and the next index is its right
			// neighbour.
			d.bytePixels[40 * w + 50] = (byte) 255;
			d.bytePixels[40 * w + 51] = (byte) 60;
			settings.getProcessor().doPreProcessing(cam, d, true);
			// & 0xFF reads the signed byte as 0..255.
			return d.bytePixels[40 * w + 50] & 0xFF;
		} finally {
			// The settings object is shared, so correction is switched off again even when
			// preprocessing throws.
			settings.useHPC = false;
		}
	}
}
