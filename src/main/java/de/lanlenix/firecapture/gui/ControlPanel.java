/*
 * Hosts a fixed-width column of control sub-panels and stacks them with absolute positions. The
 * constructor builds every sub-panel with a null layout, and its last step is
 * compactLayoutChanged, which sets the bounds top to bottom. The data and focuser panels take up
 * vertical space only when the inherited settings enable the compact layout or report a focuser.
 * Other methods pass colour, profile, command and focuser events on to the matching sub-panels.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.gui.widgets.DraggablePanel;

import java.awt.Color;

public class ControlPanel extends DraggablePanel {
	public static final int WIDTH = 170;
	public static final int HEIGHT = 535;

	DataPanel dataPanel;
	OptionsPanel optionsPanel;
	SettingsPanel settingsPanel;
	ZoomPanel zoomPanel;
	PreProcessingPanel preProcessingPanel;
	private FocuserPanel focuserPanel;

	public ControlPanel(FireCapture owner) 
	{
		setBorder(null);
		// With a null layout nothing is placed automatically, so each child stays unplaced until
		// compactLayoutChanged sets its bounds.
		setLayout(null);

		dataPanel = new DataPanel(owner);
		dataPanel.setDoubleBuffered(true);
		dataPanel.setLayout(null);
		add(dataPanel);
		
		optionsPanel = new OptionsPanel(owner);
		optionsPanel.setDoubleBuffered(true);
		optionsPanel.setLayout(null);
		add(optionsPanel);
		
		zoomPanel = new ZoomPanel(owner);
		zoomPanel.setDoubleBuffered(true);
		zoomPanel.setLayout(null);
		add(zoomPanel);
		
		preProcessingPanel = new PreProcessingPanel(owner);
		preProcessingPanel.setDoubleBuffered(true);
		preProcessingPanel.setLayout(null);
		add(preProcessingPanel);

		settingsPanel = new SettingsPanel(owner);
		settingsPanel.setDoubleBuffered(true);
		settingsPanel.setLayout(null);
		add(settingsPanel);
		
		focuserPanel = new FocuserPanel(owner);
		focuserPanel.setVisible(settings.getFocuser() != null);
		focuserPanel.setDoubleBuffered(true);
		focuserPanel.setLayout(null);
		add(focuserPanel);
		
		// This must run after all six panels exist, because it dereferences each one.
		compactLayoutChanged();
	}
	
	/**
	 * Worked example with compact layout off and no focuser: options sit at y=0, zoom at 150 and
	 * pre-processing at 220, so settings start at 220 plus the pre-processing panel's current
	 * height.
	 */
	public void compactLayoutChanged() {
		int height = 0;
		
		dataPanel.setVisible(settings.useCompactLayout());
		dataPanel.setBounds(0, height, ControlPanel.WIDTH, DataPanel.HEIGHT);
		height += dataPanel.isVisible() ? DataPanel.HEIGHT : 0;
		
		optionsPanel.setBounds(0, height, ControlPanel.WIDTH, 150);
		height += 150;
		
		zoomPanel.setBounds(0, height, ControlPanel.WIDTH, 70);
		height += 70;
		
		// The pre-processing panel keeps its own current height rather than a fixed one.
		preProcessingPanel.setBounds(0, height, ControlPanel.WIDTH, preProcessingPanel.getHeight());
		height += preProcessingPanel.getHeight();
		
		focuserPanel.setVisible(settings.getFocuser() != null);
		focuserPanel.setBounds(0, height, ControlPanel.WIDTH, 45);
		height += focuserPanel.isVisible() ? 45 : 0;
		
		settingsPanel.setBounds(0, height, ControlPanel.WIDTH, 150);
		
		focuserPanel.focuserChanged();
	}
	
	@Override
	public int getHeight() {
		// The value comes from the constants and the layout flag, not from the bounds actually
		// set.
		return settings.useCompactLayout() ?  DataPanel.HEIGHT+ HEIGHT : HEIGHT; 
	}

	public void updateBackgroundColor(Color bg) {
		setBackground(bg);
		dataPanel.setBackground(bg);
		optionsPanel.setBackground(bg);
		zoomPanel.setBackground(bg);
		preProcessingPanel.setBackground(bg);
		settingsPanel.updateBackgroundColor(bg);
		focuserPanel.setBackground(bg);
	}

	public void repaint(FireCapture parent) {
		// Asks the parent to repaint only this panel's rectangle, with the offset taken relative
		// to the parent's position.
		parent.repaint(getX()-parent.getX(), getY()-parent.getY(), getWidth(), getHeight());
	}

	public void profileChanged() {
		if (optionsPanel != null) 
			optionsPanel.profileChanged();
	}

	public OptionsPanel getOptionsPanel() {
		return optionsPanel;
	}
	
	public PreProcessingPanel getPreProcessingPanel() {
		return preProcessingPanel;
	}

	public ZoomPanel getZoomPanel() {
		return zoomPanel;
	}
	public SettingsPanel getSettingsPanel() {
		return settingsPanel;
	}
	public FocuserPanel getFocuserPanel() {
		return focuserPanel;
	}

	public void commandDone(CamWorker.Command command) {
		getOptionsPanel().commandDone(command);
	}

	/**
	 * Both the settings and focuser panels react to the change.
	 */
	public void focuserChanged() {
		settingsPanel.focuserChanged();
		focuserPanel.focuserChanged();
	}
}
