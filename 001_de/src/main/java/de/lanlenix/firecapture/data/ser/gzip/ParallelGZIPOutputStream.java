package de.lanlenix.firecapture.data.ser.gzip;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * GZIP output compressed in blocks on several threads of the shared pool. Each block is deflated
 * on its own and ends on a byte boundary (sync flush), so the blocks join into one plain gzip
 * member that gunzip and GZIPInputStream read. At most nThreads blocks are in work at a time.
 */
public class ParallelGZIPOutputStream extends FilterOutputStream {

	private static final int BLOCK_SIZE = 128 * 1024;
	private static final byte[] HEADER = { 0x1f, (byte) 0x8b, Deflater.DEFLATED, 0, 0, 0, 0, 0, 0, (byte) 255 };

	private final int nThreads;
	private final Deque<Future<byte[]>> blocks = new ArrayDeque<Future<byte[]>>();
	private final CRC32 crc = new CRC32();
	private long size;
	private byte[] block = new byte[BLOCK_SIZE];
	private int blockLength;
	private boolean closed;

	public ParallelGZIPOutputStream(OutputStream out, int nThreads) throws IOException {
		super(out);
		this.nThreads = Math.max(1, nThreads);
		out.write(HEADER);
	}

	@Override
	public void write(int b) throws IOException {
		block[blockLength++] = (byte) b;
		if (blockLength == BLOCK_SIZE)
			submitBlock();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = Math.min(len, BLOCK_SIZE - blockLength);
			System.arraycopy(b, off, block, blockLength, n);
			blockLength += n;
			off += n;
			len -= n;
			if (blockLength == BLOCK_SIZE)
				submitBlock();
		}
	}

	private void submitBlock() throws IOException {
		final byte[] input = block;
		final int length = blockLength;
		crc.update(input, 0, length);
		size += length;
		block = new byte[BLOCK_SIZE];
		blockLength = 0;
		blocks.add(ParallelGZIPEnvironment.getSharedThreadPool().submit(() -> deflate(input, length, false)));
		while (blocks.size() > nThreads)
			writeBlock();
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

	private void writeBlock() throws IOException {
		try {
			out.write(blocks.remove().get());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		} catch (ExecutionException e) {
			throw new IOException(e.getCause());
		}
	}

	@Override
	public void flush() throws IOException {
		if (blockLength > 0)
			submitBlock();
		while (!blocks.isEmpty())
			writeBlock();
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed)
			return;
		closed = true;
		try {
			flush();
			out.write(deflate(new byte[0], 0, true));
			out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).putInt((int) size)
					.array());
		} finally {
			out.close();
		}
	}
}
