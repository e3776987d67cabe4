package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.BufferedWorker;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.common.SettingsCategory;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.gui.widgets.PanelAddRemoveUpDown;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.upload.Status;
import de.lanlenix.firecapture.upload.Uploader;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

@SuppressWarnings({"serial"})
public class OptionsDialog extends JDialog {

	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20, 20, 20, 20);

	// Captured once at class load; getSettings() instead reads SystemSettings.getCurrent() on
	// every call.
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();
	private static String KEY_BOUNDS_SETTINGS = "boundsSettings";

	// Instance used by the static update methods
	private static OptionsDialog INSTANCE;

	// Parent
	private FireCapture owner;

	// Tab Panels
	private JPanel dataPanel;
	private JPanel generalPanel;

	private JPanel debayerPanel;
	private JPanel filterPanel;
	private JPanel scopePanel;
	private JPanel hpcPanel;
	private JPanel performancePanel;
	private JPanel alignmentPanel;
	private JLabel lblTreshold;
	private Slider threshold;
	private JPanel profilePanel;
	private JPanel autoguiderPanel;
	private JPanel errorPanel;
	private JPanel processingPanel;
	private JTextArea diskTestArea;
	private JPanel focuserPanel;
	private List<FilterAndSpinnerPanel> filterAndSpinnerPanels;
	private JPanel histogramPanel;
	private JPanel updatePanel;

	private JPanel aviPanel;
	private JPanel interfacePanel;

	private JTree tree;

	private JPanel filterWheelPanel;
	private JTextField searchField;
	// Mapping between the settings and the components that should be displayed
	// if it matches the search
	private HashMap<Settings, List<Component>> searchMap = new HashMap<Settings, List<Component>>();

	private JPanel logfilePanel;
	private JPanel displayPanel;
	private JPanel shortcutPanel;
	private JPanel ringBufferPanel;
	private JPanel searchPanel;
	private JPanel layoutPanel;
	private JPanel filterListPanel;
	private PanelAddRemoveUpDown panelVerticalToolbarAddRemove;
	private PanelAddRemoveUpDown panelHorizontalToolbarAddRemove;
	private PanelAddRemoveUpDown filenamePanel;
	private JPanel uploadDataPanel;
	private JLabel uploadStatus;
	private JButton registerButton;
	private JButton uploadButton;
	private PanelAddRemoveUpDown profileListPanel;

	// Set when a buffer setting changes; closeDialog acts on it and resets it.
	protected boolean ramBufferChanged;


	/**
	 * Allocates the RAM buffer and notifies the data panel.
	 */
	protected void allocateRAMBuffer(boolean showMessage) {
		// The data panel may be null here, so only the notification below is guarded.
		WaitDialog.allocateRAMBuffer(this, owner.getDataPanel(), showMessage);
		if (owner.getDataPanel() != null) {
			owner.getDataPanel().ramBufferChanged();
		}
	}

	// Every panel except profileListPanel must already be built, and filterAndSpinnerPanels must
	// be non-null.
	public void updateBackground() {
		Color backgroundColor = GuiUtil.getBackgroundColor();
		getContentPane().setBackground(backgroundColor);
		searchPanel.setBackground(backgroundColor);
		dataPanel.setBackground(backgroundColor);
		debayerPanel.setBackground(backgroundColor);
		filterPanel.setBackground(backgroundColor);
		generalPanel.setBackground(backgroundColor);
		scopePanel.setBackground(backgroundColor);
		hpcPanel.setBackground(backgroundColor);
		performancePanel.setBackground(backgroundColor);
		alignmentPanel.setBackground(backgroundColor);
		profilePanel.setBackground(backgroundColor);
		autoguiderPanel.setBackground(backgroundColor);
		errorPanel.setBackground(backgroundColor);
		processingPanel.setBackground(backgroundColor);
		focuserPanel.setBackground(backgroundColor);
		ringBufferPanel.setBackground(backgroundColor);
		aviPanel.setBackground(backgroundColor);
		logfilePanel.setBackground(backgroundColor);
		shortcutPanel.setBackground(backgroundColor);
		filterWheelPanel.setBackground(backgroundColor);
		updatePanel.setBackground(backgroundColor);
		interfacePanel.setBackground(backgroundColor);
		displayPanel.setBackground(backgroundColor);
		histogramPanel.setBackground(backgroundColor);
		debayerPanel.setBackground(backgroundColor);
		layoutPanel.setBackground(backgroundColor);
		filterListPanel.setBackground(backgroundColor);
		panelVerticalToolbarAddRemove.setBackground(backgroundColor);
		panelHorizontalToolbarAddRemove.setBackground(backgroundColor);
		filenamePanel.setBackground(backgroundColor);
		uploadDataPanel.setBackground(backgroundColor);
		for (FilterAndSpinnerPanel panel : filterAndSpinnerPanels) {
			panel.setBackground(backgroundColor);
		}
		// Darker tree background in night mode
		tree.setBackground(GuiUtil.useNightMode() ? GuiUtil.getBackgroundColor().darker()
				: GuiUtil.getBackgroundColor());
		tree.updateUI();
		if (profileListPanel != null) {
			profileListPanel.setBackground(backgroundColor);
		}
	}

	// Accepts only digits, commas and slashes, e.g. "12/34,56/78"; a space makes it fail. An empty
	// string passes, and null throws.
	protected boolean isValidHotpixelSequence(String text) {
		for (Character c : text.toCharArray()) {
			if (!(Character.isDigit(c) || c == ',' || c == '/'))
				return false;
		}
		return true;
	}

	// The packet size goes to the camera worker and is also stored in the current filter's
	// settings.
	private void updatePackSize(Integer packetSize) {
		getCamWorker().setPacketSize(packetSize);
		SETTINGS.currentFilter.setPacketSize(packetSize);
	}

	/**
	 * Enables or disables debayering and updates the dependent controls.
	 */
	public static void updateDebayer(boolean debayer) {
		SETTINGS.setDebayer(debayer);
		INSTANCE.debayerComboBox.setEnabled(debayer);
		INSTANCE.debayerModeComboBox.setEnabled(debayer);
		CamWorker.INSTANCE.setDebayer(debayer);
		INSTANCE.owner.getCamPanel().debayerChanged();
		if (!INSTANCE.owner.getCamPanel().isAutorunOrTimelapseOpen()) {
			INSTANCE.owner.getCamPanel().getPreProcessingPanel().filterChanged();
		}
	}

	// Eingestellte Schwelle für Alignment
	private JPanel getAlignmentPanel() {
		// Built lazily on first call; later calls return the same panel.
		if (alignmentPanel == null) {
			alignmentPanel = new JPanel();
			alignmentPanel.setBorder(EMPTY_BORDER);
			alignmentPanel.setLayout(GuiUtil.createFormLayout(2, 2));

			final JCheckBox autoTresholdCheckbox = new JCheckBox(Resource.getString("OptionsDialog.autoComputeThreshold"));
			autoTresholdCheckbox.setSelected(getSettings().autoComputeThreshold);
			autoTresholdCheckbox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					threshold.setEnabled(!autoTresholdCheckbox.isSelected());
					lblTreshold.setEnabled(!autoTresholdCheckbox.isSelected());
					getSettings().setAutoComputeThreshold(autoTresholdCheckbox.isSelected());
					if (!autoTresholdCheckbox.isSelected()) {
						thresholdChanged(true);
					}
				}
			});

			alignmentPanel.add(autoTresholdCheckbox, new CellConstraints(1, 1, 4, 1));

			lblTreshold = new JLabel(Resource.getString("OptionsDialog.threshold"));
			lblTreshold.setEnabled(!getSettings().autoComputeThreshold);
			alignmentPanel.add(lblTreshold, new CellConstraints(1, 3));

			// Clamps the stored percentage to the slider minimum, so a stored 0 shows as 2.
			threshold = new Slider(2, 100, Math.max(2, getSettings().getCurrentProfile()
					.getAlignmentThresholdInPercent()));
			threshold.setEnabled(!getSettings().autoComputeThreshold);
			threshold.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					thresholdChanged(true);
				}
			});
			alignmentPanel.add(threshold, new CellConstraints(3, 3));
			// Pushes the initial slider value to the profile, the processor and the label, without
			// releasing filters.
			if (!autoTresholdCheckbox.isSelected()) {
				thresholdChanged(false);
			}
		}
		return alignmentPanel;
	}

	private JPanel getUploadDataPanel() {
		if (uploadDataPanel == null) {
			uploadDataPanel = new JPanel();
			uploadDataPanel.setBorder(EMPTY_BORDER);

			FormLayout layout = GuiUtil.createFormLayout(3, 6);
			// Rows 4 and 6 space the buttons in rows 3, 5 and 7, and row 8 leaves room above the
			// status line in row 9.
			layout.setRowSpec(4, RowSpec.decode("10dlu"));
			layout.setRowSpec(6, RowSpec.decode("10dlu"));
			layout.setRowSpec(8, RowSpec.decode("30dlu"));
			layout.setColumnSpec(1, ColumnSpec.decode("20dlu"));
			layout.setColumnSpec(3, ColumnSpec.decode("150dlu"));
			layout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1.0)"));
			uploadDataPanel.setLayout(layout);

			final JLabel lblInfo = new JLabel(Resource.getString("OptionsDialog.registerInfo"));
			final JLabel lblName = new JLabel("Name: ");
			final JTextField name = new JTextField(getSettings().observer);
			final JLabel lblLocation = new JLabel(Resource.getString("LogfileProperties.Location") + ":");
			final JTextField location = new JTextField(getSettings().location);
			final JLabel lblEmail = new JLabel("Email*: ");
			final JTextField email = new JTextField(getSettings().email);
			final JLabel lblPass = new JLabel(Resource.getString("OptionsDialog.password"));
			final JPasswordField pass = new JPasswordField(getSettings().password);

			final JCheckBox shareSessionData = new JCheckBox(Resource.getString("OptionsDialog.shareSessionDetails"), true);
			final JCheckBox shareLogfiles = new JCheckBox(Resource.getString("OptionsDialog.shareLogfiles"), true);
			final JLabel lblMandatory = new JLabel(Resource.getString("OptionsDialog.mandatory"));
			lblMandatory.setFont(lblMandatory.getFont().deriveFont(Font.ITALIC));
			final JLabel lblDisclaimer = new JLabel(Resource.getString("OptionsDialog.registerDisclaimer"));

			final JPanel registerPanel = new JPanel();
			registerPanel.setBackground(getBackground());
			FormLayout registerLayout = GuiUtil.createFormLayout(3, 9);
			registerLayout.setColumnSpec(3, ColumnSpec.decode("130dlu"));
			registerLayout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1.0)"));
			registerLayout.setRowSpec(2, RowSpec.decode("15dlu"));
			registerLayout.setRowSpec(10, RowSpec.decode("2px"));
			registerLayout.setRowSpec(16, RowSpec.decode("30dlu"));

			registerPanel.setLayout(registerLayout);
			registerPanel.add(lblInfo, new CellConstraints(1, 1, 6, 1));
			registerPanel.add(lblName, new CellConstraints(1, 3));
			registerPanel.add(name, new CellConstraints(3, 3));
			registerPanel.add(lblLocation, new CellConstraints(1, 5));
			registerPanel.add(location, new CellConstraints(3, 5));
			registerPanel.add(lblEmail, new CellConstraints(1, 7));
			registerPanel.add(email, new CellConstraints(3, 7));
			registerPanel.add(lblPass, new CellConstraints(1, 9));
			registerPanel.add(pass, new CellConstraints(3, 9));
			registerPanel.add(lblMandatory, new CellConstraints(3, 11));
			registerPanel.add(shareSessionData, new CellConstraints(3, 13, 3, 1));
			registerPanel.add(shareLogfiles, new CellConstraints(3, 15, 3, 1));
			registerPanel.add(lblDisclaimer, new CellConstraints(1, 17, 6, 1));

			uploadStatus = new JLabel();
			uploadStatus.setFont(uploadStatus.getFont().deriveFont(Font.ITALIC));
			uploadStatus.setText(Uploader.getStatusString());
			uploadStatus.setIcon(Uploader.getStatusIcon());

			registerButton = new JButton(Uploader.getStatus() == Status.REGISTERED ? Resource
					.getString("OptionsDialog.changeRegistration") : Resource.getString("OptionsDialog.register"));
			// Enabled only when uploading is opted in and the status is NOT_REGISTERED or
			// REGISTERED; any other status disables it. The same rule is repeated in the checkbox
			// listener and updateUploadStatus, so keep all three in step.
			registerButton.setEnabled(getSettings().registerAndUploadData
					&& (Uploader.getStatus() == Status.NOT_REGISTERED || Uploader.getStatus() == Status.REGISTERED));
			registerButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Object[] choices = {"Register", "Cancel"};
					// With an existing registration and a known address, the email field is locked
					// so a registration change keeps the same address.
					if (Uploader.getStatus() == Status.REGISTERED && StringUtil.notEmpty(email.getText()))
						email.setEnabled(false);
					// Index 0 is the "Register" choice; Cancel or closing the dialog returns
					// another value and nothing is sent.
					if (JOptionPane.showOptionDialog(OptionsDialog.this, registerPanel, "Register",
							JOptionPane.OK_CANCEL_OPTION, -1, null, choices, choices[0]) == 0) {

						String error = Uploader.checkInput(email.getText(), pass.getText());
						if (error != null) {
							JOptionPane.showMessageDialog(OptionsDialog.this, error, "Error", JOptionPane.ERROR_MESSAGE,
									null);
							// Reopens the register dialog after an input error, with the same
							// field objects, so whatever the user typed is still there.
							registerButton.doClick();
							return;
						}
						// Only a PENDING result counts as success; the button then stays disabled
						// until updateUploadStatus recomputes the status.
						if (Uploader.register(email.getText(), pass.getText(), name.getText(), location.getText(),
								(shareSessionData.isSelected()), (shareLogfiles.isSelected())) == Status.PENDING) {
							// Save E-Mail and Password
							getSettings().email = email.getText();
							// The stored password comes from the uploader's user object, not from
							// the field, and is empty when there is no user.
							getSettings().password = Uploader.getUser() != null ? Uploader.getUser().password : "";
							GuiUtil.showInformation(OptionsDialog.this, Resource.getString("OptionsDialog.registerInfo"));
							registerButton.setEnabled(false);
						} else {
							GuiUtil.showInformation("Registration failed for unknown reason");
						}
						uploadStatus.setText(Uploader.getStatusString());
						uploadStatus.setIcon(Uploader.getStatusIcon());
					}

				}
			});

			final JProgressBar progressBar = new JProgressBar();
			progressBar.setVisible(false);
			progressBar.setStringPainted(true);

			uploadButton = new JButton(Resource.getString("OptionsDialog.uploadSessions"));
			uploadButton.setEnabled(getSettings().registerAndUploadData && Uploader.getStatus() == Status.REGISTERED);
			uploadButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The upload limit is checked before the confirmation, so the user is never
					// asked about an upload that cannot run.
					if (Uploader.hasUploadLimitReached()) {
						GuiUtil.showInformation(OptionsDialog.this, "Upload limit reached - sorry no further uploads allowed");
						return;
					}
					if (JOptionPane.showConfirmDialog(OptionsDialog.this,
							Resource.getString("OptionsDialog.uploadSessionsInfo"), "Synchronize",
							JOptionPane.OK_CANCEL_OPTION) == 0) {
						try {
							uploadButton.setVisible(false);
							progressBar.setVisible(true);
							GuiUtil.startWaitCursor(OptionsDialog.this);
							Uploader.synchronizeSessions(progressBar, uploadButton, uploadStatus);
						} catch (Throwable t) {
							GuiUtil.stopWaitCursor(OptionsDialog.this);
							progressBar.setVisible(false);
							uploadButton.setVisible(true);
							return;
						} finally {
							GuiUtil.stopWaitCursor(OptionsDialog.this);
							progressBar.setVisible(false);
							uploadButton.setVisible(true);
						}
					}
				}
			});

			JButton openWebButton = new JButton(Resource.getString("OptionsDialog.openDataArchive"));
			openWebButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Without desktop support the button does nothing. A user who shares sessions
					// gets the data page for their id, another user the login page, and no user
					// the index page.
					if (Desktop.isDesktopSupported()) {
						try {
							if (Uploader.getUser() != null) {
								if (Uploader.getUser().shareSession) {
									Desktop.getDesktop().browse(
											URI.create("http://data.archive.example/phpGrid_Lite/showData.php?userID="
													+ Uploader.getUser().id));
								} else {
									Desktop.getDesktop().browse(URI.create("http://data.archive.example/login.php"));
								}

							} else {
								Desktop.getDesktop().browse(URI.create("http://data.archive.example/index.htm"));
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			});

			uploadDataPanel.add(registerButton, new CellConstraints(3, 3));
			uploadDataPanel.add(uploadButton, new CellConstraints(3, 5));
			// The progress bar shares the upload button's cell; the upload listener shows only one
			// of the two at a time.
			uploadDataPanel.add(progressBar, new CellConstraints(3, 5));
			uploadDataPanel.add(openWebButton, new CellConstraints(3, 7));
			uploadDataPanel.add(uploadStatus, new CellConstraints(1, 9, 6, 1));

			final JCheckBox uploadCheckbox = new JCheckBox(Resource.getString("OptionsDialog.registerAndUploadData"));
			uploadCheckbox.setSelected(getSettings().registerAndUploadData);
			uploadCheckbox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Updates both buttons with the same rules used at construction.
					getSettings().registerAndUploadData = uploadCheckbox.isSelected();
					registerButton.setEnabled(getSettings().registerAndUploadData
							&& (Uploader.getStatus() == Status.NOT_REGISTERED || Uploader.getStatus() == Status.REGISTERED));
					uploadButton.setEnabled(getSettings().registerAndUploadData
							&& Uploader.getStatus() == Status.REGISTERED);
				}
			});
			uploadDataPanel.add(uploadCheckbox, new CellConstraints(1, 1, 6, 1));
		}
		return uploadDataPanel;
	}

	// The wait cursor covers only the status computation; labels and buttons are refreshed
	// afterwards.
	private void updateUploadStatus() {
		GuiUtil.startWaitCursor(this);
		Uploader.computeStatus(false);
		GuiUtil.stopWaitCursor(this);
		uploadStatus.setText(Uploader.getStatusString());
		uploadStatus.setIcon(Uploader.getStatusIcon());
		registerButton.setEnabled(getSettings().registerAndUploadData
				&& (Uploader.getStatus() == Status.NOT_REGISTERED || Uploader.getStatus() == Status.REGISTERED));
		registerButton.setText(Uploader.getStatus() == Status.REGISTERED ? Resource
				.getString("OptionsDialog.changeRegistration") : Resource.getString("OptionsDialog.register"));
		uploadButton.setEnabled(getSettings().registerAndUploadData && Uploader.getStatus() == Status.REGISTERED);
	}

	private SystemSettings getSettings() {
		return SystemSettings.getCurrent();
	}

	// Saves the threshold to the profile and the processor (if any) and relabels it. With
	// updateFilter set, every selected filter is released.
	protected void thresholdChanged(boolean updateFilter) {
		getSettings().getCurrentProfile().setAlignmentThresholdInPercent(threshold.getValue());
		if (getSettings().getProcessor() != null) {
			getSettings().getProcessor().setThresholdInPercent(threshold.getValue());
		}
		lblTreshold.setText(Resource.getString("OptionsDialog.thresholdValue", threshold.getValue() + "%"));
		if (updateFilter) {
			Capture.getInstance().getSelectedFilters();
			for (IFilter filter : Capture.getInstance().getSelectedFilters()) {
				filter.release();
			}
		}
	}

	// The RAM buffer is only touched when ramBufferChanged was set, and the flag is reset so the
	// next close skips it.
	private void closeDialog() {
		if (ramBufferChanged) {
			if (SETTINGS.useRAMBuffer()) {
				allocateRAMBuffer(false);
			} else {
				BufferedWorker.freeBuffer();
				System.gc();
			}
			ramBufferChanged = false;
		}
		// The autoguider timer is updated only if one exists; otherwise useAutoguider is cleared
		// so the flag never stays on without an autoguider.
		if (SETTINGS.useAutoguider && SETTINGS.autoguider != null)
			SETTINGS.autoguider.updateTimer();
		if (SETTINGS.useAutoguider && SETTINGS.autoguider == null)
			SETTINGS.useAutoguider = false;
		// Likewise, the filter wheel flag is cleared when no wheel is connected.
		if (SETTINGS.useFilterWheel && FilterWheelHelper.getWheel() == null)
			SETTINGS.useFilterWheel = false;
		// Bounds are saved under KEY_BOUNDS_SETTINGS while the dialog is still shown.
		SETTINGS.setBounds(KEY_BOUNDS_SETTINGS, getBounds());
		setVisible(false);
		System.gc();
		// Runs after the buffer was freed or reallocated and a collection was requested, so the
		// data panel reads memory after the change.
		owner.getDataPanel().updateRAM();
		owner.optionsChanged();
		dispose();
	}

	public static void initInstance(FireCapture fireCapture) {
		INSTANCE = new OptionsDialog(fireCapture);
	}

	public JTextArea getDiskTestArea() {
		return diskTestArea;
	}

	// Rebuilds the tree in SettingsCategory order, dropping settings without search hits and
	// categories left empty.
	private void updateTreeContent() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		root.removeAllChildren();
		boolean search = StringUtil.notEmpty(searchField.getText());
		for (SettingsCategory c : SettingsCategory.values()) {
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(c);
			for (Settings s : c.getSettings()) {
				// During a search, every setting must have an entry in searchMap, or get(s)
				// returns null and this throws.
				if (search && searchMap.get(s).isEmpty())
					continue;
				child.add(new DefaultMutableTreeNode(s));
			}
			if (child.getChildCount() > 0)
				root.add(child);
		}
		((DefaultTreeModel) tree.getModel()).reload();
		// getRowCount is read on each pass, and expanding a row adds rows below it, so nested
		// levels are expanded as well.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}
}
