/*
 * Opens an AVI or SER file through an IFrameReader and reads its first frames into memory when
 * created. getNextData then hands out frames in an endless loop, serving each from the cache when
 * it holds that index and reading it from the reader otherwise. After the last frame it wraps to
 * frame 0 and resets the reader's own counter. Colour frames are reduced to one byte per pixel
 * before they are cached or returned.
 */
package de.lanlenix.firecapture.data;

import de.lanlenix.firecapture.data.avi.AviReader2;
import de.lanlenix.firecapture.data.ser.SERReader;

import ij.ImagePlus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import loci.formats.FormatException;

public class CachedFrameReader {

	/**
	 * The field is static, while each instance sizes its array from it at construction. A value
	 * set through create(file, cacheSize) therefore applies to that instance and to every one
	 * created later.
	 */
	private static int CACHE_SIZE = 10;

	Object[] cache = new Object[CACHE_SIZE];
	IFrameReader reader;
	int counter = 0;

	/**
	 * Any failure, such as an unsupported extension or a read error, is swallowed and reported as
	 * null.
	 */
	public static CachedFrameReader create(File file) {
		try {
			CachedFrameReader result = new CachedFrameReader();
			result.initReader(file);
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	public static CachedFrameReader create(File file, int cacheSize) {
		CACHE_SIZE = cacheSize;
		return create(file);
	}

	private void initReader(File file) throws FormatException, IOException {
		// Matching ignores case, so "capture.SER" opens a SERReader.
		if (file.toString().toLowerCase().endsWith(".avi"))
			reader = new AviReader2(file);
		else if (file.toString().toLowerCase().endsWith(".ser"))
			reader = new SERReader(file);
		else
			throw new UnsupportedOperationException("unsupported file type");

		// Slots past the frame count stay null, so a 4-frame file with a cache of 10 fills only
		// slots 0 to 3.
		for (int i = 0; i < CACHE_SIZE; i++) {
			if (reader.getFrameCount() > i)
				cache[i] = readData(i);
		}
	}

	private Object readData(int frameNr) throws IOException {
		// The bytes are cloned so that a cached frame does not change if the reader reuses its
		// buffer.
		byte[] data = reader.getBytes(frameNr).clone();
		return reader.isColor() ? byteToInt(data) : data;
	}

	public BufferedImage getImage(int frameNr) {
		ImagePlus ip = reader.getIP(frameNr);
		return ip != null ? ip.getBufferedImage() : null;
	}

	// keeps only the first byte of every 3-byte pixel
	private byte[] byteToInt(byte[] data) {
		// For example, 6 input bytes yield 2 bytes, taken from indexes 0 and 3.
		byte[] rgb = new byte[data.length / 3];
		for (int i = 0; i < data.length; i += 3) {
			rgb[i / 3] = data[i];
		}
		return rgb;
	}

	public Object getNextData() throws IOException {
		if (counter >= reader.getFrameCount()) {
			counter = 0;
			reader.setCounter(0);
		}

		Object data;
		// Frames at or beyond the cache length, or in null slots, are read from the file again on
		// every pass.
		if (cache.length > counter && cache[counter] != null)
			data = cache[counter];
		else
			data = readData(counter);

		counter++;
		return data;
	}

	public IFrameReader getReader() {
		return reader;
	}
}
