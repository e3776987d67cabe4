/*
 * Shows each capture profile in a list by its name and the icon of its planet.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.profile.CaptureProfile;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a capture profile with its name and the icon of its planet.
 */
public class ProfileListCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {

		// The superclass sets colours and the text from toString; a CaptureProfile then gets its
		// name instead.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		if (value instanceof CaptureProfile) {
			setText(((CaptureProfile) value).getName());
			setIcon(((CaptureProfile) value).getIcon());
		}
		return this;
	}
}
