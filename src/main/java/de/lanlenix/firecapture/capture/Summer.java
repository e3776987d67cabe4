/*
 * Averages raw frames in place as a running mean: each raw call adds the frame to an accumulator
 * and overwrites the frame with the sum divided by the frames seen so far. Mono16 frames are read
 * as two-byte samples, other raw frames as unsigned bytes, and RGB frames pass through. passed()
 * reports when the configured frame count is reached, and the next raw call only restarts the run.
 * setPercentage sets that count, and reset() restores it to 5.
 */
package de.lanlenix.firecapture.capture;

import blobDetection.BlobDetection;

import de.lanlenix.firecapture.preprocessing.AbstractFilter;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

public class Summer extends AbstractFilter 
{
	private final String name;
	
    byte[] stackedRAW = null;
    int[] stackedRGB = null;
    int[] summed = null;
    
	private int framesToStack = 5; 
	private int frameCounter = 0;
	
	public Summer()
	{
		this.name = "Average";
	}
	
	@Override
	public void compute(byte[] rawPixels, BlobDetection edgeDetector) 
	{
		// Reallocating on the first frame of each run clears the previous sums and sizes the array
		// per sample, so it is half the byte length for 16-bit mono.
		if (frameCounter == 0) 
		    summed = new int[SystemSettings.getCurrent().isMono16() ? rawPixels.length / 2 : rawPixels.length];
		
		// After a full run, this call only restarts the counter; the frame is neither summed nor
		// marked done.
		if (frameCounter >= framesToStack) 
		{ 
			frameCounter = 0; 
			return; 
		}
		
		int i;
		// Divisor for the running mean: with sums of 100, 200 and 300 for one sample, count is 3
		// and the sample is written as 200.
		int count = frameCounter + 1;
		
		if(SystemSettings.getCurrent().isMono16())
		{  
			for (i = 0; i < rawPixels.length; i = i+2) 
			{  
			    summed[i/2] += ImageUtil.byteToInt(rawPixels, i);
			    byte[] b = ImageUtil.intToByte(summed[i/2]/count);
				rawPixels[i] = b[0];
				rawPixels[i+1] = b[1];
			}
		}
		else
		{  
			for (i = 0; i < rawPixels.length; i++) 
			{
			    // The 0xff mask reads the byte as unsigned, so a stored -56 adds 200.
			    summed[i]+=rawPixels[i] & 0xff;
				rawPixels[i] = (byte)(summed[i]/count);
			}
		}
			   
		frameCounter++;
		done();
	}

	@Override
	public void compute(int[] rgbPixels, BlobDetection edgeDetector) 
	{
		// color frames are passed through unchanged
		done();
	}
	
	public int getInitialPercentage()
	{
		return framesToStack;
	}
	
	public String getName() 
	{
		return name;
	}
	

	public Rectangle getQualityBox() 
	{
		return null;
	}

	public void imageSizeChanged() 
	{
		reset();
	}

	public boolean passed() 
	{
		if(frameCounter == framesToStack)
			return true;
		
		return false;
	}

	public void reset() 
	{
		stackedRAW = null;
		stackedRGB = null;
				
		framesToStack = 5; 
		frameCounter = 0;
	}
	
	public void setPercentage(final int value)
	{
		framesToStack = value;
	}
	
	@Override
	public String toString() 
	{
		return getName();
	}

	public int getCurrentValue() 
	{
		// Frames left in the current run, for example 5 - 2 = 3.
		return framesToStack - frameCounter;
	}
	
	public int getMaxValue() 
	{
		return framesToStack;
	}
	
	@Override
	public String getStringValue() 
	{
		return "To go";
	}
	
	@Override
	public String getStringValueMax() 
	{
		return "To average"; 
	}
	
	public String getStringUsage(final int percent)
	{
		return "Frames to average: " + percent;
	}
	  
	@Override
	public boolean needsReferenceFrame()
	{
		return true;
	}

	@Override
	public boolean supportsColor() 
	{
		return false;
	}

	public String getDescription() 
	{
		return "Average frames before capture\n" +
		        "With this filter you can average a predefined number of frames and capture the " +
		        "averaged result. This will increase the SN ratio and is very similar to what any " +
		        "stacking program will do.";
	}
}
