package de.lanlenix.firecapture.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JComponent;

/**
 * Pictures of what a component shows, written as JPEG.
 */
public class ScreenImage {

	/**
	 * Paints the component into a new image of its size. A component that was never laid out
	 * is sized to its preferred size first.
	 */
	public static BufferedImage createImage(JComponent component) {
		Dimension d = component.getSize();
		if (d.width <= 0 || d.height <= 0) {
			d = component.getPreferredSize();
			component.setSize(d);
			component.doLayout();
		}
		BufferedImage img = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		component.paint(g);
		g.dispose();
		return img;
	}

	/**
	 * Writes the image as JPEG with the given quality (0..1).
	 */
	public static void writeJPEGImage(BufferedImage img, String filename, float quality) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		File file = new File(filename);
		file.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		try {
			writer.setOutput(out);
			writer.write(null, new IIOImage(img, null, null), param);
		} finally {
			out.close();
			writer.dispose();
		}
	}
}
