/*
 * Writes each 16-bit mono frame as a TIFF through ImageJ, either to its own file or as an entry in
 * a zip stream. init builds one ShortProcessor and ImagePlus sized to the capture, and every frame
 * reuses them by swapping in its pixel array before encoding, so init must run before writeData.
 */
package de.lanlenix.firecapture.capture;

import ij.ImagePlus;
import ij.LookUpTable;
import ij.Prefs;
import ij.io.TiffEncoder;
import ij.process.ShortProcessor;

import java.awt.image.ColorModel;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public class TIFDataConverter extends DataConverter implements IDataConverter {

	private ShortProcessor proc;
	private ImagePlus ip;
	/**
	 * Grayscale lookup table, not inverted, shared by all instances.
	 */
	private static final ColorModel CM = LookUpTable.createGrayscaleColorModel(false);

	public TIFDataConverter(boolean zipData) {
		super(zipData);
	}

	@Override
	public void init(Capture capture) throws FileNotFoundException {
		super.init(capture);

		// The placeholder array has width*height entries; each frame's short array must match that
		// size.
		proc = new ShortProcessor(capture.dimensions.width, capture.dimensions.height,
				new short[capture.dimensions.width * capture.dimensions.height], CM);

		ip = new ImagePlus("", proc);
	}

	@Override
	public void writeData(Work work) throws IOException {
		proc.setPixels(work.getDataShorts());
		ip.setProcessor(work.getFilename(), proc);

		if (zipData)
			putNextZipEntry(work.getFilename());

		// Sets ImageJ's global byte-order preference to big-endian before the encoder reads the
		// file info.
		Prefs.intelByteOrder = false;

		TiffEncoder te = new TiffEncoder(ip.getFileInfo());

		if (zipData) {
			te.write(getOut());
			// out is the base class's zip-side stream; flushing pushes this entry's bytes through
			// before the next entry.
			out.flush();
		} else {
			// Without zip, each frame goes to the file named by its Work, and finally closes the
			// file even if encoding fails.
			BufferedOutputStream bfo = new BufferedOutputStream(new FileOutputStream(work.getFilename()));
			try {
				te.write(bfo);
			} finally {
				bfo.close();
			}
		}

		worker.workFinished(work);
	}

	@Override
	protected OutputStream getOutStream(ZipOutputStream zip) {
		// Zip entries are written through a buffered data stream wrapped around the zip stream.
		return new DataOutputStream(new BufferedOutputStream(zip));
	}

}
