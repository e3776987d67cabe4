package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Turns raw Bayer frames (8 bit, or 16 bit as low/high byte pairs) into RGB pixels. The algorithm
 * and the Bayer pattern come from the current settings.
 */
public class Debayer {

	/**
	 * The debayer algorithms.
	 */
	public enum MODE {
		// every pixel takes the missing colours from its 2x2 Bayer cell
		NEAREST,
		// every missing colour is the mean of the same colour around the pixel
		BILINEAR;

		/**
		 * Unknown or missing names give BILINEAR.
		 */
		public static MODE fromString(String s) {
			try {
				return MODE.valueOf(s);
			} catch (Exception e) {
				return BILINEAR;
			}
		}
	}

	/**
	 * The colours of the first two pixels of the first line: RG is RGGB, BG is BGGR, GR is GRBG
	 * and GB is GBRG.
	 */
	public enum BayerPattern {
		RG(0, 0, "RGGB"),
		BG(1, 1, "BGGR"),
		GR(1, 0, "GRBG"),
		GB(0, 1, "GBRG");

		// position of the red pixel in the 2x2 cell
		final int redX;
		final int redY;
		private final String longString;

		private BayerPattern(int redX, int redY, String longString) {
			this.redX = redX;
			this.redY = redY;
			this.longString = longString;
		}

		public boolean startsWithG() {
			return this == GR || this == GB;
		}

		public String getLongString() {
			return longString;
		}

		/**
		 * Index into Histogram.HISTO_COLORS_FULL (blue, green, red) of the colour the sensor sees
		 * at the given pixel.
		 */
		public int getHistoColor(Point p) {
			switch (colorAt(p.x, p.y, this)) {
			case RED:
				return 2;
			case BLUE:
				return 0;
			default:
				return 1;
			}
		}

		/**
		 * Unknown or missing names give GR.
		 */
		public static BayerPattern fromString(String s) {
			try {
				return BayerPattern.valueOf(s);
			} catch (Exception e) {
				return GR;
			}
		}
	}

	/**
	 * Offsets (0 or 1) that shift the Bayer pattern by one column or line.
	 */
	public static int X_OFF = 0;
	public static int Y_OFF = 0;

	private static final int RED = 0;
	private static final int GREEN = 1;
	private static final int BLUE = 2;

	private static ThreadPool threadPool;

	/**
	 * Creates the threads that debayer the lines of a frame in parallel.
	 */
	public static void init() {
		if (threadPool == null) {
			threadPool = new ThreadPool();
		}
	}

	/**
	 * Debayers the raw frame of data into data.rgbPixels; the raw data is 16 bit in 16 bit mode.
	 */
	public static void debayer(ImageData data, Rectangle size) {
		debayer(data.rgbPixels, data.bytePixels, size, size.width, SystemSettings.getCurrent().isMono16());
	}

	/**
	 * Debayers the 8 bit raw pixels inside rect into rgb; both buffers have lines of the given
	 * width.
	 */
	public static void debayer(int[] rgb, byte[] raw, Rectangle rect, int width) {
		debayer(rgb, raw, rect, width, false);
	}

	private static void debayer(final int[] rgb, final byte[] raw, final Rectangle rect, final int width,
			final boolean is16Bit) {
		SystemSettings settings = SystemSettings.getCurrent();
		final BayerPattern pattern = settings.getDebayerPattern();
		final MODE mode = settings.debayerMode == null ? MODE.BILINEAR : settings.debayerMode;
		// 16 bit values are scaled down to 8 bit like the mono preview
		final int scale = is16Bit ? SystemSettings.SCALE_16BIT : 1;

		if (settings.multicoreSupport && threadPool != null) {
			for (final Integer[] slice : threadPool.getYSlices(rect.height)) {
				threadPool.submit(new Runnable() {
					@Override
					public void run() {
						debayerLines(rgb, raw, rect, width, is16Bit, scale, pattern, mode, slice[0], slice[1]);
					}
				});
			}
			threadPool.waitUntilFinished();
		} else {
			debayerLines(rgb, raw, rect, width, is16Bit, scale, pattern, mode, 0, rect.height);
		}
	}

