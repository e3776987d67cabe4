package de.lanlenix.firecapture.data.ser.zst;

import com.github.luben.zstd.Zstd;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Zstandard output compressed in blocks on several threads of the shared pool. Each block becomes
 * a zstd frame of its own; frames one after the other are one zstd stream that zstd -d and
 * ZstdInputStream read. At most nThreads blocks are in work at a time.
 */
public class ParallelZSTOutputStream extends FilterOutputStream {

	private static final int BLOCK_SIZE = 1024 * 1024;
	private static final int LEVEL = 3;

	private final int nThreads;
	private final Deque<Future<byte[]>> blocks = new ArrayDeque<Future<byte[]>>();
	private byte[] block = new byte[BLOCK_SIZE];
	private int blockLength;
	private boolean closed;

	public ParallelZSTOutputStream(OutputStream out, int nThreads) {
		super(out);
		this.nThreads = Math.max(1, nThreads);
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
		block = new byte[BLOCK_SIZE];
		blockLength = 0;
		blocks.add(ParallelZSTEnvironment.getSharedThreadPool().submit(() -> compress(input, length)));
		while (blocks.size() > nThreads)
			writeBlock();
	}

	private static byte[] compress(byte[] input, int length) {
		byte[] result = new byte[(int) Zstd.compressBound(length)];
		long n = Zstd.compressByteArray(result, 0, result.length, input, 0, length, LEVEL);
		if (Zstd.isError(n))
			throw new IllegalStateException(Zstd.getErrorName(n));
		return java.util.Arrays.copyOf(result, (int) n);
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
		} finally {
			out.close();
		}
	}
}
