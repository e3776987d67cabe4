/*
 * Tests the pure-Java and native ImageUtil routines on small synthetic frames: centre of gravity,
 * maximum diameter, sampled histograms, noise level, raw histograms split by Bayer pattern, and
 * surface guiding. frame() wraps the pixels in an ImageData with one Histogram per channel, which
 * the histogram routines fill. Surface guiding keeps state between calls: guideSurfaceStart sets
 * the anchor, and each guideSurfaceGetOffset continues from the last match.
 */
package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.image.Histogram;
import de.lanlenix.firecapture.image.ImageData;

import java.awt.Point;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class ImageUtilTest {

	/**
	 * Histogram i goes to channel i; the three-channel frames use index 2 for red, 1 for green and
	 * 0 for blue.
	 */
	private static ImageData frame(int w, int h, byte[] pixels, int channels) {
		ImageData d = new ImageData();
		d.box = new Rectangle(w, h);
		d.bytePixels = pixels;
		d.histograms = new Histogram[channels];
		for (int i = 0; i < channels; i++)
			d.histograms[i] = new Histogram(i);
		return d;
	}

	@Test
	void centreOfGravityOfADiscIsItsCentre() {
		int w = 120, h = 90;
		byte[] mono = new byte[w * h];
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// A disc of radius 15 is symmetric about (70,40), so its centre falls on a whole
				// pixel.
				boolean disc = Math.hypot(x - 70, y - 40) <= 15;
				mono[y * w + x] = (byte) (disc ? 200 : 12);
				rgb[y * w + x] = disc ? 0x30C810 : 0x0C0C0C;
			}
		assertEquals(new Point(70, 40), ImageUtil.computeCOG(mono, new Rectangle(w, h), 40));
		// the unweighted centre of the grid samples, as the debayer cutout takes it
		assertEquals(new Point(70, 40), ImageUtil.getBarycentreMono(mono, new Rectangle(w, h), 40));
		// the brightest channel (green here) decides
		assertEquals(new Point(70, 40), ImageUtil.computeCOG(rgb, new Rectangle(w, h), 100));
		// Pixels of exactly 200 at threshold 200 give null, so a pixel has to be strictly above
		// the threshold.
		assertNull(ImageUtil.computeCOG(mono, new Rectangle(w, h), 200), "nothing above the threshold");
	}

	@Test
	void diameterOfABarLowInATallFrameIsItsLength() {
		int w = 60, h = 120;
		byte[] p = new byte[w * h];
		// The bar runs over x 10..49, so its first and last pixels are 39 apart.
		for (int y = 90; y < 96; y++)
			for (int x = 10; x < 50; x++)
				p[y * w + x] = (byte) 100;
		// from the first to the last pixel of the longest run of three above 17% of the brightest
		assertEquals(39, ImageUtil.getMaxDiameter(frame(w, h, p, 1)));
	}

	@Test
	void histogramCountsEveryStepthPixelOfEveryStepthRow() {
		byte[] p = new byte[16];
		// Values 0, 10, ..., 150; step 2 samples indices 0, 2, 8 and 10.
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) (i * 10);
		ImageData d = frame(4, 4, p, 1);
		// With the last flag false the method returns 0.
		assertEquals(0f, ImageUtil.computeHistoNative(d, 2, false));
		Histogram histo = d.histograms[0];
		// pixels (0,0), (2,0), (0,2), (2,2)
		assertEquals(1, histo.values[0]);
		assertEquals(1, histo.values[20]);
		assertEquals(1, histo.values[80]);
		assertEquals(1, histo.values[100]);
		histo.computeMinMaxUnique();
		assertEquals(0, histo.min);
		assertEquals(100, histo.max);
		assertEquals(4, histo.unique);
	}

	@Test
	void noiseLevelIsTwiceTheMeanNeighbourDifference() {
		// Rows alternate 10 and 20.
		byte[] p = new byte[36];
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) ((i / 6) % 2 == 0 ? 10 : 20);
		// each sample differs by 0 from its left and by 10 from its upper neighbour
		assertEquals(20f, ImageUtil.computeHistoNative(frame(6, 6, p, 1), 1, true), 1e-6);
	}

	@Test
	void rawHistogramSortsTheBayerCellsByPattern() {
		// R G / G B: red 200, green 100, blue 50
		byte[] rg = { (byte) 200, 100, (byte) 200, 100, 100, 50, 100, 50,
				(byte) 200, 100, (byte) 200, 100, 100, 50, 100, 50 };
		ImageData d = frame(4, 4, rg, 3);
		ImageUtil.computeHistoRawNative(d, 2, d.histograms[2], d.histograms[1], d.histograms[0], Debayer.BayerPattern.RG, false);
		assertEquals(4, d.histograms[2].values[200]);
		assertEquals(4, d.histograms[1].values[100]);
		assertEquals(4, d.histograms[0].values[50]);
		// G B / R G: the red pixel sits left in the lower row
		byte[] gb = { 100, 50, 100, 50, (byte) 200, 100, (byte) 200, 100,
				100, 50, 100, 50, (byte) 200, 100, (byte) 200, 100 };
		d = frame(4, 4, gb, 3);
		ImageUtil.computeHistoRawNative(d, 2, d.histograms[1], d.histograms[0], d.histograms[2], Debayer.BayerPattern.GB, false);
		assertEquals(4, d.histograms[2].values[200]);
		assertEquals(4, d.histograms[1].values[100]);
		assertEquals(4, d.histograms[0].values[50]);
	}

	/**
	 * A fixed pseudo-random surface, moved by dx, dy.
	 */
	private static byte[] surface(int w, int h, int dx, int dy) {
		byte[] p = new byte[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int sx = x - dx, sy = y - dy;
				int v = (sx * 7919 + sy * 104729) ^ (sx * sy * 31);
				p[y * w + x] = (byte) ((v * 2654435761L >> 13) & 0xff);
			}
		return p;
	}

	@Test
	void surfaceGuidingMeasuresTheShiftOfTheSurface() {
		int w = 200, h = 160;
		// With a null box the method chooses the anchor itself; offsets are measured against this
		// frame.
		byte[] start = surface(w, h, 0, 0);
		assertNotNull(ImageUtil.guideSurfaceStart(frame(w, h, start, 1), null));
		assertEquals(new Point(0, 0), ImageUtil.guideSurfaceGetOffset(start));
		assertEquals(new Point(6, -4), ImageUtil.guideSurfaceGetOffset(surface(w, h, 6, -4)));
		// followed on from where it was found last
		assertEquals(new Point(-20, 9), ImageUtil.guideSurfaceGetOffset(surface(w, h, -20, 9)));
		// An all-zero frame gives null, the lost-anchor case.
		assertNull(ImageUtil.guideSurfaceGetOffset(new byte[w * h]), "surface gone: anchor lost");
	}

	@Test
	void surfaceGuidingUsesTheChosenAnchorBox() {
		int w = 200, h = 160;
		Rectangle box = new Rectangle(60, 50, 48, 32);
		// A given box is returned as it stands.
		assertEquals(box, ImageUtil.guideSurfaceStart(frame(w, h, surface(w, h, 0, 0), 1), box));
		assertEquals(new Point(-3, 5), ImageUtil.guideSurfaceGetOffset(surface(w, h, -3, 5)));
	}
}
