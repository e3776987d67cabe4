/*
 * Keeps one shared FWHM focus tracker behind a private constructor: computeFocus asks the
 * processor for the FWHM inside roi, sums the non-zero results and, once focusEstimatorRuns of
 * them are gathered, appends their mean to values and widens min and max. reset clears the region,
 * sums, extremes and history for a new session.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class FWHMFocusEstimator
		implements IFocusHelper {

	private static final FWHMFocusEstimator INSTANCE = new FWHMFocusEstimator();
	
	public static FWHMFocusEstimator getInstance() {
		return INSTANCE;
	}
	
	protected SystemSettings settings 	= SystemSettings.getCurrent();
	
	Rectangle roi;
	List<Float> values					= new ArrayList<Float>();
	float min							= Float.MAX_VALUE;
	float max							= Float.MIN_VALUE;
	float value;
	float avgValue;
	int runs							= 0;
	
	private FWHMFocusEstimator() {		
	}
			
	@Override
	public boolean isReady() {
		if (runs >= settings.focusEstimatorRuns)
			return true;
		return false;
	}
	
	@Override
	public void computeFocus(ImageData data) {
		float newValue = (float) settings.getProcessor().computeFWHM(data, roi);
		// A zero result neither adds to the sum nor counts as a run, so it cannot pull the average
		// down.
		if (newValue == 0)
			return;
		
		if (newValue > 300)		
			System.out.println();
		value += newValue;
		++runs;
		
		if (isReady()) {
			avgValue = (runs > 0) ? ((value/runs)) : value;
			// Clearing the sum and count starts the next batch; e.g. with three runs and results
			// 4, 5 and 6 the stored average is 5.
			runs = 0;
			value = 0;
			values.add(avgValue);
			
			if (avgValue > max)
				max = avgValue;
			if (avgValue < min)
				min = avgValue;
			
		}
	}
	
	public void reset() {
		roi = null;
		runs = 0;
		min = Float.MAX_VALUE;
		max = Float.MIN_VALUE;
		avgValue = 0;
		value = 0;
		values = new ArrayList<Float>();
	}
	
	public List<Float> getValues() {
		return values;
	}
	
	public Float getValue() {
		return avgValue;
	}
	
	public Float getMin() {
		return min;
	}
	
	public Float getMax() {
		return max;
	}
	
	public void setRoi(Rectangle roi) {
		this.roi = roi;
	}
	
	public Rectangle getRoi() {
		return roi;
	}
}
