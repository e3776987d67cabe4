/*
 * Contract for a split button tied to an application Action, its command and a setting. It also
 * carries a popup hook and the Swing button methods that callers use. Callers can configure any
 * implementation through this one type.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.Icon;

public interface ISplitButton {

	Action getMyAction();
	
	Action.Command getCommand();
	
	Settings getSetting();
	
	/**
	 * The callback gets the popup menu to fill just before it opens.
	 */
	void setPopupCallback(PopupCallback callback);
	
	void setToolTipText(String tooltip);
	
	void setBorderPainted(boolean b);
	
	void setContentAreaFilled(boolean b);
	
	void addActionListener(ActionListener l);
	
	void setEnabled(boolean enabled);
	
	void setSelected(boolean seleted);
	
	void setVisible(boolean visible);
	
	void setBackground(Color bg);
	
	void setAlwaysDropDown(boolean alwaysDropDown);
	
	void setMyAction(Action action);
	
	void setIconTextGap(int gap);
	
	void setText(String text);
	
	void setSplitWidth(int width);
	
	void setMaximumSize(Dimension max);
	
	void setIcon(Icon icon);
	
	void setName(String name);
	
	void setDisabledIcon(Icon icon);
	
	void addMouseListener(MouseListener l);
	
	boolean isSelected();
	
	void doClick();
}
