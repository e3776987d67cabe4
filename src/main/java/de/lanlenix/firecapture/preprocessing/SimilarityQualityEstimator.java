/*
 * Scores each frame by the summed absolute pixel difference from a reference frame that
 * setReference copies from raw pixels, so a lower sum means a closer match. compute keeps the
 * smallest sum seen so far in maxQuality and the latest in currentQuality, then calls done();
 * passed() compares the two against usePercentage. The reference is static, so every instance
 * shares it, and reset() clears it. The quality box only decides whether work happens; the whole
 * pixel array is compared.
 */
package de.lanlenix.firecapture.preprocessing;

import blobDetection.BlobDetection;

import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

import loci.formats.out.JPEGWriter;

public class SimilarityQualityEstimator extends QualityEstimator
{
	private final static short BLACK_LEVEL = 20;
	private static byte [] reference;
	
	public SimilarityQualityEstimator() 
	{
		name = "Quality  (Similarity)";
	}
	
	public void setReference(int[] rgbPixels, byte[] rawPixels, BlobDetection edgeDetector) 
	{
		Rectangle box = getQualityBox(edgeDetector);
		
		if (isValidBox(box)) 
		{
			currentQuality = 0;
			maxQuality = 0;
			// Copying the raw bytes detaches the reference from any later change to the caller's
			// buffer.
			reference = rawPixels.clone();
			saveTest(rgbPixels);
		}
	}
		
	/**
	 * Writes the frame as "Best.jpg" in the working directory; failures are printed, not thrown,
	 * and the writer is closed in every case.
	 */
	private void saveTest(int[] rgbPixels) 
	{
		JPEGWriter writer = new JPEGWriter();
		try 
		{
			writer.setId("Best.jpg");
			writer.saveImage(ImageUtil.createRGBSubImage(rgbPixels, GuiUtil.size(), GuiUtil.width()), true);
		} catch (Exception e) 
		{
			e.printStackTrace();
		} finally
		{
			try { writer.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	@Override
	public void compute(byte[] rawPixels, BlobDetection edgeDetector)
	{
		Rectangle box = getQualityBox(edgeDetector);
		
		if (   !isValidBox(box) 
		    || reference == null
			|| reference.length != rawPixels.length ) 
		{
			currentQuality = 0;
			return;
		}
		
		int diff = 0;
		if (SystemSettings.getCurrent().isMono16())
		{
			int scale = SystemSettings.SCALE_16BIT; 
			for (int i=0; i<rawPixels.length; i+=2)
			{
				// Samples are little-endian pairs: bytes 0x34, 0x12 give 0x1234 = 4660 before
				// dividing by scale.
				int value = ((rawPixels[i] & 0xFF) + ((rawPixels[i+1] & 0xFF) << 8)) / scale;
				int ref = ((reference[i] & 0xFF) + ((reference[i+1] & 0xFF) << 8)) / scale;

				// Only pixels brighter than BLACK_LEVEL in the current frame count toward the
				// difference.
				if (value > BLACK_LEVEL) diff += Math.abs(ref - value);
			}
		}
		else
		{
			for (int i=0; i<rawPixels.length; i++)
			{
				if ((rawPixels[i] & 0xFF) > BLACK_LEVEL) diff += Math.abs((reference[i] & 0xFF) - (rawPixels[i] & 0xFF));
			}
		}
		
		// Zero is treated as unset, so the first computed sum always becomes the best.
		if (maxQuality == 0 || diff < maxQuality) maxQuality = diff;
		currentQuality = diff;
		done();
	}
	
	@Override
	public void compute(int[] rgbPixels, BlobDetection edgeDetector)
	{
		Rectangle box = getQualityBox(edgeDetector);
		
		if (   !isValidBox(box) 
			|| reference == null
			|| reference.length != rgbPixels.length) 
		{
			currentQuality = 0;
			return;
		}

		int diff = 0; 
		for (int i=0; i<rgbPixels.length; i++)
		{
			if (ImageUtil.rgbToShortR(rgbPixels[i]) > BLACK_LEVEL) diff += Math.abs(ImageUtil.rgbToShortR(reference[i]) - ImageUtil.rgbToShortR(rgbPixels[i]));
		}
		
		if (maxQuality == 0 || diff < maxQuality) maxQuality = diff;
		currentQuality = diff;
		done();
	}
	
	@Override
	public boolean passed() 
	{
		// For maxQuality 800, currentQuality 1000 and usePercentage 30, the ratio gives 80, which
		// beats 70, so the frame passes; the best frame itself scores 100.
		if (	reference != null
			&&	currentQuality != 0
			&& 	((float)maxQuality / currentQuality) * 100 > (100-usePercentage)) return true;
		return false;
	}
	
	@Override
	public void reset()
	{
		super.reset();
		reference = null;
	}
	
	@Override
	public String getStringUsage(int percent)
	{
		return "Use similarity treshold of " + percent + "%";
	}

	public boolean needsReferenceFrame() { return true;	}
	
	public boolean supportsColor()
	{
		return false;
	}
	
	public String getDescription()
	{	
		return "Capture frames with a minimum quality only\n" +
			   "This filter is a quality pre-filter based on the similarity to a reference frame";
	}
}
