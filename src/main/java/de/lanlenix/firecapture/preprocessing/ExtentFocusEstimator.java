/*
 * Scores focus by counting pixels above the processor's threshold and dividing the frame's payload
 * size by that count, so fewer bright pixels give a higher score; computeFocus hands each score to
 * the base class through addValue.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.util.ImageUtil;

public class ExtentFocusEstimator
		extends AbstractFocusHelper
		implements IFocusHelper {
	
	private int count = 0;
		
	@Override
	public void computeFocus(ImageData data) {
		addValue(getFocusValue(data));
	}
	
	public double getFocusValue(ImageData data) {
		// Each frame counts from 1, so the division below never divides by zero.
		count = 1;
		if (settings.useColor()) {
			int[] values = ImageUtil.convertToShort(data.rgbPixels);
			for (int i = 0; i < values.length; i++) {
				if (values[i] > settings.getProcessor().getThreshold())
					++count;
			}
		} else if (settings.isMono16()) {
			// Mono16 frames carry two bytes per pixel, so the index steps by two and byteToInt
			// reads one value per pixel.
			for (int i = 0; i < data.bytePixels.length; i+=2) {
				if (ImageUtil.byteToInt(data.bytePixels, i) > settings.getProcessor().getThreshold())
					++count;
			}
		} else {
			for (int i = 0; i < data.bytePixels.length; i++) {
				if ((data.bytePixels[i] & 0xff) > settings.getProcessor().getThreshold())
					++count;
			}
		}
		return data.getPayloadSize()/count;
	}
}
