/*
 * Aligns one camera frame onto another with TurboReg. Both byte buffers are wrapped as ImageJ
 * processors sized from the target's box, using 8-bit or 16-bit depth from the target's bit depth.
 * The two processors are registered over a shared central rectangle, and the float result is
 * converted back to a byte buffer of the same depth. The gray-conversion helper reads indexed or
 * packed RGB images.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.image.ImageData;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.image.IndexColorModel;

public class TurboAligner
{
	/**
	 * Both arrays must hold width times height pixels at the target's bit depth, because
	 * createProcessor sizes both processors from targetImageData.
	 */
	public static byte[] align(byte[] sourcePixel, byte[] targetPixel, ImageData targetImageData)
	{
		int targetWidth = targetImageData.box.width;
		int targetHeight = targetImageData.box.height;
		
		// div sets the margin cut from every side. For example, width 1600 gives 1600/4 = 400, so
		// x runs from 400 to 1200. Width 2400 gives 2400/3 = 800, so x runs from 800 to 1600.
		int div = 4;
		if(targetWidth > 2000)
			div = 3;
		
		//create ImagePlus from image data
		ImagePlus ipSource = new ImagePlus("Source", createProcessor(sourcePixel, targetImageData));
		ImagePlus ipTarget = new ImagePlus("Target", createProcessor(targetPixel, targetImageData));
		
		// Both rectangles hold the same four bounds, so the same central area of each image is
		// compared.
		int[] sourceRec = new int[]{
				targetWidth / div,
				targetHeight / div,
				targetWidth - targetWidth / div,
				targetHeight - targetHeight / div};
		
		int[] targetRec = new int[]{
				targetWidth / div,
				targetHeight / div,
				targetWidth - targetWidth / div,
				targetHeight - targetHeight / div};
		
		TurboReg tReg = new TurboReg();
		ImagePlus output = tReg.alignImages(ipSource, sourceRec, ipTarget, targetRec, 2, false);

		// The cast requires TurboReg's output to carry a float processor.
		FloatProcessor fp = (FloatProcessor)output.getProcessor();
		
		// Passing false to convertToByte or convertToShort clamps values instead of rescaling
		// them. The result therefore keeps the input's intensity range.
		if(targetImageData.geBitDepth() == 1)
			return (byte[])fp.convertToByte(false).getPixels(); 
		else
			return ImageUtil.convertToByte((short[])fp.convertToShort(false).getPixels(), true);
	}
	
	/**
	 * Only depth 2 builds a 16-bit processor. Any other depth treats the bytes as 8-bit pixels.
	 */
	private static ImageProcessor createProcessor(byte[] pixels, ImageData targetImageData)
	{
		if(targetImageData.geBitDepth() == 2)
		{
			ShortProcessor ip = new ShortProcessor(targetImageData.box.width, targetImageData.box.height);
			ip.setPixels(ImageUtil.convertToRealShort(pixels, false));
			
			return ip;
		}
		else
		{
			ByteProcessor ip = new ByteProcessor(targetImageData.box.width, targetImageData.box.height);
			ip.setPixels(pixels);

			return ip;
		}
	}
	
	// converts an indexed or RGB image to a 32-bit gray image with equal channel weights
	@SuppressWarnings("unused")
	private static ImagePlus getGray32(String title, ImagePlus image)
	{
	    // With equal weights the gray value is about the mean. For example, (90,120,150) gives
	    // 0.333*360 = 119.88.
	    double[] weights = new double[3];
	    weights[0] = 0.333;
	    weights[1] = 0.333;
	    weights[2] = 0.333;
	    
	    int length = image.getWidth() * image.getHeight();

	    int rc;
	    int gc;
	    int bc;

	    ImagePlus image32 = new ImagePlus(title, new FloatProcessor(image.getWidth(), image.getHeight()));
	    float[] pixels = (float[])image32.getProcessor().getPixels();

	    // Pixel arrays that are neither byte[] nor int[] leave the result all zeros.
	    if (image.getProcessor().getPixels() instanceof byte[])
	    {
	      byte[] pixelsRGB = (byte[])image.getProcessor().getPixels();
	      IndexColorModel cm = (IndexColorModel)image.getProcessor().getColorModel();

	      int mapSize = cm.getMapSize();
	      byte[] reds = new byte[mapSize];
	      byte[] greens = new byte[mapSize];
	      byte[] blues = new byte[mapSize];
	      cm.getReds(reds);
	      cm.getGreens(greens);
	      cm.getBlues(blues);

	      for (int i = 0; i < length; i++)
	      {
	        // The mask maps the signed byte to an index from 0 to 255 in the color table.
	        int v = pixelsRGB[i] & 0xFF;
	        rc = reds[v] & 0xFF;
	        gc = greens[v] & 0xFF;
	        bc = blues[v] & 0xFF;

	        double r = weights[0] * rc;
	        double g = weights[1] * gc;
	        double b = weights[2] * bc;

	        double valGray = r + g + b;
	        pixels[i] = (float)valGray;
	      }
	    }
	    else if (image.getProcessor().getPixels() instanceof int[]) {
	      int[] pixelsRGB = (int[])image.getProcessor().getPixels();

	      for (int i = 0; i < length; i++){
	        // Unpacks the red, green and blue bytes from the packed int.
	        rc = (pixelsRGB[i] & 0x00FF0000) >>> 16;
	        gc = (pixelsRGB[i] & 0x0000FF00) >>> 8;
	        bc = pixelsRGB[i] & 0x000000FF;

	        double r = weights[0] * rc;
	        double g = weights[1] * gc;
	        double b = weights[2] * bc;

	        double valGray = r + g + b;
	        pixels[i] = (float)valGray;
	      }
	    }

	    return image32;
	}
}
