package de.lanlenix.firecapture.data.ser.zst;

import com.github.luben.zstd.Zstd;

import de.lanlenix.firecapture.data.ser.ParallelBlockOutputStream;

import java.io.OutputStream;
import java.util.concurrent.Future;

/**
 * Zstandard output compressed in blocks on several threads of the shared pool. Each block becomes
 * a zstd frame of its own; frames one after the other are one zstd stream that zstd -d and
 * ZstdInputStream read. At most nThreads blocks are in work at a time.
 */
public class ParallelZSTOutputStream extends ParallelBlockOutputStream {

	private static final int BLOCK_SIZE = 1024 * 1024;
	private static final int LEVEL = 3;

	public ParallelZSTOutputStream(OutputStream out, int nThreads) {
		super(out, nThreads, BLOCK_SIZE);
	}

	@Override
	protected Future<byte[]> compressBlock(byte[] input, int length) {
		return ParallelZSTEnvironment.getSharedThreadPool().submit(() -> compress(input, length));
	}

	private static byte[] compress(byte[] input, int length) {
		byte[] result = new byte[(int) Zstd.compressBound(length)];
		long n = Zstd.compressByteArray(result, 0, result.length, input, 0, length, LEVEL);
		if (Zstd.isError(n))
			throw new IllegalStateException(Zstd.getErrorName(n));
		return java.util.Arrays.copyOf(result, (int) n);
	}
}
