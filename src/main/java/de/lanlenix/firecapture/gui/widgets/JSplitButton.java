package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * Button with a main part and a drop-down part on its right. A click on the main part fires the
 * action listeners; a click on the drop-down part builds a popup through the PopupCallback and
 * shows it below the button. With alwaysDropDown set, a click anywhere opens the popup, as long
 * as a callback is set; without a callback every click is a main click.
 */
public class JSplitButton extends JButton implements ISplitButton {

	private static final int ARROW_SIZE = 4;

	/**
	 * Free value a caller keeps with the button, e.g. the zoom value shown on the zoom button.
	 */
	public int value;
	
	/**
	 * The settings page the button stands for, set by the settings pane.
	 */
	public Settings setting;
	
	private Action myAction;
	private PopupCallback popupCallback;
	private boolean alwaysDropDown = false;
	private int splitWidth = 16;
	
	// Set on mouse press: true when the press hit the drop-down part.
	private boolean onSplit = false;

	public JSplitButton(String text, Icon icon) {
		super(text, icon);
	}

	public JSplitButton(Icon icon) {
		this(null, icon);
	}

	@Override
	public Action getMyAction() {
		return myAction;
	}

	@Override
	public void setMyAction(Action action) {
		this.myAction = action;
	}

	@Override
	public Action.Command getCommand() {
		return myAction != null ? myAction.command : null;
	}

	@Override
	public Settings getSetting() {
		return setting;
	}

	@Override
	public void setPopupCallback(PopupCallback callback) {
		this.popupCallback = callback;
		revalidate();
		repaint();
	}

	@Override
	public void setAlwaysDropDown(boolean alwaysDropDown) {
		this.alwaysDropDown = alwaysDropDown;
	}

	@Override
	public void setSplitWidth(int width) {
		this.splitWidth = width;
		revalidate();
		repaint();
	}

	private boolean hasPopup() {
		return popupCallback != null;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			onSplit = splitWidth > 0 && e.getX() >= getWidth() - splitWidth;
		}
		super.processMouseEvent(e);
	}

	/**
	 * Every click (mouse, keyboard or doClick) ends up here. It either opens the popup or passes
	 * the event on to the action listeners.
	 */
	@Override
	protected void fireActionPerformed(ActionEvent event) {
		boolean split = onSplit;
		onSplit = false;
		if (hasPopup() && (alwaysDropDown || split)) {
			showPopup();
		} else {
			super.fireActionPerformed(event);
		}
	}

	/**
	 * A new menu is built for each opening, so its entries always show the current state.
	 */
	private void showPopup() {
		JPopupMenu menu = new JPopupMenu();
		popupCallback.createPopup(menu);
		if (menu.getComponentCount() > 0 && isShowing()) {
			menu.show(this, 0, getHeight());
		}
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (hasPopup() && !isPreferredSizeSet()) {
			d.width += splitWidth;
		}
		return d;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!hasPopup() || splitWidth <= 0) {
			return;
		}
		// Small arrow centred in the drop-down part, with a separator line when the main part
		// can be clicked on its own.
		int x = getWidth() - splitWidth / 2;
		int y = getHeight() / 2;
		Color c = isEnabled() ? getForeground() : Color.GRAY;
		g.setColor(c);
		for (int i = 0; i < ARROW_SIZE; i++) {
			g.drawLine(x - ARROW_SIZE + 1 + i, y - ARROW_SIZE / 2 + i, x + ARROW_SIZE - 1 - i, y - ARROW_SIZE / 2 + i);
		}
		if (!alwaysDropDown) {
			g.setColor(c.brighter());
			g.drawLine(getWidth() - splitWidth, 4, getWidth() - splitWidth, getHeight() - 5);
		}
	}
}
