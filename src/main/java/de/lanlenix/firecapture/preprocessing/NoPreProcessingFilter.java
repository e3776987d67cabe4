/*
 * A quality estimator that does nothing: both compute overloads ignore their input, every numeric
 * getter returns 0, passed() is always false, and the usage and description texts are null, so
 * only its name, "None", and the no-processing flag carry information.
 */
package de.lanlenix.firecapture.preprocessing;

import blobDetection.BlobDetection;

/**
 * Represents filter without any function
 *
 */
public class NoPreProcessingFilter extends QualityEstimator 
{
	private final String name;
	
	public NoPreProcessingFilter() 
	{
		name = "None";
	}

	public void compute(byte[] rawPixels, BlobDetection edgeDetector) { }
	
	public void compute(int[] rgbPixels, BlobDetection edgeDetector) { }

	public int getInitialPercentage() {	return 0; }

	public int getCurrentValue() { return 0; }

	public int getMaxValue() { return 0; }

	public String getName() { return name; }

	/**
	 * Returns null instead of a message, so no usage text exists for any percentage.
	 */
	public String getStringUsage(int percent) { return null; }

	public void imageSizeChanged() { }

	public boolean passed() { return false; }

	public void reset() { }

	public void setPercentage(int percentage) { }

	public boolean isNoProcessingFilter() { return true; }

	public String toString() { return getName(); }

	public boolean isQualityEstimator() { return true; }

	public String getDescription()
	{	
		return null; 
	}
}
