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
}
