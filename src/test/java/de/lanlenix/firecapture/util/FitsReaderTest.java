/*
 * Round-trips a frame through FITS: it builds a two-byte frame the size of the current capture
 * size and cuts an ROI into a short array with convertToFitsShort. It writes that as a FITS HDU
 * and reads it back with FitsReader, as 16 and 8 bits. The static scales and the profile's
 * mirroring are shared state, so they are changed inside try and restored in finally.
 */
package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.util.BufferedDataOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FitsReaderTest {

	private static int raw(int x, int y) {
		// Values from 0 to 4095 shifted up by 4 bits; e.g. (1,1) gives 138 * 16 = 2208.
		return ((x * 37 + y * 101) % 4096) * 16;
	}

	@Test
	void fitsFromTheConverterReadsBackAsTheFrame(@TempDir Path dir) throws Exception {
		short scale12 = SystemSettings.SCALE_12BIT;
		int scale16 = SystemSettings.SCALE_16BIT;
		CaptureProfile profile = SystemSettings.getCurrent().getCurrentProfile();
		boolean mirrored = profile.isMirroredFITS();
		try {
			// a camera delivering 12 bits in the top of 16
			SystemSettings.SCALE_12BIT = 16;
			SystemSettings.SCALE_16BIT = 256;
			// With mirroring on, the pixel positions checked below would not hold.
			profile.setMirroredFITS(false);
			Rectangle size = SystemSettings.getCurrent().getCurrentSize();
			byte[] frame = new byte[size.width * size.height * 2];
			for (int y = 0; y < size.height; y++)
				for (int x = 0; x < size.width; x++) {
					// Low byte first.
					frame[(y * size.width + x) * 2] = (byte) raw(x, y);
					frame[(y * size.width + x) * 2 + 1] = (byte) (raw(x, y) >> 8);
				}
			// The ROI reaches x 36 and y 30, so the current size must be at least 37 by 31.
			Rectangle roi = new Rectangle(5, 7, 32, 24);
			short[][] fits = ImageUtil.convertToFitsShort(frame, new short[roi.height][roi.width], roi);
			// FITS rows count from the bottom
			assertEquals(raw(roi.x, roi.y) / 16, fits[roi.height - 1][0]);

			// written as FITSDataConverter writes a frame
			File file = dir.resolve("frame.fit").toFile();
			BasicHDU<?> h = Fits.makeHDU(fits);
			h.addValue("ROWORDER", "BOTTOM-UP", "");
			try (BufferedDataOutputStream out = new BufferedDataOutputStream(new FileOutputStream(file))) {
				h.write(out);
			}

			FitsReader reader = FitsReader.openFITS(file);
			assertEquals(roi.width, reader.getWidth());
			assertEquals(roi.height, reader.getHeight());
			// 16 bits must give back the raw value; 8 bits give raw / 256, e.g. 2208 gives 8.
			byte[] bytes16 = reader.getBytes(true);
			byte[] bytes8 = reader.getBytes(false);
			for (int y = 0; y < roi.height; y++)
				for (int x = 0; x < roi.width; x++) {
					int i = y * roi.width + x;
					int expected = raw(roi.x + x, roi.y + y);
					assertEquals(expected, ImageUtil.byteToInt(bytes16, i * 2), "pixel " + x + "," + y);
					assertEquals(expected / 256, bytes8[i] & 0xff, "8-bit pixel " + x + "," + y);
				}
		} finally {
			// Restored even when an assertion fails, since other tests read these statics.
			SystemSettings.SCALE_12BIT = scale12;
			SystemSettings.SCALE_16BIT = scale16;
			profile.setMirroredFITS(mirrored);
		}
	}
}
