/*
 * Filter slot that ties a focuser position to each filter. The combo is enabled only when the
 * settings use a focuser, and selection changes go to the options dialog with errors logged. The
 * spinner is bounded by the focuser's limits, and its value is written into whichever filter is
 * selected.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.focuser.IFocuser;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FocuserFilterAndSpinnerPanel extends FilterAndSpinnerPanel {

    public FocuserFilterAndSpinnerPanel(OptionsDialog owner, int pos) {
	super(owner, pos);
    }

    @Override
    protected boolean enableCombo() {
	return SystemSettings.getCurrent().useFocuser;
    }

    @Override
    protected void filterChanged(Filter filter, int pos) {
	try {
	    OptionsDialog.getInstance().focFilterChanged(filter, pos);
	} catch (Exception e) {
	    Log.logError("Focuser filter changed", e);
	}
    }

    @Override
    protected Filter getFilter(int pos) {
	return Filter.getFocusFilter(pos);
    }

    @Override
    public void initSpinnerModel() {
	IFocuser focuser = SystemSettings.getCurrent().getFocuser();
	// With no focuser configured, the spinner keeps its default model.
	if (focuser == null)
	    return;
	Filter f = getFilter();
	long min = 0;
	// For relative moves, or a focuser without absolute positioning, the range is symmetric:
	// maxStep 10000 gives -10000 to 10000.
	if (!focuser.supportsAbsolute() || SystemSettings.getCurrent().relativeFocusPos)
	    min = -focuser.maxStep();
	// A stored position outside the range starts at 0: with an absolute range of 0 to 10000, 12000
	// becomes 0.
	long value = f == null ? 0 : f.getFocusPos() >= min && f.getFocusPos() <= focuser.maxStep() ? f.getFocusPos() : 0;
	int step = focuser.supportsStepSize() ? (int) focuser.stepSize() : 1;
	// Each call creates a new model, so the listener added below belongs to this model only.
	spinner.setModel(new SpinnerNumberModel((int) value, (int) min, (int) focuser.maxStep(), step));
	spinner.setToolTipText(String.format("Min: %d  Max: %d  Step: %d", min, focuser.maxStep(), step));
	spinner.getModel().addChangeListener(new ChangeListener() {
	    @Override
	    public void stateChanged(ChangeEvent e) {
		// The selection is read at change time, so the value goes to whatever filter is selected
		// then; with no filter selected nothing is stored.
		if (getFilter() != null) {
		    getFilter().setFocusPos(((SpinnerNumberModel) spinner.getModel()).getNumber().longValue());
		}
	    }
	});
    }

}
