/*
 * Compressed form of the SER converter: only the writer factory and the extension differ, and
 * frame writing and finishing are inherited.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.data.ser.gzip.SERWriterGZIP;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.io.IOException;

import loci.formats.FormatException;

public class SERDataConverterGZIP extends SERDataConverter {

	public static final String SER_GZ = ".ser.gz";

	@Override
	protected SERWriterGZIP createSerWriter() throws FormatException, IOException {
		return new SERWriterGZIP(getFilename(), new Rectangle(width, height),
				SystemSettings.getCurrent().isMono16());
	}

	@Override
	public String getFileExtension() {
		return SER_GZ;
	}

}
