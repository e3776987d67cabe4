/*
 * Reads and writes a file through one memory-mapped window instead of stream calls. The window
 * starts at the file offset mapStart, so the file pointer is mapStart plus the buffer's position.
 * write and seek remap the window when an access would leave it, forcing the old mapping to disk
 * first. fileLength records the end of the furthest mapping made, not the bytes written, and
 * length returns it.
 */
package de.lanlenix.firecapture.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class BufferedMappedRandomAccessFile extends RandomAccessFile {
	MappedByteBuffer buffer;
	FileChannel channel;
	long pos;
	long fileLength;
	/**
	 * File offset at which the current mapping starts.
	 */
	long mapStart;
	/**
	 * Mapping window of 2^28 bytes (256 MiB), mapped from the current file position on each remap.
	 */
	long ramBuffer = 268435456L;

	public BufferedMappedRandomAccessFile(File file, String mode) throws IOException {
		super(file, mode);
		channel = getChannel();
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
	 * newSize is the file offset the new mapping must reach; the mapping is at least ramBuffer long.
	 */
	private void enlargeBuffer(long newSize) throws IOException {
		if (newSize == 0)
			return;
		long position = 0;
		if (buffer != null) {
			// The new window starts where the next byte would go, so bytes already written keep
			// their file offsets after the remap.
			position = mapStart + buffer.position();
			buffer.force();
		}
		try {
			// The window is never shorter than ramBuffer; for example, a write ending 100 bytes
			// past offset 300 MiB maps 256 MiB starting at 300 MiB.
			long size = Math.max(newSize - position, ramBuffer);
			buffer = channel.map(FileChannel.MapMode.READ_WRITE, position, size);
			mapStart = position;
			fileLength = Math.max(fileLength, position + size);
			System.out.println(String.format("enlarging buffer: Pos: %d  FileSize: %d", position, fileLength));
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			throw new IOException(e.getMessage());
		}
		buffer.position(0);
	}

	@Override
	public long length() throws IOException {
		return fileLength;
	}

	@Override
	public void seek(long newPos) throws IOException {
		// Remaps from newPos when it is at or past the tracked length, before the window, or
		// beyond the window's limit.
		if (newPos >= fileLength || newPos < mapStart || newPos - mapStart > buffer.limit()) {
			buffer.force();
			buffer = channel.map(FileChannel.MapMode.READ_WRITE, newPos, ramBuffer);
			mapStart = newPos;
			fileLength = Math.max(fileLength, newPos + ramBuffer);
		}
		buffer.position((int) (newPos - mapStart));
	}

	@Override
	public long getFilePointer() throws IOException {
		return mapStart + buffer.position();
	}

	@Override
	public int read() throws IOException {
		return buffer.get() & 0xFF;
	}

	@Override
	public void write(byte b[]) throws IOException {
		// Enlarges when the write would pass the tracked length or would not fit in what is left
		// of the window.
		if (getFilePointer() + b.length > fileLength || b.length > buffer.remaining())
			enlargeBuffer(getFilePointer() + b.length);
		buffer.put(b);
		pos++;
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException {
		if (getFilePointer() + len > fileLength || len > buffer.remaining())
			enlargeBuffer(getFilePointer() + len);
		buffer.put(b, off, len);
		pos += len;
	}

	@Override
	public void close() throws IOException {
		// The mapping is forced before the channel is forced and closed, so its pending changes
		// reach the file first.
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
