/*
 * Runs a timelapse capture from a Swing window by installing a TimeLapseWorker as the capture's
 * selected filter, force-starting the capture and starting again for each requested repeat. The
 * constructor saves every filter's limit, the file type, the RGB sequence settings, the ROI offset
 * and the timestamp option, and dispose puts them back. The static fields hold the delay, limit,
 * repeat count, framerate, focal length and pan settings, so a later window in the same JVM
 * reopens with them. Capture listener callbacks update the progress bars, and captureFinished
 * starts the next run until REPEATS runs are done. An optional one-shot autostart timer calls
 * startTimelapse.
 */
package de.lanlenix.firecapture.gui.timelapse;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.ICaptureListener;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFrameListener;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.capture.CaptureStatistics;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.PreviewRate;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.ICamListener;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.gui.WaitDialog;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.PopupGroup;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.LimitPicker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

import org.jdesktop.swingx.JXCollapsiblePane;

/**
 * Registers itself as capture, frame and camera listener in the constructor and removes all three
 * in dispose, so every window must end through dispose.
 */
public class TimeLapseUI extends JFrame implements ICaptureListener, IFrameListener, ICamListener {

	/**
	 * Settings key under which dispose stores the window bounds and initGUI reads them back.
	 */
	private static String KEY_BOUNDS_TIMELAPSE = "boundsTimelapse";

	private static final Dimension PREF_SIZE = new Dimension(600, 350);
	/**
	 * Upper bound of the delay spinner, in the same seconds unit that computeFrameCount adds to
	 * the shutter time.
	 */
	private static final int MAX_DELAY = 3600;
	/**
	 * A null LIMIT means no limit, which makes computeFrameCount return 0 and so keeps both start
	 * and autostart off.
	 */
	private static Limit LIMIT = new Limit(Limit.Type.MINUTES, 60);
	private static int DELAY = 60;
	private static int REPEATS = 1;
	private static PreviewRate AVI_FRAMERATE = PreviewRate.FPS_30;
	private static double LENS_FL = 2.8;
	private static int PAN_ANGLE = 100;
	private static PanDirection PAN_DIRECTION = PanDirection.LR;
	
	private JButton startButton;
	private JSpinner pauseTimeSpinner;
	private JSpinner repeatSpinner;
	private boolean isRunning;
	private CameraPanel camPanel;
	/**
	 * Each available filter's limit as it was when the window opened, written back by
	 * restoreOriginalLimits.
	 */
	private HashMap<Filter,Limit> originalLimits = new HashMap<Filter,Limit>();
	private int originalRGBDelay;
	private JButton limitButton;
	private JCheckBox moveCamBox;
	private boolean originalUseRGBSequence;
	private JProgressBar progressBar;
	private JProgressBar progressBar2;
	private JButton optionButton;
	private SystemSettings settings;
	
	private boolean autostart = false;
	private Timer autostartTimer;
	private Timer updateTimer;
	
	private int autostartMinutes;
	private long autostartTime;
	private TimeLapseWorker worker;
	/**
	 * ROI position before any panning, used to move the ROI back when the window closes.
	 */
	private Point initialROIOffset;
	private JSlider panAngleSlider;
	private JLabel panAngleLabel;
	private JButton previewButton;
	/**
	 * Set only while the 10-frame preview runs; setRunning and frameCaptured take separate paths
	 * while it is true.
	 */
	private boolean preview;

	/**
	 * Offset step sizes read from the camera after initGUI and passed to every TimeLapseWorker.
	 */
	private int stepX;

	private int stepY;
	private boolean useTimestamp;
	private JCheckBox autoStartBox;
	private JXCollapsiblePane optionsPanel;
	/**
	 * Number of runs started in the current sequence: incremented in startTimelapse, reset to 0
	 * when the sequence finishes or is cancelled.
	 */
	private int runCount = 0;
	private JPanel progressPanel2;
	private FileType originalFileType;

	/**
	 * Snapshots the settings before resetting the pre-processing filter, because a timelapse runs
	 * with its own worker in place of any selected filter. initGUI must run before
	 * computeEnablement can be used, since that reads autoStartBox built inside getOptionsPanel.
	 */
	public TimeLapseUI(CameraPanel owner) {
		this.camPanel = owner;
		this.settings = SystemSettings.getCurrent();
		if(!Capture.getInstance().getSelectedFilters().isEmpty()) {
			GuiUtil.showDialog(this, "Pre-processing filter/plugin can't be used with timelapse and has been reset", 
					"Info", JOptionPane.INFORMATION_MESSAGE);
		}
		storeOriginalLimits();
		camPanel.getPreProcessingPanel().resetFilter();
		Capture.getInstance().addCaptureListener(this);
		Capture.getInstance().addFrameListener(this);
		CamWorker.INSTANCE.addCamListener(this);
		// The close button does nothing by itself; windowClosing calls the overridden dispose,
		// which may ask for confirmation and return with the window still open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		initGUI();
		this.stepX = owner.getCam().getOffsetHStep();
		this.stepY = owner.getCam().getOffsetVStep();
	}

