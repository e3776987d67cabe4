/*
 * Writes each frame as its own TIFF through the Bio-Formats TiffWriter. Every call builds fresh
 * OME metadata describing one little-endian uint16 plane of the converter's width and height,
 * opens a writer on the frame's file name, saves the raw bytes and closes the writer.
 */
package de.lanlenix.firecapture.capture;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

import loci.formats.FormatException;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;
import loci.formats.out.TiffWriter;

public class TIFFDataConverter extends DataConverter implements IDataConverter {

	private IMetadata createMeta() {
		IMetadata meta = MetadataTools.createOMEXMLMetadata();

		meta.createRoot();
		// Metadata index arguments 0, 0 refer to the single image and pixel set described.
		meta.setPixelsBigEndian(Boolean.FALSE, 0, 0);
		meta.setPixelsDimensionOrder("XYZCT", 0, 0);
		meta.setPixelsPixelType("uint16", 0, 0);
		meta.setPixelsSizeX(width, 0, 0);
		meta.setPixelsSizeY(height, 0, 0);
		meta.setPixelsSizeZ(1, 0, 0);
		meta.setPixelsSizeC(1, 0, 0);
		meta.setPixelsSizeT(1, 0, 0);

		meta.setLogicalChannelSamplesPerPixel(1, 0, 0);
		return meta;
	}

	public TIFFDataConverter(boolean zipData) {
		// The zipData argument is ignored; output is always unzipped files.
		super(false);
	}

	@Override
	public String getFileExtension() {
		return ".TIF";
	}

	@Override
	public void writeData(Work work) throws FormatException, IOException {

		// A new writer for each frame, closed in finally so the file is released even if saving
		// fails.
		TiffWriter writer = new TiffWriter();
		writer.setMetadataRetrieve(createMeta());

		try {
			writer.setId(work.getFilename());
			// true marks this plane as the last, and only, one in the file.
			writer.saveBytes(work.getDataBytes(), true);
		} finally {
			writer.close();
		}
		worker.workFinished(work);
	}

	@Override
	protected OutputStream getOutStream(ZipOutputStream zip) {
		return null;
	}

}
