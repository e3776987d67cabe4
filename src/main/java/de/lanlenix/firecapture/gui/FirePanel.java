/*
 * Base for the firecapture panels: each instance looks up the current system settings and the
 * capture singleton when constructed and keeps them in fields for subclasses. It also gives
 * subclasses access to the shared CamWorker instance.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class FirePanel extends JPanel {

    protected static final Font FONT_11 = new Font("Arial", Font.PLAIN, 11);

    /**
     * Read once at construction, so a panel keeps the settings object that was current when it was
     * created.
     */
    protected SystemSettings settings;

    protected Capture capture;

    public FirePanel() {
	super();
	settings = SystemSettings.getCurrent();
	capture = Capture.getInstance();

    }

    public FirePanel(LayoutManager manager) {
	super(manager);
	settings = SystemSettings.getCurrent();
	capture = Capture.getInstance();
    }

    /**
     * Adjusts the visibility of the task panes; does nothing by default.
     * 
     * @param visible
     */
    public void updateTaskVisibility(boolean visible) {
    }

    public CamWorker getCamWorker() {
	return CamWorker.INSTANCE;
    }

}