	/**
	 * Debayers the lines from (inclusive) to to (exclusive), counted from the top of rect.
	 */
	private static void debayerLines(int[] rgb, byte[] raw, Rectangle rect, int width, boolean is16Bit,
			int scale, BayerPattern pattern, MODE mode, int from, int to) {
		int[] c = new int[3];
		for (int y = rect.y + from; y < rect.y + to; y++) {
			for (int x = rect.x; x < rect.x + rect.width; x++) {
				int own = colorAt(x, y, pattern);
				for (int color = RED; color <= BLUE; color++) {
					if (color == own) {
						c[color] = value(raw, x, y, rect, width, is16Bit, scale);
					} else if (mode == MODE.NEAREST) {
						c[color] = nearest(raw, x, y, own, color, pattern, rect, width, is16Bit, scale);
					} else {
						c[color] = bilinear(raw, x, y, color, pattern, rect, width, is16Bit, scale);
					}
				}
				rgb[y * width + x] = (c[RED] << 16) | (c[GREEN] << 8) | c[BLUE];
			}
		}
	}

	/**
	 * The colour the sensor sees at x/y.
	 */
	private static int colorAt(int x, int y, BayerPattern pattern) {
		int px = (x + X_OFF) & 1;
		int py = (y + Y_OFF) & 1;
		if (px == pattern.redX && py == pattern.redY) {
			return RED;
		}
		if (px != pattern.redX && py != pattern.redY) {
			return BLUE;
		}
		return GREEN;
	}

	/**
	 * The value of the given colour from the 2x2 cell of x/y.
	 */
	private static int nearest(byte[] raw, int x, int y, int own, int color, BayerPattern pattern, Rectangle rect,
			int width, boolean is16Bit, int scale) {
		// the other pixel of the cell in the same line and in the same column
		int partnerX = ((x + X_OFF) & 1) == 0 ? x + 1 : x - 1;
		int partnerY = ((y + Y_OFF) & 1) == 0 ? y + 1 : y - 1;
		if (color == GREEN) {
			// red and blue pixels take the green beside them
			return value(raw, partnerX, y, rect, width, is16Bit, scale);
		}
		if (own == GREEN) {
			// a green pixel has red and blue beside it, one in the line, one in the column
			return colorAt(partnerX, y, pattern) == color
					? value(raw, partnerX, y, rect, width, is16Bit, scale)
					: value(raw, x, partnerY, rect, width, is16Bit, scale);
		}
		// red and blue lie diagonally to each other
		return value(raw, partnerX, partnerY, rect, width, is16Bit, scale);
	}

	/**
	 * Mean of the pixels of the given colour among the 8 neighbours of x/y.
	 */
	private static int bilinear(byte[] raw, int x, int y, int color, BayerPattern pattern, Rectangle rect,
			int width, boolean is16Bit, int scale) {
		int sum = 0;
		int n = 0;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (colorAt(x + dx, y + dy, pattern) == color) {
					sum += value(raw, x + dx, y + dy, rect, width, is16Bit, scale);
					n++;
				}
			}
		}
		return (sum + n / 2) / n;
	}

	/**
	 * The 8 bit value at x/y; positions outside rect are mirrored back into it, which keeps their
	 * colour.
	 */
	private static int value(byte[] raw, int x, int y, Rectangle rect, int width, boolean is16Bit, int scale) {
		if (x < rect.x) {
			x = 2 * rect.x - x;
		} else if (x >= rect.x + rect.width) {
			x = 2 * (rect.x + rect.width - 1) - x;
		}
		if (y < rect.y) {
			y = 2 * rect.y - y;
		} else if (y >= rect.y + rect.height) {
			y = 2 * (rect.y + rect.height - 1) - y;
		}
		int i = y * width + x;
		if (!is16Bit) {
			return raw[i] & 0xFF;
		}
		int v = ((raw[2 * i] & 0xFF) | ((raw[2 * i + 1] & 0xFF) << 8)) / scale;
		return v > 255 ? 255 : v;
	}
}
