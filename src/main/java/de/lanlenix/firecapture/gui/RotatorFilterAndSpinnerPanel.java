/*
 * Adapts FilterAndSpinnerPanel to rotator positions. Filters come from Filter.getRotatorFilter,
 * and changes are forwarded to the options dialog's rotFilterChanged. The combo is enabled only
 * when the current system settings turn the rotator on. The spinner edits the selected filter's
 * rotator position within 0 to 360.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.rotator.IRotator;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RotatorFilterAndSpinnerPanel extends FilterAndSpinnerPanel {

	/**
	 * 
	 * @param owner
	 * @param pos
	 */
	public RotatorFilterAndSpinnerPanel(OptionsDialog owner, int pos) {
		super(owner, pos);
	}
	
	 protected boolean enableCombo() {
		 return SystemSettings.getCurrent().useRotator;
	 }
	 
	/* (non-Javadoc)
	 * @see de.lanlenix.firecapture.gui.FilterAndSpinnerPanel#filterChanged(de.lanlenix.firecapture.common.Filter, int)
	 */
	protected void filterChanged(Filter filter, int pos) {
		// Exceptions from the dialog are logged instead of propagated, so a failed update does not
		// abort the caller of filterChanged.
		try {
			OptionsDialog.getInstance().rotFilterChanged(filter, pos);
		} catch (Exception e) {
			Log.logError("Rotator filter changed", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see de.lanlenix.firecapture.gui.FilterAndSpinnerPanel#getFilter(int)
	 */
	protected Filter getFilter(int pos) {
		return Filter.getRotatorFilter(pos);
	}

	/* (non-Javadoc)
	 * @see de.lanlenix.firecapture.gui.FilterAndSpinnerPanel#initSpinnerModel()
	 */
	public void initSpinnerModel() {

		IRotator rotator = SystemSettings.getCurrent().getRotator();
		// Without a configured rotator the spinner keeps whatever model it already has.
		if (rotator == null) return; // no rotator
		
		Filter f = getFilter();
		double min = 0;
		double max = 360;

		// A missing filter or a stored position outside 0..360 starts the spinner at 0; e.g. 400
		// becomes 0, while 12.5 is kept.
		double value = f == null ? 0 : 
			(f.getRotatorPos() < min || f.getRotatorPos() > max) ? 0 :  f.getRotatorPos();

		// Steps of 0.1 within the 0 to 360 range.
		spinner.setModel(new SpinnerNumberModel(value, min, max, .1)); 

		spinner.getModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (getFilter() != null) {
						// Writes, as a float, to the filter getFilter() returns at the moment of
						// the change, not to the filter read when the model was built.
						getFilter().setRotatorPos(((SpinnerNumberModel) spinner.getModel()).getNumber().floatValue());
				}
			}
		});
	}	
}
