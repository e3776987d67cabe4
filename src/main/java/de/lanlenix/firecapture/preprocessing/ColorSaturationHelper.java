/*
 * Raises the colour saturation of RGB frames in place. Each pixel is converted to HSB, factor/100
 * is added to its saturation with a cap at 1, and the result is converted back. Results are stored
 * in a table with one slot per 24-bit RGB value, so each distinct colour is computed once until
 * sliderValueChanged replaces the table. Mono frames pass through unchanged.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Modifies Color saturation
 */
public class ColorSaturationHelper extends AbstractFilter {

	/**
	 * 256^3 int slots, about 64 MB.
	 */
	private static final int COLOR_SIZE = 256 * 256 * 256;
	private final String name;
	private int factor = 100;
	private int[] colorMap;
	private float factorFloat = 1;
	/**
	 * Scratch array that RGBtoHSB refills on every conversion.
	 */
	float[] hsb = new float[3];

	public ColorSaturationHelper() {
		this.name = Resource.getString("ColorSaturationHelper.name");
		colorMap = new int[COLOR_SIZE];
	}

	@Override
	public void computeMono(byte[] bytePixels, Rectangle imgSize, CamInfo currentCam) {
		done();
	}

	@Override
	public void computeColor(int[] rgbPixels, Rectangle imgSize, CamInfo currentCam) {

		for(int i = 0 ; i<rgbPixels.length; i++)
		{
			rgbPixels[i] = getSaturatedValue(rgbPixels[i]);
		}
		done();
	}

	private int getSaturatedValue(int i) {
		try {
			// Zero marks an empty slot; HSBtoRGB always sets the alpha byte, so a stored result is
			// never zero.
			if(colorMap[i] == 0)
				colorMap[i] = getCorrectedValue(i);
			return colorMap[i];
		} catch(Exception e) {
			return getCorrectedValue(i);
		} 
	}
	
	private int getCorrectedValue(int i) {
		Color.RGBtoHSB(i >> 16 & 0xff, i >> 8 & 0xff, i >> 0 & 0xff, hsb);
		// The boost is added, not multiplied: factor 50 turns saturation 0.3 into 0.8, and factor
		// 100 drives every pixel to full saturation.
		hsb[1] = (float)Math.min(1.0, factorFloat + hsb[1]);
		return Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
	}
	
	@Override
	public int getInitialSliderValue() {
		return factor;
	}

	@Override
	public String getName() {
		return this.name;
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
		this.factor = newVal;
		this.factorFloat = this.factor/100f;
		colorMap = new int[COLOR_SIZE];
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
	public String getStringUsage(int percent) {
		return String.format(Resource.getString("ColorSaturationHelper.value", 
				GuiUtil.DEC_FORMAT_2D.format(factor + 0.5)));
	}
	
	@Override
	public boolean supportsColor() {
		return true;
	}
	
	@Override
	public boolean supportsMono() {
		return false;
	}

	@Override
	public String getDescription() {
		return Resource.getString("ColorSaturationHelper.desc");
	}
}
