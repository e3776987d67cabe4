package de.lanlenix.firecapture.preprocessing;

import blobDetection.BlobDetection;

import java.awt.Rectangle;

public interface IQualityEstimator extends IFilter
{
	// get quality box depending on the alignment box or the moved box
	public Rectangle getQualityBox(BlobDetection blob);

	// get current quality box
	public Rectangle getQualityBox();

	// set new quality box
	public void setQualityBox(Rectangle rect);

	// move box by delta x/y
	public Rectangle moveBox(int deltaX, int deltaY);

	/**
	 * Selects whether the quality box is the alignment (blob) box or a separately moved box.
	 */
	public void useAlignmentBox(boolean useAlignment);

	public boolean useAlignmentBox();

}
