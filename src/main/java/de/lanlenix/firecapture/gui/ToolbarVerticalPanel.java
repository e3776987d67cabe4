/*
 * Builds a vertical toolbar as a one-column form: one button per configured vertical-toolbar
 * action, then an add button underneath. createButtons clears and rebuilds the whole column from
 * the settings, so it can be called again after the action list changes. initButton sets each
 * button's minimum height from the icon size factor and the action's own options.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.gui.widgets.ISplitButton;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class ToolbarVerticalPanel extends AbstractToolbarPanel{
	
	
	
	
	public ToolbarVerticalPanel(PreviewWindow previewWindow, FireCapture parent, IFireCam cam){
		super(previewWindow, parent, cam);
	}
	
		
	@Override
	protected void initGUI(){
		FormLayout layout = GuiUtil.createFormLayout(1, 50);
		setLayout(layout);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
	}
	
	
	
	@Override
	protected void createButtons(){
		// Drop the map entries for the old components before removeAll, so itemMap keeps no
		// buttons that are no longer shown.
		for(Component c : getComponents()){
			itemMap.remove(c);
		}
		removeAll();
		// Buttons go on odd rows only (1, 3, 5...); with three actions the add button lands on row
		// 7.
		int y = 1;
		for(Action a : settings.getVerticalToolbarActions()){
				JComponent b = (JComponent) createButton(a);
				add(b, new CellConstraints(1, y));
				y = y + 2;
			
		}
		add((JComponent)getAddButton(), new CellConstraints(1, y));
		updateButton(Action.Command.STOP, false);
		updateButton(Action.Command.PAUSE, false);
		updateBackgroundColor(GuiUtil.getBackgroundColor());
		owner.updateSize();
	}
	
	@Override
	protected void initButton(ISplitButton b){
		int w = 60;
		// Example: factor 1.5 gives 30; showing the filter name adds max(20, 18) = 20, giving 50;
		// an indent of 10 adds a 5-pixel border above and below and 10 more height, giving 60.
		int h = (int)(20 * settings.iconSizeFactor);	
		if(b.getMyAction() != null && b.getMyAction().showFilterNameInToolbar()){
			h += Math.max(20, 12 * settings.iconSizeFactor);
			if(b instanceof JSplitButton){
				((JSplitButton)b).setFocusable(false);
			}
		}	
		if(b.getMyAction() != null && b.getMyAction().indent > 0){
			((JComponent)b).setBorder(BorderFactory.createEmptyBorder(b.getMyAction().indent / 2, 0, b.getMyAction().indent / 2, 0));
			h += b.getMyAction().indent;
		}
		else{
			((JComponent)b).setBorder(null);
		}
		((JComponent)b).setMinimumSize(new Dimension(w, h));		
	}
	
	
	
	
	@Override
	protected boolean isVerticalToolbar(){
		return true;
	}
	
	
	
	
}
