package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.common.Filter;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Shows a filter with its name and colour icon. A null entry (no filter) is shown blank.
 */
public class FilterComboBoxRenderer extends ComboBoxRenderer {

	public FilterComboBoxRenderer(JComboBox combo) {
		super(combo);
	}

	@Override
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {

		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		if (value instanceof Filter) {
			setText(((Filter) value).getName());
			setIcon(((Filter) value).getIcon());
		} else {
			// A blank keeps the row height of the other entries.
			setText(" ");
			setIcon(null);
		}
		return this;
	}
}
