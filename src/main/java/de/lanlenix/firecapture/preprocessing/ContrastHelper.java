/*
 * Scales mono pixel values in place by a gain of 50/factor and clips the result. It handles either
 * 16-bit pixel pairs with the low byte first or 8-bit pixels. A lower slider value means more
 * gain: 50 leaves the image as it is, 25 doubles it and 100 halves it. Colour frames pass through
 * unchanged, and the filter asks to run early.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

/**
 * Modifies image contrast by scaling the pixel values
 */
public class ContrastHelper extends AbstractFilter {

	private static final int MAX_16BIT = 65520;
	private final String name;
	private int factor = 50;

	public ContrastHelper() {
		this.name = Resource.getString("ContrastHelper.name");
	}

	@Override
	public void computeMono(byte[] bytePixels, Rectangle imgSize, CamInfo currentCam) {
		float factor = getFactor();
		if(SystemSettings.getCurrent().isMono16())
		{
			// The array length must be even, since each step reads i+1.
			for(int i = 0 ; i<bytePixels.length; i+=2)
			{
				// Low byte first: bytes 0x10, 0x02 form 528, which gain 2 turns into 1056.
				int val = (int) (factor * ((bytePixels[i]&0xff) + ((bytePixels[i+1]&0xff) <<8)));
				byte[] b = ImageUtil.intToByte(Math.min(MAX_16BIT, val));
				bytePixels[i] = b[0];
				bytePixels[i+1] = b[1];
			}

		} else {
			for(int i = 0 ; i<bytePixels.length; i++)
			{
				// The float product is clipped at 255 and then truncated: 200 at gain 2 gives 255,
				// and 7 at gain 0.5 gives 3.
				bytePixels[i] = (byte) Math.min(255, (factor * (bytePixels[i]&0xff)));
			}
		}
		done();
	}
	
	@Override
	public void computeColor(int[] rgbPixels, Rectangle imgSize, CamInfo currentCam) {
		done();
	}
	
	private float getFactor() {
		return 50/(float)factor;
	}
	
	@Override
	public int getInitialSliderValue() {
		return factor;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public Rectangle getQualityBox() {
		return null;
	}
	
	@Override
	public void imageSizeChanged() {
		reset();
	}

	@Override
	public boolean capture() {
		return true;
	}

	@Override
	public void reset() {
	}

	public void sliderValueChanged(int newVal) {
		// Zero is stored as 1 so getFactor never divides by zero; that gives the highest gain, 50.
		this.factor = newVal == 0 ? 1 : newVal;
	}	

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int getActualValue() {
		return factor;
	}

	@Override
	public int getMax() {
		return factor;
	}
	@Override
	public void captureStoped() {
		reset();
	}

	@Override
	public String getCurrentValueLabel() {
		return null;
	}

	@Override
	public String getMaxValueLabel() {
		return null;
	}

	@Override
	public boolean useValueFields() {
		return false;
	}

	@Override
	public String getStringUsage(int factor) {
		// Shows the gain derived from the field, not the argument, with any comma decimal
		// separator turned into a dot.
		return String.format(Resource.getString("ContrastHelper.value", 
				GuiUtil.DEC_FORMAT_2D.format(getFactor()).replaceAll(",", ".") + "x"));
	}
	
	@Override
	public boolean supportsColor() {
		// Uses the settings captured at construction, while computeMono reads the current settings
		// on every frame.
		return settings.isRawBayer;
	}

	@Override
	public String getDescription() {
		return Resource.getString("ContrastHelper.desc");
	}
	@Override
	public boolean processEarly() {
		return true;
	}
}
