package de.lanlenix.firecapture.data.avi;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads uncompressed AVI files (8-bit and 24-bit DIB frames), including the RIFF AVIX parts of
 * large files. Frames are counted from 1. Frame bytes come in image order, top row first, one or
 * three (blue, green, red) bytes per pixel without row padding. The size fields are public, so a
 * caller can read the frames with another size than the header gives.
 */
public class AVI_Reader {

	/** width from the main header */
	public int dwWidth;
	public int biWidth;
	public int biHeight;
	/** pixels per stored row, before the padding to 4 bytes */
	public int scanLineSize;
	/** per frame: file position of its data and its size in bytes */
	public List<long[]> frameInfos = new ArrayList<long[]>();

	private String filePath;
	private int bitCount;
	private int compression;
	private boolean topDown;
	private int totalFrames;
	private int microSecPerFrame;
	private int scale;
	private int rate;
	private int streams;
	private int videoStream = -1;
	private boolean videoFormat;
	private int counter;

	public void openAndReadHeader(String path) throws IOException {
		read(path, true);
	}

	/**
	 * Reads the header and finds every frame of the video stream.
	 */
	public void openAVI(String path) throws IOException {
		read(path, false);
		if (compression != 0 || (bitCount != 8 && bitCount != 24)) {
			throw new IOException(String.format("Unsupported AVI format: compression %d, %d bits per pixel", compression,
					bitCount));
		}
	}

	private void read(String path, boolean headerOnly) throws IOException {
		filePath = path;
		frameInfos = new ArrayList<long[]>();
		streams = 0;
		videoStream = -1;
		try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
			if (!"RIFF".equals(readFourCC(raf))) {
				throw new IOException("Not an AVI file: " + path);
			}
			readChunks(raf, 0, raf.length(), headerOnly);
		}
		if (videoStream < 0) {
			throw new IOException("No video stream in " + path);
		}
		topDown = biHeight < 0;
		biHeight = Math.abs(biHeight);
		scanLineSize = biWidth;
	}

	/**
	 * Walks the chunks between start and end. Returns false when the frames start and only the
	 * header is wanted.
	 */
	private boolean readChunks(RandomAccessFile raf, long start, long end, boolean headerOnly) throws IOException {
		long pos = start;
		while (pos + 8 <= end) {
			raf.seek(pos);
			String id = readFourCC(raf);
			long size = readInt(raf) & 0xffffffffL;
			long data = pos + 8;
			if (id.equals("RIFF") || id.equals("LIST")) {
				String type = readFourCC(raf);
				if (type.equals("movi") && headerOnly) {
					return false;
				}
				if (type.equals("strl")) {
					streams++;
				}
				if (type.equals("AVI ") || type.equals("AVIX") || type.equals("hdrl") || type.equals("strl")
						|| type.equals("movi") || type.equals("rec ")) {
					if (!readChunks(raf, data + 4, Math.min(data + size, end), headerOnly)) {
						return false;
					}
				}
			} else if (id.equals("avih")) {
				microSecPerFrame = readInt(raf);
				raf.skipBytes(12);
				totalFrames = readInt(raf);
				raf.skipBytes(12);
				dwWidth = readInt(raf);
			} else if (id.equals("strh")) {
				videoFormat = readFourCC(raf).equals("vids") && videoStream < 0;
				if (videoFormat) {
					videoStream = streams - 1;
					raf.skipBytes(16);
					scale = readInt(raf);
					rate = readInt(raf);
				}
			} else if (id.equals("strf") && videoFormat) {
				videoFormat = false;
				raf.skipBytes(4);
				biWidth = readInt(raf);
				biHeight = readInt(raf);
				raf.skipBytes(2);
				bitCount = readShort(raf);
				compression = readInt(raf);
			} else if (id.length() == 4 && (id.endsWith("db") || id.endsWith("dc"))
					&& id.startsWith(String.format("%02d", videoStream))) {
				if (data + size > raf.length()) {
					// truncated file: the frames before are kept
					return false;
				}
				frameInfos.add(new long[] { data, size });
			}
			pos = data + size + (size & 1);
		}
		return true;
	}

	private static String readFourCC(RandomAccessFile raf) throws IOException {
		byte[] b = new byte[4];
		raf.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	private static int readInt(RandomAccessFile raf) throws IOException {
		return Integer.reverseBytes(raf.readInt());
	}

	private static int readShort(RandomAccessFile raf) throws IOException {
		return Short.reverseBytes(raf.readShort()) & 0xffff;
	}

	/**
	 * Frame number counted from 1. Frames whose data ends early are filled with black.
	 */
	public byte[] getBytes(int frame) {
		long[] info = frameInfos.get(frame - 1);
		int bytesPerPixel = bitCount > 8 ? 3 : 1;
		int rowSize = biWidth * bytesPerPixel;
		int stride = (scanLineSize * bytesPerPixel + 3) & ~3;
		byte[] result = new byte[rowSize * biHeight];
		try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
			byte[] stored = new byte[(int) Math.min(info[1], raf.length() - info[0])];
			raf.seek(info[0]);
			raf.readFully(stored);
			// DIB rows are stored bottom-up unless the height is negative
			for (int y = 0; y < biHeight && y * stride + rowSize <= stored.length; y++) {
				System.arraycopy(stored, y * stride, result, (topDown ? y : biHeight - 1 - y) * rowSize, rowSize);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return result;
	}

	public byte[] getBytes() {
		return getBytes(counter);
	}

	public BufferedImage getImage(int frame) {
		BufferedImage image = new BufferedImage(biWidth, biHeight,
				bitCount > 8 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
		byte[] bytes = getBytes(frame);
		System.arraycopy(bytes, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, bytes.length);
		return image;
	}

	public void next() {
		if (counter < getTotalFrames()) {
			counter++;
		}
	}

	public void previous() {
		if (counter > 1) {
			counter--;
		}
	}

	public byte[] nextBytes() {
		next();
		return getBytes();
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public int getTotalFrames() {
		return frameInfos.size();
	}

	/**
	 * False when the file holds fewer frames than its header counts.
	 */
	public boolean allFramesRead() {
		return frameInfos.size() >= totalFrames;
	}

	public int getWidth() {
		return biWidth;
	}

	public int getHeight() {
		return biHeight;
	}

	public int getBitCount() {
		return bitCount;
	}

	/**
	 * Frames per second, rounded.
	 */
	public int getStreamRate() {
		if (scale > 0) {
			return (int) Math.round((double) rate / scale);
		}
		return microSecPerFrame > 0 ? (int) Math.round(1000000.0 / microSecPerFrame) : 0;
	}

	public String getFilePath() {
		return filePath;
	}
}
