/*
 * Text field for the focuser position, whose drop-down can store the focuser's current position on
 * the current filter or open the focuser's setup dialog. The tooltip tells the user to type a
 * position and press ENTER, or to use the mouse wheel.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DropDownFocusPosTextField extends DropDownTextField {

	public DropDownFocusPosTextField() {
		initGUI();
	}

	@Override
	protected JPopupMenu createDropDownMenu() {
		JPopupMenu popup = createNewDropDownMenu();

		JMenuItem savePos = new JMenuItem("Save position to current filter", Images.SAVE);
		savePos.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The position is read from the focuser when the item is clicked, and it is stored
				// on whichever filter is current at that moment.
				SystemSettings.getCurrent().getCurrentFilter().setFocusPos(SystemSettings.getCurrent().getFocuser().getPos());
			}
		});

		JMenuItem openSettings = new JMenuItem("Open ASCOM setup dialog", Images.SETTINGS);
		openSettings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SystemSettings.getCurrent().getFocuser().setupDialog();
			}
		});

		popup.add(savePos);
		popup.add(openSettings);

		return popup;
	}

	@Override
	protected Dimension getWidgetSize() {
		return new Dimension(70, 20);
	}

	@Override
	protected String getToolTip() {
		return "Insert pos & press ENTER or use mouse wheel for focus in/out";
	}
	
}
