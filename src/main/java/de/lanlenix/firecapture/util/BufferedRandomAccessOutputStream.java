/*
 * Adapts a random-access file handle into an OutputStream and DataOutput, so code written against
 * streams can also seek back and overwrite earlier positions. The handle is created once in the
 * constructor and owned by this object; each write, seek and length call forwards straight to it.
 * flush is a no-op in this class, and close releases the handle, after which no method may be
 * used. getOutputFile exposes the underlying RandomAccessFile for callers that need the plain
 * file.
 */
package de.lanlenix.firecapture.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import loci.common.IRandomAccess;

/**
 * RandomAccessOutputStream using a BufferedFileHandle
 */
public class BufferedRandomAccessOutputStream extends OutputStream implements DataOutput {

	private IRandomAccess outputFile;

	public BufferedRandomAccessOutputStream(String file) throws IOException
	{
		// Opened in "rw" mode so the one handle supports both seeking and writing.
		this.outputFile = new BufferedFileHandle(file, "rw");
	}

	public void seek(long pos) throws IOException {
		outputFile.seek(pos);
	}

	public long getFilePointer() throws IOException {
		return outputFile.getFilePointer();
	}

	public long length() throws IOException {
		return outputFile.length();
	}

	public void skipBytes(int skip) throws IOException {
		// Moves the pointer relative to its current position without writing anything, e.g. at 100
		// a skip of 20 leads to 120; a negative skip moves back.
		outputFile.seek(outputFile.getFilePointer() + skip);
	}

	@Override
	public void write(byte[] b) throws IOException {
		outputFile.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		outputFile.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		outputFile.write(b);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		outputFile.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		outputFile.writeByte(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		outputFile.writeBytes(s);
	}

	@Override
	public void writeChar(int v) throws IOException {
		outputFile.writeChar(v);
	}

	@Override
	public void writeChars(String s) throws IOException {
		outputFile.writeChars(s);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		outputFile.writeDouble(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		outputFile.writeFloat(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		outputFile.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		outputFile.writeLong(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		outputFile.writeShort(v);
	}

	@Override
	public void writeUTF(String str) throws IOException {
		outputFile.writeUTF(str);
	}

	@Override
	public void close() throws IOException {
		outputFile.close();
	}

	@Override
	public void flush() throws IOException {}

	/**
	 * The cast holds because the constructor only ever assigns a BufferedFileHandle to outputFile.
	 */
	public RandomAccessFile getOutputFile() { return ((BufferedFileHandle)outputFile).getRandomAccessFile(); }
}
