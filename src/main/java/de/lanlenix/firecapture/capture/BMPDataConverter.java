/*
 * Saves each frame as a bitmap, either as an entry in a zip stream or as its own file. One
 * BmpWriter is used, sized in init from the capture dimensions.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.BmpWriter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public class BMPDataConverter extends DataConverter implements IDataConverter {
	private static final String BMP = ".bmp";

	private BmpWriter writer;

	public BMPDataConverter(boolean zipData) {
		super(zipData);
	}

	public void init(Capture cap) throws FileNotFoundException {
		super.init(cap);
		// init must run before writeData, because the writer is built here from the colour setting
		// and the frame size.
		writer = new BmpWriter(SystemSettings.getCurrent().useColorData(), cap.dimensions.width, cap.dimensions.height);
	}

	public void writeData(Work data) throws IOException {
		if (zipData) {
			putNextZipEntry(data.getFilename());
			writer.saveBitmap(data.getDataBytes(), out);
			// Flushing pushes buffered bytes into the current zip entry before the next entry is
			// opened.
			out.flush();
		} else {
			writer.saveBitmap(data.getDataBytes(), data.getFilename());
		}
		worker.workFinished(data);
	}

	protected OutputStream getOutStream(ZipOutputStream zip) {
		return new DataOutputStream(new BufferedOutputStream(zip));
	}
	
	public String getFileExtension() {
		// Zipped output uses the base class extension instead of .bmp.
		return zipData ? super.getFileExtension() : BMP;
	}

}
