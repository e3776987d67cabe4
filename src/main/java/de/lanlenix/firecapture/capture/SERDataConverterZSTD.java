/*
 * Swaps in a ZSTD SER writer for the base SER converter and reports the matching compressed file
 * extension.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.data.ser.zst.SERWriterZSTD;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.io.IOException;

import loci.formats.FormatException;

public class SERDataConverterZSTD extends SERDataConverter {

	public static final String SER_ZST = ".ser.zst";

	@Override
	protected SERWriterZSTD createSerWriter() throws FormatException, IOException {
		// Bounds span the converter's width and height from the origin; mono16 is read from
		// current settings each time a writer is made.
		return new SERWriterZSTD(getFilename(), new Rectangle(width, height),
				SystemSettings.getCurrent().isMono16());
	}

	@Override
	public String getFileExtension() {
		return SER_ZST;
	}

}
