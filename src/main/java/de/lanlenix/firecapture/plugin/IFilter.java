package de.lanlenix.firecapture.plugin;

import java.awt.Rectangle;
import java.util.Properties;

import javax.swing.JButton;

/**
 * A pre-processing filter: the built-in ones and the plug-ins loaded from the plugins folder.
 * Filters are Comparable so they can be sorted; the ordering comes from the implementing classes.
 */
public interface IFilter extends Comparable<IFilter> {

	// interface version a plug-in is written against; the loader accepts "1.1"
	public String getInterfaceVersion();

	// get name of filter
	public String getName();

	// get the description/help text for this filter
	// may only contain "\n" to break lines; do not use other formatting
	public String getDescription();

	// process a mono frame (8 bit, or 16 bit as two bytes per pixel)
	public void computeMono(byte[] bytePixels, Rectangle imageSize, CamInfo camInfo);

	// process a color frame (one RGB int per pixel)
	public void computeColor(int[] rgbPixels, Rectangle imageSize, CamInfo camInfo);

	// has the current frame passed the filter and should be captured?
	public boolean capture();

	// should the filter run before the image is processed (instead of before capturing)?
	public boolean processEarly();

	// set a reference frame
	public void setReference(int[] rgbPixels, byte[] rawPixels);

	// reset the filter. If necessary: release allocated resources
	public void reset();

	// the filter has been deselected
	public void release();

	// the filter has been selected
	public void activated();

	// size of image changed
	public void imageSizeChanged();

	// does the filter support color images ?
	public boolean supportsColor();

	// does the filter support mono images ?
	public boolean supportsMono();

	// is this the filter that does nothing?
	public boolean isNullFilter();

	// does the filter show a slider?
	public boolean useSlider();

	// the initial value of the slider
	public int getInitialSliderValue();

	// the slider has been moved (set via UI)
	public void sliderValueChanged(int value);

	// does the filter show the value fields?
	public boolean useValueFields();

	// labels of the value fields
	public String getCurrentValueLabel();

	public String getMaxValueLabel();

	// current value and maximum (e.g. quality) shown in the value fields
	public String getCurrentValue();

	public String getMaxValue();

	public int getActualValue();

	public int getMax();

	// get usage- or passed-information as string message
	public String getStringUsage(int percent);

	// an extra button for the filter's own settings, or null
	public JButton getButton();

	// event from capture when capturing starts
	public void captureStarted();

	// event from capture after capturing
	public void captureStoped();

	// the filter of the filter wheel has changed
	public void filterChanged(String prevFilterGroup, String filterGroup);

	// text appended to the capture file name, or null
	public String getFilenameAppendix();

	// add the filter's own entries to the capture info file
	public void appendToLogfile(Properties props);

	// add a listener to be notified after filtering has finished
	public void registerFilterListener(IFilterListener listener);
}
