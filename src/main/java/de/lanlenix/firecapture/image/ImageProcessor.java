package de.lanlenix.firecapture.image;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.capture.Work;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.common.FileType;

import java.awt.Rectangle;

/**
 * Processing steps on ImageData: flipping, calibration frames, histograms, blob and alignment,
 * summing and stacking.
 */
public interface  ImageProcessor {

		
	public void flipX(ImageData imageData);
	
	
	public void flipY(ImageData imageData);
	
	
	public void flipXY(ImageData imageData);
	
	
	/**
	 * Converts a 16 bit byte array to 8 bit.
	 * 
	 * @param in         Input array.
	 * @param out        Output array.
	 */
	public void convertMono16To8Bit(byte[] in, byte[] out);
	

	/**
	 * Pre processes the image data if neccesary. 
	 * 
	 * @param c      Camera.
	 * @param data   Image data.
	 * @return       True if processing was successfully done, else false.
	 */
	public boolean doPreProcessing(IFireCam c, ImageData data, boolean flipX);
	
	
	/**
	 * Computes the histogramm and the blob spot.
	 * 
	 * @param data        Image data.
	 */
	public void computeHistogram(ImageData data);
	
	
	/**
	 * Alignes an image using the given blob.
	 * 
	 * @param data        Image data.
	 * @param b           Blob to be used as target positon. 
	 */
	public void alignImage(ImageData data, Blob b);
	
	
	/**
	 * Computes the difference between the images for 
	 * drift compensation.
	 *  
	 * @param data   The current image data.
	 * @return       Total pixel difference in percent.
	 */
	public long computeDifference(ImageData data, ImageData newData);
	
	
	/**
	 * Clones the given ImageData.
	 * Used for the difference computation.
	 * 
	 * @param data  Data to be cloned.
	 * @return      Cloned data.
	 */
	public ImageData clone(ImageData data);
	
		
	public void setHistoStepSize(int size);
	
	
	/**
	 * Adds the data of the given input buffer to the intermediate
	 * summing buffer. The data of the summing buffer is written into the
	 * given output buffer if the required number of frames is reached. 
	 * 
	 * @param data			Input image data.
	 * 
	 * @return True if the summing process is completed and ImageData has values, else false.
	 */
	public boolean addData(Worker worker, ImageData data, FileType fileType, Rectangle roi);
	
	
	/**
	 * Returns the bit depth in bytes of the byte buffer.
	 * 
	 * @return 1 = 8 bit, 2 = 16 bit.
	 */
	public int getBitDepth();
	
	
	/**
	 * Returns the size of the values array in the buffer.
	 */
	public int getPayloadSize();
	
	public boolean prepareDarkFrame(ImageData data, boolean colorData);
	
	public void resetDarkFrame();
	
	public boolean hasDarkFrame();
	
	public boolean useDarkFrame();
	
	public void setUseDarkFrame(boolean use);
	
	public void setDarkFrame(DarkFrame df);
	
	public void resetFlatField();
	
	public boolean prepareFlatField(ImageData data, boolean colorData);
	
	public boolean hasFlatField();
	
	public boolean useFlatField();
	
	public void setUseFlatField(boolean use);
	
	public void setFlatField(FlatField ff);
	
	public void setCalculateROICenter(boolean calculate);
	
	/**
	 * Returns the blob found in data within roi.
	 */
	public Blob computeBlob(final ImageData data, Rectangle roi);
	
	public Blob getBlob();
	
	public void resetBlob();
	
	public int getThreshold();
	
	public void setThresholdInPercent(int ratio);
	
	public void computeThreshold(final ImageData data);
	
	public void recomputeThreshold();
	
	/**
	 * stackBuffer holds the accumulated values the frame is stacked into.
	 */
	public boolean stackImage(final ImageData data, int[] stackBuffer);
	
	public void setSurfaceAnchorBox(Rectangle anchorBox);

	public Rectangle getSurfaceAnchorBox();

	public void setStarTrackerBox(Rectangle starTrackerBox);

	public Rectangle getStarTrackerBox();
	
	public DarkFrame getDarkFrame();
	
	public FlatField getFlatField();
		
	/**
	 * Resets and fills the summing buffer with no value zero, before adding frames in the
	 * next step.
	 **/
	public void prefillData(Work work, FileType fileType, Rectangle roi);
	
	public double computeFWHM(final ImageData data, Rectangle drawROI);
	
	/**
	 * Called from the worker thread before terminating.
	 */
	public void terminate();
}
