package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.StringUtil;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;

@SuppressWarnings("serial")
public class OptionsDialog extends JDialog {

	/**
	 * Captured once when the class loads, so every dialog and toolbar change works on the same
	 * settings object.
	 */
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

	private static OptionsDialog INSTANCE;

	private FireCapture owner;
	private JCheckBox filterWheelCheckBox;
	private JCheckBox ramBufferBox;
	private JTree tree;

	private JTextField searchField;
	private HashMap<Settings, List<Component>> searchMap = new HashMap<Settings, List<Component>>();
	private HashMap<Settings, JPanel> panelMap = new HashMap<Settings, JPanel>();

	private JCheckBox nightmodeCheckbox;
	private JCheckBox chckbxTimestamp;
	private Slider remoteMaskSlider;
	private JCheckBox chckbxCalculateRGBCentres;
	private DefaultListModel horizontalToolbarDataModel;
	private DefaultListModel verticalToolbarDataModel;
	private JCheckBox remoteMaskCheckBox;

	/**
	 * Collects, per settings panel, the labels, check boxes and buttons whose
	 * text contains the search text.
	 */
	private void search() {
		// The map is rebuilt on every call, so hits from an earlier search text never survive into
		// this one.
		searchMap = new HashMap<Settings, List<Component>>();

		for (Settings s : Settings.values()) {
			JPanel p = panelMap.get(s);
			if (p != null) {
				List<Component> components = new ArrayList<Component>();
				// Only the panel's direct children are checked. Matching is a case-insensitive
				// substring test, so "cap" matches "Capture".
				for (Component c : p.getComponents()) {
					if (c instanceof JLabel) {
						if (((JLabel) c).getText().toLowerCase().indexOf(searchField.getText().toLowerCase()) != -1) {
							components.add(c);
						}
					} else if (c instanceof JCheckBox) {
						if (((JCheckBox) c).getText().toLowerCase()
								.indexOf(searchField.getText().toLowerCase()) != -1) {
							components.add(c);
						}
					} else if (c instanceof JButton) {
						if (((JButton) c).getText().toLowerCase().indexOf(searchField.getText().toLowerCase()) != -1) {
							components.add(c);
						}
					}
				}
				// Every panel found in panelMap gets an entry, even an empty list when nothing
				// matched; settings without a panel get none.
				searchMap.put(s, components);
			}
		}
	}

	/**
	 * Update content.
	 */
	protected void updateSearch() {
		// search() runs only for non-empty text; for an empty field searchMap keeps whatever the
		// last search left in it.
		if (StringUtil.notEmpty(searchField.getText())) {
			search();
		}

		// The tree is refreshed in both cases.
		updateTreeContent();
		
		((BasicTreeUI)tree.getUI()).setRightChildIndent(10);
		
	}

	/**
	 * The main method.
	 *
	 * @param args
	 *            the arguments
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Night mode is set before the dialog is built, and the dialog gets no owner here.
				GuiUtil.useNightMode(true);
				OptionsDialog o = new OptionsDialog(null);
				o.setVisible(true);
			}
		});
	}

	/**
	 * Provides the current instance
	 *
	 * @return On first call, a new instance is created. Later calls will return
	 *         the same instance.
	 */
	public static OptionsDialog getInstance() {
		// Created lazily with the main window as owner; later calls return the same dialog.
		if (INSTANCE == null) {
			initInstance(FireCapture.INSTANCE);
		}

		return INSTANCE;
	}

	/**
	 * Gets the chckbx timestamp.
	 *
	 * @return the chckbx timestamp
	 */
	public JCheckBox getChckbxTimestamp() {
		return chckbxTimestamp;
	}

	/**
	 * Gets the ram buffer box.
	 *
	 * @return the ram buffer box
	 */
	public JCheckBox getRamBufferBox() {
		return ramBufferBox;
	}

	/**
	 * Gets the chckbx calculate rgb centres.
	 *
	 * @return the chckbx calculate rgb centres
	 */
	public JCheckBox getChckbxCalculateRGBCentres() {
		return chckbxCalculateRGBCentres;
	}

	/**
	 * Returns the data model for the horizontal toolbar
	 * 
	 * @return the lazily created model
	 */
	protected DefaultListModel getHorizontalToolbarDataModel() {
		// Filled once from the settings; later changes reach it only through addToolbarActions.
		if (horizontalToolbarDataModel == null) {
			horizontalToolbarDataModel = new DefaultListModel();

			for (Object item : SETTINGS.getHorizontalToolbarActions()) {
				horizontalToolbarDataModel.addElement(item);
			}
		}
		return horizontalToolbarDataModel;
	}

	/**
	 * Returns the data model for the vertical toolbar
	 * 
	 * @return the lazily created model
	 */
	protected DefaultListModel getVerticalToolbarDataModel() {
		if (verticalToolbarDataModel == null) {
			verticalToolbarDataModel = new DefaultListModel();

			for (Object item : SETTINGS.getVerticalToolbarActions()) {
				verticalToolbarDataModel.addElement(item);
			}
		}
		return verticalToolbarDataModel;
	}

	/**
	 * Adds a toolbar action to the model
	 * 
	 * @param vertical
	 *            true for the vertical toolbar, false for the horizontal one
	 */
	public void addToolbarAction(boolean vertical) {
		Collection<Action> selActions = ActionHelper.openActionDialog("Please select toolbar action",
				Action.getUnusedToolbarActions(), new Dimension(400, 500));
		// A null or empty result means nothing was chosen; then no model, setting or live view is
		// touched.
		if (selActions != null && selActions.isEmpty() == false) {
			addToolbarActions(selActions, vertical);
		}
	}

	/**
	 * Internal used to add all given actions
	 *
	 * @param actions
	 *            List of toolbar actions
	 */
	private void addToolbarActions(Collection<Action> actions, boolean vertical) {
		for (Action action : actions) {
			if (vertical) {
				// The list model and the settings list are appended in the same order, so both
				// hold the same actions.
				getVerticalToolbarDataModel().addElement(action);
				SETTINGS.getVerticalToolbarActions().add(action);
			} else {
				this.getHorizontalToolbarDataModel().addElement(action);
				SETTINGS.getHorizontalToolbarActions().add(action);
			}
		}
		// The live view is told once, after all actions are in, not once per action.
		owner.getLiveView().toolbarActionsChanged(vertical);
	}

	/**
	 * Releases an action and removes it from the toolbar actions in the settings
	 * 
	 * @param action
	 *            the action to remove
	 */
	public void removeToolbarAction(Action action, boolean vertical) {
		// A null action is not released, but the settings removal and the live view update still
		// run.
		if (action != null) {
			action.release();
		}

		if (vertical) {
			SETTINGS.getVerticalToolbarActions().remove(action);
		} else {
			SETTINGS.getHorizontalToolbarActions().remove(action);
		}

		owner.getLiveView().toolbarActionsChanged(vertical);
	}

	/**
	 * The CamWorker instance
	 * 
	 * @return the shared CamWorker
	 */
	public CamWorker getCamWorker() {
		return CamWorker.INSTANCE;
	}

	public JCheckBox getNightmodeCheckbox() {
		return nightmodeCheckbox;
	}

	public JCheckBox getFilterWheelCheckBox() {
		return filterWheelCheckBox;
	}

	public Slider getRemoteMaskSlider() {
		return remoteMaskSlider;
	}

	public JCheckBox getRemoteMaskCheckBox() {
		return remoteMaskCheckBox;
	}

}
