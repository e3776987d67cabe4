package de.lanlenix.firecapture.gui.widgets;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Renderer for combo boxes: entries that are not selected take the combo's own colours, so a
 * combo with a night-mode background shows its list in the same colours.
 */
public class ComboBoxRenderer extends DefaultListCellRenderer {

	protected final JComboBox combo;

	public ComboBoxRenderer(JComboBox combo) {
		this.combo = combo;
	}

	@Override
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {

		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		if (!isSelected) {
			setBackground(combo.getBackground());
			setForeground(combo.getForeground());
		}
		// index -1 is the combo's display area.
		if (index == -1) {
			setEnabled(combo.isEnabled());
		}
		return this;
	}
}
