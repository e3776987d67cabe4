/*
 * Renders autoguider entries in a combo box with their icon, on top of the colours and
 * display-area enabled state that ComboBoxRenderer applies.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.autoguider.Autoguider;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Shows an autoguider interface with its icon.
 */
public class AutoguiderComboBoxRenderer extends ComboBoxRenderer {

	public AutoguiderComboBoxRenderer(JComboBox combo) {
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

		// Entries that are not autoguiders, such as null, get no icon, and their text stays as the
		// superclass set it.
		setIcon(value instanceof Autoguider ? ((Autoguider) value).getIcon() : null);
		return this;
	}
}
