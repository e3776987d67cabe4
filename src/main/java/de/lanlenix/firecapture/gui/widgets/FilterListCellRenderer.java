/*
 * Renders filter entries in a plain list with the filter's name and colour icon instead of the
 * default text.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.common.Filter;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a filter with its name and colour icon.
 */
public class FilterListCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {

		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		// Other values, null included, keep the superclass rendering, unlike
		// FilterComboBoxRenderer, which shows a blank.
		if (value instanceof Filter) {
			setText(((Filter) value).getName());
			setIcon(((Filter) value).getIcon());
		}
		return this;
	}
}
