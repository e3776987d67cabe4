package de.lanlenix.firecapture.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * RandomAccessFile whose reads and writes go through a memory-mapped buffer instead of the file
 * methods.
 */
public final class BufferedMappedRandomAccessFile extends RandomAccessFile {
	MappedByteBuffer buffer;
	FileChannel channel;
	long pos;
	long fileLength;
	/**
	 * Mapping window of 2^28 bytes (256 MiB), added to fileLength on each remap.
	 */
	long ramBuffer = 268435456L;

	public BufferedMappedRandomAccessFile(File file, String mode) throws IOException {
		super(file, mode);
		channel = getChannel();
		// Maps read-write from offset 0 at once, even for a new empty file.
		buffer = getChannel().map(FileChannel.MapMode.READ_WRITE, 0L, ramBuffer);
	}

	public BufferedMappedRandomAccessFile(String name, String mode) throws IOException {
		super(name, mode);
		channel = getChannel();
		buffer = getChannel().map(FileChannel.MapMode.READ_WRITE, 0L, ramBuffer);
	}

	private long newBufferSize(long newsize) throws IOException {
		int scale = 22;
		long bufsize;
		while (true) {
			bufsize = 1 << scale;
			if (bufsize > Integer.MAX_VALUE) {
				bufsize = Integer.MAX_VALUE;
				break;
			}
			if (bufsize >= newsize)
				break;
			scale++;
		}
		return bufsize;
	}

	/**
	 * newSize is only checked for zero; the growth step is always ramBuffer.
	 */
	private void enlargeBuffer(long newSize) throws IOException {
		if (newSize == 0)
			return;
		int position = 0;
		if (buffer != null) {
			position = buffer.position();
			// Flushes the old mapping to the file before it is replaced.
			buffer.force();
		}
		try {
			buffer = channel.map(FileChannel.MapMode.READ_WRITE, position, fileLength + ramBuffer);
			fileLength += ramBuffer;
			System.out.println(String.format("enlarging buffer: Pos: %d  FileSize: %d", position, fileLength));
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			// Other failures, such as running out of address space, are rethrown as IOException.
			throw new IOException(e.getMessage());
		}
		buffer.position(position);
	}

	@Override
	public long length() throws IOException {
		return fileLength;
	}

	@Override
	public void seek(long newPos) throws IOException {
		if (newPos >= fileLength)
			enlargeBuffer(newPos);
		// Buffer positions are int offsets into the current mapping.
		buffer.position((int) newPos);
	}

	@Override
	public long getFilePointer() throws IOException {
		return buffer.position();
	}

	@Override
	public int read() throws IOException {
		return buffer.get();
	}

	@Override
	public void write(byte b[]) throws IOException {
		if ((long) buffer.position() + b.length > fileLength)
			enlargeBuffer((long) buffer.position() + b.length);
		buffer.put(b);
		pos++;
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException {
		if ((long) buffer.position() + len > fileLength)
			enlargeBuffer((long) buffer.position() + len);
		buffer.put(b, off, len);
		pos += len;
	}

	@Override
	public void close() throws IOException {
		// Fields are nulled, so a repeated close skips both flushes.
		if (buffer != null) {
			buffer.force();
			buffer = null;
		}
		if (channel != null) {
			if (channel.isOpen()) {
				channel.force(true);
				channel.close();
			}
			channel = null;
		}
	}
}
