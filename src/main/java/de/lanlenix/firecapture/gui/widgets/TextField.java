/*
 * Swing text field whose colours are looked up through GuiUtil each time they are read, rather
 * than stored.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.JTextField;

public class TextField extends JTextField {

	@Override
	public Color getForeground() {
		return GuiUtil.getTextForegroundColor();
	}
	
	@Override
	public Color getBackground() {
		// Night mode forces light gray; otherwise the background set normally applies.
		return GuiUtil.useNightMode() ? SystemColor.LIGHT_GRAY : super.getBackground();
	}
	
}
