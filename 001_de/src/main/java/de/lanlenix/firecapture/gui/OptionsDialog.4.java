package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.common.HistoMode;
import de.lanlenix.firecapture.common.PreviewRate;
import de.lanlenix.firecapture.common.ProcessorType;
import de.lanlenix.firecapture.hpc.HPC;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionsDialog extends JDialog {
	
	private static final Border EMPTY_BORDER=BorderFactory.createEmptyBorder(20,20,20,20);
	/**
	 * Read once when the class loads and not looked up again afterwards.
	 */
	private static final SystemSettings SETTINGS=SystemSettings.getCurrent();
	private static final Object[] DATA_RATES = new Object[] {10,25,50,100,250,500,1000,2000};
	private JSpinner.DefaultEditor camSpinnerEditor;
	private SpinnerNumberModel camSpinnerModel;
	private JSpinner.DefaultEditor saveSpinnerEditor;
	private SpinnerNumberModel saveSpinnerModel;
	private JSpinner camSpinner;
	private JSpinner saveSpinner;
	private JLabel packLabel;
	private JComboBox packField;
	private JComboBox dataRateComboBox;
	private JPanel hpcPanel;
	private JPanel performancePanel;
	private JComboBox captureBoostComboBox;
	private IFireCam cam;


	/**
	 * Built once and then reused. Every control writes straight into SETTINGS when it changes,
	 * with no separate apply step.
	 */
	private JPanel getPerformancePanel() {
		if (performancePanel == null) {
			performancePanel = new JPanel();
			performancePanel.setBorder(EMPTY_BORDER);
			FormLayout piflayout=GuiUtil.createFormLayout(5,10);
			piflayout.setRowSpec(2, RowSpec.decode("20dlu"));
			piflayout.setColumnSpec(4, ColumnSpec.decode("20dlu"));
			piflayout.setColumnSpec(9, ColumnSpec.decode("fill:default:grow(1.0)"));
			performancePanel.setLayout(piflayout);

			// Priority range 1 to 10 in steps of 1, starting from the stored value.
			camSpinnerModel = GuiUtil.createSpinnerModel(SETTINGS.camThreadPrio,1,10,1);
			camSpinnerModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Integer value=(Integer)camSpinnerModel.getValue();
					// The model already holds this value, so the spinner does not fire another
					// change and this does not loop.
					camSpinner.setValue(value);
					SETTINGS.camThreadPrio=value;
					// The cam worker may be absent, for example with no camera running; then only
					// the setting is stored.
					if(getCamWorker()!=null) getCamWorker().setPriority(value);
				}
			});

			saveSpinnerModel = GuiUtil.createSpinnerModel(SETTINGS.saveThreadPrio,1,10,1);

			saveSpinnerModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Integer value=(Integer)saveSpinnerModel.getValue();
					saveSpinner.setValue(value);
					SETTINGS.saveThreadPrio=value;
					Capture.getInstance().workerThreadPrioChanged(value);

				}
			});

			JLabel lblCamPrio = new JLabel(Resource.getString("OptionsDialog.camThreadPrio"));
			performancePanel.add(lblCamPrio, new CellConstraints(1,3));

			camSpinner = new JSpinner(camSpinnerModel);
			performancePanel.add(camSpinner,new CellConstraints(3,3));

			camSpinnerEditor = new JSpinner.NumberEditor(camSpinner);
			camSpinner.setEditor(camSpinnerEditor);

			saveSpinner = new JSpinner(saveSpinnerModel);
			performancePanel.add(saveSpinner,new CellConstraints(3,5));

			saveSpinnerEditor = new JSpinner.NumberEditor(saveSpinner);
			saveSpinner.setEditor(saveSpinnerEditor);

			JLabel lblSaveThreadPrio = new JLabel(Resource.getString("OptionsDialog.saveThreadPrio"));
			performancePanel.add(lblSaveThreadPrio, new CellConstraints(1,5));

			packLabel = new JLabel(Resource.getString("OptionsDialog.packetSize"));
			performancePanel.add(packLabel, new CellConstraints(5,9));

			// packet sizes 0, 5, 10, ... 100
			Integer[] packModes=new Integer[21];
			// 21 entries of i*5 give 0, 5, ... 100.
			for (int i = 0; i < packModes.length; i++) {
				packModes[i]=i*5;
			}
			packField = new JComboBox(packModes);
			performancePanel.add(packField, new CellConstraints(7,9));
			packField.setVisible(cam!=null?cam.supportsPacketSize():false);
			// With no camera the selection is cleared; a size not in the 0 to 100 list leaves the
			// current selection.
			packField.setSelectedItem(cam!=null?cam.getPacketSize():null);

			JLabel lblDataRate = new JLabel(Resource.getString("OptionsDialog.refreshRate"));
			performancePanel.add(lblDataRate, new CellConstraints(5, 5));

			dataRateComboBox = new JComboBox(DATA_RATES);
			performancePanel.add(dataRateComboBox, new CellConstraints(7,5));
			// Matched by equals against the boxed values; a stored rate not in the list leaves the
			// first entry, 10, selected.
			dataRateComboBox.setSelectedItem(SETTINGS.dataRefreshRate);

			JLabel lblCalculationMode = new JLabel(Resource.getString("OptionsDialog.histoMode"));
			performancePanel.add(lblCalculationMode, new CellConstraints(1,7));

			final JComboBox<HistoMode> histoComboBox = new JComboBox(HistoMode.values());
			performancePanel.add(histoComboBox, new CellConstraints(3,7));
			histoComboBox.setSelectedItem(SETTINGS.getHistoMode());
			histoComboBox.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.setHistoMode((HistoMode) histoComboBox.getSelectedItem());
				}
			});
			dataRateComboBox.addItemListener(new ItemListener() {
				
				// Runs for both the DESELECTED and SELECTED events; both read the current
				// selection, so the same rate is stored and sent to Capture twice.
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.dataRefreshRate=(Integer) dataRateComboBox.getSelectedItem();
					Capture.getInstance().setDataRefreshRate((Integer) dataRateComboBox.getSelectedItem());
				}

			});
			// Registered after the initial selection, so opening the panel never calls
			// updatePackSize.
			packField.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					// Item listeners get a DESELECTED and a SELECTED event for each change; only
					// SELECTED is acted on here.
					if(e.getStateChange()==ItemEvent.SELECTED){
						int packSize=(Integer)packField.getSelectedItem();
						// Compares with the camera's current value so that reselecting the same
						// size does not trigger an update.
						if(cam.getPacketSize()!=packSize){
							updatePackSize(packSize);
						}
					}
				}
			});
			packLabel.setVisible(packField.isVisible());

			JLabel lblDetecti = new JLabel(Resource.getString("OptionsDialog.alignBoost"));
			performancePanel.add(lblDetecti, new CellConstraints(5, 7));

			// Blob mode range 1 to 7 in steps of 1.
			final SpinnerNumberModel boostModel = GuiUtil.createSpinnerModel(getSettings().getBlobMode(),1,7,1);
			final JSpinner boostSpinner = new JSpinner(boostModel);
			performancePanel.add(boostSpinner, new CellConstraints(7,7));

			captureBoostComboBox = new JComboBox(PreviewRate.values());
			performancePanel.add(captureBoostComboBox, new CellConstraints(3, 9));
			captureBoostComboBox.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							SETTINGS.previewCaptureRate=(PreviewRate)captureBoostComboBox.getSelectedItem();
					
					}});

			// The listener is already registered, so this writes the stored rate back into
			// SETTINGS when it differs from the first entry.
			captureBoostComboBox.setSelectedItem(SETTINGS.previewCaptureRate);



			JLabel lblToggleBoost = new JLabel(Resource.getString("OptionsDialog.previewDuringCapture"));
			performancePanel.add(lblToggleBoost, new CellConstraints(1, 9));

			final JCheckBox chckbxNewCheckBox = new JCheckBox(Resource.getString("OptionsDialog.maxAfterCapture"));
			chckbxNewCheckBox.setSelected(SETTINGS.maxSaveThreadPrioAfterCaptureFinished);
			chckbxNewCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.maxSaveThreadPrioAfterCaptureFinished=chckbxNewCheckBox.isSelected();
				}
			});
			performancePanel.add(chckbxNewCheckBox, new CellConstraints(5, 3,6,1));

			JLabel lblUseRecommendedSettings = new JLabel(Resource.getString("OptionsDialog.recommendedSettings"));
			performancePanel.add(lblUseRecommendedSettings, new CellConstraints(1, 1));

			final JCheckBox chckbxVisual = new JCheckBox(Resource.getString("OptionsDialog.showVisualGimmick"));
			chckbxVisual.setSelected(SETTINGS.showVisualGimmick);
			chckbxVisual.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.showVisualGimmick=chckbxVisual.isSelected();
				}
			});
			
			performancePanel.add(chckbxVisual, new CellConstraints(1,11,10,1));
			
			final JCheckBox chckbxHeapRecovery = new JCheckBox(Resource.getString("OptionsDialog.forceHeapRecovery"));
			chckbxHeapRecovery.setSelected(SETTINGS.forceHeapRecovery);
			chckbxHeapRecovery.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.forceHeapRecovery=chckbxHeapRecovery.isSelected();
				}
			});
			
			performancePanel.add(chckbxHeapRecovery, new CellConstraints(1,13,10,1));
			

			boostModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Integer value=(Integer)boostModel.getValue();
					boostSpinner.setValue(value);
					getSettings().setBlobMode(value);
				}
			});
			
			// The text fields are read-only, so values change only through the arrows and stay in
			// range.
			saveSpinnerEditor.getTextField().setEditable(false);
			camSpinnerEditor.getTextField().setEditable(false);

			final JComboBox processorComboBox = new JComboBox(ProcessorType.values());
			processorComboBox.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					
					ProcessorType processor=(ProcessorType) processorComboBox.getSelectedItem();
					
					// NONE leaves every current setting as it is.
					if(processor==ProcessorType.NONE)
						return;
					
					// apply the recommended settings of the selected processor type
					camSpinner.setValue(processor.getCamPrio());
					SETTINGS.camThreadPrio=processor.getCamPrio();
					
					saveSpinner.setValue(processor.getSavePrio());
					SETTINGS.saveThreadPrio=processor.getSavePrio();
					
					boostModel.setValue(processor.getAlignmentBoost());
					SETTINGS.setBlobMode(processor.getAlignmentBoost());
					
					histoComboBox.setSelectedItem(processor.getHistoMode());
					SETTINGS.setHistoMode(processor.getHistoMode());
					
					// If the returned rate is not one of DATA_RATES, the selection does not
					// change, and the next two lines re-apply the previously selected rate.
					dataRateComboBox.setSelectedItem(processor.getDataRate(OptionsDialog.DATA_RATES));
					SETTINGS.dataRefreshRate=(Integer) dataRateComboBox.getSelectedItem();
					Capture.getInstance().setDataRefreshRate((Integer) dataRateComboBox.getSelectedItem());
					
					captureBoostComboBox.setSelectedItem(processor.getPreviewRate());
					SETTINGS.previewCaptureRate=processor.getPreviewRate();
				}
			});
			
			performancePanel.add(processorComboBox, new CellConstraints(3,1,5,1));
			
		}
		return performancePanel;
	}

	/**
	 * Built once and then reused; the checkbox stores useHPC as soon as it is clicked.
	 */
	private JPanel getHpcPanel() {
		if (hpcPanel == null) {
			hpcPanel = new JPanel();
			hpcPanel.setBorder(EMPTY_BORDER);
			FormLayout cpLayout=GuiUtil.createFormLayout(2,3);
			cpLayout.setRowSpec(3, RowSpec.decode("40dlu"));
			cpLayout.setRowSpec(5, RowSpec.decode("fill:default:grow(1.0)"));
			cpLayout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(1.0)"));
			hpcPanel.setLayout(cpLayout);

			final JCheckBox chckbxHpc = new JCheckBox(Resource.getString("OptionsDialog.enableHPC"),SETTINGS.useHPC);
			chckbxHpc.setForeground(UIManager.getColor("Desktop.background"));
			chckbxHpc.setToolTipText(Resource.getString("OptionsDialog.hpc"));
			chckbxHpc.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useHPC=chckbxHpc.isSelected();
				}
			});
			hpcPanel.add(chckbxHpc,new CellConstraints(1, 1,4,1));
			
			JScrollPane scrollPane = new JScrollPane();
			final JTextArea hotpixelField = new JTextArea();
			// Display only; it is passed to the detection dialog together with the current hot
			// pixel list.
			hotpixelField.setEnabled(false);
			hotpixelField.setLineWrap(true);
			hotpixelField.setText(HPC.getHotpixelString());
			scrollPane.setViewportView(hotpixelField);

			JButton detectButton = new JButton(Resource.getString("OptionsDialog.startHPCDetection"));
			detectButton.setEnabled(true);
			detectButton.setIcon(Images.DEROTATE_START);
			detectButton.setFont(detectButton.getFont().deriveFont(Font.BOLD));
			detectButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// HPC detection runs only with mono16, debayer and binning off, and with the
					// current size equal to the camera's maximum size; otherwise the user is asked
					// to deselect those first.
					if(!getSettings().isMono16() && !getSettings().isDebayer() && !getSettings().binning && GuiUtil.size().equals(CamWorker.getCam().getMaxSize()) ) {
								
						boolean oldHPC=SystemSettings.getCurrent().useHPC;
						// useHPC stays off while detection runs and is put back only on an
						// explicit Cancel; any other answer, including closing the prompt, goes on
						// to detection with it off.
						SystemSettings.getCurrent().useHPC=false;
						
						if(JOptionPane.showConfirmDialog(OptionsDialog.this, Resource.getString("OptionsDialog.camIsCovered"), Resource.getString("OptionsDialog.hpcDetection"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.CANCEL_OPTION){
							SystemSettings.getCurrent().useHPC=oldHPC;
							return;
						}
								
						HPC.startDetectDialog(OptionsDialog.this,hotpixelField);

					} else {
						JOptionPane.showMessageDialog(OptionsDialog.this, Resource.getString("OptionsDialog.pleaseDeselect"));
					}
				}
			});
			
			hpcPanel.add(detectButton, new CellConstraints(1, 3,4,1, CellConstraints.FILL, CellConstraints.FILL));
			
			hpcPanel.add(scrollPane,new CellConstraints(1,5,4,1));
			
		}
		return hpcPanel;
	}
}
