package loci.formats.out;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import loci.formats.FormatException;
import loci.formats.meta.IMetadata;

/**
 * Common part of the stand-ins for the Bio-Formats writers (not served): one plane per file, handed
 * on to javax.imageio. Raw planes given to saveBytes are read as the metadata describes them:
 * uint8 or uint16 grey (byte order as set), or uint8 RGB interleaved.
 */
abstract class ImageIOWriter {

	private final String format;
	private IMetadata meta;
	private String id;

	ImageIOWriter(String format) {
		this.format = format;
	}

	public void setMetadataRetrieve(IMetadata meta) {
		this.meta = meta;
	}

	public void setId(String id) throws FormatException, IOException {
		this.id = id;
	}

	public void saveBytes(byte[] bytes, boolean last) throws FormatException, IOException {
		saveImage(toImage(bytes), last);
	}

	public void saveImage(BufferedImage image, boolean last) throws FormatException, IOException {
		if (id == null)
			throw new FormatException("No output file set");
		if (!ImageIO.write(prepare(image), format, new File(id)))
			throw new FormatException("No " + format + " writer for image type " + image.getType());
	}

	public void close() throws IOException {
		id = null;
	}

	/**
	 * Turns the image into one the format can hold.
	 */
	protected BufferedImage prepare(BufferedImage image) {
		return image;
	}

	private BufferedImage toImage(byte[] bytes) throws FormatException {
		if (meta == null)
			throw new FormatException("No metadata set");
		int w = meta.getSizeX();
		int h = meta.getSizeY();
		boolean uint16 = "uint16".equals(meta.getPixelType());
		BufferedImage image;
		if (meta.getSizeC() == 1 && !uint16) {
			image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			image.getRaster().setDataElements(0, 0, w, h, bytes);
		} else if (meta.getSizeC() == 1) {
			short[] shorts = new short[w * h];
			ByteBuffer.wrap(bytes).order(meta.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
					.asShortBuffer().get(shorts);
			image = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
			image.getRaster().setDataElements(0, 0, w, h, shorts);
		} else if (meta.getSizeC() == 3 && !uint16) {
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int[] rgb = new int[w * h];
			for (int i = 0; i < rgb.length; i++)
				rgb[i] = (bytes[3 * i] & 0xff) << 16 | (bytes[3 * i + 1] & 0xff) << 8 | (bytes[3 * i + 2] & 0xff);
			image.setRGB(0, 0, w, h, rgb, 0, w);
		} else {
			throw new FormatException("Unsupported pixels: " + meta.getPixelType() + " x " + meta.getSizeC());
		}
		return image;
	}
}
