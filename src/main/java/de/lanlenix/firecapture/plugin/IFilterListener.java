package de.lanlenix.firecapture.plugin;

/**
 * listener for computing the filter asynchronously
 */

public interface IFilterListener
{
	/**
	 * Called when the filter has finished computing; receives the filter that finished.
	 */
	public void filterDone(IFilter filter);

	/**
	 * Let a filter start a capture, take a ring-buffer snapshot or stop the capture.
	 */
	public void startCapture();

	public void startSnapshot();

	public void stopCapture();
}
