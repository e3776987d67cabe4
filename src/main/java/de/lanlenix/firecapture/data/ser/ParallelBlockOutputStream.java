package de.lanlenix.firecapture.data.ser;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Output cut into blocks that are compressed on several threads and written in their order. At
 * most nThreads blocks are in work at a time. Subclasses compress a block and may add a trailer.
 */
public abstract class ParallelBlockOutputStream extends FilterOutputStream {

	private final int nThreads;
	private final int blockSize;
	private final Deque<Future<byte[]>> blocks = new ArrayDeque<Future<byte[]>>();
	private byte[] block;
	private int blockLength;
	private boolean closed;

	protected ParallelBlockOutputStream(OutputStream out, int nThreads, int blockSize) {
		super(out);
		this.nThreads = Math.max(1, nThreads);
		this.blockSize = blockSize;
		block = new byte[blockSize];
	}

	/** Starts the compression of one block; the future gives the bytes to write. */
	protected abstract Future<byte[]> compressBlock(byte[] input, int length);

	/** Writes what follows the last block; nothing by default. */
	protected void writeTrailer() throws IOException {
	}

	@Override
	public void write(int b) throws IOException {
		block[blockLength++] = (byte) b;
		if (blockLength == blockSize)
			submitBlock();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = Math.min(len, blockSize - blockLength);
			System.arraycopy(b, off, block, blockLength, n);
			blockLength += n;
			off += n;
			len -= n;
			if (blockLength == blockSize)
				submitBlock();
		}
	}

	private void submitBlock() throws IOException {
		blocks.add(compressBlock(block, blockLength));
		block = new byte[blockSize];
		blockLength = 0;
		while (blocks.size() > nThreads)
			writeBlock();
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
			writeTrailer();
		} finally {
			out.close();
		}
	}
}
