package loci.formats.out;

import java.awt.image.BufferedImage;

/**
 * Stand-in for Bio-Formats' loci.formats.out.JPEGWriter (not served): writes the image as JPEG
 * through javax.imageio.
 */
public class JPEGWriter extends ImageIOWriter {

	public JPEGWriter() {
		super("jpeg");
	}

	/**
	 * JPEG holds grey or RGB without alpha.
	 */
	@Override
	protected BufferedImage prepare(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_BYTE_GRAY || image.getType() == BufferedImage.TYPE_INT_RGB
				|| image.getType() == BufferedImage.TYPE_3BYTE_BGR)
			return image;
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		rgb.getGraphics().drawImage(image, 0, 0, null);
		return rgb;
	}
}
