package de.lanlenix.firecapture.preprocessing;

import blobDetection.BlobDetection;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.plugin.IFilterListener;

/**
 * Filters are Comparable so they can be sorted; the ordering comes from the implementing classes.
 */
public interface IFilter extends Comparable<IFilter>
{  
	/**
	 * The enum constant names are what fromString accepts; toString returns display labels
	 * instead.
	 */
	public enum AlignmentMethod 
	{
		CENTER_OF_BRIGHTNESS,
		CENTER_OBJECT,
		SHIFT_CORRECTION;
		
		public String toString() 
		{
			if (this == CENTER_OBJECT) 
			{
				return "Planet (blob detection)"; 
			} 
			else if (this == SHIFT_CORRECTION) 
			{
				return "Surface";
			}
			else 
			{
				return "Planet (COG)";
			}
		}
		
		/**
		 * Only exact constant names parse. Null, unknown text and display labels such as "Surface"
		 * all fall back to CENTER_OF_BRIGHTNESS, because valueOf throws for them.
		 */
		public static AlignmentMethod fromString(String s)
		{ 
			try 
			{ 
				return AlignmentMethod.valueOf(s);
			} 
			catch (Exception e)
			{
				return CENTER_OF_BRIGHTNESS;
			} 
		}
	}
	
	// update filter values
	public abstract void compute(ImageData image, BlobDetection edgeDetector);

	// get name of filter
	public abstract String getName();

	// get maximum quality, maximum percentage or similar
	public abstract int getMaxValue();
	
	// get current quality, usage or similar
	public abstract int getCurrentValue();

	// get current quality or similar as string value
	public abstract String getStringValue();
	
	// get maximum quality or similar as string value
	public abstract String getStringValueMax();

	// does the filter use quality fields?
	public abstract boolean useQualityFields();

	// reset the filter. If necessary: release allocated resources
	public abstract void reset();

	// has current settings allowed capturing the frame
	public abstract boolean passed();

	// get usage- or passed-information as string message
	public abstract String getStringUsage(int percent);

	// set the usage percentage (set via UI)
	public abstract void setPercentage(int percentage);

	// get the initial percentage
	public abstract int getInitialPercentage();

	// is this filter an quality estimator?
	public abstract boolean isQualityEstimator();

	// size of image changed
	public abstract void imageSizeChanged();

	// does the filter need a reference frame?
	public abstract boolean needsReferenceFrame();

	// is this the no-processing filter?
	public abstract boolean isNoProcessingFilter();

	// does the filter support color images ?
	public abstract boolean supportsColor();

	// does the filter support mono images ?
	public abstract boolean supportsMono();

	// event from capture for updating states after capturing
	public abstract void captureStoped(IFireCam fireCam);

	// event from capture for updating states when capturing starts
	public abstract void captureStarted(IFireCam fireCam);

	// add a listener to be notified after filtering has finished
	public abstract void setFilterListener(IFilterListener listener);

	// get the description/help text for this filter
	// may only contain "\n" to break lines; do not use other formatting
	public abstract String getDescription();
}
