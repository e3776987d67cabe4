/*
 * Builds a flat-field correction matrix that holds, for each pixel, the frame mean divided by that
 * pixel's value, or 1 where the pixel is 0. Live frames go through prepare one at a time, which
 * adds each frame's ratios into matrix and its mean into mean until the configured number of runs
 * is reached. The call after that divides both sums by the run count and may store the result. A
 * FITS file fills the matrix in one pass and sets runs to the maximum.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.util.FitsReader;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

public class FlatField extends AbstractDarkFlat {

	private static final long serialVersionUID = 6143932806735564560L;

	public static final String EXT = ".flat";
	public static final String FOLDER = "flats";
	
	transient float mean;
	float[] matrix;		

	transient int meanR;
	transient int meanG;
	transient int meanB;
	int[] matrixR;
	int[] matrixG;
	int[] matrixB;

	
	public FlatField(ImageData imageData, boolean colorData) {
		super(imageData, colorData);
		init(imageData);
	}
	
	
	public FlatField(FitsReader fits, boolean colorData) {
		super(fits, colorData);
		init(fits, colorData);
	}

	
	private void init(ImageData imageData) {
		// The matrix is allocated only when the settings are not color-without-raw; otherwise it
		// stays null here.
		if (!settings.isColorNoRaw()) matrix = new float[imageData.getPayloadSize()];
	}
		
	public boolean prepare(ImageData imageData) {
		if (runs < getMaxRuns()) {
			// Mono
			int[] pixels = ImageUtil.convertToShort(imageData.bytePixels, false);
			long sum = 0;
			float realmean = 0;
			for (int i = 0; i < pixels.length; i++) {
				sum += pixels[i];
			}
			// Example: pixels 100 and 300 sum to 400, giving a mean of 200, so the ratios added
			// are 2.0 and about 0.67.
			realmean = sum / pixels.length;
			for (int i = 0; i < pixels.length; i++) {
				matrix[i] += pixels[i] != 0 ? (realmean/pixels[i]) : 1f;
			}						
			
			mean += realmean;
			
			runs++;
			return false;
		}
		else {
			// The call after the last run does no summing; it only averages and reports completion
			// by returning true.
			finish(imageData);
			return true;
		}
	}

	
	private void init(FitsReader fits, boolean colorData) {
		matrix = new float[fits.getHeight() * fits.getWidth()];
		int[] pixels = ImageUtil.convertToShort(fits.getBytes(colorData), false, colorData);
		long sum = 0;
		mean = 0;
		for (int i = 0; i < pixels.length; i++) {
			sum += pixels[i];
		}
		mean = sum / pixels.length;
		for (int i = 0; i < pixels.length; i++) {
			matrix[i] += pixels[i] != 0 ? (mean/pixels[i]) : 1f;
		}
		// With every run marked done, getOptionsString reports the finished label.
		runs = getMaxRuns();
	}


	private int getMaxRuns() {
		return settings.flatfields;
	}

	
	@SuppressWarnings("unused")
	private void finish(ImageData data) {
			// Example: with 4 runs, a summed ratio of 4.4 becomes 1.1.
			mean /=  (float) getMaxRuns();
							
			for (int i = 0; i < matrix.length; i++) {
				matrix[i] = matrix[i] / getMaxRuns();
			}			

		if (settings.storeFlats) {
			store();
		}
	}
			
	public String getOptionsString() {
		if (runs < getMaxRuns()) {
			return new StringBuilder("Taking Flatfield ").append(runs).append("/").append(getMaxRuns()).toString();
		}
		else {
			return Resource.getString("PanelLiveView.flat");
		}
	}

	
	@Override
	protected boolean isPayloadValid() {
		Rectangle r = settings.getCurrentSize();
		// The payload is valid only when the matrix has one entry for each pixel of the current
		// capture size.
		if ((matrix != null && matrix.length == r.width * r.height)) {
			return true;
		}
		return false;
	}

	@Override
	public String getExtension() {
		return EXT;
	}

	@Override
	protected String getFolder() {
		return FOLDER;
	}
}
