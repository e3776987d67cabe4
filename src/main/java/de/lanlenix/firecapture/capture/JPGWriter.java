/*
 * Saves single frames as JPEG through the Bio-Formats JPEGWriter and logs failures instead of
 * throwing them. main is a standalone check that reads one JPEG from disk and writes it again,
 * asking the ImageIO JPEG writer for the compression type "JPEG-LS".
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import loci.formats.out.JPEGWriter;

public class JPGWriter {

	public static void saveJPG(String filename, byte[] bytePixels, Rectangle box) {

		String fileName = filename;

		// The check is case-sensitive: "frame" becomes "frame.jpg", and "frame.JPG" becomes
		// "frame.JPG.jpg".
		if (!fileName.endsWith(".jpg"))
			fileName += ".jpg";

		JPEGWriter jpg = new JPEGWriter();
		try {
			jpg.setId(fileName);
			jpg.saveImage(ImageUtil.createImage(bytePixels, box), true);
		} catch (Throwable e) {
			Log.logError("Could not write JPG file", e);
		} finally {
			// close is tried even after a failed save, and its own failure is logged too.
			try {
				jpg.close();
			} catch (Throwable e) {
				Log.logError("Could not write JPG file", e);
			}
		}
	}

	public static void main(String[] args) throws IOException {

		final File bmpFile = new File("D:\\Moon_060925_0003.jpg");
		final BufferedImage image = ImageIO.read(bmpFile);

		final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		final ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType("JPEG-LS");

		writer.setOutput(ImageIO.createImageOutputStream(new File("D:\\Moon_060925_0003_ls.jpg")));
		writer.write(null, new IIOImage(image, null, null), param);
	}
}
