/*
 * Turns a raw Bayer-mosaic frame, stored as bytes, into per-colour statistics: thresholds and
 * standard deviations from border rows, histograms, an in-place mono conversion, and per-colour
 * centre or outline measurements chosen by ADCMode. Each entry point reads the debayer pattern
 * from settings and passes the blue, green and red Histogram objects (histograms[0], [1], [2]) in
 * the order their colours appear in a 2x2 cell. A worker then walks the mosaic in steps of two
 * pixels. Histogram fields such as averagedFrames, cobSum and mergedOutline build up across frames
 * until adcTuningAverage frames are reached, and lastADCTime limits repeated classic measurements
 * in the histogram pass.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecapture.common.ADCMode;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("restriction")
public class ImageProcessorRaw extends ImageProcessorMono8 {

	/**
	 * Margin given to every Outline here: getOffsetToBorder moves an outline's minimum x and y to
	 * (30, 30).
	 */
	private static final Point ADC_OUTLINE_BORDER = new Point(30, 30);
	
	/**
	 * Per-colour thresholds from the last computeThreshold call, each already raised by 10 and
	 * capped at 255.
	 */
	private int thresholdR;
	private int thresholdG;
	private int thresholdB;
	
	/**
	 * Per-colour standard deviations from the last computeThreshold call; their mean becomes the
	 * processor's standard deviation.
	 */
	private double stdDevR;
	private double stdDevG;
	private double stdDevB;
	
	/**
	 * Time in milliseconds of the last classic measurement started from a histogram pass.
	 */
	private long lastADCTime;
	
	public ImageProcessorRaw() {
		super();
	}

	@Override
	public void computeThreshold(ImageData data) {
		// With any histogram count other than three, neither the thresholds nor the standard
		// deviation change.
		if (data.histograms.length != 3) {
			// only three-channel data is handled here
		} else {
			Threshold r = data.histograms[2].threshold;
			Threshold g = data.histograms[1].threshold;
			Threshold b = data.histograms[0].threshold;
			
			r.reset();
			g.reset();
			b.reset();
			
			// Argument order is: colour of an even row's first pixel, colour of its second pixel,
			// then the odd-row colour that is not green. For GB, even rows read G B, and thres3
			// takes red from column 0 of the row below.
			switch (settings.getDebayerPattern()) {
				case RG:
					computeThresholdRaw(data, r, g, b, false);
					break;
				case GB:
					computeThresholdRaw(data, g, b, r, true);
					break;
				case GR:
					computeThresholdRaw(data, g, r, b, true);
					break;
				case BG:
					computeThresholdRaw(data, b, g, r, false);
					break;
			}

			// Raw images use a threshold raised by 10 per channel
			thresholdR = Math.min(r.computeThreshold() + 10, 255);
			thresholdG = Math.min(g.computeThreshold() + 10, 255);
			thresholdB = Math.min(b.computeThreshold() + 10, 255);
			
			// Example: R 40, G 55, B 30 give 50, 65, 40 after the offset, so 65 is used.
			int maxThreshold = Math.max(thresholdR, Math.max(thresholdB, thresholdG));
			setThreshold(Math.min(maxThreshold, 255));
			
			stdDevR = r.computeStdDev();
			stdDevG = g.computeStdDev();
			stdDevB = b.computeStdDev();
			
			// The overall standard deviation is the plain mean of the three channels, for example
			// (4 + 6 + 8) / 3 = 6.
			setStdDev((stdDevR + stdDevG + stdDevB) / 3.0);
		}				
	}
	
	/**
	 * Feeds one sample per colour from each 2x2 cell of the top even rows 0 and 2 and of the two
	 * bottom even rows. The second green of each cell is not sampled.
	 */
	private void computeThresholdRaw(ImageData data, Threshold thres1, Threshold thres2, Threshold thres3, boolean startsWithG) {

		int width = data.box.width;
		int offset = width * 4;
		
		// The frame must exceed 9 * width bytes. For width 640 that means more than 5760; smaller
		// frames leave the three thresholds in their reset state.
		if (data.bytePixels.length <= offset * 2 + width) {
			return;
		}
		
		int i = 0;
		
		for (int y = 0; y < 4; y += 2) {
			// Stopping at width - 1 keeps i + 1 inside the row, so with an odd width the last
			// column is skipped.
			for (int x = 0; x < width - 1; x += 2) {
				i = width * y + x;
				thres1.consider(data.bytePixels[i] & 0xff);
				thres2.consider(data.bytePixels[i + 1] & 0xff);				
				if (startsWithG) {
					thres3.consider(data.bytePixels[i + width] & 0xff);
				} else {
					thres3.consider(data.bytePixels[i + width + 1] & 0xff);	
				}
			}
		}
		
		// Bottom rows are the last two even rows, so they share the parity of the top rows. The
		// third colour is read from the row above.
		for (int y = (data.box.height - 1) & ~1, end = y - 4; y > end; y -= 2) {
			for (int x = 0; x < width - 1; x += 2) {
				i = width * y + x;
				thres1.consider(data.bytePixels[i] & 0xff);
				thres2.consider(data.bytePixels[i + 1] & 0xff);	
				if (startsWithG) {
					thres3.consider(data.bytePixels[i - width] & 0xff);
				} else {
					thres3.consider(data.bytePixels[i - width + 1] & 0xff);
				}
			}
		}
	}
	
	@Override
	protected void convertRawToMono(ImageData data) {
		int i = 0;		
		int h, w, row, third, value = 0;
		
		w = data.box.width;

		boolean startsWithG = settings.getDebayerPattern().startsWithG();
		// Patterns that do not start with green begin at row 1, so the first processed row starts
		// with green. For RG, row 1 reads G B with R G below it.
		int skipLines = startsWithG ? 0 : 1;
		
		row = 0;
		
		byte[] bytePixels = data.bytePixels;
		
		if (settings.isMono16()) {
			for (h = skipLines; h < data.box.height - 1; h++) {
				for (int x = 0; x < w - 1; x++) {
					// In 16-bit mode each sample is two little-endian bytes: i is a byte offset, w
					// * 2 is one row and +2 is the next pixel.
					i = (w * h + x) * 2;
					
					if (row % 2 == 0) {
						if (x % 2 == 0) {
							third = (bytePixels[i + w * 2] & 0xff) + ((bytePixels[i + w * 2 + 1] & 0xff) << 8);
						} else {
							third = (bytePixels[i + w * 2 + 2] & 0xff) + ((bytePixels[i + w * 2 + 3] & 0xff) << 8);
						}
					} else {
						if (x % 2 == 0) {
							third = (bytePixels[i + w * 2 + 2] & 0xff) + ((bytePixels[i + w * 2 + 3] & 0xff) << 8);
						} else {
							third = (bytePixels[i + w * 2] & 0xff) + ((bytePixels[i + w * 2 + 1] & 0xff) << 8);
						}
					}
					value = ((bytePixels[i] & 0xff) + ((bytePixels[i + 1] & 0xff) << 8) + ((bytePixels[i + 2] & 0xff) + ((bytePixels[i + 3] & 0xff) << 8)) + third) / 3;
					
					// The mean is clamped to 65520 before it is split back into its low and high
					// bytes.
					if (value > 65520) {
						value = 65520;
					}
					
					bytePixels[i] = (byte) (value & 0xff);
					bytePixels[i + 1] = (byte) ((value & 0xff00) >> 8);
				}
				row++;
			}
			
		} else {
			for (h = skipLines; h < data.box.height - 1; h++) {
				for (int x = 0; x < w - 1; x++) {
					i = w * h + x;
					
					if (row % 2 == 0) {
						if (x % 2 == 0) {
							third = bytePixels[i + w] & 0xff;
						} else {
							third = bytePixels[i + w + 1] & 0xff;
						}
					} else {
						if (x % 2 == 0) {
							third = bytePixels[i + w + 1] & 0xff;
						} else {
							third = bytePixels[i + w] & 0xff;
						}
					}
					
					// The average of 3 adjacent pixels
					value = ((bytePixels[i] & 0xff) + (bytePixels[i + 1] & 0xff) + third) / 3;
							
					bytePixels[i] = (byte) (value > 255 ? 255 : value);				
				}
				row++;
			}
		}
	}

	private void computeHistogramRaw(ImageData data, Histogram histoR, Histogram histoG, Histogram histoB, Debayer.BayerPattern pattern) {
		// Odd step sizes are raised by one, so sampled positions keep the same column parity: 3
		// becomes 4, and 2 stays 2.
		int step = histoStepSize % 2 != 0 ? histoStepSize + 1 : histoStepSize;
		
		// The deviation returned by the native pass is stored on histograms[0] only.
		data.histograms[0].dev = ImageUtil.computeHistoRawNative(data, step, histoR, histoG, histoB, pattern, settings.useHistoNoise);
		
		if (settings.showColorOffsetInHisto()) {
			// The classic measurement runs while the first-passed histogram has cobFinished false,
			// or once more than 2000 ms have passed since the last run.
			if (!histoR.cobFinished || System.currentTimeMillis() - lastADCTime > 2000) {
				computeADC(data, ADCMode.CLASSIC);
				lastADCTime = System.currentTimeMillis();
			}
		}
		
		histoR.computeMinMaxUnique();
		histoG.computeMinMaxUnique();
		histoB.computeMinMaxUnique();		
		Histogram.computeAndSetUnique(histoR, histoG, histoB);
	}
	
	private void computeHistogramRaw16Bit(ImageData data, Histogram histoR, Histogram histoG, Histogram histoB, Debayer.BayerPattern pattern) {
		int step = histoStepSize % 2 != 0 ? histoStepSize + 1 : histoStepSize;
		
		data.histograms[0].dev = ImageUtil.computeHistoRaw16Bit(data, step, histoR, histoG, histoB, pattern);
		
		if (settings.showColorOffsetInHisto()) {
			if (!histoR.cobFinished || System.currentTimeMillis() - lastADCTime > 2000) {
				// This conversion runs before computeADC, whose centre and outline passes read
				// data.bytePixels16Bit when mono16 is set.
				data.convert16Bit();
				computeADC(data, ADCMode.CLASSIC);
				lastADCTime = System.currentTimeMillis();
			}
		}
		
		histoR.computeMinMaxUnique();
		histoG.computeMinMaxUnique();
		histoB.computeMinMaxUnique();		
		Histogram.computeAndSetUnique(histoR, histoG, histoB);
	}
	
	@Override
	protected void computeHisto(ImageData data) {
		if (data.histograms.length != 3) {
			// only three-channel data is handled here
		} else {
			for (Histogram h : data.histograms) {
				h.reset();
			}
			
			Histogram blue = data.histograms[0];
			Histogram green = data.histograms[1];
			Histogram red = data.histograms[2];
			
			switch (settings.getDebayerPattern()) {
				case RG:
					computeHistogramRaw(data, red, green, blue, settings.getDebayerPattern());
					break;
				case GB:
					computeHistogramRaw(data, green, blue, red, settings.getDebayerPattern());
					break;
				case GR:
					computeHistogramRaw(data, green, red, blue, settings.getDebayerPattern());
					break;
				case BG:
					computeHistogramRaw(data, blue, green, red, settings.getDebayerPattern());
					break;
			}
		}
	}
	
	/**
	 * Same dispatch as computeHisto, but uses the 16-bit histogram pass.
	 */
	protected void computeHisto16Bit(ImageData data) {
		if (data.histograms.length != 3) {
			// only three-channel data is handled here
		} else {
			for (Histogram h : data.histograms) {
				h.reset();
			}
			
			Histogram blue = data.histograms[0];
			Histogram green = data.histograms[1];
			Histogram red = data.histograms[2];
			
			switch (settings.getDebayerPattern()) {
				case RG:
					computeHistogramRaw16Bit(data, red, green, blue, settings.getDebayerPattern());
					break;
				case GB:
					computeHistogramRaw16Bit(data, green, blue, red, settings.getDebayerPattern());
					break;
				case GR:
					computeHistogramRaw16Bit(data, green, red, blue, settings.getDebayerPattern());
					break;
				case BG:
					computeHistogramRaw16Bit(data, blue, green, red, settings.getDebayerPattern());
					break;
			}
		}
	}	
	
	@Override
	protected void computeADC(ImageData data) {
		// Under EDGE_TINGE nothing is measured here; every other mode goes through the
		// two-argument computeADC.
		if (settings.getADCMode() != ADCMode.EDGE_TINGE) {
			computeADC(data, settings.getADCMode());
		}
	}
	
	
	private void computeADC(ImageData data, ADCMode mode) {
		// Null pixel data or fewer than three histograms skip the measurement. Modes that neither
		// support COG nor are OUTLINE do nothing.
		if (data.bytePixels == null || data.histograms.length < 3) {
			return;
		} else {
			Histogram blue = data.histograms[0];
			Histogram green = data.histograms[1];
			Histogram red = data.histograms[2];
			
			if (mode.supportsCOG()) {
				switch (settings.getDebayerPattern()) {
					case RG:
						computeADCCentre(data, red, green, blue, false);
						break;
					case GB:
						computeADCCentre(data, green, blue, red, true);
						break;
					case GR:
						computeADCCentre(data, green, red, blue, true);
						break;
					case BG:
						computeADCCentre(data, blue, green, red, false);
						break;
				}
			} else if (mode == ADCMode.OUTLINE) {
				switch (settings.getDebayerPattern()) {
					case RG:
						computeADCOutline(data, red, green, blue, false);
						break;
					case GB:
						computeADCOutline(data, green, blue, red, true);
						break;
					case GR:
						computeADCOutline(data, green, red, blue, true);
						break;
					case BG:
						computeADCOutline(data, blue, green, red, false);
						break;
				}
				
			}
		}
	}
	
	/**
	 * Accumulates, per channel, the positions of bright same-colour pairs into cobSum across
	 * frames. Only one.averagedFrames decides when finishCob runs for all three.
	 */
	private void computeADCCentre(ImageData data, Histogram one, Histogram two, Histogram three, boolean startsWithG) {

		int w, max1, max2, max3;
		double thres1, thres2, thres3;
		
		w = data.box.width;
		
		one.averagedFrames++;
		two.averagedFrames++;
		three.averagedFrames++;

		one.cobFinished = false;
		two.cobFinished = false;
		three.cobFinished = false;
		
		// Half of each histogram maximum acts as a second cut.
		max1 = one.max / 2;
		max2 = two.max / 2;
		max3 = three.max / 2;
		
		// A pixel must beat both cuts, so the larger one decides. With max 200 and std dev 12,
		// thres = min(100, 60) = 60, yet a sample must still exceed 100.
		thres1 = one.getStdDev() > 0 ? Math.min(max1, one.getStdDev() * 5) : one.getThreshold();
		thres2 = two.getStdDev() > 0 ? Math.min(max2, two.getStdDev() * 5) : two.getThreshold();
		thres3 = three.getStdDev() > 0 ? Math.min(max3, three.getStdDev() * 5) : three.getThreshold();
		
		// In mono16 mode both cuts are divided by SCALE_12BIT (max by integer division), because
		// the buffer is read one byte per sample.
		if (settings.isMono16()) {
			thres1 /= (double) SystemSettings.SCALE_12BIT;
			thres2 /= (double) SystemSettings.SCALE_12BIT;
			thres3 /= (double) SystemSettings.SCALE_12BIT;
			
			max1 /= SystemSettings.SCALE_12BIT;
			max2 /= SystemSettings.SCALE_12BIT;
			max3 /= SystemSettings.SCALE_12BIT;
		}
		
		byte[] buffer = settings.isMono16() ? data.bytePixels16Bit : data.bytePixels;

		int p1, cog11, p2, cog21, p3, cog31;
		
		// Each step covers two rows and four columns and compares a pixel with the same-colour
		// pixel two columns to its right. Columns from w - 4 onward are not visited.
		for (int y = 0; y < data.box.height - 1; y += 2) {
			for (int x = 0; x < w - 4; x += 4) {
				int i = w * y + x;
				
				p1 = buffer[i] & 0xff;
				cog11 = buffer[i + 2] & 0xff;
				
				p2 = buffer[i + 1] & 0xff;
				cog21 = buffer[i + 3] & 0xff;

				if (startsWithG) {
					p3 = buffer[i + data.box.width] & 0xff;
					cog31 = buffer[i + data.box.width + 2] & 0xff;					
				} else {
					p3 = buffer[i + data.box.width + 1] & 0xff;
					cog31 = buffer[i + data.box.width + 3] & 0xff;					
				}
				
				if (p1 > thres1 && p1 > max1) {
					if (cog11 > thres1 && cog11 > max1) {
						// Both x positions are added and y is added twice, which matches the count
						// of 2, so cobSum / cobCount stays the mean position.
						one.cobSum.x += x;
						one.cobSum.x += x + 2;
						one.cobSum.y += 2 * y;
						one.cobCount += 2;
					}
				}
				
				if (p2 > thres2 && p2 > max2) {
					if (cog21 > thres2 && cog21 > max2) {
						two.cobSum.x += x + 1;
						two.cobSum.x += x + 3;
						two.cobSum.y += 2 * y;
						two.cobCount += 2;
					}
				}

				if (p3 > thres3 && p3 > max3) {
					if (cog31 > thres3 && cog31 > max3) {
						three.cobSum.x += startsWithG ? x : x + 1;
						three.cobSum.x += startsWithG ? x + 2 : x + 3;
						// Channel three lies in row y + 1, at column x or x + 1 depending on the
						// pattern.
						three.cobSum.y += 2 * (y + 1);
						three.cobCount += 2;
					}
				}
			}
		}

		if (one.averagedFrames >= settings.adcTuningAverage) {
			one.finishCob();
			two.finishCob();
			three.finishCob();
		}
	}
	
	private void computeADCOutline(ImageData data, Histogram one, Histogram two, Histogram three, boolean startsWithG) {

		one.averagedFrames++;
		two.averagedFrames++;
		three.averagedFrames++;
		
		List<Point> onePoints1 = new ArrayList<>();
		List<Point> onePoints2 = new ArrayList<>();
		
		List<Point> twoPoints1 = new ArrayList<>();
		List<Point> twoPoints2 = new ArrayList<>();
		
		List<Point> threePoints1 = new ArrayList<>();
		List<Point> threePoints2 = new ArrayList<>();
		
		final int w = data.box.width;
		// computeExtend steps j by 2, so a window checks OUTLINE_STEP same-colour samples. For
		// example, a step of 3 gives a cycle of 6 and samples at j = 0, 2 and 4.
		final int cycle = ImageUtil.OUTLINE_STEP * 2;
		
		// The buffer is read one byte per sample (0..255), so 16-bit thresholds are divided by
		// SCALE_12BIT, once per frame as in computeADCCentre.
		byte[] buffer = settings.isMono16() ? data.bytePixels16Bit : data.bytePixels;
		int thres1 = one.getThreshold();
		int thres2 = two.getThreshold();
		int thres3 = three.getThreshold();
		if (settings.isMono16()) {
			thres1 /= SystemSettings.SCALE_12BIT;
			thres2 /= SystemSettings.SCALE_12BIT;
			thres3 /= SystemSettings.SCALE_12BIT;
		}

		for (int y = 0; y < data.box.height; y++) {
			int i = w * y;

			// Find the first and last segment of the line whose sampled pixels are all above threshold,
			// from left to right and right to left
			
			if (y % 2 == 0) {
				// Even rows feed channel one from column 0 and channel two from column 1. Odd rows
				// feed channel three from its own column (0 when the pattern starts with G, else 1).
				computeExtend(buffer, i, i + w - 1, thres1, cycle, y, onePoints1, onePoints2);
				computeExtend(buffer, i + 1, i + w, thres2, cycle, y, twoPoints1, twoPoints2);
			} else {
				computeExtend(buffer, startsWithG ? i : i + 1, startsWithG ? i + w - 1 : i + w, thres3, cycle, y, threePoints1, threePoints2);
				// With the loop's own increment the next row is y + 3, so rows 0, 1, 4, 5, 8, 9
				// and so on are visited.
				y += 2;
			}
		}
		
		Outline outline1 = new Outline(onePoints1, onePoints2, ADC_OUTLINE_BORDER);
		Outline outline2 = new Outline(twoPoints1, twoPoints2, ADC_OUTLINE_BORDER);
		Outline outline3 = new Outline(threePoints1, threePoints2, ADC_OUTLINE_BORDER);
		
		// One offset is used for all three outlines, so their positions relative to each other are
		// kept.
		Point offset = outline1.getOffsetToBorder();
		
		outline1.translate(offset);
		outline2.translate(offset);		
		outline3.translate(offset);
		
		one.addOutline(outline1);
		two.addOutline(outline2);
		three.addOutline(outline3);
		
		// Only one.averagedFrames gates publishing and is reset. The merged outlines are cleared after
		// copying.
		if (one.averagedFrames >= settings.adcTuningAverage) {
			one.outline = one.mergedOutline.copy();
			two.outline = two.mergedOutline.copy();
			three.outline = three.mergedOutline.copy();
			
			one.mergedOutline = null;
			two.mergedOutline = null;
			three.mergedOutline = null;
			
			one.averagedFrames = 0;
		}
	}

	/**
	 * Finds the first window from the left and the last window from the right in which every other
	 * sample exceeds t. Both x values are offsets from start. A point pair is added only when both
	 * windows are found; a row with no left window adds nothing.
	 */
	private void computeExtend(byte[] data, int start, int stop, int t, int cycle, int y,
			List<Point> points1,
			List<Point> points2) {
		
		boolean valid;
		int leftX = -1;
		int iterate = cycle;
		
		for (int i = start; i < stop - iterate; i += 2) {
			valid = true;
			
			for (int j = 0; j < iterate; j += 2) {
				// Putting && valid second means every sample in the window is read, even after one
				// fails.
				valid = (data[i + j] & 0xff) > t && valid;
			}
			
			if (leftX == -1 && valid) {
				// Found first
				leftX = i - start;
				break;
			}
		}
		
		if (leftX == -1) {
			return;
		}
		
		// The right scan starts at stop - 1 and moves left in steps of 2 until a window passes.
		for (int i = stop - 1; i > start + iterate; i -= 2) {
			valid = true;
			
			for (int j = 0; j < iterate; j += 2) {
				valid = (data[i - j] & 0xff) > t && valid;
			}
			
			if (valid) {
				// Found last
				points1.add(new Point(leftX, y));
				points2.add(new Point(i - start, y));
				break;
			}
		}
	}
	
	
	/**
	 * Counts two-byte little-endian sample values into h, which needs 65536 entries; it reads
	 * pairs, so the buffer length must be even.
	 */
	private static void testJava(byte[] buffer, int[] h) {
		for (int i = 0; i < buffer.length; i += 2) {
			h[(buffer[i] & 0xff) + ((buffer[i + 1] & 0xff) << 8)]++;  
		}
	}
	
	/**
	 * Fills a buffer with the two bytes of intToByte(1111), then times testJava over 10 loops of
	 * 1000 runs and prints every non-zero bin of the first run.
	 */
	public static void main(String[] arg) {
		int[] h = new int[65536];
		byte[] buffer = new byte[2000000];

		byte[] s = ImageUtil.intToByte(1111);
		
		for (int i = 0; i < buffer.length; i += 2) {
			buffer[i] = s[0];
			buffer[i + 1] = s[1];
		}
		
		int runs = 1000;
		int loops = 10;
		long timeJava = 0;
		long timeNative = 0;
		long time = System.currentTimeMillis();
		
		for (int l = 0; l < loops; l++) {
			for (int i = 0; i < runs; i++) {
				time = System.currentTimeMillis();
				timeNative += System.currentTimeMillis() - time;
				
				for (int x = 0; x < h.length; x++) {
					if (l == 0 && i == 0 && h[x] > 0) {
						System.out.println("native " + x + " -> " + h[x]);
					}
				}
				
				// A fresh array for each run keeps counts from building up across runs.
				h = new int[65536];
				
				time = System.currentTimeMillis();
				testJava(buffer, h);
				timeJava += (System.currentTimeMillis() - time);
				
				for (int x = 0; x < h.length; x++) {
					if (l == 0 && i == 0 && h[x] > 0) {
						System.out.println("java " + x + " -> " + h[x]);
					}
				}
			}
		}
		
		// Totals are divided by loops, giving milliseconds per 1000 runs.
		System.out.println("Time native: " + timeNative / loops);
		System.out.println("Time java: " + timeJava / loops);
		System.exit(0);
	}
}
