/*
 * Scores focus as Integer.MAX_VALUE divided by the sum of the image's minimum and maximum
 * diameters, so smaller diameters score higher; computeFocus passes each score to addValue.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.util.ImageUtil;

public class FocalLengthFocusEstimator
		extends AbstractFocusHelper
		implements IFocusHelper {
			
	public FocalLengthFocusEstimator() {
		
	}
	
	@Override
	public void computeFocus(ImageData data) {
		addValue(getFocusValue(data));
	}
	
	public float getFocusValue(ImageData data) {
		return (float) Integer.MAX_VALUE/((ImageUtil.getMinDiameter(data)+ImageUtil.getMaxDiameter(data)));
	}	
}
