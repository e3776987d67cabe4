/*
 * Builds a queue of capture jobs and runs them one after another on the shared Capture instance,
 * with one AutorunWorker row per filter per run. The queue comes from one of three modes: an RGB
 * filter cycle, a single filter repeated, or a free text sequence. It is shown in a JTable whose
 * rows can be edited, saved to .run script files and loaded back. Starting selects the first row's
 * filter, may count down on a background thread, then forces a capture; the captureFinished
 * callback moves on to the next row until none are left. Filter limits and RGB settings are
 * snapshotted when the window opens and changed while it is open. dispose restores them and stores
 * the window bounds and the mode configuration.
 */
package de.lanlenix.firecapture.gui.autorun;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.ICaptureListener;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFrameListener;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.CaptureStatistics;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.autorun.AutorunWorker.Status;
import de.lanlenix.firecapture.gui.widgets.FilterComboBoxRenderer;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.LimitPicker;
import de.lanlenix.firecapture.util.MathUtil;
import de.lanlenix.firecapture.util.Pair;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.NumberFormatter;

import lombok.SneakyThrows;

/**
 * Receives capture and frame callbacks from the Capture singleton from construction until dispose
 * unregisters it.
 */
public class AutorunUI extends JFrame implements ICaptureListener, IFrameListener {

	/**
	 * Marks the one script line that carries the Config setting string instead of a worker;
	 * saveScript writes it first and loadScript recognises it with startsWith.
	 */
	private static final String CONFIG_PREFIX = "Configuration:";

	private static final String EXT = ".run";
	private static final String LATEST = "latest" + EXT;

	/**
	 * Shown in the free-text field when no sequence is stored; focusGained clears it and
	 * createWorkerFromText treats it like empty input.
	 */
	private static final String TEXT_FIELD_HELP = "see tooltip for usage -> insert e.g. 5 R G B 1000f 10";
	private static final FileFilter FILE_FILTER = FileUtil.createFileFilter(EXT, "FC autorun files");

	/**
	 * Key under which initGUI reads the window bounds and dispose writes them back.
	 */
	private static String KEY_BOUNDS_AUTORUN = "boundsAutorun";

	private static final Dimension PREF_SIZE = new Dimension(650, 500);
	/**
	 * Config.create splits on this separator and toSettingString joins with it.
	 */
	private static final String SEP = ":";

	/**
	 * Shared by every AutorunUI instance, so mode and form values carry over between openings;
	 * dispose writes it back to autorunSettings.
	 */
	private static Config CONFIG;

	static {
		// create logs and returns null on any parse failure, so the defaults below take over.
		CONFIG = Config.create(SystemSettings.getCurrent().autorunSettings);
		if (CONFIG == null) {
			CONFIG = new Config();
		}
	}

	/**
	 * Persisted form state, serialized as delay:runs:limit:fullRGB:mode followed by either the
	 * free text or the single filter name.
	 */
	static class Config {

		private Mode mode = Mode.Free;
		private String freeText = "";
		private Limit limit = new Limit(Limit.Type.SECONDS, 60);
		private int delay = 0;
		private int runs = 3;
		/**
		 * Taken from the settings when the class loads; only used in Single mode.
		 */
		private Filter singleFilter = SystemSettings.getCurrent().currentFilter;

		/**
		 * modeChanged keeps this true exactly when RGB mode is chosen; useRGBSequence exposes it.
		 */
		public boolean fullRGB = false;

		/**
		 * Fields are filled by position, so a shorter string keeps the defaults for the rest;
		 * "10:5" sets only delay 10 and runs 5. Any exception, such as an unknown name in
		 * Mode.valueOf, is logged and yields null.
		 */
		private static Config create(String autorunSettings) {
			try {
				Config c = new Config();
				String[] values = autorunSettings.split(SEP);

				if (values.length >= 1)
					c.delay = MathUtil.parseInt(values[0], 0);
				if (values.length >= 2)
					c.runs = MathUtil.parseInt(values[1], 3);
				if (values.length >= 3)
					c.limit = Limit.parse(values[2]);
				if (values.length >= 4)
					c.fullRGB = values[3].equals("true");
				if (values.length >= 5)
					c.mode = Mode.valueOf(values[4]);
				if (values.length >= 6) {
					// The tail is cut by substring after the mode name rather than taken from
					// values[5], so free text that itself contains the separator stays whole. For
					// a string ending in ":Free:R G B" the tail is "R G B".
					String postfix = autorunSettings.substring(autorunSettings.indexOf(c.mode.toString()) + c.mode.toString().length() + 1, autorunSettings.length());
					if (c.mode == Mode.Free)
						c.freeText = postfix;
					else if (c.mode == Mode.Single && StringUtil.notEmpty(postfix))
						c.singleFilter = Filter.find(postfix);
				}
				return c;
			} catch (Exception ex) {
				Log.logError("Autorun init", ex);
			}
			return null;
		}

		/**
		 * Inverse of create: delay 5, runs 3, fullRGB false, Single mode with filter R gives the
		 * five fixed fields ending in ":Single:R". RGB mode, and Single with no filter, write
		 * nothing after the mode.
		 */
		private String toSettingString() {
			StringBuffer sb = new StringBuffer();
			sb.append(delay).append(SEP).append(runs).append(SEP).append(limit.toString()).append(SEP).append(fullRGB).append(SEP).append(mode);
			if (mode == Mode.Free)
				sb.append(SEP).append(freeText);
			else if (mode == Mode.Single && singleFilter != null)
				sb.append(SEP).append(singleFilter.getName());

			return sb.toString();
		}

		/**
		 * Checked only when a script is loaded; RGB mode needs no extra data.
		 */
		private boolean isValid() {
			switch (mode) {
			case Single:
				return singleFilter != null;
			case Free:
				return StringUtil.notEmpty(freeText);
			default:
				return true;
			}
		}
	}

	enum Mode {
		RGB, Single, Free;
	}

	/**
	 * Table rows in execution order; rebuildTable refills this list in place rather than replacing
	 * it.
	 */
	private List<AutorunWorker> dataList = new ArrayList<>();

	private final SystemSettings settings = SystemSettings.getCurrent();

	private JButton startButton;
	private JButton pauseButton;
	private JTable table;
	private AutorunTableModel tableModel;

	private JSpinner runsSpinner;

	/**
	 * Changed through setRunning and cancelAutorun; the countdown thread stops early when it turns
	 * false, and captureFinished ignores callbacks after that.
	 */
	private boolean isRunning;

	private CameraPanel camPanel;

	private JSpinner delaySpinner;

	/**
	 * Snapshot taken in storeOriginalLimits before any worker calls Filter.setLimit, so
	 * restoreOriginalLimits can put every filter back. It also provides each filter's default
	 * limit when rows are generated.
	 */
	private HashMap<Filter, Limit> originalLimits = new HashMap<>();
	private int originalRGBDelay;
	private Filter originalFilter;
	private boolean originalUseRGBSequence;

	/**
	 * Row being counted down or captured; set on the countdown thread in runWorker, and read by
	 * the capture callbacks to route statistics and find the next row.
	 */
	private AutorunWorker currentWorker;

	private JButton limitButton;
	private JCheckBox parkScopeBox;
	private JCheckBox shutdownBox;
	private JCheckBox initialDelayBox;
	private JTextField textField;
	private JLabel filterLabel = new JLabel(Resource.getString("FileProperties.Filter"));
	private JComboBox<Filter> filterComboBox;
	private JPanel panelRGBOrFilter;
	private JPanel panelManual;
	private JRadioButton rbModeRGB;
	private JRadioButton rbModeSingle;
	private JRadioButton rbModeFree;
	/**
	 * Set when a run ends or is cancelled; the next delay or limit change first regenerates the
	 * rows from the form, so old statuses are dropped.
	 */
	private boolean rebuildTable;
	private CellConstraints startButtonConstraints;
	/**
	 * Read each second by the countdown thread and by ProgressRenderer; togglePause flips it and
	 * cancelAutorun resets it.
	 */
	private boolean isPause;
	private boolean debayerDisabled;

