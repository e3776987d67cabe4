/*
 * Applies a display correction to images. updateLUT rebuilds three 256-entry tables from the
 * static settings, and correctImage or correctImageThreaded maps every pixel through them into
 * imgData.correctedImg. Grayscale byte images go through LUT and then, if set, through the
 * colorize or false-color table into RGB. Int RGB images go through runColorCorrection, which can
 * show a single channel as gray. updateLUT must run after any setting changes; asString and
 * fromString store five of the settings, plus ENABLED, as six comma-separated fields.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.image.ImageData;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

public class ScreenGamma {

	private static ThreadPool threadPool = new ThreadPool();

	/**
	 * Maps intensity after gamma, then brightness, then inversion.
	 */
	private static int[] LUT = new int[256];
	private static int[] LUT_COLORIZED = new int[256];
	private static int[] LUT_FALSE_COLOR = new int[256];

	public static Double GAMMA = null;
	public static Double BRIGTHNESS = null;
	public static Double COLORIZE = null;
	public static Double FALSE_COLOR = null;
	public static boolean INVERSE = false;

	public static boolean ENABLED = false;

	public static boolean CHANNEL = false;
	public static int CHANNEL_NR = 0;

	public static boolean needsCorrection;

	/**
	 * Example: GAMMA 0.5 turns 64 into 255*sqrt(64/255) = 127, BRIGTHNESS 1.5 turns that into 190,
	 * and INVERSE gives 65.
	 */
	public static void updateLUT() {
		LUT = new int[256];
		for (int i = 0; i < LUT.length; i++) {
			LUT[i] = i;
		}
		LUT_COLORIZED = new int[256];
		LUT_FALSE_COLOR = new int[256];

		if (GAMMA != null) {
			for (int i = 0; i < LUT.length; i++) {
				LUT[i] = (int)(255 * Math.pow (i / 255d, GAMMA));
			}
		}

		if (BRIGTHNESS != null) {
			for (int i = 0; i < LUT.length; i++) {
				LUT[i] = Math.min(255, (int)((GAMMA == null ? i : LUT[i]) * BRIGTHNESS));
			}
		}

		if (INVERSE) {
			for (int i = 0; i < LUT.length; i++) {
				LUT[i] = 255 - LUT[i];
			}
		}

		if (COLORIZE != null) {
			for (int i = 0; i < LUT_COLORIZED.length; i++) {
				// Keeps a fixed hue and full saturation, and uses the intensity as brightness, so
				// gray levels become shades of one color.
				LUT_COLORIZED[i] = Color.HSBtoRGB(COLORIZE.floatValue(), 1, i / 255f);
			}
		}

		if (FALSE_COLOR != null) {
			for (int i = 0; i < LUT_FALSE_COLOR.length; i++) {
				// Hue rises with intensity and HSBtoRGB uses only its fractional part, so colors
				// wrap. With FALSE_COLOR 1, intensity 20 gives hue 0.5 and intensity 40 gives hue
				// 1.0, which is red again.
				LUT_FALSE_COLOR[i] = Color.HSBtoRGB(i * FALSE_COLOR.floatValue() / 40, 1, i / 255f);
			}
		}

		// Always false while ENABLED is false; CHANNEL alone is enough to make it true.
		needsCorrection = ENABLED && (GAMMA != null || BRIGTHNESS != null  || COLORIZE != null || FALSE_COLOR != null|| INVERSE || CHANNEL);
	}

	/**
	 * Covers the index range [start, stop) and writes only there, so disjoint slices can run in
	 * parallel. Alpha bits are left zero.
	 */
	public static void runColorCorrection(int[] raster, int[] rasterCorrected, int start, int stop) {

		if (!CHANNEL) {
			for (int i = start; i < stop; i++) {
				rasterCorrected[i] = (((LUT[(raster[i] >> 16) & 0xFF] & 0xFF) << 16) // red
						| ((LUT[(raster[i] >> 8) & 0xFF] & 0xFF) << 8) // green
						| (LUT[(raster[i] >> 0) & 0xFF] & 0xFF));
			}
		} else {
			// Channel mode copies one corrected channel into all three, giving a gray view of that
			// channel.
			switch(CHANNEL_NR) {
			case 0: // red
				for (int i = start; i < stop; i++) {
					rasterCorrected[i] = (((LUT[(raster[i] >> 16) & 0xFF] & 0xFF) << 16) // red
							| ((LUT[(raster[i] >> 16) & 0xFF] & 0xFF) << 8) // green
							| (LUT[(raster[i] >> 16) & 0xFF] & 0xFF));
				}
				break;
			case 1: // green
				for (int i = start; i < stop; i++) {
					rasterCorrected[i] = (((LUT[(raster[i] >> 8) & 0xFF] & 0xFF) << 16) // red
							| ((LUT[(raster[i] >> 8) & 0xFF] & 0xFF) << 8) // green
							| (LUT[(raster[i] >> 8) & 0xFF] & 0xFF));
				}
				break;

			case 2: // blue
				for (int i = start; i < stop; i++) {
					rasterCorrected[i] = (((LUT[(raster[i] >> 0) & 0xFF] & 0xFF) << 16) // red
							| ((LUT[(raster[i] >> 0) & 0xFF] & 0xFF) << 8) // green
							| (LUT[(raster[i] >> 0) & 0xFF] & 0xFF));
				}
				break;
				default:
					// Any CHANNEL_NR outside 0 to 2 throws.
					throw new IllegalArgumentException("Unexpected value: " + CHANNEL_NR);
			}
		}
	}

	public static Image correctImage(ImageData imgData) {

		BufferedImage original = imgData.getImage();

		// Any raster that is not int-based is cast to DataBufferByte and treated as one gray byte
		// per pixel.
		if (!(original.getRaster().getDataBuffer() instanceof DataBufferInt)) {
			imgData.correctedImg = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_BYTE_GRAY);

			byte[] raster = ((DataBufferByte) original.getRaster().getDataBuffer()).getData();
			byte[] rasterCorrected = ((DataBufferByte) imgData.correctedImg.getRaster().getDataBuffer()).getData();
			for (int i = 0; i < raster.length; i++) {
				rasterCorrected[i] = (byte) (LUT[raster[i] & 0xFF]);
			}

			if (COLORIZE != null || FALSE_COLOR != null) {
				BufferedImage tmpImage = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_RGB);
				byte[] correctedBytes = ((DataBufferByte) imgData.correctedImg.getRaster().getDataBuffer()).getData();
				int[] tmpRaster = ((DataBufferInt) tmpImage.getRaster().getDataBuffer()).getData();
				if (COLORIZE != null) {
					for (int i = 0; i < correctedBytes.length; i++) {
						tmpRaster[i] = LUT_COLORIZED[correctedBytes[i] & 0xFF];
					}
				}
				// When both colorize and false color are set, false color runs second and
				// overwrites the colorized result.
				if (FALSE_COLOR != null) {
					for (int i = 0; i < correctedBytes.length; i++) {
						tmpRaster[i] = LUT_FALSE_COLOR[correctedBytes[i] & 0xFF];
					}
				}
				imgData.correctedImg = tmpImage;
			}
		} else {
			// RGB input ignores COLORIZE and FALSE_COLOR.
			imgData.correctedImg = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_RGB);
			int[] raster = ((DataBufferInt) original.getRaster().getDataBuffer()).getData();
			int[] rasterCorrected = ((DataBufferInt) imgData.correctedImg.getRaster().getDataBuffer()).getData();
			runColorCorrection(raster, rasterCorrected, 0, raster.length);
		}
		return imgData.correctedImg;
	}

	public static Image correctImageThreaded(ImageData imgData) {

		BufferedImage original = imgData.getImage();

		if (!(original.getRaster().getDataBuffer() instanceof DataBufferInt)) {
			imgData.correctedImg = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			final byte[] raster = ((DataBufferByte) original.getRaster().getDataBuffer()).getData();
			final byte[] rasterCorrected = ((DataBufferByte) imgData.correctedImg.getRaster().getDataBuffer()).getData();

			// Each slice is a [start, stop) pair over the byte raster.
			for (final Integer[] slice : threadPool.getSlices(raster.length)) {
				threadPool.submit(new Runnable() {

					@Override
					public void run() {
						for (int i = slice[0]; i < slice[1]; i++) {
							rasterCorrected[i] = (byte) (LUT[raster[i] & 0xFF]);
						}
					}
				});
			}

			// Waiting is needed before the colorize pass reads the corrected bytes and before the
			// image is returned.
			threadPool.waitUntilFinished();

			if (COLORIZE != null || FALSE_COLOR != null) {
				BufferedImage tmpImage = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_RGB);
				byte[] correctedBytes = ((DataBufferByte) imgData.correctedImg.getRaster().getDataBuffer()).getData();
				int[] tmpRaster = ((DataBufferInt) tmpImage.getRaster().getDataBuffer()).getData();
				if (COLORIZE != null) {
					for (int i = 0; i < correctedBytes.length; i++) {
						tmpRaster[i] = LUT_COLORIZED[correctedBytes[i] & 0xFF];
					}
				}
				if (FALSE_COLOR != null) {
					for (int i = 0; i < correctedBytes.length; i++) {
						tmpRaster[i] = LUT_FALSE_COLOR[correctedBytes[i] & 0xFF];
					}
				}
				imgData.correctedImg = tmpImage;
			}
		} else {

			imgData.correctedImg = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_RGB);

			final int[] raster = ((DataBufferInt) original.getRaster().getDataBuffer()).getData();
			final int[] rasterCorrected = ((DataBufferInt) imgData.correctedImg.getRaster().getDataBuffer()).getData();

			for (final Integer[] slice : threadPool.getSlices(raster.length)) {
				threadPool.submit(new Runnable() {

					@Override
					public void run() {
						runColorCorrection(raster, rasterCorrected, slice[0], slice[1]);
					}
				});
			}
			threadPool.waitUntilFinished();
		}
		return imgData.correctedImg;
	}

	/**
	 * Fields are saved in this order: ENABLED, GAMMA, BRIGTHNESS, COLORIZE, FALSE_COLOR, INVERSE.
	 * A null value becomes an empty field, and CHANNEL and CHANNEL_NR are not stored.
	 */
	public static String asString() {
		return CollectionHelper.commaSeparatedList(ENABLED + "", getValueString(GAMMA), getValueString(BRIGTHNESS), getValueString(COLORIZE),  getValueString(FALSE_COLOR), INVERSE + "");
	}

	public static void fromString(String s) {
		if (StringUtil.isEmpty(s)) {
			return;
		}
		String[] values = s.split(",");
		// split drops trailing empty fields, but the last field is a boolean and never empty, so
		// valid input gives exactly 6.
		if (values.length != 6) {
			return;
		}
		// A parse failure is swallowed; fields assigned before it keep their new values, and
		// updateLUT is skipped.
		try {
			// Boolean.valueOf yields false for anything other than "true", ignoring case.
			ENABLED =  Boolean.valueOf(values[0]);
			GAMMA = StringUtil.isEmpty(values[1]) ? null : Double.valueOf(values[1]);
			BRIGTHNESS = StringUtil.isEmpty(values[2]) ? null : Double.valueOf(values[2]);
			COLORIZE = StringUtil.isEmpty(values[3]) ? null : Double.valueOf(values[3]);
			FALSE_COLOR = StringUtil.isEmpty(values[4]) ? null : Double.valueOf(values[4]);
			INVERSE = Boolean.valueOf(values[5]);
			updateLUT();
		} catch (Throwable e) {

		}
	}

	private static String getValueString(Double d) {
		return (d != null ? "" + d : "").replaceAll(",", ".");
	}
}
