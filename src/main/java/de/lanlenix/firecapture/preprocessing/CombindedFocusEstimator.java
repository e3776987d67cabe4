/*
 * Scores each frame as the sum of the extent and focal-length estimates, so the base class
 * averages this combined score over its configured runs.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.image.ImageData;

public class CombindedFocusEstimator extends AbstractFocusHelper implements IFocusHelper {

	private ExtentFocusEstimator extentEstimator = new ExtentFocusEstimator();
	private FocalLengthFocusEstimator focusLengthEstimator = new FocalLengthFocusEstimator();
	
	@Override
	public void computeFocus(ImageData imgData) {
		addValue(extentEstimator.getFocusValue(imgData) + focusLengthEstimator.getFocusValue(imgData));
	}
}
