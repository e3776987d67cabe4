/*
 * Modal settings dialog. On the left sit a search field and a tree of setting categories. Each
 * tree leaf is mapped in panelMap to a panel built once by its getter, and all panels are stacked
 * in one grid cell with only the selected one visible. Nearly every widget writes straight into
 * the shared SystemSettings when it changes, then tells the owning main window, Capture or the
 * camera worker, so the change takes effect at once. A single static INSTANCE is created by
 * initInstance or getInstance. open() reloads values that may have changed elsewhere and shows the
 * dialog; closeDialog applies the deferred RAM buffer work, clears flags for devices that are not
 * connected, stores the window bounds and disposes it. Filter, wheel, focuser and rotator slots
 * share a chain rule: a slot is usable only if it or the slot before it holds a filter.
 */
package de.lanlenix.firecapture.gui;
import com.fazecast.jSerialComm.SerialPort;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.autoguider.ASCOMAutoguider;
import de.lanlenix.firecapture.autoguider.Autoguider;
import de.lanlenix.firecapture.autoguider.AutoguiderHelper;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.BufferedWorker;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.capture.DataConverter;
import de.lanlenix.firecapture.capture.RingBuffer;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Action.Command;
import de.lanlenix.firecapture.common.DisplayProperties;
import de.lanlenix.firecapture.common.FileProperties;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.HistoMode;
import de.lanlenix.firecapture.common.LogfileProperties;
import de.lanlenix.firecapture.common.PreviewRate;
import de.lanlenix.firecapture.common.ProcessorType;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.common.SettingsCategory;
import de.lanlenix.firecapture.common.Shortcut;
import de.lanlenix.firecapture.common.Shortcut.Key;
import de.lanlenix.firecapture.filterwheel.FilterWheel;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.focuser.FocuserHelper;
import de.lanlenix.firecapture.focuser.IFocuser;
import de.lanlenix.firecapture.gui.widgets.ActionListCellRenderer;
import de.lanlenix.firecapture.gui.widgets.AutoguiderComboBoxRenderer;
import de.lanlenix.firecapture.gui.widgets.CheckListListener;
import de.lanlenix.firecapture.gui.widgets.ComboBoxRenderer;
import de.lanlenix.firecapture.gui.widgets.FilterComboBoxRenderer;
import de.lanlenix.firecapture.gui.widgets.FilterListCellRenderer;
import de.lanlenix.firecapture.gui.widgets.FilterWheelComboBoxRenderer;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.JSplitCheckBoxMenuItem;
import de.lanlenix.firecapture.gui.widgets.JXCheckList;
import de.lanlenix.firecapture.gui.widgets.PaneSetting;
import de.lanlenix.firecapture.gui.widgets.PanelAddRemoveUpDown;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.PopupGroup;
import de.lanlenix.firecapture.gui.widgets.ProfileListCellRenderer;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.gui.widgets.TaskPane.PaneType;
import de.lanlenix.firecapture.gui.widgets.TextField;
import de.lanlenix.firecapture.hpc.HPC;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.rotator.RotatorHelper;
import de.lanlenix.firecapture.update.Updater;
import de.lanlenix.firecapture.upload.Status;
import de.lanlenix.firecapture.upload.Uploader;
import de.lanlenix.firecapture.util.Beep;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.Ephemerides.PlanetType;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * A modal settings window whose widgets are kept in fields, so that open(), the static
 * updateDebayer and the public getters can refresh or hand them out long after construction. As a
 * JDialog owned by the main window, it blocks input to that window while it is shown.
 */
public class OptionsDialog extends JDialog {

	/**
	 * Default size for a window without usable stored bounds. The constructor places such a window
	 * at (100, 100), giving a rectangle of 850 x 720 pixels.
	 */
	private static final Dimension PREF_SIZE = new Dimension(850, 720);
	/**
	 * One empty 20-pixel inset shared by most panels. An empty border holds no per-component
	 * state, so a single instance can be set on many components.
	 */
	private static final Border EMPTY_BORDER = BorderFactory
			.createEmptyBorder(20, 20, 20, 20);

	/**
	 * Settings captured once when the class is loaded. getSettings() further down asks
	 * SystemSettings.getCurrent() on every call instead, and the panels use both forms side by
	 * side.
	 */
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();
	/**
	 * Key under which the dialog bounds are read in the constructor and written back in
	 * closeDialog, so the window reopens where it was left.
	 */
	private static String KEY_BOUNDS_SETTINGS = "boundsSettings";
	// button label and link, separated by '!'
	private static String TUTORIAL_PATTERN = "<html><center>%s</center></html>!%s";
	// Instance used by the static update methods
	private static OptionsDialog INSTANCE;
	private static final long serialVersionUID = 1L;
	/**
	 * Refresh rates offered by the data-rate combo. They are autoboxed Integers, so the listeners
	 * can cast the selected item straight to Integer. The processor preset is handed this same
	 * array by getDataRate.
	 */
	private static final Object[] DATA_RATES = new Object[] { 10, 25, 50, 100,
			250, 500, 1000, 2000 };

	// Parent
	private FireCapture owner;

	/**
	 * Model of the RAM buffer size in MB, stepped by 32. Its listener stores the value and sets
	 * ramBufferChanged, so closeDialog reallocates the buffer once instead of on every step.
	 */
	private SpinnerNumberModel ramBufferModel;
	private JSpinner ramSpinner;
	private JSpinner.DefaultEditor camSpinnerEditor;
	/**
	 * Camera thread priority model with the range 1 to 10, the range of Java thread priorities.
	 * Its editor is made read-only in getPerformancePanel, so only the arrows change it.
	 */
	private SpinnerNumberModel camSpinnerModel;
	private JSpinner.DefaultEditor saveSpinnerEditor;
	private SpinnerNumberModel saveSpinnerModel;

	private JSpinner camSpinner;
	private JSpinner saveSpinner;
	private JLabel packLabel;
	/**
	 * Packet size choices from 0 to 100 in steps of 5. The combo is shown only for cameras that
	 * report packet size support.
	 */
	private JComboBox packField;
	private JCheckBox debayerCheckBox;
	private JComboBox debayerComboBox;
	private JComboBox debayerModeComboBox;
	/**
	 * Data refresh rate choice filled from DATA_RATES. The processor preset can also set it.
	 */
	private JComboBox dataRateComboBox;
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
	private JComboBox rgb1ComboBox;
	private JComboBox rgb2comboBox;
	private JComboBox rgb3ComboBox;
	private JComboBox rgb4ComboBox;
	private JComboBox rgb5ComboBox;
	private JComboBox rgb6ComboBox;
	private JComboBox rgb7ComboBox;
	private JComboBox rgb8ComboBox;
	private JComboBox rgb9ComboBox;
	private JComboBox rgb10ComboBox;
	private JComboBox wheelInterfaceComboBox;
	private JComboBox fw1ComboBox;
	private JComboBox fw2ComboBox;
	private JComboBox fw3ComboBox;
	private JComboBox fw4ComboBox;
	private JComboBox fw5ComboBox;
	private JComboBox fw6ComboBox;
	private JComboBox fw7ComboBox;
	private JComboBox fw8ComboBox;
	private JComboBox fw9ComboBox;
	private JComboBox fw10ComboBox;
	/**
	 * The ten RGB sequence combos in slot order: index 0 is slot #1 and index 9 is slot #10.
	 * updateEnablements compares array identity against this field to decide which master check
	 * box governs the boxes.
	 */
	private JComboBox[] rgbComboBoxes;
	/**
	 * The ten filter wheel position combos in slot order, index 0 for position #1. fwFilterChanged
	 * builds the stored wheel sequence string from them.
	 */
	private JComboBox[] fwComboBoxes;
	private JCheckBox chckbxRgbSequence;
	private JCheckBox filterWheelCheckBox;
	private JPanel profilePanel;
	private JPanel autoguiderPanel;
	private JTextField captureRootTextField;

	private JPanel errorPanel;
	private JTextField filenameField;
	private JTextPane errorLogPane;
	private JTextArea commentText;
	private JPanel processingPanel;
	private JSpinner raRateSpinner;
	private JSpinner decRateSpinner;
	private JTextArea diskTestArea;
	private JComboBox captureBoostComboBox;
	private JComboBox comboFilterTypes;
	private JPanel eventMonitorPanel;
	private JTextField captureAfterTextField;
	private JPanel focuserPanel;
	private JCheckBox chckbxFocuser;
	private JPanel rotatorPanel;
	private JCheckBox chckbxRotator;
	private JPanel indiPanel;
	/**
	 * Ten rotator rows, one per filter slot. updateRotatorWidgets enables or disables all of them
	 * together from chckbxRotator.
	 */
	private List<FilterAndSpinnerPanel> rotatorFilterPanels;
	/**
	 * Ten focuser rows, one per filter slot. updateEnablements(List) enables them in a chain, and
	 * filterChanged(List) resets them.
	 */
	private List<FilterAndSpinnerPanel> filterAndSpinnerPanels;
	private JCheckBox chckbxAutoStore;
	private JCheckBox checkBoxRelative;
	private JSpinner stepSpinner;
	private JSpinner stepFastSpinner;
	private JSpinner syncSpinner;
	private JPanel histogramPanel;
	private JCheckBox ramBufferBox;

	private JCheckBox chkbxExtendedAVI;
	private JPanel updatePanel;
	private JPanel aviPanel;
	private JCheckBox chkbxCompressAVI;
	private JCheckBox autoguiderCheckBox;
	private JPanel interfacePanel;
	private JLabel lblRaFactor;
	private JComboBox raMinusComboBox;
	private JCheckBox chckbxFlipRA;
	private JCheckBox chckbxFlipDec;
	private JTree tree;
	private JScrollPane treePane;
	private JPanel filterWheelPanel;
	private JTextField searchField;
	// Mapping between the settings and the components that should be displayed
	// if it matches the search
	private HashMap<Settings, List<Component>> searchMap = new HashMap<>();
	/**
	 * Maps each settings leaf of the tree to its panel. It is filled once in the constructor.
	 * updateCurrentPanel shows the panel for the selected leaf, and search() scans each panel's
	 * direct children.
	 */
	private HashMap<Settings, JPanel> panelMap = new HashMap<>();
	private JPanel logfilePanel;
	private JPanel displayPanel;
	private JPanel shortcutPanel;
	private JPanel ringBufferPanel;
	private JLabel ringBufferInfo;
	private JTextField ringBufferDirField;
	private JTextField snapshotDirField;
	/**
	 * Public, unlike most widgets here, so it can be read or switched from outside the dialog. Its
	 * action listener keeps the ring buffer, the settings and the cam panel in step.
	 */
	public JCheckBox snapshotCheckBox;
	private JSpinner fileCounterSpinner;
	/**
	 * Camera taken from the owner at construction, or null without an owner. Panels check for null
	 * before asking it about packet size, raw Bayer data or the camera type.
	 */
	private IFireCam cam;
	/**
	 * The single panel now visible in the right-hand cell. updateCurrentPanel hides it before
	 * showing the next one.
	 */
	private JPanel currentPanel;

	private JPanel searchPanel;
	private JPanel layoutPanel;
	private JPanel filterListPanel;
	private PanelAddRemoveUpDown panelVerticalToolbarAddRemove;
	private PanelAddRemoveUpDown panelHorizontalToolbarAddRemove;
	private JCheckBox nightmodeCheckbox;
	private JCheckBox chckbxTimestamp;
	private Slider remoteMaskSlider;
	private JPanel tutorialsPanel;
	private PanelAddRemoveUpDown filenamePanel;
	private DefaultListModel filenameDataModel;
	private JXCheckList filenameList;
	private JCheckBox chckbxCalculateRGBCentres;
	/**
	 * Lazily created copies of the toolbar action lists. The add, remove and move handlers change
	 * these models and the settings lists together, so both keep the same order.
	 */
	private DefaultListModel horizontalToolbarDataModel;
	private DefaultListModel verticalToolbarDataModel;
	private JComboBox wheelComPortComboBox;
	private JComboBox autoguiderComboBox;
	private JCheckBox checkBoxThreaded;
	private JPanel uploadDataPanel;
	private JLabel uploadStatus;
	private JButton registerButton;
	private JButton uploadButton;
	private PanelAddRemoveUpDown profileListPanel;
	/**
	 * Set when the profile panel is built. The public addProfile and removeProfile wrappers use it
	 * to reach the same list the panel shows.
	 */
	private JList profileList;
	/**
	 * Set by the RAM buffer widgets. closeDialog allocates or frees the buffer once when it is set
	 * and then clears it.
	 */
	protected boolean ramBufferChanged;
	private JCheckBox remoteMaskCheckBox;
	private JCheckBox chckbxZip;

