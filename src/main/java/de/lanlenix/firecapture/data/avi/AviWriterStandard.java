package de.lanlenix.firecapture.data.avi;

import de.lanlenix.firecapture.capture.InvalidDataException;
import de.lanlenix.firecapture.util.BufferedRandomAccessOutputStream;
import de.lanlenix.firecapture.util.IAviWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import loci.formats.FormatException;

/**
 * Writes uncompressed AVI files (RIFF AVI with an idx1 index): 8-bit frames with a grey palette or
 * 24-bit colour frames. Frames are taken as a DIB stores them: bottom row first, colour pixels as
 * blue, green, red. Rows are padded to 4 bytes here where the width needs it. Either setId opens a
 * file of its own, or the header goes to a given stream for a known number of frames.
 */
public class AviWriterStandard implements IAviWriter {

	private static final String FRAME_ID = "00db";
	private static final int AVIF_HASINDEX = 0x10;
	private static final int AVIIF_KEYFRAME = 0x10;
	private static final int HEADER_SIZE = 224;
	private static final int PALETTE_SIZE = 1024;

	private final int width;
	private final int height;
	private final double fps;
	private final boolean color;
	/** bytes per frame as handed in */
	private final int payloadSize;
	private final int rowSize;
	/** bytes per frame as stored, rows padded */
	private final int frameSize;

	private BufferedRandomAccessOutputStream out;
	private boolean ownStream;
	private long headerStart;
	private int frames;

	public AviWriterStandard(int width, int height, double fps, boolean color) {
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.color = color;
		rowSize = width * (color ? 3 : 1);
		payloadSize = rowSize * height;
		frameSize = ((rowSize + 3) & ~3) * height;
	}

	/**
	 * Writes the header for frameCount frames at the stream's position; the frames follow.
	 */
	public AviWriterStandard(BufferedRandomAccessOutputStream out, int frameCount, int width, int height, double fps,
			boolean color) throws IOException {
		this(width, height, fps, color);
		this.out = out;
		writeHeader(frameCount);
	}

	public void setCompression(String compression) throws FormatException {
		if (!"Uncompressed".equals(compression)) {
			throw new FormatException("Unsupported AVI compression: " + compression);
		}
	}

	public void setId(String id) throws FormatException, IOException {
		new File(id).delete();
		out = new BufferedRandomAccessOutputStream(id);
		ownStream = true;
		writeHeader(0);
	}

	@Override
	public void saveFrame(byte[] data) throws IOException, InvalidDataException {
		if (data.length != payloadSize) {
			throw new InvalidDataException(String.format("Invalid data: width/height %dx%d doesnt match data size of %d",
					width, height, data.length));
		}
		out.write(buffer(8).put(fourCC(FRAME_ID)).putInt(frameSize).array());
		if (frameSize == payloadSize) {
			out.write(data);
		} else {
			byte[] padding = new byte[frameSize / height - rowSize];
			for (int y = 0; y < height; y++) {
				out.write(data, y * rowSize, rowSize);
				out.write(padding);
			}
		}
		frames++;
	}

	/**
	 * Writes the index after the last frame and the frame count into the header. A file opened by
	 * setId is closed.
	 */
	@Override
	public void finish() throws IOException {
		finish(frames, out.getFilePointer());
		if (ownStream) {
			close();
		}
	}

	/**
	 * Ends the file as holding frameCount frames, the frame data ending at dataEnd.
	 */
	public void finish(int frameCount, long dataEnd) throws IOException {
		out.seek(dataEnd);
		ByteBuffer index = buffer(8 + 16 * frameCount).put(fourCC("idx1")).putInt(16 * frameCount);
		for (int i = 0; i < frameCount; i++) {
			// offsets count from the "movi" list type
			index.put(fourCC(FRAME_ID)).putInt(AVIIF_KEYFRAME).putInt(4 + i * (8 + frameSize)).putInt(frameSize);
		}
		out.write(index.array());
		long end = out.getFilePointer();

		long moviList = headerStart + HEADER_SIZE + (color ? 0 : PALETTE_SIZE) - 12;
		patch(headerStart + 4, end - headerStart - 8);
		patch(headerStart + 48, frameCount);
		patch(headerStart + 140, frameCount);
		patch(moviList + 4, dataEnd - moviList - 8);
		out.seek(end);
	}

	public void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}

	private void patch(long pos, long value) throws IOException {
		out.seek(pos);
		out.write(buffer(4).putInt((int) value).array());
	}

	private void writeHeader(int frameCount) throws IOException {
		headerStart = out.getFilePointer();
		int palette = color ? 0 : PALETTE_SIZE;
		int microSecPerFrame = fps > 0 ? (int) Math.round(1000000 / fps) : 0;
		ByteBuffer b = buffer(HEADER_SIZE + palette);
		b.put(fourCC("RIFF")).putInt(0).put(fourCC("AVI "));
		b.put(fourCC("LIST")).putInt(192 + palette).put(fourCC("hdrl"));
		// main header
		b.put(fourCC("avih")).putInt(56);
		b.putInt(microSecPerFrame).putInt((int) Math.min(Integer.MAX_VALUE, frameSize * fps)).putInt(0);
		b.putInt(AVIF_HASINDEX).putInt(frameCount).putInt(0).putInt(1).putInt(frameSize);
		b.putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
		b.put(fourCC("LIST")).putInt(116 + palette).put(fourCC("strl"));
		// stream header: the rate in thousandths of a frame per second
		b.put(fourCC("strh")).putInt(56);
		b.put(fourCC("vids")).put(fourCC("DIB ")).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0);
		b.putInt(1000).putInt((int) Math.round(fps * 1000)).putInt(0).putInt(frameCount).putInt(frameSize);
		b.putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
		// stream format: BITMAPINFOHEADER, bottom-up rows, grey palette for 8 bits
		b.put(fourCC("strf")).putInt(40 + palette);
		b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) (color ? 24 : 8));
		b.putInt(0).putInt(frameSize).putInt(0).putInt(0).putInt(color ? 0 : 256).putInt(0);
		for (int i = 0; i < palette / 4; i++) {
			b.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
		}
		b.put(fourCC("LIST")).putInt(4).put(fourCC("movi"));
		out.write(b.array());
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] fourCC(String id) {
		return id.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}
}
