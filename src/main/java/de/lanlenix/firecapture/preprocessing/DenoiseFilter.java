/*
 * Wraps Susan smoothing as a preprocessing filter for 8-bit frames. It has no settings to adjust
 * and never rejects a frame. Colour frames are only marked done and are not changed.
 */
package de.lanlenix.firecapture.preprocessing;

import blobDetection.BlobDetection;

import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Rectangle;

import susan.SusanFilter3D;

/*
 * Denoising using Susan algorithm
 */
public class DenoiseFilter extends AbstractFilter
{
	private final String name;

	public DenoiseFilter()
	{
		this.name = "Denoise";
	}

	@Override
	public void compute(byte[] raw_pixels, BlobDetection edgeDetector)
	{
		// Width and height come from GuiUtil and not from the edge detector, so the byte array
		// must match the current image size.
		SusanFilter3D.smoothing3d(true, raw_pixels, 1F, 20, GuiUtil.width(), GuiUtil.height(), 1, true);
		done();
	}

	@Override
	public void compute(int[] raw_pixels, BlobDetection edgeDetector)
	{
		// Int (colour) frames are not smoothed, which matches supportsColor returning false.
		done();
	}

	@Override
	public int getInitialPercentage()
	{
		return 0;
	}

	public String getName()
	{
		return name;
	}

	public Rectangle getQualityBox()
	{
		return null;
	}

	@Override
	public void imageSizeChanged()
	{
		// reset is empty, so a size change leaves nothing to rebuild.
		reset();
	}

	@Override
	public boolean supportsColor()
	{
		return  false;
	}
	
	public boolean passed()
	{
		// Every frame passes, so this filter only alters pixels and never drops a frame.
		return true;
	}

	@Override
	public void reset() {};

	@Override
	public void setPercentage(int value) {};

	@Override
	public String toString()
	{
		return getName();
	}

	@Override
	public int getCurrentValue()
	{
		return 0;
	}

	@Override
	public int getMaxValue()
	{
		return 0;
	}

	@Override
	public String getStringUsage(int currentValue)
	{
		return "Nothing to set";
	}

	@Override
	public String getDescription()
	{
		return "Susan denoising";
	}
}