	/**
	 * Builds the whole dialog at once: layout, stored bounds, the settings tree and its renderer,
	 * then every panel through its getter. The panels are stacked in the same cell and all are
	 * hidden except the general one. Everything is built eagerly so that updateBackground and
	 * open() can touch any panel.
	 */
	public OptionsDialog(FireCapture fireCapture) {
		super(fireCapture);
		this.owner = fireCapture;
		// A null owner, as in main, leaves cam null. The panels that ask the camera check for
		// that.
		this.cam = fireCapture != null ? fireCapture.getCam() : null;

		setTitle(Resource.getString("OptionsDialog.settings"));
		// Modal, so setVisible(true) in open() blocks the caller until the dialog is hidden.
		setModal(true);
		setIconImage(Images.FIRECAPTURE.getImage());

		// Two columns: a fixed 240-pixel strip for the search field and the tree, and a growing
		// column for the panels. The top 20dlu row holds the search field; the growing row holds
		// the tree and the lower part of the panels.
		getContentPane().setLayout(
				new FormLayout(new ColumnSpec[] {
						ColumnSpec.decode("240px"),
						ColumnSpec.decode("fill:default:grow"), }, new RowSpec[] {
						RowSpec.decode("20dlu"),
						RowSpec.decode("fill:default:grow"), }));

		// Stored bounds from an earlier session, or null when there are none usable. null falls
		// back to PREF_SIZE at (100, 100).
		Rectangle boundsSettings = GuiUtil.getValidBounds(KEY_BOUNDS_SETTINGS);

		if (boundsSettings == null) {
			boundsSettings = new Rectangle(100, 100, PREF_SIZE.width,
					PREF_SIZE.height);
		}
		setBounds(boundsSettings);
		// Closing through the window frame goes through closeDialog. RAM buffer changes, device
		// flags and bounds are then applied the same as for any other close.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});

		// The tree mirrors SettingsCategory: one node per category, holding one leaf per Settings
		// value. The root itself is hidden below, so the categories appear at the top level.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
		for (SettingsCategory c : SettingsCategory.values()) {
			DefaultMutableTreeNode categoryNode = new DefaultMutableTreeNode(c);
			for (Settings s : c.getSettings()) {
				categoryNode.add(new DefaultMutableTreeNode(s));
			}
			root.add(categoryNode);
		}

		searchPanel = new JPanel();
		searchPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		searchPanel.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("fill:default:grow"), }, new RowSpec[] {
				RowSpec.decode("20dlu"), }));

		JLabel searchLabel = new JLabel(Resource.getString("OptionsDialog.search"));
		searchPanel.add(searchLabel, new CellConstraints(1, 1));

		searchField = new JTextField();
		searchField.setFont(searchField.getFont().deriveFont(Font.BOLD));
		searchPanel.add(searchField, new CellConstraints(3, 1));

		searchField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				// Searches on key release, when the field already holds the typed character. An
				// earlier key event could still see the old text.
				updateSearch();
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		getContentPane().add(searchPanel, new CellConstraints(1, 1));

		tree = new JTree(root);
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		((BasicTreeUI) tree.getUI()).setRightChildIndent(5);

		// Only leaves carry a panel. Selecting a category clears the selection, which fires this
		// listener again with no selected node. That second call ends at the null check.
		tree.addTreeSelectionListener(new TreeSelectionListener() {

			@Override
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
						.getLastSelectedPathComponent();
				if (node == null)
					return;
				Object item = node != null ? node.getUserObject() : null;
				if (item instanceof Settings) {
					updateTreeSelection((Settings) item);
				} else {
					tree.getSelectionModel().clearSelection();
				}
			}

		});

		// Leaves get their icon, a bold italic highlight when selected and a row height scaled by
		// iconSizeFactor. Categories are bold, have no leaf icon and show their text on the left.
		// One renderer instance paints every row, so each branch sets font and colour afresh
		// rather than keeping the previous row's.
		tree.setCellRenderer(new DefaultTreeCellRenderer() {

			public Component getTreeCellRendererComponent(JTree tree,
					Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {

				super.getTreeCellRendererComponent(tree, value, sel,
						expanded, leaf, row, hasFocus);

				Object nodeObj = ((DefaultMutableTreeNode) value)
						.getUserObject();

				if (nodeObj instanceof Settings) {
					setBackgroundNonSelectionColor(GuiUtil.useNightMode() ?  GuiUtil.getBackgroundColor().darker() : GuiUtil.getBackgroundColor());
					setLeafIcon(((Settings) nodeObj).getIcon());
					if (sel) {
						setFont(getFont().deriveFont(Font.BOLD + Font.ITALIC));
						setForeground(GuiUtil.useNightMode() ? Color.lightGray : Color.red.darker());
					} else {
						setFont(getFont().deriveFont(Font.PLAIN));
						setForeground(null);
					}

					// change icon and text position
					setPreferredSize(new Dimension(250,
							(int) (24.0 * SETTINGS.iconSizeFactor)));
					setHorizontalTextPosition(SwingConstants.RIGHT);
					// The gap of 7 and the row height of 24 set just above both scale with
					// iconSizeFactor and are truncated to int. A factor of 1.5 gives 36-pixel rows
					// and a gap of 10, since 10.5 is cut down.
					setIconTextGap((int) (7.0 * SETTINGS.iconSizeFactor));

				} else if (nodeObj instanceof SettingsCategory) {
					setBackgroundNonSelectionColor(GuiUtil.useNightMode() ? GuiUtil.getBackgroundColor().darker() : GuiUtil.getBackgroundColor());
					setFont(getFont().deriveFont(Font.BOLD));
					setLeafIcon(null);
					setHorizontalTextPosition(SwingConstants.LEFT);
				}
				return this;
			}
		});

		// Expanding a row inserts its children below it and raises getRowCount, so this single
		// loop also reaches the categories further down.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}

		treePane = new JScrollPane(tree);
		getContentPane().add(treePane, new CellConstraints(1, 2));

		// The general panel is built first and becomes the one shown when the dialog starts.
		currentPanel = getGeneralPanel();
		
		// sync tree and panels
		panelMap.put(Settings.General, currentPanel);
		// Each getter builds its panel on the first call. All of them run here, so
		// updateBackground and open() can later assume that every panel exists, along with fields
		// such as rgbComboBoxes and chckbxFocuser. The order matters: the filter panel is built
		// before the filter wheel panel, which uses the RGB combos built there.
		panelMap.put(Settings.Settings, getDataPanel());
		panelMap.put(Settings.AVI, getAviPanel());
		panelMap.put(Settings.Telescope, getInterfacePanel());
		panelMap.put(Settings.Autoguiding, getAutoguiderPanel());
		panelMap.put(Settings.AutoAlign, getAlignmentPanel());
		panelMap.put(Settings.Profiles, getProfilePanel());
		panelMap.put(Settings.Shortcuts, getShortcutPanel());
		panelMap.put(Settings.Performance, getPerformancePanel());
		panelMap.put(Settings.Display, getDisplayPanel());
		panelMap.put(Settings.Layout, getLayoutPanel());
		panelMap.put(Settings.Hotpixel, getHpcPanel());
		panelMap.put(Settings.Log, getErrorPanel());
		panelMap.put(Settings.Logfile, getLogfilePanel());
		panelMap.put(Settings.Observer, getScopePanel());
		panelMap.put(Settings.Debayer, getDebayerPanel());
		panelMap.put(Settings.Filters, getFilterPanel());
		panelMap.put(Settings.Indi, getIndiPanel());
		panelMap.put(Settings.Focuser, getFocuserPanel());
		panelMap.put(Settings.Rotator, getRotatorPanel());
		panelMap.put(Settings.FilterWheel, getFilterWheelPanel());
		panelMap.put(Settings.PreProcessing, getProcessingPanel());
		panelMap.put(Settings.Histogram, getHistogramPanel());
		panelMap.put(Settings.Update, getUpdatePanel());
		panelMap.put(Settings.Upload, getUploadDataPanel());
		panelMap.put(Settings.Tutorials, getTutorialsPanel());
		panelMap.put(Settings.Ringbuffer, getRingBufferPanel());
		
		// All panels share one cell spanning both rows of the right column; visibility alone
		// decides which one shows. HashMap iteration order is unspecified, so the order in which
		// they are added is arbitrary.
		for (JPanel panel : panelMap.values()) { 
			if (panel != currentPanel) {
				panel.setVisible(false);
			}
			getContentPane().add(panel, new CellConstraints(2, 1, 1, 2));
		}
		
		// Colours the content pane, every panel and the tree for the current look and night mode.
		// It dereferences every panel, so it can only run after all the getters above.
		updateBackground();
	}

	/**
	 * Shows the panel for the chosen leaf. While the search field has text, the matching
	 * components on that panel are also made to blink.
	 */
	protected void updateTreeSelection(Settings s) {
		updateCurrentPanel(s);
		if (StringUtil.notEmpty(searchField.getText())) {
			blinkComponents(searchMap.get(s));
		}
	}

	/**
	 * Hides the current panel, then finds the panel for s in panelMap and shows it. The Log page
	 * reloads the log file and the Upload page recomputes the upload status on every visit. The
	 * title becomes the settings title plus the leaf's name. If s has no panel, no panel is
	 * visible afterwards.
	 */
	private void updateCurrentPanel(Settings s) {
		if (currentPanel != null) {
			currentPanel.setVisible(false);
		}
		for (Settings setting : panelMap.keySet()) {
			if (setting == s) {
				currentPanel = panelMap.get(setting);
				if (setting == Settings.Log) {
					updateErrorLogText();
				}
				else if (setting == Settings.Upload) {
					updateUploadStatus();
				}
				
				currentPanel.setVisible(true);
				setTitle(Resource.getString("OptionsDialog.settings") + ": " + setting.toString());
			}
		}
	}

	/**
	 * Blinks each component red and back ten times at 200 ms per half-step, one component after
	 * another, so each one takes about four seconds and three matches take twelve. The waiting
	 * runs on its own thread to keep the event thread free. Every colour change is posted with
	 * invokeLater, because Swing components are meant to be changed on the event thread. A final
	 * step restores the original foreground.
	 */
	private void blinkComponents(final List<Component> components) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				for (Component comp : components) {
					final Component c = comp;
					final Color oldColor = c.getForeground();
					final Color newColor = Color.RED;
					for (int i = 0; i < 10; i++) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								c.setForeground(oldColor);
							}
						});
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								c.setForeground(newColor);
							}
						});
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							c.setForeground(oldColor);
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Refreshes the widgets whose settings may have changed since the single instance was built,
	 * then shows the requested page. INSTANCE must already exist, through getInstance or
	 * initInstance. The dialog is modal, so setVisible(true) returns only after it is closed, and
	 * the returned instance is already hidden.
	 */
	public static OptionsDialog open(Settings tab) {
		
		// The search is cleared before updateSearch, so the tree is rebuilt with every leaf.
		INSTANCE.searchField.setText("");
		INSTANCE.captureRootTextField.setText(SETTINGS.getCaptureRootDir());
		INSTANCE.updateSearch();
		
		INSTANCE.ramBufferBox.setSelected(SETTINGS.useRAMBuffer());
		// The RAM buffer choice is editable only for file types that support the buffered worker,
		// and only while no capture is started or pending.
		INSTANCE.ramBufferBox.setEnabled(SETTINGS.currentFileType
				.supportsBufferedWorker() && !Capture.getInstance().isCaptureStartedOrPending());
		INSTANCE.ramBufferModel.setValue(SETTINGS.ramBuffer);
		INSTANCE.debayerCheckBox.setEnabled(SETTINGS.isDebayerAllowed());
		INSTANCE.debayerCheckBox.setSelected(SETTINGS.isDebayer());
		INSTANCE.chkbxExtendedAVI.setSelected(SETTINGS.extendedAviMode);
		INSTANCE.chkbxCompressAVI.setEnabled(SETTINGS.extendedAviMode);
		INSTANCE.chckbxZip.setSelected(SETTINGS.zipData);
		INSTANCE.commentText.setText(SETTINGS.captureComment);

		// The packet size is re-read from the camera only when CamWorker's camera reports isPGR().
		if (CamWorker.getCam().isPGR()) {
			INSTANCE.packField.setSelectedItem(CamWorker.getCam()
					.getPacketSize());
		}
		// The wheel and port selections are refreshed only when a wheel is in use and connected.
		// Otherwise the combos keep what they showed last time.
		if (SETTINGS.useFilterWheel
				&& FilterWheelHelper.getWheel() != null) {
			INSTANCE.wheelInterfaceComboBox.setSelectedItem(FilterWheelHelper.getWheel().getType());
			INSTANCE.wheelComPortComboBox.setSelectedItem(SETTINGS.filterWheelComPort);
		}
		if (SETTINGS.useAutoguider) {
			INSTANCE.autoguiderComboBox.setSelectedItem(Autoguider
					.getEnum(SETTINGS.autoguider));
		}	
		// The capture counter lives in Capture, not in the settings, so it is re-read on every
		// opening.
		INSTANCE.fileCounterSpinner.getModel().setValue(
				Capture.getInstance().captureCounter);
		// Checked only when the setting is on and a guider object actually exists.
		INSTANCE.autoguiderCheckBox.setSelected(SETTINGS.useAutoguider
				&& SETTINGS.autoguider != null);
		INSTANCE.updateFocuserWidgets();
		INSTANCE.updateRotatorWidgets();
		
		INSTANCE.updateSnapshotInfo();
		
		// The noise mask size belongs to the current profile, which may have changed since the
		// slider was built.
		INSTANCE.remoteMaskSlider.setValue(SETTINGS.getCurrentProfile().getNoiseMaskDiam());
		
		INSTANCE.initFilenameModel();
		
		// The chosen page is shown last, after all refreshes, so it appears with current values.
		INSTANCE.updateCurrentPanel(tab);
		INSTANCE.setVisible(true);
		return INSTANCE;
	}

	/**
	 * Copies the snapshot settings into the ring buffer page and describes the buffer. The length
	 * in seconds is the shutter time in ms times the frame count, divided by 1000: 20 ms and 500
	 * frames give 10.0 s. Without a ring buffer instance, the info label is hidden.
	 */
	private void updateSnapshotInfo() {
		snapshotCheckBox.setSelected(getSettings().useEmergencySnapshot);
		ringBufferDirField.setText(getSettings().ringBufferDir);
		snapshotDirField.setText(getSettings().snapshotDir);
		
		RingBuffer ringBuffer = RingBuffer.getInstance();
		if (ringBuffer != null) {
			ringBufferInfo.setVisible(true);
			int frameCount = ringBuffer.getFrameCount();
			String sec = GuiUtil.DEC_FORMAT_1D.format(CamWorker.getCam().getShutterInMs()*frameCount/1000f);
			ringBufferInfo.setText(Resource.getString("OptionsDialog.bufferValue", Integer.valueOf(frameCount), sec));
		}
		else {
			ringBufferInfo.setVisible(false);
		}
	}
	
	/**
	 * Observer, telescope and location page, built once. Text fields write their setting on every
	 * key release and spinners on every model change, so nothing needs saving when the dialog
	 * closes.
	 */
	private JPanel getScopePanel() {
		if (scopePanel == null) {
			scopePanel = new JPanel();
			scopePanel.setBorder(EMPTY_BORDER);
			FormLayout formLayout = GuiUtil.createFormLayout(6, 7);
			formLayout.setRowSpec(6, RowSpec.decode("20dlu"));
			formLayout.setRowSpec(9, RowSpec.decode("fill:80dlu"));
			formLayout.setRowSpec(12, RowSpec.decode("10dlu"));
			formLayout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(1.0)"));
			scopePanel.setLayout(formLayout);
			
						
			JLabel lblScope = new JLabel(Resource.getString("OptionsDialog.scope1"));
			scopePanel.add(lblScope, new CellConstraints(1, 3));

			
			final TextField scope1TextField = new TextField();
			scope1TextField.setText(getSettings().scope1);
			scope1TextField.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent e) { }
				public void keyReleased(KeyEvent e) {
					getSettings().scope1 = scope1TextField.getText();
				}
				public void keyPressed(KeyEvent e) { }
			});
			scopePanel.add(scope1TextField, new CellConstraints(3, 3, 5, 1));
			
			
			// Aperture from 0 to 1200 in steps of 1. The listener copies every change into
			// SETTINGS.
			final SpinnerNumberModel scopeDiameterModel = GuiUtil.createSpinnerModel(SETTINGS.scopeDiameter, 0, 1200, 1);
			JSpinner scopeDiameterSpinner = new JSpinner(scopeDiameterModel);			
			scopeDiameterModel.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.scopeDiameter = (Integer)scopeDiameterModel.getValue();
				}
			});
			
			scopePanel.add(scopeDiameterSpinner, new CellConstraints(11, 3));
			
			JLabel lblScopeAperture = new JLabel(Resource
					.getString("OptionsDialog.scopeAperture"));
			scopePanel.add(lblScopeAperture, new CellConstraints(9, 3));

			JLabel lblObserver = new JLabel(Resource
					.getString("OptionsDialog.observer"));
			scopePanel.add(lblObserver, new CellConstraints(1, 1));

			final TextField observerTextField = new TextField();
			observerTextField.setText(getSettings().observer);
			observerTextField.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent e) { }
				public void keyReleased(KeyEvent e) {
					getSettings().observer = observerTextField.getText();
				}
				public void keyPressed(KeyEvent e) { }
			});
			scopePanel.add(observerTextField, new CellConstraints(3, 1, 9, 1));

			JLabel lblLocation = new JLabel(Resource
					.getString("OptionsDialog.location"));
			scopePanel.add(lblLocation, new CellConstraints(1, 5));

			final TextField locationTextField = new TextField();
			locationTextField.setText(getSettings().location);
			locationTextField.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent e) { }
				public void keyReleased(KeyEvent e) {
					getSettings().location = locationTextField.getText();
				}
				public void keyPressed(KeyEvent e) { }
			});
			scopePanel.add(locationTextField, new CellConstraints(3, 5));
			
			
			// Longitude spinner from -180 to 180 in steps of 0.00001, shown with five decimals. A
			// null value is stored as 0.
			Double longVal = new Double(SETTINGS.locationLongitude);
			final JSpinner longitudeSpinner = new JSpinner(GuiUtil.createSpinnerModel(longVal, new Double(- 180d), new Double(180d), new Double(0.00001)));
			longitudeSpinner.setEditor( new JSpinner.NumberEditor(longitudeSpinner, "0.00000") );	
			longitudeSpinner.getModel().addChangeListener( new ChangeListener() {
				public void stateChanged(ChangeEvent e) {	
					Double val = (Double)longitudeSpinner.getValue();
					SETTINGS.locationLongitude = val == null ? 0d : val;
				}
			});
			scopePanel.add(new JLabel("Longitude:"), new CellConstraints(5, 5));
			scopePanel.add(longitudeSpinner,new CellConstraints(7, 5));
			
			// Latitude spinner from -90 to 90 with the same step and format. A null value is
			// stored as 0.
			Double latVal = new Double(SETTINGS.locationLatitude);
			final JSpinner latitudeSpinner = new JSpinner(GuiUtil.createSpinnerModel(latVal, new Double(- 90d), new Double(90d), new Double(0.00001)));
			latitudeSpinner.setEditor( new JSpinner.NumberEditor(latitudeSpinner, "0.00000") );
			latitudeSpinner.getModel().addChangeListener( new ChangeListener() {
				public void stateChanged(ChangeEvent e) {		
					Double val = (Double)latitudeSpinner.getValue();
					SETTINGS.locationLatitude = val == null ? 0d : val;
				}
			});			
			scopePanel.add(new JLabel("Latitude:"), new CellConstraints(9, 5, 1, 1, CellConstraints.RIGHT, CellConstraints.DEFAULT));
			scopePanel.add(latitudeSpinner,new CellConstraints(11, 5));

			
			JLabel lblCaptureComment = new JLabel(Resource
					.getString("OptionsDialog.captureComment"));
			scopePanel.add(lblCaptureComment, new CellConstraints(1, 7, 12, 1));

			// Kept in a field so that open() can reload the stored comment each time the dialog is
			// shown.
			commentText = new JTextArea();
			commentText.setBorder(BorderFactory.createLineBorder(Color.black));
			commentText.setText(getSettings().captureComment);
			commentText.setLineWrap(true);
			commentText.setWrapStyleWord(true);
			commentText.addKeyListener(new KeyListener() {
				
				@Override
				public void keyTyped(KeyEvent e) {
				}
				
				@Override
				public void keyReleased(KeyEvent e) {
					getSettings().captureComment= commentText.getText();
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
				}
			});

			JScrollPane scrollPane = new JScrollPane(commentText);
			scopePanel.add(scrollPane, new CellConstraints(1, 9, 12, 1));

			JButton btnClearComment = new JButton(Resource
					.getString("OptionsDialog.clearComment"));
			// Clearing sets the text to null, which the text area reads back as an empty string.
			// The stored comment therefore becomes empty, not null.
			btnClearComment.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					commentText.setText(null);
					getSettings().captureComment = commentText.getText();
				}
			});
			scopePanel.add(btnClearComment, new CellConstraints(1, 11, 12, 1));
			
			JLabel seeingLabel = new JLabel("Seeing:");
			scopePanel.add(seeingLabel, new CellConstraints(1, 13));
			final JLabel seeingIcon = new JLabel("0/5");
			// Only ratings 0 to 5 have an image. Any other stored value shows the 0 image and
			// leaves the stored rating as it is.
			if (SETTINGS.seeing >= 0 && SETTINGS.seeing <= 5) {
				seeingIcon.setIcon(new ImageIcon(Images.class.getResource("/resources/seeing" + SETTINGS.seeing + ".png")));
			} else {
				seeingIcon.setIcon(new ImageIcon(Images.class.getResource("/resources/seeing0.png")));
			}			
			// hovering over the icon picks a seeing rating from 0 to 5
			seeingIcon.addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseMoved(MouseEvent e) {
					// The screen positions of the mouse and the label are subtracted to get the x
					// offset inside the label.
					int x = e.getLocationOnScreen().x - seeingIcon.getLocationOnScreen().x;
					if (x >= 0 && x <= 120) {
						// Below 10 pixels the rating is 0; otherwise it is x / 24 + 1. For
						// example, x = 30 gives 2 and x = 100 gives 5. x = 120 gives 6, which the
						// range check drops, so the rating stays as it was.
						int level = x < 10 ? 0 : x / 24 + 1;
						if (level >= 0 && level <= 5) {
							seeingIcon.setIcon(new ImageIcon(Images.class.getResource("/resources/seeing" + level + ".png")));
							seeingIcon.setText(level + "/5");
							SETTINGS.seeing = level;							
						}
					}
				}
				@Override
				public void mouseDragged(MouseEvent e) {
				}
			});
			scopePanel.add(seeingIcon,new CellConstraints(3, 13, 6, 1));
			
		}
		return scopePanel;
	}
	
	/**
	 * Log page: a view of the log file, filled by updateErrorLogText when the page is shown, a log
	 * level choice, and a label that opens a mail message.
	 */
	private JPanel getErrorPanel() {
		if (errorPanel == null) {
			errorPanel = new JPanel();
			errorPanel.setBorder(EMPTY_BORDER);
			
			FormLayout formLayout = GuiUtil.createFormLayout(4, 2);
			formLayout.setRowSpec(2, RowSpec.decode("10px"));
			formLayout.setRowSpec(3, RowSpec.decode("fill:default:grow(1.0)"));
			formLayout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1.0)"));
			errorPanel.setLayout(formLayout);

			JScrollPane scrollPane = new JScrollPane();
			errorPanel.add(scrollPane, new CellConstraints(1, 3, 7, 1));

			errorLogPane = new JTextPane();
			scrollPane.setViewportView(errorLogPane);

			JLabel lblCopyContentAnd = new JLabel(Resource
					.getString("OptionsDialog.copyContentAndSend"));
			errorPanel.add(lblCopyContentAnd, new CellConstraints(5, 1, CellConstraints.RIGHT, CellConstraints.CENTER));

			final JLabel lblSend = new JLabel("errorlog" + "@" + "astro-imaging.example");
			lblSend.setForeground(Color.BLUE.darker());
			lblSend.addMouseListener(new MouseListener() {
				public void mouseReleased(MouseEvent e) {}
				public void mousePressed(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
				public void mouseEntered(MouseEvent e) {}
				// A click asks Windows' rundll32 URL handler to open a mailto link with a preset
				// subject. On other systems, or if the call fails, the exception is only printed.
				public void mouseClicked(MouseEvent e) {
					if (e.getSource().equals(lblSend)) {						
						try {
							Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", "mailto:errorlog" + "@" + "astro-imaging.example?subject=FireCapture error log&body="}, null);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
			});
			errorPanel.add(lblSend, new CellConstraints(7, 1));
			JLabel lblLoglevel = new JLabel(Resource.getString("OptionsDialog.logLevel")); //$NON-NLS-1$
			errorPanel.add(lblLoglevel, new CellConstraints(1, 1));
						
			// Only INFO and FINE are offered. The listener passes the choice straight to the
			// settings.
			final JComboBox comboBox = new JComboBox(new Object[]{Level.INFO, Level.FINE});
			comboBox.setSelectedItem(getSettings().getLogLevel());
			comboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getSettings().setLogLevel((Level)comboBox.getSelectedItem());
				}
			});
			errorPanel.add(comboBox, new CellConstraints(3, 1));
		}
		return errorPanel;

	}	
	
		
	/**
	 * Pre-processing page: a combo of every filter known to Capture and a text area with the
	 * description of the chosen one. The text starts with the description of the visible filter,
	 * if there is one.
	 */
	private JPanel getProcessingPanel() {
		if (processingPanel == null) {
			processingPanel = new JPanel();
			processingPanel.setBorder(EMPTY_BORDER);

			FormLayout formLayout = GuiUtil.createFormLayout(2, 3);
			formLayout.setRowSpec(5, RowSpec.decode("fill:default:grow(1.0)"));
			formLayout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(1.0)"));
			processingPanel.setLayout(formLayout);
			/*
			 * Beschreibungstext
			 */
			final JTextArea textArea = new JTextArea();
			
			if (Capture.getInstance().getVisibleFilter() != null) {
				textArea.setText(Capture.getInstance().getVisibleFilter().getDescription());
			}
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			processingPanel.add(textArea, new CellConstraints(1, 5, 3, 1));
			JLabel lblPreProcessing = new JLabel(Resource
					.getString("OptionsDialog.preProcessing"));
			processingPanel.add(lblPreProcessing, new CellConstraints(1, 1));
			JLabel lblDescription = new JLabel(Resource
					.getString("OptionsDialog.description"));
			processingPanel.add(lblDescription, new CellConstraints(1, 3));

			// The combo holds IFilter objects. The renderer below shows getName() instead of their
			// toString().
			comboFilterTypes = new JComboBox(Capture.getInstance().getAllFilters().toArray(new IFilter[0]));
			comboFilterTypes.setMaximumRowCount(15);
			comboFilterTypes.setRenderer(new ComboBoxRenderer(comboFilterTypes) {
				public Component getListCellRendererComponent(JList list, 
						Object value, int index, boolean isSelected, boolean cellHasFocus) {
					
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof IFilter) {
						setText(((IFilter)value).getName());
					}
					return this;
				}
			});
			// Item events fire for both the deselected and the selected item, so the text is set
			// twice per change. The selected item is read at call time, so both writes show the
			// new filter's description.
			comboFilterTypes.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					IFilter filter = (IFilter) comboFilterTypes.getSelectedItem();
					if (filter != null) {
						textArea.setText(filter.getDescription());
					}
				}
			});
			processingPanel.add(comboFilterTypes, new CellConstraints(3, 1));
		}

		return processingPanel;
	}

	/**
	 * Histogram page, built once. Each check box writes its own setting on click.
	 */
	private JPanel getHistogramPanel() {
		if (histogramPanel == null) {
			histogramPanel = new JPanel();
			histogramPanel.setBorder(EMPTY_BORDER);
			FormLayout fl_histogramPanel = GuiUtil.createFormLayout(4,9);
			fl_histogramPanel.setColumnSpec(1, ColumnSpec.decode("80dlu"));
			histogramPanel.setLayout(fl_histogramPanel);

			JCheckBox chckbxShowHistoInPreview = new JCheckBox(Resource.getString("OptionsDialog.showHistoInPreview"));
			chckbxShowHistoInPreview.setSelected(SETTINGS.showHistoInPreview);
			chckbxShowHistoInPreview.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.showHistoInPreview = chckbxShowHistoInPreview.isSelected();
				}
			});
			
			JCheckBox chckbxShowNoise = new JCheckBox(Resource.getString("OptionsDialog.showHistoNoise"));
			chckbxShowNoise.setSelected(SETTINGS.useHistoNoise);
			chckbxShowNoise.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useHistoNoise = chckbxShowNoise.isSelected();
				}
			});
			
			JButton noiseButton = new JButton(Images.HELP_16);
			noiseButton.setBorderPainted(false);
			noiseButton.setContentAreaFilled(false);
			noiseButton.setFocusable(false);
			noiseButton.setToolTipText(Resource.getString("OptionsDialog.seeNoiseResearch"));
			noiseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(URI.create("http://www.cloudynights.com/ubbthreads/showflat.php/Cat/0/Number/4641714"));
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
			
			JCheckBox chckbxHide = new JCheckBox(Resource.getString("OptionsDialog.hideHisto"));
			chckbxHide.setSelected(SETTINGS.hideHisto);
			chckbxHide.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.hideHisto = chckbxHide.isSelected();
				}
			});

			JCheckBox chckbxTurnOn = new JCheckBox(Resource.getString("OptionsDialog.showHisto"));
			chckbxTurnOn.setSelected(SETTINGS.turnOnHisto);
			chckbxTurnOn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.turnOnHisto = chckbxTurnOn.isSelected();
				}
			});
			
			JLabel histoModeLabel = new JLabel(Resource.getString("OptionsDialog.histoStyle"));
			histogramPanel.add(histoModeLabel, new CellConstraints(1, 13));

			final JRadioButton modeFull = new JRadioButton(Resource.getString("OptionsDialog.fillLogScaled"));
			modeFull.setFocusPainted(false);
			modeFull.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getSettings().showFullHistogram = modeFull.isSelected();
				}
			});
			histogramPanel.add(modeFull, new CellConstraints(3, 13));

			final JRadioButton modeBar = new JRadioButton(Resource.getString("OptionsDialog.histoBar"));
			modeBar.setFocusPainted(false);
			modeBar.setSelected(!getSettings().showFullHistogram);
			modeBar.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getSettings().showFullHistogram = !modeBar.isSelected();
				}
			});
			histogramPanel.add(modeBar, new CellConstraints(5, 13));
			
			// The two radio buttons are grouped so that only one stays selected. The selection is
			// set again after grouping, so the group starts in a consistent state.
			final ButtonGroup group = new ButtonGroup();
			group.add(modeFull);
			group.add(modeBar);
			modeBar.setSelected(!getSettings().showFullHistogram);
			modeFull.setSelected(getSettings().showFullHistogram);

			JLabel calculationLabel = new JLabel(Resource.getString("OptionsDialog.calculationRate"));
			histogramPanel.add(calculationLabel, new CellConstraints(1, 15));
			// A histoRate of -1 stands for the maximum rate. Any other value is shown as frames
			// per second.
			final JSplitButton calcButton = new JSplitButton(SETTINGS.histoRate == -1 ?
					Resource.getString("OptionsDialog.max") : Resource.getString("OptionsDialog.fpsValue", SETTINGS.histoRate), null);
			calcButton.setAlwaysDropDown(true);
			calcButton.setPopupCallback(new PopupCallback() {
	
				@Override
				public void createPopup(JPopupMenu menu) {
					PopupGroup panelFPS = new PopupGroup(Resource.getString("OptionsDialog.histoCalcRate"), menu);
					// The popup is rebuilt each time it opens from a fixed set of rates, with -1
					// meaning the maximum. Each button captures its own rate and label, then sets
					// both the split button's text and the stored rate.
					for(int rate : new int[] {-1, 2, 5, 10, 15, 20, 30, 60}) {
						final int fps = rate;
						final String s = (fps == -1 ? Resource.getString("OptionsDialog.max") : Resource.getString("OptionsDialog.fpsValue", fps));
						final JButton b = new JButton(s, Images.FPS);
						b.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								calcButton.setText(s);
								SETTINGS.histoRate = fps;
							}
						});
						panelFPS.addButton(b);
					}
					panelFPS.addToMenu(menu);
				}
			});
			histogramPanel.add(calcButton, new CellConstraints(3, 15));

			chckbxCalculateRGBCentres = new JCheckBox(Resource.getString("OptionsDialog.showRGBChannelCentres"));
			chckbxCalculateRGBCentres.setSelected(SETTINGS.adcTuning);
			chckbxCalculateRGBCentres.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// ADC tuning needs a colour camera outside 16-bit mono mode. Otherwise a
					// message is shown, the box is unchecked again and the main window is told the
					// options changed. Only the allowed case switches the cam panel.
					if(chckbxCalculateRGBCentres.isSelected() && (!SETTINGS.isColorCam || SETTINGS.isMono16())) {
						JOptionPane.showMessageDialog(OptionsDialog.this, "ADC tuning is only supported for color cams in 8bit mode");
						chckbxCalculateRGBCentres.setSelected(false);
						owner.optionsChanged();
					}
					else {
						owner.getCamPanel().toggleCalculateRGBCentres(chckbxCalculateRGBCentres.isSelected());
					}
				}
			});
			
			JCheckBox chckbxShowFullRGB = new JCheckBox(Resource.getString("OptionsDialog.showHistoFullRGB"));
			chckbxShowFullRGB.setSelected(SETTINGS.showHistoFullRGB);
			chckbxShowFullRGB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.showHistoFullRGB = chckbxShowFullRGB.isSelected();
				}
			});

			histogramPanel.add(chckbxShowHistoInPreview, new CellConstraints(1, 1, 5, 1));
			histogramPanel.add(chckbxShowNoise, new CellConstraints(1, 3, 5, 1));
			histogramPanel.add(chckbxTurnOn, new CellConstraints(1, 5, 5, 1));
			histogramPanel.add(chckbxHide, new CellConstraints(1, 7, 5, 1));
			histogramPanel.add(chckbxCalculateRGBCentres, new CellConstraints(1, 9, 7, 1));
			histogramPanel.add(chckbxShowFullRGB, new CellConstraints(1, 11, 7, 1));
			histogramPanel.add(noiseButton, new CellConstraints(7, 3));
		}
		return histogramPanel;
	}

	/**
	 * AVI page: extended mode, compression and JPG quality.
	 */
	private JPanel getAviPanel() {
		if (aviPanel == null) {
			aviPanel = new JPanel();
			aviPanel.setBorder(EMPTY_BORDER);
			FormLayout fl_aviPanel = GuiUtil.createFormLayout(3,5);
			fl_aviPanel.setRowSpec(4, RowSpec.decode("20dlu"));
			aviPanel.setLayout(fl_aviPanel);
			
			chkbxExtendedAVI = new JCheckBox(Resource.getString("OptionsDialog.extendedAVIMode"));
			aviPanel.add(chkbxExtendedAVI, new CellConstraints(1, 1, 3, 1));
			chkbxExtendedAVI.setSelected(SETTINGS.extendedAviMode);
			chkbxExtendedAVI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Extended AVI mode is only available on Windows. Elsewhere the box is reset
					// and a message points to SER. Only an accepted change reaches the setting and
					// enables the compression box.
					if(!SystemInfo.IS_OS_WINDOWS && chkbxExtendedAVI.isSelected()) {
						JOptionPane.showMessageDialog(OptionsDialog.this,
								"Sorry but extended mode isn't available for Mac/Linux.\n" +
								"You better use SER instead");
						chkbxExtendedAVI.setSelected(false);
					}
					else {
						SETTINGS.extendedAviMode = chkbxExtendedAVI.isSelected();
						if(chkbxExtendedAVI.isSelected()) {
							SkipDialog.show(OptionsDialog.this, SkipDialog.EXTENDED_AVI_INFO);
						}
						chkbxCompressAVI.setEnabled(chkbxExtendedAVI.isSelected());
					}
				}
			});

			chkbxCompressAVI = new JCheckBox(Resource.getString("OptionsDialog.compressAVI"));
			aviPanel.add(chkbxCompressAVI, new CellConstraints(1, 3, 3, 1));
			chkbxCompressAVI.setSelected(SETTINGS.compressAvi);
			chkbxCompressAVI.setEnabled(chkbxExtendedAVI.isSelected());
			// The compression box is kept hidden. Its enabled state still follows extended mode.
			chkbxCompressAVI.setVisible(false);
			chkbxCompressAVI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.compressAvi = chkbxCompressAVI.isSelected();
					if(chkbxCompressAVI.isSelected()) {
						SkipDialog.show(OptionsDialog.this, SkipDialog.COMPRESSED_AVI_INFO);
					}
				}
			});

			final JLabel jpgLabel = new JLabel(Resource.getString("OptionsDialog.jpgCompression", SETTINGS.jpgQuality));
			// JPG quality from 0 to 100. Every slider move updates the setting and the label text.
			final Slider jpgQualitySlider = new Slider(0,100,SETTINGS.jpgQuality);
			jpgQualitySlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					int q = jpgQualitySlider.getValue();
					SETTINGS.jpgQuality = q;
					jpgLabel.setText(Resource.getString("OptionsDialog.jpgCompression", SETTINGS.jpgQuality));
				}
			});
			aviPanel.add(jpgLabel, new CellConstraints(1,5));
			aviPanel.add(jpgQualitySlider, new CellConstraints(3,5));
		}
		return aviPanel;
	}
	
	/**
	 * Tutorial page: a three-by-three grid of buttons. The first seven carry a tutorial; the HTML
	 * label before the '!' is the button text, and the address after it is both the tooltip and
	 * the target opened in the browser. The last two buttons stay blank.
	 */
	public JPanel getTutorialsPanel() {
		if(tutorialsPanel == null) {
			tutorialsPanel = new JPanel();
			tutorialsPanel.setBorder(EMPTY_BORDER);
			tutorialsPanel.setLayout(new FormLayout(new ColumnSpec[] {
					ColumnSpec.decode("fill:default:grow(1.0)"),
					ColumnSpec.decode("fill:default:grow(1.0)"),
					ColumnSpec.decode("fill:default:grow(1.0)"),},
				new RowSpec[] {
					RowSpec.decode("fill:default:grow(1.0)"),
					RowSpec.decode("fill:default:grow(1.0)"),
					RowSpec.decode("fill:default:grow(1.0)"),}));
			
			final List<String> tutorials = new ArrayList<>();
			tutorials.add(String.format(TUTORIAL_PATTERN, "Installation &<br>Troubleshooting",
			"https://www.youtube.com/watch?v=CKSHKb2pv8E"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "First Steps", "https://www.youtube.com/watch?v=DJ1SpbCmM9U"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "Layout & GUI", "https://www.youtube.com/watch?v=QIf4QHl7ewE"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "Telescope &<br>Autoguider",
			"https://www.youtube.com/watch?v=hoNJq_YmEtk"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "Filter wheel &<br>Focuser", "http://youtu.be/CeOQoQ4wgpI"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "Capture Tools", "https://www.youtube.com/watch?v=CVx_RaXiSlI"));
			tutorials.add(String.format(TUTORIAL_PATTERN, "Plugin Interface",
			"https://www.youtube.com/watch?v=361cMtyVVDQ"));
			int gridX = 1, gridY = 1;

			for(int i=0; i<9; i++) {
				JButton b = new JButton();
				b.setFont(b.getFont().deriveFont(Font.BOLD).deriveFont(14f));
				b.setVerticalTextPosition(SwingConstants.BOTTOM);
				b.setHorizontalTextPosition(SwingConstants.CENTER);
				if(i < tutorials.size()) {
					// Only parts[0] and parts[1] are used, so neither the label nor the address
					// may contain a '!'.
					final String[] parts = tutorials.get(i).split("!");
					b.setText(parts[0]);
					b.setIcon(Images.TUTORIAL);
					b.setToolTipText(parts[1]);
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if(Desktop.isDesktopSupported()) {
								try {
									Desktop.getDesktop().browse(URI.create(parts[1]));
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}
					});
				}
				// Positions fill row by row: (1,1), (2,1), (3,1), then back to column 1 on the
				// next row once gridX passes 3.
				tutorialsPanel.add(b, new CellConstraints(gridX++, gridY));
				if(gridX > 3) {
					gridX = 1;
					if(++gridY > 3) gridX++;
				}
			}
		}
		return tutorialsPanel;
	}
	
	/**
	 * Update page: a start-up check box, a button showing the updater's state and colour, and a
	 * news pane that stays hidden until a history text is available.
	 */
	private JPanel getUpdatePanel() {
		if (updatePanel == null) {
			updatePanel = new JPanel();
			updatePanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
			FormLayout fl_aviPanel = GuiUtil.createFormLayout(1,3);
			fl_aviPanel.setRowSpec(3, RowSpec.decode("fill:30dlu"));
			fl_aviPanel.setRowSpec(5, RowSpec.decode("fill:300dlu"));
			fl_aviPanel.setColumnSpec(1, ColumnSpec.decode("fill:300dlu"));
			updatePanel.setLayout(fl_aviPanel);
						
			final JCheckBox updateOnStartup = new JCheckBox(Resource.getString("OptionsDialog.checkForUpdates"));
			updateOnStartup.setSelected(SETTINGS.checkForUpdates);
			updateOnStartup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.checkForUpdates = updateOnStartup.isSelected();
				}
			});
			updatePanel.add(updateOnStartup, new CellConstraints(1, 1));
			
			final JScrollPane scrollPane = new JScrollPane();
			scrollPane.setVisible(false);
			updatePanel.add(scrollPane, new CellConstraints(1, 5));
			
			final JTextPane newsText = new JTextPane();
			scrollPane.setViewportView(newsText);

			final JButton startUpdate = new JButton("");
			startUpdate.setText(Updater.getInfo());
			startUpdate.setFont(startUpdate.getFont().deriveFont(Font.BOLD));
			startUpdate.setBackground(Updater.getColor());
			updatePanel.add(startUpdate, new CellConstraints(1, 3));
			startUpdate.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The update only starts when needsUpdate() is true both before and after
					// computeStatus(false), and isUpdateOK() is false.
					boolean checked = Updater.needsUpdate();
					String info = Updater.getHistory();
					if(info != null) {
						newsText.setText(info);
						newsText.select(0, 0);
						scrollPane.setVisible(true);
					}
					Updater.computeStatus(false);
					startUpdate.setText(Updater.getInfo());
					startUpdate.setBackground(Updater.getColor());
					if (checked && Updater.needsUpdate() && !Updater.isUpdateOK()) {
						Updater.prepareUpdate();
						startUpdate.setText(Updater.getInfo());
						startUpdate.setBackground(Updater.getColor());
						// startUpdate runs later on the event thread, after this handler returns,
						// so the button text and colour set by prepareUpdate can be painted first.
						// The wait cursor is shown while it runs.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								GuiUtil.startWaitCursor(OptionsDialog.this);
								Updater.startUpdate();
								startUpdate.setText(Updater.getInfo());
								startUpdate.setBackground(Updater.getColor());
								GuiUtil.stopWaitCursor(OptionsDialog.this);
							}
						});
					}
				}
			});
		}
		return updatePanel;
	}

	/**
	 * Parses the whole field as an int. Anything else, including an empty field, gives 0, which
	 * every caller here rejects through its i > 0 check.
	 */
	private int getInt(JTextField f) {
		try {
			return Integer.parseInt(f.getText());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
	
	/**
	 * Loads log.txt from the working directory into the log pane. The \Z delimiter makes next()
	 * return the whole file as one token. The scanner is read and closed later on the event
	 * thread. An empty file raises NoSuchElementException there, which is logged; a missing file
	 * is ignored, so the pane keeps its old text.
	 */
	private void updateErrorLogText() {
		try {
			final Scanner scanner = new Scanner(new File("log.txt")).useDelimiter("\\Z");
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					try {
						errorLogPane.setText(scanner.next());
					}
					catch (NoSuchElementException ex1) {
						Log.logError("updateErrorLogText", ex1);
					}
					catch (IllegalStateException ex2) {
						Log.logError("updateErrorLogText", ex2);
					}
					finally {
						scanner.close();
					}
				}
			});
		} catch (Throwable e) {}
	}


	/**
	 * Performance page: thread priorities, data refresh rate, histogram mode, alignment boost,
	 * packet size, preview rate during capture, and a processor preset that fills several of these
	 * at once.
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

			camSpinnerModel = GuiUtil.createSpinnerModel(SETTINGS.camThreadPrio,1,10,1);
			// Writing the same value back to camSpinner fires no second event, because
			// SpinnerNumberModel only notifies on a real change, so there is no loop. A running
			// camera worker gets the new priority at once.
			camSpinnerModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Integer value=(Integer)camSpinnerModel.getValue();
					camSpinner.setValue(value);
					SETTINGS.camThreadPrio=value;
					if(getCamWorker()!=null) getCamWorker().setPriority(value);
				}
			});

			saveSpinnerModel = GuiUtil.createSpinnerModel(SETTINGS.saveThreadPrio,1,10,1);

			// Stores the save thread priority and tells Capture, so its worker threads change
			// priority too.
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
			// 21 entries from 0 * 5 to 20 * 5, so the sizes run 0, 5, ..., 100.
			for (int i = 0; i < packModes.length; i++) {
				packModes[i]=i*5;
			}
			packField = new JComboBox(packModes);
			performancePanel.add(packField, new CellConstraints(7,9));
			// Shown only when the camera supports packet sizes. Without a camera, the combo and
			// its label are hidden and nothing is selected.
			packField.setVisible(cam!=null?cam.supportsPacketSize():false);
			packField.setSelectedItem(cam!=null?cam.getPacketSize():null);

			JLabel lblDataRate = new JLabel(Resource.getString("OptionsDialog.refreshRate"));
			performancePanel.add(lblDataRate, new CellConstraints(5, 5));

			dataRateComboBox = new JComboBox(DATA_RATES);
			performancePanel.add(dataRateComboBox, new CellConstraints(7,5));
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
				
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.dataRefreshRate=(Integer) dataRateComboBox.getSelectedItem();
					Capture.getInstance().setDataRefreshRate((Integer) dataRateComboBox.getSelectedItem());
				}

			});
			packField.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					// Reacts only to the SELECTED event and only when the value differs from the
					// camera's, so reselecting the current size does nothing.
					if(e.getStateChange()==ItemEvent.SELECTED){
						int packSize=(Integer)packField.getSelectedItem();
						if(cam.getPacketSize()!=packSize){
							updatePackSize(packSize);
						}
					}
				}
			});
			packLabel.setVisible(packField.isVisible());

			JLabel lblAlignBoost = new JLabel(Resource.getString("OptionsDialog.alignBoost"));
			performancePanel.add(lblAlignBoost, new CellConstraints(5, 7));

			// Alignment boost from 1 to 7, stored through setBlobMode.
			final SpinnerNumberModel boostModel = GuiUtil.createSpinnerModel(getSettings().getBlobMode(),1,7,1);
			final JSpinner boostSpinner = new JSpinner(boostModel);
			performancePanel.add(boostSpinner, new CellConstraints(7,7));

			captureBoostComboBox = new JComboBox(PreviewRate.values());
			performancePanel.add(captureBoostComboBox, new CellConstraints(3, 9));
			captureBoostComboBox.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							SETTINGS.previewCaptureRate=(PreviewRate)captureBoostComboBox.getSelectedItem();
					
					}});

			captureBoostComboBox.setSelectedItem(SETTINGS.previewCaptureRate);



			JLabel lblToggleBoost = new JLabel(Resource.getString("OptionsDialog.previewDuringCapture"));
			performancePanel.add(lblToggleBoost, new CellConstraints(1, 9));

			final JCheckBox chckbxMaxPrioAfterCapture = new JCheckBox(Resource.getString("OptionsDialog.maxAfterCapture"));
			chckbxMaxPrioAfterCapture.setSelected(SETTINGS.maxSaveThreadPrioAfterCaptureFinished);
			chckbxMaxPrioAfterCapture.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.maxSaveThreadPrioAfterCaptureFinished=chckbxMaxPrioAfterCapture.isSelected();
				}
			});
			performancePanel.add(chckbxMaxPrioAfterCapture, new CellConstraints(5, 3,6,1));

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
			
			// The priority editors are read-only, so the values can only change through the
			// arrows, within 1 to 10.
			saveSpinnerEditor.getTextField().setEditable(false);
			camSpinnerEditor.getTextField().setEditable(false);

			final JComboBox processorComboBox = new JComboBox(ProcessorType.values());
			processorComboBox.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					
					// NONE keeps the user's own values. For any other preset, setting the spinners
					// and combos also fires their own listeners, which apply the priorities to the
					// running threads and push the refresh rate to Capture. The explicit SETTINGS
					// writes store the same values again.
					ProcessorType processor=(ProcessorType) processorComboBox.getSelectedItem();
					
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
					
					// getDataRate is given DATA_RATES to choose from, and the stored rate is then
					// read back from the combo.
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
	 * Built once and then reused; the checkbox stores useHPC as soon as it is clicked and shows it
	 * each time the page is shown.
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

			// The box starts with the stored useHPC state. Its foreground takes the look and
			// feel's desktop background colour.
			final JCheckBox chckbxHpc = new JCheckBox(Resource.getString("OptionsDialog.enableHPC"),SETTINGS.useHPC);
			chckbxHpc.setForeground(UIManager.getColor("Desktop.background"));
			chckbxHpc.setToolTipText(Resource.getString("OptionsDialog.hpc"));
			chckbxHpc.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useHPC=chckbxHpc.isSelected();
				}
			});
			// a detection turns the correction on; the box shows it when the page is shown again
			hpcPanel.addHierarchyListener(new java.awt.event.HierarchyListener() {
				public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
					if(hpcPanel.isShowing())
						chckbxHpc.setSelected(SETTINGS.useHPC);
				}
			});
			hpcPanel.add(chckbxHpc,new CellConstraints(1, 1,4,1));
			
			JScrollPane scrollPane = new JScrollPane();
			final JTextArea hotpixelField = new JTextArea();
			hotpixelField.setEnabled(false);
			hotpixelField.setLineWrap(true);
			// Read-only display of the stored hot pixel list. The detection dialog receives this
			// area.
			hotpixelField.setText(HPC.getHotpixelString());
			scrollPane.setViewportView(hotpixelField);

			JButton detectButton = new JButton(Resource.getString("OptionsDialog.startHPCDetection"));
			detectButton.setEnabled(true);
			detectButton.setIcon(Images.DEROTATE_START);
			detectButton.setFont(detectButton.getFont().deriveFont(Font.BOLD));
			detectButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// Detection runs only on a full-size frame without 16-bit mono, debayering or
					// binning. Otherwise the user is asked to change those first.
					if(!getSettings().isMono16() && !getSettings().isDebayer() && !getSettings().binning && GuiUtil.size().equals(CamWorker.getCam().getMaxSize()) ) {
								
						// Correction is switched off for the detection and put back only when the
						// user cancels the question.
						boolean oldHPC=SystemSettings.getCurrent().useHPC;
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

	
	/**
	 * General page, built once. Each control writes its setting when changed. The RAM buffer
	 * controls also set ramBufferChanged, so closeDialog applies the buffer.
	 */
	private JPanel getGeneralPanel() {
		if (generalPanel == null) {
			generalPanel = new JPanel();
			generalPanel.setBorder(EMPTY_BORDER);
			FormLayout layout = GuiUtil.createFormLayout(6, 13);
			layout.setColumnSpec(11, ColumnSpec.decode("fill:default:grow(1.0)"));
			generalPanel.setLayout(layout);
			
			// Width in grid columns for the check boxes that span the whole row.
			int gridWidth = 12;
			
			final JCheckBox chckbxAutoControl = new JCheckBox(Resource.getString("OptionsDialog.saveAndRestoreCamControls")); //$NON-NLS-1$
			chckbxAutoControl.setSelected(SETTINGS.autoControl);

			generalPanel.add(chckbxAutoControl, new CellConstraints(1, 1, gridWidth, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			
			final JCheckBox checkBeep = new JCheckBox(Resource.getString("OptionsDialog.doBeep")); //$NON-NLS-1$
			checkBeep.setSelected(SETTINGS.beep);
			generalPanel.add(checkBeep, new CellConstraints(1, 3, gridWidth, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			
			final JCheckBox syncFPSCheckBox = new JCheckBox(Resource.getString("OptionsDialog.syncFPS")); //$NON-NLS-1$
			syncFPSCheckBox.setSelected(SETTINGS.syncFPS);
			// FPS sync is offered only when there is an owner and its camera reports isTIS().
			syncFPSCheckBox.setEnabled(owner != null && owner.getCam().isTIS());
			syncFPSCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.syncFPS = syncFPSCheckBox.isSelected();
					
				}
			});
			generalPanel.add(syncFPSCheckBox, new CellConstraints(1, 5, gridWidth, 1, CellConstraints.DEFAULT, CellConstraints.DEFAULT));
			
			
			
			
			final JLabel lblTest = new JLabel(Resource.getString("OptionsDialog.pleaseTest")); //$NON-NLS-1$
			// The test label, the MB unit, the test button and the spinner are shown only while
			// the RAM buffer is in use. The check box listener toggles them together.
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
					// Test allocates the buffer now, with a message, instead of waiting for
					// closeDialog.
					allocateRAMBuffer(true);
					
				}
			});
			
			generalPanel.add(testButton, new CellConstraints(7, 9));
			
			
			
			
			
			
			
			
			try {
				// Range from 32 MB up to getMaxRAMBuffer, in steps of 32. If building the model
				// throws IllegalArgumentException, for example for a stored size above the current
				// maximum, the spinner starts at 32 and the maximum is raised to at least 32.
				ramBufferModel = GuiUtil.createSpinnerModel(SETTINGS.ramBuffer, 32, SETTINGS.getMaxRAMBuffer(), 32);
			} 
			
			catch (IllegalArgumentException e) {
				ramBufferModel = GuiUtil.createSpinnerModel(32, 32, Math.max(SETTINGS.getMaxRAMBuffer(), 32), 32);
			}
			

			
			
			ramBufferModel.addChangeListener(new ChangeListener() {
				
				public void stateChanged(ChangeEvent e) {
					Integer value = (Integer)ramBufferModel.getValue();
					// ramSpinner is assigned further down. This listener only runs on later
					// changes, by which time the field is set.
					ramSpinner.setValue(value);
					SETTINGS.ramBuffer = value;	
					ramBufferChanged = true;
					
				}
			});
			

			

			
			ramBufferBox = new JCheckBox(Resource.getString("OptionsDialog.useRamBuffer")); //$NON-NLS-1$
			ramBufferBox.setSelected(SETTINGS.useRAMBuffer());
			// Hidden for file types that cannot use the buffered worker. open() also disables it
			// during a capture.
			ramBufferBox.setVisible(SETTINGS.currentFileType.supportsBufferedWorker());
			ramBufferBox.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					// Besides the setting, the cam panel's label and RAM view are refreshed, and
					// closeDialog is told to reallocate or free the buffer.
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
			
			
			
			// Wait for the camera from 0 to 60 seconds.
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
			lblMB2.setVisible(SETTINGS.heapsize != null && SystemInfo.is64Bit());

			// The maximum heap is three quarters of physical memory, computed as 128 * (round(mem
			// * 0.75) / 128f). The float division keeps the fraction, so 16384 MB gives 12288 and
			// 1000 MB gives 750. A non-positive result falls back to 1024.
			int heap, maxHeap = (int)(128.0F * (Math.round(SystemInfo.getPhysicalMemoryInMB() * 0.75) / 128.0F));
			if(maxHeap <= 0 )
				maxHeap = 1024;
			
			// A stored heap size above that maximum, or no stored size, starts the spinner at
			// 1024.
			if (SETTINGS.heapsize != null && SETTINGS.heapsize <= maxHeap)
				heap = SETTINGS.heapsize;
			else
				heap = 1024;
			
			SpinnerNumberModel heapsizeModel;
			// Spinner from 256 MB up to the maximum in steps of 256. If building that model
			// throws, a fixed 1024 within 256 to 16384 is used instead.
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
					// A null heap size means no user-defined heap. Checking the box stores the
					// spinner's current value.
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
	
	
		
	/**
	 * Debayer page. Its controls are visible only for raw Bayer cameras; otherwise a single note
	 * is shown in the same cell.
	 */
	private JPanel getDebayerPanel() {
		if (debayerPanel == null) {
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
			// Enabled only where the settings allow debayering. open() refreshes this on every
			// opening.
			debayerCheckBox.setEnabled(SETTINGS.isDebayerAllowed());
			
			debayerModeComboBox = new JComboBox(Debayer.MODE.values());
			debayerPanel.add(debayerModeComboBox, new CellConstraints(3, 3));
			// The algorithm and pattern combos start enabled only if the debayer box is both
			// enabled and checked. After that, updateDebayer switches them.
			debayerModeComboBox.setEnabled(debayerCheckBox.isEnabled() && debayerCheckBox.isSelected());
			debayerModeComboBox.setVisible(supportsDebayer);
			debayerModeComboBox.setSelectedItem(SETTINGS.debayerMode);
			
			debayerComboBox = new JComboBox(Debayer.BayerPattern.values());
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
					SETTINGS.setDebayerPattern((Debayer.BayerPattern)debayerComboBox.getSelectedItem());					
				}
			});
			
			debayerModeComboBox.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.debayerMode = (Debayer.MODE)debayerModeComboBox.getSelectedItem();	
					// The algorithm choice also refreshes the cam panel's file field.
					owner.getCamPanel().updateFileField();
				}
			});
			
		
			debayerCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// updateDebayer is static and works through INSTANCE, so the change also
					// reaches the camera worker and the cam panel.
					updateDebayer(debayerCheckBox.isSelected());
					
				}
			});
		}
		
		return debayerPanel;
	}
	
	/**
	 * Capture profile page: the profile list on the left and, on the right, fields for the
	 * selected profile. Text fields store their value when they lose focus; combos and check boxes
	 * store on change.
	 */
	private JPanel getProfilePanel() {
		if(profilePanel == null) {
			profilePanel = new JPanel();
			profilePanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));

			FormLayout formLayout = GuiUtil.createFormLayout(8, 16);
			formLayout.setRowSpec(20, RowSpec.decode("20dlu"));
			formLayout.setRowSpec(28, RowSpec.decode("fill:default:grow(0.5)"));
			formLayout.setRowSpec(32, RowSpec.decode("20dlu"));
			formLayout.setColumnSpec(2, ColumnSpec.decode("20dlu"));
			formLayout.setColumnSpec(5, ColumnSpec.decode("fill:40dlu"));
			formLayout.setColumnSpec(9, ColumnSpec.decode("fill:40dlu"));
			formLayout.setColumnSpec(10, ColumnSpec.decode("30dlu"));
			profilePanel.setLayout(formLayout);
			
			// Every widget that edits the selected profile. The list selection listener enables or
			// disables them together, depending on whether a profile is selected.
			final HashSet<Component> components = new HashSet<Component>();
			final DefaultListModel dataModel = new DefaultListModel();
			
			for(CaptureProfile f : getSettings().getCaptureProfiles()) {
				dataModel.addElement(f);
			}
			
			final JList list = new JList(dataModel);
			profileList = list;
			
			
			JLabel lblName = new JLabel(Resource.getString("OptionsDialog.name"));
			profilePanel.add(lblName, new CellConstraints(3, 5));
			components.add(lblName);
			
			final JTextField nameField = new TextField();
			// The profile name is shown but not editable; it is set only when the profile is
			// created.
			nameField.setEditable(false);
			profilePanel.add(nameField, new CellConstraints(5, 5, 5, 1));
			nameField.setColumns(10);
			components.add(nameField);
			
			JLabel lblBoxSize = new JLabel(Resource.getString("OptionsDialog.roi"));
			profilePanel.add(lblBoxSize, new CellConstraints(3, 13));
			components.add(lblBoxSize);
			
			final TextField boxWidth = new TextField();
			profilePanel.add(boxWidth, new CellConstraints(5, 13));
			boxWidth.setHorizontalAlignment(SwingConstants.CENTER);
			// The width is stored only when focus leaves the field and the text parses to a
			// positive number. The 0 returned for a bad entry is ignored.
			boxWidth.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					int i = getInt((JTextField) e.getSource());
					if(list.getSelectedValue() != null && i > 0) {
						((CaptureProfile) list.getSelectedValue()).setWidth(i);
					}
				}
				
				@Override
				public void focusGained(FocusEvent e) {}
			});
			components.add(boxWidth);
			
			JLabel lblX = new JLabel("x");
			profilePanel.add(lblX, new CellConstraints(7, 13, CellConstraints.CENTER, CellConstraints.CENTER));
			components.add(lblX);
			
			final TextField boxHeight = new TextField();
			profilePanel.add(boxHeight, new CellConstraints(9, 13));
			components.add(boxHeight);
			boxHeight.setColumns(4);
			boxHeight.setHorizontalAlignment(SwingConstants.CENTER);
			boxHeight.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					int i = getInt((JTextField) e.getSource());
					if(list.getSelectedValue() != null && i > 0) {
						((CaptureProfile) list.getSelectedValue()).setHeight(i);
					}
				}
				
				@Override
				public void focusGained(FocusEvent e) {}
			});
			
			JLabel lblShortName = new JLabel(Resource.getString("OptionsDialog.prefix"));
			profilePanel.add(lblShortName, new CellConstraints(3, 7));
			components.add(lblShortName);
			
			final TextField shortNameField = new TextField();
			shortNameField.setColumns(10);
			profilePanel.add(shortNameField, new CellConstraints(5, 7, 5, 1));
			components.add(shortNameField);
			shortNameField.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					String text = shortNameField.getText();
					// An empty prefix is ignored, and the old one stays.
					if(list.getSelectedValue() != null && text != null && !text.isEmpty()) {
						((CaptureProfile) list.getSelectedValue()).setShortName(text);
					}
				}
				
				@Override
				public void focusGained(FocusEvent e) {}
			});
			
			JLabel lblALignment = new JLabel(Resource.getString("OptionsPanel.autoAlign") + ":");
			profilePanel.add(lblALignment, new CellConstraints(3, 11));
			components.add(lblALignment);
			
			final JComboBox<AutoAlign> comboBoxAlignment = new JComboBox<AutoAlign>(AutoAlign.values());
			profilePanel.add(comboBoxAlignment, new CellConstraints(5, 11, 5, 1));
			components.add(comboBoxAlignment);
			comboBoxAlignment.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					CaptureProfile selectedProfile = (CaptureProfile) list.getSelectedValue();
					
					if(selectedProfile != null) {
						selectedProfile.setAlignment((AutoAlign) comboBoxAlignment.getSelectedItem());					
						
						profilePanel.repaint();
					}
				}
			});
			
			JLabel lblPlanet = new JLabel(Resource.getString("OptionsDialog.target"));
			profilePanel.add(lblPlanet, new CellConstraints(3, 9));
			components.add(lblPlanet);
			
			// Mid-capture stack size from 0 to 5000 frames, in steps of 100.
			final SpinnerNumberModel stackModel = GuiUtil.createSpinnerModel(0, 0, 5000, 100);
			final JSpinner stackSpinner = new JSpinner(stackModel);
			
			stackModel.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					CaptureProfile p = (CaptureProfile) list.getSelectedValue();
					if(p != null) {
						p.setStackFrames(stackModel.getNumber().intValue());
						// When the edited profile is the one in use, the running stack frame count
						// follows at once.
						if(getSettings().getCurrentProfile() == p) {
							getSettings().stackFramesCount = stackModel.getNumber().intValue();
						}
					}
				}
			});

			final JComboBox<PlanetType> comboBox = new JComboBox<PlanetType>();
			comboBox.setMaximumRowCount(20);
			profilePanel.add(comboBox, new CellConstraints(5, 9, 5, 1));
			components.add(comboBox);
			comboBox.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					CaptureProfile selectedProfile = (CaptureProfile) list.getSelectedValue();
					
					if(selectedProfile != null) {						
						selectedProfile.setPlanet((PlanetType) comboBox.getSelectedItem());
						// For the profile in use, the planet is also set on SETTINGS' current
						// profile, and the ephemerides are initialised again.
						if(SETTINGS.getCurrentProfile() == selectedProfile) {
							SETTINGS.getCurrentProfile().setPlanet((PlanetType) comboBox.getSelectedItem());
							SETTINGS.initEmphemerides();
						}
						// The stack spinner is usable only for planet targets.
						stackSpinner.setEnabled(selectedProfile.isPlanet());
						profilePanel.repaint();
					}
				}
			});
			
			JLabel lblCutout = new JLabel(Resource.getString("OptionsDialog.cutout"));
			profilePanel.add(lblCutout, new CellConstraints(3, 15));
			components.add(lblCutout);
			
			final TextField cutoutWidth = new TextField();
			cutoutWidth.setText(null);
			cutoutWidth.setHorizontalAlignment(SwingConstants.CENTER);
			cutoutWidth.setColumns(4);
			profilePanel.add(cutoutWidth, new CellConstraints(5, 15));
			components.add(cutoutWidth);
			cutoutWidth.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					int i = getInt((JTextField) e.getSource());
					CaptureProfile p = (CaptureProfile) list.getSelectedValue();
					if(p != null && p.getSize() != null && i > 0) {
						// The typed cutout width goes through ImageUtil.getValidROIPos with 4 and
						// the profile's width before it is stored. The height listener below uses
						// 2 and the profile's height.
						p.setCutoutWidth(ImageUtil.getValidROIPos(i, 4, p.getSize().width));
					}
				}
				
				@Override
				public void focusGained(FocusEvent e) {}
			});
			
			JLabel label = new JLabel("x");
			profilePanel.add(label, new CellConstraints(7, 15, CellConstraints.CENTER, CellConstraints.CENTER));
			components.add(label);
			
			final TextField cutoutHeight = new TextField();
			cutoutHeight.setText(null);
			cutoutHeight.setHorizontalAlignment(SwingConstants.CENTER);
			cutoutHeight.setColumns(4);
			profilePanel.add(cutoutHeight, new CellConstraints(9, 15));
			components.add(cutoutHeight);
			cutoutHeight.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					int i = getInt((JTextField) e.getSource());
					
					CaptureProfile p = (CaptureProfile) list.getSelectedValue();
					if(p != null && p.getSize() != null && i > 0) {
						p.setCutoutHeight(ImageUtil.getValidROIPos(i, 2, p.getSize().height));
					}
				}
				
				@Override
				public void focusGained(FocusEvent e) {}
			});
			
			final JCheckBox mirroredFITS = new JCheckBox(Resource.getString("OptionsDialog.mirroredFITS"));
			mirroredFITS.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					CaptureProfile p = (CaptureProfile) list.getSelectedValue();
					if(p != null) {
						p.setMirroredFITS(mirroredFITS.isSelected());
					}
				}
			});
			profilePanel.add(mirroredFITS, new CellConstraints(5, 19, 9, 1));
			
			JLabel lblStack = new JLabel(Resource.getString("OptionsDialog.midCaptureStack"));
			profilePanel.add(lblStack, new CellConstraints(3, 21, 9, 1));
			profilePanel.add(stackSpinner, new CellConstraints(13, 21));
			JLabel lblFrames = new JLabel(Resource.getString("CreateLimitPanel.Frames") + "*");
			profilePanel.add(lblFrames, new CellConstraints(15, 21));
			JLabel info = new JLabel(Resource.getString("OptionsDialog.midCaptureStackInfo"));
			info.setFont(info.getFont().deriveFont(Font.ITALIC));
			profilePanel.add(info, new CellConstraints(3, 23, 13, 1));			
			
			profileListPanel = new PanelAddRemoveUpDown(Resource.getString("OptionsDialog.availableProfiles"), list);
			profileListPanel.getBtnAdd().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// The name from the input box is cleaned by FileUtil.replaceUglyChars. An
					// empty result is refused, and so is a name that already exists.
					String name = JOptionPane.showInputDialog(OptionsDialog.this, Resource.getString("OptionsDialog.insertProfileName"));
					name = FileUtil.replaceUglyChars(name);
					
					if(name == null || name.isEmpty()) {
						JOptionPane.showMessageDialog(OptionsDialog.this, Resource.getString("OptionsDialog.insertValidProfileName"));
					}
					else {
						if(CaptureProfile.getAvailableProfileNames().contains(name)) {
							JOptionPane.showMessageDialog(OptionsDialog.this, Resource.getString("OptionsDialog.profileExists"));
							return;
						}
						// New profiles start at 640 x 480 with a 300 x 300 cutout.
						CaptureProfile profile = new CaptureProfile();
						profile.setName(name);
						profile.setShortName(name);
						profile.setHeight(480);
						profile.setWidth(640);
						profile.setCutoutWidth(300);
						profile.setCutoutHeight(300);
						profile.resetCutoutBox();
				
						addProfile(profile, list);
					}
				}
			});
			profileListPanel.getBtnRemove().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					CaptureProfile profile = (CaptureProfile) list.getSelectedValue();
					if(profile == null) {
						return;
					}
					// The profile in use cannot be removed.
					if(getSettings().getCurrentProfile().equals(profile)) {
						JOptionPane.showMessageDialog(OptionsDialog.this, Resource.getString("OptionsDialog.profileInUse"));
						return;
					}
					// OK_OPTION and YES_OPTION are both 0 in JOptionPane, so comparing against
					// YES_OPTION accepts OK here.
					if(JOptionPane.showConfirmDialog(OptionsDialog.this, Resource.getString("OptionsDialog.removeProfileValue", profile.getName()), Resource.getString("OptionsDialog.pleaseConfirm"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
						removeProfile(profile, list);
					}
				}
			});
			profileListPanel.getBtnUp().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					CaptureProfile profile = (CaptureProfile) list.getSelectedValue();
					if(profile == null) {
						return;
					}
					// The swap happens in the settings list. The list model is then rebuilt from
					// it and the moved profile selected again. Moving the profile at index 1 up
					// puts it at 0 and disables Up.
					int index = getSettings().getCaptureProfiles().indexOf(profile);
					if(index > 0) {
						Collections.swap(getSettings().getCaptureProfiles(), index, index - 1);
						dataModel.clear();
						for(CaptureProfile f : getSettings().getCaptureProfiles()) {
							dataModel.addElement(f);
						}
						list.setSelectedValue(profile, true);
						profileListPanel.getBtnUp().setEnabled(index - 1 != 0);
						profileListPanel.getBtnDown().setEnabled(true);
					}
				}
			});
			profileListPanel.getBtnDown().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					CaptureProfile profile = (CaptureProfile) list.getSelectedValue();
					if(profile == null) {
						return;
					}
					int index = getSettings().getCaptureProfiles().indexOf(profile);
					// Moving down is refused for an unknown profile or the last one. After a move,
					// Down is disabled if the profile has reached the last index.
					if(index != -1 && index != getSettings().getCaptureProfiles().size()-1) {
						Collections.swap(getSettings().getCaptureProfiles(), index, index + 1);
						dataModel.clear();
						for(CaptureProfile f : getSettings().getCaptureProfiles()) {
							dataModel.addElement(f);
						}
						list.setSelectedValue(profile, true);
						profileListPanel.getBtnDown().setEnabled(index + 1 != getSettings().getCaptureProfiles().size()-1);
						profileListPanel.getBtnUp().setEnabled(true);
					}
				}
			});
			profilePanel.add(profileListPanel, new CellConstraints(1, 1, 1, 30));
			
			
			// Single selection, so the detail fields describe exactly one profile or none.
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setCellRenderer(new ProfileListCellRenderer());
			// Fills every detail field from the selected profile. With no selection, it clears
			// them all and disables the editors.
			list.addListSelectionListener(new ListSelectionListener() {
				
				@Override
				public void valueChanged(ListSelectionEvent e) {
					CaptureProfile p = (CaptureProfile) list.getSelectedValue();
					for(Component c : components) {
						c.setEnabled(p != null);
					}
					nameField.setText(p == null ? null : p.getName());
					shortNameField.setText(p == null ? null : p.getShortName());
					comboBox.setSelectedItem(p == null ? null : p.getPlanet());
					comboBoxAlignment.setSelectedItem(p == null ? null : p.getAlignment());
					boxWidth.setText(p == null ? null : p.getSize().width+"");
					boxHeight.setText(p == null ? null : p.getSize().height+"");
					cutoutWidth.setText(p == null ? null : p.getCutoutWidth()+"");
					cutoutHeight.setText(p == null ? null : p.getCutoutHeight()+"");
					mirroredFITS.setSelected(p == null ? false : p.isMirroredFITS());
					stackModel.setValue(p == null ? Integer.valueOf(0) : Integer.valueOf(p.getStackFrames()));
					stackSpinner.setEnabled(p == null ? false : p.isPlanet());
				}
			});
			
			// Only selectable planet types are offered. Adding the first item selects it and fires
			// the combo's listener, which does nothing yet because the profile list has no
			// selection.
			for(PlanetType p : PlanetType.values()) {
				if(p.isSelectable()) {
					comboBox.addItem(p);
				}
			}
			
			// Selecting the profile in use fills all detail fields through the list selection
			// listener.
			list.setSelectedValue(getSettings().getCurrentProfile(), true);
		}
		return profilePanel;
	}
	
	protected void addProfile(CaptureProfile profile, JList list) {
		// The cam panel receives the profile first, or the settings without a main window (settings
		// wizard); the list then shows and selects it.
		if (owner != null) {
			owner.getCamPanel().addNewProfile(profile);
		} else {
			getSettings().getCaptureProfiles().add(profile);
		}
		((DefaultListModel) list.getModel()).addElement(profile);
		list.setSelectedValue(profile, true);
	}
	
	/**
	 * Public entry points for other windows. They use profileList, which exists once
	 * getProfilePanel has run, and the constructor runs it.
	 */
	public void addProfile(CaptureProfile profile) {
		addProfile(profile, profileList);
	}
	public void removeProfile(CaptureProfile profile) {
		removeProfile(profile, profileList);
	}
	protected void removeProfile(CaptureProfile profile, JList list) {
		// The list entry is only dropped if the cam panel accepted the removal, or without a main
		// window if the profile's file could be deleted.
		if(owner != null ? owner.getCamPanel().removeProfile(profile)
				: profile.delete() && getSettings().getCaptureProfiles().remove(profile)) {
			((DefaultListModel) list.getModel()).removeElement(profile);
		}
	}
	
	// --------------- focuser stuff --------------------------------------------------------
	
	private JPanel getFocuserPanel() {
		// Focuser page: the use check box, ten filter rows with a focus position spinner each,
		// then options for storing, relative moves, threading, polling and step sizes.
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
			checkBoxRelative = new JCheckBox(Resource.getString("OptionsDialog.useRelativePos"));
			checkBoxThreaded = new JCheckBox(Resource.getString("OptionsDialog.guideRunThread"));
			
			// Kept in a field because the INDI page re-enables it when the INDI choice changes.
			chckbxFocuser = new JCheckBox(Resource.getString("OptionsDialog.useASCOMFocuser"));
			chckbxFocuser.setBounds(30, 15, 134, 18);
			chckbxFocuser.setSelected(SETTINGS.useFocuser);
			// The focuser checkbox is enabled on Windows (ASCOM) and, elsewhere, with an INDI server.
			chckbxFocuser.setEnabled(SystemInfo.IS_OS_WINDOWS || SETTINGS.useIndiServer);
			chckbxFocuser.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Checking tries to connect a focuser. On success each row's spinner model is
					// rebuilt; on failure the box is unchecked again and any focuser is closed.
					// Unchecking closes it.
					if(chckbxFocuser.isSelected()) {
						if(initFocuserInterface()) {
							for(FilterAndSpinnerPanel p : filterAndSpinnerPanels)
								p.initSpinnerModel();
						}
						else {
							chckbxFocuser.setSelected(false);
							resetFocuser();
						}
					}
					else {
						resetFocuser();
					}
					// The focuser is read after connecting or closing, so the widgets below
					// reflect the new state. Relative mode is offered only if the focuser supports
					// it, and forced on when the focuser cannot report absolute positions. Auto
					// store works only in absolute mode.
					IFocuser focuser = SETTINGS.getFocuser();
					
					SETTINGS.useFocuser = chckbxFocuser.isSelected();
					updateEnablements(filterAndSpinnerPanels);
					checkBoxRelative.setEnabled(
							chckbxFocuser.isSelected() && focuser != null && focuser.supportsRelative()  
					);
					if(!checkBoxRelative.isSelected() && focuser != null && !focuser.supportsPosition()) {
						checkBoxRelative.setSelected(true);
					}
					chckbxAutoStore.setEnabled(
							chckbxFocuser.isSelected() && !checkBoxRelative.isSelected()
					);
					checkBoxThreaded.setEnabled(
							chckbxFocuser.isSelected() && focuser != null
					);
					// The cam panel's focuser controls are shown only while a focuser object
					// exists.
					owner.getCamPanel().getFocuserPanel().setVisible(focuser != null);
					owner.getCamPanel().focuserChanged();
				}
			});
			focuserPanel.add(chckbxFocuser, new CellConstraints(1, 1, 3, 1));
			
			// filter with focus spinner
			
			filterAndSpinnerPanels = new ArrayList<FilterAndSpinnerPanel>();
			// Ten rows sit at grid rows 3, 5, ..., 21, and gridY ends at 23 for the auto store
			// box. After it come relative at 25, threaded at 27, poll time at 29, step at 31 and
			// fast step at 33.
			int gridY = 3;
			for(int i = 0; i < 10; i++) {
				FilterAndSpinnerPanel p = new FocuserFilterAndSpinnerPanel(this, i);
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
					// Switching between relative and absolute zeroes every filter's stored focus
					// position.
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
			
			// Poll interval from 500 to 60000 ms, in steps of 250. A connected focuser restarts
			// its timer with the new value.
			final SpinnerNumberModel model = GuiUtil.createSpinnerModel(SETTINGS.focuserSyncTime, 500, 60000, 250);
			syncSpinner = new JSpinner(model);
			model.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Integer value = (Integer)model.getValue();
					SETTINGS.focuserSyncTime = value;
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

			// Step sizes from 1 to 1000. The cam panel's focuser controls are told after each
			// change.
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

			// Run last, because updateEnablements also switches the step, fast step and sync
			// spinners, which must exist by now.
			updateFocuserWidgets();
		}
		return focuserPanel;
	}

	/**
	 * Applies the chain enablement to the focuser rows. Then, only while a focuser is in use, it
	 * rebuilds each row's spinner model.
	 */
	public void updateFocuserWidgets() {
		updateEnablements(filterAndSpinnerPanels);
		if(!SETTINGS.useFocuser)
			return;
		
		for(FilterAndSpinnerPanel p : filterAndSpinnerPanels) {
			p.initSpinnerModel();
		}
	}

	// --------------- indi stuff --------------------------------------------------------
	
	private JPanel getIndiPanel() {
		if(indiPanel == null) {
			indiPanel = new JPanel();
			indiPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
			FormLayout layout = GuiUtil.createFormLayout(3, 2);
			layout.setColumnSpec(1, ColumnSpec.decode("114dlu"));
			layout.setColumnSpec(3, ColumnSpec.decode("50dlu"));
			layout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1.0)"));
			indiPanel.setLayout(layout);
			
			// use INDI server: filter wheel, focuser and telescope are then chosen from its devices
			
			final JCheckBox chckbxIndi = new JCheckBox(Resource.getString("OptionsDialog.useIndiServer"));
			chckbxIndi.setSelected(SETTINGS.useIndiServer);
			chckbxIndi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useIndiServer = chckbxIndi.isSelected();
					// The focuser box on the focuser page is re-evaluated whenever this choice
					// changes.
					chckbxFocuser.setEnabled(SystemInfo.IS_OS_WINDOWS || SETTINGS.useIndiServer);
				}
			});
			indiPanel.add(chckbxIndi, new CellConstraints(1, 1, 5, 1));
			
			// connect: INDIServerDialog asks for host and port and keeps them once connected
			
			JButton btnConnect = new JButton(Resource.getString("OptionsDialog.connectIndiServer"));
			btnConnect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					INDIServerDialog.showConnectDialog();
				}
			});
			indiPanel.add(btnConnect, new CellConstraints(1, 3));
		}
		return indiPanel;
	}

	// --------------- rotator stuff --------------------------------------------------------
	
	private JPanel getRotatorPanel() {
		// Rotator page: one check box and ten filter rows, each with an angle spinner.
		if(rotatorPanel == null) {
			rotatorPanel = new JPanel();
			rotatorPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
			FormLayout layout = GuiUtil.createFormLayout(3, 11);
			layout.setColumnSpec(1, ColumnSpec.decode("114dlu"));
			layout.setColumnSpec(3, ColumnSpec.decode("50dlu"));
			layout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1.0)"));
			rotatorPanel.setLayout(layout);
			
			// use rotator: the ASCOM rotator is chosen and connected by RotatorHelper
			
			chckbxRotator = new JCheckBox(Resource.getString("OptionsDialog.useASCOMRotator"));
			chckbxRotator.setSelected(SETTINGS.useRotator);
			chckbxRotator.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// If connecting fails, the box is unchecked again. An unchecked box then
					// closes any rotator before the setting is stored.
					if(chckbxRotator.isSelected() && !RotatorHelper.createRotator(null)) {
						chckbxRotator.setSelected(false);
					}
					if(!chckbxRotator.isSelected()) {
						resetRotator();
					}
					SETTINGS.useRotator = chckbxRotator.isSelected();
					updateRotatorWidgets();
				}
			});
			rotatorPanel.add(chckbxRotator, new CellConstraints(1, 1, 3, 1));
			
			// filter with rotator angle spinner
			
			rotatorFilterPanels = new ArrayList<FilterAndSpinnerPanel>();
			int gridY = 3;
			for(int i = 0; i < 10; i++) {
				FilterAndSpinnerPanel p = new RotatorFilterAndSpinnerPanel(this, i);
				rotatorFilterPanels.add(p);
				rotatorPanel.add(p, new CellConstraints(1, gridY, 5, 1));
				gridY += 2;
			}
			updateRotatorWidgets();
		}
		return rotatorPanel;
	}

	/**
	 * Unlike the focuser rows, all ten rotator rows are enabled or disabled together by the check
	 * box, and every row's spinner model is rebuilt.
	 */
	private void updateRotatorWidgets() {
		for(FilterAndSpinnerPanel p : rotatorFilterPanels) {
			p.getCombo().setEnabled(chckbxRotator.isSelected());
			p.getSpinner().setEnabled(chckbxRotator.isSelected());
			p.initSpinnerModel();
		}
	}

	/**
	 * Closes the rotator and clears its interface name. Does nothing when none is connected.
	 */
	private void resetRotator() {
		if (SETTINGS.getRotator() != null) {
			SETTINGS.getRotator().close();
			SETTINGS.setRotator(null);
			SETTINGS.rotatorInterface = "";
		}
	}

    // Builds the filter wheel settings panel lazily on first access.
    private JPanel getFilterWheelPanel() {
        if (filterWheelPanel == null) {
            filterWheelPanel = new JPanel();
            filterWheelPanel.setBorder(EMPTY_BORDER);
            FormLayout formLayout = GuiUtil.createFormLayout(5, 8);
            formLayout.setRowSpec(2, RowSpec.decode("10dlu"));
            formLayout.setRowSpec(3, RowSpec.decode("fill:30dlu"));
            formLayout.setRowSpec(4, RowSpec.decode("30dlu"));
            formLayout.setRowSpec(8, RowSpec.decode("10dlu"));
            formLayout.setRowSpec(12, RowSpec.decode("10dlu"));

            formLayout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(0.2)"));
            formLayout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(0.2)"));
            formLayout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(0.2)"));
            formLayout.setColumnSpec(7, ColumnSpec.decode("fill:default:grow(0.2)"));
            formLayout.setColumnSpec(9, ColumnSpec.decode("fill:default:grow(0.2)"));
            filterWheelPanel.setLayout(formLayout);
            CellConstraints cc = new CellConstraints();

            // All position combos share one array whose first entry is null, the choice for no
            // filter.
            List<Filter> filterList = new ArrayList<>();
            filterList.add(null);
            filterList.addAll(Filter.getAvailableFilters());
            Object[] filters = filterList.toArray();

            // Each combo starts with the filter stored for its wheel slot (0 to 9). It reports
            // changes through fwFilterChanged, which also re-enables the slots that follow.
            fw1ComboBox = new JComboBox<>(filters);
            fw1ComboBox.setEnabled(SETTINGS.useFilterWheel);
            initFilterCombo(fw1ComboBox);
            fw1ComboBox.setSelectedItem(Filter.getWheelFilter(0));
            fw1ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw1ComboBox.getSelectedItem(), 0);
                }
            });
            filterWheelPanel.add(fw1ComboBox, cc.xy(1, 7));

            fw2ComboBox = new JComboBox<>(filters);
            fw2ComboBox.setEnabled(SETTINGS.useFilterWheel);
            initFilterCombo(fw2ComboBox);
            fw2ComboBox.setSelectedItem(Filter.getWheelFilter(1));

            fw2ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw2ComboBox.getSelectedItem(), 1);
                }
            });
            filterWheelPanel.add(fw2ComboBox, cc.xy(3, 7));

            fw3ComboBox = new JComboBox<>(filters);
            fw3ComboBox.setEnabled(SETTINGS.useFilterWheel);
            initFilterCombo(fw3ComboBox);
            fw3ComboBox.setSelectedItem(Filter.getWheelFilter(2));

            fw3ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw3ComboBox.getSelectedItem(), 2);
                }
            });
            filterWheelPanel.add(fw3ComboBox, cc.xy(5, 7));

            fw4ComboBox = new JComboBox<>(filters);
            fw4ComboBox.setEnabled(SETTINGS.useFilterWheel);
            initFilterCombo(fw4ComboBox);
            fw4ComboBox.setSelectedItem(Filter.getWheelFilter(3));

            fw4ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw4ComboBox.getSelectedItem(), 3);
                }
            });
            filterWheelPanel.add(fw4ComboBox, cc.xy(7, 7));

            fw5ComboBox = new JComboBox<>(filters);
            fw5ComboBox.setEnabled(SETTINGS.useFilterWheel);
            initFilterCombo(fw5ComboBox);
            fw5ComboBox.setSelectedItem(Filter.getWheelFilter(4));

            fw5ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw5ComboBox.getSelectedItem(), 4);
                }
            });
            filterWheelPanel.add(fw5ComboBox, cc.xy(9, 7));

            fw6ComboBox = new JComboBox<>(filters);
            fw6ComboBox.setEnabled(SETTINGS.useFilterWheel);
            fw6ComboBox.setSelectedItem(Filter.getWheelFilter(5));
            initFilterCombo(fw6ComboBox);
            fw6ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw6ComboBox.getSelectedItem(), 5);
                }
            });
            // Slots 6 to 10 sit in grid row 11, under the first five in row 7, at columns 1, 3, 5,
            // 7 and 9.
            filterWheelPanel.add(fw6ComboBox, cc.xy(1, 11));

            fw7ComboBox = new JComboBox<>(filters);
            fw7ComboBox.setEnabled(SETTINGS.useFilterWheel);
            fw7ComboBox.setSelectedItem(Filter.getWheelFilter(6));
            initFilterCombo(fw7ComboBox);
            fw7ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw7ComboBox.getSelectedItem(), 6);
                }
            });
            filterWheelPanel.add(fw7ComboBox, cc.xy(3, 11));

            fw8ComboBox = new JComboBox<>(filters);
            fw8ComboBox.setEnabled(SETTINGS.useFilterWheel);
            fw8ComboBox.setSelectedItem(Filter.getWheelFilter(7));
            initFilterCombo(fw8ComboBox);
            fw8ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw8ComboBox.getSelectedItem(), 7);
                }
            });
            filterWheelPanel.add(fw8ComboBox, cc.xy(5, 11));

            fw9ComboBox = new JComboBox<>(filters);
            fw9ComboBox.setEnabled(SETTINGS.useFilterWheel);
            fw9ComboBox.setSelectedItem(Filter.getWheelFilter(8));
            initFilterCombo(fw9ComboBox);
            fw9ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw9ComboBox.getSelectedItem(), 8);
                }
            });
            filterWheelPanel.add(fw9ComboBox, cc.xy(7, 11));

            fw10ComboBox = new JComboBox<>(filters);
            fw10ComboBox.setEnabled(SETTINGS.useFilterWheel);
            fw10ComboBox.setSelectedItem(Filter.getWheelFilter(9));
            initFilterCombo(fw10ComboBox);
            fw10ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw10ComboBox.getSelectedItem(), 9);
                }
            });
            filterWheelPanel.add(fw10ComboBox, cc.xy(9, 11));

            // Built only after all ten combos exist. fwFilterChanged and updateEnablements read
            // it.
            fwComboBoxes = new JComboBox[]{
                fw1ComboBox, fw2ComboBox, fw3ComboBox, fw4ComboBox, fw5ComboBox,
                fw6ComboBox, fw7ComboBox, fw8ComboBox, fw9ComboBox, fw10ComboBox
            };

            final JLabel burstsLabel = new JLabel(Resource.getString("OptionsDialog.filterWheelTuningValue", SETTINGS.filterWheelBursts));
            burstsLabel.setVisible(SETTINGS.useFilterWheel && FilterWheelHelper.supportsBurstTuning());
            filterWheelPanel.add(burstsLabel, cc.xywh(1, 13, 5, 1));

            // Burst tuning from 1 to 100. The slider and its label are shown only for interfaces
            // that support it.
            final Slider burstsSlider = new Slider(1, 100, SETTINGS.filterWheelBursts);
            burstsSlider.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent evt) {
                    SETTINGS.filterWheelBursts = burstsSlider.getValue();
                    burstsLabel.setText(Resource.getString("OptionsDialog.filterWheelTuningValue", SETTINGS.filterWheelBursts));
                }
            });
            burstsSlider.setVisible(SETTINGS.useFilterWheel && FilterWheelHelper.supportsBurstTuning());
            filterWheelPanel.add(burstsSlider, cc.xywh(5, 13, 3, 1));

            final JCheckBox showPositions = new JCheckBox(Resource.getString("OptionsDialog.showFilterPosition"));
            showPositions.setSelected(SETTINGS.showFilterPosition);
            showPositions.setEnabled(SETTINGS.useFilterWheel);
            showPositions.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SETTINGS.showFilterPosition = showPositions.isSelected();
                    // Filter colours are recomputed for position display only while a wheel is in
                    // use. The live view's filter buttons are then refreshed.
                    Filter.updateColor(SETTINGS.useFilterWheel && showPositions.isSelected());
                    filterWheelPanel.repaint();
                    owner.getLiveView().updateFilterButtons();
                }
            });
            filterWheelPanel.add(showPositions, cc.xywh(1, 15, 5, 1));

            // A HashSet drops duplicate port names. Its order is unspecified, so the ports may be
            // listed in any order.
            Collection<String> portList = new HashSet<>();
            for (SerialPort port : SerialPort.getCommPorts()) {
                portList.add(port.getSystemPortName());
            }

            wheelComPortComboBox = new JComboBox<>(portList.toArray());
            wheelComPortComboBox.setSelectedItem(SETTINGS.filterWheelComPort);
            wheelComPortComboBox.setEnabled(SETTINGS.useFilterWheel);

            final JButton initializeButton = new JButton(Resource.getString("OptionsDialog.initWheel"));

            wheelInterfaceComboBox = new JComboBox<>(FilterWheel.getAvailableInterfaces());
            if (SETTINGS.useFilterWheel && FilterWheelHelper.getWheel() != null) {
                wheelInterfaceComboBox.setSelectedItem(FilterWheelHelper.getWheel().getType());
                wheelComPortComboBox.setVisible(FilterWheelHelper.getWheel().getType().supportsCOMPort());
            }
            wheelInterfaceComboBox.setEnabled(SETTINGS.useFilterWheel);
            wheelInterfaceComboBox.setMaximumRowCount(20);
            wheelInterfaceComboBox.setRenderer(new FilterWheelComboBoxRenderer(wheelInterfaceComboBox));

            // Changing the interface only changes which extra controls are visible. Nothing
            // connects until the initialize button is pressed.
            wheelInterfaceComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FilterWheel interFace = (FilterWheel) wheelInterfaceComboBox.getSelectedItem();
                    if (interFace == null) {
                        return;
                    }
                    wheelComPortComboBox.setVisible(interFace.supportsCOMPort());
                    burstsLabel.setVisible(interFace.supportsBurstTuning());
                    burstsSlider.setVisible(interFace.supportsBurstTuning());
                }
            });
            filterWheelPanel.add(wheelInterfaceComboBox, cc.xyw(5, 1, 3));

            wheelComPortComboBox.setVisible(wheelInterfaceComboBox.getSelectedItem() != FilterWheel.ASCOM);
            filterWheelPanel.add(wheelComPortComboBox, cc.xy(9, 1));

            filterWheelCheckBox = new JCheckBox(Resource.getString("OptionsDialog.motorizedWheel"));

            filterWheelCheckBox.setSelected(SETTINGS.useFilterWheel);
            filterWheelCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Unchecking closes the wheel and disables all position combos. Checking
                    // enables the first combo and the chain after it.
                    wheelInterfaceComboBox.setEnabled(filterWheelCheckBox.isSelected());
                    wheelComPortComboBox.setEnabled(filterWheelCheckBox.isSelected());
                    initializeButton.setEnabled(filterWheelCheckBox.isSelected());
                    SETTINGS.useFilterWheel = filterWheelCheckBox.isSelected();
                    if (!filterWheelCheckBox.isSelected()) {
                        resetFilterWheel();
                    }
                    updateEnablements(fwComboBoxes);
                }
            });
            filterWheelPanel.add(filterWheelCheckBox, cc.xyw(1, 1, 3));

            initializeButton.setEnabled(SETTINGS.useFilterWheel);
            initializeButton.setFont(initializeButton.getFont().deriveFont(Font.BOLD));
            initializeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Connects the chosen interface and port. On failure everything wheel-related
                    // is disabled and the settings are cleared, and an RGB delay of -2, the
                    // RGB_DELAY_WAIT choice on the filter page, becomes a 5-second delay. On
                    // success the port is stored.
                    boolean isOk = initFilterWheelInterface((FilterWheel) wheelInterfaceComboBox.getSelectedItem(),
                            (String) wheelComPortComboBox.getSelectedItem());
                    if (!isOk) {
                        wheelInterfaceComboBox.setEnabled(false);
                        wheelComPortComboBox.setEnabled(false);
                        initializeButton.setEnabled(false);
                        updateEnablements(rgbComboBoxes);
                        updateEnablements(fwComboBoxes);
                        showPositions.setEnabled(false);
                        SETTINGS.useFilterWheel = false;
                        SETTINGS.filterWheelInterface = "";
                        filterWheelCheckBox.setSelected(false);
                        if (SETTINGS.rgbDelay == -2) {
                            SETTINGS.rgbDelay = 5;
                        }
                    } else {
                        SETTINGS.useFilterWheel = true;
                        showPositions.setEnabled(true);
                        SETTINGS.filterWheelComPort = (String) wheelComPortComboBox.getSelectedItem();
                    }

                    // The main window is told in both cases.
                    owner.autoguiderChanged();
                }
            });
            filterWheelPanel.add(initializeButton, cc.xyw(1, 3, 9));

            // Labels #1 to #5 go above row 7 and #6 to #10 above row 11, at columns 1 to 9 in
            // steps of 2.
            int x = 1;
            for (int i = 1; i < 6; i++) {
                JLabel numberLabel = new JLabel("#" + i);
                filterWheelPanel.add(numberLabel, cc.xy(x, 5, CellConstraints.LEFT, CellConstraints.BOTTOM));
                x += 2;
            }

            x = 1;
            for (int i = 6; i < 11; i++) {
                JLabel numberLabel = new JLabel("#" + i);
                filterWheelPanel.add(numberLabel, cc.xy(x, 9, CellConstraints.LEFT, CellConstraints.BOTTOM));
                x += 2;
            }
            // The filter panel was built earlier in the constructor, so rgbComboBoxes and
            // chckbxRgbSequence already exist when this runs.
            updateEnablements(rgbComboBoxes);
            updateEnablements(fwComboBoxes);
        }

        return filterWheelPanel;
    }

    /**
     * Filter page: the editable filter list at the top, then the RGB sequence with its delay, ten
     * slot combos and a reset option.
     */
    private JPanel getFilterPanel() {
        if (filterPanel == null) {
            filterPanel = new JPanel();
            filterPanel.setBorder(EMPTY_BORDER);
            FormLayout fl_filterPanel = GuiUtil.createFormLayout(6, 7);
            fl_filterPanel.setColumnSpec(1, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setColumnSpec(3, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setColumnSpec(5, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setColumnSpec(7, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setColumnSpec(9, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setColumnSpec(11, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setRowSpec(1, RowSpec.decode("fill:default:grow(1.0)"));
            fl_filterPanel.setRowSpec(2, RowSpec.decode("fill:20dlu"));
            fl_filterPanel.setRowSpec(6, RowSpec.decode("3px"));
            fl_filterPanel.setRowSpec(10, RowSpec.decode("3px"));
            fl_filterPanel.setRowSpec(12, RowSpec.decode("20dlu"));
            filterPanel.setLayout(fl_filterPanel);

            filterListPanel = new JPanel();

            FormLayout fl_filterListPanel = GuiUtil.createFormLayout(5, 7);
            fl_filterListPanel.setRowSpec(10, RowSpec.decode("fill:40dlu"));
            fl_filterListPanel.setRowSpec(11, RowSpec.decode("fill:default:grow(1.0)"));
            fl_filterListPanel.setColumnSpec(2, ColumnSpec.decode("fill:default:grow(0.5)"));
            fl_filterListPanel.setColumnSpec(6, ColumnSpec.decode("20dlu"));
            fl_filterListPanel.setColumnSpec(9, ColumnSpec.decode("100dlu"));
            filterListPanel.setLayout(fl_filterListPanel);

            final JButton filterColorButton = new JButton(Resource.getString("OptionsDialog.nightModeColor"));
            filterColorButton.setEnabled(false);

            final JTextField nameField = new TextField();
            nameField.setEnabled(false);

            final JCheckBox useAsFocus = new JCheckBox(Resource.getString("OptionsDialog.focusOnly"));
            useAsFocus.setEnabled(false);

            final JCheckBox useAsRGB = new JCheckBox(Resource.getString("OptionsDialog.useRGBIcon"));
            useAsRGB.setEnabled(false);

            final JCheckBox useNameInToolbar = new JCheckBox(Resource.getString("OptionsDialog.showNameInToolbar"));
            useNameInToolbar.setEnabled(false);

            // The list and the RGB combos start from the same array. Its first entry is null, so a
            // slot can be left empty and the list has a row for no filter.
            List<Filter> filters = new ArrayList<Filter>();
            filters.add(null);
            filters.addAll(Filter.getAvailableFilters());
            final Object[] availableFilters = filters.toArray();

            JLabel lblAvailableFilters = new JLabel(Resource.getString("OptionsDialog.availableFilters"));
            
            filterListPanel.add(lblAvailableFilters, new CellConstraints(1, 1, 7, 1));
            final JButton btnRemove = new JButton(Resource.getString("OptionsDialog.remove"));
            final JButton btnUp = new JButton(Images.UP);
            final JButton btnDown = new JButton(Images.DOWN);

            final JScrollPane scrollPane = new JScrollPane();
            filterListPanel.add(scrollPane, new CellConstraints(1, 3, 3, 9));

            final DefaultListModel dataModel = new DefaultListModel();
            for (Object o : availableFilters) {
                dataModel.addElement(o);
            }
            
            final JList list = new JList(dataModel);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            scrollPane.setViewportView(list);
            list.setCellRenderer(new FilterListCellRenderer());
            // Every edit control is enabled only for a real filter. The up and down buttons also
            // need more than one entry.
            list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(final ListSelectionEvent e) {
                    final Filter f = (Filter) list.getSelectedValue();
                    btnRemove.setEnabled(f != null);
                    btnUp.setEnabled(f != null && availableFilters.length > 1);
                    btnDown.setEnabled(f != null && availableFilters.length > 1);
                    filterColorButton.setEnabled(f != null);
                    nameField.setEnabled(f != null);
                    filterColorButton.setIcon(f != null ? f.getBigIcon() : null);
                    nameField.setText(f != null ? f.getName() : null);
                    useAsFocus.setEnabled(f != null);
                    useAsFocus.setSelected(f != null && f.useForFocusing());
                    useAsRGB.setEnabled(f != null);
                    useAsRGB.setSelected(f != null && f.useRGBIcon());
                    useNameInToolbar.setEnabled(f != null);
                    useNameInToolbar.setSelected(f != null && f.useNameInToolbar());
                    // This overrides the filterColorButton.setEnabled(f != null) call above. The
                    // colour button stays disabled while the filter uses the RGB icon, the same rule
                    // the RGB checkbox applies in the useAsRGB action listener below.
                    filterColorButton.setEnabled(f != null && !f.useRGBIcon());
                }
            }); 

            final JButton btnAdd = new JButton(Resource.getString("OptionsDialog.add"));
            btnAdd.setIcon(Images.ADD);
            btnAdd.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    String name = JOptionPane.showInputDialog(OptionsDialog.this,
                            Resource.getString("OptionsDialog.insertFilterName"));
                    name = FileUtil.replaceUglyChars(name);
                    if (name == null || name.isEmpty()) {
                        JOptionPane.showMessageDialog(OptionsDialog.this, Resource
                                .getString("OptionsDialog.insertValidFilterName"));
                        return;
                    }

                    if (Filter.getAvailableFilterNames().contains(name)) {
                        JOptionPane.showMessageDialog(OptionsDialog.this, Resource
                                .getString("OptionsDialog.filterExists"));
                        return;
                    }

                    // A new filter goes into the settings, the list and, through filterAdded,
                    // every slot combo on this page and the device pages. The action cache
                    // Action.ACTIONS is emptied afterwards.
                    final Filter filter = new Filter(name, null, SETTINGS.showFilterPosition);
                    getSettings().getFilters().add(filter);
                    ((DefaultListModel)list.getModel()).addElement(filter);
                    filterAdded(filter);
                    
                    Action.ACTIONS.clear();
                }
            });
            filterListPanel.add(btnAdd, new CellConstraints(1, 13));

            btnRemove.setEnabled(false);
            btnRemove.setIcon(Images.REMOVE);
            btnRemove.addActionListener(new ActionListener() {
                
                public void actionPerformed(final ActionEvent e) {
                    final Filter filter = (Filter) list.getSelectedValue();
                    if (filter == null) {
                        return;
                    }
                    // The last remaining filter and the filter in use cannot be removed.
                    if (getSettings().getFilters().size() == 1) {
                        JOptionPane.showMessageDialog(OptionsDialog.this,
                                Resource.getString("OptionsDialog.cantRemoveFilter"),
                                Resource.getString("OptionsDialog.info"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    
                    if (getSettings().currentFilter == filter) {
                        JOptionPane.showMessageDialog(OptionsDialog.this,
                                Resource.getString("OptionsDialog.filterIsSelected"),
                                Resource.getString("OptionsDialog.info"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    
                    final int ans = JOptionPane.showConfirmDialog(OptionsDialog.this, Resource
                            .getString("OptionsDialog.removeFilterValue", filter.getName()),
                            Resource.getString("OptionsDialog.pleaseConfirm"), JOptionPane.OK_CANCEL_OPTION);
                    // After removal, filterRemoved clears the filter from every combo and switches
                    // the RGB sequence off.
                    if (ans == JOptionPane.OK_OPTION) {
                        getSettings().getFilters().remove(filter);
                        ((DefaultListModel)list.getModel()).removeElement(filter);
                        filterRemoved(filter);
                    }
                }
            });
            filterListPanel.add(btnRemove, new CellConstraints(3, 13));

            btnUp.setEnabled(false);
            btnUp.setToolTipText(Resource.getString("OptionsDialog.movePosUp"));
            btnUp.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter filter = (Filter) list.getSelectedValue();
                    if (filter == null) {
                        return;
                    }
                    // The swap is done in the settings list. The list model is rebuilt from it and
                    // the filter selected again; Up is disabled once the filter reaches index 0.
                    final int index = getSettings().getFilters().indexOf(filter);
                    if (index <= 0) {
                        return;
                    }
                    Collections.swap(getSettings().getFilters(), index, index - 1);
                    
                    dataModel.clear();
                    for (Filter f : getSettings().getFilters()) {
                        dataModel.addElement(f);
                    }
                    list.setSelectedValue(filter, true);

                    btnUp.setEnabled((index - 1) != 0);
                    btnDown.setEnabled(true);
                }
            });
            filterListPanel.add(btnUp, new CellConstraints(5, 3, 1, 5));

            btnDown.setEnabled(false);
            btnDown.setToolTipText(Resource.getString("OptionsDialog.movePosDown"));
            btnDown.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter filter = (Filter) list.getSelectedValue();
                    if (filter == null) {
                        return;
                    }
                    final int index = getSettings().getFilters().indexOf(filter);
                    // Moving down stops at the last settings entry. Down is disabled when the
                    // filter arrives there.
                    if (index == -1 || index == getSettings().getFilters().size() - 1) {
                        return;
                    }
                    Collections.swap(getSettings().getFilters(), index, index + 1);
                    
                    dataModel.clear();
                    for (Filter f : getSettings().getFilters()) {
                        dataModel.addElement(f);
                    }
                    list.setSelectedValue(filter, true);
                    
                    btnDown.setEnabled((index + 1) != (getSettings().getFilters().size() - 1));
                    btnUp.setEnabled(true);
                }
            });
            filterListPanel.add(btnDown, new CellConstraints(5, 9, 1, 2));

            final JLabel label = new JLabel(Resource.getString("OptionsDialog.name"));
            filterListPanel.add(label, new CellConstraints(7, 3));

            filterListPanel.add(nameField, new CellConstraints(9, 3));
            nameField.setColumns(10);
            nameField.addKeyListener(new KeyListener() {
                public void keyTyped(final KeyEvent e) {}

                public void keyReleased(final KeyEvent e) {
                    // Renames live on each key release. A name that is empty after cleaning is
                    // ignored, and the old one stays.
                    final String name = FileUtil.replaceUglyChars(nameField.getText());
                    if (list.getSelectedValue() != null && StringUtil.notEmpty(name)) {
                        ((Filter) list.getSelectedValue()).setName(name);
                    }
                }

                public void keyPressed(final KeyEvent e) {}
            });

            
            filterColorButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter f = (Filter) list.getSelectedValue();
                    if (f == null) {
                        return;
                    }
                    // Every colour change in the chooser is applied at once to the filter, its
                    // icon and the live view buttons. No cancel listener is given, so the dialog's
                    // buttons only close it.
                    final JColorChooser colorChooser = new JColorChooser(f.getColor());
                    ColorSelectionModel model = colorChooser.getSelectionModel();
                    ChangeListener changeListener = new ChangeListener() {
                        public void stateChanged(ChangeEvent changeEvent) {
                            f.updateColor(colorChooser.getColor());
                            filterColorButton.setIcon(f.getBigIcon());
                            filterPanel.updateUI();
                            owner.getLiveView().updateFilterButtons();
                        }
                    };
                    model.addChangeListener(changeListener);
                    
                    JDialog dialog = JColorChooser.createDialog(layoutPanel, "Choose a color", true, colorChooser, null, null);
                    dialog.setVisible(true);
                }
            });
            filterListPanel.add(filterColorButton, new CellConstraints(7, 11, 3, 1));

            useAsFocus.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter f = (Filter) list.getSelectedValue();
                    if (f != null) {
                        f.useForFocusing(useAsFocus.isSelected());
                        filterColorButton.setIcon(f.getBigIcon());
                        filterPanel.repaint();
                        owner.getLiveView().updateFilterButtons();
                    }
                }
            });
            filterListPanel.add(useAsFocus, new CellConstraints(7, 5, 3, 1));

            useAsRGB.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter f = (Filter) list.getSelectedValue();
                    if (f != null) {
                        f.useRGBIcon(useAsRGB.isSelected());
                        filterColorButton.setIcon(f.getBigIcon());
                        filterColorButton.setEnabled(!useAsRGB.isSelected());
                        filterPanel.repaint();
                        owner.getLiveView().updateFilterButtons();
                    }
                }
            });
            filterListPanel.add(useAsRGB, new CellConstraints(7, 7, 3, 1));

            useNameInToolbar.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter f = (Filter) list.getSelectedValue();
                    if (f != null) {
                        f.useNameInToolbar(useNameInToolbar.isSelected());
                        // The filter name can appear in both toolbars, so both are rebuilt: true
                        // is the vertical one, false the horizontal.
                        owner.getLiveView().toolbarActionsChanged(true);
                        owner.getLiveView().toolbarActionsChanged(false);
                    }
                }
            });
            filterListPanel.add(useNameInToolbar, new CellConstraints(7, 9, 3, 1));

            // End of filter list

            // RGB sequence
            filterPanel.add(filterListPanel, new CellConstraints(1, 1, 9, 1));
            chckbxRgbSequence = new JCheckBox(Resource.getString("OptionsDialog.useRGBSequence"));
            filterPanel.add(chckbxRgbSequence, new CellConstraints(1, 3, 3, 1));
            chckbxRgbSequence.setSelected(SETTINGS.useRgbSequence);

            JLabel lblStartdelay = new JLabel(Resource.getString("OptionsDialog.delayBetween"));
            filterPanel.add(lblStartdelay, new CellConstraints(3, 3, 5, 1, CellConstraints.RIGHT,
                    CellConstraints.CENTER));

            // The delay combo is usable only while the RGB sequence is on.
            final JComboBox rgbDelayCombo = new JComboBox(Filter.RGB_DELAYS);
            filterPanel.add(rgbDelayCombo, new CellConstraints(9, 3));
            rgbDelayCombo.setEnabled(SETTINGS.useRgbSequence);
            // The stored delay is selected before rgbDelayCombo.addItemListener below.
            // Building the panel therefore does not write rgbDelay back.
            rgbDelayCombo.setSelectedItem(Filter.getCurrentRGBDelayString());

            filterPanel.add(new JLabel("#1"), new CellConstraints(1, 5));
            filterPanel.add(new JLabel("#2"), new CellConstraints(3, 5));
            filterPanel.add(new JLabel("#3"), new CellConstraints(5, 5));
            filterPanel.add(new JLabel("#4"), new CellConstraints(7, 5));
            filterPanel.add(new JLabel("#5"), new CellConstraints(9, 5));

            filterPanel.add(new JLabel("#6"), new CellConstraints(1, 9));
            filterPanel.add(new JLabel("#7"), new CellConstraints(3, 9));
            filterPanel.add(new JLabel("#8"), new CellConstraints(5, 9));
            filterPanel.add(new JLabel("#9"), new CellConstraints(7, 9));
            filterPanel.add(new JLabel("#10"), new CellConstraints(9, 9));

            // Ten slot combos in two rows of five. initAndAddRGBCombo gives each one its stored
            // filter before adding its listener.
            rgb1ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb1ComboBox, 0, new CellConstraints(1, 7));

            rgb2comboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb2comboBox, 1, new CellConstraints(3, 7));

            rgb3ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb3ComboBox, 2, new CellConstraints(5, 7));

            rgb4ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb4ComboBox, 3, new CellConstraints(7, 7));

            rgb5ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb5ComboBox, 4, new CellConstraints(9, 7));

            rgb6ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb6ComboBox, 5, new CellConstraints(1, 11));

            rgb7ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb7ComboBox, 6, new CellConstraints(3, 11));

            rgb8ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb8ComboBox, 7, new CellConstraints(5, 11));

            rgb9ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb9ComboBox, 8, new CellConstraints(7, 11));
            
            rgb10ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb10ComboBox, 9, new CellConstraints(9, 11));

            final JCheckBox chckbxResetSequence = new JCheckBox(Resource
                    .getString("OptionsDialog.resetFilterAtEnd"));
            filterPanel.add(chckbxResetSequence, new CellConstraints(1, 13, 12, 1));
            chckbxResetSequence.setSelected(SETTINGS.resetRGBSequence);
            // Enabled only while the sequence is on. The sequence box's listener keeps it that
            // way.
            chckbxResetSequence.setEnabled(getSettings().useRgbSequence);
            chckbxResetSequence.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    getSettings().resetRGBSequence = chckbxResetSequence.isSelected();
                }
            });

            // This array is filled only after all ten combos exist. Element 0 is slot #1 and
            // element 9 is slot #10. The chckbxRgbSequence listener below and the
            // updateEnablements call after it depend on it being set.
            rgbComboBoxes = new JComboBox[] { rgb1ComboBox, rgb2comboBox, rgb3ComboBox, rgb4ComboBox,
                    rgb5ComboBox, rgb6ComboBox, rgb7ComboBox, rgb8ComboBox, rgb9ComboBox, rgb10ComboBox };
            rgbDelayCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    // Maps the chosen text to the stored delay: the unused entry to -1, the direct
                    // one to 0 and the wait entry to -2. Any other text is parsed after every 's'
                    // is stripped, so "10s" becomes 10.
                    final String delay = (String) rgbDelayCombo.getSelectedItem();
                    if (delay.equals(Filter.RGB_DELAY_UNUSED)) {
                        SETTINGS.rgbDelay = -1;
                    } else if (delay.equals(Filter.RGB_DELAY_DIRECTLY)) {
                        SETTINGS.rgbDelay = 0;
                    } else if (delay.equals(Filter.RGB_DELAY_WAIT)) {
                        SETTINGS.rgbDelay = -2;
                    } else {
                        final int delayValue = Integer.parseInt(delay.replaceAll("s", ""));
                        SETTINGS.rgbDelay = delayValue;
                    }
                }
            });

            chckbxRgbSequence.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    // Turning the sequence on enables the delay, the reset option and the slot
                    // chain; turning it off disables them all.
                    rgbDelayCombo.setEnabled(chckbxRgbSequence.isSelected());
                    getSettings().useRgbSequence = chckbxRgbSequence.isSelected();
                    chckbxResetSequence.setEnabled(chckbxRgbSequence.isSelected());
                    updateEnablements(rgbComboBoxes);
                }
            });
            // Sets the starting enablement of the ten slots from the stored sequence state.
            updateEnablements(rgbComboBoxes);

        }
        return filterPanel;
    }

    /**
     * Sets up one RGB slot. It is enabled with the sequence setting, and its stored filter is
     * selected before the listener is attached, so building the page writes nothing back. It is
     * then added to the filter page at the given cell.
     */
    private void initAndAddRGBCombo(final JComboBox cb, final int pos, final CellConstraints cc) {
        cb.setEnabled(SETTINGS.useRgbSequence);
        initFilterCombo(cb);
        cb.setSelectedItem(Filter.getRGBFilter(pos));
        cb.setMaximumRowCount(15);
        cb.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                rgbFilterChanged(cb, pos);
            }
        });
        
        filterPanel.add(cb, cc);
    }

    /**
     * Shared look for the filter combos: the filter renderer and a 10-point bold font.
     */
    private void initFilterCombo(final JComboBox box) {
        box.setRenderer(new FilterComboBoxRenderer(box));
        box.setFont(new Font("Tahoma", Font.BOLD, 10));
    }
	
	
	/**
	 * Connects the filter wheel and reports the result in a message box. For ASCOM, the dialog is
	 * first moved behind the other windows. An exception counts as failure and also clears the
	 * stored interface and the use flag.
	 */
	protected boolean initFilterWheelInterface(final FilterWheel wheel, String comPort) {
		JOptionPane
				.showMessageDialog(
						this,
						Resource.getString("OptionsDialog.tryInitializeWheelMessage"),
						Resource.getString("OptionsDialog.info"),
						JOptionPane.INFORMATION_MESSAGE);
		try {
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

	/**
	 * Connects a telescope interface. Any existing guider is terminated first, so only the new one
	 * is kept, and a failed attempt terminates whatever was partly set up before the error is
	 * shown. Only ASCOM gets the advance notice and the dialog sent to the back.
	 */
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

	/**
	 * Connects a focuser after closing any previous one. On success, the cam panel's focuser
	 * controls become the focuser's listener, which needs an owner window.
	 */
	protected boolean initFocuserInterface() {
		JOptionPane.showMessageDialog(this, Resource.getString("OptionsDialog.initFocuserMessage"),
				Resource.getString("OptionsDialog.info"),
				JOptionPane.INFORMATION_MESSAGE);
		resetFocuser();
		toBack();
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

	/**
	 * Removes a filter from every combo. RGB slots and wheel positions that hold it are first set
	 * to null, which fires their listeners and the chain update. Finally a running RGB sequence is
	 * switched off by clicking its box, which runs that box's listener too, so any removal ends
	 * the sequence.
	 */
	protected void filterRemoved(Filter filter) {
		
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
		for (FilterAndSpinnerPanel p : rotatorFilterPanels) { 
			p.getCombo().removeItem(filter);
		}

		if (chckbxRgbSequence.isSelected()) {
			chckbxRgbSequence.doClick();
		}
		
		
	}

	/**
	 * Appends the new filter as the last choice in every slot, position and device combo.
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
		for (FilterAndSpinnerPanel p : rotatorFilterPanels) { 
			p.getCombo().addItem(filter);
		}
	}


	/**
	 * Keeps the focus filter list in step with the row index. An index at or past the end appends;
	 * null at an existing index truncates the list to index entries; anything else replaces. With
	 * four entries, null at index 1 leaves only entry 0. filterChanged then re-enables the rows.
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

	/**
	 * Same list rule as focFilterChanged, for the rotator filter list.
	 */
	public void rotFilterChanged(Filter filter, int index) {
		if (index >= SETTINGS.getRotatorFilters().size()) {
			SETTINGS.getRotatorFilters().add(filter);
		} else if (filter == null) {
			while (SETTINGS.getRotatorFilters().size() > index) {
				SETTINGS.getRotatorFilters().remove(index);
			}
		} else {
			SETTINGS.getRotatorFilters().set(index, filter);
		}		
		
		filterChanged(filter, index, rotatorFilterPanels);
	}

	/**
	 * Updates the chain of position combos, then stores the wheel sequence built from all ten of
	 * them.
	 */
	protected void fwFilterChanged(Filter filter, int index) {
		filterChanged(filter, index, fwComboBoxes);
		getSettings().filterWheelSequence = getFilterString(fwComboBoxes);
	}

	/**
	 * Rejects a filter already chosen in another slot: the combo is set back to null and a warning
	 * shown. That reset fires this listener again with null, which clears the following slots and
	 * stores the shortened sequence, so the outer call stores nothing for the rejected choice.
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
	 * Joins the names of the chosen filters in slot order with commas, skipping empty slots. R,
	 * empty, B gives "R,B"; no selections give an empty string.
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
	
	/**
	 * Chain rule. The array's identity picks the master box: the RGB sequence box for
	 * rgbComboBoxes, the wheel box otherwise. With the master on, slot 0 is enabled, and any later
	 * slot if it or the slot before holds a filter. Slots R, G, empty, empty enable 0, 1 and 2 but
	 * not 3.
	 */
	protected void updateEnablements(JComboBox[] boxes) {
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
	 * The same chain after one slot has changed. Clearing the slot at index empties and disables
	 * all later slots, which fires their listeners in turn. A non-null choice re-applies the chain
	 * rule from updateEnablements.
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
	 * Chain rule for the focuser rows, with each spinner enabled only in a row that holds a
	 * filter. It reads the focuser box, so it fits only the focuser list. It also switches auto
	 * store and the three step and sync spinners.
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
	 * Like the array version, but a row whose spinner ends up disabled has it set to 0, and rows
	 * after a cleared index lose their filter.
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
	 * Autoguider tuning page: per-axis duration, backlash, tolerance, guide rate and direction,
	 * plus the cycle time and several options. Each spinner stores its value on every change.
	 */
	private JPanel getAutoguiderPanel() {
		if (autoguiderPanel == null) {
			autoguiderPanel = new JPanel();
			autoguiderPanel.setBorder(EMPTY_BORDER);
			FormLayout flGuider = GuiUtil.createFormLayout(5, 11);
			flGuider.setRowSpec(14, RowSpec.decode("20dlu"));
			autoguiderPanel.setLayout(flGuider);
			
			JLabel lblCorrectionRate = new JLabel(Resource.getString("OptionsDialog.guiderCycleTime"));
			autoguiderPanel.add(lblCorrectionRate, new CellConstraints(1, 13));
			
			// Cycle time from 0.1 to 60 in steps of 0.1. A null value is stored as 0.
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
			
			// Correction duration per axis, from 5 to 5000 in steps of 5.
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
			
			// Tolerance from 5 to 50 per axis. The backlash spinners below run from 0 to 5000 in
			// steps of 25.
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
			
			chckbxFlipRA = new JCheckBox("");
			chckbxFlipRA.setSelected(SETTINGS.autoguiderFlipRA);			
			chckbxFlipRA.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoguiderFlipRA = chckbxFlipRA.isSelected();
					// Flipping a direction also updates the slew direction shown in the live view.
					owner.getLiveView().getLiveView().updateSlewDirection();
				}
			});
			autoguiderPanel.add(chckbxFlipRA, new CellConstraints(3, 11));
			
			chckbxFlipDec = new JCheckBox("");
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
			
			// Guide rates from 0 to 20 in steps of 0.001; only non-negative values are stored. The
			// initialize button on the telescope page may overwrite them with rates read from an
			// ASCOM guider.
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
			
			JLabel lblGuiderInsertOnly = new JLabel(Resource.getString("OptionsDialog.guiderInsertOnly"));
			autoguiderPanel.add(lblGuiderInsertOnly, new CellConstraints(9, 9));
			
			lblRaFactor = new JLabel(Resource.getString("OptionsDialog.guiderFactorRa"));
			autoguiderPanel.add(lblRaFactor, new CellConstraints(1, 19));
			
			// Factors offered for the RA minus direction. The box and its label are visible only
			// when the connected guider is CookBook, as updateVisibility decides.
			raMinusComboBox = new JComboBox(new Object[] {Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(8), Integer.valueOf(10), Integer.valueOf(12), Integer.valueOf(16)
					, Integer.valueOf(32), Integer.valueOf(50), Integer.valueOf(75), Integer.valueOf(100)});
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
			
			// Sets the starting visibility of the RA factor from the connected guider.
			updateVisibility();
			
		}
		return autoguiderPanel;
	}

	/**
	 * Telescope interface page: the interface choice, its COM port, an initialize button and
	 * periodic axis corrections. components holds everything the interface box enables;
	 * axisComponents is the subset governed by the axis correction box.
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
			if(SETTINGS.useAutoguider) {
				autoguiderComboBox.setSelectedItem(Autoguider.getEnum(SETTINGS.autoguider));
			}
			autoguiderComboBox.setEnabled(SETTINGS.useAutoguider);
			
			autoguiderComboBox.setRenderer(new AutoguiderComboBoxRenderer(autoguiderComboBox));
			interfacePanel.add(autoguiderComboBox, new CellConstraints(1, 3, 6, 1));

			// Port names as a set, so duplicates drop out and the order is unspecified.
			Collection<String> comPorts = new HashSet<String>();
			for (SerialPort port : SerialPort.getCommPorts()) {
				comPorts.add(port.getSystemPortName());
			}
			final JComboBox comPortComboBox = new JComboBox(comPorts.toArray());
			comPortComboBox.setSelectedItem(SETTINGS.autoguideComPort);
			comPortComboBox.setVisible(false);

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

			// Correction interval from 0 to 3600 per axis. A change restarts the guider's axis
			// correction if a guider is connected.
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

			// Durations run from -2000 to 2000 in steps of 10, so negative values are accepted.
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

			autoguiderCheckBox = new JCheckBox(Resource.getString("OptionsDialog.useTelescopeInterface"));

			final JButton initializeButton = new JButton(Resource.getString("OptionsDialog.initInterface"));
			initializeButton.setEnabled(SETTINGS.useAutoguider);
			interfacePanel.add(initializeButton, new CellConstraints(1, 5, 7, 1));
			initializeButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// On failure, the interface controls are disabled and the settings cleared. On
					// success with ASCOM, the guide rates are read from the guider into the rate
					// spinners and settings, and a message follows if the RA rate is 0, or the DEC
					// rate is 0 for a guider that needs one. The main window and the RA factor
					// visibility are updated either way.
					if (!initAutoguiderInterface(
							(Autoguider) autoguiderComboBox.getSelectedItem(),
							(String) comPortComboBox.getSelectedItem())) {
						updateEnablement(components, false, true);
						SETTINGS.useAutoguider = false;
						SETTINGS.autoguiderInterface = "";
						autoguiderCheckBox.setSelected(false);
					} else {
						SETTINGS.useAutoguider = true;
						SETTINGS.autoguideComPort = (String) comPortComboBox.getSelectedItem();
						if (SETTINGS.autoguider.isASCOM()) {
							ASCOMAutoguider autoguider = (ASCOMAutoguider) SETTINGS.autoguider;
							double guideRateDEC = autoguider.getGuideRateDEC();
							double guideRateRA = autoguider.getGuideRateRA();
							decRateSpinner.setValue(guideRateDEC);
							SETTINGS.autoguiderRateDEC = guideRateDEC;
							raRateSpinner.setValue(guideRateRA);
							SETTINGS.autoguiderRateRA = guideRateRA;
							if ((autoguider.needsGuideRate() && guideRateDEC  == 0) || guideRateRA == 0) {
								JOptionPane.showMessageDialog(OptionsDialog.this,
										Resource.getString("OptionsDialog.couldntResolveGuidingRate"),
										Resource.getString("OptionsDialog.info"),
										JOptionPane.INFORMATION_MESSAGE);
							}
						}
					}
					owner.autoguiderChanged();
					updateVisibility();
				}

			});
			components.add(initializeButton);

			comPortComboBox.setEnabled(SETTINGS.useAutoguider && autoguiderComboBox.getSelectedItem() == Autoguider.CookBook);
			interfacePanel.add(comPortComboBox, new CellConstraints(7, 3));
			components.add(comPortComboBox);
			comPortComboBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.autoguideComPort = (String) comPortComboBox.getSelectedItem();
				}

			});

			// Choosing CookBook shows the RA factor and the COM port; other interfaces hide them.
			autoguiderComboBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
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
					// axisComponents are also in components, so the second call decides their
					// state, and they follow the axis correction box.
					updateEnablement(components, autoguiderCheckBox.isSelected(), true);
					updateEnablement(axisComponents, correctAxisCheckBox.isSelected(), true);
					comPortComboBox.setEnabled(autoguiderCheckBox.isSelected() && autoguiderComboBox.getSelectedItem() == Autoguider.CookBook);
					SETTINGS.useAutoguider = autoguiderCheckBox.isSelected();
					comPortComboBox.setVisible(Autoguider.CookBook.equals(autoguiderComboBox.getSelectedItem()));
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

			// Starting state: the same two calls as the interface box listener, then the COM port
			// enabled only for CookBook.
			updateEnablement(components, autoguiderCheckBox.isSelected(), true);
			updateEnablement(axisComponents, correctAxisCheckBox.isSelected(), true);
			comPortComboBox.setEnabled(autoguiderComboBox.getSelectedItem() == Autoguider.CookBook);
		}
		return interfacePanel;
	}

	/**
	 * Sets both the enabled and the visible state on each component in the list.
	 */
	private void updateEnablement(List<JComponent> components, boolean enable, boolean visible) {
		for (JComponent c : components) {
			c.setEnabled(enable);
			c.setVisible(visible);
		}

	}

	/**
	 * Follows the connected guider from the settings, not the combo, so the RA factor stays hidden
	 * until a CookBook guider has been initialised.
	 */
	private void updateVisibility() {
		raMinusComboBox.setVisible(Autoguider.CookBook.equals(Autoguider.getEnum(SETTINGS.autoguider)));
		lblRaFactor.setVisible(raMinusComboBox.isVisible());
	}

	private void resetFilterWheel() {
		FilterWheelHelper.terminateFilterWheel();
	}

	/**
	 * Terminates and forgets the guider, clears its interface name and switches guiding off. Does
	 * nothing when none is connected.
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
	 * Closes and forgets the focuser and clears its interface name. Does nothing when none is
	 * connected.
	 */
	private void resetFocuser() {
		if (SETTINGS.getFocuser() != null) {
			SETTINGS.getFocuser().close();
			SETTINGS.setFocuser(null);
			SETTINGS.focuserInterface = "";
		}
	}

	/**
	 * Session log page: whether to log, which properties go into the log, and a capture details
	 * text.
	 */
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

			// The list shows every LogfileProperties value, checked where the setting contains it.
			final JXCheckList contentList = new JXCheckList(LogfileProperties.values());
			for (int i = 0; i < LogfileProperties.values().length; i++) {
				if (SETTINGS.getLogfileProperties().contains(LogfileProperties.values()[i])) {
					contentList.setChecked(i, true);
				}
			}

			contentList.addCheckListListener(new CheckListListener() {

				@Override
				public void checkListChanged(JXCheckList list, int start, int end) {
					// Only the first changed index is read. A checked property is added once, an
					// unchecked one is removed, and the settings are then notified.
					LogfileProperties p = (LogfileProperties) list.getModel().getElementAt(start);
					boolean selected = list.isChecked(start);
					if (selected) {
						if (!SETTINGS.getLogfileProperties().contains(p)) {
							SETTINGS.getLogfileProperties().add(p);
						}
					} else {
						SETTINGS.getLogfileProperties().remove(p);
					}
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
			// The details text is editable only with both session logging and capture details on.
			captureDetails.setEnabled(SETTINGS.createCaptureDetails && SETTINGS.logSession);
			captureDetails.addKeyListener(new KeyListener() {

				@Override
				public void keyPressed(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
					SETTINGS.captureDetails = captureDetails.getText();
				}

				@Override
				public void keyTyped(KeyEvent e) {
				}

			});


			final JCheckBox chkbxDetails = new JCheckBox(Resource.getString("OptionsDialog.writeCaptureDetails"));
			chkbxDetails.setSelected(SETTINGS.createCaptureDetails);
			chkbxDetails.setEnabled(SETTINGS.logSession);
			// The tooltip lists the available capture value names, one per line, by turning the
			// commas of getAllValuesString into HTML line breaks.
			chkbxDetails.setToolTipText("<html>The following parameters are available:<br>"
					+ CaptureInfo.ValueType.getAllValuesString().replaceAll(",", "<br>") + "</html>");
			chkbxDetails.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.createCaptureDetails = chkbxDetails.isSelected();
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
					// Turning logging off disables the property list, the details box and its
					// text.
					SETTINGS.logSession = chkbxLog.isSelected();
					contentList.setEnabled(chkbxLog.isSelected());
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
	
	/**
	 * Shortcut page: the shortcut table and a button that copies every assigned shortcut as text.
	 */
	private JPanel getShortcutPanel() {
		if (shortcutPanel == null) {
			shortcutPanel = new JPanel();
			FormLayout layout = GuiUtil.createFormLayout(1, 2);
			layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(1.0)"));
			layout.setRowSpec(1, RowSpec.decode("fill:default:grow(1.0)"));
			shortcutPanel.setLayout(layout);
			shortcutPanel.setBorder(EMPTY_BORDER);
			
			JScrollPane contentPane = new JScrollPane(ActionHelper.createShortcutTable());
			shortcutPanel.add(contentPane, new CellConstraints(1, 1));
			
			JButton copyButton = new JButton(Resource.getString("OptionsDialog.copyShortcuts"));
			copyButton.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					// One line per shortcut that has an action: the key without spaces, tabs, then
					// the description. A key such as "F1" gets three tabs and "CTRL+F12" two. The
					// text goes to the system clipboard as both contents and owner, followed by a
					// short beep.
					StringBuffer sb = new StringBuffer();
					for (Shortcut sc : Shortcut.getAllShortcuts()) {
						if (sc.getAction() != null) {
							String key = sc.getKey().toString().replaceAll(" ", "");
							// shorter key names get an extra tab so the descriptions line up
							sb.append(key).append(key.length() > 5 ? "\t\t" : "\t\t\t").append(sc.getDescription()).append("\n");
						}
					}
					
					StringSelection selection = new StringSelection(sb.toString());
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(selection, selection);
					Beep.shortBeepHigh();
				}
			});
			
			shortcutPanel.add(copyButton, new CellConstraints(1, 3));
		}
		
		return shortcutPanel;
	}
	
	/**
	 * Ring buffer and emergency snapshot page. components collects every widget except the main
	 * check box, so unchecking that box hides and disables them all.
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
			    	// A change of the snapshot option drops the current ring buffer, then
			    	// refreshes the info, the widgets and the cam panel, which it reaches through
			    	// INSTANCE.owner.
			    	RingBuffer.dispose();
					updateSnapshotInfo();
					updateEnablement(components, snapshotCheckBox.isSelected(), snapshotCheckBox.isSelected());
					INSTANCE.owner.getCamPanel().emergencySnapshotChanged();
				}
			});
			
			// clamp the stored size to the spinner's maximum
			int maxBufferSize = 512;
			if (SETTINGS.ringBufferSize > maxBufferSize)
				SETTINGS.ringBufferSize = maxBufferSize;
			// Buffer size from 32 to 512 MB, in steps of 32.
			final SpinnerNumberModel ringBufferModel = GuiUtil.createSpinnerModel(SETTINGS.ringBufferSize, 32, maxBufferSize, 32);
			ringBufferModel.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					getSettings().ringBufferSize = ringBufferModel.getNumber().intValue();
			    	// Every size change builds the ring buffer anew for the new size, on the camera
			    	// worker; the info shows the new buffer afterwards.
					getCamWorker().run(new Runnable() {
						@Override
						public void run() {
							RingBuffer.resetAndNew();
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									updateSnapshotInfo();
								}
							});
						}
					});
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
					// A newly chosen folder is stored, and the ring buffer instance is reset on
					// the camera worker thread. A warning follows when the folder reports no
					// usable space; File.getUsableSpace also returns 0 when the path names no
					// partition.
					if (chooser.showOpenDialog(OptionsDialog.this) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
						String dir = chooser.getSelectedFile().getAbsolutePath();
						getSettings().ringBufferDir = dir;
						ringBufferDirField.setText(dir);
						getCamWorker().run(new Runnable() {
							@Override
							public void run() {
								RingBuffer.resetInstance();
							}
						});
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
					if (chooser.showOpenDialog(OptionsDialog.this) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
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
			
			// The combo starts on the key now bound to the snapshot command, or on none.
			final Shortcut snapshotShortcut = Shortcut.getShortcut(Command.SNAPSHOT);
			final JComboBox hotkeyCombo = new JComboBox(Shortcut.Key.values());
			hotkeyCombo.setSelectedItem(snapshotShortcut != null ? snapshotShortcut.getKey() : null);
			ringBufferPanel.add(hotkeyCombo, new CellConstraints(3, 9));
			hotkeyCombo.addItemListener(new ItemListener() {				
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only the SELECTED event is handled. If a snapshot shortcut exists, it gets
					// the new key; otherwise the shortcut for that key is given the snapshot
					// action.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						Key key = (Key) hotkeyCombo.getSelectedItem();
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
			
			// The starting state follows the stored snapshot option, then the info label is
			// filled.
			updateEnablement(components, SETTINGS.useEmergencySnapshot, SETTINGS.useEmergencySnapshot);
			updateSnapshotInfo();
		}
		return ringBufferPanel;
	}

	/**
	 * Data page: capture folder, current file name preview, file name and folder elements, date
	 * and time formats, counter and several saving options. Most changes end by refreshing the
	 * preview and the cam panel's file field.
	 */
	private JPanel getDataPanel() {
		if (dataPanel == null) {
			dataPanel = new JPanel();

			FormLayout layout = GuiUtil.createFormLayout(4, 19);
			layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(0.7)"));
			layout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(0.3)"));
			layout.setColumnSpec(2, ColumnSpec.decode("10dlu"));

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
					// The two naming schemes exclude each other. Checking one clicks the other
					// off, and that click runs its own listener, so its setting is cleared too.
					if (chkbxWInJUPOS.isSelected() && chkbxPVOL.isSelected()) {
						chkbxPVOL.doClick();
					}
					SETTINGS.winJUPOSNaming = chkbxWInJUPOS.isSelected();

					owner.getCamPanel().updateFileField();
					filenameField.setText(DataConverter.getCurrentFilename());
				}
			});

			dataPanel.add(chkbxPVOL, new CellConstraints(3, 19, 6, 1));

			chkbxPVOL.setSelected(SETTINGS.pvolNaming);
			chkbxPVOL.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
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
					// The timestamp choice is also stored on the current profile.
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
			// TIME is shown in the list but cannot be toggled.
			filenameList.setDisabledItems(Arrays.asList(new FileProperties[] { FileProperties.TIME }));

			initFilenameModel();

			filenameList.addCheckListListener(new CheckListListener() {

				@Override
				public void checkListChanged(JXCheckList list, int start, int end) {
					// Adds the property at the end of the selected list if it is missing, or
					// removes it, then refreshes the preview.
					FileProperties p = (FileProperties) filenameDataModel.getElementAt(start);
					boolean selected = list.isChecked(start);

					if (selected) {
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

					// Up and down work only for properties that are part of the file name.
					boolean enable = SETTINGS.getFilenameProperties().contains(filenameList.getSelectedValue());
					filenamePanel.getBtnDown().setEnabled(enable);
					filenamePanel.getBtnUp().setEnabled(enable);
				}
			});

			filenamePanel = new PanelAddRemoveUpDown(Resource.getString("OptionsDialog.filenameProperties"), filenameList);
			filenamePanel.getBtnAdd().setVisible(false);
			filenamePanel.getBtnRemove().setVisible(false);
			filenamePanel.getBtnUp().addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					FileProperties p = (FileProperties) filenameList.getSelectedValue();
					if (p == null) {
						return;
					}
					// Moves within the settings order, then rebuilds the list and selects the
					// property again. Index 0 cannot move up.
					int index = SETTINGS.getFilenameProperties().indexOf(p);
					if (index <= 0) {
						return;
					}
					Collections.swap(SETTINGS.getFilenameProperties(), index, index - 1);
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
			// The folder element list is shown only when sub-folders are created automatically.
			folderScrollPane.setVisible(SETTINGS.autoDir);
			dataPanel.add(folderScrollPane, new CellConstraints(1, 35));

			JXCheckList folderList = new JXCheckList(FileProperties.folderProperties());
			folderList.setFixedCellHeight(18);

			folderScrollPane.setViewportView(folderList);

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
					if (d.showOpenDialog(OptionsDialog.this) == JFileChooser.APPROVE_OPTION && d.getSelectedFile() != null) {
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

			// Capture counter from 1 to 1000, stored in Capture rather than in the settings.
			final SpinnerNumberModel fileCounterModel = GuiUtil.createSpinnerModel(Capture.getInstance().captureCounter, 1, 1000, 1);
			fileCounterSpinner = new JSpinner(fileCounterModel);
			fileCounterSpinner.getModel().addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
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

		// Runs on every call, not only the first, so the preview is current whenever the getter is
		// used.
		filenameField.setText(DataConverter.getCurrentFilename());
		return dataPanel;
	}

	/**
	 * Reloads the list in the order of getSortedFilenameProperties, then checks as many leading
	 * rows as there are chosen properties. With three chosen, rows 0 to 2 are checked.
	 */
	private void initFilenameModel() {

		filenameDataModel.clear();
		for (Object f : FileProperties.getSortedFilenameProperties()) {
			filenameDataModel.addElement(f);
		}
		for (int i = 0; i < SETTINGS.getFilenameProperties().size(); i++) {
			filenameList.setChecked(i, true);
		}

	}
  
  /**
   * Display page: display options, overlay details with their property list, and the noise mask
   * size of the current profile.
   */
  private JPanel getDisplayPanel() {
    if (displayPanel == null) {
      displayPanel = new JPanel();
      FormLayout layout = GuiUtil.createFormLayout(2, 8);
      displayPanel.setLayout(layout);
      layout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(1.0)"));
      layout.setRowSpec(11, RowSpec.decode("fill:default:grow(1.0)"));
      displayPanel.setBorder(EMPTY_BORDER);
      
      // display select options checkbox
      JCheckBox chckbxDisplayOptions = new JCheckBox(Resource.getString("OptionsDialog.displaySelectOptions")); //$NON-NLS-1$
      displayPanel.add(chckbxDisplayOptions, new CellConstraints(1, 1, 3, 1));
      chckbxDisplayOptions.setSelected(SETTINGS.displayOptions);
      chckbxDisplayOptions.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SETTINGS.displayOptions = chckbxDisplayOptions.isSelected();
        }
      });
      
      // scroll to planet on max size
      JCheckBox chckbxScrollToPlanetOnMaxSize = new JCheckBox(Resource.getString("OptionsDialog.scrollToPlanetOnMaxSize")); //$NON-NLS-1$
      displayPanel.add(chckbxScrollToPlanetOnMaxSize, new CellConstraints(1, 3, 3, 1));
      chckbxScrollToPlanetOnMaxSize.setSelected(SETTINGS.scrollToPlanetOnMaxSize);
      chckbxScrollToPlanetOnMaxSize.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SETTINGS.scrollToPlanetOnMaxSize = chckbxScrollToPlanetOnMaxSize.isSelected();
        }
      });
      
      // always fit on screen
      JCheckBox chckbxAlwaysFitScren = new JCheckBox(Resource.getString("OptionsDialog.alwaysFitScreen")); //$NON-NLS-1$
      displayPanel.add(chckbxAlwaysFitScren, new CellConstraints(1, 5, 3, 1));
      chckbxAlwaysFitScren.setSelected(SETTINGS.alwaysFitToScreen);
      chckbxAlwaysFitScren.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SETTINGS.alwaysFitToScreen = chckbxAlwaysFitScren.isSelected();
        }
      });
      
      // display images information options
      final JXCheckList contentList = new JXCheckList(DisplayProperties.values());
      final JLabel lblContent = new JLabel(Resource.getString("OptionsDialog.displayContent")); //$NON-NLS-1$
      final JScrollPane contentPane = new JScrollPane(contentList);
      
      JCheckBox chckbxDisplayTime = new JCheckBox(Resource.getString("OptionsDialog.displayDetails")); //$NON-NLS-1$
      displayPanel.add(chckbxDisplayTime, new CellConstraints(1, 7, 3, 1));
      chckbxDisplayTime.setSelected(SETTINGS.displayTime);
      chckbxDisplayTime.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SETTINGS.displayTime = chckbxDisplayTime.isSelected();
          // Switching details off hides the label, the list and its scroll pane together.
          contentList.setVisible(chckbxDisplayTime.isSelected());
          lblContent.setVisible(SETTINGS.displayTime);
          contentPane.setVisible(SETTINGS.displayTime);
        }
      });
      
      // display content list
      lblContent.setVisible(SETTINGS.displayTime);
      displayPanel.add(lblContent, new CellConstraints(1, 9));
      
      for (int i = 0; i < DisplayProperties.values().length; i++) {
        if (SETTINGS.getDisplayProperties().contains(DisplayProperties.values()[i]))
          contentList.setChecked(i, true);
      }
      contentList.addCheckListListener(new CheckListListener() {
        public void checkListChanged(JXCheckList list, int start, int end) {
          DisplayProperties p = (DisplayProperties) list.getModel().getElementAt(start);
          boolean selected = list.isChecked(start);
          if (selected && !SETTINGS.getDisplayProperties().contains(p))
            SETTINGS.getDisplayProperties().add(p);
          else if (!selected)
            SETTINGS.getDisplayProperties().remove(p);
        }
      });
      contentPane.setVisible(SETTINGS.displayTime);
      contentList.setVisible(SETTINGS.displayTime);
      displayPanel.add(contentPane, new CellConstraints(1, 11, 3, 1));
      
      // remote mask checkbox and size slider
      final String format = Resource.getString("Action.remoteMask") + " (%d px)";
      remoteMaskCheckBox = new JCheckBox(String.format(format, SETTINGS.getCurrentProfile().getNoiseMaskDiam()));
      remoteMaskCheckBox.setSelected(SETTINGS.useRemoteMask);
      remoteMaskCheckBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SETTINGS.useRemoteMask = remoteMaskCheckBox.isSelected();
        }
      });
      
      // The slider runs from 0 to 500, and a larger stored diameter starts at 500. Moving it
      // updates the profile and the check box text, which then ends in "(120 px)" for a value of
      // 120.
      remoteMaskSlider = new Slider(0, 500, Math.min(SETTINGS.getCurrentProfile().getNoiseMaskDiam(), 500));
      remoteMaskSlider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent evt) {
          SETTINGS.getCurrentProfile().setNoiseMaskDiam(remoteMaskSlider.getValue());
          remoteMaskCheckBox.setText(String.format(format, remoteMaskSlider.getValue()));
        }
      });
      displayPanel.add(remoteMaskCheckBox, new CellConstraints(1, 13));
      displayPanel.add(remoteMaskSlider, new CellConstraints(1, 15));
      
    }
    return displayPanel;
  }
	
	/**
	 * Layout.
	 */
	@SuppressWarnings({ "unchecked", "serial" })
	private JPanel getLayoutPanel() {
		// Layout page: night mode with its colour or the look and feel, window options, icon and
		// font sizes with previews, task pane content and the two toolbar lists.
		if (layoutPanel == null) {
			layoutPanel = new JPanel();
			FormLayout layout = GuiUtil.createFormLayout(6, 12);
			layoutPanel.setLayout(layout);
			
			layout.setColumnSpec(4, ColumnSpec.decode("5dlu"));
			layout.setColumnSpec(5, ColumnSpec.decode("30dlu"));
			layout.setColumnSpec(6, ColumnSpec.decode("fill:default:grow(0.1)"));
			layout.setColumnSpec(7, ColumnSpec.decode("15dlu"));
			layout.setColumnSpec(8, ColumnSpec.decode("fill:default:grow(0.9)"));
			layout.setRowSpec(15, RowSpec.decode("70dlu"));
			layout.setRowSpec(17, RowSpec.decode("fill:default:grow(1.0)"));
			layoutPanel.setBorder(EMPTY_BORDER);
			
			final JButton nightModeColorPicker = new JButton();
			nightModeColorPicker.setBorder(BorderFactory.createLineBorder(Color.WHITE.darker(), 3));
			nightModeColorPicker.setBackground(SETTINGS.nightModeColor);
			nightModeColorPicker.setText("   " + Resource.getString("OptionsDialog.nightModeColor") + "   ");
			// The night colour picker and the look-and-feel choice share a cell. Night mode shows
			// the picker; otherwise the combo and its label are shown.
			nightModeColorPicker.setVisible(SETTINGS.nightMode);
			
			layoutPanel.add(nightModeColorPicker, new CellConstraints(3, 1, CellConstraints.FILL, CellConstraints.FILL));
			
			final JLabel lblLookfeel = new JLabel(Resource.getString("OptionsDialog.lookAndFeel"));
			lblLookfeel.setVisible(!SETTINGS.nightMode);

			final JComboBox lfComboBox = new JComboBox<>(GuiUtil.getLookAndFeels());
			lfComboBox.setSelectedItem(SETTINGS.lookAndFeel);
			lfComboBox.setVisible(!SETTINGS.nightMode);
			
			lfComboBox.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					// A new look and feel is applied at once. Night mode is then reapplied on the
					// main window and this dialog recoloured.
					SETTINGS.lookAndFeel = (String) lfComboBox.getSelectedItem();
					GuiUtil.setLookAndFeel((String) lfComboBox.getSelectedItem());
					owner.setNightMode(GuiUtil.useNightMode());
					updateBackground();
					getContentPane().repaint();
				}
			});
			
			layoutPanel.add(lfComboBox, new CellConstraints(3, 1, CellConstraints.FILL, CellConstraints.FILL));
			
			nightmodeCheckbox = new JCheckBox(Resource.getString("OptionsDialog.nightMode"));
			nightmodeCheckbox.setSelected(GuiUtil.useNightMode());
			nightmodeCheckbox.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					owner.setNightMode(nightmodeCheckbox.isSelected());
					nightModeColorPicker.setVisible(nightmodeCheckbox.isSelected());
					lblLookfeel.setVisible(!nightmodeCheckbox.isSelected());
					lfComboBox.setVisible(!nightmodeCheckbox.isSelected());
					updateBackground();
					owner.optionsChanged();
				}
			});
			layoutPanel.add(nightmodeCheckbox, new CellConstraints(1, 1));
			
			nightModeColorPicker.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The chosen colour is previewed live on each change. Cancel restores the
					// colour that was set when the chooser opened.
					final Color initialColor = SETTINGS.nightModeColor;
					final JColorChooser colorChooser = new JColorChooser(initialColor);
					final ColorSelectionModel model = colorChooser.getSelectionModel();									
					ChangeListener changeListener = new ChangeListener() {
						public void stateChanged(final ChangeEvent changeEvent) {
							SETTINGS.nightModeColor = colorChooser.getColor();
							nightModeColorPicker.setBackground(colorChooser.getColor());
							owner.setNightMode(GuiUtil.useNightMode());
							updateBackground();
						}
					};					
					model.addChangeListener(changeListener);
					final JDialog dialog = JColorChooser.createDialog(layoutPanel, "Choose a color", true, colorChooser, null, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							SETTINGS.nightModeColor = initialColor;
							nightModeColorPicker.setBackground(initialColor);
							owner.setNightMode(GuiUtil.useNightMode());
							updateBackground();
						}
					});
					dialog.setVisible(true);
				}
			});		
			
			final JCheckBox chckbxRollover = new JCheckBox(Resource.getString("OptionsDialog.enableRollover"));
			// Rollover is unavailable in single-window mode. Turning it off makes the main window
			// visible again.
			chckbxRollover.setSelected(SETTINGS.useRollover() && !SETTINGS.useSingleWindow);
			chckbxRollover.setEnabled(!SETTINGS.useSingleWindow);
			chckbxRollover.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.setUseRollover(chckbxRollover.isSelected());
					owner.getLiveView().updateRollover();
					if(!chckbxRollover.isSelected()) {
						owner.setVisible(true);
					}
				}
			});
			layoutPanel.add(chckbxRollover, new CellConstraints(1, 5, 10, 1));
			
			final JCheckBox chckbxSingleWindow = new JCheckBox(Resource.getString("OptionsDialog.singleWindow"));
			chckbxSingleWindow.setSelected(SETTINGS.useSingleWindow);
			chckbxSingleWindow.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useSingleWindow = chckbxSingleWindow.isSelected();
					chckbxRollover.setEnabled(!chckbxSingleWindow.isSelected());
				}
			});
			
			layoutPanel.add(chckbxSingleWindow, new CellConstraints(1, 3, 10, 1));

			// Icon scale from 0.999 to 2.0 in steps of 0.1, shown with one decimal. A null value
			// is stored as 1.0.
			final JSpinner iconSizeSpinner = new JSpinner(GuiUtil.createSpinnerModel(new Double(SETTINGS.iconSizeFactor).doubleValue(), 
					new Double(0.999).doubleValue(), 
					new Double(2.0).doubleValue(), 
					new Double(0.1).doubleValue()));
			iconSizeSpinner.setEditor(new JSpinner.NumberEditor(iconSizeSpinner, "0.0"));
			iconSizeSpinner.getModel().addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					Double value = (Double) iconSizeSpinner.getValue();
					SETTINGS.iconSizeFactor = value == null ? 1.0 : value.doubleValue();;
				}
			});
			layoutPanel.add(new JLabel(Resource.getString("OptionsDialog.iconSize")), 
					new CellConstraints(1, 7));
			layoutPanel.add(iconSizeSpinner, 
					new CellConstraints(3, 7));

			final JButton testIcons = new JButton("Test");
			testIcons.setMaximumSize(new Dimension(30, 16));
			testIcons.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// test icon sizes
					
					JPanel panel = new JPanel();
					FormLayout layout = GuiUtil.createFormLayout(5, 13);
					layout.setColumnSpec(4, ColumnSpec.decode("80px"));
					layout.setColumnSpec(6, ColumnSpec.decode("30px"));
					layout.setColumnSpec(8, ColumnSpec.decode("20px"));
					panel.setLayout(layout);
					
					int y = 1;
					int x = 1;
					// Preview of eleven rows, with factors from 1.0 to 2.0 reached by adding 0.1
					// per row. Each row shows three sample icons, one of them inside a split menu
					// item.
					double factor = 1f;
					
					ImageIcon icon1 = Images.createImage("colorchannels.png");
					ImageIcon icon2 = Images.createImage("centerPlanet.png");
					ImageIcon icon3 = Images.createImage("jupiter.png");
					
					for(int i=0; i<=10; i++) {
						x = 1;
						JLabel factorLabel = new JLabel("<html>Factor:  <b>" + GuiUtil.DEC_FORMAT_1D.format(factor).replace(",", ".") + "</b></html>"); 
						x += 2;
						panel.add(factorLabel, new CellConstraints(x,y));
						
						factorLabel = new JLabel(Images.resize(icon1, factor));
						x += 2;
						panel.add(factorLabel, new CellConstraints(x,y));
						
						JSplitCheckBoxMenuItem lbl = new JSplitCheckBoxMenuItem(Images.resize(icon2, factor));
						x += 2;
						panel.add(lbl, new CellConstraints(x,y));
						
						factorLabel = new JLabel(Images.resize(icon3, factor));
						x += 2;
						panel.add(factorLabel, new CellConstraints(x,y));
						
						y += 2;
						factor += 0.1;
					}
					
					JOptionPane.showMessageDialog(OptionsDialog.this, panel, "Test", JOptionPane.PLAIN_MESSAGE);
				}
			});
			layoutPanel.add(testIcons, new CellConstraints(5, 7));

			layoutPanel.add(new JLabel(Resource.getString("OptionsDialog.fontName")), new CellConstraints(1, 9));
			
			// Fonts offered. The test shows each name in its own font at the current size
			// increment.
			final String[] fonts = { "Arial", "Arial Black", "Calibri", "Lucidia Sans", "MS Song", "Tahoma", "Trebuchet MS", "Verdana", "System" };
			final JComboBox<String> fontCombo = new JComboBox<String>(fonts);
			fontCombo.setSelectedItem(SETTINGS.fontName);
			fontCombo.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.fontName = (String) fontCombo.getSelectedItem();
					
				}
			});
			layoutPanel.add(fontCombo, new CellConstraints(3, 9));
			
			final JButton testFonts = new JButton("Test");
			testFonts.setMaximumSize(new Dimension(30, 16));
			testFonts.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					JPanel panel = new JPanel();
					panel.setLayout(GuiUtil.createFormLayout(3, fonts.length));
					
					int y = 1;
					int x = 1;
					
					for(int i=0; i<fonts.length; i++) {
						x = 1;
						final JLabel l = new JLabel(fonts[i]);
						l.setFont(new FontUIResource(fonts[i], Font.PLAIN, l.getFont().getSize() + SystemSettings.getCurrent().fontSizeIncrement));
						x += 2;
						panel.add(l, new CellConstraints(x, y));
						JButton b = new JButton("Test Button");
						b.setFont(new FontUIResource(fonts[i], Font.PLAIN, b.getFont().getSize() + SystemSettings.getCurrent().fontSizeIncrement));
						x += 2;
						panel.add(b, new CellConstraints(x, y));
						y += 2;
					}
					
					JOptionPane.showMessageDialog(OptionsDialog.this, panel, "Test", JOptionPane.PLAIN_MESSAGE);
				}
			});
			layoutPanel.add(testFonts, new CellConstraints(5, 9));
			// font sizes
			final int fontSizeMin = -2;
			// Font size increment from -2 to 15. The size test shows fontSizeMax + 3 = 18 rows,
			// from -2 up to 15.
			final int fontSizeMax = 15; 
			final SpinnerNumberModel fontSizeModel = GuiUtil.createSpinnerModel(SETTINGS.fontSizeIncrement, fontSizeMin, fontSizeMax, 1);
			final JSpinner fontSpinner = new JSpinner(fontSizeModel);
			fontSizeModel.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.fontSizeIncrement = (Integer) fontSizeModel.getValue();
				}
			});
			layoutPanel.add(new JLabel(Resource.getString("OptionsDialog.fontSize")), new CellConstraints(1, 11));
			layoutPanel.add(fontSpinner, new CellConstraints(3, 11));
			
			final JButton testFontSize = new JButton("Test");
			testFontSize.setMaximumSize(new Dimension(30, 16));
			testFontSize.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					JPanel panel = new JPanel();
					panel.setLayout(GuiUtil.createFormLayout(3, 18));
					
					int x = 1;
					int y = 1;
					
					int fontSize = fontSizeMin;
					
					for(int i=0; i<(fontSizeMax+3); i++, fontSize++) {
						x = 1;
						final JLabel l = new JLabel("Font size: " + fontSize);
						final FontUIResource font = new FontUIResource(SETTINGS.fontName, Font.PLAIN, l.getFont().getSize() + fontSize);
						l.setFont(font);
						x += 2;
						panel.add(l, new CellConstraints(x, y));
						JButton b = new JButton("Test Button");
						b.setFont(font);
						x += 2;
						panel.add(b, new CellConstraints(x, y));
						y += 2;
					}
					
					JOptionPane.showMessageDialog(OptionsDialog.this, panel, "Test", JOptionPane.PLAIN_MESSAGE);
				}
			});
			layoutPanel.add(testFontSize, new CellConstraints(5, 11));
			
			final List<TaskPane.PaneType> panes = new ArrayList<TaskPane.PaneType>();
			
			// The Image, Capture, Control and Focuser panes are left out of the list.
			for(PaneType p : TaskPane.PaneType.values()) {
				if(p != PaneType.Image && 
					p != PaneType.Capture && 
					p != PaneType.Control &&
					p != PaneType.Focuser) panes.add(p);
			}
			
			final JXCheckList taskPaneList = new JXCheckList(panes.toArray());
			
			JLabel lblContent = new JLabel(Resource.getString("OptionsDialog.taskPaneContent"));
			
			JScrollPane contentPane = new JScrollPane(taskPaneList);					
			layoutPanel.add(lblContent, new CellConstraints(1, 13, 9, 1));
			for(int i=0; i<panes.size(); i++) {
				// A pane without stored settings gets a default PaneSetting, stored so the
				// listener below finds it.
				PaneSetting s = SETTINGS.getTaskPaneSettings().get(panes.get(i));
				if(s == null) {
					s = new PaneSetting(panes.get(i));
					SETTINGS.getTaskPaneSettings().put(panes.get(i), s);
				}
				taskPaneList.setChecked(i, s.selected);
			}
			taskPaneList.addCheckListListener(new CheckListListener() {
				
				@Override
				public void checkListChanged(JXCheckList list, int startIndex, int endIndex) {
					boolean selected = list.isChecked(startIndex);
					PaneType p = (PaneType)list.getModel().getElementAt(startIndex);
					PaneSetting s = SETTINGS.getTaskPaneSettings().get(p);
					if(s != null) {
						s.selected = selected;
						owner.updateTaskPane(p, selected);
					}
				}
			});		
			layoutPanel.add(contentPane, new CellConstraints(1, 15, 9, 1));
			
			//Vertical toolbar
			final JList verticalList = new JList(getVerticalToolbarDataModel());
			verticalList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			verticalList.setCellRenderer(new ActionListCellRenderer());
			verticalList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
				}
			});
			panelVerticalToolbarAddRemove = new PanelAddRemoveUpDown(Resource.getString("OptionsDialog.toolbarContent"), verticalList);
			panelVerticalToolbarAddRemove.getBtnAdd().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					addToolbarAction(true);
				}
			});
			panelVerticalToolbarAddRemove.getBtnRemove().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Removes every selected action from the model and the settings, then rebuilds
					// the vertical toolbar once.
					for(Object o : verticalList.getSelectedValues()) {
						((DefaultListModel)verticalList.getModel()).removeElement(o);
						SETTINGS.getVerticalToolbarActions().remove(o);
					}
					owner.getLiveView().toolbarActionsChanged(true);
				}
			});
			panelVerticalToolbarAddRemove.getBtnUp().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					Action a = (Action)verticalList.getSelectedValue();
					
					if(a == null) return;
					
					// Up and down swap within the settings list, rebuild the model from it and
					// reselect the action. true tells the live view that the vertical toolbar
					// changed.
					int index = SETTINGS.getVerticalToolbarActions().indexOf(a);
					if(index > 0) {
						Collections.swap(SETTINGS.getVerticalToolbarActions(), index, index-1);
						getVerticalToolbarDataModel().clear();
						for(Object f : SETTINGS.getVerticalToolbarActions()) getVerticalToolbarDataModel().addElement(f);
						verticalList.setSelectedValue(a, true);
						owner.getLiveView().toolbarActionsChanged(true);
					}
				}
			});
			panelVerticalToolbarAddRemove.getBtnDown().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					Action a = (Action)verticalList.getSelectedValue();
					
					if(a == null) return;
					
					int index = SETTINGS.getVerticalToolbarActions().indexOf(a);
					if(index != -1 && index != SETTINGS.getVerticalToolbarActions().size()-1) {
						Collections.swap(SETTINGS.getVerticalToolbarActions(), index, index+1);
						getVerticalToolbarDataModel().clear();
						for(Object f : SETTINGS.getVerticalToolbarActions()) getVerticalToolbarDataModel().addElement(f);
						verticalList.setSelectedValue(a, true);
						owner.getLiveView().toolbarActionsChanged(true);
					}
				}
			});
			
			layoutPanel.add(panelVerticalToolbarAddRemove, new CellConstraints(1, 17, 6, 1));
			
			//Horizontal toolbar
			final JList horizontalList = new JList(getHorizontalToolbarDataModel());
			horizontalList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			horizontalList.setCellRenderer(new ActionListCellRenderer());
			horizontalList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
				}
			});
			panelHorizontalToolbarAddRemove = new PanelAddRemoveUpDown(Resource.getString("OptionsDialog.toolbarHorizontalContent"), horizontalList);
			panelHorizontalToolbarAddRemove.getBtnAdd().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					addToolbarAction(false);
				}
			});
			panelHorizontalToolbarAddRemove.getBtnRemove().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// The same handlers for the horizontal toolbar, reported to the live view with
					// false.
					for(Object o : horizontalList.getSelectedValues()) {
						((DefaultListModel)horizontalList.getModel()).removeElement(o);
						SETTINGS.getHorizontalToolbarActions().remove(o);
					}
					owner.getLiveView().toolbarActionsChanged(false);
				}
			});
			panelHorizontalToolbarAddRemove.getBtnUp().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					Action a = (Action)horizontalList.getSelectedValue();
					if(a == null) return;
					int index = SETTINGS.getHorizontalToolbarActions().indexOf(a);
					if(index > 0) {
						Collections.swap(SETTINGS.getHorizontalToolbarActions(), index, index-1);
						getHorizontalToolbarDataModel().clear();
						for(Object f : SETTINGS.getHorizontalToolbarActions()) getHorizontalToolbarDataModel().addElement(f);
						horizontalList.setSelectedValue(a, true);
						owner.getLiveView().toolbarActionsChanged(false);
					}
				}
			});
			panelHorizontalToolbarAddRemove.getBtnDown().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					Action a = (Action)horizontalList.getSelectedValue();
					
					if(a == null) return;
					
					int index = SETTINGS.getHorizontalToolbarActions().indexOf(a);
					
					if(index != -1 && index != SETTINGS.getHorizontalToolbarActions().size()-1) {
						Collections.swap(SETTINGS.getHorizontalToolbarActions(), index, index+1);
						getHorizontalToolbarDataModel().clear();
						for(Object f : SETTINGS.getHorizontalToolbarActions()) getHorizontalToolbarDataModel().addElement(f);
						horizontalList.setSelectedValue(a, true);
						owner.getLiveView().toolbarActionsChanged(false);
					}
				}
			});
			
			layoutPanel.add(panelHorizontalToolbarAddRemove, new CellConstraints(8, 17, 5, 1));
			
			JLabel lblNeedsRestart = new JLabel(Resource.getString("OptionsDialog.needsRestart"));
			layoutPanel.add(lblNeedsRestart, new CellConstraints(1, 21, 12, 1));
		}
		return layoutPanel;
	}


	/**
	 * Allocates the RAM buffer and notifies the data panel.
	 */
	protected void allocateRAMBuffer(boolean showMessage) {
		// WaitDialog does the allocation with this dialog as parent. The data panel then refreshes
		// its RAM display if it exists.
		WaitDialog.allocateRAMBuffer(this, owner.getDataPanel(), showMessage);
		if (owner.getDataPanel() != null) {
			owner.getDataPanel().ramBufferChanged();
		}
	}

	/**
	 * Colours the dialog and every panel with the look's background. The tree gets a darker shade
	 * in night mode, and updateUI repaints it with the renderer. Every panel field must already be
	 * built.
	 */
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

	/**
	 * Accepts only digits, commas and slashes. "12/34,56/78" passes, "12 34" fails on the space,
	 * and an empty text passes.
	 */
	protected boolean isValidHotpixelSequence(String text) {
		for (Character c : text.toCharArray()) {
			if (!(Character.isDigit(c) || c == ',' || c == '/'))
				return false;
		}
		return true;
	}

	/**
	 * Applies the size to the camera worker and stores it on the current filter.
	 */
	private void updatePackSize(Integer packetSize) {
		getCamWorker().setPacketSize(packetSize);
		SETTINGS.currentFilter.setPacketSize(packetSize);
	}

	/**
	 * Enables or disables debayering and updates the dependent controls.
	 */
	public static void updateDebayer(boolean debayer) {
		// Static, so other code can switch debayering. It reaches the widgets through INSTANCE,
		// which must exist. The pre-processing filters are refreshed unless an autorun or
		// timelapse window is open.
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
		if (alignmentPanel == null) {
			alignmentPanel = new JPanel();
			alignmentPanel.setBorder(EMPTY_BORDER);
			alignmentPanel.setLayout(GuiUtil.createFormLayout(2, 2));

			// Checking automatic threshold disables the manual slider; unchecking it applies the
			// slider value at once.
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

			// Threshold from 2 to 100 percent. A stored value below 2 starts at 2.
			threshold = new Slider(2, 100, Math.max(2, getSettings().getCurrentProfile()
					.getAlignmentThresholdInPercent()));
			threshold.setEnabled(!getSettings().autoComputeThreshold);
			threshold.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					thresholdChanged(true);
				}
			});
			alignmentPanel.add(threshold, new CellConstraints(3, 3));
			// With a manual threshold, the label and the processor get the slider value without
			// releasing any filters.
			if (!autoTresholdCheckbox.isSelected()) {
				thresholdChanged(false);
			}
		}
		return alignmentPanel;
	}

	/**
	 * Upload page: a register button that opens a form, an upload button with a progress bar in
	 * the same cell, a button that opens the data archive in the browser, and the status line.
	 * Both action buttons depend on the upload check box and the registration status.
	 */
	private JPanel getUploadDataPanel() {
		if (uploadDataPanel == null) {
			uploadDataPanel = new JPanel();
			uploadDataPanel.setBorder(EMPTY_BORDER);

			FormLayout layout = GuiUtil.createFormLayout(3, 6);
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
			registerButton.setEnabled(getSettings().registerAndUploadData
					&& (Uploader.getStatus() == Status.NOT_REGISTERED || Uploader.getStatus() == Status.REGISTERED));
			registerButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Object[] choices = {"Register", "Cancel"};
					// An existing registration keeps its email, so the field is locked.
					if (Uploader.getStatus() == Status.REGISTERED && StringUtil.notEmpty(email.getText()))
						email.setEnabled(false);
					if (JOptionPane.showOptionDialog(OptionsDialog.this, registerPanel, "Register",
							JOptionPane.OK_CANCEL_OPTION, -1, null, choices, choices[0]) == 0) {

						// On a validation error the message is shown and the form reopened through
						// doClick. The same field objects keep what was typed.
						String error = Uploader.checkInput(email.getText(), pass.getText());
						if (error != null) {
							JOptionPane.showMessageDialog(OptionsDialog.this, error, "Error", JOptionPane.ERROR_MESSAGE,
									null);
							registerButton.doClick();
							return;
						}
						// Only a PENDING result counts as success. The email and the user's
						// password from Uploader are then stored, and the button is disabled.
						if (Uploader.register(email.getText(), pass.getText(), name.getText(), location.getText(),
								(shareSessionData.isSelected()), (shareLogfiles.isSelected())) == Status.PENDING) {
							// Save E-Mail and Password
							getSettings().email = email.getText();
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
					if (Uploader.hasUploadLimitReached()) {
						GuiUtil.showInformation(OptionsDialog.this, "Upload limit reached - sorry no further uploads allowed");
						return;
					}
					if (JOptionPane.showConfirmDialog(OptionsDialog.this,
							Resource.getString("OptionsDialog.uploadSessionsInfo"), "Synchronize",
							JOptionPane.OK_CANCEL_OPTION) == 0) {
						try {
							// The progress bar takes the button's place during the run. finally
							// swaps them back and clears the wait cursor, also after an error.
							uploadButton.setVisible(false);
							progressBar.setVisible(true);
							GuiUtil.startWaitCursor(OptionsDialog.this);
							Uploader.synchronizeSessions(progressBar, uploadButton, uploadStatus);
						} catch (Throwable t) {
							GuiUtil.stopWaitCursor(OptionsDialog.this);
							progressBar.setVisible(false);
							uploadButton.setVisible(true);
							JOptionPane.showMessageDialog(OptionsDialog.this, "Synchronization failed: " + t.getMessage(),
									"Error", JOptionPane.ERROR_MESSAGE);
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
					if (Desktop.isDesktopSupported()) {
						try {
							// Three target pages: the user's shared session data, the login page
							// when the user does not share, or the start page without a user.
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
			uploadDataPanel.add(progressBar, new CellConstraints(3, 5));
			uploadDataPanel.add(openWebButton, new CellConstraints(3, 7));
			uploadDataPanel.add(uploadStatus, new CellConstraints(1, 9, 6, 1));

			final JCheckBox uploadCheckbox = new JCheckBox(Resource.getString("OptionsDialog.registerAndUploadData"));
			uploadCheckbox.setSelected(getSettings().registerAndUploadData);
			uploadCheckbox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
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

	/**
	 * Recomputes the upload status with a wait cursor on the event thread, then updates the status
	 * line and both buttons.
	 */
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

	/**
	 * Asks for the current settings on every call.
	 */
	private SystemSettings getSettings() {
		return SystemSettings.getCurrent();
	}

	/**
	 * Stores the slider percentage on the current profile and on the processor, then updates the
	 * label. When asked, it also releases each selected filter.
	 */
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

	/**
	 * Applies the deferred work before hiding: the RAM buffer is allocated or freed if it changed,
	 * the guider timer is refreshed, use flags are cleared for devices that are not connected, and
	 * the bounds are stored. The owner then refreshes its RAM view and options, so an owner window
	 * is needed.
	 */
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
		if (SETTINGS.useAutoguider && SETTINGS.autoguider != null)
			SETTINGS.autoguider.updateTimer();
		if (SETTINGS.useAutoguider && SETTINGS.autoguider == null)
			SETTINGS.useAutoguider = false;
		if (SETTINGS.useFilterWheel && FilterWheelHelper.getWheel() == null)
			SETTINGS.useFilterWheel = false;
		SETTINGS.setBounds(KEY_BOUNDS_SETTINGS, getBounds());
		setVisible(false);
		System.gc();
		owner.getDataPanel().updateRAM();
		owner.optionsChanged();
		// The dialog is disposed, but INSTANCE still refers to it. AWT lets a disposed window be
		// shown again, which open() does.
		dispose();
	}

	/**
	 * Replaces the single instance with a dialog built from the current settings.
	 */
	public static void initInstance(FireCapture fireCapture) {
		INSTANCE = new OptionsDialog(fireCapture);
	}

	public JTextArea getDiskTestArea() {
		return diskTestArea;
	}

	/**
	 * Rebuilds the tree from scratch. During a search, a leaf stays only if its panel has matches,
	 * and a category only if a leaf remains. The model is then reloaded and every row expanded.
	 */
	private void updateTreeContent() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		root.removeAllChildren();
		boolean search = StringUtil.notEmpty(searchField.getText());
		for (SettingsCategory c : SettingsCategory.values()) {
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(c);
			for (Settings s : c.getSettings()) {
				if (search && searchMap.get(s).isEmpty())
					continue;
				child.add(new DefaultMutableTreeNode(s));
			}
			if (child.getChildCount() > 0)
				root.add(child);
		}
		((DefaultTreeModel) tree.getModel()).reload();
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	/**
	 * Collects, per settings panel, the labels, check boxes and buttons whose
	 * text contains the search text.
	 */
	private void search() {
		// Only each panel's direct children are checked, case-insensitively, so widgets inside
		// nested panels such as the filter list or the focuser rows are not found. JCheckBox does
		// not extend JButton, so the branches do not overlap.
		searchMap = new HashMap<Settings, List<Component>>();

		for (Settings s : Settings.values()) {
			JPanel p = panelMap.get(s);
			if (p != null) {
				List<Component> components = new ArrayList<Component>();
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
				searchMap.put(s, components);
			}
		}
	}

	/**
	 * Update content.
	 */
	protected void updateSearch() {
		// The map is refreshed only for a non-empty search. With an empty field, the tree shows
		// every leaf and the map is not consulted.
		if (StringUtil.notEmpty(searchField.getText())) {
			search();
		}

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
		// Opens the dialog on its own, in night mode and without an owner, to look at the layout.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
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
		// Created from FireCapture.INSTANCE on first use.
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
		// Copied from the settings once. After that, every handler changes the model and the
		// settings list together.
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
		// Offers only actions that are not yet on a toolbar. A cancelled or empty choice adds
		// nothing.
		Collection<Action> selActions = ActionHelper.openActionDialog("Please select toolbar action",
				Action.getUnusedToolbarActions(), new Dimension(400, 500));
		if (selActions != null && selActions.isEmpty() == false) {
			addToolbarActions(selActions, vertical);
		}
	}

	/**
	 * Form the settings wizard calls; it shows the actions in its own list, so it passes none.
	 */
	public void addToolbarActions(JList list, Collection<Action> actions, boolean vertical) {
		addToolbarActions(actions, vertical);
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
				getVerticalToolbarDataModel().addElement(action);
				SETTINGS.getVerticalToolbarActions().add(action);
			} else {
				this.getHorizontalToolbarDataModel().addElement(action);
				SETTINGS.getHorizontalToolbarActions().add(action);
			}
		}
		// The live view is told once, after all actions are in, not once per action; without a
		// main window (settings wizard) there is none.
		if (owner != null) {
			owner.getLiveView().toolbarActionsChanged(vertical);
		}
	}

	/**
	 * Releases an action and removes it from the toolbar actions in the settings
	 * 
	 * @param action
	 *            the action to remove
	 */
	public void removeToolbarAction(Action action, boolean vertical) {
		// A null action is not released, but the settings removal and the live view update (with a
		// main window) still run.
		if (action != null) {
			action.release();
		}

		if (vertical) {
			SETTINGS.getVerticalToolbarActions().remove(action);
		} else {
			SETTINGS.getHorizontalToolbarActions().remove(action);
		}

		if (owner != null) {
			owner.getLiveView().toolbarActionsChanged(vertical);
		}
	}

	/**
	 * The CamWorker instance
	 * 
	 * @return the shared CamWorker
	 */
	public CamWorker getCamWorker() {
		// The shared camera worker, the same one that CamWorker.INSTANCE returns everywhere in
		// this dialog.
		return CamWorker.INSTANCE;
	}

	public JCheckBox getNightmodeCheckbox() {
		return nightmodeCheckbox;
	}

	public JCheckBox getChckbxFlipRA() {
		return chckbxFlipRA;
	}
	public JCheckBox getChckbxFlipDec() {
		return chckbxFlipDec;
	}
	public JPanel getFilterListPanel() {
		return filterListPanel;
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
