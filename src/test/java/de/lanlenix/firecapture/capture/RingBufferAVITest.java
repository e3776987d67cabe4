/*
 * Checks that a colour emergency snapshot of the ring buffer is an AVI whose frames match the RGB
 * frames handed to the buffer. The test sets the shared SystemSettings for a colour camera without
 * debayering, buffers three frames, asks for a snapshot, waits for the ring buffer instance to be
 * gone and reads the file back. The after-each hook sets the settings to mono again, because later
 * tests share them.
 */
package de.lanlenix.firecapture.capture;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.data.avi.AviReader2;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RingBufferAVITest {

	private static final int W = 5;
	private static final int H = 3;

	@TempDir
	Path dir;

	@AfterEach
	void monoAgain() {
		SystemSettings s = SystemSettings.getCurrent();
		s.useEmergencySnapshot = false;
		s.isColorCam = false;
		s.setDebayer(false);
	}

	/**
	 * Red comes from the frame number and index, green is i*7 and blue is 200-i. For example,
	 * frame 2, pixel 1 gives red 81, green 7 and blue 199. With 15 pixels, each channel stays
	 * within its byte; red is at most 94.
	 */
	private static int[] frame(int n) {
		int[] rgb = new int[W * H];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = (n * 40 + i) << 16 | (i * 7) << 8 | (200 - i);
		return rgb;
	}

	@Test
	void colourSnapshotHoldsTheBufferedFrames() throws Exception {
		SystemSettings s = SystemSettings.getCurrent();
		s.isColorCam = true;
		s.isRawBayer = false;
		s.setCurrentSize(new Rectangle(W, H));
		s.setDebayer(false);
		s.useEmergencySnapshot = true;
		s.ringBufferDir = dir.toString();
		s.snapshotDir = dir.toString();
		s.ringBufferSize = 1;
		for (int n = 0; n < 3; n++) {
			ImageData data = new ImageData();
			data.rgbPixels = frame(n);
			RingBuffer.buffer(data);
		}
		RingBuffer.snapshot();
		// Polls up to 100 times at 100 ms until getInstance returns null, and only then lists the
		// folder for the snapshot file.
		for (int i = 0; i < 100 && RingBuffer.getInstance() != null; i++)
			Thread.sleep(100);

		File[] snapshots = dir.toFile().listFiles((d, name) -> name.startsWith("Snapshot_") && name.endsWith(".avi"));
		assertEquals(1, snapshots.length);
		AviReader2 reader = new AviReader2(snapshots[0]);
		assertTrue(reader.isColor());
		assertEquals(new Rectangle(W, H), reader.getSize());
		for (int n = 0; n < 3; n++) {
			byte[] bgr = reader.getBytes(n);
			int[] rgb = frame(n);
			// Each AVI pixel is stored as blue, green, red, so byte 3i+2 is red and 3i is blue.
			// The mask limits the comparison to the 24 colour bits.
			for (int i = 0; i < rgb.length; i++)
				assertEquals(rgb[i] & 0xffffff, (bgr[3 * i + 2] & 0xff) << 16 | (bgr[3 * i + 1] & 0xff) << 8 | (bgr[3 * i] & 0xff));
		}
	}
}
