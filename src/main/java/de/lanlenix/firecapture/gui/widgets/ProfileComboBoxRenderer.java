/*
 * Renders capture profiles in a combo box list using ComboBoxRenderer's base rendering, then sets
 * each profile's planet icon and GuiUtil.FONT_SYSTEM_13.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JList;

public class ProfileComboBoxRenderer extends ComboBoxRenderer {

	public ProfileComboBoxRenderer(JComboBox combo) {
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

		// A null value, such as an empty selection, gets no icon. Any other value must be a
		// CaptureProfile.
		setIcon(value == null ? null : getIcon((CaptureProfile) value));
		setFont(GuiUtil.FONT_SYSTEM_13);
		return this;
	}

	/**
	 * Maps a profile's planet to its icon. A null planet or any unlisted planet maps to
	 * Images.UNKNOWN; the method is static so it can be used outside the renderer.
	 */
	public static ImageIcon getIcon(CaptureProfile p) {
		if (p.getPlanet() == null)
			return Images.UNKNOWN;
		switch (p.getPlanet()) {
			case Sun:
				return Images.SUN;
			case Sun_Halpha:
				return Images.SUN_HALPHA;
			case Moon:
				return Images.MOON;
			case Mercury:
				return Images.MERCURY;
			case Venus:
				return Images.VENUS;
			case Mars:
				return Images.MARS;
			case Jupiter:
				return Images.JUPITER;
			case Saturn:
				return Images.SATURN;
			case Deepsky:
				return Images.DEEPSKY;
			default:
				return Images.UNKNOWN;
		}
	}

}
