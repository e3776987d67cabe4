/*
 * Processes 8-bit monochrome frames, where each pixel is one unsigned byte in the row-major array
 * frame.bytePixels and is read with & 0xff. prefillData allocates the output buffer of a Work
 * item, and cloneData then copies the frame into it in the layout the file type needs. The other
 * methods change bytePixels in place: mirroring, hot pixel repair, dark and flat correction, gain,
 * inversion, alignment and timestamp drawing. computeThreshold sets the shared threshold and
 * standard deviation. computeCOG and computeFWHM then read those values.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecapture.capture.Work;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.Timestamp;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

public class ImageProcessorMono8 extends AbstractImageProcessorMono {

	/**
	 * Added to the background average in computeThreshold (capped at 255) and subtracted again,
	 * floored at 0, in alignImageCentered.
	 */
	protected final static int THRESHOLD_OFFSET = 10;

	@Override
	protected boolean cloneData(Work currentWork, ImageData imageData, FileType fileType, Rectangle rect) {

		// SER, JPG and PNG are cropped to rect only when cutout is enabled and are otherwise
		// copied whole. AVI and BMP always go through clone8Bit. FIT types become a 2D array. Any
		// other type returns false, and nothing is copied.
		switch (fileType) {

		case SER:
		case SER_GZIP:
		case JPG:
		case PNG:
			if (settings.cutoutImage()) {
				ImageUtil.clone8Bit(imageData.bytePixels, currentWork.getDataBytes(), rect, false);
			} else {
				cloneData(imageData.bytePixels, currentWork.getDataBytes());
			}
			return true;

		case AVI:
		case BMP:
			ImageUtil.clone8Bit(imageData.bytePixels, currentWork.getDataBytes(), rect, true);
			return true;

		case FIT:
		case FIT_CUBES:
			ImageUtil.convertToFitsByte(imageData.bytePixels, currentWork.getDataFITSBytes(), rect);
			return true;

		default:
			return false;
		}
	}

	@Override
	public void prefillData(Work currentWork, FileType fileType, Rectangle rect) {
		// The buffer must match the one cloneData writes for the same file type. FIT gets
		// [height][width] rows; a 640x480 rect otherwise gets 307200 bytes.
		if (fileType == FileType.FIT || fileType == FileType.FIT_CUBES) {
			currentWork.setDataFITSBytes(new byte[rect.height][rect.width]);
		} else {
			currentWork.setDataBytes(new byte[rect.width * rect.height]);
		}
	}

	@Override
	public void flipX(ImageData frame) {
		flipX(frame.bytePixels);
		if (settings.debayer)
			ImageProcessorColor.flipX(frame.rgbPixels);
	}

	@Override
	public void flipXY(ImageData frame) {

		flipXY(frame.bytePixels);
		if (settings.debayer)
			ImageProcessorColor.flipXY(frame.rgbPixels);
	}

	@Override
	public void flipY(ImageData frame) {
		flipY(frame.bytePixels);
		if (settings.debayer)
			ImageProcessorColor.flipY(frame.rgbPixels);
	}

	/**
	 * Each row is reversed in place by two indices that meet in the middle. For width 4, the swaps
	 * are 0↔3 and 1↔2. The dimensions come from the current size, so data must hold width*height
	 * bytes.
	 */
	protected void flipX(byte[] data) {
		Rectangle rect = settings.getCurrentSize();
		byte temp;
		for (int y = 0; y < rect.height; y++) {
			int start = y * rect.width;
			int j = start + rect.width - 1;
			for (int i = start; i < j; i++, j--) {
				temp = data[i];
				data[i] = data[j];
				data[j] = temp;
			}
		}
	}

	/**
	 * Reversing the whole flat array mirrors both axes at once (a 180° rotation), so no dimensions
	 * are needed.
	 */
	protected void flipXY(byte[] data) {
		byte temp;
		int j = data.length - 1;
		for (int i = 0; i < j; i++, j--) {
			temp = data[i];
			data[i] = data[j];
			data[j] = temp;
		}
	}

	/**
	 * Rows y and height-1-y are swapped through a one-row buffer. For height 5, rows 0↔4 and 1↔3
	 * swap, and row 2 stays where it is.
	 */
	protected void flipY(byte[] data) {
		Rectangle rect = settings.getCurrentSize();
		byte[] temp = new byte[rect.width];
		for (int y = 0; y < rect.height / 2; y++) {
			System.arraycopy(data, y * rect.width, temp, 0, rect.width);
			System.arraycopy(data, (rect.height - 1 - y) * rect.width, data, y * rect.width, rect.width);
			System.arraycopy(temp, 0, data, (rect.height - 1 - y) * rect.width, rect.width);
		}
	}

	@Override
	public void convertMono16To8Bit(byte[] dest, byte temp[]) { // do nothing
	}

	@Override
	protected void correctHotpixel(ImageData frame, int index, List<Integer> neighbours) {

		try {
			// Averages only the neighbour indices below the array length, using integer division:
			// values 10, 20 and 30 give 20. A negative index throws, and the catch below logs it.
			// If no neighbour is usable, the pixel is left unchanged.
			int s = 0, s1 = 0, count = 0;
			for (Integer i : neighbours) {
				if (i < frame.bytePixels.length) {
					s1 = (frame.bytePixels[i] & 0xff);
					s += s1;
					count++;
				}
			}
			if (count > 0) {
				s = s / count;
				frame.bytePixels[index] = (byte) s;
			}
		} catch (Throwable t) {
			Log.logError("HPC failed", t);
		}
	}

	/**
	 * Aligns a frame so that the object with maximum intensity is located in the
	 * frame center.
	 * 
	 * @param frame Frame to be shifted in place
	 * @param blob  Detected object providing the offsets to the frame center
	 */
	@Override
	protected void alignImageCentered(ImageData frame, Blob blob) {

		if (blob == null)
			return;

		int w = blob.getImgWidth();
		int h = blob.getImgHeight();
		int xOffset = blob.getDeltaX();
		int yOffset = blob.getDeltaY();
		int bgColor = 0x00000000;

		// set background color just below the threshold
		if (!settings.isRawBayer && settings.autoComputeThreshold) {
			bgColor = Math.max(0, getThreshold() - THRESHOLD_OFFSET);
		}

		// In raw Bayer mode, odd offsets are raised to the next even value so the 2x2 colour
		// pattern keeps its phase: 3 becomes 4 and -3 becomes -2.
		if (SystemSettings.getCurrent().isRawBayer) {
			if (xOffset % 2 != 0)
				xOffset++;
			if (yOffset % 2 != 0)
				yOffset++;
		}
		try {
			ImageUtil.alignImage(frame.bytePixels, w, h, xOffset, yOffset);
		} catch (UnsatisfiedLinkError e) { // fallback if jni is not available
			// The Java fallback treats the shift as one linear offset: w=100, x=2, y=1 gives 102.
			// A positive offset iterates forward and a negative one backward, so each source pixel
			// is read before it is overwritten. Positions taken from outside the array become 0.
			int pixToMove = yOffset * w + xOffset;
			int newIndex = 0, total = frame.bytePixels.length;

			if (pixToMove > 0) {
				for (int y = 0; y < h; ++y) {
					for (int x = 0; x < w; ++x) {
						int i = y * w + x;
						newIndex = i + pixToMove;
						frame.bytePixels[i] = (newIndex >= total) ? 0 : frame.bytePixels[newIndex];
					}
				}
			} else {
				for (int y = h - 1; y >= 0; --y) {
					for (int x = w - 1; x >= 0; --x) {
						int i = y * w + x;
						newIndex = i + pixToMove;
						frame.bytePixels[i] = (newIndex < 0) ? 0 : frame.bytePixels[newIndex];
					}
				}
			}
		}
		// Passes on the offsets after any Bayer adjustment.
		blob.update(xOffset, yOffset);
	}

	@Override
	protected void alignImageShifted(ImageData frame, Blob blob) {

		if (blob == null)
			return;

		// The copy is required because the output is written into the same array the pixels are
		// read from.
		byte[] imageArray = frame.bytePixels.clone();
		int width = blob.getImgWidth();
		int height = blob.getImgHeight();
		// blob.offset takes priority. Without it, the shift is the blob's movement from its old to
		// its new minimum.
		int deltaX = blob.offset != null ? blob.offset.x : blob.getMinX() - blob.getOldX();
		int deltaY = blob.offset != null ? blob.offset.y : blob.getMinY() - blob.getOldY();

		if (SystemSettings.getCurrent().isRawBayer) {
			// Odd deltas move one step toward zero, so 3 becomes 2 and -3 becomes -2.
			if (deltaX % 2 != 0)
				deltaX += deltaX < 0 ? 1 : -1;
			if (deltaY % 2 != 0)
				deltaY += deltaY < 0 ? 1 : -1;
		}

		int newIndex = 0;
		for (int y = deltaY; y < height + deltaY; y++) {
			for (int x = deltaX; x < width + deltaX; x++) {
				int i = width * y + x;
				// Sources left or right of the row become 0 instead of wrapping into the
				// neighbouring row. So do sources outside the array.
				boolean invalid = (i < 0 || x < 0 || x >= width || i >= imageArray.length);
				frame.bytePixels[newIndex] = (invalid) ? 0 : imageArray[i];
				newIndex++;
			}
		}

		blob.xOffset = deltaX;
		blob.yOffset = deltaY;

		// The minimum is kept in fractions of the image size, so the pixel shift is divided by
		// width and height.
		blob.xMin -= (float) deltaX / (float) blob.getImgWidth();
		blob.yMin -= (float) deltaY / (float) blob.getImgHeight();
	}

	@Override
	protected void insertTimestamp(ImageData frame, Rectangle rect) {

		// Glyph values are stored column by column: j advances first, so index walks down one
		// column before moving right. Digit k starts k*WIDTH pixels to the right of a point 10
		// pixels inside rect, and rows use the current width as their stride.
		short[][] digits = Timestamp.getDigitsFromTime(frame.captureTime);
		int xpos = rect.x + 10;
		int ypos = rect.y + 10;
		int w = settings.getCurrentSize().width;

		for (int k = 0; k < digits.length; k++) {
			int index = 0;
			for (int i = 0; i < Timestamp.WIDTH; i++) {
				for (int j = 0; j < Timestamp.HEIGHT; j++) {
					int i1 = w * (ypos + j) + xpos + i + k * Timestamp.WIDTH;
					frame.bytePixels[i1] = (byte) digits[k][index];
					index++;
				}
			}
		}
	}

	@Override
	public void computeThreshold(ImageData frame) {

		Threshold threshold = frame.histograms[0].threshold;
		threshold.reset();
		// Skips the first row, then samples 3 rows at the top and the last 3*width-1 pixels at the
		// bottom. With width 100 and 10000 pixels, this reads indices 100..399 and 9701..9999.
		// Frames of 700 pixels or fewer leave threshold and stdDev untouched.
		int size = frame.box.width * 3; // take 3 rows of the image (top and bottom)

		if (frame.bytePixels.length <= size * 2 + frame.box.width)
			return;

		// top rows
		for (int i = frame.box.width; i < size + frame.box.width; i++) {
			threshold.consider(frame.bytePixels[i] & 0xff);
		}

		// bottom rows
		for (int i = frame.bytePixels.length - 1; i > frame.bytePixels.length - size; i--) {
			threshold.consider(frame.bytePixels[i] & 0xff);
		}

		int avg = threshold.computeThreshold();
		setThreshold(Math.min(avg + THRESHOLD_OFFSET, 255));
		setStdDev(threshold.computeStdDev());
	}

	/**
	 * Compute the image histogram
	 */
	@Override
	protected void computeHisto(ImageData frameData) {

		// The histogram is reset before the native fill, so the counts are not added to the
		// previous frame's.
		frameData.histograms[0].reset();
		float dev = ImageUtil.computeHistoNative(frameData, histoStepSize, settings.useHistoNoise);
		frameData.histograms[0].computeMinMaxUnique();
		frameData.histograms[0].dev = dev;
	}

	@Override
	public long computeDifference(ImageData frame1, ImageData frame2) {
		// Also recomputes frame1's histogram. Pixels where frame1 is 0 are skipped, and the rest
		// add their absolute difference. frame2 must be at least as long as frame1.
		computeHistogram(frame1);
		long diff = 0;
		int i;
		int level = 0;
		for (i = 0; i < frame1.bytePixels.length; i++) {
			if ((frame1.bytePixels[i] & 0xff) > level)
				diff += Math.abs((frame1.bytePixels[i] & 0xff) - (frame2.bytePixels[i] & 0xff));
		}
		return diff;
	}

	// Full width half maximum
	@Override
	public double computeFWHM(ImageData frameData, Rectangle roi) {

		computeHisto(frameData);
		int count = 0;
		int max = frameData.getHistoMax();
		// A pixel counts when it is above 5×stdDev (or above threshold when stdDev is 0) and above
		// half the histogram maximum.
		double signal = stdDev > 0 ? stdDev * 5d : threshold;
		int width;

		if (roi != null) {
			// ROI coordinates index into the full frame width.
			width = frameData.box.width;
			for (int y = roi.y; y < roi.y + roi.height; y++) {
				for (int x = roi.x; x < roi.x + roi.width; x++) {
					int i = width * y + x;
					if ((frameData.bytePixels[i] & 0xff) > signal && (frameData.bytePixels[i] & 0xff) > max / 2)
						count++;
				}
			}
		} else {
			for (int i = 0; i < frameData.bytePixels.length; i++) {
				if ((frameData.bytePixels[i] & 0xff) > signal && (frameData.bytePixels[i] & 0xff) > max / 2)
					count++;
			}
		}
		if (count <= 2)
			return 0;
		// The count is taken as the area of a disk and turned into its diameter: 50 pixels give
		// 2*sqrt(50/π) ≈ 7.98.
		return 2 * Math.sqrt(count / Math.PI);
	}

	@Override
	public int getBitDepth() {
		return 1;
	}

	@Override
	public void substractDark(final ImageData frameData) {
		if (darkFrame == null)
			return;

		if ((darkFrame.bytePixels != null) && (frameData.bytePixels.length == darkFrame.bytePixels.length)) { // no
																												// master
																												// dark

			if (settings.multicoreSupport) {

				// Each slice is a [start, end) range. waitUntilFinished blocks until every slice
				// is done, so the frame is complete when the method returns.
				for (final Integer[] slice : threadPool.getSlices(frameData.bytePixels.length)) {
					threadPool.submit(new Runnable() {
						@Override
						public void run() {
							for (int i = slice[0]; i < slice[1]; i++) {
								int v = (frameData.bytePixels[i] & 0xff) - (darkFrame.bytePixels[i] & 0xff);
								frameData.bytePixels[i] = (byte) (v < 0 ? 0 : v);
							}
						}
					});
				}
				threadPool.waitUntilFinished();

			} else {
				for (int i = 0; i < frameData.bytePixels.length; i++) {
					int v = (frameData.bytePixels[i] & 0xff) - (darkFrame.bytePixels[i] & 0xff);
					frameData.bytePixels[i] = (byte) (v < 0 ? 0 : v);
				}
			}
		} else if (darkFrame.isMaster) {

			// A master dark covers a larger area and is used only when its roi contains the frame
			// box. It is indexed through the camera roi offset: with offset (100,50) and dark
			// width 1920, frame pixel 0 reads dark index 50*1920+100.
			if (!darkFrame.roi.contains(frameData.box))
				return;

			int idx = 0;
			Point offset = frameData.camInfo.roiOffset;
			// game with all possible roi settings
			for (int y = offset.y; y < offset.y + frameData.box.height; y++)
				for (int x = offset.x; x < offset.x + frameData.box.width; x++) {
					frameData.bytePixels[idx] = (byte) Math
							.max((frameData.bytePixels[idx] & 0xff) - (darkFrame.bytePixels[y * darkFrame.roi.width + x] & 0xff), 0);
					idx++;
				}

		}
	}

	@Override
	protected void substractFlatField(final ImageData data) {
		if (flatField == null)
			return;

		if (flatField.matrix.length == data.bytePixels.length) {

			if (settings.multicoreSupport) {

				for (final Integer[] slice : threadPool.getSlices(data.bytePixels.length)) {
					threadPool.submit(new Runnable() {
						@Override
						public void run() {
							for (int i = slice[0]; i < slice[1]; i++) {
								// Each pixel is multiplied by its flat factor, truncated by the
								// int cast and clamped at 255.
								int v = (int) ((data.bytePixels[i] & 0xff) * flatField.matrix[i]);
								data.bytePixels[i] = (byte) (v > 0xff ? 0xff : v);
							}
						}
					});
				}
				threadPool.waitUntilFinished();

			} else {
				for (int i = 0; i < data.bytePixels.length; i++) {
					int v = (int) ((data.bytePixels[i] & 0xff) * flatField.matrix[i]);
					data.bytePixels[i] = (byte) (v > 0xff ? 0xff : v);
				}
			}

		} else if (flatField.isMaster) {
			if (flatField.roi.contains(data.box)) {
				int idx = 0;
				Point offset = data.camInfo.roiOffset;
				// game with all possible roi settings
				for (int y = offset.y; y < offset.y + data.box.height; y++)
					for (int x = offset.x; x < offset.x + data.box.width; x++) {
						int v = (int) ((data.bytePixels[idx] & 0xff) * flatField.matrix[y * flatField.roi.width + x]);
						data.bytePixels[idx] = (byte) (v > 0xff ? 0xff : v);
						idx++;
					}
			}
		}
	}

	@Override
	protected void applySoftwareGain(ImageData frame, float gain) {
		for (int i = 0; i < frame.bytePixels.length; i++) {
			// Results are capped at 255: with gain 1.5, a value of 200 becomes 255 instead of
			// wrapping.
			frame.bytePixels[i] = (byte) Math.min(255, gain * (frame.bytePixels[i] & 0xff));
		}
	}

	@Override
	protected void invert(ImageData frame) {

		for (int i = 0; i < frame.bytePixels.length; i++) {
			// ~b & 0xff equals 255 minus the value, so 0 becomes 255.
			frame.bytePixels[i] = (byte) (~(frame.bytePixels[i]) & 0xff);
		}
	}

	@Override
	protected Point computeCOG(ImageData frame) {
		// Uses the stored threshold, so the result depends on the last computeThreshold call.
		return ImageUtil.computeCOG(frame.bytePixels, frame.box, getThreshold());
	}

	@Override
	public boolean stackImage(ImageData currentImage, int[] stackedData) {

		// A size mismatch returns false and leaves the sums unchanged. Otherwise each unsigned
		// pixel adds at most 255 per frame to its int sum.
		if (stackedData.length != currentImage.bytePixels.length) {
			return false;
		}

		for (int i = 0; i < currentImage.bytePixels.length; i++) {
			stackedData[i] += (currentImage.bytePixels[i] & 0xff);
		}

		return true;
	}

}
