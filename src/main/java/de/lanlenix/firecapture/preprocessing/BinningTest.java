/*
 * Test filter that does 2x2 binning in place on 8-bit mono frames: it sums each 2x2 block, clips
 * the sum to 255 and writes it as one pixel. It takes the frame size from the current
 * SystemSettings instead of the imgSize argument. It skips 16-bit mono and leaves colour frames
 * untouched, though it still calls done() for them.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;

public class BinningTest extends AbstractFilter {

	private final String name;

	public BinningTest() {
		this.name = "2x2 Test";
	}

	@Override
	public void computeMono(byte[] bytePixels, Rectangle imgSize, CamInfo currentCam) {
		Rectangle size = SystemSettings.getCurrent().getCurrentSize();
		// The loop below reads one byte per pixel.
		if(SystemSettings.getCurrent().isMono16())
			return;
		int k=0;
		// Width and height must be even, or the i+1 and j+1 reads run past the row or the frame.
		for (int i = 0; i< size.height; i+=2) {
			for (int j = 0; j< size.width; j+=2) {
				bytePixels[k++] = (byte) Math.min(255, (bytePixels[i*(size.width)+j] & 0xff) 
						                              +(bytePixels[i*(size.width)+j+1] & 0xff)
						                              +(bytePixels[(i+1)*(size.width)+j] & 0xff)
						                              +(bytePixels[(i+1)*(size.width)+j+1] & 0xff)
						                              );
			}
			// After each row pair, k skips another width/2, so binned rows keep the original
			// stride. With width 640, the first binned row fills indices 0-319 and the second
			// starts at 640.
			k+=size.width/2;
		}
		done();
	}

	@Override
	public void computeColor(int[] rgbPixels, Rectangle imgSize, CamInfo currentCam) {
		done();
	}

	@Override
	public int getInitialSliderValue() {
		return 0;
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
	}	

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int getActualValue() {
		return 0;
	}

	@Override
	public int getMax() {
		return 0;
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
	public String getStringUsage(int instanceNo) {
		return "2x2 binning test";
	}

	@Override
	public boolean supportsColor() {
		return false;
	}

	@Override
	public String getDescription() {
		return "";
	}
}
