/*
 * Describes a frame source by its size, frame count, colour and pixel depth, and offers per-frame
 * raw bytes or ImageJ images plus a settable read position.
 */
package de.lanlenix.firecapture.data;

import ij.ImagePlus;

import java.awt.Rectangle;
import java.io.IOException;

public interface IFrameReader {

	Rectangle getSize();

	byte[] getBytes(int frameNr) throws IOException;

	ImagePlus getIP(int frameNr);

	int getFrameCount();

	boolean isColor();

	int getPixelDepth();

	void setCounter(int i);
}
