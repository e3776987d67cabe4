package de.lanlenix.firecapture.gui;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.RingBuffer;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Action.Command;
import de.lanlenix.firecapture.common.Shortcut;
import de.lanlenix.firecapture.common.Shortcut.Key;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Beep;
import de.lanlenix.firecapture.util.GuiUtil;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionsDialog extends JDialog {

	/**
	 * One empty border instance is shared by every panel in the dialog, which adds 20 pixels of
	 * padding on each side.
	 */
	private final static Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20, 20, 20, 20);
	
	/**
	 * The settings object is read once, when the class loads, and is then used for the ring buffer
	 * size clamp and the initial enablement below.
	 */
	private final static SystemSettings SETTINGS = SystemSettings.getCurrent();
	
	/**
	 * The checkbox listeners reach the owner through this field, so it must be assigned before the
	 * ring buffer panel's checkboxes can be clicked.
	 */
	private static OptionsDialog INSTANCE;

	private FireCapture owner;

	private JPanel shortcutPanel;
	private JPanel ringBufferPanel;

	public JCheckBox snapshotCheckBox;

	private JLabel ringBufferInfo;

	private JTextField ringBufferDirField;
	private JTextField snapshotDirField;
	
	/**
	 * Built lazily on first call; later calls return the same panel.
	 */
	private JPanel getShortcutPanel() {
		if (shortcutPanel == null) {
			shortcutPanel = new JPanel();
			FormLayout layout = GuiUtil.createFormLayout(1, 2);
			layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(1.0)"));
			// Only the table row grows, so extra height goes to the shortcut list and the copy
			// button keeps its natural size.
			layout.setRowSpec(1, RowSpec.decode("fill:default:grow(1.0)"));
			shortcutPanel.setLayout(layout);
			shortcutPanel.setBorder(EMPTY_BORDER);
			
			JScrollPane contentPane = new JScrollPane(ActionHelper.createShortcutTable());
			shortcutPanel.add(contentPane, new CellConstraints(1, 1));
			
			JButton copyButton = new JButton(Resource.getString("OptionsDialog.copyShortcuts"));
			copyButton.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					StringBuffer sb = new StringBuffer();
					for (Shortcut sc : Shortcut.getAllShortcuts()) {
						// Keys with no bound action are left out of the copied list.
						if (sc.getAction() != null) {
							// Spaces are stripped before measuring. For example, a key name of 6
							// or more characters is followed by two tabs, and a shorter one by
							// three.
							String key = sc.getKey().toString().replaceAll(" ", "");
							// shorter key names get an extra tab so the descriptions line up
							sb.append(key).append(key.length() > 5 ? "\t\t" : "\t\t\t").append(sc.getDescription()).append("\n");
						}
					}
					
					StringSelection selection = new StringSelection(sb.toString());
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					// The selection acts as both the clipboard contents and its owner.
					clipboard.setContents(selection, selection);
					// The copy has no visual result, so a beep confirms it.
					Beep.shortBeepHigh();
				}
			});
			
			shortcutPanel.add(copyButton, new CellConstraints(1, 3));
		}
		
		return shortcutPanel;
	}
	
	/**
	 * Built lazily on first call. Every widget added to the components list is enabled or disabled
	 * with the snapshot checkbox. The checkbox itself is never added, so it can always switch the
	 * feature back on.
	 */
	private JPanel getRingBufferPanel() {
		if (ringBufferPanel == null) {
			ringBufferPanel = new JPanel();
			ringBufferPanel.setBorder(EMPTY_BORDER);
			FormLayout layout = GuiUtil.createFormLayout(4, 10); 
			layout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1.0)"));
			layout.setRowSpec(10, RowSpec.decode("10dlu"));
			layout.setRowSpec(14, RowSpec.decode("20dlu"));
			layout.setRowSpec(16, RowSpec.decode("30dlu"));
			ringBufferPanel.setLayout(layout);

			final List<JComponent> components = new ArrayList<>();

			ringBufferInfo = new JLabel();
			ringBufferInfo.setFont(ringBufferInfo.getFont().deriveFont(Font.BOLD));
			ringBufferInfo.setBounds(40, 300, 700, 20);
			ringBufferPanel.add(ringBufferInfo, new CellConstraints(1, 15, 8, 1));
			components.add(ringBufferInfo);
			
			JLabel folderInfo = new JLabel(Resource.getString("OptionsDialog.useRamDiskHint"));
			folderInfo.setFont(folderInfo.getFont().deriveFont(Font.ITALIC));
			ringBufferPanel.add(folderInfo, new CellConstraints(1, 17, 8, 1));
			components.add(folderInfo);
			
			snapshotCheckBox = new JCheckBox(Resource.getString("OptionsDialog.useRingbuffer"));
			snapshotCheckBox.setSelected(getSettings().useEmergencySnapshot);
			ringBufferPanel.add(snapshotCheckBox, new CellConstraints(1, 1, 8, 1));
			snapshotCheckBox.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					getSettings().useEmergencySnapshot = snapshotCheckBox.isSelected();
			    	// Toggling the option discards the current ring buffer before the info label
			    	// and the camera panel are updated.
			    	RingBuffer.dispose();
					updateSnapshotInfo();
					updateEnablement(components, snapshotCheckBox.isSelected(), snapshotCheckBox.isSelected());
					INSTANCE.owner.getCamPanel().emergencySnapshotChanged();
				}
			});
			
			// clamp the stored size to the spinner's maximum
			int maxBufferSize = 512;
			// For example, a stored 1024 becomes 512 and is written back into the settings. The
			// spinner then runs from 32 to 512 in steps of 32.
			if (SETTINGS.ringBufferSize > maxBufferSize)
				SETTINGS.ringBufferSize = maxBufferSize;
			final SpinnerNumberModel ringBufferModel = GuiUtil.createSpinnerModel(SETTINGS.ringBufferSize, 32, maxBufferSize, 32);
			ringBufferModel.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					getSettings().ringBufferSize = ringBufferModel.getNumber().intValue();
			    	// Every size change drops the current ring buffer instance.
			    	RingBuffer.resetInstance();
					updateSnapshotInfo();
				}
			});

			JLabel lblRingBufferSize = new JLabel(Resource.getString("OptionsDialog.sizeInMB"));
			ringBufferPanel.add(lblRingBufferSize, new CellConstraints(1, 3));
			components.add(lblRingBufferSize);
			
			final JSpinner ringBufferSpinner = new JSpinner(ringBufferModel);
			ringBufferPanel.add(ringBufferSpinner, new CellConstraints(3, 3));
			components.add(ringBufferSpinner);

			JLabel lblRingBufferDir = new JLabel(Resource.getString("OptionsDialog.ringBufferFolder"));
			ringBufferPanel.add(lblRingBufferDir, new CellConstraints(1, 5));
			components.add(lblRingBufferDir);

			ringBufferDirField = new JTextField(getSettings().ringBufferDir);
			ringBufferDirField.setEditable(false);
			ringBufferDirField.setColumns(10);
			ringBufferPanel.add(ringBufferDirField, new CellConstraints(3, 5, 3, 1));
			components.add(ringBufferDirField);

			JButton btnRingBufferDirChoose = new JButton("...");
			ringBufferPanel.add(btnRingBufferDirChoose, new CellConstraints(7, 5));
			btnRingBufferDirChoose.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser(getSettings().getCaptureRootDir());
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					chooser.setCurrentDirectory(new File(getSettings().ringBufferDir));
					chooser.showOpenDialog(OptionsDialog.this);
					if (chooser.getSelectedFile() != null) {
						String dir = chooser.getSelectedFile().getAbsolutePath();
						getSettings().ringBufferDir = dir;
						ringBufferDirField.setText(dir);
						// The reset is handed to the camera worker rather than done on the event
						// thread.
						getCamWorker().run(new Runnable() {
							@Override
							public void run() {
								RingBuffer.resetInstance();
							}
						});
						// File.getUsableSpace returns 0 when the space cannot be determined, so
						// the user is told that the RAM disk size cannot be estimated.
						if (new File(dir).getUsableSpace() == 0) {
							JOptionPane.showMessageDialog(OptionsDialog.this, Resource.getString("OptionsDialog.cantEstimateRamDiskSpace"));
						}
					}
				}
			});
			components.add(btnRingBufferDirChoose);
	
			JLabel lblSnapshotDir = new JLabel(Resource.getString("OptionsDialog.snapshotFolder"));
			ringBufferPanel.add(lblSnapshotDir, new CellConstraints(1, 7));
			components.add(lblSnapshotDir);

			snapshotDirField = new JTextField(getSettings().snapshotDir);
			snapshotDirField.setEditable(false);
			snapshotDirField.setColumns(10);
			ringBufferPanel.add(snapshotDirField, new CellConstraints(3, 7, 3, 1));
			components.add(snapshotDirField);

			JButton btnSnapshotDirChoose = new JButton("...");
			ringBufferPanel.add(btnSnapshotDirChoose, new CellConstraints(7, 7));
			btnSnapshotDirChoose.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser(getSettings().snapshotDir);
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					chooser.setCurrentDirectory(new File(getSettings().snapshotDir));
					chooser.showOpenDialog(OptionsDialog.this);
					if (chooser.getSelectedFile() != null) {
						String dir = chooser.getSelectedFile().getAbsolutePath();
						getSettings().snapshotDir = dir;
						snapshotDirField.setText(dir);
					}
				}
			});
			components.add(btnSnapshotDirChoose);

			JLabel lblHotkey = new JLabel(Resource.getString("OptionsDialog.snapshotHotkey"));
			ringBufferPanel.add(lblHotkey, new CellConstraints(1, 9));
			components.add(lblHotkey);
			
			final Shortcut snapshotShortcut = Shortcut.getShortcut(Command.SNAPSHOT);
			final JComboBox hotkeyCombo = new JComboBox(Shortcut.Key.values());
			// With no shortcut bound to SNAPSHOT, the combo starts with nothing selected.
			hotkeyCombo.setSelectedItem(snapshotShortcut != null ? snapshotShortcut.getKey() : null);
			ringBufferPanel.add(hotkeyCombo, new CellConstraints(3, 9));
			hotkeyCombo.addItemListener(new ItemListener() {				
				@Override
				public void itemStateChanged(ItemEvent e) {
					// A change of selection fires both DESELECTED and SELECTED events. Acting only
					// on SELECTED applies each choice once.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						Key key = (Key) hotkeyCombo.getSelectedItem();
						// An existing snapshot shortcut is moved to the new key. Otherwise, the
						// snapshot action is attached to the shortcut that already owns that key.
						if (Shortcut.getShortcut(Command.SNAPSHOT) != null)
							Shortcut.getShortcut(Command.SNAPSHOT).setKey(key);
						else
							Shortcut.getShortcut(key).setAction(Action.getAction(Command.SNAPSHOT));
					}
				}
			});
			components.add(hotkeyCombo);
						
			final JCheckBox ringBufferAutoStartCheckBox = new JCheckBox(Resource.getString("OptionsDialog.snapshotAutoStartCapture"));
			ringBufferAutoStartCheckBox.setSelected(getSettings().ringBufferAutoStartCapture);
			ringBufferPanel.add(ringBufferAutoStartCheckBox, new CellConstraints(1, 11, 8, 1));
			components.add(ringBufferAutoStartCheckBox);
			ringBufferAutoStartCheckBox.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					getSettings().ringBufferAutoStartCapture = ringBufferAutoStartCheckBox.isSelected();
				}
			});
			
			final JCheckBox showSnapshotButtonCheckBox = new JCheckBox(Resource.getString("OptionsDialog.showSnapshotButton"));
			showSnapshotButtonCheckBox.setSelected(getSettings().showSnapshotButton);
			ringBufferPanel.add(showSnapshotButtonCheckBox, new CellConstraints(1, 13, 8, 1));
			components.add(showSnapshotButtonCheckBox);
			showSnapshotButtonCheckBox.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					getSettings().showSnapshotButton = showSnapshotButtonCheckBox.isSelected();
					INSTANCE.owner.getCamPanel().emergencySnapshotChanged();
				}
			});
			
			// Initial enablement follows the stored setting, matching what the checkbox listener
			// applies on each toggle.
			updateEnablement(components, SETTINGS.useEmergencySnapshot, SETTINGS.useEmergencySnapshot);
			updateSnapshotInfo();
		}
		return ringBufferPanel;
	}

}
