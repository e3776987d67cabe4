package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;

import ij.process.ByteProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;

/**
 * Shows mono16 frames by converting them to an 8-bit gray image and then running the normal resize
 * on that image.
 */
public class Convert16BitImageOp extends ResizeImageOp {
	
	private SystemSettings settings = SystemSettings.getCurrent();
	private BufferedImage destImg;
	private byte[] srcPixels;
	private byte[] destPixels;

	public Convert16BitImageOp(ImageData imgData) {
		ByteProcessor proc = new ByteProcessor(
				new BufferedImage(imgData.box.width, imgData.box.height, BufferedImage.TYPE_BYTE_GRAY));
		// Built once at the source box size. destPixels is the backing array of this image's
		// raster, so writing to destPixels changes destImg.
		destImg = (BufferedImage) proc.createImage();
		
		srcPixels = imgData.bytePixels;
		destPixels = ((DataBufferByte) destImg.getRaster().getDataBuffer()).getData();
	}
	
	/**
	 * return same buffered image. We must use the 8 bit buffered image
	 * instead of the original 16 bit image.
	 */
	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
		return destImg;
	}
	
	/**
	 * Convert 16 bit source pixel array to 8 bit destination
	 * BufferedImage and loop through resize filter
	 */
	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dest) {
		// When the camera is not in mono16 mode, this is only the plain resize of src.
		if (!settings.isMono16())
			return super.filter(src, dest);
		
		// Overwrites the same 8-bit buffer on every call, then scales that reused image.
		settings.getProcessor().convertMono16To8Bit(srcPixels, destPixels);
		return scale(destImg);
	}
	
	public byte[] getDestPixels() {
		return destPixels;
	}
}
