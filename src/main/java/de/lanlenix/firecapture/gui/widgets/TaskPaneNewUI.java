/*
 * Look-and-feel delegate for TaskPane built on the SwingX Nimbus task-pane UI. It sets the content
 * border per pane type and makes the title-area hit test public.
 */
package de.lanlenix.firecapture.gui.widgets;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ComponentUI;

import org.jdesktop.swingx.plaf.basic.BasicTaskPaneUI;
import org.jdesktop.swingx.plaf.nimbus.NimbusTaskPaneUI;

public class TaskPaneNewUI extends NimbusTaskPaneUI {
	
    public static ComponentUI createUI() {
        return new TaskPaneNewUI();
    }
	
    /**
     * The outer line uses the TaskPane.borderColor default. The other pane types get 3 pixels of
     * padding above and below and 5 at the sides.
     */
    protected Border createContentPaneBorder() {
    	Color borderColor = UIManager.getColor("TaskPane.borderColor");
    	// temperature and histogram panes get no inner padding
    	if (getPane().type == TaskPane.PaneType.Temperature || getPane().type == TaskPane.PaneType.Histogram)
    		return new CompoundBorder(new BasicTaskPaneUI.ContentPaneBorder(borderColor), null);
    	else
    		return new CompoundBorder(new BasicTaskPaneUI.ContentPaneBorder(borderColor), 
				BorderFactory.createEmptyBorder(3, 5, 3, 5));
    }
    
	public boolean isInTitleBorder(MouseEvent mme) {
		return super.isInBorder(mme);
	}
	
	/**
	 * group is the pane this UI is installed on, and the cast fails on a plain JXTaskPane.
	 */
	private TaskPane getPane() {
		return (TaskPane)group;
	}

}
