package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.focuser.IFocuser;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionsDialog extends JDialog {
	
	/**
	 * The settings are taken once, when the class loads, and shared by every dialog instance.
	 */
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();
	
	private FireCapture owner;
	
	private JPanel focuserPanel;
	private JCheckBox chckbxFocuser;
	
	private List<FilterAndSpinnerPanel> filterAndSpinnerPanels;

	private JCheckBox chckbxAutoStore;
	
	private JCheckBox checkBoxRelative;
	private JSpinner stepSpinner;
	private JSpinner stepFastSpinner;
	private JSpinner syncSpinner;
	private JCheckBox checkBoxThreaded;
	
	// --------------- focuser stuff --------------------------------------------------------
	
	private JPanel getFocuserPanel() {
		// The panel is built once, on first request, and the same instance is returned afterwards.
		if(focuserPanel == null) {
			
			focuserPanel = new JPanel();
			focuserPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
			FormLayout layout = GuiUtil.createFormLayout(3, 19);
			layout.setColumnSpec(1, ColumnSpec.decode("114dlu"));
			layout.setColumnSpec(3, ColumnSpec.decode("50dlu"));
			layout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1.0)"));
			focuserPanel.setLayout(layout);
	 		
			// use focuser
			
			chckbxAutoStore = new JCheckBox(Resource.getString("OptionsDialog.savePosOnChange"));
			// These boxes are created before the focuser listener is attached, so that listener
			// never finds them null.
			checkBoxRelative = new JCheckBox(Resource.getString("OptionsDialog.useRelativePos"));
			checkBoxThreaded = new JCheckBox(Resource.getString("OptionsDialog.guideRunThread"));
			
			chckbxFocuser = new JCheckBox(Resource.getString("OptionsDialog.useASCOMFocuser"));
			chckbxFocuser.setBounds(30, 15, 134, 18);
			chckbxFocuser.setSelected(SETTINGS.useFocuser);
			// The focuser checkbox is enabled only on Windows.
			chckbxFocuser.setEnabled(SystemInfo.IS_OS_WINDOWS);
			chckbxFocuser.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(chckbxFocuser.isSelected()) {
						if(initFocuserInterface()) {
							for(FilterAndSpinnerPanel p : filterAndSpinnerPanels)
								p.initSpinnerModel();
						}
						else {
							// When init fails, the box is unticked and the focuser is reset, so
							// useFocuser is stored as false below.
							chckbxFocuser.setSelected(false);
							resetFocuser();
						}
					}
					else {
						resetFocuser();
					}
					// Read only after initFocuserInterface() or resetFocuser() has run, so it
					// reflects the outcome of this click and may be null.
					IFocuser focuser = SETTINGS.getFocuser();
					
					SETTINGS.useFocuser = chckbxFocuser.isSelected();
					updateEnablements(filterAndSpinnerPanels);
					checkBoxRelative.setEnabled(
							chckbxFocuser.isSelected() && focuser != null && focuser.supportsRelative()  
					);
					// A focuser that cannot report an absolute position forces relative mode on.
					// This only ever turns the box on, never off.
					if(!checkBoxRelative.isSelected() && focuser != null && !focuser.supportsPosition()) {
						checkBoxRelative.setSelected(true);
					}
					// Auto-saving positions is offered only in absolute mode.
					chckbxAutoStore.setEnabled(
							chckbxFocuser.isSelected() && !checkBoxRelative.isSelected()
					);
					checkBoxThreaded.setEnabled(
							chckbxFocuser.isSelected() && focuser != null
					);
					// The camera panel's focuser controls are shown only while a focuser instance
					// exists.
					owner.getCamPanel().getFocuserPanel().setVisible(focuser != null);
				}
			});
			focuserPanel.add(chckbxFocuser, new CellConstraints(1, 1, 3, 1));
			
			// filter with focus spinner
			
			filterAndSpinnerPanels = new ArrayList<FilterAndSpinnerPanel>();
			// Row 1 holds the focuser checkbox. Content uses odd rows, so the ten filter panels
			// sit on rows 3 to 21 and gridY is 23 after the loop.
			int gridY = 3;
			for(int i = 0; i < 10; i++) {
				FilterAndSpinnerPanel p = new FilterAndSpinnerPanel(this, i);
				filterAndSpinnerPanels.add(p);
				focuserPanel.add(p, new CellConstraints(1, gridY, 5, 1));
				gridY += 2;
			}
			
			// save focuser position on change
			
			chckbxAutoStore.setEnabled(SETTINGS.useFocuser);
			chckbxAutoStore.setSelected(SETTINGS.autoSaveFocusPos);
			chckbxAutoStore.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoSaveFocusPos = chckbxAutoStore.isSelected();
				}
			});
			focuserPanel.add(chckbxAutoStore, new CellConstraints(1, gridY, 3, 1));
			gridY += 2;
			
			// use relative position
			
			checkBoxRelative.setSelected(SETTINGS.relativeFocusPos || 
					(SETTINGS.getFocuser() != null && !SETTINGS.getFocuser().supportsPosition())
			);
			checkBoxRelative.setEnabled(SETTINGS.getFocuser() != null && SETTINGS.getFocuser().supportsRelative());
			checkBoxRelative.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.relativeFocusPos = checkBoxRelative.isSelected();
					// Switching between relative and absolute mode sets every filter's stored
					// focus position to 0, so no value saved under the other mode is reused.
					for(Filter f : SETTINGS.getFilters()) {
						f.setFocusPos(0L);
					}
					updateFocuserWidgets();
					owner.getCamPanel().getFocuserPanel().useRelativePositionChanged();
				}
			});
			focuserPanel.add(checkBoxRelative, new CellConstraints(1, gridY, 3, 1));
			gridY += 2;
			
			// run focus threaded
			
			checkBoxThreaded.setSelected(SETTINGS.runFocusThreaded);
			checkBoxThreaded.setEnabled(SETTINGS.getFocuser() != null); 
			checkBoxThreaded.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.runFocusThreaded = checkBoxThreaded.isSelected();
				}
			});
			focuserPanel.add(checkBoxThreaded, new CellConstraints(1, gridY, 3, 1));
			gridY += 2;
			
			// spinner sync time
			
			JLabel lblPollFocuserPositions = new JLabel(Resource.getString("OptionsDialog.pollFocuser"));
			focuserPanel.add(lblPollFocuserPositions, new CellConstraints(1, gridY, CellConstraints.RIGHT, CellConstraints.CENTER));
			
			// The poll interval runs from 500 to 60000 ms in steps of 250.
			final SpinnerNumberModel model = GuiUtil.createSpinnerModel(SETTINGS.focuserSyncTime, 500, 60000, 250);
			syncSpinner = new JSpinner(model);
			model.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Integer value = (Integer)model.getValue();
					SETTINGS.focuserSyncTime = value;
					// Restarts the focuser's timer so the new interval takes effect without
					// reconnecting.
					if(SETTINGS.getFocuser() != null)
						SETTINGS.getFocuser().updateTimer();
				}
			});
			focuserPanel.add(syncSpinner, new CellConstraints(3, gridY));
			
			JLabel lblMsec = new JLabel("ms");
			focuserPanel.add(lblMsec, new CellConstraints(5, gridY));
			gridY += 2;

			// spinner step size
			
			JLabel lblStep = new JLabel(Resource.getString("OptionsDialog.stepSize"));
			lblStep.setIcon(Images.FOCUS_LEFT);
			focuserPanel.add(lblStep, new CellConstraints(1, gridY, CellConstraints.RIGHT, CellConstraints.CENTER));

			final SpinnerNumberModel stepModel = GuiUtil.createSpinnerModel(SETTINGS.focuserStep, 1, 1000, 1);
			stepSpinner = new JSpinner(stepModel);
			stepModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Integer value = (Integer)stepModel.getValue();
					SETTINGS.focuserStep = value;
					if(owner.getCamPanel().getFocuserPanel() != null)
						owner.getCamPanel().getFocuserPanel().stepSizeChanged();
				}
			});
			focuserPanel.add(stepSpinner, new CellConstraints(3, gridY));
			gridY += 2;
			
			// spinner step size fast

			JLabel lblStepFast = new JLabel(Resource.getString("OptionsDialog.stepSizeFast"));
			lblStepFast.setIcon(Images.FOCUS_LEFT2);
			focuserPanel.add(lblStepFast, new CellConstraints(1, gridY, CellConstraints.RIGHT, CellConstraints.CENTER));

			final SpinnerNumberModel stepFastModel = GuiUtil.createSpinnerModel(SETTINGS.focuserStepFast, 1, 1000, 1);
			stepFastSpinner = new JSpinner(stepFastModel);
			stepFastModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Integer value = (Integer)stepFastModel.getValue();
					SETTINGS.focuserStepFast = value;
					if(owner.getCamPanel().getFocuserPanel() != null)
						owner.getCamPanel().getFocuserPanel().stepSizeChanged();
				}
			});
			focuserPanel.add(stepFastSpinner, new CellConstraints(3, gridY));

			// Brings the filter panels in line with the loaded settings once everything is built.
			updateFocuserWidgets();
		}
		return focuserPanel;
	}

	/**
	 * Must only be called after getFocuserPanel() has created filterAndSpinnerPanels. Enablement
	 * is always refreshed, but the spinner models are rebuilt only while the focuser is in use.
	 */
	public void updateFocuserWidgets() {
		updateEnablements(filterAndSpinnerPanels);
		if(!SETTINGS.useFocuser)
			return;
		
		for(FilterAndSpinnerPanel p : filterAndSpinnerPanels) {
			p.initSpinnerModel();
		}
	}
	
}