	/**
	 * Besides recording the originals, this switches the RGB sequence off (rgbDelay -1,
	 * useRgbSequence false) for as long as the window is open.
	 */
	private void storeOriginalLimits() {
		for(Filter f : Filter.getAvailableFilters()) 
			originalLimits.put(f, f.getLimit());
		originalFileType = settings.currentFileType;
		originalRGBDelay = settings.rgbDelay;
		originalUseRGBSequence = settings.useRgbSequence;
		settings.rgbDelay = -1;
		settings.useRgbSequence = false;
		
		initialROIOffset = new Point(CamWorker.getCam().getX(), CamWorker.getCam().getY());
		useTimestamp = OptionsDialog.getInstance().getChckbxTimestamp().isSelected();
	}

	/**
	 * Also resets the current filter's FPS to 0, since startTimelapse and startPreview overwrite
	 * it, and moves the ROI back to where it was at construction.
	 */
	private void restoreOriginalLimits() {
		for(Filter f : Filter.getAvailableFilters()) 
			f.setLimit(originalLimits.get(f));
		settings.currentFileType = originalFileType;
		settings.rgbDelay = originalRGBDelay;
		settings.useRgbSequence = originalUseRGBSequence;
		settings.currentFilter.setFPS(0);
		setROIOffset(initialROIOffset);
		OptionsDialog.getInstance().getChckbxTimestamp().setSelected(useTimestamp);
	}

