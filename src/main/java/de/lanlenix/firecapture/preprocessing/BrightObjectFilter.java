/*
 * Capture gate that records the brightest pixel of each frame, and capture() passes only when that
 * value reaches the threshold. The slider works in percent, and sliderValueChanged maps it to a
 * 0-255 threshold that getMax reports next to the measured maximum.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

public class BrightObjectFilter extends AbstractFilter {

	private final String name;
	private int max = 0;
	private short blackLevelTreshold = 0;

	public BrightObjectFilter() {
		this.name = Resource.getString("BrightObjectFilter.name");;
		// Until the slider moves, the threshold holds the raw value 10, which
		// getInitialSliderValue returns while the field is still zero.
		blackLevelTreshold = (short) getInitialSliderValue();
	}

	@Override
	public void computeMono(byte[] bytePixels, Rectangle imgSize, CamInfo currentCam) {
		max = ImageUtil.max(bytePixels);
		done();
	}

	@Override
	public void computeColor(int[] rgbPixels, Rectangle imgSize, CamInfo currentCam) {
		max = ImageUtil.max(rgbPixels);
		done();
	}

	@Override
	public int getInitialSliderValue() {
		// Once the threshold is nonzero, this reports it back as the slider percent.
		return blackLevelTreshold != 0 ? ((blackLevelTreshold * 100 + 254) / 255) : 10;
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
		if(max >= blackLevelTreshold)
			return true;
		else
			return false;

	}

	@Override
	public void reset() {
		max = 0;
	}

	public void sliderValueChanged(int newVal) {
		// Integer division rounds down: 10 percent gives 2550/100 = 25, and getInitialSliderValue
		// turns that back into (2500+254)/255 = 10.
		blackLevelTreshold = (short) (newVal * 255 / 100);
	}	

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int getActualValue() {
		return max;
	}

	@Override
	public int getMax() {
		return blackLevelTreshold;
	}

	@Override
	public String getStringUsage(int blackLevelTreshold) {
		// The parameter shadows the field, so the text shows the value that was passed in.
		return Resource.getString("BrightObjectFilter.thresholdValue",blackLevelTreshold);
	}

	@Override
	public String getDescription() {
		return Resource.getString("BrightObjectFilter.desc");
	}
}
