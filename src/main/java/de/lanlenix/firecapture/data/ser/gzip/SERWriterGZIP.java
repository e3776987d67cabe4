/*
 * Writes SER files as a parallel-compressed GZIP stream. Static helpers estimate and patch the
 * frame count of an uncompressed SER file and compress or decompress whole files. createOutStream
 * keeps the raw file stream so that close can shut it after the compressing stream, and
 * writeFrameCount does nothing here. main2 runs the estimate-then-patch pair on one fixed path.
 */
package de.lanlenix.firecapture.data.ser.gzip;

import de.lanlenix.firecapture.data.ser.SERWriter;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import loci.common.RandomAccessInputStream;

public class SERWriterGZIP extends SERWriter {

	private FileOutputStream fos;

	public SERWriterGZIP(String name, Rectangle size, boolean is16bit) {
		super(name, size, is16bit);
	}

	@Override
	public OutputStream createOutStream() throws IOException {
		fos = new FileOutputStream(filename);
		return new ParallelGZIPOutputStream(
				fos,
				Runtime.getRuntime().availableProcessors() * 3);
	}

	@Override
	public void close() throws IOException {
		// fos is closed only after super.close, so the wrapping stream can still write to it while
		// it closes.
		super.close();
		if (fos != null) {
			fos.close();
			fos = null;
		}
	}

	@Override
	protected void writeFrameCount() throws IOException {
	}

	public static void main2(String[] args) {
		try {
			String out = "D:\\Sat\\20170313\\094331.ser";
			long time = System.currentTimeMillis();
			System.out.println("Time: " + (System.currentTimeMillis() - time));
			fixFrameCount(out, (int) guessFrameCount(out));
			System.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static long guessFrameCount(String file) {
		long frameCount = 0;
		RandomAccessInputStream in = null;
		try {
			in = new RandomAccessInputStream(file);
			long size = in.length();
			// true selects little-endian reads for the header integers.
			in.order(true);
			in.readString(14);// 0 14 file id
			in.readInt(); // 14
			int colorId = in.readInt(); // 18
			in.readInt();// 22
			int width = in.readInt();// 26
			int height = in.readInt();// 30
			int pixelDepth = in.readInt();// 34
			// A depth above 8 counts 2 bytes per sample, RGB/BGR 3 samples per pixel.
			long dataSize = (long) width * height * (pixelDepth > 8 ? 2 : 1) * (colorId >= SERWriter.RGB ? 3 : 1);
			// Example: a 640x480 8-bit file with colorId below SERWriter.RGB and 30,720,978 bytes
			// gives (30,720,978 - 178) / 307,200 = 100 frames; then 100 * 8 / 307,200 = 0 is
			// subtracted, leaving 100. A zero width or height makes dataSize zero, and the
			// division throws ArithmeticException, which the IOException catch does not handle.
			frameCount = (size - 178) / dataSize;
			// Takes off as many frames as frameCount * 8 bytes would fill.
			frameCount -= (frameCount * 8) / dataSize;
			System.out.println(frameCount);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		// Stays 0 when the file cannot be read.
		return frameCount;
	}

	public static void fixFrameCount(String file, int frameCount) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(new File(file), "rw");
			// Writes the count at offset 38 lowest byte first, so it is little-endian.
			raf.seek(38);
			raf.write(frameCount & 0xff);
			raf.write((frameCount >>> 8) & 0xff);
			raf.write((frameCount >>> 16) & 0xff);
			raf.write((frameCount >>> 24) & 0xff);
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (raf != null)
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public static void gzipUncompress(String gzFile, String filename) {
		byte buf[] = new byte[65536];
		try {
			String outFilename = filename;
			try (FileInputStream fin = new FileInputStream(gzFile);
					ParallelGZIPInputStream in = new ParallelGZIPInputStream(
							fin);
					FileOutputStream out = new FileOutputStream(outFilename)) {
				int len;
				// Copies in 64 KiB chunks until read returns 0 or -1; the resources close in
				// reverse order: out, then the GZIP stream, then fin.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void gzipCompress(String filename, String gzFile) {
		byte buf[] = new byte[2048];
		try {
			String outFilename = gzFile;
			// Declared after fout, the GZIP stream closes before fout, so its remaining output is
			// written first; an IOException ends the copy without being reported.
			try (FileOutputStream fout = new FileOutputStream(outFilename);
					ParallelGZIPOutputStream out = new ParallelGZIPOutputStream(
							fout, 4);
					FileInputStream in = new FileInputStream(filename)) {
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (IOException e) {
		}
	}
}