	/**
	 * Builds the top row of controls, the collapsible options pane and the two progress bars. It
	 * uses the saved bounds when GuiUtil finds valid ones, otherwise 600x350 at (300,200).
	 */
	private void initGUI() {
		this.setTitle(getString("TimelapseUI.title"));
		this.setIconImage(Images.TIMELAPSE.getImage());
		this.setAlwaysOnTop(true);
		Rectangle bounds = GuiUtil.getValidBounds(KEY_BOUNDS_TIMELAPSE);
		if(bounds == null) bounds = new Rectangle(300, 200, PREF_SIZE.width, PREF_SIZE.height);
		this.setBounds(bounds);
		this.getContentPane().setBackground(GuiUtil.getBackgroundColor());
		
		// Row 2 holds the delay, limit, options and start controls in columns 2 to 10; row 4 holds
		// the options pane and rows 6 and 8 the progress panels, each spanning nine columns from
		// column 2.
		this.getContentPane().setLayout(new FormLayout(
				new ColumnSpec[] {
						FormFactory.UNRELATED_GAP_COLSPEC,
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.RELATED_GAP_COLSPEC,
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.UNRELATED_GAP_COLSPEC,
						ColumnSpec.decode("fill:100dlu"),
						FormFactory.UNRELATED_GAP_COLSPEC,
						ColumnSpec.decode("fill:default:grow(1.0)"),
						FormFactory.UNRELATED_GAP_COLSPEC,
						ColumnSpec.decode("fill:default:grow(1.0)"),
						FormFactory.UNRELATED_GAP_COLSPEC,
				},
				new RowSpec[] {
						RowSpec.decode("10dlu"),
						RowSpec.decode("fill:18dlu"),
						RowSpec.decode("10dlu"),
						FormFactory.PREF_ROWSPEC,
						RowSpec.decode("10dlu"),
						RowSpec.decode("fill:40dlu"),
						RowSpec.decode("10dlu"),
						RowSpec.decode("fill:40dlu"),
						FormFactory.UNRELATED_GAP_ROWSPEC,
				}));
		
		// Delay field
		this.getContentPane().add(new JLabel(getString("TimelapseUI.delay")), 
				new CellConstraints(2, 2,  CellConstraints.RIGHT, CellConstraints.CENTER));
		// Delay in seconds between frames, 1 to 3600, starting from the static DELAY so the last
		// choice is kept.
		SpinnerNumberModel pauseTimeSpinnerModel = new SpinnerNumberModel(DELAY, 1, MAX_DELAY, 1);
		pauseTimeSpinner = new JSpinner(pauseTimeSpinnerModel);
		// With invalid input refused and valid edits committed at once, each valid keystroke
		// updates the model, so the listener below runs while the user types.
		JFormattedTextField createdTextField = ((JSpinner.NumberEditor)pauseTimeSpinner.getEditor()).getTextField();
		((NumberFormatter)createdTextField.getFormatter()).setAllowsInvalid(false);
		((NumberFormatter)createdTextField.getFormatter()).setCommitsOnValidEdit(true);

		// Frame count depends on DELAY, so every change re-evaluates the start button and the
		// estimate text.
		pauseTimeSpinnerModel.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				DELAY = (Integer)pauseTimeSpinnerModel.getValue();
				pauseTimeSpinner.setValue(pauseTimeSpinnerModel.getValue());
				computeEnablement();
			}
		});
		this.getContentPane().add(pauseTimeSpinner, new CellConstraints(4, 2));
		
		// Limit button
		limitButton = new JButton(Resource.getString("AutorunUI.limit"));
		limitButton.setText(LIMIT == null ? Resource.getString("CameraPanel.noLimit") : LIMIT.getLimitString());
		// LimitPicker.NONE is compared by identity to tell a cancelled picker from a null result,
		// which is a valid choice meaning no limit.
		limitButton.addActionListener(e -> {
			Limit newLimit = LimitPicker.pickLimit(LIMIT, true);
			if(newLimit != LimitPicker.NONE)
				setNewLimit(newLimit);
		});
		this.getContentPane().add(limitButton, new CellConstraints(6, 2));
		
		// Progress bar
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(GuiUtil.createGrowingFormLayout());
		progressPanel.setBorder(BorderFactory.createTitledBorder(getString("TimelapseUI.progress")));
		progressPanel.setBackground(GuiUtil.getBackgroundColor());
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setBorderPainted(true);
		progressBar.setBackground(Color.GREEN);
		progressBar.setString(getString("TimelapseUI.waiting"));
		progressPanel.add(progressBar, new CellConstraints(1, 1));
		getContentPane().add(progressPanel, new CellConstraints(2, 6, 9, 1));

		progressPanel2 = new JPanel();
		progressPanel2.setLayout(GuiUtil.createGrowingFormLayout());
		progressPanel2.setBorder(BorderFactory.createTitledBorder(getString("TimelapseUI.progress2")));
		progressPanel2.setBackground(Color.gray);
		// The repeat progress panel is shown only when more than one run is requested.
		progressPanel2.setVisible(REPEATS > 1);
		progressBar2 = new JProgressBar();
		progressBar2.setMaximum(REPEATS);
		progressBar2.setStringPainted(true);
		progressBar2.setBorderPainted(true);
		progressBar2.setString(runCount + "/" + REPEATS);
		progressPanel2.add(progressBar2, new CellConstraints(1, 1));
		getContentPane().add(progressPanel2, new CellConstraints(2, 8, 9, 1));

		optionsPanel = getOptionsPanel();
		getContentPane().add(optionsPanel, new CellConstraints(2, 4, 9, 1));

		// The options button drives the collapsible pane through its "toggle" action; the icons
		// are set on that shared action.
		optionButton = new JButton(optionsPanel.getActionMap().get("toggle"));
		Action toggleAction = optionsPanel.getActionMap().get("toggle");
		toggleAction.putValue("collapseIcon",Images.COLLAPSE);
		toggleAction.putValue("expandIcon", Images.EXPAND);
		optionButton.setText(getString("OptionsPanel.options"));
		getContentPane().add(optionButton, new CellConstraints(8, 2));
		
		// Start button
		startButton = new JButton(getString("TimelapseUI.start"), Images.START);
		startButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				doStartStop();
			}
		});
		getContentPane().add(startButton, new CellConstraints(10, 2));

		// Ticks every second but only refreshes the text while autostart is armed, so the
		// countdown moves; dispose stops it.
		updateTimer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(autostart)
					updateProgressBar();
			}
		});
		updateTimer.start();
		// Sets the initial start state, estimate text and pan label once every widget they read
		// exists.
		computeEnablement();
		updateAngle();
	}

	/**
	 * Builds the options pane, which starts collapsed: repeats, file type, AVI framerate,
	 * timestamp, autostart and camera panning. The framerate label, framerate button and preview
	 * button are visible only for AVI, both at build time and after each file type choice.
	 */
	protected JXCollapsiblePane getOptionsPanel() {
		final FormLayout layout = GuiUtil.createFormLayout(6, 7);
		layout.setColumnSpec(4, ColumnSpec.decode("10dlu"));
		layout.setColumnSpec(4, ColumnSpec.decode("fill:50dlu"));
		layout.setRowSpec(9, RowSpec.decode("fill:default:grow(1.0)"));
		JXCollapsiblePane optionsPanel = new JXCollapsiblePane(JXCollapsiblePane.Direction.UP);
		optionsPanel.setCollapsed(true);
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 0));
		optionsPanel.setLayout(layout);
		optionsPanel.setBackground(GuiUtil.getBackgroundColor());
		optionsPanel.getContentPane().setBackground(GuiUtil.getBackgroundColor());
		
		final JLabel fpsLabel = new JLabel(getString("TimelapseUI.framerate"));
		fpsLabel.setVisible(settings.currentFileType == FileType.AVI);
		
		final JSplitButton framerateButton = new JSplitButton(AVI_FRAMERATE.toString(), null);
		framerateButton.setVisible(settings.currentFileType == FileType.AVI);
		previewButton = new JButton(getString("TimelapseUI.preview"));
		previewButton.setVisible(settings.currentFileType == FileType.AVI);
		final JSplitButton formatsButton = new JSplitButton(settings.currentFileType.toString(), null);
		formatsButton.setToolTipText(Resource.getString("CameraPanel.selectFiletype"));
		formatsButton.setAlwaysDropDown(true);
		formatsButton.setPopupCallback(new PopupCallback() {

			@Override
			public void createPopup(JPopupMenu menu) {
				PopupGroup panel = new PopupGroup(Resource.getString("CameraPanel.fileTypes"), menu);
				// A file type choice is written straight into settings.currentFileType;
				// restoreOriginalLimits puts the original back on close.
				for(final FileType t : camPanel.getFileTypes()) {
					JButton b = new JButton(t.toString(), t.getBigIcon());
					final FileType type = t;
					b.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							formatsButton.setText(type.toString());
							settings.currentFileType = type;
							fpsLabel.setVisible(type == FileType.AVI);
							framerateButton.setVisible(type == FileType.AVI);
							previewButton.setVisible(type == FileType.AVI);
						}
					});
					panel.addButton(b);
				}
				panel.addToMenu(menu);
			}
		});
		
		framerateButton.setAlwaysDropDown(true);
		framerateButton.setPopupCallback(new PopupCallback() {

			@Override
			public void createPopup(JPopupMenu menu) {
				PopupGroup group = new PopupGroup(getString("TimelapseUI.framerate"), menu);
				// PreviewRate.MAX is labelled as the camera framerate; at start it becomes the FPS
				// the capture statistics currently measure.
				for(final PreviewRate rate : PreviewRate.values()) {
					final String s = rate == PreviewRate.MAX ? getString("TimelapseUI.camFramerate") : rate.toString();
					JButton b = new JButton(s, rate.getIcon());
					b.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							AVI_FRAMERATE = rate;
							framerateButton.setText(s);
						}
					});
					group.addButton(b);
				}
				group.addToMenu(menu);
			}
		});

		// Repeat field
		final SpinnerNumberModel repeatModel = new SpinnerNumberModel(REPEATS, 1, 10000, 1);

		repeatSpinner = new JSpinner(repeatModel);
		repeatSpinner.setEditor(new JSpinner.NumberEditor(repeatSpinner));
		JTextField repeatTextField = ((JSpinner.NumberEditor)repeatSpinner.getEditor()).getTextField();
		// Applies the typed repeat count on each key release without waiting for the editor to
		// commit it. Text that does not parse, or values of 0 or less, are ignored and the
		// exception is swallowed.
		repeatTextField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				try {
					int repeats = Integer.parseInt(repeatTextField.getText());
					if(repeats > 0) {
						REPEATS = repeats;
						repeatSpinner.setValue(repeats);
						progressPanel2.setVisible(repeats > 1);
						progressBar2.setMaximum(repeats);
						progressBar2.setString("0/" + REPEATS);
					}
				}
				catch(Exception e2) {}
			}
			public void keyPressed(KeyEvent e) {}
		});

		// Mirrors the key listener for arrow and committed changes, resetting the second bar's
		// text to "0/REPEATS".
		repeatModel.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				REPEATS = (Integer)repeatModel.getValue();
				repeatSpinner.setValue(repeatModel.getValue());
				progressPanel2.setVisible(REPEATS > 1);
				progressBar2.setMaximum(REPEATS);
				progressBar2.setString("0/" + REPEATS);
			}
		});
		
		optionsPanel.add(new JLabel(getString("TimelapseUI.repeats") + ":"), 
				new CellConstraints(1, 1));
		optionsPanel.add(repeatSpinner, new CellConstraints(3, 1));

		optionsPanel.add(new JLabel(getString("CamControlsOverviewUI.filetype") + ":"), 
				new CellConstraints(1, 3));
		optionsPanel.add(formatsButton, new CellConstraints(3, 3));
		optionsPanel.add(fpsLabel, 
				new CellConstraints(5, 3));
		optionsPanel.add(framerateButton, new CellConstraints(7, 3));

		
		// Clicking the options dialog checkbox through doClick, instead of setting it, lets that
		// checkbox's own action handlers run as well.
		final JCheckBox timestampBox = new JCheckBox(getString("OptionsDialog.printTimestamp"));
		timestampBox.setSelected(useTimestamp);
		timestampBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				useTimestamp = timestampBox.isSelected();
				OptionsDialog.getInstance().getChckbxTimestamp().doClick();
			}
		});
		optionsPanel.add(timestampBox, new CellConstraints(1, 5, 4, 1));

		// Autostart delay in minutes, 5 to 600, default 60.
		SpinnerNumberModel autostartSpinnerModel = new SpinnerNumberModel(60, 5, 600, 1);
		final JSpinner autostartSpinner = new JSpinner(autostartSpinnerModel);
		autoStartBox = new JCheckBox(getString("TimelapseUI.autostartIn"), autostart);
		// Unticking passes 0, which setAutostart treats as disarming autostart.
		autoStartBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				autostartSpinner.setEnabled(autoStartBox.isSelected());
				setAutostart(autoStartBox.isSelected() ? (Integer)autostartSpinnerModel.getValue() : 0);
			}
		});
		optionsPanel.add(autoStartBox, new CellConstraints(1, 7, 4, 1));
		
		autostartSpinner.setEnabled(autoStartBox.isSelected());
		autostartSpinner.setEditor(new JSpinner.NumberEditor(autostartSpinner));
		JTextField runTextField = ((JSpinner.NumberEditor)autostartSpinner.getEditor()).getTextField();
		// Same immediate-apply pattern as the repeat field; since setAutostart recreates the timer
		// and resets autostartTime, each accepted keystroke restarts the countdown.
		runTextField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				try {
					int del = Integer.parseInt(runTextField.getText());
					if(del > 0) {
						autostartSpinnerModel.setValue(del);
						setAutostart(del);
					}
				}
				catch(Exception e2) {}
			}
			public void keyPressed(KeyEvent e) {}
		});

		autostartSpinnerModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				setAutostart((Integer)autostartSpinnerModel.getValue());
			}
		});
		optionsPanel.add(autoStartBox, new CellConstraints(1, 7, 4, 1));
		optionsPanel.add(autostartSpinner, new CellConstraints(5, 7));
		optionsPanel.add(new JLabel(getString("Limit.Minutes")), new CellConstraints(7, 7));

		// Movement of the camera
		Rectangle max = camPanel.getCam().getMaxSize();
		Rectangle roi = settings.getCurrentSize();
		boolean canMove = roi.width < max.width && roi.height < max.height;
		final JPanel movePanel = new JPanel();
		movePanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		movePanel.setBackground(GuiUtil.getBackgroundColor());
		moveCamBox = new JCheckBox(getString("TimelapseUI.camMove"));
		moveCamBox.setEnabled(canMove);
		// Ticking the box jumps the ROI to the start position of the current direction, so the
		// live view shows the first framing.
		moveCamBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				movePanel.setVisible(moveCamBox.isSelected());
				if(moveCamBox.isSelected())
					setInitialROIOffset();
			}
		});
		FormLayout l = GuiUtil.createFormLayout(3, 2);
		movePanel.setLayout(l);
		final JSplitButton moveButton = new JSplitButton(PAN_DIRECTION.toString(), null);
		moveButton.setAlwaysDropDown(true);
		moveButton.setPopupCallback(new PopupCallback() {

			@Override
			public void createPopup(JPopupMenu menu) {
				PopupGroup group = new PopupGroup(getString("TimelapseUI.panDir"), menu);
				for(PanDirection pd : PanDirection.values()) {
					final PanDirection dir = pd;
					JButton b = new JButton(dir.toString(), dir.getIcon());
					b.addActionListener(new ActionListener() {

						public void actionPerformed(ActionEvent e) {
							moveButton.setText(dir.toString());
							PAN_DIRECTION = dir;
							// A new direction has a different start position, so the ROI moves
							// there and the pan label is recomputed.
							setInitialROIOffset();
							updateAngle();
						}
					});
					group.addButton(b);
				}
				group.addToMenu(menu);
			}
		});
		// Focal length 0.5 to 200 in steps of 0.1; it enters the field-of-view formula in
		// computeMaxPanAngle.
		SpinnerNumberModel lensSpinnerModel = new SpinnerNumberModel(LENS_FL, 0.5, 200.0, 0.1);
		JSpinner lensSpinner = new JSpinner(lensSpinnerModel);
		lensSpinner.setEditor(new JSpinner.NumberEditor(lensSpinner));
		lensSpinnerModel.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				LENS_FL = (Double)lensSpinnerModel.getValue();
				updateAngle();
			}
		});
		
		panAngleLabel = new JLabel(Resource.getString("TimelapseUI.panAngle", 100, 10));
		// Percentage, 0 to 100, of the full travel the pan should cover.
		panAngleSlider = new JSlider(0, 100, PAN_ANGLE);
		panAngleSlider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				PAN_ANGLE = panAngleSlider.getValue();
				updateAngle();
			}
		});
		panAngleSlider.setValue(PAN_ANGLE);
		previewButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				startPreview();
			}
		});
		movePanel.add(moveButton, new CellConstraints(1, 1));
		movePanel.add(previewButton, new CellConstraints(5, 3));
		movePanel.add(new JLabel(getString("TimelapseUI.lensFL")), 
				new CellConstraints(3, 1, CellConstraints.RIGHT, CellConstraints.CENTER));
		movePanel.add(lensSpinner, new CellConstraints(5, 1));
		movePanel.add(panAngleLabel, new CellConstraints(1, 3));
		movePanel.add(panAngleSlider, new CellConstraints(3, 3));
			
		optionsPanel.add(moveCamBox, new CellConstraints(1, 9, 9, 1));
		optionsPanel.add(movePanel, new CellConstraints(1, 11, 11, 1));
		
		movePanel.setVisible(moveCamBox.isSelected());
		return optionsPanel;
	}

	/**
	 * Moves the ROI to the start offset that PAN_DIRECTION gives (third argument true) for the
	 * current clip within the sensor size.
	 */
	protected void setInitialROIOffset() {
		Rectangle roi = CamHelper.getClip(camPanel.getCam(), false);
		setROIOffset(PAN_DIRECTION.getOffset(camPanel.getCam().getMaxSize(), roi, true));
	}
	
	/**
	 * Keeps the current ROI size and replaces only its position; when the camera worker reports
	 * the ROI command done, commandDone refreshes the live view coordinates.
	 */
	protected void setROIOffset(Point p) {
		Rectangle roi = CamHelper.getClip(camPanel.getCam(), false);	
		roi.x = p.x;
		roi.y = p.y;
		CamWorker.INSTANCE.setROI(roi);
	}

	/**
	 * Travel in pixels is the sensor size along the pan axis minus the matching GuiUtil size. For
	 * example, if the width is 1920 and GuiUtil.width() is 640, maxPixels is 1280, and a slider at
	 * 50 gives 640 pixels.
	 */
	protected void updateAngle() {
		double maxAngle = computeMaxPanAngle();
		int maxPixels = 0;
		if(PAN_DIRECTION == PanDirection.LR || PAN_DIRECTION == PanDirection.RL) 
			maxPixels = camPanel.getCam().getMaxSize().width - GuiUtil.width();
		else
			maxPixels = camPanel.getCam().getMaxSize().height - GuiUtil.height();
		// Dividing by 100f gives a float, so small percentages are not lost to integer division
		// before the cast truncates.
		int pixels = (int)(maxPixels * panAngleSlider.getValue() / 100f);
		int angle = (int)(maxAngle * panAngleSlider.getValue() / 100d);
		panAngleLabel.setText(Resource.getString("TimelapseUI.panAngle", pixels, angle));
	}

	/**
	 * Takes chip size as the pixel size times the sensor width divided by 1000, then the
	 * horizontal field of view as 2·atan(chip/(2·LENS_FL)) in degrees. It scales that by the share
	 * of the width that can be panned. For example, 3.75 × 1280 / 1000 = 4.8 and LENS_FL 2.8 give
	 * about 81.2°, and with GuiUtil.width() at 640 the result is about 40.6°.
	 */
	private double computeMaxPanAngle() {
		Rectangle maxSize = camPanel.getCam().getMaxSize();
		double chipSize = camPanel.getCam().getPixelSize() * maxSize.width / 1000.0;
		// A zero chip size, from a camera that reports no pixel size, gives an angle of 0.
		if(chipSize == 0) return 0;
		double hAngle = 2 * Math.toDegrees(Math.atan((chipSize/(2*LENS_FL))));
		return ((float)(maxSize.width - GuiUtil.width()) / maxSize.width) * hAngle;
	}

	/**
	 * Per-frame ROI movement is (end − start) / frameCount, scaled by PAN_ANGLE percent. For
	 * example, start.x 0, end.x 1280, 100 frames and 50% give 6.4 pixels per frame. It is returned
	 * as doubles so fractional steps are not rounded here, and it is (0,0) when panning is off.
	 */
	private Point2D.Double computePanIncrement(int frameCount){
		if(moveCamBox.isSelected()) {
			Rectangle maxSize = camPanel.getCam().getMaxSize();
			Point start = PAN_DIRECTION.getOffset(maxSize, GuiUtil.size(), true);
			Point end =  PAN_DIRECTION.getOffset(maxSize, GuiUtil.size(), false);
	
			double factor = PAN_ANGLE / 100.0;
			double incrX = ((double)(end.x - start.x) / frameCount) * factor;
			double incrY = ((double)(end.y - start.y) / frameCount) * factor;
			
			return new Point2D.Double(incrX, incrY);
		}
		else
			return new Point2D.Double(0, 0);
	}

	/**
	 * @param minutes delay until the timelapse starts, 0 disables the autostart
	 */
	protected void setAutostart(int minutes) {
		// With no computable frame count, any running timer is stopped and nothing else changes,
		// including the autostart flag.
		if(computeFrameCount() == 0) {
			if(autostartTimer != null) autostartTimer.stop();
			return;
		}
		autostartMinutes = minutes;
		autostart = minutes > 0;
		if(autostartTimer != null) autostartTimer.stop();
		if(minutes == 0)
			autostartTimer = null;
		else {		 
			progressBar.setValue(0);
			autostartTime = System.currentTimeMillis();
			// One-shot timer of minutes × 60000 ms (60 minutes gives 3,600,000 ms). The start
			// button stays disabled while it is armed.
			autostartTimer = new Timer(minutes * 60 * 1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					startTimelapse();
				}
			});
			autostartTimer.setRepeats(false);
			autostartTimer.start();
		}
		startButton.setEnabled(!autostart);
		updateProgressBar();
	}

	protected void doStartStop() {
		if(isRunning)
			cancelTimelapse();
		else
			startTimelapse();
	}
	
	/**
	 * Clears the worker filter before force-stopping the capture. Because isRunning is already
	 * false, the captureFinished that follows returns early. Unticking autostart through doClick
	 * runs its listener, which calls setAutostart(0).
	 */
	private void cancelTimelapse() {
		if(isRunning) {
			isRunning = false;
			setFilter(null);
			camPanel.forceStopCapture();
			setRunning(false);
			worker = null;
			if(autoStartBox.isSelected()) autoStartBox.doClick();
			runCount = 0;
		}
	}
	
	/**
	 * Hides the options pane while running. In preview mode only the preview button is touched,
	 * and stopping finishes the preview; the delay, limit and start controls keep their state.
	 */
	private void setRunning(boolean running) {
		optionsPanel.setVisible(!running);
		this.isRunning = running;
		if(preview) {
			previewButton.setEnabled(!running);
			if(!running)
				finishPreview();
			return;
		}
		this.pauseTimeSpinner.setEnabled(!isRunning);
		this.limitButton.setEnabled(!isRunning);
		this.optionButton.setEnabled(!isRunning);
		this.startButton.setEnabled(true);
		this.startButton.setText(isRunning ? Resource.getString("TimelapseUI.stop") : Resource.getString("TimelapseUI.start"));
		this.startButton.setIcon(isRunning ? Images.STOP_CAPTURE : Images.START);
		progressBar.setForeground(running ? Color.green.darker().darker() : null);
		progressBar2.setForeground(running ? Color.green.darker().darker() : null);
	}

	/**
	 * Opens the newest capture: the AVI file itself, or the capture folder for other file types.
	 */
	protected void finishPreview() {
		WaitDialog.hide();
		preview = false;
		setFilter(null);
		CaptureInfo info = Capture.getInstance().getLatestCapture();
		if(info != null) {
			if(settings.currentFileType == FileType.AVI)
				GuiUtil.execOpenFile(info.fullFilename);
			else
				camPanel.openCaptureFolder();
		}
	}

	/**
	 * Captures 10 frames with a 1-second delay at the chosen framerate, covering the full pan in
	 * those 10 frames. preview is set before setRunning so setRunning takes the preview branch.
	 * The run ends through captureFinished: with runCount 0 it calls setRunning(false), which
	 * calls finishPreview.
	 */
	protected void startPreview() {
		WaitDialog.show(this, getString("TimelapseUI.previewProgress"));
		setInitialROIOffset();
		preview = true;
		previewButton.setEnabled(false);
		setRunning(true);
		int frameCount = 10;
		settings.currentFilter.setLimit(new Limit(Limit.Type.FRAMES, frameCount));
		settings.currentFilter.setFPS((int)(AVI_FRAMERATE == PreviewRate.MAX ? 
				Capture.getInstance().getStatistics().getCurrentFPS() : AVI_FRAMERATE.getFPS()));
		worker = new TimeLapseWorker(computePanIncrement(frameCount), stepX, stepY, 1);
		setFilter(worker);
		camPanel.forceStartCapture();
	}

	/**
	 * Runs for the first run and for each repeat, so with panning on every run starts again from
	 * the initial ROI. runCount is incremented before the worker is created, and the current
	 * filter receives LIMIT and the chosen FPS.
	 */
	protected void startTimelapse() {
		this.optionsPanel.setEnabled(false);
		if(moveCamBox.isSelected())
			setInitialROIOffset();
		setRunning(true);
		progressBar.setMaximum(computeFrameCount());
		if(REPEATS > 1)
			progressBar2.setString(runCount + "/" + REPEATS);
		settings.currentFilter.setLimit(LIMIT);
		settings.currentFilter.setFPS((int)(AVI_FRAMERATE == PreviewRate.MAX ? 
				Capture.getInstance().getStatistics().getCurrentFPS() : AVI_FRAMERATE.getFPS()));
		runCount++;
		worker = new TimeLapseWorker(computePanIncrement(computeFrameCount()), stepX, stepY, DELAY);
		setFilter(worker);
		camPanel.forceStartCapture();
	}

	/**
	 * Replaces the capture's selected filter with the given worker; null removes it.
	 */
	private void setFilter(TimeLapseWorker w) {
		Capture.getInstance().resetSelectedFilter(w);
	}
	
	/**
	 * Ignored during a preview. The countdown uses the longer of DELAY and the worker's exposure
	 * divided by 1000, and appears only when that exceeds 2 seconds. The bar's value advances only
	 * when a limit exists, since only then does it have a maximum.
	 */
	@Override
	public void frameCaptured(CaptureStatistics statistics, Worker captureWorker) {
		if(preview) return;
		if(isRunning) {
			String s = "";
			int seconds = (int)Math.max(DELAY, worker.getCurrentExposure() / 1000f);
			if(seconds > 2) {
				int diff = seconds - worker.getActualValue();
				if(diff >= 0)
					s = Resource.getString("TimelapseUI.nextFrame", getMinSecString((diff), false));
			}
			int framesCaptured = statistics.getFramesCaptured();
			if(LIMIT == null)
				progressBar.setString(s + Resource.getString("TimelapseUI.framesCap1", "" + framesCaptured));
			else {
				progressBar.setString(s + Resource.getString("TimelapseUI.framesCap2", "" + framesCaptured, ""+computeFrameCount()));
				progressBar.setValue(framesCaptured);
			}
		}
	}

	@Override
	public void framesSaved() {}

	@Override
	public void captureFinished(Worker worker) {
		if(!isRunning) return;
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if(runCount > 0 && runCount < REPEATS) {
					progressBar2.setValue(runCount);
					progressBar2.setString(runCount + "/" + REPEATS);
					startTimelapse();
				} else {
					setRunning(false);
					if(autoStartBox.isSelected()) autoStartBox.doClick();
					progressBar.setValue(progressBar.getMaximum());
					progressBar.setString(Resource.getString("AutorunUI.done"));
					if(REPEATS > 1) {
						progressBar2.setValue(REPEATS);
						progressBar2.setString(REPEATS + "/" + REPEATS);
					}
					runCount = 0;
				}
			}
		});
	}

	@Override
	public void captureStoped(IFireCam cam, Worker captureWorker, boolean failed) {
		// Forwards capture stop, and below capture start, to the current worker, if there is one.
		if(worker != null)
			worker.captureStoped();
	}
	
	@Override
	public void captureFailed(Worker worker) {}

	@Override
	public void captureStarted(IFireCam cam, Worker captureWorker) {
		if(worker != null)
			worker.captureStarted();
	}
	
	/**
	 * Only while idle: shows the autostart countdown plus an estimate. A frame limit gives the
	 * duration and size; a time limit gives the frame count and size.
	 */
	private void updateProgressBar() {
		if(!isRunning) {
			String s = computeAutostart();
			if(LIMIT == null)
				progressBar.setString("");
			else {
				switch(LIMIT.getType()) {
				case FRAMES:
					s += Resource.getString("TimelapseUI.estimated1", computeDuration(), 
							getFileSizeInMB(LIMIT.getValue()));
					break;
				case SECONDS:
				case MINUTES:
					int count = computeFrameCount();
					s += Resource.getString("TimelapseUI.estimated2", "" + count, getFileSizeInMB(count));
					break;
				}
				progressBar.setString(s);
			}
		}
	}
	
	/**
	 * Remaining seconds are the armed minutes minus the time elapsed since setAutostart. For
	 * example, 60 minutes with 90 s elapsed gives 3510, shown as 00:58:30.
	 */
	private String computeAutostart() {
		if(autostart) {
			int seconds = autostartMinutes * 60 - 
					(int)((System.currentTimeMillis() - autostartTime) / 1000);
			return Resource.getString("TimelapseUI.startIn", getMinSecString(seconds, true))
					+ ", ";
		}
		else
			return "";
	}
	
	/**
	 * 3725 seconds gives "01:02:05" with hours. Without hours it gives "02:05, ", dropping the
	 * hour and ending with a separator for use as a prefix.
	 */
	private String getMinSecString(int seconds, boolean useHours) {
		if(useHours)
			return String.format("%02d:%02d:%02d", seconds/3600, (seconds%3600-seconds%60)/60, seconds%60);	
		else
			return String.format("%02d:%02d, ", (seconds%3600-seconds%60)/60, seconds%60);		
	}

	/**
	 * Processor payload size divided by 1024², times the frame count, truncated to a whole number.
	 */
	private String getFileSizeInMB(int frameCount) {
		return "" + (long)((SystemSettings.getCurrent().getProcessor().getPayloadSize() / (1024f * 1024f)) * frameCount);
	}

	/**
	 * Each frame takes DELAY plus the shutter time in seconds. For example, a 60-minute limit,
	 * DELAY 60 and a 500 ms shutter give 3600 / 60.5 = 59.5, truncated to 59. With no limit it
	 * returns 0.
	 */
	private int computeFrameCount() {
		if(LIMIT == null)
			return 0;
		int value = LIMIT.getValue();
		switch(LIMIT.getType()) {
			case FRAMES:
				return value;
			case SECONDS:
				return (int)(value / (DELAY + camPanel.getCam().getShutterInMs() / 1000f));
			case MINUTES:
				return (int)(value * 60 / (DELAY + camPanel.getCam().getShutterInMs() / 1000f));
		}
		return 0;
	}

	/**
	 * @return the estimated duration for a frame limit, otherwise null
	 */
	private String computeDuration() {
		if(LIMIT != null && LIMIT.getType() == Limit.Type.FRAMES) {
			int seconds = (int)(LIMIT.getValue() * Math.max(camPanel.getCam().getShutterInMs() / 1000f, DELAY));
			return getMinSecString(seconds, true);
		}
		else
			return null;
	}
	
	@Override
	public void dispose() {
		if(isRunning) 
			if(JOptionPane.showConfirmDialog(this, 
					Resource.getString("AutorunUI.cancelQuestion")) != JOptionPane.YES_OPTION)
				return;
		if(isRunning)
			cancelTimelapse();
		// store UI bounds
		SystemSettings.getCurrent().setBounds(KEY_BOUNDS_TIMELAPSE, getBounds());
		camPanel.closeAutorunTimelapse();
		restoreOriginalLimits();
		if(updateTimer != null)
			updateTimer.stop();
		if(autostartTimer != null)
			autostartTimer.stop();
		CamWorker.INSTANCE.removeCamListener(this);
		Capture.getInstance().removeCaptureListener(this);
		Capture.getInstance().removeFrameListener(this);
		camPanel.getPreProcessingPanel().resetFilter();
		super.dispose();
	}

	/**
	 * A null limit shows the no-limit text and, through computeEnablement, disables start.
	 */
	private void setNewLimit(Limit limit) {
		LIMIT = limit;
		limitButton.setText(LIMIT != null ? LIMIT.getLimitString() : getString("TimelapseUI.noLimit"));
		computeEnablement();
	}

	/**
	 * Start is allowed only when autostart is not ticked and at least one frame would be captured.
	 */
	private void computeEnablement() {
		this.startButton.setEnabled(!autoStartBox.isSelected() && computeFrameCount() > 0);
		updateProgressBar();
	}

	@Override
	public void capturePaused(IFireCam cam, Worker captureWorker) {	
	}

	@Override
	public void captureContinued(IFireCam cam, Worker captureWorker) {
	}

	@Override
	public void grabStoped() {
	}

	@Override
	public void grabStarted(ImageData imgData) {
	}

	/**
	 * After ROI changes, including those from setROIOffset, the live view's ROI coordinates are
	 * refreshed from the camera.
	 */
	@Override
	public void commandDone(CamWorker.Command cmd) {
		switch(cmd) {
			case ROI: case ROI_MOVE: 
				FireCapture.INSTANCE.getPanelLiveView().updateROICoord(CamWorker.getCam());
				break;
		}
	}

	@Override
	public void captureError(Throwable e) {
	}
	
	private String getString(String key) {
		return Resource.getString(key);
	}
}
