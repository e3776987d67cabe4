/*
 * Tests Debayer by passing synthetic raw frames of one even colour, or of one bright pixel,
 * through it and checking the packed RGB output. The pattern and mode are read from the shared
 * SystemSettings instance, so each test sets them first. The instance fields copy the old values
 * and restore() puts them back after every test, so other tests see the settings unchanged.
 */
package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Debayer.BayerPattern;
import de.lanlenix.firecapture.util.Debayer.MODE;

import java.awt.Rectangle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebayerTest {

	private static final int W = 6, H = 6;
	private static final int R = 200, G = 100, B = 40;
	/**
	 * Packs the expected colour as 0xC86428, with no alpha byte.
	 */
	private static final int RGB = (R << 16) | (G << 8) | B;

	/**
	 * JUnit builds a new instance for each test method, so these values are read again before
	 * every test.
	 */
	private final SystemSettings settings = SystemSettings.getCurrent();
	private final BayerPattern oldPattern = settings.getDebayerPattern();
	private final MODE oldMode = settings.debayerMode;
	private final int oldMode16 = settings.currentMode;

	@BeforeAll
	static void init() {
		// Runs once for the class, before any test calls debayer.
		Debayer.init();
	}

	@AfterEach
	void restore() {
		settings.setDebayerPattern(oldPattern);
		settings.debayerMode = oldMode;
		settings.currentMode = oldMode16;
	}

	/**
	 * The raw value a sensor with the given pattern shows for an even colour, e.g. RG: R G / G B.
	 */
	private static int rawValue(BayerPattern p, int x, int y, int scale) {
		String cell = p.getLongString();
		// Picks the cell letter at row*2 + column, so that with the R G / G B layout, (3,1) gives
		// index 3, which is B.
		char c = cell.charAt((y % 2) * 2 + (x % 2));
		return (c == 'R' ? R : c == 'G' ? G : B) * scale;
	}

	@Test
	void evenColourComesBackForEveryPatternAndMode() {
		for (MODE mode : MODE.values()) {
			for (BayerPattern p : BayerPattern.values()) {
				byte[] raw = new byte[W * H];
				for (int i = 0; i < raw.length; i++) {
					// The cast turns 200 into a negative byte, so the debayer has to read the
					// bytes unsigned.
					raw[i] = (byte) rawValue(p, i % W, i / W, 1);
				}
				settings.setDebayerPattern(p);
				settings.debayerMode = mode;
				int[] rgb = new int[W * H];
				Debayer.debayer(rgb, raw, new Rectangle(W, H), W);
				for (int i = 0; i < rgb.length; i++) {
					// Every pixel, including the border ones with fewer neighbours, must give the
					// exact colour, and the output must carry no alpha bits. The hex strings make
					// a failure show the colour.
					assertEquals(Integer.toHexString(RGB), Integer.toHexString(rgb[i]), mode + " " + p + " pixel " + i);
				}
			}
		}
	}

	@Test
	void sixteenBitFrameIsScaledToEightBit() {
		// The frame below holds two bytes per pixel; currentMode is restored by restore().
		settings.currentMode = 2;
		settings.setDebayerPattern(BayerPattern.GB);
		settings.debayerMode = MODE.BILINEAR;
		ImageData data = new ImageData();
		data.bytePixels = new byte[W * H * 2];
		data.rgbPixels = new int[W * H];
		for (int i = 0; i < W * H; i++) {
			int v = rawValue(BayerPattern.GB, i % W, i / W, SystemSettings.SCALE_16BIT);
			// Low byte first; red is stored as 200 * SCALE_16BIT and must come back as 200.
			data.bytePixels[2 * i] = (byte) (v & 0xFF);
			data.bytePixels[2 * i + 1] = (byte) (v >> 8);
		}
		Debayer.debayer(data, new Rectangle(W, H));
		for (int i = 0; i < data.rgbPixels.length; i++) {
			assertEquals(Integer.toHexString(RGB), Integer.toHexString(data.rgbPixels[i]), "pixel " + i);
		}
	}

	@Test
	void bilinearAveragesNeighboursWhereNearestCopiesOne() {
		// RGGB frame with one bright red pixel at (2,2): the blue pixel beside it diagonally sees
		// a quarter of it with bilinear, all of it with nearest neighbour
		settings.setDebayerPattern(BayerPattern.RG);
		byte[] raw = new byte[W * H];
		// (2,2) is a red cell in R G / G B, and the blue cell (3,3) has four diagonal red
		// neighbours, one of them 200: bilinear gives 200 / 4 = 50.
		raw[2 * W + 2] = (byte) 200;
		int[] rgb = new int[W * H];
		settings.debayerMode = MODE.BILINEAR;
		Debayer.debayer(rgb, raw, new Rectangle(W, H), W);
		assertEquals(50, (rgb[3 * W + 3] >> 16) & 0xFF);
		settings.debayerMode = MODE.NEAREST;
		// Reuses rgb; the second call overwrites every pixel, and nearest must take its red from
		// (2,2).
		Debayer.debayer(rgb, raw, new Rectangle(W, H), W);
		assertEquals(200, (rgb[3 * W + 3] >> 16) & 0xFF);
	}
}
