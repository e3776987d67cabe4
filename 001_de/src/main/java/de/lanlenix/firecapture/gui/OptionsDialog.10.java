package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.autoguider.Autoguider;
import de.lanlenix.firecapture.autoguider.AutoguiderHelper;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.filterwheel.FilterWheel;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.focuser.FocuserHelper;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionsDialog extends JDialog {
	private static final Border EMPTY_BORDER = BorderFactory
			.createEmptyBorder(20, 20, 20, 20);

	/**
	 * Fixed at class initialisation and shared by every instance of this dialog.
	 */
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();
	
	private FireCapture owner;

	private JComboBox[] rgbComboBoxes;
	private JComboBox[] fwComboBoxes;
	private JCheckBox chckbxRgbSequence;

	private JCheckBox filterWheelCheckBox;


	private JPanel autoguiderPanel;
	private JSpinner raRateSpinner;
	private JSpinner decRateSpinner;

	private JCheckBox chckbxFocuser;
	
	private List<FilterAndSpinnerPanel> filterAndSpinnerPanels;
	private JCheckBox chckbxAutoStore;
	private JCheckBox checkBoxRelative;

	private JSpinner stepSpinner;
	
	private JSpinner stepFastSpinner;
	private JSpinner syncSpinner;
	


	private JLabel lblRaFactor;
	private JComboBox raMinusComboBox;
	
	
	protected boolean initFilterWheelInterface(final FilterWheel wheel, String comPort) {
		// This message is modal, so creation starts only after the user dismisses it.
		JOptionPane
				.showMessageDialog(
						this,
						Resource.getString("OptionsDialog.tryInitializeWheelMessage"),
						Resource.getString("OptionsDialog.info"),
						JOptionPane.INFORMATION_MESSAGE);
		try {
			// For ASCOM the dialog is sent behind other windows while the wheel is created.
			if (wheel == FilterWheel.ASCOM) {
				toBack();
			}
			boolean success = FilterWheelHelper.createFilterWheel(wheel, comPort);
			if (success) {
				JOptionPane
						.showMessageDialog(
								this,
								Resource.getString("OptionsDialog.wheelInitializedAndReady"),
								Resource.getString("OptionsDialog.info"),
								JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane
						.showMessageDialog(
								this,
								Resource.getString("OptionsDialog.failedInitializeWheelMessage"),
								Resource.getString("OptionsDialog.error"),
								JOptionPane.ERROR_MESSAGE);
			}
			return success;
		} catch (Throwable e) {
			JOptionPane
					.showMessageDialog(this,
							Resource.getString("OptionsDialog.failedInitializeWheel"),
							Resource.getString("OptionsDialog.error"), JOptionPane.ERROR_MESSAGE);
			SETTINGS.filterWheelInterface = "";
			SETTINGS.useFilterWheel = false;
			return false;
		}
	}

	protected boolean initAutoguiderInterface(Autoguider guider,
			String comPort) {
		if (guider == Autoguider.ASCOM) {
			JOptionPane
					.showMessageDialog(
							this,
							Resource.getString("OptionsDialog.tryInitAutoguider"),
							Resource.getString("OptionsDialog.info"),
							JOptionPane.INFORMATION_MESSAGE);
		}
		
		// Any existing guider is reset before the new one is created, and reset again on failure.
		// Exceptions from `createAutoguider` are not caught and reach the caller.
		resetAutoguider();
		if (guider == Autoguider.ASCOM) {
			toBack();
		}
		
		boolean success = AutoguiderHelper.createAutoguider(guider, comPort);
		if (success) {
			JOptionPane.showMessageDialog(this,
					Resource.getString("OptionsDialog.guiderReadyMessage"),
					Resource.getString("OptionsDialog.info"),
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			resetAutoguider();
			JOptionPane
					.showMessageDialog(this,
							Resource.getString("OptionsDialog.guiderFailedMessage"),
							Resource.getString("OptionsDialog.error"), JOptionPane.ERROR_MESSAGE);
		}
		return success;
	}

	protected boolean initFocuserInterface() {
		JOptionPane.showMessageDialog(this, Resource.getString("OptionsDialog.initFocuserMessage"),
				Resource.getString("OptionsDialog.info"),
				JOptionPane.INFORMATION_MESSAGE);
		resetFocuser();
		toBack();
		// The focuser listener is attached only after a successful creation. Exceptions from
		// `createFocuser` are not caught.
		boolean success = FocuserHelper.createFocuser(null);
		if (success) {
			getSettings().getFocuser().setListener(owner.getCamPanel().getFocuserPanel());			
			JOptionPane.showMessageDialog(this,
					Resource.getString("OptionsDialog.focuserReady"),
					Resource.getString("OptionsDialog.info"),
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, Resource.getString("OptionsDialog.focuserFailed"),
					Resource.getString("OptionsDialog.error"),
					JOptionPane.ERROR_MESSAGE);
		}
		return success;
	}

	protected void filterRemoved(Filter filter) {
		
		// The selection is cleared before the item is removed, so no box keeps showing a filter
		// that no longer exists.
		for (JComboBox box : rgbComboBoxes) {
			if (box.getSelectedItem() == filter) {
				box.setSelectedItem(null);
			}
			box.removeItem(filter);
		}
		
		for (JComboBox box : fwComboBoxes) {
			if (box.getSelectedItem() == filter) {
				box.setSelectedItem(null);
			}
			box.removeItem(filter);
		}

		for (FilterAndSpinnerPanel p : filterAndSpinnerPanels) { 
			p.getCombo().removeItem(filter);
		}

		// `doClick` unchecks the sequence box and fires its action listeners, the same as a user
		// click.
		if (chckbxRgbSequence.isSelected()) {
			chckbxRgbSequence.doClick();
		}
		
		
	}

	/**
	 * New filters are appended at the end of every combo list.
	 */
	protected void filterAdded(Filter filter) {
		for (JComboBox box : rgbComboBoxes) {
			box.addItem(filter);
		}

		for (JComboBox box : fwComboBoxes) {
			box.addItem(filter);
		}
		
		for (FilterAndSpinnerPanel p : filterAndSpinnerPanels) { 
			p.getCombo().addItem(filter);
		}
	}


	/**
	 * The focus filter list follows the panel row. An index at or past the list size appends at
	 * the end, not at that position. A null filter truncates the list to `index` entries, so [R,
	 * G, B] with null at 1 becomes [R]. Any other filter replaces the entry.
	 */
	public void focFilterChanged(Filter filter, int index) {
		if (index >= SETTINGS.getFocusFilters().size()) {
			SETTINGS.getFocusFilters().add(filter);
		} else if (filter == null) {
			while (SETTINGS.getFocusFilters().size() > index) {
				SETTINGS.getFocusFilters().remove(index);
			}
		} else {
			SETTINGS.getFocusFilters().set(index, filter);
		}		
		
		filterChanged(filter, index, filterAndSpinnerPanels);
	}

	protected void fwFilterChanged(Filter filter, int index) {
		filterChanged(filter, index, fwComboBoxes);
		getSettings().filterWheelSequence = getFilterString(fwComboBoxes);
	}

	/**
	 * Filters are compared by identity. A duplicate clears this combo and leaves the stored RGB
	 * sequence untouched. Only a valid choice rewrites the sequence.
	 */
	protected void rgbFilterChanged(JComboBox combo, int index) {
		boolean valid = true;
		Filter filter = (Filter) combo.getSelectedItem();
		for (int i = 0; i < rgbComboBoxes.length; i++) {
			JComboBox box = rgbComboBoxes[i];
			if (i != index && filter != null && box.getSelectedItem() == filter) {
				valid = false;
				combo.setSelectedItem(null);
				GuiUtil.showWarning("You can't select a filter twice !");
				break;
			}
		}
		
		filterChanged(filter, index, rgbComboBoxes);
		if (valid) {
			getSettings().setRgbSequence(getFilterString(rgbComboBoxes));
		}
	}

	/**
	 * Joins the selected filter names with commas, with no spaces, skipping empty boxes. For
	 * example [R, none, B] gives "R,B". If nothing is selected the result is an empty string.
	 */
	protected String getFilterString(JComboBox[] boxes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < boxes.length; i++) {
			Filter filter = (Filter) boxes[i].getSelectedItem();
			if (filter != null) {
				sb.append(sb.length() == 0 ? filter.getName() : new StringBuilder(",").append(filter.getName()).toString());
			}
		}
		return sb.toString();
	}
	
	protected void updateEnablements(JComboBox[] boxes) {
		// Chooses the governing checkbox by array identity. Any array other than `rgbComboBoxes`
		// follows the filter wheel checkbox.
		boolean enable = boxes == rgbComboBoxes ? chckbxRgbSequence.isSelected() : filterWheelCheckBox.isSelected();
		for (int i = 0; i < boxes.length; i++) {
			JComboBox box = boxes[i];			
			if (!enable) {
				box.setEnabled(false);
			} else {
				box.setEnabled(i == 0 ? true : box.getSelectedItem() != null || boxes[i - 1].getSelectedItem() != null);
			}
		}
	}
	
	/**
	 * Keeps boxes filling in order without gaps. Clearing box `index` clears and disables every
	 * later box and enables boxes 0..index. Otherwise a box is enabled when it is first, holds a
	 * filter, or its predecessor holds one. Example: selections [R, G, none, none] enable boxes 0
	 * to 2 and disable box 3.
	 */
	protected void filterChanged(Filter filter, int index, JComboBox[] boxes) {
		for (int i = 0; i < boxes.length; i++) {
			JComboBox box = boxes[i];
			if (filter == null) {
				box.setEnabled(i <= index);
				if (i > index) {
					box.setSelectedItem(null);
				}
			} else {
				box.setEnabled(i == 0 ? true : box.getSelectedItem() != null || boxes[i - 1].getSelectedItem() != null);
			}
		}
	}

	/**
	 * With the focuser box unchecked, every row and the step and sync spinners are disabled.
	 * Auto-store stays disabled while relative mode is selected.
	 */
	protected void updateEnablements(List<FilterAndSpinnerPanel> panels) {
		boolean enable = chckbxFocuser.isSelected();
		for (int i = 0; i < panels.size(); i++) {
			FilterAndSpinnerPanel p = panels.get(i);
			
			if (!enable) {
				p.getCombo().setEnabled(false);
				p.getSpinner().setEnabled(false);
			} else {
				boolean setEnabled = (i == 0 ? true : p.getCombo().getSelectedItem() != null || panels.get(i - 1).getCombo().getSelectedItem() != null); 
				p.getCombo().setEnabled(setEnabled);
				p.getSpinner().setEnabled(setEnabled && p.getCombo().getSelectedItem() != null);
			}
		}
		chckbxAutoStore.setEnabled(enable && !checkBoxRelative.isSelected());
		stepFastSpinner.setEnabled(enable);
		stepSpinner.setEnabled(enable);
		syncSpinner.setEnabled(enable);		
		
	}
	
	/**
	 * Panel form of the ordering rule. Its spinner is enabled only while its combo holds a filter.
	 * Every spinner left disabled is reset to 0 before later rows are cleared, so cleared rows
	 * never keep an old step value.
	 */
	private void filterChanged(Filter filter, int index, List<FilterAndSpinnerPanel> panels) {
		for (int i = 0; i < panels.size(); i++) {
			FilterAndSpinnerPanel p = panels.get(i);
			if (filter == null) {
				p.getCombo().setEnabled(i <= index);
				p.getSpinner().setEnabled(i <= index && p.getCombo().getSelectedItem() != null);
				if (!p.getSpinner().isEnabled()) {
					p.getSpinner().setValue(0);
				}
				if (i > index) {
					p.getCombo().setSelectedItem(null);
					p.getSpinner().setEnabled(false);
				}
			} else {
				boolean setEnabled = (i == 0 ? true : p.getCombo().getSelectedItem() != null || panels.get(i - 1).getCombo().getSelectedItem() != null); 
				p.getCombo().setEnabled(setEnabled);
				p.getSpinner().setEnabled(setEnabled && p.getCombo().getSelectedItem() != null);
			}
		}
	}
	
	/**
	 * Built on first call only. Later calls return the same panel, so the listeners below are
	 * attached once.
	 */
	private JPanel getAutoguiderPanel() {
		if (autoguiderPanel == null) {
			autoguiderPanel = new JPanel();
			autoguiderPanel.setBorder(EMPTY_BORDER);
			FormLayout flGuider = GuiUtil.createFormLayout(5, 11);
			// Row 14 is fixed at 20dlu to space the sections above and below it.
			flGuider.setRowSpec(14, RowSpec.decode("20dlu"));
			autoguiderPanel.setLayout(flGuider);
			
			JLabel lblCorrectionRate = new JLabel(Resource.getString("OptionsDialog.guiderCycleTime"));
			autoguiderPanel.add(lblCorrectionRate, new CellConstraints(1, 13));
			
			final JSpinner correctionRate = new JSpinner(
					GuiUtil.createSpinnerModel(SETTINGS.autoguiderCorrectionRate, 0.1, 60.0, 0.1));
			correctionRate.getModel().addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					Double value = (Double) correctionRate.getValue();
					SETTINGS.autoguiderCorrectionRate = value == null ? 0.0 : value.doubleValue();
				}
			});
			autoguiderPanel.add(correctionRate, new CellConstraints(3, 13));
			
			
			JLabel lblDurationmsec = new JLabel(Resource.getString("OptionsDialog.guiderCorrectionTime"));
			autoguiderPanel.add(lblDurationmsec, new CellConstraints(1, 3));
			
			final JSpinner durationRASpinner = new JSpinner(
					GuiUtil.createSpinnerModel(SETTINGS.autoguiderRADuration, 5, 5000, 5));
			durationRASpinner.getModel().addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.autoguiderRADuration = ((SpinnerNumberModel) durationRASpinner.getModel()).getNumber().intValue();
				}
			});
			autoguiderPanel.add(durationRASpinner, new CellConstraints(3, 3));
			
			final JSpinner durationDECSpinner = new JSpinner(
					GuiUtil.createSpinnerModel(SETTINGS.autoguiderDECDuration, 5, 5000, 5));
			durationDECSpinner.getModel().addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.autoguiderDECDuration = ((SpinnerNumberModel) durationDECSpinner.getModel()).getNumber().intValue();
				}
			});
			autoguiderPanel.add(durationDECSpinner, new CellConstraints(7, 3));
			
			JLabel lblTolerance = new JLabel(Resource.getString("OptionsDialog.guiderTolerance"));
			autoguiderPanel.add(lblTolerance, new CellConstraints(1, 7));
			
			// Tolerance ranges from 5 to 50 in steps of 1.
			final JSpinner toleranceRASpinner = new JSpinner(GuiUtil.createSpinnerModel(SETTINGS.autoguiderRATolerance, 5, 50, 1));
			toleranceRASpinner.getModel().addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.autoguiderRATolerance = ((SpinnerNumberModel) toleranceRASpinner.getModel()).getNumber().intValue();
				}
			});
			autoguiderPanel.add(toleranceRASpinner, new CellConstraints(3, 7));
			
			final JSpinner toleranceDECSpinner = new JSpinner(GuiUtil.createSpinnerModel(SETTINGS.autoguiderDECTolerance, 5, 50, 1));
			toleranceDECSpinner.getModel().addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.autoguiderDECTolerance = ((SpinnerNumberModel) toleranceDECSpinner.getModel()).getNumber().intValue();
				}
			});
			autoguiderPanel.add(toleranceDECSpinner, new CellConstraints(7, 7));
			
			// Backlash ranges from 0 to 5000 in steps of 25.
			final JSpinner backlashRASpinner = new JSpinner(GuiUtil.createSpinnerModel(SETTINGS.autoguiderRABacklash, 0, 5000, 25));
			backlashRASpinner.getModel().addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.autoguiderRABacklash = ((SpinnerNumberModel) backlashRASpinner.getModel()).getNumber().intValue();
				}
			});
			autoguiderPanel.add(backlashRASpinner, new CellConstraints(3, 5));
			
			final JSpinner backlashDECSpinner = new JSpinner(GuiUtil.createSpinnerModel(SETTINGS.autoguiderDECBacklash, 0, 5000, 25));
			backlashDECSpinner.getModel().addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.autoguiderDECBacklash = ((SpinnerNumberModel) backlashDECSpinner.getModel()).getNumber().intValue();
				}
			});
			autoguiderPanel.add(backlashDECSpinner, new CellConstraints(7, 5));
			
			final JCheckBox chckbxFlipRA = new JCheckBox("");
			chckbxFlipRA.setSelected(SETTINGS.autoguiderFlipRA);			
			chckbxFlipRA.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoguiderFlipRA = chckbxFlipRA.isSelected();
					// The live view is told straight away, so the slew direction matches the
					// flipped axis.
					owner.getLiveView().getLiveView().updateSlewDirection();
				}
			});
			autoguiderPanel.add(chckbxFlipRA, new CellConstraints(3, 11));
			
			final JCheckBox chckbxFlipDec = new JCheckBox("");
			chckbxFlipDec.setSelected(SETTINGS.autoguiderFlipDEC);
			chckbxFlipDec.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoguiderFlipDEC = chckbxFlipDec.isSelected();
					owner.getLiveView().getLiveView().updateSlewDirection();
				}
			});
			autoguiderPanel.add(chckbxFlipDec, new CellConstraints(7, 11));
			
			JLabel lblRaRate = new JLabel(Resource.getString("OptionsDialog.guiderRate"));
			autoguiderPanel.add(lblRaRate, new CellConstraints(1, 9));
			
			// The rate range is 0 to 20 with a step of 0.001. Only non-null, non-negative values
			// are stored, so the setting keeps its last valid value otherwise.
			final SpinnerNumberModel raRateModel = GuiUtil.createSpinnerModel(SETTINGS.autoguiderRateRA, 0.0, 20.0, 0.001);
			raRateSpinner = new JSpinner(raRateModel);
			raRateModel.addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					Double value = (Double) raRateModel.getValue();
					if (value != null && value >= 0.0) {
						SETTINGS.autoguiderRateRA = value;
					}
				}
			});
			autoguiderPanel.add(raRateSpinner, new CellConstraints(3, 9));

			final SpinnerNumberModel decRateModel = GuiUtil.createSpinnerModel(SETTINGS.autoguiderRateDEC, 0.0, 20.0, 0.001);
			decRateSpinner = new JSpinner(decRateModel);
			decRateModel.addChangeListener(new ChangeListener() {				
				@Override
				public void stateChanged(ChangeEvent e) {
					Double value = (Double) decRateModel.getValue();
					if (value != null && value >= 0.0) {
						SETTINGS.autoguiderRateDEC = value;
					}
				}
			});
			autoguiderPanel.add(decRateSpinner, new CellConstraints(7, 9));
			
			JLabel lblRaAxis = new JLabel(Resource.getString("OptionsDialog.guiderRaAxis"));
			autoguiderPanel.add(lblRaAxis, new CellConstraints(3, 1));
			
			JLabel lblBacklash = new JLabel(Resource.getString("OptionsDialog.guiderBacklash"));
			autoguiderPanel.add(lblBacklash, new CellConstraints(1, 5));
			
			JLabel lblDecAxis = new JLabel(Resource.getString("OptionsDialog.guiderDecAxis"));
			autoguiderPanel.add(lblDecAxis, new CellConstraints(7, 1));
			
			JLabel lblSwapAxis = new JLabel(Resource.getString("OptionsDialog.guiderSwapDirection"));
			autoguiderPanel.add(lblSwapAxis, new CellConstraints(1, 11));
			
			JLabel lblNewLabel_5 = new JLabel(Resource.getString("OptionsDialog.guiderInsertOnly"));
			autoguiderPanel.add(lblNewLabel_5, new CellConstraints(9, 9));
			
			lblRaFactor = new JLabel(Resource.getString("OptionsDialog.guiderFactorRa"));
			autoguiderPanel.add(lblRaFactor, new CellConstraints(1, 19));
			
			raMinusComboBox = new JComboBox(new Object[] {Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(8), Integer.valueOf(10), Integer.valueOf(12), Integer.valueOf(16)
					, Integer.valueOf(32), Integer.valueOf(50), Integer.valueOf(75), Integer.valueOf(100)});
			// Selection only moves to a value found in the list. A stored factor outside it leaves
			// 1 selected. The listener is added afterwards, so the setting is only rewritten when
			// the user picks an entry.
			raMinusComboBox.setSelectedItem(SETTINGS.autoguiderRAFactor);
			raMinusComboBox.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoguiderRAFactor = (Integer) raMinusComboBox.getSelectedItem();
				}
			});
			
			autoguiderPanel.add(raMinusComboBox, new CellConstraints(3, 19));
			
			
			final JCheckBox chckbxThreaded = new JCheckBox(Resource.getString("OptionsDialog.guideRunThread"));
			chckbxThreaded.setSelected(SETTINGS.autoguideThreaded);
			chckbxThreaded.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoguideThreaded = chckbxThreaded.isSelected();
				}
			});
			autoguiderPanel.add(chckbxThreaded, new CellConstraints(1, 15, 9, 1));
			
			final JCheckBox chckbxTargetSpot = new JCheckBox(Resource.getString("OptionsDialog.guiderShowTargetPoint"));
			chckbxTargetSpot.setSelected(SETTINGS.autoguiderShowTargetSpot);
			chckbxTargetSpot.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoguiderShowTargetSpot = chckbxTargetSpot.isSelected();
				}
			});
			autoguiderPanel.add(chckbxTargetSpot, new CellConstraints(1, 17, 9, 1));
			
			final JCheckBox chckbxPauseCapture = new JCheckBox(Resource.getString("OptionsDialog.guiderPauseCapture"));
			chckbxPauseCapture.setSelected(SETTINGS.autoguiderPauseCapture);
			chckbxPauseCapture.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoguiderPauseCapture = chckbxPauseCapture.isSelected();
				}
			});
			autoguiderPanel.add(chckbxPauseCapture, new CellConstraints(1, 19, 9, 1));
			
			final JCheckBox chckbxPreferMoveAxis = new JCheckBox(Resource.getString("OptionsDialog.preferMoveAxis"));
			chckbxPreferMoveAxis.setSelected(SETTINGS.autoguiderPreferMoveAxis);
			chckbxPreferMoveAxis.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoguiderPreferMoveAxis = chckbxPreferMoveAxis.isSelected();
				}
			});
			autoguiderPanel.add(chckbxPreferMoveAxis, new CellConstraints(1, 21, 9, 1));
			
			// Called after every field used by the panel has been assigned.
			updateVisibility();
			
		}
		return autoguiderPanel;
	}
	

}
