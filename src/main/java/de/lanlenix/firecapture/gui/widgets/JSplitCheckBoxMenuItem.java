package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Settings;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Check box menu item that can also stand in a toolbar as an on/off button. With a PopupCallback
 * set, its right part (splitWidth wide) opens a popup built by the callback instead of toggling
 * the item. It is drawn by JSplitCheckBoxMenuItemUI when that UI is registered.
 */
public class JSplitCheckBoxMenuItem extends JCheckBoxMenuItem implements ISplitButton {

	private static final String UI_CLASS_ID = "JSplitCheckBoxMenuItemUI";
	private static final int ARROW_SIZE = 4;

	private Action myAction;
	private PopupCallback popupCallback;
	private boolean alwaysDropDown = false;
	private int splitWidth = 0;

	public JSplitCheckBoxMenuItem(String text) {
		super(text);
	}

	public JSplitCheckBoxMenuItem(Icon icon) {
		super(icon);
	}

	@Override
	public String getUIClassID() {
		// Falls back to the plain check box menu item UI when the split UI is not registered.
		return UIManager.get(UI_CLASS_ID) != null ? UI_CLASS_ID : super.getUIClassID();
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
		return myAction != null ? myAction.setting : null;
	}

	@Override
	public void setPopupCallback(PopupCallback callback) {
		this.popupCallback = callback;
		repaint();
	}

	@Override
	public void setAlwaysDropDown(boolean alwaysDropDown) {
		this.alwaysDropDown = alwaysDropDown;
	}

	@Override
	public void setSplitWidth(int width) {
		this.splitWidth = width;
		repaint();
	}

	private boolean isOnSplit(MouseEvent e) {
		return popupCallback != null && (alwaysDropDown || (splitWidth > 0 && e.getX() >= getWidth() - splitWidth));
	}

	/**
	 * A left click on the drop-down part opens the popup and leaves the check state as it is.
	 */
	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e) && isEnabled() && isOnSplit(e)) {
			if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				JPopupMenu menu = new JPopupMenu();
				popupCallback.createPopup(menu);
				if (menu.getComponentCount() > 0 && isShowing()) {
					menu.show(this, 0, getHeight());
				}
			}
			if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED
					|| e.getID() == MouseEvent.MOUSE_CLICKED) {
				e.consume();
				return;
			}
		}
		super.processMouseEvent(e);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (popupCallback == null || splitWidth <= 0) {
			return;
		}
		int x = getWidth() - splitWidth / 2;
		int y = getHeight() / 2;
		g.setColor(isEnabled() ? getForeground() : Color.GRAY);
		for (int i = 0; i < ARROW_SIZE; i++) {
			g.drawLine(x - ARROW_SIZE + 1 + i, y - ARROW_SIZE / 2 + i, x + ARROW_SIZE - 1 - i, y - ARROW_SIZE / 2 + i);
		}
	}
}
