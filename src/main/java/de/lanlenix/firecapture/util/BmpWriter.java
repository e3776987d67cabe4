package de.lanlenix.firecapture.util;

import ij.LookUpTable;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Save a BMP image to a file or output stream */
public class BmpWriter {
	/**
	 * Writes 8 bit grayscale or 24 bit color BMP data: file header, info header, 1024 byte
	 * palette, then pixels.
	 */
	private static final int BITMAPFILEHEADER_SIZE = 14;
	private static final int BITMAPINFOHEADER_SIZE = 40;
	/**
	 * Shared grayscale table; its entries become the 256 palette colors.
	 */
	private static final LookUpTable	LUT	= new LookUpTable(LookUpTable.createGrayscaleColorModel(false));

	// Write BMP file
	private byte	bfType[]		= { 'B', 'M' };
	private int		bfSize			= 0;
	private int		bfReserved1		= 0;
	private int		bfReserved2		= 0;
	private int		bfOffBits		= BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;

	private int		biSize			= BITMAPINFOHEADER_SIZE;
	private int		biWidth			= 0;
	private int		biHeight		= 0;
	private int		biPlanes		= 1;
	private int		biBitCount		= 24;
	private int		biCompression	= 0;
	/**
	 * Placeholder only; initImage() recomputes it before every save.
	 */
	private int		biSizeImage		= 0x030000;
	private int		biXPelsPerMeter	= 0x0;
	private int		biYPelsPerMeter	= 0x0;
	private int		biClrUsed		= 0;
	private int		biClrImportant	= 0;

	private BufferedOutputStream	bfo;

	private boolean	isColor			= false;

	/**
	 * Creates a writer for images of the given size.
	 * 
	 * @param color
	 *            true for 24 bit color, false for 8 bit grayscale
	 * @param width
	 *            image width in pixels
	 * @param height
	 *            image height in pixels
	 */

	public BmpWriter(boolean color, int width, int height) {
		isColor = color;
		biWidth = width;
		biHeight = height;
		if (isColor == false) {
			biBitCount = 8;
			// 256 palette entries, one for each possible 8 bit gray value.
			biClrUsed = 256;
		} else
			biBitCount = 24;
	}

	/**
	 * Open file and put reference to a buffered output stream
	 * 
	 * @param pixels
	 *            image data to be written
	 * @param parFilename
	 *            file name to be used to save the image
	 * @throws IOException 
	 */
	public void saveBitmap(byte [] pixels, String parFilename) throws IOException{

		bfo = new BufferedOutputStream(new FileOutputStream(parFilename));
		try {
			save(pixels,bfo);
		} finally {
			bfo.close();
		}
	}

	/**
	 * The stream is neither flushed nor closed here; the caller keeps ownership of it.
	 */
	public void saveBitmap(byte [] pixels, OutputStream out) throws IOException {
		save(pixels, out);
	}

	// Save the image as a bitmap.
	private void save(byte [] pixels, OutputStream out) throws IOException {
		// Must run first, because both headers write biSizeImage and bfSize.
		initImage();
		writeBitmapFileHeader(out);
		writeBitmapInfoHeader(out);
		// The palette is written at both bit depths, which is why the pixel offset always includes
		// its 1024 bytes.
		writeBitmapPalette(out);
		writeBitmap(pixels, out);
	}

	// write out the palette in correct format
	private void writeBitmapPalette(OutputStream out) throws IOException {

		byte [] g=LUT.getGreens();
		byte [] r=LUT.getReds();
		byte [] b=LUT.getBlues();

		// Each entry takes four bytes in blue, green, red, zero order: 256 * 4 = 1024 bytes.
		for (int i = 0; i < LUT.getMapSize(); i++) {
			out.write(b[i]);
			out.write(g[i]);
			out.write(r[i]);
			out.write(0);
		}
	}

