/*
 * Processes 16-bit monochrome frames held as byte pairs in data.bytePixels, with the low byte
 * first and the high byte second as the in-place writes show. It flips and inverts frames, applies
 * dark and flat correction, repairs hot pixels, aligns frames, stamps a timestamp, builds
 * histograms and thresholds, stacks frames and estimates FWHM. prefillData allocates the Work
 * buffer for a file type and cloneData then fills it, so the two switches must agree on the types
 * they handle. For color cameras, histogram, raw-to-mono and ADC work is handed to the
 * ImageProcessorRaw in rawProcessor. Multicore paths submit byte-range slices to threadPool and
 * block in waitUntilFinished before returning.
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

public class ImageProcessorMono16 extends AbstractImageProcessorMono {

	/**
	 * Created once with the processor and reused for every color-camera histogram, raw-to-mono and
	 * ADC call.
	 */
	ImageProcessorRaw rawProcessor = new ImageProcessorRaw();

	/**
	 * Upper clamp for flat-field and software-gain products, so a scaled pixel still fits in two
	 * bytes.
	 */
	private static final int MAX_16BIT = 65520;
	
	/**
	 * Added to the computed threshold in computeThreshold and subtracted again in
	 * alignImageCentered to get the background fill value.
	 */
	private static final int THRESHOLD_OFFSET = 100;

	/**
	 * Fills the buffer that prefillData allocated for the same type and returns false, leaving the
	 * Work untouched, for any other type. Zipped TIF and PNG become short arrays, and FITS becomes
	 * 2D int or short arrays. SER and plain TIF keep the two-byte layout and are cut to box only
	 * when cutoutImage is set.
	 */
	@Override
	protected boolean cloneData(final Work w, final ImageData data, FileType type, final Rectangle box) {
		switch (type) {

		case TIF:
			if (settings.zipData) {
				ImageUtil.convertToShort(data, w.getDataShorts(), box);
			} else {
				if (settings.cutoutImage()) {
					ImageUtil.clone16Bit(data.bytePixels, w.getDataBytes(), box);
				} else {
					// Without a cutout the whole byte array is copied, so box must cover the full
					// frame for the buffer allocated in prefillData to be large enough.
					cloneData(data.bytePixels, w.getDataBytes());
				}
			}
			return true;

		case FIT:
		case FIT_CUBES:
			if (settings.useFITS32Bit) {
				ImageUtil.convertToFitsInt(data.bytePixels, w.getDataFITSInt(), box);		
			} else {
				ImageUtil.convertToFitsShort(data.bytePixels, w.getDataFITSShort(), box);		
			}			
			return true;

		case SER:
		case SER_GZIP:
			if (settings.cutoutImage()) {
				ImageUtil.clone16Bit(data.bytePixels, w.getDataBytes(), box);
			} else {
				cloneData(data.bytePixels, w.getDataBytes());
			}
			return true;

		case PNG: {
			ImageUtil.convertToShort(data, w.getDataShorts(), box);
			return true;
		}

		default:
			return false;
		}
	}

	/**
	 * Byte buffers need two bytes per pixel, so a 640x480 box gives 614400 bytes, while short
	 * buffers hold one entry per pixel. FITS arrays are indexed [row][column]. Other types
	 * allocate nothing.
	 */
	@Override
	public void prefillData(final Work w, FileType type, final Rectangle box) {
		switch (type) {
		case TIF:
			if (settings.zipData) {
				w.setDataShorts(new short[box.width * box.height]);
			} else {
				w.setDataBytes(new byte[box.width * box.height*2]);
			}
			break;
			
		case FIT:
		case FIT_CUBES:
			if (settings.useFITS32Bit) {
				w.setDataFITSInt(new int[box.height][box.width]);		
			} else {
				w.setDataFITSShort(new short[box.height][box.width]);		
			}			
			break;
		
		case SER:
		case SER_GZIP:
			w.setDataBytes(new byte[box.width * box.height*2]);
			break;

		case PNG:
			w.setDataShorts(new short[box.width * box.height]);
			break;

		default:
			break;
		}
	}

	/**
	 * Mirrors each row in place using settings.getCurrentSize() rather than data.box. Each row is
	 * reversed pair by pair into temp, keeping each pair's byte order, then copied back.
	 */
	@Override
	public void flipX(ImageData data) {
		Rectangle size = settings.getCurrentSize();
			byte[] temp = new byte[size.width * 2];

			for (int y = 0; y < size.height; y++) {
				int count = 0;
				for (int x = size.width - 1; x >= 0; x--) {
					int index = (y * size.width + x) * 2;
					temp[count++] = data.bytePixels[index];
					temp[count++] = data.bytePixels[index + 1];
				}
				System.arraycopy(temp, 0, data.bytePixels, y * size.width * 2, size.width * 2);
			}
	}

	/**
	 * Reversing the whole buffer pixel by pixel is the same as flipping both axes, so no size is
	 * needed. i starts at the first pair's low byte and j at the last pair's high byte, and the
	 * swap keeps each pair's byte order.
	 */
	@Override
	public void flipXY(ImageData data) {
		int j = data.bytePixels.length - 1;
		for (int i = 0; i < j; i += 2, j -= 2) {
			byte temp1 = data.bytePixels[i];
			byte temp2 = data.bytePixels[i + 1];
			data.bytePixels[i] = data.bytePixels[j - 1];
			data.bytePixels[i + 1] = data.bytePixels[j];
			data.bytePixels[j - 1] = temp1;
			data.bytePixels[j] = temp2;
		}
	}

	/**
	 * Swaps row y with row height-1-y for the upper half only; for an odd height the middle row
	 * stays put.
	 */
	@Override
	public void flipY(ImageData data) {
		Rectangle size = settings.getCurrentSize();
			byte[] temp = new byte[size.width * 2];

			for (int y = 0; y < size.height / 2; y++) {
				System.arraycopy(data.bytePixels, y * size.width * 2, temp, 0, size.width * 2);
				System.arraycopy(data.bytePixels, (size.height - 1 - y) * size.width * 2, data.bytePixels,
						y * size.width * 2, size.width * 2);
				System.arraycopy(temp, 0, data.bytePixels, (size.height - 1 - y) * size.width * 2, size.width * 2);
			}
	}

	/**
	 * For any 16-bit value v, ~v & 0xFFFF equals 65535 - v, so 1000 becomes 64535.
	 */
	@Override
	protected void invert(ImageData data) {
		for (int i = 0; i < data.bytePixels.length; i += 2) {
			int s = ~(ImageUtil.byteToInt(data.bytePixels, i)) & 0xffFF;
			data.bytePixels[i] = (byte) (s & 0xff);
			data.bytePixels[i + 1] = (byte) ((s & 0xff00) >> 8);
		}
	}

	/**
	 * Writes one byte per source pair, so dst needs at least src.length/2 entries; values above
	 * 255 are clamped.
	 */
	@Override
	public void convertMono16To8Bit(byte[] src, byte[] dst) {
		for (int i = 0; i < src.length; i += 2) {
			dst[i / 2] = (byte) Math.min(255, ImageUtil.byteToInt8Bit(src, i));
		}
	}

	/**
	 * index is a pixel index, doubled to reach the byte offset. The pixel becomes the integer mean
	 * of its neighbours, so neighbours 100, 200 and 301 give 200. An empty list leaves the pixel
	 * as it is, and any exception is logged rather than thrown.
	 */
	@Override
	protected void correctHotpixel(final ImageData data, final int index, final List<Integer> neighborIndexes) {

		try {
			if (neighborIndexes.isEmpty()) {
				return;
			}

			int s = 0;

			for (Integer i : neighborIndexes) {
				s += ImageUtil.byteToInt(data.bytePixels, i * 2);
			}

			s /= neighborIndexes.size();

			byte[] bytes = ImageUtil.shortToByte((short) s);
			data.bytePixels[index * 2] = bytes[0];
			data.bytePixels[index * 2 + 1] = bytes[1];

		} catch (Throwable e) {
			Log.logError("HPC failed", e);
		}
	}

	/**
	 * Handles three cases. If the dark frame has the same length, every pixel is subtracted and
	 * negative results are clamped to 0. Otherwise, a master dark whose roi contains data.box has
	 * the matching window subtracted. In any other case nothing happens.
	 */
	@Override
	public void substractDark(final ImageData data) {
			if (darkFrame == null) {
				return;
			}

			// full frame -> simple substraction
			if (darkFrame.bytePixels != null && data.bytePixels.length == darkFrame.bytePixels.length) {
				
				if (settings.multicoreSupport) {
					
					// Slices are byte ranges and the loop steps by 2 from slice[0], so each slice
					// start needs to be even to stay on pixel boundaries.
					final Integer[][] slices = threadPool.getSlices(data.bytePixels.length);
					
					for (final Integer[] slice:slices) {
					
						threadPool.submit(new Runnable() {
							public void run() {
									for (int i = slice[0]; i < slice[1]; i += 2) {					
									int s = (data.bytePixels[i] & 0xFF) + ((data.bytePixels[i + 1] & 0xFF) << 8)
											- ((darkFrame.bytePixels[i] & 0xFF) + ((darkFrame.bytePixels[i + 1] & 0xFF) << 8));

									if (s < 0) {
										s = 0;
									}

									data.bytePixels[i] = (byte) (s & 0xff);
									data.bytePixels[i + 1] = (byte) ((s & 0xff00) >> 8);
								}								
							}
						});
					}
					// Blocks until every slice has run, so the frame is complete when the method
					// returns.
					threadPool.waitUntilFinished();
					
				} else {
	
					int s = 0;
	
					for (int i = 0; i < data.bytePixels.length; i += 2) {
	
						// For example, 1200 minus a dark value of 1500 gives -300, which is
						// clamped to 0.
						s = (data.bytePixels[i] & 0xFF) + ((data.bytePixels[i + 1] & 0xFF) << 8)
								- ((darkFrame.bytePixels[i] & 0xFF) + ((darkFrame.bytePixels[i + 1] & 0xFF) << 8));
	
						if (s < 0) {
							s = 0;
						}
	
						data.bytePixels[i] = (byte) (s & 0xff);
						data.bytePixels[i + 1] = (byte) ((s & 0xff00) >> 8);
					}
				}
				
				return;
			}

			// ROI only and offset don't match -> no substraction
			if (!darkFrame.isMaster || !darkFrame.roi.contains(data.box)) {
				return;
			}

			// ROI - compute offsets
			int i = 0;
			// The frame's ROI offset places it inside the dark frame, which is indexed as
			// roi.width wide. With offset (100,50) and a dark width of 1000, the first pixel reads
			// dark pixel 50100, at byte 100200.
			Point offset = data.camInfo.roiOffset;
			int s = 0;
			for (int y = offset.y; y < offset.y + data.box.height; y++) {
				for (int x = offset.x; x < offset.x + data.box.width; x++) {
					s = Math.max(ImageUtil.byteToInt(data.bytePixels, i)
							- ImageUtil.byteToInt(darkFrame.bytePixels, 2 * (y * darkFrame.roi.width + x)), 0);

					data.bytePixels[i] = (byte) (s & 0xff);
					data.bytePixels[i + 1] = (byte) ((s & 0xff00) >> 8);

					i += 2;
				}
			}
	}

	/**
	 * Multiplies each pixel by its flat-field matrix entry (one per pixel) and clamps the product
	 * to MAX_16BIT. For example, 40000*1.5 stays 60000, while 50000*1.5 = 75000 becomes 65520. The
	 * same three cases as the dark subtraction apply.
	 */
	@Override
	protected void substractFlatField(final ImageData data) {

			if (flatField == null) {
				return;
			}

			if (data.bytePixels.length/2 == flatField.matrix.length) {
				
				if (settings.multicoreSupport) {
					
					Integer[][] slices = threadPool.getSlices(data.bytePixels.length);
					
					for (final Integer[] slice:slices) {
						threadPool.submit(new Runnable () {
							public void run() {
								for (int i = slice[0]; i < slice[1]; i += 2) {
									int s = (int) (((data.bytePixels[i] & 0xFF) + ((data.bytePixels[i + 1] & 0xFF) << 8)) * flatField.matrix[i/2]);					
									
									if (s > MAX_16BIT) {
										s = MAX_16BIT;
									}				

									data.bytePixels[i] = (byte) (s & 0xff);
									data.bytePixels[i + 1] = (byte) ((s & 0xff00) >> 8);
								}
							}
						});
					}
					threadPool.waitUntilFinished();
				
				} else {
					for (int i = 0; i < data.bytePixels.length; i += 2) {
	
						int s = (int) (((data.bytePixels[i] & 0xFF) + ((data.bytePixels[i + 1] & 0xFF) << 8)) * flatField.matrix[i/2]);
	
						if (s > MAX_16BIT) {
							s = MAX_16BIT;
						}
	
						data.bytePixels[i] = (byte) (s & 0xff);
						data.bytePixels[i + 1] = (byte) ((s & 0xff00) >> 8);
					}
				}
				
				return;
			}
			
			if (!flatField.isMaster || !flatField.roi.contains(data.box)) {
				return;
			}

			// ROI - compute offsets
			int i = 0;
			// The ROI offset locates the frame in the master flat, which is indexed as
			// flatField.roi.width wide.
			Point offset = data.camInfo.roiOffset;
			int s = 0;
			for (int y = offset.y; y < offset.y + data.box.height; y++) {
				for (int x = offset.x; x < offset.x + data.box.width; x++) {
					s = (int) Math.min(ImageUtil.byteToInt(data.bytePixels, i)
							* flatField.matrix[y * flatField.roi.width + x], 65535);

					data.bytePixels[i] = (byte) (s & 0xff);
					data.bytePixels[i + 1] = (byte) ((s & 0xff00) >> 8);

					i += 2;
				}
			}
	}

	/**
	 * Shifts by one linear offset, deltaY*imgWidth+deltaX; width 640, deltaX 3 and deltaY 2 give
	 * 1283 pixels. A positive shift walks forward and a non-positive one walks backward, so each
	 * source is read before it is overwritten. Vacated pixels receive the background value:
	 * threshold minus 100 with auto-threshold on a non-Bayer frame, otherwise 0.
	 */
	@Override
	protected void alignImageCentered(ImageData data, Blob b) {
		if (b == null)
			return;

		short background = 0;
		
		if (!settings.isRawBayer && settings.autoComputeThreshold) {
			background = (short) Math.max(0,getThreshold() - THRESHOLD_OFFSET);
		}

		final byte b1 = (byte) (background & 0xFF);
		final byte b2 = (byte) ((background & 0xFF00) >> 8);

		final int imgWidth = b.getImgWidth();
		final int imgHeight = b.getImgHeight();

		int deltaX = b.getDeltaX();
		int deltaY = b.getDeltaY();

		// Odd deltas are rounded up to even, which keeps the 2x2 Bayer pattern in place.
		if (settings.isRawBayer) {
			if (deltaX % 2 != 0) {
				deltaX++;
			}

			if (deltaY % 2 != 0) {
				deltaY++;
			}
		}

		final int pixToMove = deltaY * imgWidth + deltaX;

		int index = 0;
		final byte[] bytePixels = data.bytePixels;
		final int length = data.bytePixels.length;

		if (pixToMove > 0) {
							
			for (int j=0; j<imgHeight; j++) {
				for (int x=0; x<imgWidth; x++) {
					int i = j*imgWidth+x;
					index = i + pixToMove;

					// Sources past the buffer end are filled with the background value.
					if (index >= length / 2) {
						bytePixels[i * 2] = b1;
						bytePixels[i * 2 + 1] = b2;
						continue;
					}

					bytePixels[(i) * 2] = bytePixels[index * 2];
					bytePixels[(i) * 2 + 1] = bytePixels[index * 2 + 1];
				}
			}
			
		} else {
			for (int j=imgHeight-1; j>=0; j--) {
				for (int x=imgWidth-1; x>=0; x--) {
					int i = j*imgWidth+x;
					index = i +pixToMove;

					if (index < 0) {
						bytePixels[i * 2] = b1;
						bytePixels[i * 2 + 1] = b2;
						continue;
					}

					bytePixels[(i) * 2] = bytePixels[index * 2];
					bytePixels[(i) * 2 + 1] = bytePixels[index * 2 + 1];
				}
			}			
		}

		// Hands the applied, possibly evened, deltas back to the blob.
		b.update(deltaX, deltaY);
	}

	/**
	 * Reads from a clone, so shifted sources are never overwritten mid-copy; output pixel
	 * (x-deltaX, y-deltaY) takes source (x, y). The blob's offset is used when set, otherwise its
	 * movement from the old minimum. On raw Bayer frames, odd deltas move one step toward zero.
	 */
	@Override
	protected void alignImageShifted(ImageData data, Blob b) {

		if (b == null) {
			return;
		}

		byte[] rawClone = data.bytePixels.clone();
		int width = b.getImgWidth();
		int height = b.getImgHeight();

		int deltaX = b.offset != null ? b.offset.x : b.getMinX() - b.getOldX();
		int deltaY = b.offset != null ? b.offset.y : b.getMinY() - b.getOldY();

		if (SystemSettings.getCurrent().isRawBayer) {
			if (deltaX % 2 != 0) {
				deltaX += deltaX < 0 ? 1 : -1;
			}

			if (deltaY % 2 != 0) {
				deltaY += deltaY < 0 ? 1 : -1;
			}
		}

		int index = 0;
		for (int y = deltaY; y < height + deltaY; y++) {
			for (int x = deltaX; x < width + deltaX; x++) {
				int i = width * y + x;

				// Here valid is true when the source lies outside the frame: off the row
				// horizontally, or before the start or past the end of the buffer. Those pixels
				// are written as 0.
				boolean valid = i < 0 || x < 0 || x >= width ||  i >= rawClone.length / 2;

				data.bytePixels[index * 2] = valid ? 0 : rawClone[i * 2];
				data.bytePixels[index * 2 + 1] = valid ? 0 : rawClone[i * 2 + 1];

				index++;
			}
		}

		b.xOffset = deltaX;
		b.yOffset = deltaY;
		// The minimum shifts by a fraction of the frame, so deltaX 8 on width 640 lowers xMin by
		// 0.0125.
		b.xMin -= (float) deltaX / b.getImgWidth();
		b.yMin -= (float) deltaY / b.getImgHeight();
	}

	/**
	 * Draws the digit glyphs side by side, each Timestamp.WIDTH wide, starting 10 pixels into the
	 * roi. Positions use the full width from getCurrentSize. Glyph entries are read column by
	 * column, since count advances over y inside x, and each is multiplied by 255.
	 */
	@Override
	protected void insertTimestamp(ImageData data, Rectangle roi) {
		short[][] digits = Timestamp.getDigitsFromTime(data.captureTime);

		int xOff = roi.x + 10;
		int yOff = roi.y + 10;

		int width = settings.getCurrentSize().width;
		for (int i = 0; i < digits.length; i++) {
			int count = 0;
			for (int x = 0; x < Timestamp.WIDTH; x++) {
				for (int y = 0; y < Timestamp.HEIGHT; y++) {
					int pos = ((yOff + y) * width + (x + xOff + i * Timestamp.WIDTH));

					short s = (short) (digits[i][count] * 255);
					byte[] b = ImageUtil.shortToByte(s);

					data.bytePixels[pos * 2] = b[0];
					data.bytePixels[pos * 2 + 1] = b[1];

					count++;
				}
			}
		}
	}

	/**
	 * Samples three rows starting at row 1; for width 640 that is bytes 1280 to 5119. Each value
	 * is divided by SCALE_12BIT before it goes into the Threshold. Frames of four rows or fewer
	 * are skipped. The result is the threshold plus 100, capped at MAX_RAW_16BIT.
	 */
	@Override
	public void computeThreshold(ImageData data) {

		int size = data.box.width * 3 * 2;

		if (data.bytePixels.length <= size + data.box.width * 2) {
			return;
		}

		Threshold t = data.histograms[0].threshold;
		t.reset();

		int scale = SystemSettings.SCALE_12BIT;

		for (int i = data.box.width * 2; i < size + data.box.width * 2; i += 2) {
			t.consider(ImageUtil.byteToInt(data.bytePixels, i) / scale);
		}

		setThreshold(Math.min(t.computeThreshold()+THRESHOLD_OFFSET, ImageUtil.MAX_RAW_16BIT));
		setStdDev(t.computeStdDev());
	}

	/**
	 * Counts every histoStepSize-th pixel into bin value/scale, so values needs more than
	 * 65535/scale entries. It then derives min, max and unique counts.
	 */
	@Override
	protected void computeHisto(ImageData data) {

		if (settings.isColorCam) {
			computeHistoColorRaw(data);
			return;
		}

		int scale = SystemSettings.SCALE_12BIT;

		data.histograms[0].reset();
		int[] values = data.histograms[0].values;

		if (scale == 16) {
			for (int i = 0; i < data.bytePixels.length; i += histoStepSize * 2) {
				values[((data.bytePixels[i] & 0xFF) + ((data.bytePixels[i + 1] & 0xff) << 8)) / 16]++;
			}
		} else {
			for (int i = 0; i < data.bytePixels.length; i += histoStepSize * 2) {
				values[((data.bytePixels[i] & 0xFF) + ((data.bytePixels[i + 1] & 0xff) << 8)) / scale]++;
			}
		}

		data.histograms[0].computeMinMaxUnique();
	}

	private void computeHistoColorRaw(ImageData data) {

		rawProcessor.computeHisto16Bit(data);
	}

	@Override
	protected void convertRawToMono(ImageData data) {
		if (settings.isColorCam) {
			rawProcessor.convertRawToMono(data);
		}
	}

	/**
	 * Only color cameras do anything here: the 16-bit view is built first, then the raw processor
	 * computes from it.
	 */
	@Override
	protected void computeADC(ImageData data) {
		if (settings.isColorCam) {
			data.convert16Bit();
			rawProcessor.computeADC(data);
		}
	}

	/**
	 * Always 0 for this processor.
	 */
	@Override
	public long computeDifference(ImageData data1, ImageData data2) {
		return 0;
	}

	/**
	 * Bytes per pixel.
	 */
	@Override
	public int getBitDepth() {
		return 2;
	}

	@Override
	protected void applySoftwareGain(ImageData data, float factor) {
		for (int i = 0; i < data.bytePixels.length; i += 2) {
			int value = (int) (((data.bytePixels[i] & 0xFF) + ((data.bytePixels[i+1] & 0xFF)<<8)) * factor);

			value = Math.min(MAX_16BIT, value);

			data.bytePixels[i] = (byte) (value & 0xff);
			data.bytePixels[i + 1] = (byte) ((value & 0xff00) >> 8);
		}
	}

	/**
	 * Maps a percentage onto the 12-bit range, so 50 gives 2047.
	 */
	@Override
	public void setThresholdInPercent(int value) {
		threshold = (int) ((value / 100f) * 0xFFF);
	}

	/**
	 * Scales the 12-bit threshold to 8 bits, so 2048 gives 127. convert16Bit fills the
	 * bytePixels16Bit array that the COG computation reads.
	 */
	@Override
	protected Point computeCOG(ImageData data) {
		int threshold8Bit = (int) (getThreshold() / 4095f * 255f);
		data.convert16Bit();
		return ImageUtil.computeCOG(data.bytePixels16Bit, settings.getCurrentSize(), threshold8Bit);
	}

	/**
	 * Adds each pixel divided by SCALE_16BIT to the matching int. It returns false and adds
	 * nothing when the pixel counts differ.
	 */
	@Override
	public boolean stackImage(final ImageData data, final int[] stackedImage) {
		
		if (stackedImage.length != data.bytePixels.length/2) {
			return false;
		}
		
		for (int i = 0; i < data.bytePixels.length; i += 2) {
			stackedImage[i / 2] += ImageUtil.byteToInt(data.bytePixels, i) / SystemSettings.SCALE_16BIT;
		}
		
		return true;
	}

	/**
	 * Recomputes the histogram, then counts pixels (scaled by SCALE_12BIT) above both a signal
	 * level and half the histogram maximum. The signal level is min(max/2, 5*stdDev) when stdDev
	 * is positive, else the threshold. The count is treated as a disc's area and its diameter is
	 * returned, so 50 pixels give about 7.98. Two or fewer pixels give 0, and a roi limits
	 * counting to that sub-array.
	 */
	@Override
	public double computeFWHM(ImageData data, Rectangle roi) {

		computeHisto(data);

		int count = 0;
		int max = data.getHistoMax();
		double signal = stdDev > 0 ? Math.min(max / 2, stdDev * 5) : threshold;

		if (roi != null) {
			byte[] shorts = ImageUtil.createSubArray(data.bytePixels, roi, data.box.width, true);

			for (int i = 0; i < shorts.length; i += 2) {
				int value = ImageUtil.byteToInt(shorts, i) / SystemSettings.SCALE_12BIT;

				if (value > signal && value > max / 2) {
					count++;
				}
			}

		} else {
			for (int i = 0; i < data.bytePixels.length; i += 2) {
				int value = ImageUtil.byteToInt(data.bytePixels, i) / SystemSettings.SCALE_12BIT;

				if (value > signal && value > max / 2) {
					count++;
				}
			}
		}

		if (count <= 2) {
			return 0;
		}

		return 2d * Math.sqrt((double) count / Math.PI);
	}
}
