package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.profile.SystemSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

/**
 * The first image of a FITS file (the first plane of a cube), as dark or flat.
 */
public class FitsReader {

	private final int width;
	private final int height;
	private final int bitPix;
	/**
	 * Physical values (BZERO and BSCALE applied), rows from the top of the image.
	 */
	private final double[] values;

	private FitsReader(int width, int height, int bitPix, double[] values) {
		this.width = width;
		this.height = height;
		this.bitPix = bitPix;
		this.values = values;
	}

	/**
	 * Reads the first image of the file. Rows stored bottom-up (ROWORDER = BOTTOM-UP, as the
	 * FITS converter writes without mirrored FITS) are turned to frame order.
	 */
	public static FitsReader openFITS(File file) throws FitsException, IOException {
		Fits fits = new Fits(file);
		try {
			BasicHDU<?> hdu = fits.readHDU();
			if (hdu == null) {
				throw new FitsException("No image in " + file);
			}
			Object kernel = hdu.getKernel();
			// a cube: take its first plane
			if (isArray(kernel) && isArray(Array.get(kernel, 0)) && isArray(Array.get(Array.get(kernel, 0), 0))) {
				kernel = Array.get(kernel, 0);
			}
			if (!isArray(kernel) || !isArray(Array.get(kernel, 0))) {
				throw new FitsException("No 2D image in " + file);
			}
			int height = Array.getLength(kernel);
			int width = Array.getLength(Array.get(kernel, 0));
			int bitPix = hdu.getBitPix();
			double bzero = hdu.getBZero();
			double bscale = hdu.getBScale();
			boolean bottomUp = "BOTTOM-UP".equalsIgnoreCase(String.valueOf(hdu.getHeader().getStringValue("ROWORDER")).trim());
			double[] values = new double[width * height];
			for (int y = 0; y < height; y++) {
				Object row = Array.get(kernel, bottomUp ? height - 1 - y : y);
				for (int x = 0; x < width; x++) {
					// 8-bit FITS data is unsigned
					double raw = bitPix == 8 ? (Array.getByte(row, x) & 0xff) : Array.getDouble(row, x);
					values[y * width + x] = bzero + bscale * raw;
				}
			}
			return new FitsReader(width, height, bitPix, values);
		} finally {
			fits.close();
		}
	}

	private static boolean isArray(Object o) {
		return o != null && o.getClass().isArray() && Array.getLength(o) > 0;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The image as the camera delivers frames: one byte per pixel, or two little-endian bytes
	 * per pixel with is16bit. 8-bit FITS hold 8-bit values; deeper FITS hold values divided by
	 * SystemSettings.SCALE_12BIT, as the FITS converter writes them.
	 */
	public byte[] getBytes(boolean is16bit) {
		byte[] bytes = new byte[values.length * (is16bit ? 2 : 1)];
		for (int i = 0; i < values.length; i++) {
			double scale = bitPix == 8 ? SystemSettings.SCALE_16BIT : SystemSettings.SCALE_12BIT;
			int raw16 = (int) Math.max(0, Math.min(65535, Math.round(values[i] * scale)));
			if (is16bit) {
				bytes[i * 2] = (byte) (raw16 & 0xff);
				bytes[i * 2 + 1] = (byte) ((raw16 >> 8) & 0xff);
			} else {
				// as the frames' 8-bit view: the 16-bit value divided by SCALE_16BIT
				bytes[i] = (byte) Math.min(255, raw16 / SystemSettings.SCALE_16BIT);
			}
		}
		return bytes;
	}
}
