/*
 * Swing UI delegate for check-box menu items in the Substance look and feel. It scales the check
 * icon by the current icon size factor and ignores mouse clicks that have the meta modifier set.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.MenuSelectionManager;
import javax.swing.plaf.ComponentUI;

import org.pushingpixels.substance.internal.ui.SubstanceCheckBoxMenuItemUI;
import org.pushingpixels.substance.internal.utils.icon.CheckBoxMenuItemIcon;

public class JSplitCheckBoxMenuItemUI extends SubstanceCheckBoxMenuItemUI {

	public JSplitCheckBoxMenuItemUI(JCheckBoxMenuItem b) {
		super(b);
	}

	public static ComponentUI createUI(JComponent c) {
		return new JSplitCheckBoxMenuItemUI((JCheckBoxMenuItem) c);
	}

	@Override
	protected void installDefaults() {
		super.installDefaults();
		
		// The cast truncates the scaled size, so a factor of 1.5 gives (int) 22.5 = 22.
		checkIcon = new CheckBoxMenuItemIcon(menuItem, (int)(15.0 * SystemSettings.getCurrent().iconSizeFactor));
		
	}

	@Override
	protected void doClick(MenuSelectionManager msm) {
		// Clicks from non-mouse events, such as keys, still toggle the item.
		if (EventQueue.getCurrentEvent() instanceof MouseEvent) {
			MouseEvent e = (MouseEvent) EventQueue.getCurrentEvent();
				// Returning before super.doClick leaves the item unchanged.
				if (e.isMetaDown())
					return;
		}
		super.doClick(msm);
	}
}