	/**
	 * The order matters: the snapshot must exist before initGUI, because getModePanel reads
	 * originalUseRGBSequence and row generation reads originalLimits.
	 */
	public AutorunUI(CameraPanel owner) {
		this.camPanel = owner;

		storeOriginalLimits();

		// dispose undoes both registrations.
		Capture.getInstance().addCaptureListener(this);
		Capture.getInstance().addFrameListener(this);

		// Closing goes through dispose, which can refuse to close during a run, so the default
		// close action is turned off.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		initGUI();
	}

	/**
	 * rgbDelay and useRgbSequence are overwritten for as long as the window is open;
	 * restoreOriginalLimits puts them back.
	 */
	private void storeOriginalLimits() {
		for (Filter f : Filter.getAvailableFilters()) {
			originalLimits.put(f, f.getLimit());
		}
		originalRGBDelay = settings.rgbDelay;
		originalUseRGBSequence = settings.useRgbSequence;
		originalFilter = settings.currentFilter;
		settings.rgbDelay = -1;

		settings.useRgbSequence = false;
	}

	/**
	 * Undoes every Filter.setLimit made by row generation or by running rows, and reselects the
	 * filter that was active when the window opened.
	 */
	private void restoreOriginalLimits() {
		for (Filter f : Filter.getAvailableFilters()) {
			f.setLimit(originalLimits.get(f));
		}
		settings.rgbDelay = originalRGBDelay;
		settings.useRgbSequence = originalUseRGBSequence;

		camPanel.selectFilter(originalFilter, false);
	}

	private void initGUI() {
		setTitle("FireCapture Autorun");
		setIconImage(Images.AUTORUN_SMALL.getImage());

		// Without usable stored bounds the window gets a fixed position and PREF_SIZE.
		Rectangle bounds = GuiUtil.getValidBounds(KEY_BOUNDS_AUTORUN);
		if (bounds == null)
			bounds = new Rectangle(300, 200, PREF_SIZE.width, PREF_SIZE.height);

		setBounds(bounds);

		FormLayout layout = GuiUtil.createFormLayout(3, 6);
		layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(0.5)"));
		layout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(0.5)"));
		layout.setRowSpec(7, RowSpec.decode("fill:default:grow(1.0)"));
		layout.setRowSpec(9, RowSpec.decode("fill:50dlu"));

		JPanel panel = new JPanel(layout);
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.setBackground(GuiUtil.getBackgroundColor());

		panel.add(getModePanel(), new CellConstraints(1, 1));

		// manual mode panel
		panel.add(getManualModePanel(), new CellConstraints(1, 3, 1, 3));
		// manual mode panel

		// RGB or Filter mode panel
		panel.add(getRGBOrFilterModePanel(), new CellConstraints(1, 3, 1, 3));
		// RGB or Filter mode panel

		initialDelayBox = new JCheckBox(Resource.getString("AutorunUI.startWithInitialDelay"));
		// The dialog appears on every toggle, after the box has already changed; answering No
		// leaves it unticked.
		shutdownBox = new JCheckBox(Resource.getString("AutorunUI.shutdown"));
		shutdownBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (JOptionPane.showConfirmDialog(AutorunUI.this, Resource.getString("AutorunUI.shutdown") + "?", UIManager.getString("OptionPane.titleText"),
						JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
					shutdownBox.setSelected(false);
			}
		});

		parkScopeBox = new JCheckBox(Resource.getString("AutorunUI.parkScope"));
		// Parking is offered only when an autoguider is configured and supports it; finished
		// checks the box again before parking.
		parkScopeBox.setEnabled(settings.autoguider != null && settings.autoguider.parkSupported());

		panel.add(initialDelayBox, new CellConstraints(3, 1));
		panel.add(shutdownBox, new CellConstraints(3, 3));
		panel.add(parkScopeBox, new CellConstraints(3, 5));

		// getJTable creates the table once, so all these calls use the same instance.
		JScrollPane pane = new JScrollPane(getJTable());
		panel.add(pane, new CellConstraints(1, 7, 5, 1));

		getJTable().getTableHeader().setPreferredSize(new Dimension(pane.getWidth(), 30));
		getJTable().getTableHeader().setFont(getJTable().getTableHeader().getFont().deriveFont(Font.BOLD, 14));

