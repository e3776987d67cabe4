package de.lanlenix.firecapture.data.ser.gzip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads what ParallelGZIPOutputStream writes, and any other gzip file. Deflate data can only be
 * decoded in order, so this is read on the caller's thread.
 */
public class ParallelGZIPInputStream extends GZIPInputStream {

	public ParallelGZIPInputStream(InputStream in) throws IOException {
		super(in);
	}

	public ParallelGZIPInputStream(InputStream in, int bufferSize) throws IOException {
		super(in, bufferSize);
	}
}
