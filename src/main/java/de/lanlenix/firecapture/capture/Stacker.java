/*
 * Sums a run of incoming frames pixel by pixel into an accumulator and writes the running sum back
 * into each frame. Both compute overloads allocate a fresh accumulator when the counter is zero
 * and add frames until framesToStack is reached. passed() then reports true. The next compute call
 * only resets the counter, and stacking starts again on the call after that.
 */
package de.lanlenix.firecapture.capture;

import blobDetection.BlobDetection;

import de.lanlenix.firecapture.preprocessing.AbstractFilter;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

public class Stacker extends AbstractFilter {

	private final String name = "Stack";


	byte[] stackedRAW = null; 
	int[] stackedRGB = null;

	private int framesToStack = 5;
	private int frameCounter = 0;

	public Stacker() {
		super();
	}
	
	@Override
	protected void compute(byte[] rawPixels, BlobDetection edgeDetector) {
		// A zero counter marks the start of a new run, so earlier sums are dropped here.
		if(frameCounter == 0)
			stackedRAW  = new byte[rawPixels.length];
		
		// Once the target count is hit, this call skips stacking and rearms the next run.
		if(frameCounter >= framesToStack) {
			frameCounter = 0;
			return;
		}
			
		if(SystemSettings.getCurrent().isMono16()) {
			// Mono16 pixels occupy two bytes, so the index advances by two and both bytes are
			// rewritten.
			for(int i = 0; i < rawPixels.length; i+=2) {
				int v1 = ImageUtil.byteToInt(rawPixels, i);
				int v2 = ImageUtil.byteToInt(stackedRAW, i);
				
				int value = Math.min(v1 + v2, (int)ImageUtil.getRawMaxValue());
				
				byte[] b = ImageUtil.intToByte(value);
				
				stackedRAW[i] = b[0];
				stackedRAW[i+1] = b[1];
				// Copying the sum back into the frame lets downstream stages and capture see the
				// stacked image.
				rawPixels[i] = stackedRAW[i];
				rawPixels[i + 1] = stackedRAW[i + 1];
			}
		}
		else {
			for(int i = 0; i < rawPixels.length; i++) {
				
				// The sum saturates rather than wrapping around at the raw maximum.
				int v = Math.min((stackedRAW[i] & 0xFF) + (rawPixels[i] & 0xFF), (int)ImageUtil.getRawMaxValue());
				stackedRAW[i] = (byte)v;
				rawPixels[i] = stackedRAW[i];
			}
		}
			
		
		frameCounter++;
		done();
	}

	@Override
	protected void compute(int[] rgbPixels, BlobDetection edgeDetector) {

		if(frameCounter == 0)
			stackedRGB  = new int[rgbPixels.length];
		
		if(frameCounter >= framesToStack) {
			frameCounter = 0;
			return;
		}
	
		for(int i = 0; i < rgbPixels.length; i++) {
			short[] s1 = ImageUtil.rgbToShorts(rgbPixels[i]);
			short[] s2 = ImageUtil.rgbToShorts(stackedRGB[i]);
			// Each channel is clamped separately; for example, 200 + 100 becomes 0xFF (255).
			s2[0] = (short)Math.min(s1[0] + s2[0], 0xFF);
			s2[1] = (short)Math.min(s1[1] + s2[1], 0xFF);
			s2[2] = (short)Math.min(s1[2] + s2[2], 0xFF); 	
			stackedRGB[i] = ImageUtil.shortsToRGB(s2);
			rgbPixels[i] = stackedRGB[i];
		}
		
		frameCounter++;
		done();
	}


	public int getInitialPercentage() {
		return framesToStack;
	}

	public String getName() {

		return name;
	}

	public Rectangle getQualityBox() {
		return null;
	}

	public void imageSizeChanged() {
		reset();
	}

	public boolean passed() {

		// This is true only while the count equals the target exactly, before the next compute
		// call resets it.
		if(frameCounter == framesToStack)
			return true;
		
		return false;
	}

	public void reset() {
		
		stackedRAW = null;
		stackedRGB = null;
		
		// Reset also discards any frame count set through setPercentage.
		framesToStack = 5;
		frameCounter = 0;
	}

	/**
	 * The slider's percentage value is used directly as the number of frames to stack.
	 */
	public void setPercentage(int value) {
		framesToStack = value;
	}

	public String toString() {

		return getName();
	}

	public int getCurrentValue() {
		// This gives the frames still to go; for example, a target of 5 after 2 frames gives 3.
		return (framesToStack - frameCounter);
	}

	public int getMaxValue() {
		return framesToStack;
	}

	public String getStringValue() {
		return "To go";
	}

	public String getStringUsage(int percent) {
		return "Frames to stack: " + percent;
	}

	public boolean needsReferenceFrame() {
		return true;
	}

	@Override
	public String getStringValueMax() {
		return "To stack";
	}

	@Override
	public boolean supportsColor() {
		return true;
	}

	public String getDescription() {
		return "Stack frames before capture\n"
				+ "Using this filter you can stack (sum-up) a number of incomming frames "
				+ "before capturing the stacked result. This is useful for methane imaging. "
				+ "Use the slider to define the number of frames to stack. ";
	}

	
}
