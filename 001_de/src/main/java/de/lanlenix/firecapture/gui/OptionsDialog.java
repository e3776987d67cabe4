package de.lanlenix.firecapture.gui;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.autoguider.Autoguider;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.RingBuffer;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.common.SettingsCategory;
import de.lanlenix.firecapture.filterwheel.FilterWheel;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.gui.widgets.JXCheckList;
import de.lanlenix.firecapture.gui.widgets.PanelAddRemoveUpDown;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 * Modal settings dialog: a tree of categories on the left and one panel per Settings entry on the
 * right. All panels share one layout cell, and only currentPanel is visible.
 */
public class OptionsDialog extends JDialog {

	private static final Dimension PREF_SIZE = new Dimension(850, 720);
	private static final Border EMPTY_BORDER = BorderFactory
			.createEmptyBorder(20, 20, 20, 20);

	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();
	private static String KEY_BOUNDS_SETTINGS = "boundsSettings";
	private static String TUTORIAL_PATTERN = "<html><center>%s</center></html>!%s";
	private static OptionsDialog INSTANCE;
	private static final long serialVersionUID = 1L;
	private static final Object[] DATA_RATES = new Object[] { 10, 25, 50, 100,
			250, 500, 1000, 2000 };

	private FireCapture owner;

	private SpinnerNumberModel ramBufferModel;
	private JSpinner ramSpinner;
	private JSpinner.DefaultEditor camSpinnerEditor;
	private SpinnerNumberModel camSpinnerModel;
	private JSpinner.DefaultEditor saveSpinnerEditor;
	private SpinnerNumberModel saveSpinnerModel;

	private JSpinner camSpinner;
	private JSpinner saveSpinner;
	private JLabel packLabel;
	private JComboBox packField;
	private JCheckBox debayerCheckBox;
	private JComboBox debayerComboBox;
	private JComboBox debayerModeComboBox;
	private JComboBox dataRateComboBox;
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
	private JComboBox[] rgbComboBoxes;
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
	private JTree tree;
	private JScrollPane treePane;
	private JPanel filterWheelPanel;
	private JTextField searchField;
	private HashMap<Settings, List<Component>> searchMap = new HashMap<>();
	private HashMap<Settings, JPanel> panelMap = new HashMap<>();
	private JPanel logfilePanel;
	private JPanel displayPanel;
	private JPanel shortcutPanel;
	private JPanel ringBufferPanel;
	private JLabel ringBufferInfo;
	private JTextField ringBufferDirField;
	private JTextField snapshotDirField;
	public JCheckBox snapshotCheckBox;
	private JSpinner fileCounterSpinner;
	private IFireCam cam;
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
	protected boolean ramBufferChanged;
	private JCheckBox remoteMaskCheckBox;
	private JCheckBox chckbxZip;

