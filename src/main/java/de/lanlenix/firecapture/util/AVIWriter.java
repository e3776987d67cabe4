/*
 * Wraps a native library that writes raw frames into an AVI file, either uncompressed or
 * compressed. The constructor refuses to run unless the library loaded, fixes the expected frame
 * size from width, height and colour mode, and opens the file natively, keeping the returned
 * handle. saveFrame checks each buffer against that size, optionally saves a JPG preview of the
 * first frame, then hands the bytes to the native writer. Calls must follow the order constructor,
 * saveFrame any number of times, then finish once, which closes the handle and logs the frame
 * count and throughput.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.capture.InvalidDataException;
import de.lanlenix.firecapture.capture.JPGWriter;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.io.IOException;

public class AVIWriter implements IAviWriter {
	private static final String libraryName = "AVIWriter";
	private static Boolean LOADED;

	// codec ids passed to the native lib
	private static final int CODEC_UT_VIDEO = 1;
	private static final int CODEC_DIB = 0;

	private static final int COLOR_MONO = 0;
	private static final int COLOR_BGR = 1;

	private static final int SUCCESS = 0;

	private int fileID;
	private String filename;

	private int width;
	private int height;

	private int payloadSize;

	private int frameCount = 0;
	private long startTime = 0;

	static
	{
		SystemInfo.loadLib("avi_writer");
		// Only the result of this second load sets LOADED; the result of loading "avi_writer" is
		// discarded.
		LOADED = SystemInfo.loadLib(libraryName);
	}

	private native int libCreate(String filename, int width, int height, int color, int compress, int fps);

	private native int libWriteFrame(int fileID, byte[] data);

	private native int libClose(int fileID);

	public AVIWriter(String filename, int w, int h, int fps, boolean compressed, boolean isColor) throws IOException
	{
		if (!LOADED)
		{
			Log.logError("AVIWriter -> native: related DLLs not loaded");
			throw new IOException("AVIWriter -> native: related DLLs not loaded");
		}
		this.filename = filename;
		this.width = w;
		this.height = h;
		// One byte per pixel for mono, three for BGR colour, e.g. 640x480 colour gives 921600
		// bytes and mono gives 307200.
		payloadSize = width*height*(isColor?3:1);
		int color = (isColor?COLOR_BGR:COLOR_MONO);
		int compress = (compressed?CODEC_UT_VIDEO:CODEC_DIB);
		// A negative id signals failure; otherwise this id is passed to every later native write
		// and close.
		fileID = libCreate(filename, width, height, color, compress, fps);
		if (fileID < 0)
		{
			Log.logError("AVIWriter -> native: could not create AVI");
			throw new IOException("AVIWriter -> native: could not create AVI");
		}
		// The clock starts only after the file is open, so the logged duration covers frame
		// writing and closing.
		this.startTime = System.currentTimeMillis();
	}

	@Override
	public void saveFrame(final byte[] data) throws IOException, InvalidDataException
	{
		// Every frame must be exactly payloadSize bytes, e.g. a 640x480 mono writer rejects a
		// 921600-byte buffer.
		if (data.length != payloadSize)
		{
			throw new InvalidDataException(String.format("Invalid data: width/height %dx%d doesnt match data size of %d", width, height, data.length));
		}

		if (frameCount == 0)
		{
			// only for first frame
			if (SystemSettings.getCurrent().createJPGPreview)
			{
				// The preview name drops the last four characters, e.g. "capture.avi" becomes
				// "capture".
				JPGWriter.saveJPG(filename.substring(0, filename.length() - 4), data, new Rectangle(width, height));
			}
		}
		// Counted before the native write, so a frame whose write fails is still included in the
		// logged count.
		frameCount++;
		if (libWriteFrame(fileID, data) != SUCCESS)
		{
			Log.logError("AVIWriter -> native: could not write frame");
			throw new IOException("AVIWriter -> native: could not write frame");
		}
	}

	@Override
	public void finish() throws IOException
	{
		if (libClose(fileID) != SUCCESS)
		{
			throw new IOException("AVIWriter -> native: could not close AVI");
		}
		// log frame count and throughput
		logDetails();
	}

	// called from native code through JNI
	@SuppressWarnings("unused")
	public void logFromNative(String logText)
	{
		Log.logInfo("Native: " + logText);
	}

	@SuppressWarnings("unused")
	public void logFromNative(String info, int code)
	{
		Log.logInfo("Native: " + info + " " + code);
	}

	private void logDetails()
	{
		// Any exception from the timing or formatting is swallowed, so logging can never make
		// finish fail.
		try
		{
			double s = (System.currentTimeMillis() - startTime) / 1000f;
			// The byte total is integer-divided to MB before dividing by seconds, e.g. 921600
			// bytes times 100 frames gives 87 MB, over 2.0 s logged as 43 MB/s.
			Log.logInfo(String.format("AVIWriter finished -> %s (%d Frames in %.02f seconds, avg. %d MB/s)", filename, frameCount, s, (int)((long)payloadSize*frameCount/1024/1024/s)));
		} catch (Exception err)
		{

		}
	}
}
