package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.util.Ephemerides.PlanetType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a planet type with the icon a profile of that planet gets.
 */
public class PlanetTypeListCellRenderer extends DefaultListCellRenderer {

	// Only used to look up the icon for a planet.
	private final CaptureProfile profile = new CaptureProfile();

	@Override
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {

		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		if (value instanceof PlanetType) {
			profile.setPlanet((PlanetType) value);
			setIcon(profile.getIcon());
		}
		return this;
	}
}
