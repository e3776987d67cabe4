/*
 * A JButton whose reported background always comes from GuiUtil.getTextBackgroundColor, so
 * setBackground does not change what getBackground returns.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class Button extends JButton {

	public Button(String string) {
		super(string);
	}

	public Button() {
		super();
	}

	public Button(ImageIcon icon) {
		super(icon);
	}

	@Override
	public Color getBackground() {
		return GuiUtil.getTextBackgroundColor();
	}
}
