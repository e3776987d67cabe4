/*
 * Writes SER files through a parallel Zstandard stream over a plain FileOutputStream, which close
 * shuts after the inherited close. writeFrameCount does nothing. main2 patches one fixed file's
 * frame count through SERWriterGZIP, and the two copy helpers use the parallel GZIP streams.
 */
package de.lanlenix.firecapture.data.ser.zst;

import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.data.ser.gzip.ParallelGZIPInputStream;
import de.lanlenix.firecapture.data.ser.gzip.ParallelGZIPOutputStream;
import de.lanlenix.firecapture.data.ser.gzip.SERWriterGZIP;

import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SERWriterZSTD extends SERWriter {

	private FileOutputStream fos;

	public SERWriterZSTD(String name, Rectangle size, boolean is16bit) {
		super(name, size, is16bit);
	}

	@Override
	public OutputStream createOutStream() throws IOException {
		fos = new FileOutputStream(filename);
		// Passes twice the processor count, where SERWriterGZIP passes three times.
		return new ParallelZSTOutputStream(
				fos,
				Runtime.getRuntime().availableProcessors() * 2);
	}

	@Override
	public void close() throws IOException {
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
			SERWriterGZIP.fixFrameCount(out, (int) SERWriterGZIP.guessFrameCount(out));
			System.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void gzipUncompress(String gzFile, String filename) {
		byte buf[] = new byte[65536];
		String outFilename = filename;
		// Resources close in reverse order, so the GZIP input stream closes before fin; IO errors
		// are printed.
		try (FileInputStream fin = new FileInputStream(gzFile);
				ParallelGZIPInputStream in = new ParallelGZIPInputStream(fin);
				FileOutputStream out = new FileOutputStream(outFilename)) {
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void gzipCompress(String filename, String gzFile) {
		byte buf[] = new byte[2048];
		String outFilename = gzFile;
		// Declared between fout and in, the GZIP stream closes after in and before fout; an
		// IOException ends the copy unreported.
		try (FileOutputStream fout = new FileOutputStream(outFilename);
				ParallelGZIPOutputStream out = new ParallelGZIPOutputStream(fout, 4);
				FileInputStream in = new FileInputStream(filename)) {
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
		}
	}
}
