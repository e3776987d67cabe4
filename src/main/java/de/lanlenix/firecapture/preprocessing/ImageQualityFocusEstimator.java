/*
 * Scores focus by JPEG-compressing the current sub-image of each frame into a temporary file and
 * adding the file's byte length as the value. Colour frames pass their int pixels directly, mono
 * byte pixels are converted first, and every compute call rebinds the writer, saves, closes and
 * then deletes the file.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import loci.formats.out.JPEGWriter;

public class ImageQualityFocusEstimator
		extends AbstractFocusHelper
		implements IFocusHelper {

	private static final String TEMP_FILE = "temp.jpg";

	private JPEGWriter writer;
	
	public ImageQualityFocusEstimator() {
		initWriter();
	}
	
	private void initWriter() {
		writer = new JPEGWriter();
		try {
			writer.setId(TEMP_FILE);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void computeFocus(ImageData data) {
		if (settings.useColor())
			compute(data.rgbPixels);
		else
			compute(ImageUtil.convertToInt(data.bytePixels));
	}

	// The size of the JPEG-compressed sub image serves as the focus value
	private void compute(int[] rgbPixels) {
		try {
			// The writer is closed after every save, so it must be bound to the file again here
			// even though the constructor already did so.
			writer.setId(TEMP_FILE);
			writer.saveImage(createSubImage(rgbPixels, settings.getCurrentSize()), true);
			writer.close();
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		File temp = new File(TEMP_FILE);
		// Only reached after a successful write, so File.length is the compressed size.
		addValue(temp.length());
		temp.delete();
	}
	
	protected BufferedImage createSubImage(int[] rgbPixels, Rectangle box) {
		return ImageUtil.createRGBSubImage(rgbPixels, box, GuiUtil.width());		
	}

}
