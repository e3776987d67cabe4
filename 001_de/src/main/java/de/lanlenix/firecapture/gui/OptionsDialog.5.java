package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.SystemInfo;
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
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Options dialog whose controls write straight into the shared SystemSettings as soon as they
 * change.
 */
public class OptionsDialog extends JDialog {
	
	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20, 20, 20, 20);
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

	private FireCapture owner;
	
	private SpinnerNumberModel ramBufferModel;
	private JSpinner ramSpinner;
	
	private JCheckBox debayerCheckBox;
	private JComboBox debayerComboBox;
	private JComboBox debayerModeComboBox;
	
	private JPanel generalPanel;
	
	private JPanel debayerPanel;
	private JCheckBox ramBufferBox;
	
	private IFireCam cam;
	protected boolean ramBufferChanged;

	
	/**
	 * Built once on first call. Later calls return the same panel with its listeners still
	 * attached.
	 */
	private JPanel getGeneralPanel() {
		if (generalPanel == null) {
			generalPanel = new JPanel();
			generalPanel.setBorder(EMPTY_BORDER);
			FormLayout layout = GuiUtil.createFormLayout(6, 13);
			// Column 11 takes all spare width so the long test hint in row 9 is not clipped.
			layout.setColumnSpec(11, ColumnSpec.decode("fill:default:grow(1.0)"));
			generalPanel.setLayout(layout);
			
			int gridWidth = 12;
			
			final JCheckBox chckbxAutoControl = new JCheckBox(Resource.getString("OptionsDialog.saveAndRestoreCamControls")); //$NON-NLS-1$
			chckbxAutoControl.setSelected(SETTINGS.autoControl);

			generalPanel.add(chckbxAutoControl, new CellConstraints(1, 1, gridWidth, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			
			final JCheckBox checkBeep = new JCheckBox(Resource.getString("OptionsDialog.doBeep")); //$NON-NLS-1$
			checkBeep.setSelected(SETTINGS.beep);
			generalPanel.add(checkBeep, new CellConstraints(1, 3, gridWidth, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			
			final JCheckBox syncFPSCheckBox = new JCheckBox(Resource.getString("OptionsDialog.syncFPS")); //$NON-NLS-1$
			syncFPSCheckBox.setSelected(SETTINGS.syncFPS);
			// Enabled only with an owner whose camera reports isTIS.
			syncFPSCheckBox.setEnabled(owner != null && owner.getCam().isTIS());
			syncFPSCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.syncFPS = syncFPSCheckBox.isSelected();
					
				}
			});
			generalPanel.add(syncFPSCheckBox, new CellConstraints(1, 5, gridWidth, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			
			
			
			
			final JLabel lblTest = new JLabel(Resource.getString("OptionsDialog.pleaseTest")); //$NON-NLS-1$
			// These RAM buffer widgets start visible only when the buffer is in use. ramBufferBox
			// keeps them in step afterwards.
			lblTest.setVisible(SETTINGS.useRAMBuffer());
			
			generalPanel.add(lblTest, new CellConstraints(11, 9));
			
			final JLabel lblMB = new JLabel(Resource.getString("OptionsDialog.mb")); //$NON-NLS-1$
			lblMB.setVerticalAlignment(SwingConstants.BOTTOM);
			lblMB.setVisible(SETTINGS.useRAMBuffer());
			generalPanel.add(lblMB, new CellConstraints(5, 9));
			
			
			
			
			final JButton testButton = new JButton(Resource.getString("OptionsDialog.test")); //$NON-NLS-1$
			testButton.setVisible(SETTINGS.useRAMBuffer());
			testButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					allocateRAMBuffer(true);
					
				}
			});
			
			generalPanel.add(testButton, new CellConstraints(7, 9));
			
			
			
			
			
			
			
			
			// A stored ramBuffer below 32 or above the current maximum makes the model throw.
			try {
				ramBufferModel = GuiUtil.createSpinnerModel(SETTINGS.ramBuffer, 32, SETTINGS.getMaxRAMBuffer(), 32);
			} 
			
			catch (IllegalArgumentException e) {
				// Fallback starts at the minimum 32, and max is raised to at least 32 so the range
				// is never empty.
				ramBufferModel = GuiUtil.createSpinnerModel(32, 32, Math.max(SETTINGS.getMaxRAMBuffer(), 32), 32);
			}
			

			
			
			// Only fires on real value changes, so writing the same value back into ramSpinner
			// does not loop. ramSpinner is assigned further down, before any user interaction can
			// trigger this.
			ramBufferModel.addChangeListener(new ChangeListener() {
				
				public void stateChanged(ChangeEvent e) {
					Integer value = (Integer)ramBufferModel.getValue();
					ramSpinner.setValue(value);
					SETTINGS.ramBuffer = value;	
					// Set by any buffer size or on/off change.
					ramBufferChanged = true;
					
				}
			});
			

			

			
			ramBufferBox = new JCheckBox(Resource.getString("OptionsDialog.useRamBuffer")); //$NON-NLS-1$
			ramBufferBox.setSelected(SETTINGS.useRAMBuffer());
			// Hidden when the current file type cannot use the buffered writer. The stored setting
			// is left as it is.
			ramBufferBox.setVisible(SETTINGS.currentFileType.supportsBufferedWorker());
			ramBufferBox.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.setUseRAMBuffer(ramBufferBox.isSelected());
					ramSpinner.setVisible(ramBufferBox.isSelected());
					testButton.setVisible(ramBufferBox.isSelected());
					lblMB.setVisible(ramBufferBox.isSelected());
					lblTest.setVisible(ramBufferBox.isSelected());
					owner.getCamPanel().updateLabel();
					owner.getCamPanel().ramBufferChanged();
					ramBufferChanged = true;
					
				}
			});

			
			generalPanel.add(ramBufferBox, new CellConstraints(1, 9));
			
			checkBeep.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.beep = checkBeep.isSelected();
					
				}
			});
			
			
			chckbxAutoControl.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoControl = chckbxAutoControl.isSelected();
					
				}
			});
			
			ramSpinner = new JSpinner(ramBufferModel);
			ramSpinner.setVisible(SETTINGS.useRAMBuffer());
			generalPanel.add(ramSpinner, new CellConstraints(3, 9));
			
			
			final JCheckBox fastStartup = new JCheckBox(Resource.getString("OptionsDialog.fastStartup")); //$NON-NLS-1$
			fastStartup.setSelected(SETTINGS.fastStartup);
			fastStartup.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.fastStartup = fastStartup.isSelected();
					
				}
			});
			generalPanel.add(fastStartup, new CellConstraints(1, 11, gridWidth, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			
			
			final JLabel lblCamWait = new JLabel(Resource.getString("OptionsDialog.waitForCam")); //$NON-NLS-1$
			generalPanel.add(lblCamWait, new CellConstraints(1, 13, CellConstraints.RIGHT, CellConstraints.CENTER));
			
			final JLabel lblSec = new JLabel(Resource.getString("OptionsDialog.sec")); //$NON-NLS-1$
			generalPanel.add(lblSec, new CellConstraints(5, 13));
			
			
			
			// Camera wait is limited to 0..60 in steps of 1.
			final SpinnerNumberModel camWaitModel = GuiUtil.createSpinnerModel(SETTINGS.waitForCamera, 0, 60, 1);
			
			final JSpinner camWaitSpinner = new JSpinner(camWaitModel);			
			generalPanel.add(camWaitSpinner, new CellConstraints(3, 13));
			
			camWaitModel.addChangeListener(new ChangeListener() {
				
				public void stateChanged(ChangeEvent e) {
					
					Integer value = (Integer)camWaitModel.getValue();
					camWaitSpinner.setValue(value);
					SETTINGS.waitForCamera = value;		
				}
			});

			
			
			final JCheckBox trackCutoutBox = new JCheckBox(Resource.getString("OptionsDialog.letCutoutTrack")); //$NON-NLS-1$
			trackCutoutBox.setSelected(SETTINGS.trackCutOutBox);
			trackCutoutBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.trackCutOutBox = trackCutoutBox.isSelected();					
				}
			});

			generalPanel.add(trackCutoutBox, new CellConstraints(1, 7, gridWidth, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			

			final JCheckBox startWithMaxSize = new JCheckBox(Resource.getString("OptionsDialog.startWithMaxSize")); //$NON-NLS-1$
			startWithMaxSize.setSelected(SETTINGS.startWithMaxImageSize);
			startWithMaxSize.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.startWithMaxImageSize = startWithMaxSize.isSelected();					
				}
			});

			generalPanel.add(startWithMaxSize, new CellConstraints(1, 15, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			
			
			
			final JCheckBox initHWOnStartup = new JCheckBox(Resource.getString("OptionsDialog.initHardwareOnStartup")); //$NON-NLS-1$
			initHWOnStartup.setSelected(SETTINGS.initHardwareOnStartup);
			initHWOnStartup.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.initHardwareOnStartup = initHWOnStartup.isSelected();					
				}
			});

			generalPanel.add(initHWOnStartup, new CellConstraints(1, 17, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			
			
			
			final JLabel lblMB2 = new JLabel(Resource.getString("OptionsDialog.mb")); //$NON-NLS-1$
			lblMB2.setVerticalAlignment(SwingConstants.BOTTOM);
			// Heapsize widgets appear only on a 64-bit system, and the spinner and unit label only
			// once a heapsize is set.
			lblMB2.setVisible(SETTINGS.heapsize != null && SystemInfo.is64Bit());

			// 75% of the reported physical memory, passed through float math, so the result is
			// close to but not exactly a multiple of 128. Example: a reading of 8192 gives 6144. A
			// reading of 0 or less falls back to 1024.
			int heap, maxHeap = (int)(128.0F * (Math.round(SystemInfo.getPhysicalMemory() * 0.75) / 128.0F));
			if(maxHeap <= 0 )
				maxHeap = 1024;
			
			// A missing heapsize, or a stored one above maxHeap, starts the spinner at 1024. The
			// setting itself stays null until the checkbox is ticked.
			if (SETTINGS.heapsize != null && SETTINGS.heapsize <= maxHeap)
				heap = SETTINGS.heapsize;
			else
				heap = 1024;
			
			SpinnerNumberModel heapsizeModel;
			// The model can be rejected when heap is not inside 256..maxHeap, for example when
			// maxHeap is below 1024. The fallback 1024 in 256..16384 is always a valid model.
			try{
			heapsizeModel = GuiUtil.createSpinnerModel(heap, 256, maxHeap, 256);
			} catch(Throwable t) {
				heapsizeModel = GuiUtil.createSpinnerModel(1024, 256, 16*1024, 256);
				
			}
			final JSpinner heapsizeSpinner = new JSpinner(heapsizeModel);
			heapsizeSpinner.setVisible(SETTINGS.heapsize != null && SystemInfo.is64Bit());
			heapsizeModel.addChangeListener(new ChangeListener() {
				
				public void stateChanged(ChangeEvent e) {
					Integer value = (Integer)heapsizeSpinner.getModel().getValue();
					heapsizeSpinner.setValue(value);
					SETTINGS.heapsize = value;
					
				}
			});

			
			
			final JCheckBox heapsizeBox = new JCheckBox(Resource.getString("OptionsDialog.userDefinedHeapsize")); //$NON-NLS-1$
			heapsizeBox.setSelected(SETTINGS.heapsize != null);
			heapsizeBox.setVisible(SystemInfo.is64Bit());
			heapsizeBox.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					// Unticking stores null, which means no user-defined heapsize. Ticking adopts
					// whatever the spinner currently shows.
					SETTINGS.heapsize = (heapsizeBox.isSelected()) ? (Integer)heapsizeSpinner.getModel().getValue() : null;
					heapsizeSpinner.setVisible(heapsizeBox.isSelected());
					lblMB2.setVisible(heapsizeBox.isSelected());
					
				}
			});
			
			generalPanel.add(heapsizeBox, new CellConstraints(1, 19, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			generalPanel.add(lblMB2, new CellConstraints(5, 19));
			generalPanel.add(heapsizeSpinner, new CellConstraints(3, 19));
		}		
		return generalPanel;
	}
	
	
		
	private JPanel getDebayerPanel() {
		if (debayerPanel == null) {
			// Debayer controls are meaningful only for a raw Bayer camera. With no camera they are
			// hidden.
			boolean supportsDebayer = cam != null && cam.isRawBayer(); 
			debayerPanel = new JPanel();
			debayerPanel.setBorder(EMPTY_BORDER);
			FormLayout layout = GuiUtil.createFormLayout(3, 4);
			layout.setColumnSpec(5, ColumnSpec.decode("200dlu"));
			debayerPanel.setLayout(layout);
			
			debayerCheckBox = new JCheckBox(Resource.getString("OptionsDialog.debayerAndColor")); //$NON-NLS-1$
			debayerPanel.add(debayerCheckBox, new CellConstraints(1, 1, 5, 1));
			debayerCheckBox.setSelected(SETTINGS.isDebayer());
			debayerCheckBox.setVisible(supportsDebayer);
			debayerCheckBox.setEnabled(SETTINGS.isDebayerAllowed());
			
			debayerModeComboBox = new JComboBox(Debayer.MODE.values());
			debayerPanel.add(debayerModeComboBox, new CellConstraints(3, 3));
			// The mode and pattern choices are usable only while debayering is both allowed and
			// switched on.
			debayerModeComboBox.setEnabled(debayerCheckBox.isEnabled() && debayerCheckBox.isSelected());
			debayerModeComboBox.setVisible(supportsDebayer);
			debayerModeComboBox.setSelectedItem(SETTINGS.debayerMode);
			
			debayerComboBox = new JComboBox(Debayer.BAYER_PATTERN.values());
			debayerPanel.add(debayerComboBox, new CellConstraints(3, 5));
			debayerComboBox.setEnabled(debayerCheckBox.isEnabled() && debayerCheckBox.isSelected());
			debayerComboBox.setVisible(supportsDebayer);
			debayerComboBox.setSelectedItem(SETTINGS.getDebayerPattern());
			
			JLabel lblDebayerAlgorithm = new JLabel(Resource.getString("OptionsDialog.debayerAlgorithm")); //$NON-NLS-1$
			lblDebayerAlgorithm.setVisible(supportsDebayer);
			debayerPanel.add(lblDebayerAlgorithm, new CellConstraints(1, 3));
			
			JLabel lblBayerPattern = new JLabel(Resource.getString("OptionsDialog.bayerPattern")); //$NON-NLS-1$
			lblBayerPattern.setVisible(supportsDebayer);
			debayerPanel.add(lblBayerPattern, new CellConstraints(1, 5));
			
			// Shares cell 1,1 with debayerCheckBox. Their visibility is opposite, so only one ever
			// shows.
			JLabel lblOnlyAvailableFor = new JLabel(Resource.getString("OptionsDialog.onlyForColorCams")); //$NON-NLS-1$
			lblOnlyAvailableFor.setVisible(!supportsDebayer);
			debayerPanel.add(lblOnlyAvailableFor, new CellConstraints(1, 1, 5, 1));
			
			final JCheckBox alwaysCaptureRawCheckBox = new JCheckBox(Resource.getString("OptionsDialog.tempDisableDebayer")); //$NON-NLS-1$
			alwaysCaptureRawCheckBox.setSelected(SETTINGS.alwaysCaptureRaw);
			alwaysCaptureRawCheckBox.setVisible(supportsDebayer);
			debayerPanel.add(alwaysCaptureRawCheckBox, new CellConstraints(1, 7, 5, 1));
			
			
			alwaysCaptureRawCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.alwaysCaptureRaw = alwaysCaptureRawCheckBox.isSelected();					
				}
			});
			
			
			debayerComboBox.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {				
					SETTINGS.setDebayerPattern((Debayer.BAYER_PATTERN)debayerComboBox.getSelectedItem());					
				}
			});
			
			debayerModeComboBox.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.debayerMode = (Debayer.MODE)debayerModeComboBox.getSelectedItem();	
					// The debayer mode change is pushed to the camera panel's file field at once.
					owner.getCamPanel().updateFileField();
				}
			});
			
		
			debayerCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Passes the new checkbox state to updateDebayer.
					updateDebayer(debayerCheckBox.isSelected());
					
				}
			});
		}
		
		return debayerPanel;
	}


	
		
}
