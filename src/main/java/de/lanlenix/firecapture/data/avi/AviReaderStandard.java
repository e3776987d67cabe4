package de.lanlenix.firecapture.data.avi;

import java.awt.image.BufferedImage;
import java.io.IOException;

import loci.formats.FormatException;

/**
 * Frame access to an uncompressed AVI by index counted from 0, read through AVI_Reader. Colour
 * frames come as three bytes per pixel (blue, green, red).
 */
public class AviReaderStandard {

	/** the file opened by setId, null until one opened */
	protected String currentId;
	private AVI_Reader reader;

	public void setId(String id) throws FormatException, IOException {
		AVI_Reader aviReader = new AVI_Reader();
		aviReader.openAVI(id);
		reader = aviReader;
		currentId = id;
	}

	public int getImageCount() {
		return reader.getTotalFrames();
	}

	public byte[] openBytes(int no) throws FormatException, IOException {
		return reader.getBytes(no + 1);
	}

	public BufferedImage openImage(int no) throws FormatException, IOException {
		return reader.getImage(no + 1);
	}

	public int getRGBChannelCount() {
		return reader.getBitCount() > 8 ? 3 : 1;
	}

	public int getSizeX() {
		return reader.getWidth();
	}

	public int getSizeY() {
		return reader.getHeight();
	}
}
