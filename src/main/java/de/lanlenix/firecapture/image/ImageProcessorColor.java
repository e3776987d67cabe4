/*
 * Processes color frames held as packed ints in data.rgbPixels, with red in bits 16 to 23, green
 * in bits 8 to 15 and blue in bits 0 to 7. It copies frames into capture buffers, flips them,
 * corrects dark frames and hot pixels, aligns, applies gain, and builds histograms, thresholds and
 * ADC measurements. For raw Bayer data most calls go to the internal ImageProcessorMono8: some
 * checks test isRawBayer alone, others also need alwaysCaptureColor to be off. computeThreshold
 * stores per-channel thresholds that the ADC methods read when autoComputeThreshold is set, so it
 * must run first for those values to be current. Throughout, histograms index 0 is blue, 1 is
 * green and 2 is red.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecapture.capture.Work;
import de.lanlenix.firecapture.common.ADCMode;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class ImageProcessorColor extends AbstractImageProcessor {
	
	/**
	 * Delegate for raw Bayer frames, which are single-channel; setThresholdInPercent also forwards
	 * to it.
	 */
	AbstractImageProcessor monoProcessor = new ImageProcessorMono8();
	
	/**
	 * Margin added to each channel's background threshold in computeThreshold.
	 */
	private static final int THRESHOLD_OFFSET = 10;

	/**
	 * Per-channel thresholds set by computeThreshold; computeADCCentre and computeADCOutline use
	 * them instead of the shared threshold when autoComputeThreshold is on.
	 */
	private int thresholdR;

	private int thresholdG;

	private int thresholdB;

	@Override
	protected boolean cloneData(Work w, ImageData data, FileType type, Rectangle box) {
		// Raw Bayer frames go to the mono copy unless color capture is forced.
		if(settings.isRawBayer && !settings.alwaysCaptureColor) 
			return monoProcessor.cloneData(w, data, type, box);
		 
		switch (type) {
		case JPG:
		case PNG:
			// JPG and PNG keep the packed ints. With cutout, only the box region is copied;
			// otherwise the whole frame is copied.
			if(settings.cutoutImage())
				ImageUtil.clone(data.rgbPixels, w.getDataRgb(), box);
			else
				cloneData(data.rgbPixels,  w.getDataRgb());
			return true;
		default:
			// Other file types get three bytes per pixel; the final argument is false only for SER
			// output.
			ImageUtil.cloneColor(data.rgbPixels, w.getDataBytes(), box, !(type.isSER()));
			return true;
		}
	}

	@Override
	public void prefillData(Work w, FileType type, Rectangle box) {
		// Buffer sizes match what cloneData writes: one int per pixel for JPG and PNG, three bytes
		// per pixel otherwise. For example, a 640x480 box gives 921,600 bytes.
		if(settings.recordRAW())
			monoProcessor.prefillData(w, type, box);
		else if(type == FileType.JPG || type == FileType.PNG)
			w.setDataRgb(new int[box.width * box.height]);
		else {
			w.setDataBytes(new byte[box.width * box.height * 3]);	
		}
	}

	protected int[] cloneData(int[] data, int[] clone) {
		// A null target returns null and copies nothing. A target shorter than data makes
		// System.arraycopy throw IndexOutOfBoundsException.
		if(clone == null)
			return null;
		
		System.arraycopy(data, 0, clone, 0, data.length);
		
		return clone;
	}

	private boolean processRaw() {
		return settings.isRawBayer;
	}

	@Override
	public void flipX(ImageData data) {
		// Uses the same delegation rule as cloneData, so flips stay consistent with how the frame
		// was copied.
		if(settings.isRawBayer && !settings.alwaysCaptureColor)
			monoProcessor.flipX(data);
		else			
			flipX(data.rgbPixels);
	}

	@Override
	public void flipXY(ImageData data) {
		if(settings.isRawBayer && !settings.alwaysCaptureColor) 
			monoProcessor.flipXY(data);
		else
			flipXY(data.rgbPixels);
	}

	@Override
	public void flipY(ImageData data) {
		if(settings.isRawBayer && !settings.alwaysCaptureColor)
			monoProcessor.flipY(data);
		else
			flipY(data.rgbPixels);
	}
	
	public static void flipXY(int[] rgbPixels) {
		// Reversing the whole array mirrors both axes at once. For example, [a,b,c,d] becomes
		// [d,c,b,a]; with an odd length the middle pixel stays put.
		for (int i = 0, j = rgbPixels.length - 1; i < j; i++, j--) {
			int temp = rgbPixels[i];
			rgbPixels[i] = rgbPixels[j];
			rgbPixels[j] = temp;
		}
	}

	public static void flipY(int[] rgbPixels) {
		// The geometry comes from the current SystemSettings size, not from the frame's box, so
		// the array must use that width.
		Rectangle size = SystemSettings.getCurrent().getCurrentSize();
		int[] temp = new int[size.width];
		
		// Swaps row y with row height-1-y through a one-row buffer. With height 5, rows 0 and 4
		// swap, rows 1 and 3 swap, and row 2 stays.
		for (int y = 0; y < (size.height / 2); y++) {
			System.arraycopy(rgbPixels, y * size.width, temp, 0, size.width);
			System.arraycopy(rgbPixels, (size.height - 1 - y) * size.width, rgbPixels, y * size.width, size.width);
			System.arraycopy(temp, 0, rgbPixels, (size.height - 1 - y) * size.width, size.width);
		}
	}

	public static void flipX(int[] rgbPixels) {
		Rectangle size = SystemSettings.getCurrent().getCurrentSize();
		
		int start;
		for (int y = 0; y < size.height ; y++) {
			// Reverses each row in place by swapping from both ends toward the middle.
			for (int i = start = y * size.width, j = start + size.width - 1; i < j; i++, j--) {
				int temp = rgbPixels[i];
				rgbPixels[i] = rgbPixels[j];
				rgbPixels[j] = temp;
			}
		}		
	}
	
	@Override
	public void convertMono16To8Bit(byte[] src, byte[] dst) {
		//TODO: implement for colors
	}

	@Override
	protected void correctHotpixel(ImageData data, int index, List<Integer> neighborIndexes) {
		// Raw Bayer delegates here whether or not color capture is forced.
		if(settings.isRawBayer) {
			monoProcessor.correctHotpixel(data, index, neighborIndexes);
			return;
		}
		
		try {
			// Each channel of the corrected pixel becomes the mean of the neighbours' channels;
			// for example, red values 10, 20 and 30 give 20. An empty neighbour list divides by
			// zero, which the catch logs, leaving the pixel unchanged.
			short[] rgb = new short[3]; 
			for(Integer correctValue : neighborIndexes) {
				short[] s1 = ImageUtil.rgbToShorts(data.rgbPixels[correctValue]);
				for(int i = 0; i < 3; i++)
					rgb[i] += s1[i];
			}
			
	
			for (int i = 0; i < 3; i++) {
				rgb[i] /= neighborIndexes.size();
			}
	
			data.rgbPixels[index] = ImageUtil.shortsToRGB(rgb);
		}
		catch(Throwable e) {
			Log.logError("HPC failed", e);
		}
	}

	@Override
	public void substractDark(ImageData data) {
		if(settings.isRawBayer) {
			monoProcessor.substractDark(data);
			return;
		}
		
		// With no dark frame, or one of a different size, the frame is left untouched.
		if(darkFrame == null || darkFrame.rgbPixels == null || darkFrame.rgbPixels.length != data.rgbPixels.length)
			return;
		
		for(int i = 0; i < data.rgbPixels.length; i++) {
			short[] rgb = ImageUtil.rgbToShorts(data.rgbPixels[i]);
			short[] darkRGB = ImageUtil.rgbToShorts(darkFrame.rgbPixels[i]);
			// Subtraction is per channel and clamped at 0, so 50 minus 70 gives 0 rather than
			// wrapping.
			rgb[0] = (short) Math.max(rgb[0] - darkRGB[0], 0);
			rgb[1] = (short) Math.max(rgb[1] - darkRGB[1], 0);
			rgb[2] = (short) Math.max(rgb[2] - darkRGB[2], 0);
			data.rgbPixels[i] = ImageUtil.shortsToRGB(rgb);
		}
	}

	@Override
	protected void alignImageCentered(ImageData data, Blob b) {
		if(b == null) return;
		
		if(processRaw()) {
			monoProcessor.alignImageCentered(data, b);
			return;
		}
		
		int xMin = b.getMinX();
		int yMin = b.getMinY();
		int imgWidth = b.getImgWidth();
		int imgHeight = b.getImgHeight();
		// The shift is the blob centre minus the image centre. For example, minX 100, width 40 and
		// imgWidth 640 give 120 - 320 = -200.
		int deltaX = (xMin + b.getWidth() / 2) - imgWidth / 2;
		int deltaY = (yMin + b.getHeight() / 2) - imgHeight / 2;
		int pixToMove;
		int index;
		
		try {
			ImageUtil.alignColorImage(data.rgbPixels, imgWidth, imgHeight, deltaX, deltaY);
		}
		catch(UnsatisfiedLinkError e) {
			// native library unavailable: shift the pixels in Java
			pixToMove = deltaY * imgWidth + deltaX;
			index = 0;
			// The shift is one linear offset, deltaY*imgWidth+deltaX, so pixels can wrap across
			// row ends. A positive offset copies from later indices, so the loop walks forward to
			// read sources before they are overwritten; a negative offset walks backward for the
			// same reason. Sources beyond the array become 0.
			if (pixToMove > 0) {
				for (int j = 0; j < imgHeight; j++) {
					for (int x = 0; x < imgWidth; x++) {
						int i = j * imgWidth + x;
						index = i + pixToMove;
						data.rgbPixels[i] = index >= data.rgbPixels.length ? 0 : data.rgbPixels[index];
						data.bytePixels[i] = index >= data.bytePixels.length ? 0 : data.bytePixels[index];
					}
				}
			} else {
				for (int j = imgHeight - 1; j >= 0; j--) {
					for (int x = imgWidth - 1; x >= 0; x--) {
						int i = j * imgWidth + x;
						index = i + pixToMove;
						data.rgbPixels[i] = index < 0 ? 0 : data.rgbPixels[index];
						data.bytePixels[i] = index < 0 ? 0 : data.bytePixels[index];
					}
				}
			}
		}
		
		// The blob's stored position is updated by the same shift so later frames measure against
		// the moved image.
		b.update(deltaX, deltaY);
	}

	@Override
	protected void alignImageShifted(ImageData data, Blob b) {
		if(b == null) return;
		
		if(processRaw()) {
			monoProcessor.alignImageShifted(data, b);
			return;
		}
		
		// Reads come from this copy because data.rgbPixels is overwritten in place.
		int[] rgbClone = data.rgbPixels.clone();
		int width = b.getImgWidth();
		int height = b.getImgHeight();
		// An explicit offset takes priority; otherwise the shift is how far the blob moved since
		// its previous position.
		int deltaX = b.offset != null ? b.offset.x : b.getMinX() - b.getOldX();
		int deltaY = b.offset != null ? b.offset.y : b.getMinY() - b.getOldY();
		
		int index = 0;
		for (int y = deltaY; y < height + deltaY; y++) {
			for (int x = deltaX; x < width + deltaX; x++) {
				int i = (width * y) + x;
				 // The flag is true when the source index lies outside the array or outside the
				 // current row; those pixels become 0.
				 boolean valid = ((((i < 0) || (x < 0)) || (x >= width)) || (i >= rgbClone.length));
				 
				data.rgbPixels[index] = valid ? 0 : rgbClone[i];
				index++;
			}
		}

		b.xOffset = deltaX;
		b.yOffset = deltaY;
		// xMin is a fraction of the width, so deltaX 64 on a 640-pixel frame lowers it by 0.1.
		b.xMin -= (float)deltaX/b.getImgWidth();
		b.yMin -= (float)deltaY/b.getImgHeight();
	}

	@Override
	protected void insertTimestamp(ImageData data, Rectangle roi) {
		// Timestamps always go through the mono processor, even for color frames.
		monoProcessor.insertTimestamp(data, roi);
	}

	@Override
	protected void computeADC(ImageData data) {
		if(!settings.adcTuning || data.rgbPixels == null || data.histograms.length < 3)
			return;
		
		if(settings.getADCMode() == ADCMode.OUTLINE)
			computeADCOutline(data);
		else if(settings.getADCMode().supportsCOG()) {
			computeADCCentre(data);
		}
	}

	@Override
	protected void computeHisto(ImageData data) {
		if(!settings.showColorHistogram()) {
			monoProcessor.computeHisto(data);
			return;
		}
		
		// The RGB path needs exactly three histograms; otherwise nothing is updated.
		if(data.histograms.length != 3)
			return;
		
		if(settings.showColorOffsetInHisto()) {
			computeADCCentre(data);
		}
		
	
		for(Histogram h : data.histograms)
			h.reset();
		
		ImageUtil.computeHistoRGB(data, histoStepSize);

		for(Histogram h : data.histograms) 
			h.computeMinMaxUnique();
		
		// Runs after every channel's own computeMinMaxUnique.
		Histogram.computeAndSetUnique(data.histograms[0], data.histograms[1], data.histograms[2]);
	}

	@Override
	protected int computeAutoHistoTargetDiff(ImageData data, int targetHisto) {
		if(data.histograms.length != 3)
			return 0;
		
		// Compares the target with the brightest channel. For example, target 80 with ratios 60,
		// 72 and 65 returns 8.
		int maxRatio = Math.max(data.histograms[0].ratio, Math.max(data.histograms[1].ratio, data.histograms[2].ratio));
		return targetHisto - maxRatio;
	}

	@Override
	public ImageData clone(ImageData data) {
		// Only the box and the color pixels are carried over; the box object is shared, not
		// copied.
		ImageData clone = new ImageData();
		clone.box = data.box;
		clone.rgbPixels = data.rgbPixels.clone();
		return clone;
	}

	@Override
	public long computeDifference(ImageData data1, ImageData data2) {
		return 0L;
	}
	
	@Override
	public int getBitDepth() {
		// One byte per pixel when recording raw, three for color.
		return settings.recordRAW() ? 1 : 3;
	}

	@Override
	protected void invert(ImageData data) {
		if(!settings.isRawBayer) {
			for(int i = 0; i < data.rgbPixels.length; i++)
				data.rgbPixels[i] = ~data.rgbPixels[i];
			
			return;
		}
		
		monoProcessor.invert(data);
	}

	@Override
	public void resetDarkFrame() {
		super.resetDarkFrame();
		if(settings.isRawBayer)
			monoProcessor.resetDarkFrame();
	}

	@Override
	protected void substractFlatField(ImageData data) {
		if(settings.isRawBayer)
			monoProcessor.substractFlatField(data);
		
	}

	@Override
	protected void applySoftwareGain(ImageData data, final float factor) {
		if(settings.isRawBayer) {
			monoProcessor.applySoftwareGain(data, factor);
			return;
		}
		
		for(int i = 0; i < data.bytePixels.length; i++)
			data.bytePixels[i] = (byte) Math.min(255, factor *  (data.bytePixels[i] & 0xFF));
		
		for(int i = 0; i < data.rgbPixels.length; i++) {
			int r = (int) Math.min(255, factor *  (data.rgbPixels[i] >> 16 & 0xFF));
			int g = (int) Math.min(255, factor *  (data.rgbPixels[i] >> 8 & 0xFF));
			int b = (int) Math.min(255, factor *  (data.rgbPixels[i] >> 0 & 0xFF));
			data.rgbPixels[i] = (r & 0xFF) << 16 |  (g & 0xFF) << 8 |  (b & 0xFF) << 0;	
		}
	}

	@Override
	protected Point computeCOG(ImageData data) {
		return ImageUtil.computeCOG(data.rgbPixels, data.box, getThreshold());
	}

	@Override
	public void computeThreshold(ImageData data) {
		
		// The background is sampled from the first and last four rows. With width 640 that is 2560
		// pixels at each end, and frames of eight rows or fewer are skipped.
		int size = data.box.width * 4;
		
		if(data.rgbPixels.length <= size * 2)
			return;
		
		Threshold r = data.histograms[2].threshold;
		Threshold g = data.histograms[1].threshold;
		Threshold b = data.histograms[0].threshold;
		
		r.reset();
		g.reset();
		b.reset();
		
		for(int i = 0; i < size; i++) {
			r.consider((data.rgbPixels[i] >>> 16) & 0xFF);
			g.consider((data.rgbPixels[i] >>> 8) & 0xFF);
			b.consider((data.rgbPixels[i]) & 0xFF);
			
		}
		
		for (int i = data.rgbPixels.length - 1; i > data.rgbPixels.length - size; i--) {
			r.consider((data.rgbPixels[i] >> 16) & 0xFF);
			g.consider((data.rgbPixels[i] >> 8) & 0xFF);
			b.consider((data.rgbPixels[i]) & 0xFF);
		}
		
		// Each channel's threshold is built from its own histogram's Threshold object, reset above
		// so earlier frames don't leak in.
		thresholdR = r.computeThreshold() + THRESHOLD_OFFSET;
		thresholdG = g.computeThreshold() + THRESHOLD_OFFSET;
		thresholdB = b.computeThreshold() + THRESHOLD_OFFSET;
		
		// Example: channel thresholds 20, 35 and 28 become 30, 45 and 38 after the offset, so 45
		// is used. The result is capped at 255.
		int maxThreshold = Math.max(thresholdR, Math.max(thresholdB, thresholdG));
		
		setThreshold(Math.min(maxThreshold, 255));
		
		// The stored standard deviation is the mean over the three channels.
		setStdDev((r.computeStdDev() + g.computeStdDev() + b.computeStdDev()) / 3d );
	}

	@Override
	public void setThresholdInPercent(int value) {
		super.setThresholdInPercent(value);
		if(monoProcessor != null)
			monoProcessor.setThresholdInPercent(value);
	}

	@Override
	public boolean stackImage(ImageData data, int[] stackedImage) {
		
		// A size mismatch returns false without adding anything; otherwise only the red byte of
		// each pixel is accumulated.
		if(stackedImage.length != data.rgbPixels.length)
			return false;
		
		for(int i = 0; i < data.rgbPixels.length; i++) 
			stackedImage[i] += (data.rgbPixels[i] >>> 16) & 0xFF;
		
		return true;
	}

	@Override
	public double computeFWHM(ImageData data, Rectangle roi) {
		
		computeHisto(data);
	
		int count = 0;
		int max = data.getHistoMax();
		// Signal is five standard deviations when one is known, else the plain threshold.
		double signal = stdDev > 0d ? stdDev * 5 : threshold;
		
		if(roi != null) {
			int width = data.box.width;
			
			for(int y = roi.y; y < roi.y + roi.height; y++)
				for(int x = roi.x; x < roi.x + roi.width; x++) {
					// ROI coordinates are indexed with the frame box width.
					int i = (width * y) + x;
					
					int value = (data.rgbPixels[i] >>> 16) & 0xFF;
					if(value > signal && value > max / 2) count++;
					
				}
			
		}
		else {
			for(int i = 0; i < data.rgbPixels.length; i++) {
				int value = (data.rgbPixels[i] >>> 16) & 0xFF;
				if(value > signal && value > max / 2) count++;
			}
		}
		
		if(count <= 2)
			return 0d;
		
		// The count of bright red pixels is treated as a disc's area and turned into its diameter.
		// For example, 314 pixels gives 2*sqrt(100) = 20; two or fewer give 0.
		return 2 * Math.sqrt(count / Math.PI);
	}

	private void computeADCCentre(ImageData data) {
		if(data.rgbPixels == null || data.histograms.length < 3)
			return;
		
		int tB, tG, tR, x, y, w, r, g, b, i;
		
		// The shared threshold applies to all channels unless auto threshold supplies per-channel
		// values.
		tB = tG = tR = threshold;
		
		if(settings.autoComputeThreshold) {
			tR = thresholdR;
			tG = thresholdG;
			tB = thresholdB;
		}
		
		w = data.box.width;
		
		Histogram hRed = data.histograms[2];
		Histogram hGreen = data.histograms[1];
		Histogram hBlue = data.histograms[0];
		
		hRed.averagedFrames++;
		hGreen.averagedFrames++;
		hBlue.averagedFrames++;
		int step = settings.getBlobStepSize();
		
		// Skips the one-pixel border and samples every step pixels in both directions. Each sample
		// feeds the channel histograms and, above threshold, that channel's centre sums.
		for (y = 1; y < data.box.height - 1; y+=step) {
			for (x = 1; x < w - 1; x+=step) {
				i = w * y + x;
				
				r = (data.rgbPixels[i] >>> 16) & 0xFF;
				g = (data.rgbPixels[i] >>> 8) & 0xFF;
				b = (data.rgbPixels[i]) & 0xFF;
				
				hBlue.values[b]++;
				hGreen.values[g]++;
				hRed.values[r]++;

				if(r > tR) {
					hRed.cobSum.x += x;
					hRed.cobSum.y += y;
					hRed.cobCount++;
				}
				
				if(g > tG) {
					hGreen.cobSum.x += x;
					hGreen.cobSum.y += y;
					hGreen.cobCount++;
				}
				
				if(b > tB) {
					hBlue.cobSum.x += x;
					hBlue.cobSum.y += y;
					hBlue.cobCount++;
				}
			}
		}

		for(Histogram h : data.histograms) 
			h.computeMinMaxUnique();
		
		// Blue's frame counter stands for all three, and the centres are finished only once enough
		// frames have been averaged.
		if(hBlue.averagedFrames >= settings.adcTuningAverage) {
			hRed.finishCob();
			hGreen.finishCob();
			hBlue.finishCob();
		}
	}

	private void computeADCOutline(ImageData data) {
		if(data.rgbPixels == null || data.histograms.length < 3)
			return;
		
		int tB, tG, tR;
		
		tB = tG = tR = threshold;
		
		if(settings.autoComputeThreshold) {
			tR = thresholdR;
			tG = thresholdG;
			tB = thresholdB;
		}
		
		Histogram hRed = data.histograms[2];
		Histogram hGreen = data.histograms[1];
		Histogram hBlue = data.histograms[0];
		
		// Only blue's counter advances, and it is reset below after the outlines are merged.
		hBlue.averagedFrames++;
		
		List<Point> rPoints1 = new ArrayList<Point>();
		List<Point> rPoints2 = new ArrayList<Point>(); 
		List<Point> bPoints1 = new ArrayList<Point>(); 
		List<Point> bPoints2 = new ArrayList<Point>(); 
		List<Point> gPoints1 = new ArrayList<Point>(); 
		List<Point> gPoints2 = new ArrayList<Point>(); 
		
		Point[] rgbExtends = new Point[3];
		
		// For each row from 2 down, records each channel's left and right extents as two point
		// lists.
		for (int y = 2; y < data.box.height; y++) {
			rgbExtends = new Point[3];
			int start = data.box.width * y;
			int end = start + data.box.width - 1;
			computeExtend(rgbExtends, data, start, end, tR, tG, tB, 10);
			
			if(rgbExtends[0] != null) {
				rPoints1.add(new Point(rgbExtends[0].x, y));
				rPoints2.add(new Point(rgbExtends[0].y, y));
			}
				
			if(rgbExtends[1] != null) {
				gPoints1.add(new Point(rgbExtends[1].x, y));
				gPoints2.add(new Point(rgbExtends[1].y, y));
			}
			
			if(rgbExtends[2] != null) {
				bPoints1.add(new Point(rgbExtends[2].x, y));
				bPoints2.add(new Point(rgbExtends[2].y, y));
			}
		}
		
		for(Histogram h : data.histograms) 
			h.computeMinMaxUnique();
		
		Point border = new Point(30, 30);
		
		Outline outlineR = new Outline(rPoints1, rPoints2, border);
		Outline outlineG = new Outline(gPoints1, gPoints2, border);
		Outline outlineB = new Outline(bPoints1, bPoints2, border);
	
		// The same offset, taken from red, moves all three outlines, so the channels keep their
		// positions relative to each other.
		Point offset = outlineR.getOffsetToBorder();
		
		outlineR.translate(offset);
		outlineG.translate(offset);
		outlineB.translate(offset);
		
		hRed.addOutline(outlineR);
		hGreen.addOutline(outlineG);
		hBlue.addOutline(outlineB);
		
		// Once enough frames are merged, the merged outlines become current and accumulation
		// starts over.
		if(hBlue.averagedFrames >= settings.adcTuningAverage) {
			hRed.outline = hRed.mergedOutline.copy();
			hBlue.outline = hBlue.mergedOutline.copy();
			hGreen.outline = hGreen.mergedOutline.copy();
			
			hBlue.mergedOutline = null;
			hRed.mergedOutline = null;
			hGreen.mergedOutline = null;
			
			hBlue.averagedFrames = 0;
		}
	}

	private void computeExtend(Point[] rgbExtends, ImageData imgData, int start, int stop, int tR, int tG, int tB, int searchWidth) {
		
		int r1, r2, b1, b2, g1, g2;
		r1 = r2 = b1 = b2 = g1 = g2 = -1;
		
		boolean foundR, foundB, foundG;
		
		int[] data = imgData.rgbPixels;
		
		// Scanning from the left, the first index where searchWidth consecutive pixels exceed a
		// channel's threshold marks that channel's left edge, relative to the row start. This pass
		// also fills the histograms. For example, a red run from 100 to 300 with searchWidth 10
		// gives r1 = 100.
		for (int i = start; i < stop - searchWidth; i++) {
			foundR = foundB = foundG = true;
			
			imgData.histograms[2].values[(data[i] >>> 16) & 0xFF]++;
			imgData.histograms[1].values[(data[i] >>> 8) & 0xFF]++;
			imgData.histograms[0].values[(data[i] & 0xFF) & 0xFF]++;
			
			for (int j = 0; j < searchWidth; j++) {			
				int v = data[i + j];
					
				int r = (v >>> 16) & 0xFF;
				int g = (v >>> 8) & 0xFF;
				int b = v & 0xFF;
				
				foundR = r > tR && foundR;
				foundG = g > tG && foundG;
				foundB = b > tB && foundB;
			}
			
			if (r1 == -1 && foundR) {
				r1 = i - start;
			}
	
			if (g1 == -1 && foundG) {
				g1 = i - start;
			}
	
			if (b1 == -1 && foundB) {
				b1 = i - start;
			}
			
		}

		// With no left edge in any channel, the right-hand scan is skipped and all extents stay
		// null.
		if(r1 == -1 && b1 == -1 && g1 == -1)
			return;

		// The same test scans from the right, so the run above gives r2 = 300. A channel's extent
		// is stored as Point(left, right) only when both edges exist.
		for (int i = stop; i > start + searchWidth; i--) {
			foundR = foundB = foundG = true;
			
			for (int j = 0; j < searchWidth; j++) {
				int v = data[i - j];
				
				foundR = (((v >>> 16) & 0xFF) > tR) && foundR;
				foundB = ((v & 0xFF) > tB) && foundB;
				foundG = (((v >>> 8) & 0xFF) > tG) && foundG;
			}

			if (r2 == -1 && foundR) {
				r2 = i - start;
				
				if(r1 != -1)
					rgbExtends[0] = new Point(r1, r2);
			}

			if (g2 == -1 && foundG) {
				g2 = i - start;
				
				if(g1 != -1)
					rgbExtends[1] = new Point(g1, g2);
			}

			if (b2 == -1 && foundB) {
				b2 = i - start;
				
				if(b1 != -1)
					rgbExtends[2] = new Point(b1, b2);
			}
			
			// Stops early once all three channels have extents.
			if(rgbExtends[0] != null && rgbExtends[1] != null && rgbExtends[2] != null) 
				return;
		}
	}
}
