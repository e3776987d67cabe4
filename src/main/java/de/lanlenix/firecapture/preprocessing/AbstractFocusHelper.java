/*
 * Adds a focus score for each frame through addValue. Once runs equals
 * settings.focusEstimatorRuns, it returns the average and clears the sum and count for the next
 * batch.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.profile.SystemSettings;

public class AbstractFocusHelper {

	protected SystemSettings settings;
	protected int runs = 0;
	private double value;

	public AbstractFocusHelper() {
		settings = SystemSettings.getCurrent();
	}
	
	public boolean isReady() {
		if(runs == settings.focusEstimatorRuns)
			return true;
		else
			return false;
	}
	
	public int getAvgValueAndReset() {
		int avgValue = (int) (value / settings.focusEstimatorRuns);
		value = 0;
		runs = 0;
		return avgValue;
	}
	
	protected void addValue(double v) {
		value += v;
		runs++;
	}
}
