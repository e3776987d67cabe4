/*
 * Builds and drives a multi-step settings wizard window that edits the shared SystemSettings
 * instance in place as the user changes each control. Each wizard step is a Type constant, and its
 * panel sits in one shared content cell; updateSelection hides every panel, shows the one for the
 * chosen step, and updates the header text, icon, title and navigation buttons. The step order
 * comes from the enum's declaration order through next() and previous(). The first screen either
 * copies settings from an existing folder and relaunches the program, or starts the step sequence.
 * Closing goes through the overridden dispose, which either exits the JVM when there is no owner
 * window or hands control back to the main window.
 */
package de.lanlenix.firecapture.gui.wizard;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.BufferedWorker;
import de.lanlenix.firecapture.capture.DataConverter;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.gui.WaitDialog;
import de.lanlenix.firecapture.gui.widgets.ActionListCellRenderer;
import de.lanlenix.firecapture.gui.widgets.FilterListCellRenderer;
import de.lanlenix.firecapture.gui.widgets.ImageButton;
import de.lanlenix.firecapture.gui.widgets.PlanetTypeListCellRenderer;
import de.lanlenix.firecapture.gui.widgets.ProfileListCellRenderer;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Ephemerides;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is a Wizard GUI that guides the user through the most important settings
 */

public class SettingsWizardUI extends JFrame {

	/**
	 * Shared settings instance that every listener below writes into directly. This class saves it
	 * to disk only in dispose, and only when the wizard runs without an owner window.
	 */
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

	private JLabel headerTitle = new JLabel();
	private JLabel headerIcon = new JLabel(Images.FIRECAPTURE_BIG);
	private JTextArea headerText = new JTextArea();
	/**
	 * The navigation buttons are fields rather than locals because updateSelection changes their
	 * visibility, enabled state, font and text on every step change.
	 */
	private JButton prevButton = new JButton(Resource.getString("SettingsWizard.back"));
	private JButton nextButton = new JButton(Resource.getString("SettingsWizard.next"));
	private JButton cancelButton = new JButton(Resource.getString("SettingsWizard.cancel"));

	/**
	 * List of all panels that are toggled depending on the selected type
	 */
	private LinkedHashMap<Type, JPanel> panelsMap = new LinkedHashMap<>();

	/**
	 * The step currently shown. The constructor immediately replaces this initial value by calling
	 * updateSelection(Type.START).
	 */
	private Type type = Type.WELCOME;
	/**
	 * Set by the heap size spinner; dispose reads it to ask for a restart and close the main
	 * window.
	 */
	private boolean restart = false;

	/**
	 * True while the current step has no successor, so the Next button acts as Finish and closes
	 * the wizard.
	 */
	private boolean finished = false;

	/**
	 * Null when the wizard is launched from main; dispose and the RAM buffer listener branch on
	 * this.
	 */
	private FireCapture owner;

