/*
 * A writer that takes each frame as raw bytes through saveFrame and completes the output with
 * finish.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.capture.InvalidDataException;

import java.io.IOException;

import loci.formats.FormatException;

public interface IAviWriter {

	public void finish() throws IOException;

	void saveFrame(byte[] data) throws FormatException, IOException, InvalidDataException;
}
