/*
 * Base for drop-down widgets whose main component is a button. createWidget builds the button from
 * the subclass's text, icon, tooltip and size, then lets the subclass attach its action.
 * updateWidget later pushes fresh text, tooltip and icon into that same button.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecapture.gui.widgets.Button;

import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;

public abstract class DropDownButton extends DropDownWidget {
	protected int index = 0;
	
	public DropDownButton(int index) {
		this.index = index;
	}
	
	protected abstract void initButtonAction(JButton button);

	protected abstract String getButtonText();

	@Override
	protected JComponent createWidget() {
		Button button = new Button(getButtonText());
		button.setIcon(getIcon());
		button.setToolTipText(getToolTip());
		button.setMargin(new Insets(1,1,1,1));
		
		button.setBounds(0, 0, getWidgetSize().width, getWidgetSize().height);
		
		initButtonAction(button);
		
		return button;
	}

	public JButton getWidget() {
		// The cast relies on createWidget having produced a JButton.
		return (JButton) super.getWidget();
	}

	@Override
	protected void updateWidget() {
		getWidget().setText(getButtonText());
		getWidget().setToolTipText(getToolTip());
		getWidget().setIcon(getIcon());
	}
}
