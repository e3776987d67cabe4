package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

/**
 * The native ImageUtil library (libImageUtil.so on java.library.path) through ImageUtil's methods.
 */
class ImageUtilNativeTest {

	private static final int W = 200, H = 160;

	private static byte[] disc(int cx, int cy, int r, int value) {
		byte[] p = new byte[W * H];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r)
					p[y * W + x] = (byte) value;
		return p;
	}

	private static int brightest(byte[] p) {
		int best = 0;
		for (int i = 1; i < p.length; i++)
			if ((p[i] & 0xff) > (p[best] & 0xff))
				best = i;
		return best;
	}

	@Test
	void centreOfADisc() {
		Point c = ImageUtil.getBarycentreNative(disc(88, 72, 40, 120), new Rectangle(W, H), 20);
		assertEquals(new Point(88, 72), c);
		assertNull(ImageUtil.getBarycentreNative(new byte[W * H], new Rectangle(W, H), 20));
	}

	@Test
	void alignImageShiftsByTheOffset() {
		byte[] p = new byte[W * H];
		java.util.Arrays.fill(p, (byte) 1);
		p[10 * W + 20] = 7;
		assertEquals(1, ImageUtil.alignImage(p, W, H, 5, -3));
		// the pixel at (x + 5, y - 3) lands at (x, y); what comes from outside the frame is 0
		assertEquals(7, p[13 * W + 15]);
		assertEquals(1, p[10 * W + 20]);
		assertEquals(0, p[1 * W + 50]);
		assertEquals(0, p[50 * W + W - 1]);
		assertEquals(1, p[50 * W + W - 6]);
	}

	@Test
	void derotationTurnsTheDiscTowardsPlusX() {
		// disc of radius 50 around (90, 70); the marked pixel sits at longitude 30 degrees
		// (x = 90 + 50 sin 30); turned by 20 degrees it belongs at 90 + 50 sin 50 = 128.3
		byte[] p = disc(90, 70, 50, 100);
		p[70 * W + 115] = (byte) 250;
		ImageUtil.deRotate(p, new Rectangle(W, H), null, W, H, 20, 20.0, 0);
		assertFalse(ImageUtil.DEROTATE_ERROR);
		int i = brightest(p);
		assertEquals(70, i / W);
		assertEquals(128, i % W, 1);
		assertEquals(100, p[70 * W + 115] & 0xff);
		// the strip turned in from behind the western limb (x = 40) gets the border value 0
		assertEquals(0, p[70 * W + 41]);
		assertEquals(100, p[70 * W + 90] & 0xff);
	}

	@Test
	void derotationOfAnEmptyFrameIsReported() {
		byte[] p = new byte[W * H];
		ImageUtil.deRotate(p, new Rectangle(W, H), null, W, H, 20, 5.0, 0);
		assertTrue(ImageUtil.DEROTATE_ERROR);
	}
}
