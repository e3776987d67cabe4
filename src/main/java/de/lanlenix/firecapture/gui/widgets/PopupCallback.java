package de.lanlenix.firecapture.gui.widgets;

import javax.swing.JPopupMenu;

/**
 * 
 * Implement this if you want a callback/hook before
 * a popup is opened
 *
 */
public interface PopupCallback {

	/**
	 * Called before the popup opens, so that entries can be added to the menu.
	 */
	public void createPopup(JPopupMenu menu);
	
}