		startButton = new JButton(Resource.getString("AutorunUI.start"), Images.START_GREEN);
		startButton.setFont(startButton.getFont().deriveFont(Font.BOLD));
		startButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		startButton.setHorizontalTextPosition(SwingConstants.CENTER);
		startButton.setFont(startButton.getFont().deriveFont(14F));
		startButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				doStartStop();
			}
		});
		// While idle the start button spans five columns and covers the pause button's cell.
		// doStartStop narrows it to the first column during a run, so the pause button beside it
		// shows.
		startButtonConstraints = new CellConstraints(1, 9, 5, 1);
		panel.add(startButton, startButtonConstraints);

		pauseButton = new JButton(Resource.getString("AutorunUI.pause"), Images.PAUSE_CAPTURE_BIG);
		pauseButton.setFont(pauseButton.getFont().deriveFont(Font.BOLD));
		pauseButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		pauseButton.setHorizontalTextPosition(SwingConstants.CENTER);
		pauseButton.setFont(pauseButton.getFont().deriveFont(14F));
		pauseButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				togglePause();
			}
		});
		panel.add(pauseButton, new CellConstraints(3, 9));

		setContentPane(panel);

		// Files dropped on the frame go to doDragDrop; the table installs the same handler on its
		// own drop target.
		setDropTarget(new DropTarget() {
			@Override
			public synchronized void drop(DropTargetDropEvent evt) {
				doDragDrop(evt);
			}
		});

		// Must run last because it touches both mode panels, the filter combo and the table; it
		// also builds the first set of rows.
		modeChanged(CONFIG.mode);
	}

	/**
	 * Built once and cached, so modeChanged shows and hides the same panel that initGUI placed.
	 */
	private JPanel getManualModePanel() {
		if (panelManual == null) {
			FormLayout manualLayout = GuiUtil.createFormLayout(2, 1);
			manualLayout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(1.0)"));
			panelManual = new JPanel(manualLayout);
			panelManual.setBorder(BorderFactory.createEmptyBorder(15, 15, 0, 0));
			panelManual.setBackground(GuiUtil.getBackgroundColor());

			panelManual.add(new JLabel("Sequence:"), new CellConstraints(1, 1, CellConstraints.RIGHT, CellConstraints.CENTER));

			textField = new JTextField();
			textField.setFont(textField.getFont().deriveFont(Font.BOLD));
			// Green marks stored text; grey goes with the help placeholder.
			textField.setText(StringUtil.isEmpty(CONFIG.freeText) ? TEXT_FIELD_HELP : CONFIG.freeText);
			textField.setBackground(!StringUtil.isEmpty(CONFIG.freeText) ? Color.GREEN : Color.LIGHT_GRAY);
			textField.setToolTipText(
					"<html>Usage #1: <b><i>&lt;runs&gt; &lt;filter1&gt; &lt;filter2&gt;... &lt;limit&gt; [delay] </b></i><br>Usage #2: <b><i> &lt;runs&gt; &lt;filter1&gt; &lt;limit1&gt; &lt;filter2&gt; &lt;limit2&gt;... [delay] </b></i><br><br>Example #1: <b><i>5 R G B 1000f 10</b></i><br>Example #2: <b><i>10 R 60s G 90s B 120s</b></i></html>");

			textField.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent e) {
				}

				@Override
				public void focusGained(FocusEvent e) {
					// Only the placeholder is cleared, never real input.
					if (textField.getText() != null && textField.getText().equals(TEXT_FIELD_HELP)) {
						textField.setText("");
					}
				}
			});
			textField.addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
					// Checks the text on every key release: green when it yields rows, red
					// otherwise. The table is then regenerated. Empty text is cleared from CONFIG
					// here, because createWorkerFromText returns before it stores anything.
					textField.setBackground(createWorkerFromText() != null ? Color.GREEN : Color.RED);
					rebuildTable();
					if (StringUtil.isEmpty(textField.getText()))
						CONFIG.freeText = "";
				}

				@Override
				public void keyPressed(KeyEvent e) {
				}
			});
			panelManual.add(textField, new CellConstraints(3, 1));
		}
		return panelManual;
	}

	/**
	 * Shared by RGB and Single modes; modeChanged hides the filter label and combo outside Single.
	 */
	private JPanel getRGBOrFilterModePanel() {
		if (panelRGBOrFilter == null) {
			FormLayout layout = GuiUtil.createFormLayout(8, 1);
			layout.setColumnSpec(3, ColumnSpec.decode("30dlu"));
			layout.setColumnSpec(15, ColumnSpec.decode("30dlu"));
			layout.setColumnSpec(4, ColumnSpec.decode("10dlu"));
			layout.setColumnSpec(8, ColumnSpec.decode("10dlu"));
			layout.setColumnSpec(12, ColumnSpec.decode("10dlu"));

			panelRGBOrFilter = new JPanel(layout);
			panelRGBOrFilter.setBorder(BorderFactory.createEmptyBorder(15, 15, 0, 0));
			panelRGBOrFilter.setBackground(GuiUtil.getBackgroundColor());

			// Runs range from 1 to 10000 and the delay below from 0 to 3600 seconds. The formatter
			// rejects invalid keystrokes and commits each valid edit, so the listeners fire while
			// the user types.
			SpinnerNumberModel runsSpinnerModel = new SpinnerNumberModel(CONFIG.runs, 1, 10000, 1);
			runsSpinner = new JSpinner(runsSpinnerModel);
			JFormattedTextField runTextField = ((JSpinner.NumberEditor) runsSpinner.getEditor()).getTextField();
			((NumberFormatter) runTextField.getFormatter()).setAllowsInvalid(false);
			((NumberFormatter) runTextField.getFormatter()).setCommitsOnValidEdit(true);
			runsSpinnerModel.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					int runs = (int) runsSpinnerModel.getValue();
					if (runs < 1 || runs > 10000)
						return;
					// Setting the spinner to the value it already holds fires no further change
					// event, so this does not recurse.
					CONFIG.runs = runs;
					runsSpinner.setValue(runs);
					rebuildTable();
				}
			});

			SpinnerNumberModel delaySpinnerModel = new SpinnerNumberModel(CONFIG.delay, 0, 3600, 1);
			delaySpinner = new JSpinner(delaySpinnerModel);
			JFormattedTextField delayTextField = ((JSpinner.NumberEditor) delaySpinner.getEditor()).getTextField();
			((NumberFormatter) delayTextField.getFormatter()).setAllowsInvalid(false);
			((NumberFormatter) delayTextField.getFormatter()).setCommitsOnValidEdit(true);
			delaySpinner.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					int delay = (int) delaySpinnerModel.getValue();
					if (delay < 0 || delay > 3600)
						return;
					delaySpinner.setValue(delay);
					// Unlike runs, a delay change keeps the existing rows. setNewDelay edits only
					// waiting or cancelled rows, the selected ones if any are selected, and stores
					// the value in CONFIG.
					setNewDelay(delay);
				}
			});

			limitButton = new JButton(CONFIG.limit.getDisplayString());
			limitButton.addActionListener(a -> {
				// A null result counts as a missing limit; LimitPicker.NONE leaves the current
				// limit unchanged.
				Limit newLimit = LimitPicker.pickLimit(CONFIG.limit, true);
				if (newLimit == null)
					GuiUtil.showWarning("You need to provide a limit here");
				else if (newLimit != LimitPicker.NONE) {
					setNewLimit(newLimit);
					limitButton.setText(newLimit.getDisplayString());
				}
			});

			filterComboBox = new JComboBox<>(Filter.getAvailableFilters().toArray(new Filter[0]));
			filterComboBox.setMaximumRowCount(20);
			// Starts at the settings' current filter rather than CONFIG.singleFilter; loadScript
			// sets a stored filter explicitly.
			filterComboBox.setSelectedItem(settings.currentFilter);
			filterComboBox.setRenderer(new FilterComboBoxRenderer(filterComboBox));

			filterComboBox.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					CONFIG.singleFilter = (Filter) filterComboBox.getSelectedItem();
					rebuildTable();
				}
			});

			panelRGBOrFilter.add(new JLabel(Resource.getString("AutorunUI.runs")), new CellConstraints(1, 1, CellConstraints.RIGHT, CellConstraints.CENTER));
			panelRGBOrFilter.add(runsSpinner, new CellConstraints(3, 1));
			panelRGBOrFilter.add(filterLabel, new CellConstraints(5, 1, CellConstraints.RIGHT, CellConstraints.CENTER));
			panelRGBOrFilter.add(filterComboBox, new CellConstraints(7, 1));
			panelRGBOrFilter.add(new JLabel(Resource.getString("AutorunUI.limit")), new CellConstraints(9, 1, CellConstraints.RIGHT, CellConstraints.CENTER));
			panelRGBOrFilter.add(limitButton, new CellConstraints(11, 1));
			panelRGBOrFilter.add(new JLabel(Resource.getString("AutorunUI.delaySec")), new CellConstraints(13, 1, CellConstraints.RIGHT, CellConstraints.CENTER));
			panelRGBOrFilter.add(delaySpinner, new CellConstraints(15, 1));
		}

		return panelRGBOrFilter;
	}

	/**
	 * Unlike the other panel getters, this builds a new panel on each call; initGUI calls it once.
	 */
	private JPanel getModePanel() {
		FormLayout layout = GuiUtil.createFormLayout(3, 1);
		JPanel panel = new JPanel(layout);

		panel.setBackground(GuiUtil.getBackgroundColor());

		ButtonGroup bg = new ButtonGroup();
		rbModeRGB = new JRadioButton(
				Resource.getString("AutorunUI.ModeRGB", Filter.getRGBFilters().stream().map(f -> f.getName()).collect(Collectors.joining(" "))));
		// The RGB choice is shown only if RGB sequencing was on when the window opened; the switch
		// below falls back to Single when a stored RGB mode cannot be shown.
		rbModeRGB.setVisible(originalUseRGBSequence);
		rbModeRGB.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				modeChanged(Mode.RGB);
			}
		});
		rbModeSingle = new JRadioButton(Resource.getString("AutorunUI.ModeSingle"));
		rbModeSingle.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				modeChanged(Mode.Single);
			}
		});
		rbModeFree = new JRadioButton(Resource.getString("AutorunUI.ModeFree"));
		rbModeFree.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				modeChanged(Mode.Free);
			}
		});

		bg.add(rbModeRGB);
		bg.add(rbModeSingle);
		bg.add(rbModeFree);

		switch (CONFIG.mode) {
		case RGB:
			if (rbModeRGB.isVisible())
				rbModeRGB.setSelected(true);
			else {
				rbModeSingle.setSelected(true);
				CONFIG.mode = Mode.Single;
				CONFIG.fullRGB = false;
			}
			break;
		case Single:
			rbModeSingle.setSelected(true);
			break;
		case Free:
			rbModeFree.setSelected(true);
			break;
		default:
			throw new IllegalArgumentException("Unexpected value: " + CONFIG.mode);
		}

		panel.add(rbModeFree, new CellConstraints(1, 1));
		panel.add(rbModeSingle, new CellConstraints(3, 1));
		panel.add(rbModeRGB, new CellConstraints(5, 1));
		return panel;
	}

	/**
	 * Central mode switch. It updates CONFIG and the radio buttons, shows the matching input panel
	 * and regenerates every row, which discards manual table edits.
	 */
	protected void modeChanged(Mode mode) {
		CONFIG.mode = mode;
		CONFIG.fullRGB = mode == Mode.RGB;

		rbModeFree.setSelected(mode == Mode.Free);
		rbModeSingle.setSelected(mode == Mode.Single);
		rbModeRGB.setSelected(mode == Mode.RGB && rbModeRGB.isVisible());

		getManualModePanel().setVisible(mode == Mode.Free);
		getRGBOrFilterModePanel().setVisible(mode != Mode.Free);

		filterComboBox.setVisible(mode == Mode.Single);
		filterLabel.setVisible(mode == Mode.Single);

		rebuildTable();
	}

	/**
	 * The file may be null, as from the Load menu item; it is passed to FileUtil.loadFileContent
	 * with the script folder. Nothing happens when the folder is missing or no content comes back.
	 * A configuration line is applied through the form and modeChanged, which regenerates rows.
	 * The worker lines then replace those rows, but only if at least one of them parses.
	 */
	@SneakyThrows
	private void loadScript(File file) {
		File scriptFolder = settings.getScriptFolder();
		if (!scriptFolder.exists())
			return;

		Pair<File, String> pair = FileUtil.loadFileContent(file, FILE_FILTER, scriptFolder);
		if (pair == null || !pair.isFilled())
			return;

		List<AutorunWorker> workers = new ArrayList<>();
		// The file is reread line by line from the path in the returned pair, using the platform
		// charset.
		try (Stream<String> lines = Files.lines(Paths.get(pair.fst.toString()), Charset.defaultCharset());) {
			lines.forEach(line -> {
				try {
					// Each line is handled on its own. A failing line is skipped silently, and an
					// invalid configuration line only shows a warning, because return ends just
					// this lambda call.
					if (line.startsWith(CONFIG_PREFIX)) {
						String autorunSettings = line.substring(CONFIG_PREFIX.length(), line.length());
						Config c = Config.create(autorunSettings);

						if (c == null || !c.isValid()) {
							GuiUtil.showWarning("The autorun script seems to be invalid.");
							return;
						}

						limitButton.setText(c.limit.getDisplayString());
						runsSpinner.setValue(c.runs);
						delaySpinner.setValue(c.delay);
						textField.setText(c.freeText);
						if (c.mode == Mode.Single && c.singleFilter != null)
							filterComboBox.setSelectedItem(c.singleFilter);
						modeChanged(c.mode);
					} else {
						// Every other line is one row; a null from create skips it.
						AutorunWorker w = AutorunWorker.create(this, line);
						if (w != null)
							workers.add(w);
					}
				} catch (Exception ex) {
				}
			});
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (!workers.isEmpty())
			rebuildTable(workers);
	}

	/**
	 * With a file argument it writes straight to that file, as dispose does with latest.run; with
	 * null the user picks a target in a save dialog. An empty table writes nothing.
	 */
	private void saveScript(File f) {
		if (dataList.isEmpty())
			return;

		File file = f;
		if (file == null) {
			File scriptFolder = settings.getScriptFolder();
			Log.logInfo("Storing script to folder: " + scriptFolder.toString());

			JFileChooser d = new JFileChooser(scriptFolder);
			d.setFileSelectionMode(JFileChooser.FILES_ONLY);
			d.setFileFilter(FILE_FILTER);
			// The suggested name comes from the current form values and is placed in the script
			// folder.
			if (f == null && getDefaultScriptFile() != null) {
				File file2 = new File(scriptFolder, getDefaultScriptFile().getName());
				Log.logInfo("script file: " + file2.toString());
				d.setSelectedFile(file2);
			} else {
				d.setSelectedFile(file);
			}
			int state = d.showSaveDialog(null);

			if (state == JFileChooser.CANCEL_OPTION || d.getSelectedFile() == null) {
				return;
			}
			file = FileUtil.makeExtension(d.getSelectedFile(), EXT);
		}
		try {
			// The configuration line comes first, then one toFileString line per row with no
			// trailing separator; loadScript reads this layout back.
			StringBuffer sb = new StringBuffer(CONFIG_PREFIX + CONFIG.toSettingString() + System.lineSeparator());

			sb.append(dataList.stream().map(w -> w.toFileString()).collect(Collectors.joining(System.lineSeparator())));
			FileUtil.saveTextContent(file, sb.toString(), f == null);
		} catch (Exception e) {
			GuiUtil.showErrorDialog(e);
			Log.logWarning("Could not store autorun script", e);
		}
	}

	/**
	 * Only the name of the result is used. In Free mode the text field content becomes the name.
	 * Otherwise, for example, RGB mode with 3 runs and delay 10 gives "RGB 3 ", then the limit
	 * string, then " 10".
	 */
	private File getDefaultScriptFile() {
		if (CONFIG.mode == Mode.Free)
			return !StringUtil.isEmpty(CONFIG.freeText) ? new File(textField.getText()) : null;

		StringBuffer sb = new StringBuffer((CONFIG.mode == Mode.RGB ? "RGB " : ""));
		sb.append(CONFIG.runs).append(" ").append(CONFIG.limit.toString()).append(" ").append(CONFIG.delay);

		return new File(sb.toString());
	}

	/**
	 * Ignored during a run. It accepts exactly one regular file whose name ends in .run, in any
	 * letter case, and loads it after confirmation; errors are only printed.
	 */
	public void doDragDrop(DropTargetDropEvent evt) {
		try {
			if (isRunning)
				return;

			evt.acceptDrop(DnDConstants.ACTION_COPY);
			@SuppressWarnings("unchecked")
			List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			if (droppedFiles.size() != 1 || !droppedFiles.get(0).isFile())
				return;

			File file = droppedFiles.get(0);
			String name = file.getName().toLowerCase();
			if (name.endsWith(EXT) && GuiUtil.confirmDialog(this, Resource.getString("ScriptUI.LoadScript", file.getName()))) {
				loadScript(file);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Regenerates all rows from the current mode and form values.
	 */
	protected void rebuildTable() {
		rebuildTable(createWorker());
	}

	/**
	 * Refills dataList in place; a null list leaves the table empty. Afterwards currentWorker
	 * points at the first row, or keeps its old value when the list is empty.
	 */
	protected void rebuildTable(List<AutorunWorker> worker) {
		dataList.clear();
		if (worker != null)
			dataList.addAll(worker);
		((AbstractTableModel) getJTable().getModel()).fireTableDataChanged();

		if (!dataList.isEmpty())
			currentWorker = dataList.get(0);
	}

	/**
	 * Runs are read from the spinner; delay and limit come from CONFIG.
	 */
	private List<AutorunWorker> createWorker() {
		switch (CONFIG.mode) {
		case RGB:
			return createWorker(Filter.getRGBFilters(), (int) runsSpinner.getValue(), CONFIG.delay, CONFIG.limit, true);
		case Single:
			return createWorker(Collections.singletonList((Filter) filterComboBox.getSelectedItem()), (int) runsSpinner.getValue(), CONFIG.delay, CONFIG.limit,
					true);
		case Free:
			return createWorkerFromText();
		default:
			throw new IllegalArgumentException("Unexpected value: " + CONFIG.mode);
		}
	}

	/**
	 * Runs form the outer loop, so runs 2 with filters R, G, B gives rows R1 G1 B1 R2 G2 B2. With
	 * useOriginalLimit, which both callers pass, a filter's snapshot limit wins and the given
	 * limit only fills in for filters without one. Each filter's live limit is set here too.
	 */
	private List<AutorunWorker> createWorker(List<Filter> filters, int runs, int delay, Limit limit, boolean useOriginalLimit) {
		List<AutorunWorker> workers = new ArrayList<>();

		int run = 1;
		for (int i = 0; i < runs; i++) {
			for (Filter f : filters) {
				Limit l = useOriginalLimit && originalLimits.get(f) != null ? originalLimits.get(f) : limit;
				f.setLimit(l);

				AutorunWorker w = new AutorunWorker(this, f, run, delay, l);
				workers.add(w);
			}
			run++;
		}
		return workers;
	}

	/**
	 * Parses an optional run count, then filters that may each be followed by a limit, then an
	 * optional trailing integer delay; bad input gives null. For "5 R G B 1000f 10", if R, G, B
	 * are filters and 1000f parses as a limit: runs 5, delay 10, and the single limit is copied to
	 * all three filters, giving 15 rows.
	 */
	private List<AutorunWorker> createWorkerFromText() {
		if (StringUtil.isEmpty(textField.getText()) || textField.getText().equals(TEXT_FIELD_HELP))
			return null;

		String[] s = Stream.of(textField.getText().split(" ")).filter(part -> !part.trim().isEmpty()).toArray(String[]::new);
		if (s.length == 0)
			return null;

		// A limit is rejected as the first token, where the run count or the first filter belongs.
		if (Limit.parseShort(s[0]) != null)
			return null;

		// Rejected when the last two tokens both parse as limits.
		if (s.length >= 2 && Limit.parseShort(s[s.length - 1]) != null && Limit.parseShort(s[s.length - 2]) != null)
			return null;

		try {
			// If the first token is not an integer it is read as a filter: start becomes 0 and
			// runs stays 1.
			int start = 1;
			int runs = 1;
			try {
				runs = Integer.parseInt(s[0]);
			} catch (Exception e2) {
				start = 0;
			}
			Integer delay = null;
			// A trailing all-digit token is the delay and is left out of the loop below; without
			// one every row uses CONFIG.delay.
			if (s[s.length - 1].matches("[0-9]+")) {
				delay = Math.max(0, Integer.parseInt(s[s.length - 1]));
			}

			List<Filter> filters = new ArrayList<>();
			List<Limit> limits = new ArrayList<>();
			HashMap<Filter, Limit> map = new HashMap<>();

			Filter filter = null;
			Limit limit = null;

			for (int i = start; i < (delay == null ? s.length : s.length - 1); i++) {
				Filter f = null;
				Limit l = null;

				// A filter enters the map with its snapshot limit, and a limit that follows
				// replaces it. A token that is neither a filter nor a limit, or a limit in the
				// first position after the run count, returns null.
				if ((f = Filter.find(s[i])) == null) {
					if (i == start)
						return null;
					else if ((l = Limit.parseShort(s[i])) == null)
						return null;

					limit = l;
					limits.add(limit);
					if (filter != null)
						map.put(filter, limit);

					// Clearing filter means a second limit in a row is counted in limits but
					// attached to no filter.
					filter = null;
				} else {
					limit = null;
					filter = f;
					filters.add(filter);
					map.put(filter, originalLimits.get(filter));
				}
			}

			// Valid when there is a filter, no more limits than filters, and either every filter
			// has a limit or exactly one limit was given as the last token before the delay. "10 R
			// 60s G 90s B 120s" gives three filters, each with its own limit, and 30 rows using
			// CONFIG.delay.
			boolean valid = !filters.isEmpty() && (filters.size() >= limits.size()) && ((filters.size() == map.values().stream().filter(v -> v != null).count())
					|| (limit != null && limits.size() == 1));

			if (valid) {
				// Only a valid sequence is stored in CONFIG.freeText.
				CONFIG.freeText = textField.getText();
				Limit l = limit;
				// A single limit applies to every filter and replaces their snapshot limits.
				if (l != null && limits.size() == 1)
					map.replaceAll((k, v) -> v = l);

				List<AutorunWorker> workers = new ArrayList<>();

				for (int run = 1; run <= runs; run++) {
					for (int i = 0; i < filters.size(); i++) {
						Filter f = filters.get(i);
						// As in the other createWorker, each filter's live limit is set along the
						// way.
						f.setLimit(map.get(f));
						workers.add(new AutorunWorker(this, f, run, delay == null ? CONFIG.delay : delay, map.get(f)));
					}
				}
				return workers;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * The flag alone holds the countdown loop in runWorker; the camera panel's capture pause is
	 * toggled only when a capture is started or pending.
	 */
	protected void togglePause() {
		isPause = !isPause;
		pauseButton.setIcon(isPause ? Images.START_GREEN : Images.PAUSE_CAPTURE_BIG);
		pauseButton.setText(Resource.getString(isPause ? "AutorunUI.continue" : "AutorunUI.pause"));

		if (Capture.getInstance().isCaptureStartedOrPending())
			camPanel.togglePauseCapture();
	}

	/**
	 * Start does nothing when the table is empty or a row lacks a delay or limit.
	 */
	protected void doStartStop() {
		if (isRunning) {
			((FormLayout) getContentPane().getLayout()).setConstraints(startButton, new CellConstraints(1, 9, 5, 1));
			getContentPane().revalidate();
			cancelAutorun();
		} else {
			if (dataList.isEmpty() || !checkData())
				return;

			((FormLayout) getContentPane().getLayout()).setConstraints(startButton, new CellConstraints(1, 9));
			getContentPane().revalidate();
			startAutorun();
		}
	}

	/**
	 * Pause is reset even when nothing is running. isRunning is cleared before the capture is
	 * stopped, so any later captureFinished returns early instead of starting the next row, and
	 * the countdown thread exits at its next check. Unfinished rows become cancelled and the next
	 * limit or delay change regenerates the rows.
	 */
	private void cancelAutorun() {
		isPause = false;
		if (!isRunning)
			return;

		isRunning = false;
		camPanel.forceStopCapture();

		for (AutorunWorker w : dataList) {
			if (w.status != Status.DONE)
				w.status = Status.CANCELLED;
		}
		table.updateUI();
		setRunning(false);
		rebuildTable = true;
		table.clearSelection();
	}

	/**
	 * The runs spinner is locked during a run, and the start button serves as cancel.
	 */
	private void setRunning(boolean running) {
		isRunning = running;
		runsSpinner.setEnabled(!isRunning);
		startButton.setText(isRunning ? Resource.getString("AutorunUI.cancel") : Resource.getString("AutorunUI.start"));
		startButton.setIcon(isRunning ? Images.CANCEL_32 : Images.START_GREEN);
	}

	/**
	 * Stops at the first row whose delay or limit is null and tells the user which one is missing.
	 */
	private boolean checkData() {
		for (AutorunWorker w : dataList) {
			if (null == w.delay) {
				JOptionPane.showMessageDialog(this, Resource.getString("AutorunUI.insertDelay"));
				return false;
			}
			if (null == w.limit) {
				JOptionPane.showMessageDialog(this, Resource.getString("AutorunUI.insertLimit"));
				return false;
			}
		}
		return true;
	}

	/**
	 * Every row goes back to WAITING, including rows finished or cancelled in an earlier run, and
	 * the chain starts at the first row.
	 */
	protected void startAutorun() {
		for (AutorunWorker w : dataList) {
			w.status = Status.WAITING;
		}
		table.updateUI();
		setRunning(true);

		// Debayering is turned off for the run when the settings ask for it, and dispose turns it
		// back on only if it was turned off here.
		if (settings.isRawBayer && !settings.alwaysCaptureColor && settings.disableDebayerWhileRecording && settings.isDebayer()) {
			camPanel.getOptionsPanel().toggleDebayer();
			debayerDisabled = true;
		}

		// firstWorker true skips the countdown unless the initial-delay box is ticked.
		runWorker(dataList.get(0), true);
	}

	/**
	 * Selects the filter on the calling thread, waits on a new thread, then hands the capture
	 * start back to the event thread. captureFinished starts the next row, so only one row is
	 * active at a time.
	 */
	private void runWorker(AutorunWorker w, boolean firstWorker) {
		if (w == null || !isRunning)
			return;

		camPanel.selectFilter(w.filter, false);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				currentWorker = w;

				// wait countdown
				if (initialDelayBox.isSelected() || !firstWorker) {
					try {
						w.startCountdown();

						// When waiting for the filter wheel, the wait lasts up to 30 seconds if
						// the wheel is moving now and ends once it stops; if it is not moving
						// there is no wait. Otherwise the row's own delay is counted down in
						// seconds.
						boolean waitForWheel = waitForWheel(w);
						int delay = waitForWheel ? FilterWheelHelper.getWheel().isMoving() ? 30 : 0 : w.delay;

						wait: for (int i = 0; i < delay; i++) {
							// While paused the countdown index stays put, and the table is
							// refreshed each second so the blinking pause label updates.
							while (isPause) {
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										updateTable();
									}
								});
								Thread.sleep(1000);
							}

							final int countdown = i;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									w.updateCountdown(waitForWheel ? -333 : countdown);
									updateTable();
								}
							});
							Thread.sleep(1000);
							// Leaves the countdown as soon as the wheel has stopped.
							if (waitForWheel && !FilterWheelHelper.getWheel().isMoving())
								break wait;

							// A cancel ends the thread before any capture starts.
							if (!isRunning)
								return;
						}
					} catch (InterruptedException e) {
					}
				}

				// run capture
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// The row is found by identity in the model's list, then selected and
						// scrolled into view before capture starts.
						int row = tableModel.dataList.indexOf(w);
						table.getSelectionModel().setSelectionInterval(row, row);
						table.scrollRectToVisible(new Rectangle(table.getCellRect(row, 0, true)));

						w.startWorking();
						// The live limit is set from the row just before capture, so edits made
						// after rows were generated take effect.
						w.filter.setLimit(w.limit);

						// A new RGB sequence is counted each time the first RGB filter comes round
						// again after the first row.
						if (CONFIG.mode == Mode.RGB && row > 0 && w.filter.isFirstRGB())
							Capture.getInstance().rgbSequenceCounter++;

						camPanel.forceStartCapture();
					}
				});
			}
		});
		t.start();
	}

	/**
	 * True only for a zero-delay row whose filter has a wheel position, on a wheel that supports
	 * moving, and only when the rgbDelay saved at opening was -2.
	 */
	private boolean waitForWheel(AutorunWorker w) {
		if (w.delay == 0 && FilterWheelHelper.supportsMoving() && Filter.getWheelPosition(w.filter) != -1 && originalRGBDelay == -2)
			return true;
		return false;
	}

	/**
	 * Built once; renderers, editor, key handling, drop target and context menu are attached only
	 * on the first call.
	 */
	protected JTable getJTable() {
		if (table == null) {
			tableModel = new AutorunTableModel(this, dataList);
			table = new JTable(tableModel);

			table.setFillsViewportHeight(true);
			table.setGridColor(Color.gray);
			table.setShowGrid(true);
			table.setRowHeight(25);

			DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
			centerRenderer.setHorizontalAlignment(JLabel.CENTER);
			table.getColumnModel().getColumn(0).setCellRenderer(centerRenderer);
			table.getColumnModel().getColumn(0).setPreferredWidth(50);
			table.getColumnModel().getColumn(0).setMaxWidth(50);

			table.getColumnModel().getColumn(1).setPreferredWidth(50);
			table.getColumnModel().getColumn(1).setCellRenderer(new FilterRenderer());
			table.getColumnModel().getColumn(1).setCellEditor(new FilterEditor());

			table.getColumnModel().getColumn(2).setPreferredWidth(100);
			table.getColumnModel().getColumn(2).setCellRenderer(centerRenderer);

			table.getColumnModel().getColumn(3).setPreferredWidth(80);
			table.getColumnModel().getColumn(3).setMaxWidth(100);
			table.getColumnModel().getColumn(3).setCellRenderer(centerRenderer);

			// Column 4 holds each row's status, and updateTable repaints only this column.
			table.getColumnModel().getColumn(4).setPreferredWidth(270);
			table.getColumnModel().getColumn(4).setCellRenderer(new ProgressRenderer());

			((DefaultCellEditor) table.getDefaultEditor(Object.class)).setClickCountToStart(1);

			table.addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
					// Delete removes the selected rows, converting view to model indices, whatever
					// their status.
					if (e.getKeyChar() == KeyEvent.VK_DELETE && table.getSelectedRowCount() > 0) {
						List<AutorunWorker> coll = new ArrayList<>();
						Arrays.stream(table.getSelectedRows()).forEach(row -> coll.add(dataList.get(table.convertRowIndexToModel(row))));
						dataList.removeAll(coll);
						((AbstractTableModel) table.getModel()).fireTableDataChanged();
					}
				}

				@Override
				public void keyPressed(KeyEvent e) {
				}
			});

			table.setDropTarget(new DropTarget() {
				@Override
				public synchronized void drop(DropTargetDropEvent evt) {
					doDragDrop(evt);
				}
			});

			// The selection listener below enables and relabels the items that need one selected
			// row; most actions edit dataList directly and then repaint.
			JPopupMenu popupMenu = new JPopupMenu();

			JMenu menuSwapFilters = new JMenu(Resource.getString("AutorunUI.swapFilter", ""));
			popupMenu.add(menuSwapFilters);

			popupMenu.addSeparator();

			JMenuItem menuItemChangeLimit = new JMenuItem(Resource.getString("AutorunUI.changeLimit"), Images.LIMIT_SECONDS);
			menuItemChangeLimit.addActionListener(a -> {
				if (getSelectedWorker() != null) {
					JCheckBox cbAll = new JCheckBox(Resource.getString("AutorunUI.changeLimitAllFilters", getSelectedWorker().filter.getName()));
					// The picker starts from the form limit rather than the row's; with the box
					// ticked, every row with the same filter gets the new limit too.
					Limit newLimit = LimitPicker.pickLimit(CONFIG.limit, true, cbAll);

					if (newLimit != null && newLimit != LimitPicker.NONE) {
						getSelectedWorker().limit = newLimit;
						if (cbAll.isSelected())
							dataList.forEach(d -> {
								if (d.filter == getSelectedWorker().filter)
									d.limit = newLimit;
							});
						((AutorunTableModel) getJTable().getModel()).fireTableDataChanged();
					}
				}
			});
			popupMenu.add(menuItemChangeLimit);

			// Copies the selected row's limit to every row, whatever its status.
			JMenuItem menuItemLimitAll = new JMenuItem(Resource.getString("AutorunUI.copyLimitAll"), Images.UPDATE);
			menuItemLimitAll.addActionListener(a -> {
				if (getSelectedWorker() != null) {
					Limit limit = getSelectedWorker().limit;
					dataList.forEach(d -> d.limit = limit);
					((AutorunTableModel) getJTable().getModel()).fireTableDataChanged();
				}
			});

			popupMenu.add(menuItemLimitAll);

			JMenuItem menuItemLimitFilters = new JMenuItem(Resource.getString("AutorunUI.copyLimitToFilter", "..."), Images.UPDATE);
			menuItemLimitFilters.addActionListener(a -> {
				if (getSelectedWorker() != null) {
					Limit limit = getSelectedWorker().limit;
					Filter f = getSelectedWorker().filter;
					dataList.forEach(d -> {
						if (d.filter == f)
							d.limit = limit;
					});
					((AutorunTableModel) getJTable().getModel()).fireTableDataChanged();
				}
			});

			popupMenu.add(menuItemLimitAll);
			popupMenu.add(menuItemLimitFilters);
			popupMenu.addSeparator();

			JMenuItem menuItemChangeDelay = new JMenuItem(Resource.getString("AutorunUI.changeDelay"), Images.LIMIT_MINUTES);
			menuItemChangeDelay.addActionListener(a -> {
				if (getSelectedWorker() != null) {
					JCheckBox cbAll = new JCheckBox(Resource.getString("AutorunUI.changeDelayAllFilters", getSelectedWorker().filter.getName()));
					// The limit picker is reused with a seconds limit to edit the delay; the
					// picked value is stored as the delay.
					Limit newLimit = LimitPicker.pickLimit(new Limit(Limit.Type.SECONDS, getSelectedWorker().delay), false, cbAll);

					if (newLimit != null && newLimit != LimitPicker.NONE) {
						getSelectedWorker().delay = newLimit.getValue();
						if (cbAll.isSelected())
							dataList.forEach(d -> {
								if (d.filter == getSelectedWorker().filter)
									d.delay = newLimit.getValue();
							});
						((AutorunTableModel) getJTable().getModel()).fireTableDataChanged();
					}
				}
			});

			JMenuItem menuItemCopyDelayToAll = new JMenuItem(Resource.getString("AutorunUI.copyDelayToAllFilter"), Images.UPDATE);
			menuItemCopyDelayToAll.addActionListener(a -> {
				if (getSelectedWorker() != null) {
					Integer delay = getSelectedWorker().delay;
					dataList.forEach(d -> d.delay = delay);
					((AutorunTableModel) getJTable().getModel()).fireTableDataChanged();
				}
			});
			JMenuItem menuItemCopyDelayToAllFilters = new JMenuItem(Resource.getString("AutorunUI.copyDelayToFilter", "..."), Images.UPDATE);
			menuItemCopyDelayToAllFilters.addActionListener(a -> {
				if (getSelectedWorker() != null) {
					Integer delay = getSelectedWorker().delay;
					Filter f = getSelectedWorker().filter;
					dataList.forEach(d -> {
						if (d.filter == f)
							d.delay = delay;
					});
					((AutorunTableModel) getJTable().getModel()).fireTableDataChanged();
				}
			});

			popupMenu.add(menuItemChangeDelay);
			popupMenu.add(menuItemCopyDelayToAll);
			popupMenu.add(menuItemCopyDelayToAllFilters);

			popupMenu.addSeparator();

			JMenuItem menuItemRemoveAll = new JMenuItem(Resource.getString("AutorunUI.removeAll"), Images.LIMIT_NONE_SMALL);
			menuItemRemoveAll.addActionListener(a -> {
				// Rows whose status reports pending are kept and all others are removed.
				dataList.removeAll(dataList.stream().filter(d -> !d.status.isPending()).collect(Collectors.toSet()));
				((AutorunTableModel) getJTable().getModel()).fireTableDataChanged();
			});
			popupMenu.add(menuItemRemoveAll);

			JMenuItem menuItemRemoveAllFilters = new JMenuItem(Resource.getString("AutorunUI.removeAllFilters", ""), Images.LIMIT_NONE_SMALL);
			menuItemRemoveAllFilters.addActionListener(a -> {
				if (getSelectedWorker() != null) {
					dataList.removeAll(
							dataList.stream().filter(d -> !d.status.isPending() && getSelectedWorker().filter == d.filter).collect(Collectors.toSet()));
					((AutorunTableModel) getJTable().getModel()).fireTableDataChanged();
				}
			});

			popupMenu.add(menuItemRemoveAll);
			popupMenu.add(menuItemRemoveAllFilters);

			popupMenu.addSeparator();

			JMenuItem menuItemSave = new JMenuItem(Resource.getString("AutorunUI.save"), Images.BACKUP);
			menuItemSave.addActionListener(a -> {
				if (dataList.isEmpty()) {
					GuiUtil.showInformation(this, "No entries in the table - nothing to save");
					return;
				}
				saveScript(null);
			});

			JMenuItem menuItemLoad = new JMenuItem(Resource.getString("AutorunUI.load"), Images.RESTORE);
			menuItemLoad.addActionListener(a -> {
				loadScript(null);
			});

			popupMenu.add(menuItemSave);
			popupMenu.add(menuItemLoad);

			// At construction nothing is selected, so these items start disabled.
			AutorunWorker selectedWorker = getSelectedWorker();
			menuItemRemoveAllFilters.setEnabled(selectedWorker != null);
			menuItemLimitFilters.setEnabled(selectedWorker != null);
			menuItemLimitAll.setEnabled(selectedWorker != null);
			menuSwapFilters.setEnabled(selectedWorker != null);
			menuItemChangeLimit.setEnabled(selectedWorker != null);
			menuItemChangeDelay.setEnabled(selectedWorker != null);
			menuItemCopyDelayToAllFilters.setEnabled(selectedWorker != null);
			menuItemCopyDelayToAll.setEnabled(selectedWorker != null);

			table.setComponentPopupMenu(popupMenu);
			// With one row selected, the limit button shows that row's limit and the swap submenu
			// is rebuilt with every other available filter. Otherwise the button shows
			// CONFIG.limit.
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
					Stream.of(menuItemRemoveAllFilters, menuItemLimitFilters, menuItemLimitAll, menuSwapFilters, menuItemChangeLimit, menuItemChangeDelay,
							menuItemCopyDelayToAllFilters, menuItemCopyDelayToAll).forEach(c -> c.setEnabled(getSelectedWorker() != null));
					if (getSelectedWorker() != null) {
						limitButton.setText(getSelectedWorker().limit.getDisplayString());

						menuItemRemoveAllFilters.setText(Resource.getString("AutorunUI.removeAllFilters", getSelectedWorker().filter.getName()));
						menuItemLimitFilters.setText(Resource.getString("AutorunUI.copyLimitToFilter", getSelectedWorker().filter.getName()));
						menuSwapFilters.setText(Resource.getString("AutorunUI.swapFilter", getSelectedWorker().filter.getName()));
						menuSwapFilters.setIcon(getSelectedWorker().filter.getIcon());
						menuItemCopyDelayToAllFilters.setText(Resource.getString("AutorunUI.copyDelayToFilter", getSelectedWorker().filter.getName()));
						menuItemLimitFilters.setIcon(Images.UPDATE);
						menuItemCopyDelayToAllFilters.setIcon(Images.UPDATE);
						menuItemCopyDelayToAll.setIcon(Images.UPDATE);

						menuSwapFilters.removeAll();
						Filter selectedFilter = getSelectedWorker().filter;
						Filter.getAvailableFilters().forEach(f -> {
							if (f != selectedFilter) {
								JMenuItem menuItemSwap = new JMenuItem(f.getName(), f.getIcon());
								// The swap replaces the filter on every row that used the selected
								// filter, matched by identity, not just on the selected row.
								menuItemSwap.addActionListener(a -> {
									if (getSelectedWorker() != null) {
										dataList.forEach(d -> {
											if (d.filter == selectedFilter)
												d.filter = f;
										});
										((AutorunTableModel) getJTable().getModel()).fireTableDataChanged();
									}
								});
								menuSwapFilters.add(menuItemSwap);
							}
						});
					} else {
						limitButton.setText(CONFIG.limit.getDisplayString());
					}
				}
			});
		}
		return table;
	}

	/**
	 * One label serves every cell, so each case sets its text and colour again and the icon is
	 * cleared first. The row is looked up in dataList by the row index the table passes in.
	 */
	class ProgressRenderer implements TableCellRenderer {
		private final JLabel label = new JLabel();

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			AutorunWorker w = dataList.get(row);

			label.setFont(label.getFont().deriveFont(Font.BOLD));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setIcon(null);

			switch (w.status) {
			case WAITING:
				label.setText(Resource.getString("AutorunUI.waiting"));
				label.setForeground(GuiUtil.useNightMode() ? Color.WHITE : Color.YELLOW.darker());
				return label;

			case COUNTDOWN:
				if (isPause)
					return displayPauseLabel();

				// While paused, the pause label replaces both the countdown text and the progress
				// bar.
				label.setText(w.getCountdownString());
				label.setForeground(Color.YELLOW.darker());
				return label;

			case WORKING:
				// The worker's own progress bar component is drawn while it captures.
				return isPause ? displayPauseLabel() : w.progressBar;

			case DONE:
				label.setText(Resource.getString("AutorunUI.done") + w.getStatistics());
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setForeground(GuiUtil.useNightMode() ? Color.GREEN : Color.GREEN.darker());
				return label;

			case CANCELLED:
				label.setText(Resource.getString("AutorunUI.cancelled"));
				label.setForeground(Color.RED);
				return label;
			default:
				label.setText("?");
				return label;
			}
		}

		private JLabel displayPauseLabel() {
			label.setForeground(Color.CYAN.brighter());
			label.setFont(label.getFont().deriveFont(Font.BOLD));

			// Switches every wall-clock second between icon with text and an empty label, which
			// blinks as long as repaints keep coming.
			boolean toggle = (System.currentTimeMillis() / 1000) % 2 == 0;
			label.setIcon(toggle ? Images.AUTORUN_SMALL : null);
			label.setText(toggle ? Resource.getString("AutorunUI.paused") : null);

			return label;
		}
	}

	/**
	 * Ignores the cell value and shows the row's filter name and icon.
	 */
	private class FilterRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			AutorunWorker w = dataList.get(row);

			setHorizontalAlignment(JLabel.CENTER);
			setText(w.filter.getName());
			setIcon(w.filter.getIcon());
			return c;
		}
	}

	/**
	 * Offers every available filter in a combo, and sets the renderer each time editing starts.
	 */
	private class FilterEditor extends DefaultCellEditor {

		public FilterEditor() {
			super(new JComboBox<>(Filter.getAvailableFilters().toArray(new Filter[0])));
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			@SuppressWarnings("unchecked")
			JComboBox<Filter> combo = (JComboBox<Filter>) super.getTableCellEditorComponent(table, value, isSelected, row, column);
			combo.setRenderer(new FilterComboBoxRenderer(combo));
			return combo;
		}
	}

	@Override
	public void capturePaused(IFireCam cam, Worker worker) {
	}

	/**
	 * Statistics go to the row being captured, and its progress cell is then repainted.
	 */
	@Override
	public void frameCaptured(CaptureStatistics statistics, Worker worker) {
		if (currentWorker != null) {
			currentWorker.frameCaptured(statistics);
			updateTable();
		}
	}

	@Override
	public void framesSaved() {
	}

	/**
	 * Refreshes only the current row's progress cell (column 4).
	 */
	private void updateTable() {
		if (currentWorker != null) {
			AutorunTableModel tableModel = ((AutorunTableModel) getJTable().getModel());
			int row = tableModel.dataList.indexOf(currentWorker);
			if (row != -1)
				tableModel.fireTableCellUpdated(row, 4);
		}
	}

	/**
	 * Ignored once the run has stopped. Otherwise, on the event thread, the finished row is closed
	 * and the next row by position is started; after the last row, finished is called.
	 */
	@Override
	public void captureFinished(Worker worker) {
		if (!isRunning)
			return;

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (currentWorker != null) {
					int row = tableModel.dataList.indexOf(currentWorker);
					currentWorker.captureFinished(worker);
					updateTable();

					if (row + 1 < dataList.size())
						runWorker(tableModel.dataList.get(row + 1), false);
					else
						finished();
				}
			}
		});
	}

	/**
	 * Autoguiding is switched off before parking. The shutdown request comes last, after the table
	 * state is reset.
	 */
	protected void finished() {
		setRunning(false);
		if (parkScopeBox.isSelected() && settings.autoguider != null) {
			settings.setAutoguide(false);
			settings.autoguider.park();
		}
		rebuildTable = true;
		table.clearSelection();

		if (shutdownBox.isSelected())
			GuiUtil.shutDownComputer();
	}

	@Override
	public void captureStoped(IFireCam cam, Worker worker, boolean failed) {
	}

	@Override
	public void captureStarted(IFireCam cam, Worker worker) {
	}

	@Override
	public void captureContinued(IFireCam cam, Worker worker) {
	}

	/**
	 * A failed capture cancels the whole run and marks the remaining rows cancelled.
	 */
	@Override
	public void captureFailed(Worker worker) {
		cancelAutorun();
	}

	/**
	 * During a run it asks first, and any answer but yes keeps the window open and the run going.
	 * Otherwise it stores bounds and CONFIG, restores the snapshot, unregisters listeners and
	 * turns debayering back on if startAutorun turned it off. Then it writes the rows to
	 * latest.run in the script folder.
	 */
	@Override
	public void dispose() {
		if (isRunning && JOptionPane.showConfirmDialog(this, Resource.getString("AutorunUI.cancelQuestion")) != JOptionPane.YES_OPTION)
			return;

		if (isRunning)
			cancelAutorun();

		settings.setBounds(KEY_BOUNDS_AUTORUN, getBounds());
		settings.autorunSettings = CONFIG.toSettingString();

		camPanel.closeAutorunTimelapse();
		restoreOriginalLimits();

		Capture.getInstance().removeCaptureListener(this);
		Capture.getInstance().removeFrameListener(this);

		if (debayerDisabled && settings.isRawBayer && !settings.alwaysCaptureColor && settings.disableDebayerWhileRecording && !settings.isDebayer())
			camPanel.getOptionsPanel().toggleDebayer();

		saveScript(new File(settings.getScriptFolder(), LATEST));

		super.dispose();
	}

	/**
	 * Changes only waiting or cancelled rows, the selected ones if any are selected, otherwise
	 * all. Any rebuild pending from a finished run happens first, so the value goes onto fresh
	 * rows.
	 */
	protected void setNewDelay(Integer delay) {
		rebuildTableIfNeeded();
		getSelectedOrAllWorker().stream().filter(w -> w.status == Status.WAITING || w.status == Status.CANCELLED).forEach(w -> w.delay = delay);
		table.updateUI();
		CONFIG.delay = delay;
	}

	/**
	 * Same rules as setNewDelay, for the limit.
	 */
	private void setNewLimit(Limit limit) {
		rebuildTableIfNeeded();
		getSelectedOrAllWorker().stream().filter(w -> w.status == Status.WAITING || w.status == Status.CANCELLED).forEach(w -> w.limit = limit);
		table.updateUI();
		CONFIG.limit = limit;
	}

	private void rebuildTableIfNeeded() {
		if (rebuildTable) {
			rebuildTable();
			rebuildTable = false;
		}
	}

	/**
	 * With nothing selected this returns dataList itself, so callers change the rows in place.
	 */
	private List<AutorunWorker> getSelectedOrAllWorker() {
		return table.getSelectedRowCount() == 0 ? dataList : getSelectedWorkers();
	}

	/**
	 * Converts view to model indices; returns an empty list when nothing is selected.
	 */
	public List<AutorunWorker> getSelectedWorkers() {
		List<AutorunWorker> selected = new ArrayList<>();

		if (table.getSelectedRowCount() == 0)
			return selected;

		for (Integer selectedRow : table.getSelectedRows()) {
			selected.add(dataList.get(table.convertRowIndexToModel(selectedRow)));
		}
		return selected;
	}

	/**
	 * Null unless exactly one row is selected.
	 */
	private AutorunWorker getSelectedWorker() {
		return getSelectedWorkers().size() == 1 ? getSelectedWorkers().iterator().next() : null;
	}

	/**
	 * Reports CONFIG.fullRGB, which modeChanged keeps equal to whether RGB mode is chosen; it
	 * reads the shared CONFIG, so no window instance is needed.
	 */
	public static boolean useRGBSequence() {
		return CONFIG.fullRGB;
	}
}
