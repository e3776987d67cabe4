/*
 * Describes a capture format: binning, maximum-size and 16-bit flags plus a region of interest,
 * which the constructor copies.
 */
package de.lanlenix.firecapture.image;

import java.awt.Rectangle;

public class ImageInfo {


	public boolean binning = false;
	public boolean maxSize = false;
	public boolean use16bit = false;
	
	public Rectangle roi;							
	
	public ImageInfo(boolean binning, boolean maxSize, boolean use16bit, Rectangle roi) {
		this.binning = binning;
		this.maxSize = maxSize;
		this.use16bit = use16bit;
		this.roi = new Rectangle(roi);		
	}
	
	
	public ImageInfo copy() {
		return new ImageInfo(binning, maxSize, use16bit, new Rectangle(roi));
	}
	
	
	public boolean isValid() {
		// A region is valid only with positive width and height.
		return (roi != null) && (roi.width > 0 && roi.height > 0);
	}
}