	public OptionsDialog(FireCapture fireCapture) {
		super(fireCapture);
		this.owner = fireCapture;
		// Without an owner the dialog has no camera, and cam stays null.
		this.cam = fireCapture != null ? fireCapture.getCam() : null;

		setTitle(Resource.getString("OptionsDialog.settings"));
		setModal(true);
		setIconImage(Images.FIRECAPTURE.getImage());

		// Column 1 is a fixed 240 px for the search field and tree, and column 2 grows for the
		// panels. Row 1 is the 20dlu search row, and row 2 takes the remaining height.
		getContentPane().setLayout(
				new FormLayout(new ColumnSpec[] {
						ColumnSpec.decode("240px"),
						ColumnSpec.decode("fill:default:grow"), }, new RowSpec[] {
						RowSpec.decode("20dlu"),
						RowSpec.decode("fill:default:grow"), }));

		// A null result means no usable stored bounds, so the dialog falls back to 100,100 at
		// PREF_SIZE (850 x 720).
		Rectangle boundsSettings = GuiUtil.getValidBounds(KEY_BOUNDS_SETTINGS);

		if (boundsSettings == null) {
			boundsSettings = new Rectangle(100, 100, PREF_SIZE.width,
					PREF_SIZE.height);
		}
		setBounds(boundsSettings);
		// Closing with the window button goes through closeDialog like any other close.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});

		// The root is hidden (setRootVisible(false)). Categories are its children and each
		// Settings entry is a leaf, so the tree follows the enum order of SettingsCategory and its
		// settings.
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

		// On key release the field already holds the edited text, so the search always sees the
		// latest input.
		searchField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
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

		// Only Settings leaves stay selected. Picking a category clears the selection, which fires
		// this listener again with a null node, and that call returns early.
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

		// Swing reuses this one renderer for every row, so each branch sets font, colors and icon
		// itself. Otherwise a selected row's bold red styling would carry over to the next row
		// painted.
		tree.setCellRenderer(new DefaultTreeCellRenderer() {

			public Component getTreeCellRendererComponent(JTree tree,
					Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {

				super.getTreeCellRendererComponent(tree, value, selected,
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

		// getRowCount() is re-read on every pass, so rows added by expanding a category are
		// counted and every category ends up open.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}

		treePane = new JScrollPane(tree);
		getContentPane().add(treePane, new CellConstraints(1, 2));

		// The General panel is the one shown before any tree selection.
		currentPanel = getGeneralPanel();
		
		// sync tree and panels
		panelMap.put(Settings.General, currentPanel);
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
		panelMap.put(Settings.Focuser, getFocuserPanel());
		panelMap.put(Settings.FilterWheel, getFilterWheelPanel());
		panelMap.put(Settings.PreProcessing, getProcessingPanel());
		panelMap.put(Settings.Histogram, getHistogramPanel());
		panelMap.put(Settings.Update, getUpdatePanel());
		panelMap.put(Settings.Upload, getUploadDataPanel());
		panelMap.put(Settings.Tutorials, getTutorialsPanel());
		panelMap.put(Settings.Ringbuffer, getRingBufferPanel());
		
		// Every panel is placed in the same cell spanning both rows of column 2. HashMap order is
		// arbitrary, so visibility alone decides which panel shows.
		for (JPanel panel : panelMap.values()) { 
			if (panel != currentPanel) {
				panel.setVisible(false);
			}
			getContentPane().add(panel, new CellConstraints(2, 1, 1, 2));
		}
		
		updateBackground();
	}

	/**
	 * While a search term is present, the matching components on the chosen panel are flashed to
	 * point them out.
	 */
	protected void updateTreeSelection(Settings s) {
		updateCurrentPanel(s);
		if (StringUtil.notEmpty(searchField.getText())) {
			blinkComponents(searchMap.get(s));
		}
	}

	/**
	 * The old panel is hidden first. If s has no entry in panelMap, no panel becomes visible and
	 * the title keeps its previous text.
	 */
	private void updateCurrentPanel(Settings s) {
		if (currentPanel != null) {
			currentPanel.setVisible(false);
		}
		for (Settings setting : panelMap.keySet()) {
			if (setting == s) {
				currentPanel = panelMap.get(setting);
				// The Log and Upload panels reload their content each time they are shown.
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
	 * Runs on its own thread so the sleeps don't freeze the event thread. Every color change is
	 * posted with invokeLater because Swing components must be changed on the event thread.
	 * Components blink one after another: 10 cycles of 2 x 200 ms give 4 s each, ending with the
	 * original color.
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
	 * Reloads every widget from the current settings on each call, so the dialog reflects changes
	 * made elsewhere. The dialog is modal, so setVisible(true) blocks until it is closed, and all
	 * loading must happen before it.
	 */
	public static OptionsDialog open(Settings tab) {
		
		// Clearing the text and rerunning the search resets any highlighting left from the last
		// visit.
		INSTANCE.searchField.setText("");
		INSTANCE.captureRootTextField.setText(SETTINGS.getCaptureRootDir());
		INSTANCE.updateSearch();
		
		INSTANCE.ramBufferBox.setSelected(SETTINGS.useRAMBuffer());
		// The RAM buffer can only be toggled when the file type supports the buffered worker and
		// no capture is running or pending.
		INSTANCE.ramBufferBox.setEnabled(SETTINGS.currentFileType
				.supportsBufferedWorker() && !Capture.getInstance().isCaptureStartedOrPending());
		INSTANCE.ramBufferModel.setValue(SETTINGS.ramBuffer);
		INSTANCE.debayerCheckBox.setEnabled(SETTINGS.isDebayerAllowed());
		INSTANCE.debayerCheckBox.setSelected(SETTINGS.isDebayer());
		INSTANCE.chkbxExtendedAVI.setSelected(SETTINGS.extendedAviMode);
		// Compression only applies in extended AVI mode.
		INSTANCE.chkbxCompressAVI.setEnabled(SETTINGS.extendedAviMode);
		INSTANCE.chckbxZip.setSelected(SETTINGS.zipData);
		INSTANCE.commentText.setText(SETTINGS.captureComment);

		// Packet size is only read from cameras that report isPGR().
		if (CamWorker.getCam().isPGR()) {
			INSTANCE.packField.setSelectedItem(CamWorker.getCam()
					.getPacketSize());
		}
		if (SETTINGS.useFilterWheel
				&& FilterWheelHelper.getWheel() != null) {
			INSTANCE.wheelInterfaceComboBox.setSelectedItem(FilterWheelHelper.getWheel().getType());
			INSTANCE.wheelComPortComboBox.setSelectedItem(SETTINGS.filterWheelComPort);
		}
		if (SETTINGS.useAutoguider) {
			INSTANCE.autoguiderComboBox.setSelectedItem(Autoguider
					.getEnum(SETTINGS.autoguider));
		}	
		INSTANCE.fileCounterSpinner.getModel().setValue(
				Capture.getInstance().captureCounter);
		// Checked only when the autoguider is enabled and one is configured.
		INSTANCE.autoguiderCheckBox.setSelected(SETTINGS.useAutoguider
				&& SETTINGS.autoguider != null);
		INSTANCE.updateFocuserWidgets();
		
		INSTANCE.updateSnapshotInfo();
		
		INSTANCE.remoteMaskSlider.setValue(SETTINGS.getCurrentProfile().getNoiseMaskDiam());
		
		INSTANCE.initFilenameModel();
		
		// Chosen last so the requested tab shows the values loaded above.
		INSTANCE.updateCurrentPanel(tab);
		INSTANCE.setVisible(true);
		return INSTANCE;
	}

	/**
	 * The ring buffer info is hidden when no RingBuffer instance exists. The duration is shutter
	 * times frame count: 20 ms x 500 frames / 1000 = 10.0 s.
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
}
