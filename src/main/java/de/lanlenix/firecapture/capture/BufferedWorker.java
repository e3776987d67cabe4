/*
 * Holds a pool of preallocated frame buffers shared statically by all instances, so frames can be
 * queued without allocating per frame. initBuffer sizes the pool from the RAM buffer setting and
 * the current region, bit depth and file type. It keeps the pool when these match and otherwise
 * rebuilds it, retrying smaller sizes when the heap runs out. FREE_BUFFERS counts unused slots:
 * addWork decrements it, workDone increments it and releases the buffer, and canAddData refuses
 * frames at zero. VALID is false while a pool is being built.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.gui.WaitDialog;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BufferedWorker extends Worker {
	/**
	 * Volatile for visibility; increments and decrements are made under the class lock.
	 */
	public static volatile int FREE_BUFFERS = 0;
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();
	private static List<Work> BUFFER = Collections.synchronizedList(new ArrayList<Work>());
	private static BufferSettings BUFFER_SETTINGS;

	private static boolean INITIALIZED = false;
	public static boolean VALID = true;

	private static class BufferSettings {
		Rectangle box = SETTINGS.getCurrentBox();
		int bitDepth = SETTINGS.getProcessor().getBitDepth();
		/**
		 * Bytes per frame, with bitDepth as bytes per pixel: 640x480 at 2 bytes gives 614400,
		 * doubled to 1228800 for 32-bit FITS.
		 */
		int payloadSize = box.width * box.height * bitDepth;
		FileType type = SETTINGS.currentFileType;

		private BufferSettings() {
			// 16 bit FITS saved as 32 bit needs twice the space per frame
			if (bitDepth == 2 && type.isFITS() && SETTINGS.useFITS32Bit) {
				payloadSize *= 2;
			}
		}

		public boolean isIdentical(BufferSettings s) {
			// File types need only compatible formats, so a type change alone can keep the
			// existing pool.
			if (box.width != s.box.width || box.height != s.box.height || bitDepth != s.bitDepth || payloadSize != s.payloadSize
					|| !type.hasCompatibleFormat(s.type)) {
				return false;
			}
			return true;
		}
	}

	BufferedWorker(Capture cap) {
		super(cap);
	}

	public static int getBufferSize() {
		return BUFFER.size();
	}

	public static void freeBuffer() {
		synchronized (BUFFER) {
			for (Iterator<Work> iterator = BUFFER.iterator(); iterator.hasNext();) {
				Work w = iterator.next();
				w.releaseData();
			}
		}

		// After releasing each buffer the list is replaced, and the counter and settings are
		// reset, so the next initBuffer always rebuilds.
		BUFFER = Collections.synchronizedList(new ArrayList<Work>());
		FREE_BUFFERS = 0;
		BUFFER_SETTINGS = null;
	}

	/**
	 * Returns the first buffer not in use, or null when all are taken; addWork rejects that null.
	 */
	public static synchronized Work nextFreeData() {
		synchronized (BUFFER) {
			for (Iterator<Work> iterator = BUFFER.iterator(); iterator.hasNext();) {
				Work w = iterator.next();
				if (!w.isInUsage()) {
					return w;
				}
			}
		}
		return null;
	}

	public static void initBuffer() {
		BufferSettings newBufferSettings = new BufferSettings();
		if (BUFFER_SETTINGS != null && BUFFER_SETTINGS.isIdentical(newBufferSettings)) {
			// The pool is kept, but the newer settings object replaces the old one.
			BUFFER_SETTINGS = newBufferSettings;
			return;
		}
		INITIALIZED = false;
		BUFFER_SETTINGS = newBufferSettings;

		int maxMB = SETTINGS.ramBuffer;

		// For 1000 MB this tries 1000, 850, 600 and 300 MB; if all fail, INITIALIZED stays false.
		int[] memInMB = new int[] { maxMB, (int) (maxMB * 0.85), (int) (maxMB * 0.6), (int) (maxMB * 0.3) };

		for (int i = 0; i < memInMB.length; i++) {
			if (initBuffer(memInMB[i])) {
				INITIALIZED = true;
				break;
			}
		}
	}

	public static boolean needsNewBuffer() {
		if (BUFFER_SETTINGS == null || !BUFFER_SETTINGS.isIdentical(new BufferSettings())) {
			return true;
		}
		return false;
	}

	private static boolean initBuffer(int memoryInMB) {
		VALID = false;
		// freeBuffer sets BUFFER_SETTINGS to null, so the settings are saved first and restored
		// after it.
		BufferSettings bufferSettings = BUFFER_SETTINGS;
		freeBuffer();
		System.gc();
		BUFFER_SETTINGS = (bufferSettings != null) ? bufferSettings : new BufferSettings();

		Log.logInfo("Initializing " + memoryInMB + " MB RAM buffer...");

		// Long arithmetic avoids int overflow above 2047 MB: 1000 MB with 614400-byte frames gives
		// 1048576000 / 614400 = 1706 frames.
		final int bufferSize = (int) (memoryInMB * 1024L * 1024L / BUFFER_SETTINGS.payloadSize);

		WaitDialog.prepareProgress(memoryInMB);

		final int step = 256 * 1024 * 1024;
		int count = 0;
		long total = 0;
		try {
			for (int i = 0; i < bufferSize; i++) {
				Work w = new Work();
				SETTINGS.getProcessor().prefillData(w, SETTINGS.currentFileType, BUFFER_SETTINGS.box);
				BUFFER.add(w);
				count += BUFFER_SETTINGS.payloadSize;
				total += BUFFER_SETTINGS.payloadSize;
				// Progress is updated each time more than 256 MB has been filled since the last
				// update.
				if (count > step) {
					final int value = (int) (total / 1024 / 1024);
					final String progressText = String
							.format("%d MB    %d Frames    %d%%", value, i, (int) ((float) value / (float) memoryInMB * 100f));
					WaitDialog.updateProgress(value, progressText);
					count = 0;
				}
			}
			FREE_BUFFERS = BUFFER.size();
			Log.logInfo("RAM buffer with " + BUFFER.size() + " frames initialized" + " (heap: " + SystemInfo.getVMFreeMemoryInMB() + "/"
					+ SystemInfo.getVMMaxMemoryInMB() + ")");
			return true;
		} catch (OutOfMemoryError e) {
			freeBuffer();
			System.gc();
			Log.logInfo("Failed allocating " + memoryInMB + "MB RAM buffer with currently " + SystemInfo.getVMFreeMemoryInMB() + "MB free heap...");
			return false;
		} finally {
			VALID = true;
		}
	}

	public static boolean initialized() {
		return INITIALIZED;
	}

	@Override
	protected void workDone(Work w) {
		statistics.frameSaved(w);
		// Uses the same class lock as the static synchronized nextFreeData.
		synchronized (BufferedWorker.class) { FREE_BUFFERS++; }
		w.releaseBufferedData();
	}

	@Override
	public int getElapsedOrBufferSize() {
		return FREE_BUFFERS;
	}

	@Override
	public boolean canAddData(ImageData data) {
		if (FREE_BUFFERS > 0 && data != null) {
			return true;
		}
		return false;
	}

	@Override
	public Work createNextWork(FileType type, ImageData imgData) {
		return nextFreeData();
	}

	@Override
	public boolean addWork(Work w) {
		if (w == null) {
			return false;
		}
		// Marked in use before the count drops, so nextFreeData will not hand out this buffer
		// again.
		w.setInUsage(true);
		synchronized (BufferedWorker.class) { FREE_BUFFERS--; }
		return super.addWork(w);
	}

	@Override
	public boolean isBuffered() {
		return true;
	}

	@Override
	public void terminateAfterError(Throwable t, boolean write) {
		// Rebuilds the pool only if the current settings differ from those it was built with,
		// before the base class handles the error.
		initBuffer();
		super.terminateAfterError(t, write);
	}

}
