/*
 * Writes SER frame data straight into the file through memory-mapped windows of 1.25 GB instead of
 * through the output stream. After the inherited header, a Runner maps the window that starts at
 * the current file pointer. privSaveData copies each frame into that mapping and advances pos.
 * When a frame would overrun the window, the old Runner is flagged to unmap on its own thread and
 * a new one maps from pos onward. finish writes the frame count through a separate small mapping,
 * trims the preset file length back to pos and unmaps the last window.
 */
package de.lanlenix.firecapture.data.ser;

import de.lanlenix.firecapture.util.BufferedRandomAccessOutputStream;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;

public class SERWriterFast2 extends SERWriter {

	/**
	 * 1024^3 * 5 / 4 = 1,342,177,280 bytes; multiplying by 5L turns the product into a long before
	 * it passes the int range.
	 */
	long heap = 1024 * 1024 * 1024 * 5L / 4L; // 1,25 gb buffer

	Runner runner;
	/**
	 * File offset where the next frame goes; it starts at the end of the header and becomes the
	 * final file length in finish.
	 */
	long pos = 0;

	HashSet<Runner> runners = new HashSet<Runner>();

	private class Runner extends Thread {
		MappedByteBuffer buffer;

		public Runner(long pos) throws IOException {
			setPriority(Thread.MAX_PRIORITY);
			System.out.println("Runner: " + hashCode() + " created");

			myPos = pos;
			this.buffer = getRAF().getChannel().map(
					FileChannel.MapMode.READ_WRITE, pos, heap);
			start();
		}

		byte[] myData;
		private long myPos = 0;

		public boolean newBufferNeeded(byte[] data) {
			if (buffer.position() + data.length > buffer.capacity()) {
				return true;
			} else
				return false;
		}

		volatile boolean finished = false;

		volatile boolean unmap = false;

		public void store(byte[] data) throws IOException {
			myData = data;
		}

		/**
		 * Releases the mapping, drops the strong reference, then calls System.gc for at most 500
		 * ms until the weak reference clears; finished is set on both paths so the run loop ends.
		 */
		public void unmapBuffer() {
			if (buffer == null) {
				finished = true;
				return;
			}
			closeDirectBuffer(buffer);
			WeakReference<ByteBuffer> bufferWeakRef = new WeakReference<ByteBuffer>(
					buffer);
			buffer = null;
			long startTime = System.currentTimeMillis();
			while (bufferWeakRef.get() != null) {
				if (System.currentTimeMillis() - startTime > 500) {
					System.out.println("buffer wasn't released");
					break;
				}
				System.gc();
				Thread.yield();
			}

			finished = true;
		}

		private void closeDirectBuffer(ByteBuffer cb) {
			if (cb == null || !cb.isDirect())
				return;

			// release the mapping through the buffer's cleaner via reflection
			try {
				Method cleaner = cb.getClass().getMethod("cleaner");
				cleaner.setAccessible(true);
				Method clean = Class.forName("sun.misc.Cleaner").getMethod(
						"clean");
				clean.setAccessible(true);
				// Any failure here, such as the cleaner class being absent, is swallowed, which
				// leaves release to the gc wait in unmapBuffer.
				clean.invoke(cleaner.invoke(cb));

			} catch (Exception ex) {
			}
			cb = null;

		}

		@Override
		public void run() {
			// Yields on each pass until unmap or a direct unmapBuffer call sets finished.
			while (!finished) {
				if (unmap) {
					unmapBuffer();
					finished = true;
				} else if (myData != null) {
					if (buffer != null) {
						buffer.put(myData);
						myData = null;
					}
				}
				Thread.yield();
			}

			System.out.println("Runner: " + hashCode() + " died");

		}
	}

	public SERWriterFast2(String name, Rectangle size, boolean is16bit) {
		super(name, size, is16bit);
	}

	@Override
	protected void writeHeader() throws IOException {
		super.writeHeader();
		pos = getRAF().getFilePointer();
		createRunner(pos);
	}

	private void createRunner(long pos) throws IOException {
		runner = new Runner(pos);
	}

	@Override
	protected void privSaveData(byte[] data) throws IOException {
		SystemInfo.getFreePhysicalMemoryInMB();
		// A frame that does not fit in the rest of the window starts a new mapping at pos, so a
		// frame is not split across windows; with 900 bytes left and a 1000-byte frame, the whole
		// frame goes to the new window.
		if (runner.newBufferNeeded(data)) {
			runner.setPriority(Thread.NORM_PRIORITY);
			runner.unmap = true;
			createRunner(pos);
		}
		runner.buffer.put(data);

		pos += data.length;
	}

	@Override
	public void finish() throws IOException {
		if (logDetails) {

			double seconds = ((SERWriter.getTimestampUTC() - startUTC) / 10000000);
			System.out
					.println(String.format(
							"%s -> %d Frames in %d seconds, avg. %d MB/s",
							getClass().getSimpleName(), frameCount,
							(int) seconds,
							(int) (pos / 1024 / 1024 / seconds)));

		}

		writeTrailer();
		writeFrameCount();
		// Cut the preset length back to the end of the data.
		getRAF().setLength(pos);
		getRAF().close();

		if (runner != null) {
			runner.unmapBuffer();
		}

	}

	@Override
	protected OutputStream createOutStream() throws IOException {
		OutputStream o = super.createOutStream();
		((BufferedRandomAccessOutputStream) o).getOutputFile().setLength(
				25249710080L);
		return o;

	}

	@Override
	protected void writeTrailer() throws IOException {

	}

	@Override
	protected void writeFrameCount() throws IOException {

		// Maps the header from offset 38 and writes frameCount there as four little-endian bytes,
		// the same layout fixFrameCount in SERWriterGZIP writes.
		MappedByteBuffer buffer = getRAF().getChannel()
				.map(FileChannel.MapMode.READ_WRITE, 38, 1024);
		ByteBuffer intArray = ByteBuffer.allocate(4); // A new int, so 4 bytes.
		intArray.order(ByteOrder.LITTLE_ENDIAN); // Let's explicitly set
													// endianess of the
													// ByteBuffer.
		intArray.putInt(frameCount);
		buffer.put(intArray.array());

	}
}