	// calculate header settings
	private boolean initImage() {
		if (biBitCount == 24) {
			int pad = ((4 - (biWidth) * 3 % 4) % 4) * biHeight;
			biSizeImage = (biWidth) * (biHeight) * 3 + pad;
		} else {
			// Rows are padded to a multiple of four bytes, e.g. width 101 gives 101 + 3 = 104
			// bytes, so height 10 gives 1040.
			int destScanlineBytes = (biWidth * 8 + 7) >> 3;
			int pad = destScanlineBytes % 4;
			if (pad != 0)
				pad = 4 - pad;
			biSizeImage = (destScanlineBytes + pad) * biHeight;
		}

		bfSize = biSizeImage + BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE + 4 * 256;
		return true;
	}

	// write out the DIB
	private void writeBitmap(byte [] pixels, OutputStream out) throws IOException {
		int pad;

		if (biBitCount == 24)
			pad = 4 - (biWidth * 3) % 4;
		else
			pad = 4 - (biWidth) % 4;
		if (pad == 4)
			pad = 0;

		// The array goes out unchanged, so it must already hold bottom-up rows, each padded to a
		// multiple of four bytes.
		out.write(pixels);
	}

	private void writeBitmap(int [] pix, byte [] pixels, OutputStream out) throws IOException {

		byte [] tempBuffer= new byte[3];
		int pad;

		if (biBitCount == 24)
			pad = 4 - (biWidth * 3) % 4;
		else
			pad = 4 - (biWidth) % 4;
		if (pad == 4)
			pad = 0;

		// BMP stores rows bottom-up, so the last source row is written first.
		for (int i = biHeight; i > 0; i--) {
			for (int j = 0; j < biWidth; j++) {
				if (biBitCount == 24) {
					// Packed 0xRRGGBB ints are split and written in blue, green, red order.
					int k = pix[(i - 1) * biWidth + j];
					tempBuffer[0] = (byte) (k & 0xff); // b
					tempBuffer[1] = (byte) ((k >> 8) & 0xff); // g
					tempBuffer[2] = (byte) ((k >> 16) & 0xff); // r
					out.write(tempBuffer);
				} else {
					out.write(pixels[(i - 1) * biWidth + j]);
				}
			}
			// Zero bytes bring each row to a multiple of four, e.g. 24 bit width 101: 303 bytes +
			// 1.
			for (int k = 1; k <= pad; k++)
				out.write(0); // padding
		}
	}

	// write the BitMapFileHeader
	private void writeBitmapFileHeader(OutputStream out) throws IOException {
		out.write(bfType);
		out.write(intToDWord(bfSize));
		out.write(intToWord(bfReserved1));
		out.write(intToWord(bfReserved2));
		out.write(intToDWord(bfOffBits + (4*256))); // pixel data starts after the 1024 byte palette
	}

	// write the BitMapInfoHeader
	private void writeBitmapInfoHeader(OutputStream out) throws IOException {
		out.write(intToDWord(biSize));
		out.write(intToDWord(biWidth));
		out.write(intToDWord(biHeight));
		out.write(intToWord(biPlanes));
		out.write(intToWord(biBitCount));
		out.write(intToDWord(biCompression));
		out.write(intToDWord(biSizeImage));
		out.write(intToDWord(biXPelsPerMeter));
		out.write(intToDWord(biYPelsPerMeter));
		out.write(intToDWord(biClrUsed));
		out.write(intToDWord(biClrImportant));
	}

	// convert Java int to 2-byte little-endian
	private byte [] intToWord(int parValue) {
		byte retValue[] = new byte[2];
		retValue[0] = (byte) (parValue & 0x00FF);
		retValue[1] = (byte) ((parValue >> 8) & 0x00FF);
		return retValue;
	}

	// convert Java int to 4-byte little-endian
	private byte [] intToDWord(int parValue) {
		byte retValue[] = new byte[4];
		retValue[0] = (byte) (parValue & 0x00FF);
		retValue[1] = (byte) ((parValue >> 8) & 0x000000FF);
		retValue[2] = (byte) ((parValue >> 16) & 0x000000FF);
		retValue[3] = (byte) ((parValue >> 24) & 0x000000FF);
		return retValue;
	}
}
