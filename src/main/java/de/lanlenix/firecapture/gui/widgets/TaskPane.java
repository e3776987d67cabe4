/*
 * Collapsible task-pane section titled from its PaneType and painted by TaskPaneNewUI. Collapse
 * and visibility changes are copied into its PaneSetting, and visibility changes are also reported
 * to the owning FirePanel. Disabling switches off each component under the content pane that was
 * on, and enabling switches exactly that set back on.
 */
package de.lanlenix.firecapture.gui.widgets;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.FirePanel;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.border.Border;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.plaf.TaskPaneUI;

/**
 * Each instance keeps its own list, so a pane that is disabled and re-enabled restores only the
 * children it recorded since the last enable.
 */
public class TaskPane extends JXTaskPane {

	public static enum PaneType {
		
		Image, Control, Capture, Status, Statistics, Options, Settings, PreProcessing, Histogram, Temperature, Focuser;
		
		@Override
		public String toString() {
			// Each constant maps to its own resource key, so titles follow the loaded bundle. The
			// switch covers every constant, so the trailing empty string is only there to satisfy
			// the compiler.
			switch(this) {
			case Image: return Resource.getString("TaskPane.image"); 
			case Control: return Resource.getString("TaskPane.control");
			case Capture: return Resource.getString("TaskPane.capture");
			case Status: return Resource.getString("TaskPane.status");
			case Statistics: return Resource.getString("TaskPane.statistics");
			case Options: return Resource.getString("TaskPane.options");
			case Settings: return Resource.getString("TaskPane.settings");
			case PreProcessing: return Resource.getString("TaskPane.preProcessing");
			case Histogram: return Resource.getString("TaskPane.histogram");
			case Temperature: return Resource.getString("TaskPane.temperature");
			case Focuser: return Resource.getString("TaskPane.focuser");
			}
			
			return "";
		}
	}
	
	/**
	 * Components this pane switched off on its last disable. Enabling replaces it with an empty
	 * list.
	 */
	private ArrayList<Component> enabledComponents = new ArrayList<Component>();
	
	public PaneType type;
	public PaneSetting setting;
	
	private FirePanel panel;
	
	public TaskPane(PaneType type, FirePanel p) {
		super();
		this.type = type;
		this.panel = p;
		setTitle(type.toString());		
		setting = new PaneSetting(type);
	}
	
	public void setBorder(Border border) {
		super.setBorder(border);
	}
	
	@Override
    public Container getContentPane() {
   		Container c = super.getContentPane();
   		return c;
    }	
    
	@Override
	public String getUIClassID() {
		return "TaskPaneNewUI";
	}
	
    public TaskPaneNewUI getUI() {
        return (TaskPaneNewUI)super.getUI();
    }

    /**
     * The argument is ignored and a new TaskPaneNewUI is always installed, which keeps the cast in
     * getUI valid.
     */
    public void setUI(TaskPaneUI ui) {
        super.setUI(new TaskPaneNewUI());
    }

    @Override
    public void setEnabled(boolean enable) {
    	// A call with the current state returns here, so the list is only built or consumed on an
    	// actual transition.
    	if (isEnabled() == enable)
    		return;
    	
    	super.setEnabled(enable);
    	
    	if (enable) {
    		for(Component c : enabledComponents)
    			c.setEnabled(true);
    		
    		enabledComponents = new ArrayList<Component>();
    	} else {
    		// Children that are already disabled are not recorded, so they stay disabled after
    		// re-enable.
    		for(Component c : GuiUtil.getAllComponents(getContentPane())) {
    			if (c.isEnabled()) {
    				enabledComponents.add(c);
    				c.setEnabled(false);
    			}
    		}
    	}
    }
	
	@Override
	public void setCollapsed(boolean collapsed) {
		super.setCollapsed(collapsed);
		setting.collapsed = collapsed;
	}
	
	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
		setting.selected = aFlag;
		// A pane built without a panel only updates its setting.
		if (panel!=null)
			panel.updateTaskVisibility(aFlag);
	}
	
}
