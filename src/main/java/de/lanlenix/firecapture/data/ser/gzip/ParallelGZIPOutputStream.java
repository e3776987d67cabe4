package de.lanlenix.firecapture.data.ser.gzip;

import de.lanlenix.firecapture.data.ser.ParallelBlockOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Future;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * GZIP output compressed in blocks on several threads of the shared pool. Each block is deflated
 * on its own and ends on a byte boundary (sync flush), so the blocks join into one plain gzip
 * member that gunzip and GZIPInputStream read. At most nThreads blocks are in work at a time.
 */
public class ParallelGZIPOutputStream extends ParallelBlockOutputStream {

	private static final int BLOCK_SIZE = 128 * 1024;
	private static final byte[] HEADER = { 0x1f, (byte) 0x8b, Deflater.DEFLATED, 0, 0, 0, 0, 0, 0, (byte) 255 };

	private final CRC32 crc = new CRC32();
	private long size;

	public ParallelGZIPOutputStream(OutputStream out, int nThreads) throws IOException {
		super(out, nThreads, BLOCK_SIZE);
		out.write(HEADER);
	}

	@Override
	protected Future<byte[]> compressBlock(byte[] input, int length) {
		crc.update(input, 0, length);
		size += length;
		return ParallelGZIPEnvironment.getSharedThreadPool().submit(() -> deflate(input, length, false));
	}

	/**
	 * Raw deflate of one block; the last one closes the stream.
	 */
	private static byte[] deflate(byte[] input, int length, boolean last) {
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		try {
			deflater.setInput(input, 0, length);
			if (last)
				deflater.finish();
			ByteArrayOutputStream result = new ByteArrayOutputStream(length / 2 + 64);
			byte[] buf = new byte[64 * 1024];
			int n;
			do {
				n = deflater.deflate(buf, 0, buf.length, last ? Deflater.NO_FLUSH : Deflater.SYNC_FLUSH);
				result.write(buf, 0, n);
			} while (last ? !deflater.finished() : n == buf.length);
			return result.toByteArray();
		} finally {
			deflater.end();
		}
	}

	@Override
	protected void writeTrailer() throws IOException {
		out.write(deflate(new byte[0], 0, true));
		out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).putInt((int) size)
				.array());
	}
}
