/*
 * Base panel for one filter slot in the options dialog: a "#n" label, a filter combo, and a
 * position spinner. Subclasses supply the stored filter for the slot, decide whether the combo is
 * enabled, react to selection changes and build the spinner's model. The constructor calls
 * enableCombo and getFilter(pos) itself, so those overrides run before any subclass fields are
 * set.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.gui.widgets.FilterComboBoxRenderer;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * Panel to display a single filter config with position
 */
public abstract class FilterAndSpinnerPanel extends JPanel {

    private int pos;

    private JComboBox combo;

    protected JSpinner spinner;

    public FilterAndSpinnerPanel(OptionsDialog owner, final int pos) {

	// The slot index is zero-based; the label below shows it plus one, so slot 0 reads "#1".
	this.pos = pos;

	FormLayout layout = GuiUtil.createFormLayout(4, 1);
	setLayout(layout);
	layout.setColumnSpec(1, ColumnSpec.decode("left:15dlu"));
	layout.setColumnSpec(5, ColumnSpec.decode("50dlu"));
	layout.setColumnSpec(7, ColumnSpec.decode("50dlu"));
	setBackground(GuiUtil.getBackgroundColor());

	JLabel nr = new JLabel("#" + String.valueOf(pos + 1));
	add(nr, new CellConstraints(1, 1));

	// select element
	combo = new JComboBox(Filter.getAvailableFiltersIncludingNull().toArray());
	combo.setEnabled(enableCombo());
	combo.setRenderer(new FilterComboBoxRenderer(combo));
	Filter filter = getFilter(pos);
	// The selection is set before the listener is attached, so setting the stored filter does not
	// fire filterChanged.
	combo.setSelectedItem(filter);
	combo.addItemListener(new ItemListener() {
	    @Override
	    public void itemStateChanged(ItemEvent e) {
		// The listener passes the slot index it captured, so each panel reports changes for its
		// own slot only.
		filterChanged((Filter) combo.getSelectedItem(), pos);
	    }
	});
	add(combo, new CellConstraints(3, 1));

	// position label
	JLabel label = new JLabel(Resource.getString("FilterAndSpinnerPanel.position"));
	add(label, new CellConstraints(5, 1, CellConstraints.RIGHT, CellConstraints.CENTER));

	// The spinner starts with the default model; initSpinnerModel is expected to replace it with
	// real bounds.
	spinner = new JSpinner();
	add(spinner, new CellConstraints(7, 1));
    }

    protected abstract Filter getFilter(int pos);

    protected abstract boolean enableCombo();

    protected abstract void filterChanged(Filter filter, int pos);

    public JComboBox getCombo() {
	return combo;
    }

    /**
     * Returns the filter selected now in the combo, which can differ from the stored one that
     * getFilter(pos) returns.
     */
    protected Filter getFilter() {
	return (Filter) combo.getSelectedItem();
    }

    public abstract void initSpinnerModel();

    public JSpinner getSpinner() {
	return spinner;
    }

}
