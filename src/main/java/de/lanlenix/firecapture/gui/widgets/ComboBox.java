/*
 * A JComboBox that reports a fixed near-white background in night mode and its normal background
 * otherwise. Only the no-argument constructor installs ComboBoxRenderer.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Color;

import javax.swing.JComboBox;

public class ComboBox extends JComboBox {

	private static final Color NIGHT_BACK_COLOR = new Color(250, 250, 250);
	
	public ComboBox() {
		super();
		setRenderer(new ComboBoxRenderer(this));
	}

	public ComboBox(Object[] items) {
		// Keeps Swing's default renderer.
		super(items);
	}

	@Override
	public Color getBackground() {
		return GuiUtil.useNightMode() ? NIGHT_BACK_COLOR : super.getBackground();
	}
}
