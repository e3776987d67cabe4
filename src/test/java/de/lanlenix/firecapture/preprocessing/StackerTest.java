/*
 * Checks the Stacker filter on 4x3 frames of one byte per pixel. Stacker adds up
 * preProcessingStackFrames frames, and capture() reports true once a cycle is complete. The frame
 * after a full cycle passes unchanged and starts the next cycle. In 8-bit mode a sum above 255 is
 * clamped. The shared settings are saved when the test instance is created and restored after each
 * test.
 */
package de.lanlenix.firecapture.preprocessing;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StackerTest {

	private final SystemSettings settings = SystemSettings.getCurrent();
	/**
	 * Read when JUnit creates the instance for each test, so restore always puts back the values
	 * from before that test.
	 */
	private final int oldFrames = settings.preProcessingStackFrames;
	private final int oldMode = settings.currentMode;

	@AfterEach
	void restore() {
		settings.preProcessingStackFrames = oldFrames;
		settings.currentMode = oldMode;
	}

	private static byte[] frame(int value) {
		byte[] b = new byte[4 * 3];
		Arrays.fill(b, (byte) value);
		return b;
	}

	@Test
	void oneCycleOfFramesThenStartsAgain() {
		// Mode 0, with which the eightBitSumIsClampedToWhite test checks clamping of the sum.
		settings.currentMode = 0;
		settings.preProcessingStackFrames = 2;
		Stacker stacker = new Stacker();
		Rectangle size = new Rectangle(4, 3);

		byte[] f = frame(10);
		stacker.computeMono(f, size, new CamInfo());
		// One of two frames stacked, so no capture yet.
		assertFalse(stacker.capture());

		f = frame(10);
		stacker.computeMono(f, size, new CamInfo());
		assertTrue(stacker.capture());

		// the frame after a full cycle passes unchanged and the next cycle begins
		f = frame(10);
		stacker.computeMono(f, size, new CamInfo());
		assertArrayEquals(frame(10), f);
		assertFalse(stacker.capture());
	}

	@Test
	void eightBitSumIsClampedToWhite() {
		settings.currentMode = 0;
		settings.preProcessingStackFrames = 2;
		Stacker stacker = new Stacker();
		byte[] f = frame(200);
		stacker.computeMono(f, new Rectangle(4, 3), new CamInfo());
		f = frame(200);
		stacker.computeMono(f, new Rectangle(4, 3), new CamInfo());
		// 200 + 200 = 400 is clamped to 255 and not wrapped to 144.
		assertEquals(255, f[0] & 0xFF);
	}
}
