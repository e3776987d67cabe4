package de.lanlenix.firecapture.util;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Tints an image to a colour: every pixel takes the hue of that colour, its saturation scaled by
 * the colour's saturation, and keeps its own brightness and alpha. A red icon tinted with blue
 * comes out blue in the same shading; a grey or white colour gives a grey icon.
 */
public class HueFilter extends RGBImageFilter {
	
	private final float hue;
	private final float saturation;
	
	public HueFilter(Color c) {
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		this.hue = hsb[0];
		this.saturation = hsb[1];
		// The result depends on the colour alone, so palettes can be filtered instead of pixels.
		canFilterIndexColorModel = true;
	}
	
	@Override
	public int filterRGB(int x, int y, int rgb) {
		float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, null);
		return (rgb & 0xff000000) | (Color.HSBtoRGB(hue, hsb[1] * saturation, hsb[2]) & 0x00ffffff);
	}

}
