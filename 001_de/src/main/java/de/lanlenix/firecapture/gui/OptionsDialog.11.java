package de.lanlenix.firecapture.gui;

import com.fazecast.jSerialComm.SerialPort;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.autoguider.ASCOMAutoguider;
import de.lanlenix.firecapture.autoguider.Autoguider;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.common.LogfileProperties;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.gui.widgets.AutoguiderComboBoxRenderer;
import de.lanlenix.firecapture.gui.widgets.CheckListListener;
import de.lanlenix.firecapture.gui.widgets.JXCheckList;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionsDialog extends JDialog {

	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20, 20, 20, 20);
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

	private FireCapture owner;

	private JSpinner raRateSpinner;
	private JSpinner decRateSpinner;
	private JCheckBox autoguiderCheckBox;
	private JPanel interfacePanel;
	private JLabel lblRaFactor;
	private JComboBox raMinusComboBox;
	private JPanel logfilePanel;
	private JComboBox autoguiderComboBox;

	/**
	 * Built once on first call and cached. The listeners here dereference lblRaFactor,
	 * raMinusComboBox, raRateSpinner and decRateSpinner, which this method never assigns, so they
	 * must be set before any of these events can fire.
	 */
	private JPanel getInterfacePanel() {
		if (interfacePanel == null) {
			interfacePanel = new JPanel();
			interfacePanel.setBorder(EMPTY_BORDER);
			FormLayout layout = GuiUtil.createFormLayout(6, 12);
			layout.setColumnSpec(1, ColumnSpec.decode("10dlu"));
			layout.setRowSpec(5, RowSpec.decode("fill:25dlu"));
			layout.setRowSpec(6, RowSpec.decode("30dlu"));
			layout.setRowSpec(14, RowSpec.decode("10dlu"));
			interfacePanel.setLayout(layout);
			
			autoguiderComboBox = new JComboBox(Autoguider.getAvailableInterfaces());
			// The saved interface is restored only when it is in use; otherwise the combo keeps
			// its default item.
			if(SETTINGS.useAutoguider) {
				autoguiderComboBox.setSelectedItem(Autoguider.getEnum(SETTINGS.autoguider));
			}
			autoguiderComboBox.setEnabled(SETTINGS.useAutoguider);
			
			autoguiderComboBox.setRenderer(new AutoguiderComboBoxRenderer(autoguiderComboBox));
			interfacePanel.add(autoguiderComboBox, new CellConstraints(1, 3, 6, 1));

			// A set drops duplicate port names. The combo shows them in hash order, not in
			// enumeration order. With no ports the combo is empty and its selection is null.
			Collection<String> comPorts = new HashSet<String>();
			for (SerialPort port : SerialPort.getCommPorts()) {
				comPorts.add(port.getSystemPortName());
			}
			final JComboBox comPortComboBox = new JComboBox(comPorts.toArray());
			// A name that is not in the list leaves the non-editable combo's selection unchanged.
			comPortComboBox.setSelectedItem(SETTINGS.autoguideComPort);
			comPortComboBox.setVisible(false);

			// components holds everything the interface checkbox toggles. axisComponents is the
			// subset that the axis-correction checkbox also toggles.
			final List<JComponent> components = new ArrayList<>();
			final List<JComponent> axisComponents = new ArrayList<>();
			components.add(autoguiderComboBox);
			components.add(comPortComboBox);

			final JCheckBox correctAxisCheckBox = new JCheckBox(Resource.getString("OptionsDialog.sendPeriodicCorrections"));
			correctAxisCheckBox.setSelected(SETTINGS.useAxisCorrection);

			JLabel lblCorrectionRateRA = new JLabel(Resource.getString("OptionsDialog.correctRa"));
			interfacePanel.add(lblCorrectionRateRA, new CellConstraints(3, 9));
			components.add(lblCorrectionRateRA);
			axisComponents.add(lblCorrectionRateRA);

			JLabel lblRaSec = new JLabel(Resource.getString("OptionsDialog.correctSec"));
			interfacePanel.add(lblRaSec, new CellConstraints(7, 9));
			components.add(lblRaSec);
			axisComponents.add(lblRaSec);

			JLabel lblRaMs = new JLabel(Resource.getString("OptionsDialog.correctMs"));
			interfacePanel.add(lblRaMs, new CellConstraints(11, 9));
			components.add(lblRaMs);
			axisComponents.add(lblRaMs);

			// Rate from 0 to 3600 in steps of 1. Each change re-initialises axis correction on the
			// active autoguider, if there is one.
			final JSpinner correctionRateRA = new JSpinner(GuiUtil.createSpinnerModel(SETTINGS.axisRARate, 0, 3600, 1));
			correctionRateRA.getModel().addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.axisRARate = ((SpinnerNumberModel) correctionRateRA.getModel()).getNumber().intValue();
					if (SETTINGS.autoguider != null) {
						SETTINGS.autoguider.initAxisCorrection();
					}
				}

			});
			interfacePanel.add(correctionRateRA, new CellConstraints(5, 9));
			components.add(correctionRateRA);
			axisComponents.add(correctionRateRA);

			// Allows negative durations in steps of 10. Unlike the rate spinners, a change here
			// does not re-initialise axis correction.
			final JSpinner durationRASpinner = new JSpinner(GuiUtil.createSpinnerModel(SETTINGS.axisRADuration, -2000, 2000, 10));
			durationRASpinner.getModel().addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.axisRADuration = ((SpinnerNumberModel) durationRASpinner.getModel()).getNumber().intValue();
				}

			});

			interfacePanel.add(durationRASpinner, new CellConstraints(9, 9));

			components.add(durationRASpinner);
			axisComponents.add(durationRASpinner);

			JLabel lblCorrectionRateDEC = new JLabel(Resource.getString("OptionsDialog.correctDec"));
			interfacePanel.add(lblCorrectionRateDEC, new CellConstraints(3, 11));
			components.add(lblCorrectionRateDEC);
			axisComponents.add(lblCorrectionRateDEC);

			JLabel lblDECSec = new JLabel(Resource.getString("OptionsDialog.correctSec"));
			interfacePanel.add(lblDECSec, new CellConstraints(7, 11));
			components.add(lblDECSec);
			axisComponents.add(lblDECSec);

			JLabel lblDECMs = new JLabel(Resource.getString("OptionsDialog.correctMs"));
			interfacePanel.add(lblDECMs, new CellConstraints(11, 11));
			components.add(lblDECMs);
			axisComponents.add(lblDECMs);

			final JSpinner correctionRateDEC = new JSpinner(GuiUtil.createSpinnerModel(SETTINGS.axisDECRate, 0, 3600, 1));
			correctionRateDEC.getModel().addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.axisDECRate = ((SpinnerNumberModel) correctionRateDEC.getModel()).getNumber().intValue();
					if (SETTINGS.autoguider != null) {
						SETTINGS.autoguider.initAxisCorrection();
					}
				}

			});
			interfacePanel.add(correctionRateDEC, new CellConstraints(5, 11));
			components.add(correctionRateDEC);
			axisComponents.add(correctionRateDEC);

			final JSpinner durationDECSpinner = new JSpinner(GuiUtil.createSpinnerModel(SETTINGS.axisDECDuration, -2000, 2000, 10));
			durationDECSpinner.getModel().addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.axisDECDuration = ((SpinnerNumberModel) durationDECSpinner.getModel()).getNumber().intValue();
				}

			});

			interfacePanel.add(durationDECSpinner, new CellConstraints(9, 11));

			components.add(durationDECSpinner);
			axisComponents.add(durationDECSpinner);

			JLabel lblCorrectionInfo = new JLabel("    " + Resource.getString("OptionsDialog.insertNegative"));
			interfacePanel.add(lblCorrectionInfo, new CellConstraints(3, 13, 8, 1));

			components.add(lblCorrectionInfo);
			axisComponents.add(lblCorrectionInfo);

			final JCheckBox correctAxisDitherBox = new JCheckBox(Resource.getString("OptionsDialog.sendPeriodicCorrectionsDithering"));
			correctAxisDitherBox.setSelected(SETTINGS.useAxisDithering);
			correctAxisDitherBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useAxisDithering = correctAxisDitherBox.isSelected();
				}

			});
			interfacePanel.add(correctAxisDitherBox,
					new CellConstraints(3, 15, 6, 1, CellConstraints.LEFT, CellConstraints.CENTER));

			components.add(correctAxisDitherBox);
			axisComponents.add(correctAxisDitherBox);

			final JCheckBox correctAxisBetweenFramesBox = new JCheckBox(Resource.getString("OptionsDialog.sendPeriodicCorrectionsBetweenFrames"));
			correctAxisBetweenFramesBox.setSelected(SETTINGS.useAxisBetweenFrames);
			correctAxisBetweenFramesBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useAxisBetweenFrames = correctAxisBetweenFramesBox.isSelected();
				}

			});
			interfacePanel.add(correctAxisBetweenFramesBox,
					new CellConstraints(3, 17, 6, 1, CellConstraints.LEFT, CellConstraints.CENTER));
			components.add(correctAxisBetweenFramesBox);
			axisComponents.add(correctAxisBetweenFramesBox);

			// Created before the initialize button, whose listener unticks it on failure.
			autoguiderCheckBox = new JCheckBox(Resource.getString("OptionsDialog.useTelescopeInterface"));

			final JButton initializeButton = new JButton(Resource.getString("OptionsDialog.initInterface"));
			initializeButton.setEnabled(SETTINGS.useAutoguider);
			interfacePanel.add(initializeButton, new CellConstraints(1, 5, 7, 1));
			initializeButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!initAutoguiderInterface(
							(Autoguider) autoguiderComboBox.getSelectedItem(),
							(String) comPortComboBox.getSelectedItem())) {
						updateEnablement(components, false, true);
						SETTINGS.useAutoguider = false;
						SETTINGS.autoguiderInterface = "";
						// setSelected does not fire the checkbox's ActionListener, so
						// resetAutoguider() is not run on this failure path; only the settings
						// flags are cleared here.
						autoguiderCheckBox.setSelected(false);
					} else {
						SETTINGS.useAutoguider = true;
						SETTINGS.autoguideComPort = (String) comPortComboBox.getSelectedItem();
						// On an ASCOM device the guide rates are read back and copied into both
						// the spinners and the settings.
						if (SETTINGS.autoguider.isASCOM()) {
							ASCOMAutoguider autoguider = (ASCOMAutoguider) SETTINGS.autoguider;
							double guideRateDEC = autoguider.getGuideRateDEC();
							double guideRateRA = autoguider.getGuideRateRA();
							decRateSpinner.setValue(guideRateDEC);
							SETTINGS.autoguiderRateDEC = guideRateDEC;
							raRateSpinner.setValue(guideRateRA);
							SETTINGS.autoguiderRateRA = guideRateRA;
							// Warns when the RA rate is zero, or when the DEC rate is zero and the
							// device needs a guide rate. needsGuideRate() gates only the DEC test,
							// so RA 0.5 and DEC 0 warns only if a rate is needed, while RA 0
							// always warns.
							if ((autoguider.needsGuideRate() && guideRateDEC  == 0) || guideRateRA == 0) {
								JOptionPane.showMessageDialog(OptionsDialog.this,
										Resource.getString("OptionsDialog.couldntResolveGuidingRate"),
										Resource.getString("OptionsDialog.info"),
										JOptionPane.INFORMATION_MESSAGE);
							}
						}
					}
					// Runs on success and on failure. updateVisibility reads the autoguider now
					// held in the settings, not the combo.
					owner.autoguiderChanged();
					updateVisibility();
				}

			});
			components.add(initializeButton);

			// Enabled only with the interface on and CookBook selected.
			comPortComboBox.setEnabled(SETTINGS.useAutoguider && autoguiderComboBox.getSelectedItem() == Autoguider.CookBook);
			interfacePanel.add(comPortComboBox, new CellConstraints(7, 3));
			components.add(comPortComboBox);
			comPortComboBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoguideComPort = (String) comPortComboBox.getSelectedItem();
				}

			});

			autoguiderComboBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Only shows or hides the CookBook-only controls. The chosen interface reaches
					// the settings only through the initialize button.
					boolean isCookBook = Autoguider.CookBook.equals(autoguiderComboBox.getSelectedItem());
					lblRaFactor.setVisible(isCookBook);
					raMinusComboBox.setVisible(isCookBook);
					comPortComboBox.setVisible(isCookBook);
					comPortComboBox.setEnabled(isCookBook);
				}
			});

			autoguiderCheckBox.setSelected(SETTINGS.useAutoguider);
			autoguiderCheckBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The general pass runs first and the axis pass second, so axis controls stay
					// disabled while axis correction is off, even with the interface on. The port
					// box is then re-evaluated because the general pass enabled it
					// unconditionally.
					updateEnablement(components, autoguiderCheckBox.isSelected(), true);
					updateEnablement(axisComponents, correctAxisCheckBox.isSelected(), true);
					comPortComboBox.setEnabled(autoguiderCheckBox.isSelected() && autoguiderComboBox.getSelectedItem() == Autoguider.CookBook);
					SETTINGS.useAutoguider = autoguiderCheckBox.isSelected();
					comPortComboBox.setVisible(Autoguider.CookBook.equals(autoguiderComboBox.getSelectedItem()));
					// Unticking terminates and drops the running autoguider before the owner is
					// notified.
					if (!autoguiderCheckBox.isSelected()) {
						resetAutoguider();
					}
					owner.autoguiderChanged();
				}
			});

			interfacePanel.add(autoguiderCheckBox, new CellConstraints(1, 1, 5, 1));

			correctAxisCheckBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useAxisCorrection = correctAxisCheckBox.isSelected();
					updateEnablement(axisComponents, correctAxisCheckBox.isSelected(), true);

					if (SETTINGS.autoguider != null) {
						SETTINGS.autoguider.initAxisCorrection();
					}
				}
			});
			interfacePanel.add(correctAxisCheckBox, new CellConstraints(1, 7, 10, 1));
			components.add(correctAxisCheckBox);

			updateEnablement(components, autoguiderCheckBox.isSelected(), true);
			updateEnablement(axisComponents, correctAxisCheckBox.isSelected(), true);
			// Runs after the generic passes, which would otherwise leave the port box enabled
			// along with the interface.
			comPortComboBox.setEnabled(autoguiderComboBox.getSelectedItem() == Autoguider.CookBook);
		}
		return interfacePanel;
	}

	/**
	 * Sets both enabled and visible on every component. Components listed twice are simply set
	 * twice.
	 */
	private void updateEnablement(List<JComponent> components, boolean enable, boolean visible) {
		for (JComponent c : components) {
			c.setEnabled(enable);
			c.setVisible(visible);
		}

	}

	private void updateVisibility() {
		raMinusComboBox.setVisible(Autoguider.CookBook.equals(Autoguider.getEnum(SETTINGS.autoguider)));
		lblRaFactor.setVisible(raMinusComboBox.isVisible());
	}

	private void resetFilterWheel() {
		FilterWheelHelper.terminateFilterWheel();
	}

	/**
	 * Terminates before dropping the reference. Does nothing when no autoguider is active.
	 */
	private void resetAutoguider() {
		if (SETTINGS.autoguider != null) {
			SETTINGS.autoguider.terminate();
			SETTINGS.autoguider = null;
			SETTINGS.autoguiderInterface = "";
			SETTINGS.setAutoguide(false);
		}
	}

	/**
	 * Does nothing when no focuser is active. The focuser is closed before it is cleared.
	 */
	private void resetFocuser() {
		if (SETTINGS.getFocuser() != null) {
			SETTINGS.getFocuser().close();
			SETTINGS.setFocuser(null);
			SETTINGS.focuserInterface = "";
		}
	}

	private JPanel getLogfilePanel() {
		if (logfilePanel == null) {
			logfilePanel = new JPanel();
			FormLayout layout = GuiUtil.createFormLayout(1, 7);
			layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(1.0)"));

			layout.setRowSpec(5, RowSpec.decode("fill:default:grow(1.0)"));
			layout.setRowSpec(6, RowSpec.decode("10dlu"));
			layout.setRowSpec(9, RowSpec.decode("fill:60dlu"));

			logfilePanel.setLayout(layout);
			logfilePanel.setBorder(EMPTY_BORDER);

			final JXCheckList contentList = new JXCheckList(LogfileProperties.values());
			// Index i matches the list rows because the list is built from the same values()
			// array.
			for (int i = 0; i < LogfileProperties.values().length; i++) {
				if (SETTINGS.getLogfileProperties().contains(LogfileProperties.values()[i])) {
					contentList.setChecked(i, true);
				}
			}

			contentList.addCheckListListener(new CheckListListener() {

				@Override
				public void checkListChanged(JXCheckList list, int start, int end) {
					// Only the row at start is applied to the settings.
					LogfileProperties p = (LogfileProperties) list.getModel().getElementAt(start);
					boolean selected = list.isChecked(start);
					if (selected) {
						// The contains check keeps a property from being added twice.
						if (!SETTINGS.getLogfileProperties().contains(p)) {
							SETTINGS.getLogfileProperties().add(p);
						}
					} else {
						SETTINGS.getLogfileProperties().remove(p);
					}
					// Listeners are notified after every single toggle.
					SETTINGS.logFilePropertiesChanged();
				}
			});

			JScrollPane contentPane = new JScrollPane(contentList);
			contentList.setEnabled(SETTINGS.logSession);
			logfilePanel.add(contentPane, new CellConstraints(1, 5));



			final JTextArea captureDetails = new JTextArea();
			captureDetails.setText(SETTINGS.captureDetails);
			captureDetails.setBorder(BorderFactory.createLineBorder(Color.black));
			captureDetails.setLineWrap(true);
			captureDetails.setWrapStyleWord(true);
			// Details can be edited only when both session logging and capture details are on.
			captureDetails.setEnabled(SETTINGS.createCaptureDetails && SETTINGS.logSession);
			captureDetails.addKeyListener(new KeyListener() {

				@Override
				public void keyPressed(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
					// After each key release the settings receive the whole text.
					SETTINGS.captureDetails = captureDetails.getText();
				}

				@Override
				public void keyTyped(KeyEvent e) {
				}

			});


			final JCheckBox chkbxDetails = new JCheckBox(Resource.getString("OptionsDialog.writeCaptureDetails"));
			chkbxDetails.setSelected(SETTINGS.createCaptureDetails);
			chkbxDetails.setEnabled(SETTINGS.logSession);
			// The comma-separated value names become one line each in the HTML tooltip.
			chkbxDetails.setToolTipText("<html>The following parameters are available:<br>"
					+ CaptureInfo.ValueType.getAllValuesString().replaceAll(",", "<br>") + "</html>");
			chkbxDetails.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.createCaptureDetails = chkbxDetails.isSelected();
					// The logging state is not rechecked here, because this box is disabled
					// whenever logging is off.
					captureDetails.setEnabled(chkbxDetails.isSelected());
				}
			});
			logfilePanel.add(chkbxDetails, new CellConstraints(1, 7));

			logfilePanel.add(captureDetails, new CellConstraints(1, 9));

			final JCheckBox chkbxLog = new JCheckBox(Resource.getString("OptionsDialog.writeSessionLog"));
			chkbxLog.setSelected(SETTINGS.logSession);
			chkbxLog.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.logSession = chkbxLog.isSelected();
					contentList.setEnabled(chkbxLog.isSelected());
					// Keeps the same rule as the initial state: details need both boxes ticked.
					captureDetails.setEnabled(chkbxLog.isSelected() && chkbxDetails.isSelected());
					chkbxDetails.setEnabled(chkbxLog.isSelected());
				}
			});
			logfilePanel.add(chkbxLog, new CellConstraints(1, 1));

			JLabel lblContent = new JLabel(Resource.getString("OptionsDialog.logfileContent"));
			logfilePanel.add(lblContent, new CellConstraints(1, 3));
		}
		return logfilePanel;
	}
}
