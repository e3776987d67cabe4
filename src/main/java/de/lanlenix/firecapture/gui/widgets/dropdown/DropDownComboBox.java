/*
 * Drop-down base for combo-box widgets: it refreshes only the tooltip and moves the menu button 15
 * px left and 1 px down.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import java.awt.Rectangle;

import javax.swing.JComboBox;

public abstract class DropDownComboBox extends DropDownWidget {
	public JComboBox getWidget() {
		return (JComboBox) super.getWidget();
	}

	@Override
	protected void updateWidget() {
		getWidget().setToolTipText(getToolTip());
	}
	
	
	@Override
	protected Rectangle getMenuButtonPos() {
		Rectangle pos = super.getMenuButtonPos();
		pos.x -= 15;
		pos.y += 1;
		return pos;
	}
}
