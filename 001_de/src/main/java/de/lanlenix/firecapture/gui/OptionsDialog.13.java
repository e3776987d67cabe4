package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.DataConverter;
import de.lanlenix.firecapture.common.FileProperties;
import de.lanlenix.firecapture.gui.widgets.CheckListListener;
import de.lanlenix.firecapture.gui.widgets.JXCheckList;
import de.lanlenix.firecapture.gui.widgets.PanelAddRemoveUpDown;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class OptionsDialog extends JDialog {

	/**
	 * Leaves 20 pixels of padding on each side of the data panel.
	 */
	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20, 20, 20, 20);

	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

	private FireCapture owner;

	private JTextField captureRootTextField;
	private JTextField filenameField;
	private JSpinner fileCounterSpinner;

	private IFireCam cam;

	private JPanel dataPanel;
	private JCheckBox chckbxTimestamp;
	private DefaultListModel filenameDataModel;
	private JXCheckList filenameList;
	private JCheckBox chckbxZip;
	private PanelAddRemoveUpDown filenamePanel;

	/**
	 * Built only on the first call. Later calls reuse the panel and only refresh the filename
	 * preview at the end.
	 */
	private JPanel getDataPanel() {
		if (dataPanel == null) {
			dataPanel = new JPanel();

			FormLayout layout = GuiUtil.createFormLayout(4, 19);
			// Column 1 gets 70% of the extra width and column 3 gets 30%.
			layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(0.7)"));
			layout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(0.3)"));
			layout.setColumnSpec(2, ColumnSpec.decode("10dlu"));

			// Row 31 takes all spare height, so the filename property panel spanning rows 9 to 31
			// stretches with the dialog.
			layout.setRowSpec(31, RowSpec.decode("fill:default:grow(1.0)"));
			layout.setRowSpec(16, RowSpec.decode("20dlu"));
			layout.setRowSpec(32, RowSpec.decode("15dlu"));
			dataPanel.setLayout(layout);
			dataPanel.setBorder(EMPTY_BORDER);

			final JCheckBox chkbxPVOL = new JCheckBox(Resource.getString("OptionsDialog.pvolNaming"));

			final JCheckBox chkbxWInJUPOS = new JCheckBox(Resource.getString("OptionsDialog.winjuposNaming"));
			dataPanel.add(chkbxWInJUPOS, new CellConstraints(3, 17, 6, 1));

			chkbxWInJUPOS.setSelected(SETTINGS.winJUPOSNaming);
			chkbxWInJUPOS.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// WinJUPOS and PVOL naming exclude each other. doClick runs the PVOL listener
					// first, which stores pvolNaming=false and sees its own box cleared, so it
					// does not click back. This setting is then stored after it.
					if (chkbxWInJUPOS.isSelected() && chkbxPVOL.isSelected()) {
						chkbxPVOL.doClick();
					}
					SETTINGS.winJUPOSNaming = chkbxWInJUPOS.isSelected();

					// Every naming change refreshes both the camera panel's file field and this
					// dialog's preview.
					owner.getCamPanel().updateFileField();
					filenameField.setText(DataConverter.getCurrentFilename());
				}
			});

			dataPanel.add(chkbxPVOL, new CellConstraints(3, 19, 6, 1));

			chkbxPVOL.setSelected(SETTINGS.pvolNaming);
			chkbxPVOL.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Mirror of the WinJUPOS handler. Clicking the other box clears it and runs
					// its listener before pvolNaming is stored, so both flags are never true
					// together.
					if (chkbxPVOL.isSelected() && chkbxWInJUPOS.isSelected()) {
						chkbxWInJUPOS.doClick();
					}
					SETTINGS.pvolNaming = chkbxPVOL.isSelected();

					owner.getCamPanel().updateFileField();
					filenameField.setText(DataConverter.getCurrentFilename());

				}
			});

			filenameField = new JTextField(DataConverter.getCurrentFilename());
			filenameField.setEditable(false);
			filenameField.setColumns(10);
			dataPanel.add(filenameField, new CellConstraints(1, 7, 8, 1));

			chckbxTimestamp = new JCheckBox(Resource.getString("OptionsDialog.printTimestamp"));
			dataPanel.add(chckbxTimestamp, new CellConstraints(3, 21, 6, 1));
			chckbxTimestamp.setSelected(SETTINGS.timestamp);
			chckbxTimestamp.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.timestamp = chckbxTimestamp.isSelected();
					// Stored both as the global flag and on the current profile.
					SETTINGS.getCurrentProfile().setUseTimestamp(chckbxTimestamp.isSelected());
				}
			});

			chckbxZip = new JCheckBox(Resource.getString("OptionsDialog.zipFiles"));
			dataPanel.add(chckbxZip, new CellConstraints(3, 23, 6, 1));
			chckbxZip.setSelected(SETTINGS.zipData);

			JLabel lblCaptureBaseDirectory = new JLabel(Resource.getString("OptionsDialog.captureRoot")); //$NON-NLS-1$
			dataPanel.add(lblCaptureBaseDirectory, new CellConstraints(1, 1, 8, 1));

			captureRootTextField = new JTextField(getSettings().getCaptureRootDir());
			captureRootTextField.setEditable(false);
			dataPanel.add(captureRootTextField, new CellConstraints(1, 3, 6, 1));
			captureRootTextField.setColumns(10);

			JLabel lblCurrentCaptureFilename = new JLabel(Resource.getString("OptionsDialog.currentFilename")); //$NON-NLS-1$
			dataPanel.add(lblCurrentCaptureFilename, new CellConstraints(1, 5, 8, 1));

			// Filename elements
			filenameDataModel = new DefaultListModel();
			filenameList = new JXCheckList(filenameDataModel);
			// TIME is shown but cannot be toggled by the user.
			filenameList.setDisabledItems(Arrays.asList(new FileProperties[] { FileProperties.TIME }));

			// Has to run after filenameList is created, because it calls setChecked on it, and
			// before the listeners below are attached.
			initFilenameModel();

			filenameList.addCheckListListener(new CheckListListener() {

				@Override
				public void checkListChanged(JXCheckList list, int start, int end) {
					// Reads only the start row, so each event is taken to concern one row.
					FileProperties p = (FileProperties) filenameDataModel.getElementAt(start);
					boolean selected = list.isChecked(start);

					if (selected) {
						// Keeps the settings list free of duplicates if the same row reports
						// checked twice.
						if (!SETTINGS.getFilenameProperties().contains(p)) {
							SETTINGS.getFilenameProperties().add(p);
						}
					} else {
						SETTINGS.getFilenameProperties().remove(p);
					}

					filenameField.setText(DataConverter.getCurrentFilename());
					owner.getCamPanel().updateFileField();
				}
			});

			filenameList.addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {

					// Up/down are enabled only for properties in the settings list, since only
					// those have a position to swap.
					boolean enable = SETTINGS.getFilenameProperties().contains(filenameList.getSelectedValue());
					filenamePanel.getBtnDown().setEnabled(enable);
					filenamePanel.getBtnUp().setEnabled(enable);
				}
			});

			filenamePanel = new PanelAddRemoveUpDown(Resource.getString("OptionsDialog.filenameProperties"), filenameList);
			// The set of filename properties is fixed. Entries can only be checked, unchecked and
			// reordered, not added or removed.
			filenamePanel.getBtnAdd().setVisible(false);
			filenamePanel.getBtnRemove().setVisible(false);
			filenamePanel.getBtnUp().addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					FileProperties p = (FileProperties) filenameList.getSelectedValue();
					if (p == null) {
						return;
					}
					int index = SETTINGS.getFilenameProperties().indexOf(p);
					// index -1 means the property is not in the settings list and 0 means it is
					// already first. Both leave the order unchanged.
					if (index <= 0) {
						return;
					}
					Collections.swap(SETTINGS.getFilenameProperties(), index, index - 1);
					// The model is rebuilt so row order follows the swapped settings list.
					// Clearing it drops the selection, so the moved property is selected again and
					// scrolled into view.
					initFilenameModel();
					filenameList.setSelectedValue(p, true);

					filenameField.setText(DataConverter.getCurrentFilename());
					owner.getCamPanel().updateFileField();
				}
			});

			filenamePanel.getBtnDown().addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					FileProperties p = (FileProperties) filenameList.getSelectedValue();
					if (p == null) {
						return;
					}
					int index = SETTINGS.getFilenameProperties().indexOf(p);
					// Same guard for moving down. A property that is not in the list, or is
					// already last, is not moved.
					if (index == -1 || index == SETTINGS.getFilenameProperties().size() - 1) {
						return;
					}

					Collections.swap(SETTINGS.getFilenameProperties(), index, index + 1);
					initFilenameModel();
					filenameList.setSelectedValue(p, true);

					filenameField.setText(DataConverter.getCurrentFilename());
					owner.getCamPanel().updateFileField();
				}
			});

			dataPanel.add(filenamePanel, new CellConstraints(1, 9, 1, 23));

			// Folder properties
			final JScrollPane folderScrollPane = new JScrollPane();
			// The folder list is shown only while automatic folder creation is on. The checkbox
			// below toggles it.
			folderScrollPane.setVisible(SETTINGS.autoDir);
			dataPanel.add(folderScrollPane, new CellConstraints(1, 35));

			JXCheckList folderList = new JXCheckList(FileProperties.folderProperties());
			folderList.setFixedCellHeight(18);

			folderScrollPane.setViewportView(folderList);

			// Row i of folderList is folderProperties()[i], so checking by index restores the
			// saved folder selection.
			for (int i = 0; i < FileProperties.folderProperties().length; i++) {
				if (SETTINGS.getFolderProperties().contains(FileProperties.folderProperties()[i])) {
					folderList.setChecked(i, true);
				}
			}
			folderList.addCheckListListener(new CheckListListener() {

				@Override
				public void checkListChanged(JXCheckList list, int start, int end) {
					FileProperties p = (FileProperties) list.getModel().getElementAt(start);
					boolean selected = list.isChecked(start);

					if (selected) {
						if (!SETTINGS.getFolderProperties().contains(p)) {
							SETTINGS.getFolderProperties().add(p);
						}
					} else {
						SETTINGS.getFolderProperties().remove(p);
					}

					filenameField.setText(DataConverter.getCurrentFilename());
					owner.getCamPanel().updateFileField();
				}
			});

			// Choose base folder
			JButton btnChoose = new JButton("..."); //$NON-NLS-1$
			dataPanel.add(btnChoose, new CellConstraints(7, 3));
			btnChoose.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					JFileChooser d = new JFileChooser(getSettings().getCaptureRootDir());
					d.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					d.setCurrentDirectory(new File(getSettings().getCaptureRootDir()));
					d.showOpenDialog(OptionsDialog.this);
					// The settings and both filename displays are updated only when a directory
					// was picked.
					if (d.getSelectedFile() != null) {
						String dir = d.getSelectedFile().getAbsolutePath();
						getSettings().setCaptureRootDir(dir);
						captureRootTextField.setText(dir);
						filenameField.setText(DataConverter.getCurrentFilename());
						owner.getCamPanel().updateFileField();
					}
				}
			});

			// Auto create folder
			final JCheckBox chckbxSubDirs = new JCheckBox(Resource.getString("OptionsDialog.autoCreateFolder")); //$NON-NLS-1$
			dataPanel.add(chckbxSubDirs, new CellConstraints(1, 33, 6, 1));
			chckbxSubDirs.setSelected(SETTINGS.autoDir);
			chckbxSubDirs.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					folderScrollPane.setVisible(chckbxSubDirs.isSelected());
					SETTINGS.autoDir = chckbxSubDirs.isSelected();
					filenameField.setText(DataConverter.getCurrentFilename());
					owner.getCamPanel().updateFileField();
				}
			});

			// The stored pattern is selected before the listener is attached, so this initial
			// selection neither writes back to SETTINGS nor refreshes the filename.
			final JComboBox dateFormatComboBox = new JComboBox(GuiUtil.DATE_FORMATS);
			dateFormatComboBox.setSelectedItem(SETTINGS.dayPattern);
			dateFormatComboBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.dayPattern = (String) dateFormatComboBox.getSelectedItem();
					filenameField.setText(DataConverter.getCurrentFilename());
					owner.getCamPanel().updateFileField();
				}
			});

			dataPanel.add(dateFormatComboBox, new CellConstraints(5, 11));

			JLabel lblDatePattern = new JLabel(Resource.getString("OptionsDialog.dateFormat"));
			dataPanel.add(lblDatePattern, new CellConstraints(3, 11));

			JLabel lblTimeFormat = new JLabel(Resource.getString("OptionsDialog.timeFormat"));
			dataPanel.add(lblTimeFormat, new CellConstraints(3, 13));

			final JComboBox timeFormatComboBox = new JComboBox(GuiUtil.TIME_FORMATS);
			// Selected before the listener is attached, for the same reason as the date pattern.
			timeFormatComboBox.setSelectedItem(SETTINGS.timePattern);
			timeFormatComboBox.setMaximumRowCount(15);
			timeFormatComboBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.timePattern = (String) timeFormatComboBox.getSelectedItem();
					filenameField.setText(DataConverter.getCurrentFilename());
					owner.getCamPanel().updateFileField();
				}
			});

			dataPanel.add(timeFormatComboBox, new CellConstraints(5, 13));

			// Create preview
			JCheckBox chckbxCreateJpgpreviewFor = new JCheckBox(Resource.getString("OptionsDialog.saveFirstAsPreview")); //$NON-NLS-1$
			chckbxCreateJpgpreviewFor.setSelected(SETTINGS.createJPGPreview);
			chckbxCreateJpgpreviewFor.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.createJPGPreview = chckbxCreateJpgpreviewFor.isSelected();
				}
			});
			dataPanel.add(chckbxCreateJpgpreviewFor, new CellConstraints(3, 25, 6, 1));

			final JCheckBox fits32Bit = new JCheckBox(Resource.getString("OptionsDialog.captureFITS32Bit"), SETTINGS.directShowUseMono);
			fits32Bit.setSelected(SETTINGS.useFITS32Bit);
			dataPanel.add(fits32Bit, new CellConstraints(3, 27, 6, 1));
			fits32Bit.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useFITS32Bit = fits32Bit.isSelected();
				}
			});
		
			final JCheckBox captureFirstFrame = new JCheckBox(Resource.getString("OptionsDialog.captureFirstFrameInLX"), SETTINGS.captureFirstFrameInLXMode);
			captureFirstFrame.setSelected(SETTINGS.captureFirstFrameInLXMode);
			captureFirstFrame.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.captureFirstFrameInLXMode = captureFirstFrame.isSelected();
				}
			});
			dataPanel.add(captureFirstFrame, new CellConstraints(3, 29, 6, 1));


			// The SER scaling option is added only for a Basler camera known when the panel is
			// first built. A camera set later does not add it, because the panel is never rebuilt.
			if (cam != null && cam.isBasler()) {
				JCheckBox scaleSER = new JCheckBox(Resource.getString("OptionsDialog.scaleSER")); //$NON-NLS-1$
				dataPanel.add(scaleSER, new CellConstraints(3, 31, 6, 1));
				scaleSER.setSelected(SETTINGS.scaleSER);
				scaleSER.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						SETTINGS.scaleSER = scaleSER.isSelected();
					}
				});
			}

			JLabel lblFileCounter = new JLabel(Resource.getString("OptionsDialog.captureCounter")); //$NON-NLS-1$
			dataPanel.add(lblFileCounter, new CellConstraints(3, 15));

			// The capture counter is limited to 1..1000 in steps of 1 and starts at the current
			// value.
			final SpinnerNumberModel fileCounterModel = GuiUtil.createSpinnerModel(Capture.getInstance().captureCounter, 1, 1000, 1);
			fileCounterSpinner = new JSpinner(fileCounterModel);
			fileCounterSpinner.getModel().addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					// Writes straight into the Capture singleton, so the next capture name uses
					// the new number.
					Capture.getInstance().captureCounter = fileCounterModel.getNumber().intValue();
					filenameField.setText(DataConverter.getCurrentFilename());
					owner.getCamPanel().updateFileField();
				}
			});
			dataPanel.add(fileCounterSpinner, new CellConstraints(5, 15));
			chckbxZip.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.zipData = chckbxZip.isSelected();
				}
			});
		}

		filenameField.setText(DataConverter.getCurrentFilename());
		return dataPanel;
	}

	private void initFilenameModel() {

		filenameDataModel.clear();
		for (Object f : FileProperties.getSortedFilenameProperties()) {
			filenameDataModel.addElement(f);
		}
		// Checks only the first size() rows, so the sorted list must begin with the chosen
		// filename properties in settings order. Otherwise the wrong rows get checked and the
		// up/down moves show out of place.
		for (int i = 0; i < SETTINGS.getFilenameProperties().size(); i++) {
			filenameList.setChecked(i, true);
		}

	}

}