	/**
	 * Create the frame.
	 */
	public SettingsWizardUI(final FireCapture owner) {
		this.owner = owner;
		// The window's close button does nothing by itself; the listener below routes it through
		// dispose so the save/exit or return-to-owner logic runs the same way as Cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		setIconImage(Images.FIRECAPTURE.getImage());
		setSize(new Dimension(800, 600));
		setLocationRelativeTo(null);
		getContentPane().setBackground(GuiUtil.getBackgroundColor());

		// Column 1 holds the logo and column 2 the content. Rows are: header, a 10dlu gap, the
		// growing step panel, and the 50dlu button bar.
		getContentPane().setLayout(
				new FormLayout(new ColumnSpec[] {
						ColumnSpec.decode("fill:90px"),
						ColumnSpec.decode("fill:pref:grow(1.0)"), },
						new RowSpec[] { FormFactory.DEFAULT_ROWSPEC,
								RowSpec.decode("10dlu"),
								RowSpec.decode("fill:default:grow(1.0)"),
								RowSpec.decode("fill:50dlu") }));

		// ---------------------------------
		// Create Buttons
		// ---------------------------------

		// -- Previous Button --------

		prevButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// On the first step previous() returns null, which updateSelection ignores; the
				// Back button is also disabled there.
				updateSelection(type.previous());
			}
		});

		// -- Next Button --------

		nextButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// After dispose the call below still runs, but next() of the last step is null, so
				// updateSelection returns without changing anything.
				if (finished) {
					dispose();
				}

				updateSelection(type.next());
			}
		});

		// -- Cancel Button --------

		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		// ---------------------------------
		// Headers
		// ---------------------------------
		headerTitle.setText(Resource.getString("SettingsWizard.welcome"));

		headerTitle.setFont(headerTitle.getFont().deriveFont(25f));

		headerText.setPreferredSize(new Dimension(500, 50));
		headerText.setEditable(false);
		headerText.setLineWrap(true);
		headerText.setWrapStyleWord(true);
		headerText.setFocusable(false);
		headerText.setRequestFocusEnabled(false);
		headerText.setHighlighter(null);
		headerText.setBackground(GuiUtil.getBackgroundColor());
		headerText.setRows(3);
		headerText.setFont(new Font("System", Font.PLAIN, 14));
		headerText.setText(Resource.getString("SettingsWizard.welcomeText"));

		// The logo spans rows 1 to 3 of the first column, beside both the header and the step
		// panel.
		getContentPane().add(
				new ImageButton(Images.createImage("FC_logo_cross.png")
						.getImage()),
				new CellConstraints(1, 1, 1, 3, CellConstraints.FILL,
						CellConstraints.FILL));

		getContentPane().add(createHeaderPanel(),
				new CellConstraints(2, 1));

		getContentPane().add(createButtonPanel(), new CellConstraints(2, 4));

		// ---------------------------------
		// Panels
		// ---------------------------------

		initPanels();

		// The constructor ends on the START choice screen, where the Back and Next buttons are
		// hidden until the user picks the wizard path.
		updateSelection(Type.START);
	}

	/**
	 * Updates the panel to display the one corresponding to the given Type
	 */
	private void updateSelection(Type pType) {

		// Null comes from next() on the last step or previous() on the first, and leaves the
		// current panel shown.
		if (pType == null) {
			return;
		}

		// Hide all Panels
		for (JPanel p : panelsMap.values()) {
			p.setVisible(false);
		}

		// Show the panel of the selected type
		JPanel current = panelsMap.get(pType);
		// initPanels registers a panel for every Type constant, so this lookup finds a panel for
		// any non-null step.
		current.setVisible(true);
		headerIcon.setIcon(pType.icon);
		headerTitle.setText(pType.title);
		headerText.setText(pType.text);
		type = pType;

		// The START screen is not counted as a step. For GENERAL (ordinal 2) among 9 constants the
		// title ends in "2/8".
		if (pType == Type.START) {
			setTitle("FireCapture Settings Wizard   ");

		} else {
			setTitle("FireCapture Settings Wizard   " + String.valueOf(type.ordinal()) + "/"
					+ (Type.values().length - 1));
		}

		// Back is greyed out when there is no earlier step; on START both navigation buttons are
		// hidden entirely.
		prevButton.setEnabled(pType.previous() != null);
		prevButton.setVisible(pType != Type.START);
		nextButton.setVisible(pType != Type.START);
		// The last step shows a bold Finish label instead of Next, and finished is set to match so
		// the next click closes the wizard.
		nextButton.setFont(nextButton.getFont().deriveFont(pType.next() != null ? Font.PLAIN : Font.BOLD));
		nextButton.setText(pType.next() != null ? Resource.getString("SettingsWizard.next") : Resource.getString("SettingsWizard.finish"));

		finished = pType.next() == null;
	}

	private void initPanels() {

		// Every Type gets exactly one panel here; WELCOME only shows header text, so its panel is
		// an empty styled panel with no layout.
		panelsMap.put(Type.START, createWelcomePanel());
		panelsMap.put(Type.WELCOME, createPanel(null));
		panelsMap.put(Type.GENERAL, createGeneralPanel());
		panelsMap.put(Type.CAPTURE, createCapturePanel());
		panelsMap.put(Type.PROFILES, createListPanel(Type.PROFILES));
		panelsMap.put(Type.FILTER, createFilterPanel());
		panelsMap.put(Type.H_TOOLBAR, createListPanel(Type.H_TOOLBAR));
		panelsMap.put(Type.V_TOOLBAR, createListPanel(Type.V_TOOLBAR));
		// The tutorials page reuses the panel owned by the OptionsDialog singleton rather than
		// building its own.
		panelsMap.put(Type.TUTORIALS, OptionsDialog.getInstance()
				.getTutorialsPanel());

		// All step panels occupy the same cell (2,3) and start hidden; only the visibility set in
		// updateSelection decides which one is seen.
		for (JPanel p : panelsMap.values()) {
			p.setVisible(false);
			getContentPane().add(p, new CellConstraints(2, 3));
		}
	}

	// ----------------------------------------------------------------------
	// Tabs
	// ----------------------------------------------------------------------
	/**
	 * Create the Filters Tab Panel
	 */
	public JPanel createFilterPanel() {

		// Wraps the filter list panel taken from the OptionsDialog singleton, so filter edits here
		// go through that dialog's own handling.
		JPanel filterPanel = createPanel(GuiUtil.createGrowingFormLayout());

		filterPanel.add(OptionsDialog.getInstance().getFilterListPanel(),
				new CellConstraints(1, 1));

		return filterPanel;
	}

	public JPanel createGeneralPanel() {

		// The 7 by 17 grid comes from GuiUtil. Column 1 is narrowed to an indent, column 13
		// absorbs extra width, and rows 4 and 10 get fixed heights.
		FormLayout layout = GuiUtil.createFormLayout(7, 17);
		layout.setColumnSpec(1, ColumnSpec.decode("10dlu"));
		layout.setColumnSpec(13, ColumnSpec.decode("fill:default:grow(1.0)"));
		layout.setRowSpec(4, RowSpec.decode("20dlu"));
		layout.setRowSpec(10, RowSpec.decode("20px"));

		final JPanel generalPanel = createPanel(layout);

		// Field controls span 12 columns starting at column 3, and section headers span 14 columns
		// starting at column 1, so fields appear indented under their headers.
		int gridWidth = 12;

		// Each entry advances row by two, leaving the row between entries as spacing.
		int row = 1;

		// ---- Section: Common -------------------------------------------------

		JLabel lblCommon = new JLabel(Settings.General.toString());
		lblCommon.setName(Settings.General.toString());
		lblCommon.setIcon(Settings.General.getIcon());
		lblCommon.setFont(lblCommon.getFont().deriveFont(Font.BOLD | Font.ITALIC));

		generalPanel.add(lblCommon, new CellConstraints(1, row, 14, 1));
		row += 2;

		// The checkbox starts from the stored flag and writes the flag back immediately on each
		// click; nothing is deferred until Finish.
		final JCheckBox chckbxUseUserHome = new JCheckBox(Resource.getString("OptionsDialog.useUserHome"));
		chckbxUseUserHome.setName(chckbxUseUserHome.getText());
		chckbxUseUserHome.setToolTipText(Resource.getString("OptionsDialog.useUserHomeTooltip"));
		chckbxUseUserHome.setSelected(SETTINGS.useUserHome);
		chckbxUseUserHome.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final boolean isSelected = chckbxUseUserHome.isSelected();
				SETTINGS.useUserHome = isSelected;
			}
		});
		generalPanel.add(chckbxUseUserHome, new CellConstraints(3, row, gridWidth, 1));
		row += 2;

		// ---- Section: performance stuff -------------------------------------------------

		JLabel lblPerformance = new JLabel(Settings.Performance.toString());
		lblPerformance.setName(lblPerformance.getText());
		lblPerformance.setIcon(Settings.Performance.getIcon());
		lblPerformance.setFont(lblPerformance.getFont().deriveFont(Font.BOLD | Font.ITALIC));
		generalPanel.add(lblPerformance, new CellConstraints(1, row, 14, 1));
		row += 2;

		JLabel lblMB2 = new JLabel(Resource.getString("OptionsDialog.mb"));
		lblMB2.setName(lblMB2.getText());
		lblMB2.setVerticalAlignment(SwingConstants.BOTTOM);
		// at most three quarters of the physical memory, in steps of 128 MB
		int maxHeap = (int) (128 * (Math.round(SystemInfo.getPhysicalMemoryInMB() * .75) / 128f));
		// A non-positive computed limit falls back to 1024 MB, so the spinner range below always
		// has a positive upper bound.
		if (maxHeap <= 0) {
			maxHeap = 1024;
		}

		// The stored heap size is kept only if it is set and not above the limit. For example,
		// with 8192 MB physical memory the limit is 6144, so a stored 8192 is replaced by 1024.
		int heap = SETTINGS.heapsize != null
				&& SETTINGS.heapsize <= maxHeap ? SETTINGS.heapsize
				: 1024;

		SpinnerNumberModel heapsizeModel;
		// If building the model with the computed bounds fails, the spinner falls back to a fixed
		// 256 to 16384 MB range that starts at 1024.
		try {
			heapsizeModel = GuiUtil.createSpinnerModel(heap, 256, maxHeap, 256);
		} catch (Throwable t) {
			heapsizeModel = GuiUtil.createSpinnerModel(1024, 256, 16384, 256);
		}

		final JSpinner heapsizeSpinner = new JSpinner(heapsizeModel);
		heapsizeSpinner.setName("heapsizeSpinner");
		// Heap size can only be edited on a 64-bit system; on a 32-bit system the label below also
		// gets a warning icon and tooltip.
		heapsizeSpinner.setEnabled(SystemInfo.is64Bit());
		heapsizeModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				final Integer value = (Integer) heapsizeSpinner.getModel()
						.getValue();
				// Any heap change stores the value and flags a restart, which dispose acts on when
				// the wizard closes.
				heapsizeSpinner.setValue(value);
				SETTINGS.heapsize = value;
				restart = true;
			}
		});

		JLabel heapsizeLbl = new JLabel(Resource.getString("OptionsDialog.userDefinedHeapsize"));
		heapsizeLbl.setEnabled(SystemInfo.is64Bit());
		if (!SystemInfo.is64Bit()) {
			heapsizeLbl.setIcon(Images.WARNING);
			heapsizeLbl.setToolTipText("Not available on 32bit system !");
		}
		generalPanel.add(heapsizeLbl, new CellConstraints(3, row));
		generalPanel.add(lblMB2, new CellConstraints(7, row));
		generalPanel.add(heapsizeSpinner, new CellConstraints(5, row));
		row += 2;

		final JCheckBox ramBufferBox = new JCheckBox(Resource.getString("OptionsDialog.useRamBuffer"));
		ramBufferBox.setName("ramBufferBox");
		ramBufferBox.setSelected(SETTINGS.useRAMBuffer());
		ramBufferBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {

				// The new state is stored first, and the branch below reads it back from SETTINGS
				// rather than from the checkbox.
				SETTINGS.setUseRAMBuffer(ramBufferBox.isSelected());

				if (SETTINGS.useRAMBuffer()) {
					// Turning the buffer on allocates it through a wait dialog. Without an owner
					// window, a null data panel is passed.
					WaitDialog.allocateRAMBuffer(SettingsWizardUI.this,
							owner == null ? null : owner.getDataPanel(), true);
				} else {
					// Turning the buffer off frees it and requests a garbage collection so the
					// memory can be reclaimed.
					BufferedWorker.freeBuffer();
					System.gc();
				}
				// There may be no main window, or it may not have a data panel yet.
				if (owner != null && owner.getDataPanel() != null) {
					owner.getDataPanel().ramBufferChanged();
				}
			}
		});
		generalPanel.add(ramBufferBox, new CellConstraints(3, row));
		row += 2;

		// The hint text is filled with half of the physical memory in MB, for example 8192 MB
		// gives "4096".
		final JLabel infoLabel = new JLabel(Resource.getString("OptionsDialog.ramBufferInfo",
						String.valueOf(SystemInfo.getPhysicalMemoryInMB() / 2)));

		infoLabel.setIcon(Images.INFO_SMALL);
		infoLabel.setFont(infoLabel.getFont().deriveFont(Font.ITALIC));
		infoLabel.setName("infoLabel");
		generalPanel.add(infoLabel, new CellConstraints(3, row, gridWidth, 1));

		return generalPanel;
	}

	// ----------------------------------------------------------------------
	// Default Locations
	// ----------------------------------------------------------------------

	private JPanel createCapturePanel() {

		// Column 1 holds the path field at 200dlu and column 3 the browse button, and the widgets
		// sit on odd rows 1 to 11.
		FormLayout layout = GuiUtil.createFormLayout(3, 7);
		layout.setColumnSpec(1, ColumnSpec.decode("200dlu"));
		layout.setColumnSpec(3, ColumnSpec.decode("20dlu"));
		layout.setColumnSpec(5, ColumnSpec.decode("fill:pref:grow(1.0)"));
		layout.setRowSpec(4, RowSpec.decode("10px"));
		layout.setRowSpec(10, RowSpec.decode("30px"));

		JPanel dataPanel = createPanel(layout);

		final JLabel lblDefaultCaptureBase = new JLabel(Resource.getString("OptionsDialog.captureRoot"));
		dataPanel.add(lblDefaultCaptureBase, new CellConstraints(1, 1, 6, 1));

		// Shows a sample file name built from the current settings; it is recomputed after each
		// setting on this page that changes naming.
		final JLabel lblCurrentFilename =
				new JLabel(Resource.getString("OptionsDialog.currentFilename") + ": "
						+ DataConverter.getCurrentFilename());
		lblCurrentFilename.setFont(lblCurrentFilename.getFont().deriveFont(
				Font.ITALIC));

		final JTextField captureRootTextField = new JTextField(
				SETTINGS.getCaptureRootDir());
		// Read-only so the capture root can only be changed through the directory chooser button.
		captureRootTextField.setEditable(false);

		dataPanel.add(captureRootTextField, new CellConstraints(1, 3));
		captureRootTextField.setColumns(10);

		final JButton btnDefaultCaptureBase = new JButton(
				"...");
		dataPanel.add(btnDefaultCaptureBase, new CellConstraints(3, 3,
				CellConstraints.FILL, CellConstraints.FILL));

		btnDefaultCaptureBase.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

				// The chooser opens at the current capture root and accepts directories only.
				JFileChooser d = new JFileChooser(
						SETTINGS
								.getCaptureRootDir());
				d.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				d.setCurrentDirectory(new File(SETTINGS.getCaptureRootDir()));
				int result = d.showOpenDialog(SettingsWizardUI.this);

				// A cancelled chooser or a null selection leaves the settings unchanged.
				if (result == JFileChooser.APPROVE_OPTION && d.getSelectedFile() != null) {
					final String dir = d.getSelectedFile().getAbsolutePath();
					SETTINGS.setCaptureRootDir(dir);
					captureRootTextField.setText(dir);

					// Recomputed only after the new root is stored, so the sample name reflects
					// the chosen directory.
					lblCurrentFilename.setText(Resource
							.getString("OptionsDialog.currentFilename")
							+ ": "
							+ DataConverter.getCurrentFilename());
				}
			}
		});

		final JCheckBox chckbxSubDirs =
				new JCheckBox(Resource.getString("OptionsDialog.autoCreateFolder"));
		chckbxSubDirs
				.setToolTipText(Resource.getString("OptionsDialog.autoCreateFolderTip"));
		chckbxSubDirs.setSelected(SETTINGS.autoDir);
		chckbxSubDirs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Stores the flag before recomputing the sample name below, so the preview is
				// built after the change.
				SETTINGS.autoDir = chckbxSubDirs.isSelected();

				// update current filename label

				lblCurrentFilename.setText(Resource
						.getString("OptionsDialog.currentFilename")
						+ ": "
						+ DataConverter.getCurrentFilename());
			}
		});

		dataPanel.add(chckbxSubDirs,
				new CellConstraints(1, 5, 6, 1));

		final JCheckBox chkbxWInJUPOS = new JCheckBox(Resource.getString("OptionsDialog.winjuposNaming"));
		chkbxWInJUPOS.setToolTipText(
				Resource.getString("OptionsDialog.useWinjuposNamingTip"));

		dataPanel.add(chkbxWInJUPOS, new CellConstraints(1, 7, 6, 1));

		chkbxWInJUPOS.setSelected(SETTINGS.winJUPOSNaming);
		chkbxWInJUPOS.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Same order as the subfolder option: store the flag, then rebuild the sample file
				// name.
				SETTINGS.winJUPOSNaming = chkbxWInJUPOS.isSelected();

				// update current filename label

				lblCurrentFilename.setText(Resource
						.getString("OptionsDialog.currentFilename")
						+ ": "
						+ DataConverter.getCurrentFilename());
			}
		});

		// Session logging has no effect on the file name, so this listener only stores the flag.
		final JCheckBox chkbxLog = new JCheckBox(Resource.getString("OptionsDialog.writeSessionLog"));
		chkbxLog.setSelected(SETTINGS.logSession);
		chkbxLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				SETTINGS.logSession = chkbxLog.isSelected();
			}
		});
		dataPanel.add(chkbxLog, new CellConstraints(1, 9, 6, 1));

		dataPanel.add(lblCurrentFilename, new CellConstraints(1, 11, 6, 1));
		return dataPanel;
	}

	/**
	 * Builds a two-list transfer page: the left list offers candidates, the right list holds the
	 * current configuration, and the arrow buttons between them move entries through
	 * performListSelections.
	 */
	private JPanel createListPanel(final Type type) {

		JPanel p = createPanel(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("fill:pref:grow(0.5)"),
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("50px"),
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("fill:pref:grow(0.5)"), },
				new RowSpec[] {
						RowSpec.decode("fill:default:grow(0.5)"),
						FormFactory.DEFAULT_ROWSPEC,
						RowSpec.decode("10px"),
						FormFactory.DEFAULT_ROWSPEC, RowSpec.decode("fill:default:grow(0.5)"),

				}));

		JScrollPane leftListPane = createList(type, true);
		JScrollPane rightListPane = createList(type, false);
		// createList always wraps a JList as the scroll pane's view, so these casts recover the
		// lists for the listeners.
		final JList leftList = (JList) leftListPane.getViewport().getView();
		final JList rightList = (JList) rightListPane.getViewport().getView();

		final JButton rightButton = new JButton(
				Images.createImage("arrow_green_right.png"));
		// Each arrow starts enabled only if its source list already has a selection; the selection
		// listeners below keep this in step.
		rightButton.setEnabled(!leftList.getSelectedValuesList().isEmpty());
		final JButton leftButton = new JButton(
				Images.createImage("arrow_green_left.png"));
		leftButton.setEnabled(!rightList.getSelectedValuesList().isEmpty());
		rightButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The right arrow adds the left list's selection to the configuration; the left
				// arrow passes add=false to remove the right list's selection.
				performListSelections(type, leftList, rightList, true);
			}
		});
		leftButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				performListSelections(type, leftList, rightList, false);
			}
		});

		// Enables the add arrow whenever the left list has at least one selected entry.
		leftList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(final ListSelectionEvent e) {
				rightButton.setEnabled(!leftList.getSelectedValuesList()
						.isEmpty());
			}
		});
		rightList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(final ListSelectionEvent e) {
				leftButton.setEnabled(!rightList.getSelectedValuesList()
						.isEmpty());
			}
		});

		// Both lists span all five rows, so the two buttons sit between them in rows 2 and 4,
		// separated by the 10px gap row.
		p.add(leftListPane, new CellConstraints(1, 1, 1, 5));
		p.add(rightButton, new CellConstraints(3, 2));
		p.add(leftButton, new CellConstraints(3, 4));
		p.add(rightListPane, new CellConstraints(5, 1, 1, 5));

		return p;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void performListSelections(Type type, JList leftList, JList rightList, boolean add) {

		// For profiles, adding means creating a new capture profile for the selected planet type,
		// and removing deletes the selected profile.
		if (type == Type.PROFILES) {
			if (add && !leftList.getSelectedValuesList().isEmpty()) {
				// Profile lists use single selection, so the first selected value is the only one.
				Ephemerides.PlanetType planetType = (Ephemerides.PlanetType) leftList.getSelectedValuesList().iterator().next();
				String name = JOptionPane.showInputDialog(this, Resource.getString("OptionsDialog.insertProfileName"));
				// The typed name is cleaned of disallowed characters before the checks below. An
				// empty result or a name that already exists adds nothing.
				name = FileUtil.replaceUglyChars(name);
				if (StringUtil.notEmpty(name)
						&& !CaptureProfile
								.getAvailableProfileNames().contains(name)) {
					// The cleaned name serves as both the full and short profile name; the profile
					// is shown in the right list and registered through OptionsDialog.
					CaptureProfile profile = new CaptureProfile();
					profile.setName(name);
					profile.setShortName(name);
					profile.setPlanet(planetType);
					((DefaultListModel) rightList.getModel())
							.addElement(profile);
					OptionsDialog.getInstance().addProfile(profile);
				}
			} else {
				if (!add && !rightList.getSelectedValuesList().isEmpty()) {
					CaptureProfile profile = (CaptureProfile) rightList.getSelectedValuesList().iterator().next();
					((DefaultListModel) rightList.getModel()).removeElement(profile);
					OptionsDialog.getInstance().removeProfile(profile);
				}
			}
		}

		// For both toolbars the same logic applies; the boolean passed to OptionsDialog selects
		// the vertical toolbar when true.
		if (type == Type.H_TOOLBAR || type == Type.V_TOOLBAR) {
			if (add) {
				Collection<Action> actions = new ArrayList<>();
				for (Action action : (List<Action>) leftList.getSelectedValuesList()) {
					// Only actions that are currently unused on the toolbars are added, so
					// selecting an action already on a toolbar adds nothing for it.
					if (Action.getUnusedToolbarActions().contains(action)) {
						actions.add(action);
					}
				}
				if (!actions.isEmpty()) {
					((DefaultListModel) rightList.getModel()).addAll(actions);
					OptionsDialog.getInstance().addToolbarActions(null, actions, type == Type.V_TOOLBAR);
					// Selects and scrolls to the first added action so the user sees where the new
					// entries landed.
					rightList.setSelectedValue(actions.iterator().next(), true);
				}
			} else {
				// Removes every selected action, one at a time, from both the list model and the
				// toolbar configuration.
				Collection<Action> actions = rightList.getSelectedValuesList();
				for (Action action : actions) {
					((DefaultListModel) rightList.getModel()).removeElement(action);
					OptionsDialog.getInstance().removeToolbarAction(action, type == Type.V_TOOLBAR);
				}
			}
		}
	}

	/**
	 * Chooses the entries and renderer from the step type: the left side gets the available
	 * candidates, and the right side gets what the settings currently hold.
	 */
	private JScrollPane createList(Type type, boolean leftList) {

		Object[] items = null;

		ListCellRenderer renderer = null;

		if (type == Type.FILTER) {
			items = leftList ? Filter.getAvailableFilters().toArray()
					: SETTINGS.getFilters().toArray();
			renderer = new FilterListCellRenderer();
		} else if (type == Type.PROFILES) {
			items = leftList ? Ephemerides.PlanetType.values() : SystemSettings
					.getCurrent().getCaptureProfiles().toArray();
			renderer = leftList ? new PlanetTypeListCellRenderer()
					: new ProfileListCellRenderer();
		} else if (type == Type.H_TOOLBAR) {
			items = leftList ? Action.getToolbarActions().toArray()
					: SETTINGS.getHorizontalToolbarActions().toArray();
			renderer = new ActionListCellRenderer();
		} else if (type == Type.V_TOOLBAR) {
			items = leftList ? Action.getToolbarActions().toArray()
					: SETTINGS.getVerticalToolbarActions().toArray();
			renderer = new ActionListCellRenderer();
		}
		// The model is a DefaultListModel because performListSelections casts to it to add and
		// remove entries.
		final DefaultListModel model = new DefaultListModel<>();
		model.addAll(Arrays.asList(items));

		JList list = new JList<>(model);
		// Profiles allow one selection because creating or removing a profile handles a single
		// entry; the toolbar lists allow multiple selections.
		list.setSelectionMode(type == Type.PROFILES ? ListSelectionModel.SINGLE_SELECTION
				: ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setCellRenderer(renderer);

		return new JScrollPane(list);
	}

	/**
	 * Builds the START screen with two large centred buttons: one imports settings from an
	 * existing program folder, the other enters the step sequence.
	 */
	private JPanel createWelcomePanel() {

		JPanel welcomePanel = createPanel(new FormLayout(
				new ColumnSpec[] {
						ColumnSpec.decode("fill:pref:grow(0.5)"),
						ColumnSpec.decode("250dlu"),
						ColumnSpec.decode("fill:pref:grow(0.5)"), },
				new RowSpec[] {
						RowSpec.decode("fill:pref:grow(0.5)"),
						RowSpec.decode("70dlu"),
						RowSpec.decode("10dlu"),
						RowSpec.decode("70dlu"),
						RowSpec.decode("fill:pref:grow(0.5)"), }));

		final JButton loadSettings =
				new JButton(Resource.getString("SettingsWizard.loadSettings"), Images.createImage("loadSettings.png"));
		loadSettings.setIconTextGap(30);
		loadSettings.setFont(loadSettings.getFont().deriveFont(14.0f));
		loadSettings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

				final JFileChooser d = new JFileChooser();
				d.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				d.setDialogTitle(Resource.getString("SettingsWizard.loadSettingsTitle"));
				// A cancelled chooser does nothing.
				if (d.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION)
					return;
				final File fcFolder = d.getSelectedFile();

				if (fcFolder != null && fcFolder.isDirectory()) {
					// The folder is accepted only if it directly contains a file named
					// FireCapture.ini; otherwise the user is asked to pick a different folder.
					if (Stream.of(fcFolder.listFiles()).filter(f -> f.getName().equals("FireCapture.ini")).findFirst().isPresent()) { // File exists
						copySettingsAndRestart(fcFolder);
					} else {
						GuiUtil.showInformation(Resource.getString("SettingsWizard.selectFolder"));
					}
				} else if (fcFolder != null) {
					// A selection that is not a directory gets the same prompt.
					GuiUtil.showInformation(Resource.getString("SettingsWizard.selectFolder"));
				}
			}
		});

		final JButton wizzard =
				new JButton(Resource.getString("SettingsWizard.openWizard"), Images.createImage("compass.png"));
		wizzard.setFont(wizzard.getFont().deriveFont(14.0f));
		wizzard.setIconTextGap(30);
		wizzard.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				updateSelection(Type.WELCOME);
			}
		});

		welcomePanel.add(loadSettings,
				new CellConstraints(2, 2,
						CellConstraints.FILL, CellConstraints.FILL));
		welcomePanel.add(wizzard,
				new CellConstraints(2, 4,
						CellConstraints.FILL, CellConstraints.FILL));

		// Dropping onto the load button offers a second way to import: exactly one dropped
		// directory that contains FireCapture.ini leads to the copy and relaunch.
		loadSettings.setDropTarget(new DropTarget() {
			@Override
			public synchronized void drop(DropTargetDropEvent evt) {
				try {
					evt.acceptDrop(DnDConstants.ACTION_COPY);
					@SuppressWarnings("unchecked")
					List<File> droppedFiles = (List<File>) evt.getTransferable()
							.getTransferData(DataFlavor.javaFileListFlavor);
					// Several dropped items, or a single item that is not a directory, are
					// rejected with a hint to drag a folder.
					if (droppedFiles.size() != 1 || !droppedFiles.get(0).isDirectory()) {
						GuiUtil.showInformation(Resource.getString("SettingsWizard.dragDropFolder"));
					} else {
						File fcFolder = droppedFiles.get(0);
						if (Stream.of(fcFolder.listFiles()).filter(f -> f.getName().equals("FireCapture.ini")).findFirst().isPresent()) { // File exists
							copySettingsAndRestart(fcFolder);
						} else {
							GuiUtil.showInformation(Resource.getString("SettingsWizard.dragDropFolder"));
						}
					}
				} catch (Exception ex) {
					// Any failure while reading the dropped data marks the drop as failed and
					// shows the same hint.
					evt.dropComplete(false);
					GuiUtil.showInformation(Resource.getString("SettingsWizard.dragDropFolder"));
				}
			}
		});

		return welcomePanel;
	}
	/**
	 * Creates the Panel with the Wizard title
	 */
	private JPanel createHeaderPanel() {

		// The title sits at the top left with the description under it, and the step icon spans
		// all three rows on the right after a 15dlu gap.
		JPanel headerPanel = createPanel(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("fill:pref:grow(1.0)"),
				ColumnSpec.decode("15dlu"), FormFactory.DEFAULT_COLSPEC },
				new RowSpec[] { FormFactory.DEFAULT_ROWSPEC,
						RowSpec.decode("0px"),
						RowSpec.decode("50dlu") }));
		headerPanel.add(headerTitle, new CellConstraints(1, 1));
		headerPanel.add(headerIcon, new CellConstraints(3, 1, 1, 3));
		headerPanel.add(headerText, new CellConstraints(1, 3));

		return headerPanel;
	}

	/**
	 * Creates a panel with the 3 buttons (Back, Next, Cancel)
	 */
	private JPanel createButtonPanel() {

		// Back and Next share the left columns, and a 30dlu spacer separates them from Cancel.
		JPanel buttonPanel = createPanel(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("fill:pref:grow(0.3)"),
				ColumnSpec.decode("fill:pref:grow(0.3)"),
				ColumnSpec.decode("30dlu"),
				ColumnSpec.decode("fill:default:grow(0.3)") },
				new RowSpec[] { RowSpec.decode("fill:default:grow(1.0)") }));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		buttonPanel.add(prevButton, new CellConstraints(1, 1));
		buttonPanel.add(nextButton, new CellConstraints(2, 1));
		buttonPanel.add(cancelButton, new CellConstraints(4, 1));

		return buttonPanel;
	}

	/**
	 * Creates a new JPanel with custom layout and settings.
	 */
	private JPanel createPanel(LayoutManager layout) {

		// Shared styling for every panel in the wizard: app background colour, with empty borders
		// on the sides and top.
		JPanel p = new JPanel();
		p.setBackground(GuiUtil.getBackgroundColor());
		p.setBorder(BorderFactory.createEmptyBorder(5, 15, 0, 15));
		p.setLayout(layout);

		return p;
	}

	/**
	 * The declaration order here is the step order of the wizard; next(), previous() and the step
	 * counter in the title all use ordinals.
	 */
	private enum Type {

		START(Resource.getString("SettingsWizard.welcome2"), Resource.getString("SettingsWizard.chooseOption"), Images.FIRECAPTURE_BIG), // Choose how to start
		WELCOME(Resource.getString("SettingsWizard.welcome"), Resource.getString("SettingsWizard.welcomeText2"), Images.FIRECAPTURE_BIG), // Welcome User Message
		GENERAL(Resource.getString("SettingsWizard.settings"), Resource.getString("SettingsWizard.settingsText"), Images.createImage("settings_big.png")), // General Settings
		CAPTURE("Capture", Resource.getString("SettingsWizard.captureText"), Images.createImage("capture_big.png")), // Capture Process
		PROFILES(Resource.getString("Settings.Profiles"), Resource.getString("SettingsWizard.profilesText"), Images.createImage("profile_big.png")), // Capture profiles
		FILTER(Resource.getString("Settings.Filters"), Resource.getString("SettingsWizard.filtersText"), Images.createImage("filter_rgb_48x48.png")), // Filters
		V_TOOLBAR("Vertical Toolbar", Resource.getString("SettingsWizard.vToolbarText"), Images.createImage("toolbar.png")), // toolbar button settings
		H_TOOLBAR("Horizontal Toolbar", Resource.getString("SettingsWizard.hToolbarText"), Images.createImage("toolbar.png")), // toolbar button settings
		TUTORIALS("Tutorials", Resource.getString("SettingsWizard.tutorialText"), Images.createImage("info_big2.png")); // show user some tutorials

		private String title;
		private String text;
		private ImageIcon icon;

		private Type(String title, String text, ImageIcon icon) {
			this.title = title;
			this.text = text;
			this.icon = icon;

		}

		/**
		 * Returns the next Type
		 */
		private Type next() {
			// Prevent invalid index at last element
			if (ordinal() > values().length - 1) {
				// Returns null for the last constant, TUTORIALS, which makes its step the
				// finishing one.
				return null;
			}
			return ordinal() + 1 < values().length ? values()[ordinal() + 1]
					: null;
		}

		/**
		 * Returns the previous Type
		 */
		private Type previous() {
			// START, the first constant, has no predecessor, so Back is disabled there.
			return ordinal() > 0 ? values()[ordinal() - 1] : null;
		}
	}
	@Override
	public void dispose() {
		// The frame is closed before the follow-up steps run, so the dialogs below appear without
		// the wizard window.
		super.dispose();
		// Started from main there is no main window to save the settings at its exit.
		if (owner == null) {
			// Without a main window nothing else will save the settings, so they are written here
			// and the JVM ends.
			SETTINGS.save();
			System.exit(0);
		}
		// Reached after a heap size change; the user is told to restart, and the main window is
		// closed.
		if (restart) {
			JOptionPane.showMessageDialog(null, "Please restart FC after the program has closed", "Restarting FC", JOptionPane.INFORMATION_MESSAGE);
			owner.dispose();
		}
		// Shows the main window again after the wizard closes. After owner.dispose() this is
		// reached only when the close was cancelled there, since a completed close exits the JVM.
		if (owner != null) {
			// Here owner is non-null, since the null case exits above.
			owner.show();
		}
	}

	/**
	 * Copies the settings from the chosen folder, tells the user where settings are stored, tries
	 * to relaunch the program, and then exits this JVM.
	 */
	private void copySettingsAndRestart(File fcFolder) {
		SETTINGS.copyFcSettings(fcFolder);
		// restart FC
		JOptionPane.showMessageDialog(SettingsWizardUI.this, "<html>FireCapture will now restart to reload your settings. Restart manually if it doesn't come up."
				+ "<br><br>Note that starting with v2.7 all settings will be stored in the user home dir which is:" +
				"<br><b><i>" + SystemSettings.getUserHome().toString() + "</b></i>" +
				"<br> <br>  </html>",
				"Info", JOptionPane.INFORMATION_MESSAGE);
		try {
			// The launcher is looked up in the current working directory: FireCapture.exe on
			// Windows, start.sh elsewhere.
			File srcDir = Path.of(new File("").getAbsolutePath()).toFile();
			ProcessBuilder builder =
					new ProcessBuilder(srcDir.toString() + File.separator + (SystemInfo.IS_OS_WINDOWS ? "FireCapture.exe" : "start.sh"));
			builder.directory(srcDir);
			Process p = builder.start();
			// wait up to 500 ms for the new process
			p.waitFor(500, TimeUnit.MILLISECONDS);
		} catch (Exception e1) {
		}
		// Exits even if the launch failed, since that failure is ignored; the message above tells
		// the user to restart by hand in that case.
		System.exit(0);
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Runs the wizard standalone on the Swing event thread with no owner window, so closing it
		// saves the settings and exits.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				GuiUtil.useNightMode(false);
				SettingsWizardUI inst = new SettingsWizardUI(null);
				inst.setVisible(true);
			}
		});
	}
}
