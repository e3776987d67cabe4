/*
 * Scores frame sharpness in two ways. compute samples vertical and horizontal lines through the
 * quality box taken from the edge detector. It adds up how many pixels each strong intensity jump
 * spans and subtracts the total from 10000, so steeper edges give higher scores. It updates
 * currentQuality and maxQuality. computeQuality instead wraps the pixels in an ImageJ processor
 * and returns calculate's multi-scale sum of squared neighbour differences, where larger also
 * means sharper.
 */
package de.lanlenix.firecapture.preprocessing;

import blobDetection.BlobDetection;

import de.lanlenix.firecapture.util.ImageUtil;

import ij.LookUpTable;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.util.List;

/**
 * Quality estimator. <p>
 * This estimator tries to look at the limb of the sun in a solar image. If we find a bad seeing there it takes the frame away. <p> 
 * As larger the value as better is the quality
 */
public class GradientQualityEstimator extends QualityEstimator
{
	private static final ColorModel CM = LookUpTable.createGrayscaleColorModel(false);
	/**
	 * Holds the processor from the most recent computeQuality call and is replaced on every call.
	 */
	private ImageProcessor ip;

	public GradientQualityEstimator()
	{
		this.name = "Quality  (Gradient)";
	}

	public double computeQuality(byte[] raw_pixels, Rectangle size)
	{
		ip = new ByteProcessor(size.width, size.height, raw_pixels, CM);
		return calculate(ip);
	}

	public double computeQuality(int[] raw_pixels, Rectangle size)
	{
		ip = new ColorProcessor(size.width, size.height, raw_pixels);
		return calculate(ip);
	}

	@Override
	public void compute(byte[] raw_pixels, BlobDetection edgeDetector)
	{
		Rectangle box = getQualityBox(edgeDetector);
		// With no usable box the score is 0, and the method returns without calling done().
		if (!isValidBox(box))
		{
			currentQuality = 0;
			return;
		}
		int[] p = ImageUtil.convertToShort(raw_pixels);
		int gradient = 0;
		int hough = 30; // How many beams
		int low = 30;
		int treshold = 40;
		List<int[]> lines = ImageUtil.computeVLines(p, edgeDetector.getOriginalSize(), box, hough);
		lines.addAll(ImageUtil.computeHLines(p, edgeDetector.getOriginalSize(), box, hough));
		for (int[] s : lines)
		{
			int c = 0; // offset
			// c is the reference index. For example, the line [50, 55, 60, 100] passes 5 and 10,
			// and at i = 3 the step 100 - 50 = 50 > 40 adds 3. A sharp [50, 100] adds only 1.
			for (int i = 1; i < s.length; i++)
			{
				int v = s[i];
				// Pixels darker than 30 move the reference forward, so dark background does not
				// count toward edge width.
				if (v < low)
				{
					c++;
				}
				else if (Math.abs(v - s[c]) > treshold)
				{
					gradient += i - c;
					c = i;
				}
			}
		}
		// Inverting makes short edge spans score high. A long total can push the score below zero.
		gradient = 10000 - gradient;
		if (gradient > maxQuality)
		{
			maxQuality = gradient;
		}
		currentQuality = gradient;
		done();
	}

	@Override
	public void compute(int[] raw_pixels, BlobDetection edgeDetector)
	{
		// Same line scan as the byte version, but applied directly to the int pixels.
		Rectangle box = getQualityBox(edgeDetector);
		if (!isValidBox(box))
		{
			currentQuality = 0;
			return;
		}
		int gradient = 0;
		int hough = 30; // How many beams
		int low = 30;
		int treshold = 40;
		
		List<int[]> lines = ImageUtil.computeVLines(raw_pixels, edgeDetector.getOriginalSize(), box, hough);
		lines.addAll(ImageUtil.computeHLines(raw_pixels, edgeDetector.getOriginalSize(), box, hough));
		for (int[] s : lines)
		{
			int c = 0; // offset
			for (int i = 1; i < s.length; i++)
			{
				if (s[i] < low)
				{
					c++;
				}
				else if (Math.abs(s[i] - s[c]) > treshold)
				{
					gradient += i - c;
					c = i;
				}
			}
		}
		gradient = 10000 - gradient;
		if (gradient > maxQuality)
		{
			maxQuality = gradient;
		}
		currentQuality = gradient;
		done();
	}
	

	/**
	 * Old method: mean of the edge image
	 */
	double calculateOld(ImageProcessor ip)
	{
		double quality = 0;
		// findEdges runs on a copy, so the caller's processor is unchanged.
		ImageProcessor edges = ip.duplicate();
		edges.findEdges();
		quality = ImageStatistics.getStatistics(edges, 2, null).mean;
		return quality;
	}

	double calculate(ImageProcessor ip)
	{
		double quality = 0.0;

		int width = ip.getWidth();
		int height = ip.getHeight();
		// Half- and quarter-size copies add coarser-scale contrast to the sum.
		ImageProcessor ip2 = ip.resize(width / 2, height / 2);
		ImageProcessor ip4 = ip.resize(width / 4, height / 4);

		double pixel;
		double adjacent_hor_pixel;
		double adjacent_ver_pixel;

		for (int x = 0; x < width - 1; x++)
		{
			for (int y = 0; y < height - 1; y++)
			{
				// standard res.
				pixel = ip.getPixelValue(x, y);
				adjacent_hor_pixel = ip.getPixelValue(x + 1, y);
				adjacent_ver_pixel = ip.getPixelValue(x, y + 1);
				quality += (pixel - adjacent_hor_pixel) * (pixel - adjacent_hor_pixel);
				quality += (pixel - adjacent_ver_pixel) * (pixel - adjacent_ver_pixel);

				// 1/2 res.
				if (x < ip2.getWidth() - 1 && y < ip2.getHeight() - 1)
				{
					pixel = ip2.getPixelValue(x, y);
					adjacent_hor_pixel = ip2.getPixelValue(x + 1, y);
					adjacent_ver_pixel = ip2.getPixelValue(x, y + 1);
					quality += (pixel - adjacent_hor_pixel) * (pixel - adjacent_hor_pixel);
					quality += (pixel - adjacent_ver_pixel) * (pixel - adjacent_ver_pixel);
				}

				// 1/4 res.
				if (x < ip4.getWidth() - 1 && y < ip4.getHeight() - 1)
				{
					// For example, pixel 10 with right neighbour 14 and lower neighbour 10 adds 16
					// + 0.
					pixel = ip4.getPixelValue(x, y);
					adjacent_hor_pixel = ip4.getPixelValue(x + 1, y);
					adjacent_ver_pixel = ip4.getPixelValue(x, y + 1);
					quality += (pixel - adjacent_hor_pixel) * (pixel - adjacent_hor_pixel);
					quality += (pixel - adjacent_ver_pixel) * (pixel - adjacent_ver_pixel);
				}
			}
		}

		// The sum is not divided by pixel count, so scores only compare between frames of the same
		// size.
		return quality;
	}

	@Override
	public String getDescription()
	{
		return "Capture frames with a minimum quality only\nThis filter is a quality pre-filter based on the gradient of the limb";
	}
}
