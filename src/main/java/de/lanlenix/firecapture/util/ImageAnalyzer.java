/*
 * Computes statistics about camera frames: a log-scaled histogram with min, max and a
 * neighbour-difference measure written into an ImageData's histogram, a threshold count over raw
 * pixels, and a multi-scale sharpness score for an ImageJ processor. The three histogram methods
 * share one algorithm and differ only in how they scale values to bins and how far apart they
 * sample. Each reads the current SystemSettings and GuiUtil.useColor() to pick the colour, 16-bit
 * mono or 8-bit mono path. Two helpers build random 3x3 kernels and apply them by convolution.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Random;

public class ImageAnalyzer {
	
	/**
	 * Shared generator for random3x3Kernel.
	 */
	private static Random RANDOM = new Random();
	
	/**
	 * Samples every step-th pixel in both directions from (2,2), bins values into box.width bins
	 * by dividing by 255 (4095 for 16-bit), then replaces counts with log10 values; results go
	 * into in.histogram.
	 */
	public static void computeHistogrammFast(ImageData in) {
		// Start min at the highest raw value and max at 0 so the first sample sets both.
		in.histogram.min = ImageUtil.getRawMaxValue();
		in.histogram.max = 0;
		
		int histogramm[][] = null;
		int i = 0;
		int count = 0;
		float dev = 0;

		// Sampling stride from the histogram mode; a larger step reads fewer pixels.
		int step = SystemSettings.getCurrent().getHistoMode().getStep();
		
		try {
			if (GuiUtil.useColor()) {
				// One row per channel, one bin per pixel column of the box, so the histogram can
				// be drawn one bin per screen column.
				histogramm = new int[3][in.box.width];

				for(int x=2; x<in.box.width; x+=step) {
					for(int y=2; y<in.box.height; y+=step) {
						i = in.box.width*y + x;								
						int r = (in.rgbPixels[i] >>> 16) & 0xFF;
						int g = (in.rgbPixels[i] >>> 8) & 0xFF;
						int b = (in.rgbPixels[i]) & 0xFF;

						// Min and max follow the red channel only.
						in.histogram.min = r < in.histogram.min ? r : in.histogram.min;
						in.histogram.max = r > in.histogram.max ? r : in.histogram.max;										
						
						// Bin = value / 255 * width, clamped to the last bin: with width 400,
						// value 128 gives 200.78, so bin 200; value 255 gives 400, clamped to 399.
						// Row 0 holds blue, row 2 red.
						histogramm[0][Math.min(in.box.width-1, (int)((b / 255f) * in.box.width))]++;
						histogramm[1][Math.min(in.box.width-1, (int)((g / 255f) * in.box.width))]++;
						histogramm[2][Math.min(in.box.width-1, (int)((r / 255f) * in.box.width))]++;										
					}
				}
								
				in.histogram.data = new double[3][];
				in.histogram.data[0] = new double[histogramm[0].length];
				in.histogram.data[1] = new double[histogramm[1].length];
				in.histogram.data[2] = new double[histogramm[2].length];
			} else {
				histogramm = new int[1][in.box.width];
				
				// Two bytes per pixel, so offsets are doubled.
				if (SystemSettings.getCurrent().isMono16()) {

					short scale = SystemSettings.SCALE_12BIT;

					for(int x=2; x<in.box.width; x+=step) {
						for(int y=2; y<in.box.height-2; y+=step) {
							i = (in.box.width*y + x) * 2;
							if (i % 2 != 0) {
								i++;
							}
							// v2 and v3 are the previous and next pixels on the same row, two
							// bytes either side; the row bound height-2 keeps i+2 within the
							// buffer.
							short v1 =(short)(ImageUtil.byteToInt(in.bytePixels, i) / scale);
							short v2 = (short)(ImageUtil.byteToInt(in.bytePixels, i-2) / scale);
							short v3 = (short)(ImageUtil.byteToInt(in.bytePixels, i+2) / scale);

							in.histogram.min = v1 < in.histogram.min ? (int)v1 : in.histogram.min;
							in.histogram.max = v1 > in.histogram.max ? (int)v1 : in.histogram.max;

							// A 16-bit value scaled down is binned against 4095, so 4095 lands in
							// the clamped last bin.
							histogramm[0][Math.min(in.box.width-1, (int)((v1 / 4095f) * in.box.width))]++;
							
							// Each sample adds two absolute neighbour differences, so dev grows
							// with local contrast.
							dev += Math.abs(v1-v2);
							dev += Math.abs(v1-v3);
							
							count++;
						}
					}

				} else {
					for(int x=2; x<in.box.width; x+=step) {
						for(int y=2; y<in.box.height; y+=step) {
							i = in.box.width*y + x;								
							short v1 = (short)(in.bytePixels[i] & 0xFF);
							// Left neighbour and the pixel one row up; starting x and y at 2 keeps
							// both indices non-negative.
							short v2 = (short)(in.bytePixels[i-1] & 0xFF);
							short v3 = (short)(in.bytePixels[i-in.box.width] & 0xFF);

							in.histogram.min = v1 < in.histogram.min ? (int)v1 : in.histogram.min;
							in.histogram.max = v1 > in.histogram.max ? (int)v1 : in.histogram.max;

							histogramm[0][Math.min(in.box.width-1, (int)((v1 / 255f) * in.box.width))]++;
							dev += Math.abs(v1-v2);
							dev += Math.abs(v1-v3);
							
							count++;
						}
					}
				}				

				// Averages the per-sample sum and doubles it; with no samples (box under 3 pixels
				// wide or tall) this is 0f/0, giving NaN.
				in.histogram.dev = (dev / count) * 2f;
				
				// Row 0 is replaced on the next line, so the histogram ends up one row of
				// box.width bins.
				in.histogram.data = new double[1][histogramm.length];
				in.histogram.data[0] = new double[histogramm[0].length];
			}
		} catch (Exception ex) {
			// Errors are only logged, so the histogram fields keep whatever was written before the
			// failure.
			Log.logError("computeHistogramm", ex);
		}
		
		// calculate logarithm
		for(int x=0; x<histogramm.length; x++) {
			for(int j=0; j<in.histogram.data[x].length; j++) {
				// Empty bins become log10(1) = 0; 1000 hits becomes 3.
				in.histogram.data[x][j] = Math.log10(Math.max(1, histogramm[x][j]));
				// histoMax is only raised here, never reset, so it keeps any larger value from
				// earlier calls.
				if (in.histogram.data[x][j] > in.histogram.histoMax) {
					in.histogram.histoMax = in.histogram.data[x][j];
				}
			}
		}		
	}
	
	
	/**
	 * Same as computeHistogrammFast except every path scales bins by ImageUtil.getRawMaxValue()
	 * instead of the fixed 255 or 4095.
	 */
	public static void computeHistogramm(ImageData in) {
		in.histogram.min = ImageUtil.getRawMaxValue();
		in.histogram.max = 0;
		
		// Float so the division below is not integer division, which would put almost every sample
		// in bin 0.
		float rawMax = ImageUtil.getRawMaxValue();
		
		int histogramm[][] = null;
		int i = 0;
		int count = 0;
		float dev = 0;

		int step = SystemSettings.getCurrent().getHistoMode().getStep();
		
		try {
			if (GuiUtil.useColor()) {
				histogramm = new int[3][in.box.width];

				for(int x=2; x<in.box.width; x+=step) {
					for(int y=2; y<in.box.height; y+=step) {
						i = in.box.width*y + x;								
						int r = (in.rgbPixels[i] >>> 16) & 0xFF;
						int g = (in.rgbPixels[i] >>> 8) & 0xFF;
						int b = (in.rgbPixels[i]) & 0xFF;

						in.histogram.min = r < in.histogram.min ? r : in.histogram.min;
						in.histogram.max = r > in.histogram.max ? r : in.histogram.max;										
						
						// If rawMax is larger than 255, 8-bit values fill only the lower part of
						// the bins.
						histogramm[0][Math.min(in.box.width-1, (int)((b / rawMax) * in.box.width))]++;
						histogramm[1][Math.min(in.box.width-1, (int)((g / rawMax) * in.box.width))]++;
						histogramm[2][Math.min(in.box.width-1, (int)((r / rawMax) * in.box.width))]++;										
					}
				}
								
				in.histogram.data = new double[3][];
				in.histogram.data[0] = new double[histogramm[0].length];
				in.histogram.data[1] = new double[histogramm[1].length];
				in.histogram.data[2] = new double[histogramm[2].length];
			} else {
				histogramm = new int[1][in.box.width];

				
				if (SystemSettings.getCurrent().isMono16()) {

					short scale = SystemSettings.SCALE_12BIT;

					for(int x=2; x<in.box.width; x+=step) {
						for(int y=2; y<in.box.height-2; y+=step) {
							i = (in.box.width*y + x) * 2;
							if (i % 2 != 0) {
								i++;
							}
							short v1 =(short)(ImageUtil.byteToInt(in.bytePixels, i) / scale);
							short v2 = (short)(ImageUtil.byteToInt(in.bytePixels, i-2) / scale);
							short v3 = (short)(ImageUtil.byteToInt(in.bytePixels, i+2) / scale);

							in.histogram.min = v1 < in.histogram.min ? (int)v1 : in.histogram.min;
							in.histogram.max = v1 > in.histogram.max ? (int)v1 : in.histogram.max;

							histogramm[0][Math.min(in.box.width-1, (int)((v1 / rawMax) * in.box.width))]++;
							
							dev += Math.abs(v1-v2);
							dev += Math.abs(v1-v3);
							
							count++;
						}
					}

				} else {
					for(int x=2; x<in.box.width; x+=step) {
						for(int y=2; y<in.box.height; y+=step) {
							i = in.box.width*y + x;								
							short v1 = (short)(in.bytePixels[i] & 0xFF);
							short v2 = (short)(in.bytePixels[i-1] & 0xFF);
							short v3 = (short)(in.bytePixels[i-in.box.width] & 0xFF);
							
							in.histogram.min = v1 < in.histogram.min ? (int)v1 : in.histogram.min;
							in.histogram.max = v1 > in.histogram.max ? (int)v1 : in.histogram.max;

							histogramm[0][Math.min(in.box.width-1, (int)((v1 / rawMax) * in.box.width))]++;
							dev += Math.abs(v1-v2);
							dev += Math.abs(v1-v3);
							
							count++;
						}
					}
				}

				in.histogram.dev = (dev / count) * 2f;
				
				in.histogram.data = new double[1][histogramm.length];
				in.histogram.data[0] = new double[histogramm[0].length];
			}
		} catch (Exception ex) {
			Log.logError("computeHistogramm", ex);
		}
		
		// calculate logarithm
		for(int x=0; x<histogramm.length; x++) {
			for(int j=0; j<in.histogram.data[x].length; j++) {
				in.histogram.data[x][j] = Math.log10(Math.max(1, histogramm[x][j]));
				if (in.histogram.data[x][j] > in.histogram.histoMax) {
					in.histogram.histoMax = in.histogram.data[x][j];
				}
			}
		}		
	}
	
	/**
	 * Same as computeHistogramm but with a fixed stride of 5 instead of the configured histogram
	 * step.
	 */
	public static void computeHistogramm5(ImageData in) {
		in.histogram.min = ImageUtil.getRawMaxValue();
		in.histogram.max = 0;
		
		float rawMax = ImageUtil.getRawMaxValue();
		
		int histogramm[][] = null;
		int i = 0;
		int count = 0;
		float dev = 0;
		
		try {
			if (GuiUtil.useColor()) {
				histogramm = new int[3][in.box.width];

				// Fixed stride of 5: a 1000x1000 box gives about 200x200 = 40,000 samples.
				for(int x=2; x<in.box.width; x+=5) {
					for(int y=2; y<in.box.height; y+=5) {
						i = in.box.width*y + x;								
						int r = (in.rgbPixels[i] >>> 16) & 0xFF;
						int g = (in.rgbPixels[i] >>> 8) & 0xFF;
						int b = (in.rgbPixels[i]) & 0xFF;

						in.histogram.min = r < in.histogram.min ? r : in.histogram.min;
						in.histogram.max = r > in.histogram.max ? r : in.histogram.max;										
						
						histogramm[0][Math.min(in.box.width-1, (int)((b / rawMax) * in.box.width))]++;
						histogramm[1][Math.min(in.box.width-1, (int)((g / rawMax) * in.box.width))]++;
						histogramm[2][Math.min(in.box.width-1, (int)((r / rawMax) * in.box.width))]++;										
					}
				}
								
				in.histogram.data = new double[3][];
				in.histogram.data[0] = new double[histogramm[0].length];
				in.histogram.data[1] = new double[histogramm[1].length];
				in.histogram.data[2] = new double[histogramm[2].length];
			} else {
				histogramm = new int[1][in.box.width];

				
				if (SystemSettings.getCurrent().isMono16()) {

					short scale = SystemSettings.SCALE_12BIT;

					for(int x=2; x<in.box.width; x+=5) {
						for(int y=2; y<in.box.height-2; y+=5) {
							i = (in.box.width*y + x) * 2;
							if (i % 2 != 0) {
								i++;
							}
							short v1 =(short)(ImageUtil.byteToInt(in.bytePixels, i) / scale);
							short v2 = (short)(ImageUtil.byteToInt(in.bytePixels, i-2) / scale);
							short v3 = (short)(ImageUtil.byteToInt(in.bytePixels, i+2) / scale);

							in.histogram.min = v1 < in.histogram.min ? (int)v1 : in.histogram.min;
							in.histogram.max = v1 > in.histogram.max ? (int)v1 : in.histogram.max;

							histogramm[0][Math.min(in.box.width-1, (int)((v1 / rawMax) * in.box.width))]++;
							
							dev += Math.abs(v1-v2);
							dev += Math.abs(v1-v3);
							
							count++;
						}
					}

				} else {
					for(int x=2; x<in.box.width; x+=5) {
						for(int y=2; y<in.box.height; y+=5) {
							i = in.box.width*y + x;								
							short v1 = (short)(in.bytePixels[i] & 0xFF);
							short v2 = (short)(in.bytePixels[i-1] & 0xFF);
							short v3 = (short)(in.bytePixels[i-in.box.width] & 0xFF);
							
							in.histogram.min = v1 < in.histogram.min ? (int)v1 : in.histogram.min;
							in.histogram.max = v1 > in.histogram.max ? (int)v1 : in.histogram.max;

							histogramm[0][Math.min(in.box.width-1, (int)((v1 / rawMax) * in.box.width))]++;
							dev += Math.abs(v1-v2);
							dev += Math.abs(v1-v3);
							
							count++;
						}
					}
				}

				in.histogram.dev = (dev / count) * 2f;
				
				in.histogram.data = new double[1][histogramm.length];
				in.histogram.data[0] = new double[histogramm[0].length];
			}
		} catch (Exception ex) {
			Log.logError("computeHistogramm", ex);
		}
		
		// calculate logarithm
		for(int x=0; x<histogramm.length; x++) {
			for(int j=0; j<in.histogram.data[x].length; j++) {
				in.histogram.data[x][j] = Math.log10(Math.max(1, histogramm[x][j]));
				if (in.histogram.data[x][j] > in.histogram.histoMax) {
					in.histogram.histoMax = in.histogram.data[x][j];
				}
			}
		}		
	}
	
	/**
	 * Convolves the image with the kernel; ConvolveOp's default edge handling zero-fills the
	 * border pixels it cannot cover.
	 */
	public static BufferedImage processImage(BufferedImage img, Kernel kernel) {
		BufferedImageOp op = new ConvolveOp(kernel);
		// A null destination makes filter allocate and return a new image, leaving img unchanged.
		return op.filter(img, null);
	}
	
	/**
	 * Picks one of two kernels with equal odds from a 0..9 draw: even values give a blur, odd
	 * values a sharpen.
	 */
	public static Kernel random3x3Kernel() {
		int i = RANDOM.nextInt(10);
		float f = Math.max(0, i);
		
		if (i % 2 == 0) {
			// Nine weights of 1/9.1 sum to about 0.989, so the blur slightly darkens the image.
			f = 9.1f;

			return new Kernel(3, 3, new float[] {
				 1/f, 1/f, 1/f, 
				 1/f, 1/f, 1/f,
				 1/f, 1/f, 1/f});			
		} else {
			// Centre 9.203 minus eight neighbours gives a sum of 1.203, so flat areas come out
			// about 20% brighter while edges are boosted.
			return new Kernel(3, 3, new float[] {
				 -1, -1, -1, 
				 -1, 9.203f, -1,
				 -1, -1, -1});
		}
	}
	
	/**
	 * Returns how many raw pixels are strictly above the threshold; an empty array gives 0.
	 */
	public static int count(short[] rawPixels, int treshold) {
		int n = 0;
		for(int i=0; i<rawPixels.length; i++) {
			// short is signed, so stored values above 32767 read as negative and are never counted
			// for a non-negative threshold.
			if (rawPixels[i] > treshold) {
				n++;
			}
		}
		
		return n;
	}
	
	/**
	 * Sums squared differences between each pixel and its right and lower neighbours at full, half
	 * and quarter size; a sharper image has stronger local differences and scores higher.
	 */
	public static double computeQualityDiffBased(ImageProcessor ip) {
		double quality = 0;
		int width = ip.getWidth();
		int height = ip.getHeight();
		
		// Halving and quartering use integer division, so a 5x5 image gives 2x2 and 1x1 copies.
		ImageProcessor ip2 = ip.resize(width / 2, height / 2);
		ImageProcessor ip4 = ip.resize(width / 4, height / 4);
		
		// Stops one short in each direction so x+1 and y+1 stay inside; a 1-pixel-wide or tall
		// image scores 0.
		for (int x=0; x<width -1; x++)
		for (int y=0; y<height -1; y++)
		{	
			double pixel = ip.getPixelValue(x,y);
			double adjacent_hor_pixel = ip.getPixelValue(x+1,y);
			double adjacent_ver_pixel = ip.getPixelValue(x,y+1);

			// Example: pixel 10 with right neighbour 13 and lower neighbour 6 adds 9 + 16 = 25.
			quality = quality + (pixel - adjacent_hor_pixel)*(pixel - adjacent_hor_pixel) 
	                    + (pixel - adjacent_ver_pixel)*(pixel - adjacent_ver_pixel);
			
			
			// The smaller copies reuse the same x and y, so each is scanned only in the loop
			// iterations that fall inside its bounds.
			if (x < ip2.getWidth() - 1 && y < ip2.getHeight() - 1) {
			pixel = ip2.getPixelValue(x,y);
			adjacent_hor_pixel = ip2.getPixelValue(x+1,y);
			adjacent_ver_pixel = ip2.getPixelValue(x,y+1);

			quality = quality + (pixel - adjacent_hor_pixel)*(pixel - adjacent_hor_pixel) 
	                    + (pixel - adjacent_ver_pixel)*(pixel - adjacent_ver_pixel);			
			
			}
			if (x < ip4.getWidth() - 1 && y < ip4.getHeight() - 1) {
			pixel = ip4.getPixelValue(x,y);
			adjacent_hor_pixel = ip4.getPixelValue(x+1,y);
			adjacent_ver_pixel = ip4.getPixelValue(x,y+1);

			quality = quality + (pixel - adjacent_hor_pixel)*(pixel - adjacent_hor_pixel) 
	                    + (pixel - adjacent_ver_pixel)*(pixel - adjacent_ver_pixel);
			}
		}
	
		return quality;
	}
}
