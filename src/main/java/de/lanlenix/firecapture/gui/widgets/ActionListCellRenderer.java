/*
 * Renders list entries that are Action objects with their text and the action's icon, on top of
 * the default list cell rendering, returning this same component for every cell.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.common.Action;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a toolbar action with its name and icon.
 */
public class ActionListCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {

		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		// Other values keep the text and colours set by the superclass call.
		if (value instanceof Action) {
			setText(value.toString());
			setIcon(((Action) value).getIcon());
		}
		return this;
	}
}
