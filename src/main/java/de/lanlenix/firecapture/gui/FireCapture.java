/*
 * Main window of the capture application and the entry point that starts it, picks a camera,
 * builds the GUI and shuts it all down. main reads the command line, rotates old logs and then
 * calls startNewInstance, which builds the frame on the Swing event thread and publishes it in
 * INSTANCE. The constructor runs in a fixed order: plugins and camera first, then the option
 * dialog, the GUI, optional hardware, the key dispatcher and the camera worker thread, because
 * later steps use objects built by earlier ones. prepareDispose is the shared teardown path for
 * restart, close and exit, and settings are read through the global SystemSettings.getCurrent().
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.CamInterface;
import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.RingBuffer;
import de.lanlenix.firecapture.capture.SessionInfo;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.Shortcut;
import de.lanlenix.firecapture.data.CachedFrameReader;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.gui.widgets.JSplitCheckBoxMenuItemUI;
import de.lanlenix.firecapture.gui.widgets.PaneSetting;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.gui.widgets.TaskPaneNewUI;
import de.lanlenix.firecapture.indi.INDIServer;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.preprocessing.PluginLoader;
import de.lanlenix.firecapture.profile.CameraSettings;
import de.lanlenix.firecapture.profile.FocuserSettings;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.rotator.RotatorHelper;
import de.lanlenix.firecapture.update.Updater;
import de.lanlenix.firecapture.upload.Uploader;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SoundUtils;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jdesktop.swingx.JXTaskPaneContainer;
import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.painter.MattePainter;

/**
 * <h1>Notes about the FireCapture Dev Mode (dummycam)</h1>
 * Instead of a real camera a dummy camera can be used, which plays a dropped .ser or .avi file.<br>
 * To start the dummycam instead of a real cam start fc with the parameter dummy or developmentMode.
 */
public class FireCapture extends JFrame {
	//<editor-fold defaultstate="collapsed" desc="VERSION">
	public static final String BUILD = "08";
	/**
	 * Joined with BUILD and VERSION_BETA into the window title in initGUI, for example
	 * "FireCapture v2.6.08 " plus " x64" on a 64-bit runtime.
	 */
	public static final String VERSION = "v2.6";
	public static final String VERSION_BETA = "";
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="GLOBAL VARS">
	public static FireCapture INSTANCE;
	/**
	 * Key for the main frame's saved bounds; read by initGUI and written by storeBounds.
	 */
	private static String KEY_BOUNDS_MAIN = "boundsMain";	
	public static String KEY_BOUNDS_PREVIEW = "boundsPreview";
	/**
	 * Camera index taken from a "cameraN" argument; 0 means none was given, and selectCameraLoop
	 * and restart reset it to 0.
	 */
	public static int CMD_LINE_CAM = 0;
	public static String CMD_LINE_CAM_NAME;
	/**
	 * Set by a "dummy" or "developmentMode" argument; when true, initCam skips detection and the
	 * start dialog.
	 */
	public static boolean DUMMYCAM_MODE = false;

	/**
	 * Base task pane font size, captured once by updateBackground; 0 means it has not been
	 * captured yet.
	 */
	private static int TASK_PANE_FONT_SIZE = 0;
	//</editor-fold>	
	private CameraPanel cameraPanel;
	private IFireCam cam;
	private PreviewWindow previewWindow;
	/**
	 * Stays null in dummy mode, which is why startNewInstance and checkForUpdates check it before
	 * use.
	 */
	private BusyDialog startDialog;
	private JXTaskPaneContainer taskPaneContainer;
	/**
	 * Registered task panes keyed by type, so updateTaskPane and updateBackground can reach them.
	 */
	private HashMap<TaskPane.PaneType, TaskPane> taskPaneMap = new HashMap<TaskPane.PaneType, TaskPane>();
	private JScrollPane taskScrollPane;

	static {
		// on Java 1.8 use the format locale as default locale
		if (System.getProperty("java.version").startsWith("1.8")) {
			// Only on Java 8 is the default locale replaced by the format-category locale, so
			// number and date formatting follow the regional settings.
			Locale.setDefault(Locale.getDefault(Locale.Category.FORMAT));
		}
		
		//set font size for all components

		for (Map.Entry<Object, Object> entry : UIManager.getDefaults()
				.entrySet()) {
			// Each UIManager default holding a FontUIResource is replaced with the configured font
			// family at its old size plus the configured increment, for example 12 + 2 = 14.
			Object key = entry.getKey();
			// The value is looked up again through UIManager.get rather than taken from the entry,
			// and only non-null FontUIResource values are replaced.
			Object value = UIManager.get(key);
			if (value != null && value instanceof FontUIResource) {
				FontUIResource fr = (FontUIResource) value;

				FontUIResource f = new FontUIResource(SystemSettings.getCurrent().fontName, Font.PLAIN, fr.getSize()+SystemSettings.getCurrent().fontSizeIncrement); 
				UIManager.put(key, f);
			}
		}
	}

	//<editor-fold defaultstate="collapsed" desc="MAIN">
	public static void main(String args[]) {
		try {
			GuiUtil.setMacDockIcon(Images.FIRECAPTURE_BIG.getImage());
			// Arguments are read before anything else so that CMD_LINE_CAM and DUMMYCAM_MODE are
			// set before the constructor runs initCam.
			readCmdLineArgs(args);
			// once per program start, not at each restart of the camera
			initialCleanup();
			startNewInstance();

		} catch (Throwable t) {
			// Any failure during start-up is logged with the class name and is not rethrown.
			Log.logError(FireCapture.class.getName()+": init gui failed", t);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="startNewInstance">
	private static void startNewInstance() {
		Log.logInfo("Starting main...");
		// The frame is built on the Swing event thread; a failed night mode switch is printed and
		// start-up carries on.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					GuiUtil.useNightMode(SystemSettings.getCurrent().nightMode);
				} catch (Exception e) {
					System.out.println(e);
				}
				FireCapture inst = new FireCapture();
				INSTANCE = inst;
				if (inst.startDialog != null) {
					// Closes the busy dialog that initCam opened during camera detection.
					inst.startDialog.done();
				}
				// In single-window mode the main frame stays hidden and only the maximized preview
				// window is shown.
				inst.setVisible(!SystemSettings.getCurrent().useSingleWindow);
				inst.updateBackground(GuiUtil.getBackgroundColor());
			}
		});
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="restart">
	public static void restart(boolean newCamera) {
		// prepareDispose(false) tears down without exiting or running the exit script; it returns
		// false if the user keeps a pending recording, and the restart is then dropped.
		if (!INSTANCE.prepareDispose(false)) {
			return;
		}
		if (newCamera) {
			// Clears every saved camera choice, so the next start does not reopen the camera just
			// used.
			CMD_LINE_CAM = 0;
			DUMMYCAM_MODE = false;
			SystemSettings.getCurrent().camIndex = 0;
			SystemSettings.getCurrent().useDummyCam = false;
		}
		startNewInstance();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="readCmdLineArgs">
	private static void readCmdLineArgs(String args[]) {
		if (args.length > 0) {
			// Only the first argument is looked at: "camera3" gives index 3, a bare "camera" gives
			// 0 and leaves CMD_LINE_CAM at 0, and "cameraX" fails to parse and is logged.
			String s = args[0];
			if (s.startsWith("camera")) {
				int size = "camera".length();
				try {
					s = args[0].length() > size ? args[0].substring(size,
							args[0].length()) : "";
					int camIndex = (s.isEmpty()) ? 0 : Integer.parseInt(s);
					// Zero or negative indexes are ignored.
					if (camIndex > 0) {
						CMD_LINE_CAM = camIndex;
					}
				} catch (Exception e) {
					Log.logError("Invalid camera start argument", e);
				}
			}
		}
		// Checked separately from the "camera" prefix, so an argument such as "dummy" turns on
		// dummy mode.
		if (args.length > 0
				&& (args[0].startsWith("developmentMode") || args[0]
						.startsWith("dummy"))) {
			DUMMYCAM_MODE = true;
		}

	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="FireCapture()">
	public FireCapture() {
		// The camera must exist before initGUI, because the camera and preview panels are built
		// with it.
		PluginLoader.getPlugins();
		initCam();

		Uploader.computeStatus(true);

		// From here on, any exception a thread does not catch is logged and also shown in an error
		// dialog.
		Thread.setDefaultUncaughtExceptionHandler(
			new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable ex) {
					Log.logError("UNCAUGHT EXCEPTION !", ex);
					GuiUtil.showErrorDialog(ex);					
				}
			}
		);

		// The window manager's close button goes through close(), which can ask for confirmation
		// while a capture is running.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		registerForMacOSXEvents();
		Log.logInfo("starting");
		Debayer.init();
		// Created before initGUI and initHardware, since initHardware reads the filter wheel
		// checkbox from this dialog.
		OptionsDialog.initInstance(this);

		initGUI();

		// Hardware is started after initGUI because it reports to the settings, camera and focuser
		// panels built there.
		if (getSettings().initHardwareOnStartup) {
			initHardware();
		}

		initKeyListener();
		if (getSettings().checkForUpdates) {
			checkForUpdates();
		}
		GuiUtil.startWaitCursor(this);

		// The preview window is registered with the worker created in initCam before that thread
		// is started.
		CamWorker.INSTANCE.addCamListener(previewWindow);
		CamWorker.INSTANCE.start();

		showAdditionalInfo();

		if (getSettings().enableSpeaker) {
			SoundUtils.startHistoSounding();
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="showAdditionalInfo">
	private void showAdditionalInfo() {
		// If the capture root folder is missing, the user is asked again until it exists or a
		// choice is made.
		if(!new File(getSettings().getCaptureRootDir()).exists()) {
			boolean tryAgain = true;
			while (tryAgain) {
				//Custom button text
				Object[] possibilities = { Resource.getString("FireCapture.TryAgain"), 
						Resource.getString("FireCapture.SelectFolder"),
						Resource.getString("FireCapture.Continue")};
				// showOptionDialog returns 0 to 2 for the buttons, or -1 when the dialog is
				// closed; adding 1 maps these to 1 to 3 or 0, and 0 is handled like "try again".
				int n = JOptionPane.showOptionDialog(GuiUtil.getRoot(), Resource.getString("FireCapture.InfoCaptureFolder",getSettings().getCaptureRootDir()), Resource.getString("FireCapture.Info"), 
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, possibilities, null) + 1;
				if (n == 3) {
					// "Continue" sets the capture root to a fixed path without checking it, and
					// the file field is refreshed to show it.
					getSettings().setCaptureRootDir("C:");
					getCamPanel().updateFileField();
					tryAgain=false;
				} else if (n == 2) {
					//route 2 = chose dir manually
					JFileChooser d = new JFileChooser(getSettings().getCaptureRootDir());
					d.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					d.setCurrentDirectory(new File(getSettings().getCaptureRootDir()));
					// A cancelled chooser falls back to the same default as "continue".
					if (d.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && d.getSelectedFile() != null) {
						getSettings().setCaptureRootDir(d.getSelectedFile().getAbsolutePath());
					} else {
						getSettings().setCaptureRootDir("C:");
					}
					getCamPanel().updateFileField();
					tryAgain=false;
				} else {
					//route 1 = try again
					tryAgain=(!new File(getSettings().getCaptureRootDir()).exists());
				}
			}
		}
		
		if (cam.isASI()) {
			// Each SkipDialog.show call receives a key for the notice it shows; this one appears
			// only for an ASI camera.
			SkipDialog.show(this, SkipDialog.ASI_INFO);
		}
		// 144 dpi or higher counts as a high-DPI screen.
		if (Toolkit.getDefaultToolkit().getScreenResolution() >= 144) {
			SkipDialog.show(this, SkipDialog.HIGH_DPI_SCREEN_INFO);
		}

		SkipDialog.showTranslatorInfo(this);
		
        if (PluginLoader.hasOutdatedPlugins()) {
        	GuiUtil.showWarning("At least one of your plugins could not be loaded because it does not comply with\n"
        			+ "the current plugin version. Please check error log for details.");
        }
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="checkForUpdates">
	private void checkForUpdates() {
		// Runs the update check synchronously; a failed check is only logged and the user is not
		// asked.
		Updater.computeStatus(true);

		if (Updater.isUpdateError()) {
			Log.logInfo(Resource.getString("FireCapture.UpdateCheckFailed", Updater.getInfo()));
		} else 
			if (Updater.needsUpdate()) {
				// While the start dialog exists it is used as the parent so the question appears
				// in front of it; the result dialog uses the information or error type depending
				// on the update outcome.
				if (JOptionPane.showConfirmDialog(
						startDialog == null ? this : startDialog,
								Resource.getString("FireCapture.NewUpdates"), Resource.getString("FireCapture.Info"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					Updater.startUpdate();
					JOptionPane.showMessageDialog(GuiUtil.getRoot(), Updater.getInfo(),
							Updater.isUpdateOK() ? Resource.getString("FireCapture.Info") : Resource.getString("FireCapture.Error"),
									Updater.isUpdateOK() ? JOptionPane.INFORMATION_MESSAGE
											: JOptionPane.ERROR_MESSAGE);
				}
			}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="initialCleanup">
	private static void initialCleanup() {
		try {
			// Paths are relative to the working directory; the log folder is created on first run.
			File loging = new File("log");
			if (!loging.exists()) {
				loging.mkdir();
			} else {
				// Rotates up to three logs: log2 is dropped, log1 becomes log2 and log becomes
				// log1.
				FileUtil.safeDelete(new File("log/log2.txt"));
				FileUtil.rename(new File("log/log1.txt"), new File("log/log2.txt"));
				FileUtil.rename(new File("log/log.txt"), new File("log/log1.txt"));
			}

			File error = null;
			// Only the first hs_err_pid*.log found in the working directory is moved into the log
			// folder; it becomes error1 and the previous error1 becomes error2.
			for (File f : new File(new File("").getAbsolutePath()).listFiles()) {
				String s = f.getName();
				if (s.endsWith(".log") && s.startsWith("hs_err_pid")) {
					error = f;
					break;
				}
			}
			if (error != null) {
				FileUtil.safeDelete(new File("log/error2.txt"));
				FileUtil.rename(new File("log/error1.txt"), new File("log/error2.txt"));
				FileUtil.rename(error, new File("log/error1.txt"));
			}
		} catch (Exception e) {
		}
	}
	//</editor-fold>

	public void updateCamTitle() {
		previewWindow.updateCamTitle();
	}

	//<editor-fold defaultstate="collapsed" desc="initCam">
	public void initCam() {
		// Dummy mode uses a file-playback camera at once, with no start dialog and no detection.
		if (FireCapture.DUMMYCAM_MODE) {
			cam = new FireDummyCam();
			// A worker is created for the camera here, and the constructor later registers a
			// listener with CamWorker.INSTANCE and starts it.
			new CamWorker(cam);
			return;
		}

		startDialog = new BusyDialog(this);
		startDialog.open();
		startDialog.intro();
		startDialog.setStatus(Resource.getString("FireCapture.SearchingForCams"));
		Log.logInfo("Checking cams...");
		boolean found = false;
		// Repeats until a camera is working, the dummy is chosen, or the user exits from within
		// selectCameraLoop.
		while (!found) {
			found = selectCameraLoop();
		}
		Log.logInfo("Done: Checking cams...");
		new CamWorker(cam);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="checkCam(IFireCam c,BusyDialog d)">
	private boolean checkCam(IFireCam c,BusyDialog d) {
		// With waitForCamera set to N, the camera is checked up to N times one second apart; for
		// example, 5 allows about 5 seconds.
		if (getSettings().waitForCamera > 0) {
			for (int i = 0; i < getSettings().waitForCamera; i++) {
				if (d.checkCam(c)) return true;
				// The start dialog's waitForCamera flag can end the wait early.
				if (!d.waitForCamera) return false;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A sleep still follows the last failed check before false is returned.
			return false;
		} else {
			// With no wait set, a single check decides.
			return d.checkCam(c);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="initCamInterface">
	private boolean initCamInterface(boolean dummy) {
		// CamHelper.initCurrentInterface can return null, which counts as "no camera".
		IFireCam c = dummy ? new FireDummyCam(): CamHelper.initCurrentInterface();
		if (c == null) {
			return false;
		}
		if (checkCam(c,startDialog)) {
			// cam is assigned only after the check succeeds, so a failed camera is never kept.
			cam = c;
			startDialog.setStatus(cam.getName() + " " + Resource.getString("FireCapture.detected"));
			startDialog.setMessage(Resource.getString("FireCapture.InitCam"));
			return true;
		}
		return false;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="selectCameraLoop">
	private boolean selectCameraLoop() {
		// First tries the current interface without a dialog; CMD_LINE_CAM is then cleared so a
		// command-line index no longer applies.
		if (initCamInterface(false)) {
			return true;
		}
		CMD_LINE_CAM = 0;
		boolean selected = selectCameraFromDialog();
		// After a selection in the dialog, the chosen interface is tried, or the dummy camera if
		// the dialog selected it.
		if (selected && initCamInterface(getSettings().useDummyCam)) {
			return true;
		}
		// If a selection still fails, the user may open a help video in the system browser;
		// browser errors are ignored.
		if (selected && JOptionPane.showConfirmDialog(GuiUtil.getRoot(), Resource.getString("FireCapture.CantStartCam"), Resource.getString("FireCapture.Info"),
				JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
			try {
				Desktop.getDesktop().browse(URI.create("https://www.youtube.com/watch?v=CKSHKb2pv8E"));
			} catch (Exception ex) {
			}
		}
		Object[] possibilities = { Resource.getString("FireCapture.SelectCam"), 
								   Resource.getString("FireCapture.PlayDummyCam"),
								   Resource.getString("FireCapture.Exit")};
		int n = JOptionPane.showOptionDialog(GuiUtil.getRoot(), Resource.getString("FireCapture.WhatNext"), Resource.getString("FireCapture.Info"), 
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, possibilities, null) + 1;
		// After the +1 mapping, 3 is "exit", which disposes the frame; 2 uses the dummy camera and
		// ends the loop; 1 or a closed dialog (0) returns false, so initCam asks again.
		if (n == 3) {
			dispose();
		}
		if (n == 2) {
			cam = new FireDummyCam();
		}
		return n == 2;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="selectCameraFromDialog">
	private boolean selectCameraFromDialog() {
		CamInterfaceDialog camDialog = new CamInterfaceDialog();
		camDialog.setVisible(true);

		// An index of 0 or below keeps the saved camera index.
		if (camDialog.getSelectedCamIndex() > 0) {
			getSettings().camIndex = camDialog.getSelectedCamIndex();
		}
		if (camDialog.getSelectedInterface() == CamInterface.DUMMY) {
			getSettings().useDummyCam = true;
		}
		// Any outcome other than a cancel counts as a selection, even when no index was chosen.
		return !camDialog.isCanceled();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="initGUI()">
	private void initGUI() {
		try {
			if (getSettings().enableSpeaker) {
				SoundUtils.ON = true;
			}
			// Maps UI class IDs to the custom widget UI classes, so the custom task panes and menu
			// items find their look-and-feel delegates.
			UIManager.put("TaskPaneNewUI", TaskPaneNewUI.class.getName());
			UIManager.put("JSplitCheckBoxMenuItemUI", JSplitCheckBoxMenuItemUI.class.getName());
			UIManager.put("PopupMenu.consumeEventOnClose", Boolean.FALSE);

			taskPaneContainer = new JXTaskPaneContainer();
			taskPaneContainer.setLayout(new VerticalLayout(0));

			// Saved bounds that GuiUtil.getValidBounds does not return fall back to 350x800 at
			// (10,10) for the main frame and 640x480 at (400,10) for the preview.
			Rectangle bounds = GuiUtil.getValidBounds(KEY_BOUNDS_MAIN);
			if (bounds == null) {
				bounds = new Rectangle(10, 10, 350, 800);
			}
			Rectangle boundsPreview = GuiUtil.getValidBounds(KEY_BOUNDS_PREVIEW);
			if (boundsPreview == null) {
				boundsPreview = new Rectangle(400, 10, 640, 480);
			}	

			setBounds(bounds);
			setTitle("FireCapture "+VERSION+"."+BUILD+" "+VERSION_BETA.toUpperCase() + (SystemInfo.is64Bit() ? " x64":""));
			setIconImage(Images.FIRECAPTURE.getImage());
			taskScrollPane = new JScrollPane(taskPaneContainer);
			taskScrollPane.setBorder(BorderFactory.createEmptyBorder());

			// One growing column; the task pane scroller takes the growing first row and the label
			// takes the second row at its preferred height.
			this.setLayout(new FormLayout(
					new ColumnSpec[] {
					ColumnSpec.decode("fill:default:grow(1.0)")
			},
			new RowSpec[] {
					RowSpec.decode("fill:default:grow(1.0)"),
					FormFactory.DEFAULT_ROWSPEC
			}));
			JLabel copyrightLabel = new JLabel("    \u00A9 Jane Doe");
			copyrightLabel.setFont(copyrightLabel.getFont().deriveFont(Font.ITALIC));
			add(taskScrollPane, new CellConstraints(1, 1));
			add(copyrightLabel, new CellConstraints(1, 2));

			cameraPanel = new CameraPanel(this,cam);
			previewWindow = new PreviewWindow(this, cam);
			previewWindow.setBounds(boundsPreview);

			// The RAM buffer is set up only when the settings ask for the buffered worker.
			if (getSettings().useBufferedWorker()) {
				cameraPanel.initRAMBuffer();
			}
			if (getSettings().useSingleWindow) {
				previewWindow.setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
			previewWindow.setVisible(true);

			// Files dropped on the main frame go to doDragDrop with this frame as the parent for
			// its confirm dialogs.
			setDropTarget(new DropTarget() {
				@Override
				public synchronized void drop(DropTargetDropEvent evt) {
					doDragDrop(evt,FireCapture.this);
				}
			});

		} catch (Throwable t) {
			Log.logError(getClass().getName()+": init gui failed", t);
			GuiUtil.showErrorDialog(t);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="doDragDrop">
	@SuppressWarnings("unchecked")
	public void doDragDrop(DropTargetDropEvent evt,Component c) {
		try {
			// The drop is accepted as a copy before the file list is read; anything other than
			// exactly one regular file is ignored.
			evt.acceptDrop(DnDConstants.ACTION_COPY);
			List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(
					DataFlavor.javaFileListFlavor);
			if (droppedFiles.size() != 1 || !droppedFiles.get(0).isFile()) {
				return;
			}
			File file = droppedFiles.get(0);
			// Matching uses the lower-cased name, so ".SER" and ".ser" are treated the same.
			String name = file.getName().toLowerCase();
			// Settings files load only after confirmation, and camera values are then re-applied
			// for the current filter.
			if (name.endsWith(".set")) {
				if (GuiUtil.confirmDialog(c, Resource.getString("FireCapture.LoadSettings")+file.getName()+" ?")) {
					CameraSettings.loadSettings(file);
					getCamPanel().adjustCameraValues(getSettings().currentFilter);
				}

			} else if (name.endsWith(".fst") && getSettings().getFocuser() != null) {
				if (GuiUtil.confirmDialog(c, Resource.getString("FireCapture.LoadFocuserPositions")+file.getName()+" ?") &&
						FocuserSettings.loadSettings(file)) {
					getCamPanel().updateFocuserSettings();
				}
			} else if (name.endsWith(".dark") || name.endsWith(".flat")) {
				// The extension decides whether the file is loaded as a dark or as a flat.
				getCamPanel().loadDarkFlat(file,name.endsWith(".dark"));
			} else if (name.endsWith(".fit") || name.endsWith(".fits")) {
				getCamPanel().loadDarkFlatFromFITS(file);
			} else if(cam.isDummyCam() && (name.endsWith(".ser") || name.endsWith(".avi")) ) {
				try {
					getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					CachedFrameReader reader = ((FireDummyCam)cam).loadFile(file);
					// A null reader means the file could not be loaded, and the panel is left
					// unchanged.
					if(reader != null) {
						getCamPanel().setMaxImageSize(true);
						Rectangle size = reader.getReader().getSize();
						getCamPanel().updateROIFields(size);	
						getCamPanel().getRdbtnMaxSize().setText( Resource.getString("CameraPanel.maxWidthHeight",String.valueOf(size.width),String.valueOf(size.height)) );
						
						// Video mode follows the file's pixel depth: a 16-bit recording turns it
						// on and an 8-bit one turns it off.
						getCamPanel().getChckbxVideoMode().setSelected(reader.getReader().getPixelDepth() > 8);
						getCamPanel().toggleVideoMode(reader.getReader().getPixelDepth() > 8);
					}
				} finally {
					// The wait cursor is reset even when loading throws.
					getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		} catch (Exception ex) {
			// Drop failures are only printed.
			ex.printStackTrace();
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="setNightMode">
	public void setNightMode(boolean nightMode) {
		GuiUtil.useNightMode(nightMode);
		updateBackground(GuiUtil.getBackgroundColor());
		// The options dialog is built again so it picks up the new night mode colours before its
		// background is updated.
		OptionsDialog.initInstance(this);
		OptionsDialog.getInstance().updateBackground();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="updateBackground">
	public void updateBackground(Color bg) {

		// Puts new colours into UIManager, then refreshes the component tree so the task panes
		// read them.
		UIManager.put("TaskPaneContainer.backgroundPainter",
				new MattePainter(bg));

		// In night mode the pane titles take the background colour; otherwise they are light gray,
		// with a darker gradient end.
		Color bgColor = GuiUtil.useNightMode() ? bg : Color.lightGray;

		UIManager.put("TaskPane.titleBackgroundGradientStart", bgColor );
		UIManager.put("TaskPane.titleBackgroundGradientEnd", bgColor.darker() );
		UIManager.put("TaskPane.titleForeground", GuiUtil.useNightMode() ? Color.white : Color.black );

		Font taskPaneFont = UIManager.getFont("TaskPane.font");
		// The base size is captured only on the first call, so repeated calls do not add the
		// increment again; base 12 with increment 4 always gives 14, and integer halving makes an
		// increment of 3 add 1.
		if (TASK_PANE_FONT_SIZE == 0) {
			TASK_PANE_FONT_SIZE = taskPaneFont.getSize();
		}
		UIManager.put("TaskPane.font", new FontUIResource(new Font(getSettings().fontName, Font.BOLD,TASK_PANE_FONT_SIZE+ getSettings().fontSizeIncrement/2 )));

		cameraPanel.updateBackgroundColor(bg);
		taskPaneContainer.setBackgroundPainter(new MattePainter(bgColor));
		for (TaskPane pane : taskPaneMap.values()) {
			pane.getContentPane().setBackground(bg);
			pane.repaint();
		}
		// The preview window is checked for null here, while cameraPanel is not.
		if (previewWindow != null) {
			previewWindow.updateBackgroundColor(bg);
		}
		SwingUtilities.updateComponentTreeUI(taskPaneContainer);
		// Gap and border are set again after updateComponentTreeUI and before the final background
		// colour.
		postUpdateBackground();
		
		taskPaneContainer.setBackground(bgColor);
		
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="postUpdateBackground">
	public void postUpdateBackground() {
		((VerticalLayout) taskPaneContainer.getLayout()).setGap(7);
		taskPaneContainer.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		cameraPanel.postUpdateBackground();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="initKeyListener">
	private void initKeyListener() {
		// Registered globally, so shortcuts are seen before any component handles the key.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
		.addKeyEventDispatcher(getKeyListener(this));
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getKeyListener">
	public KeyEventDispatcher getKeyListener(final JFrame frame) {
		return new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Shortcuts run only while the given frame is active and neither the camera panel
				// nor the preview has text input focus, so typing into fields is not taken as a
				// shortcut.
				if (frame.isActive() && !getCamPanel().hasInputFocus()
						&& !previewWindow.hasInputFocus()) {
					// A true result from processAction ends dispatch of the key event.
					return Shortcut.processAction(e);
				}
				return false;
			}
		};
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="setFilter">
	public void setFilter(Filter f) {
		// A null filter is ignored.
		if (f == null) {
			return;
		}
		cameraPanel.selectFilter(f, true);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getCamPanel">
	public CameraPanel getCamPanel() {
		return cameraPanel;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getOptionsPanel">
	public OptionsPanel getOptionsPanel() {
		return getCamPanel().getOptionsPanel();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getDataPanel">
	public DataPanel getDataPanel() {
		return getCamPanel().getDataPanel();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getSettingsPanel">
	public SettingsPanel getSettingsPanel() {
		return getCamPanel().getSettingsPanel();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getPanelLiveView">
	public PanelLiveView getPanelLiveView() {
		// Returns null until the preview window exists.
		return (previewWindow == null ? null : previewWindow.getLiveView());
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getLiveView()">
	public PreviewWindow getLiveView() {
		return previewWindow;
	}
	//</editor-fold>

	@Override
	public void dispose() {
		// The process exits only when teardown completes; if the user keeps a pending recording,
		// nothing closes.
		if (prepareDispose(true)) {

			System.exit(0);
		}
	}

	//<editor-fold defaultstate="collapsed" desc="prepareDispose">
	public boolean prepareDispose(boolean shutdown) {
		// Bounds are saved first, while both windows still exist.
		storeBounds();

		// A running capture is stopped, then a fixed 500 ms pause gives the stop time to take
		// effect before recordings are counted.
		if (Capture.getInstance().isCaptureStarted()) {
			Capture.getInstance().stopCapture(cam, false);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		// Cancelling here returns false before anything is disposed, so the application keeps
		// running.
		if (Capture.getInstance().getActiveRecordings() > 0) {
			if (JOptionPane
					.showConfirmDialog(
							this,
							"There is at least one pending recording waiting to be finished.\nIf you close FC the related recording will be corrupt.\nProceed ?",
							"Warning", JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				return false;
			}
		}
		// cameraPanel and previewWindow are checked for null so teardown also works when the exit
		// comes from camera selection before initGUI.
		if (cameraPanel != null) {
			cameraPanel.dispose();
		}

		// Settings are saved before the optional session upload and before any hardware is shut
		// down.
		getSettings().save();

		// The upload prompt appears only if the settings ask for it, and the failure message only
		// if the upload returns false.
		if (getSettings().uploadSession() && JOptionPane.showConfirmDialog(GuiUtil.getRoot(), Resource.getString("FireCapture.Upload"), "",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION && !SessionInfo.uploadSessionToFTP()) {
			JOptionPane.showMessageDialog(GuiUtil.getRoot(), Resource.getString("FireCapture.UploadFailed"));
		}

		// The camera worker is stopped before the preview window it feeds is disposed.
		terminateCamWorker();
		if (previewWindow != null) {
			previewWindow.dispose();
		}
		if (getSettings().autoguider != null) {
			getSettings().autoguider.terminate();
		}
		if (getSettings().getFocuser() != null) {
			getSettings().getFocuser().close();
		}
		if (FilterWheelHelper.isAvailable()) {
			FilterWheelHelper.getWheel().terminate();
		}

		RingBuffer.dispose();

		Log.logInfo("Closing FireCapture - normal system exit");
		try {
			// The working-directory log is copied into the log folder; copy errors are ignored.
			FileUtil.copyFile(new File("log.txt"), new File("log/log.txt"));
		} catch (Exception e) {
		}

		if (shutdown) {
			// The onExit script runs only on a real shutdown, not on restart.
			GuiUtil.runScript("onExit", true);
		}

		this.setVisible(false);
		super.dispose();
		return true;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="terminateCamWorker">
	private void terminateCamWorker() {
		// Asks the worker to stop, then polls every 100 ms up to five times, so it waits about
		// half a second at most before carrying on.
		if (CamWorker.INSTANCE != null && CamWorker.INSTANCE.isAlive()) {
			Log.logInfo("Closing CamWorker...");
			CamWorker.INSTANCE.terminate();
			boolean wait = CamWorker.INSTANCE.isAlive();
			int count = 0;
			while (wait) {
				try {
					count++;
					Thread.sleep(100);
					// An interrupted sleep is only logged and does not end the wait.
					wait = CamWorker.INSTANCE.isAlive() && count < 5;
				} catch (InterruptedException e) {
					Log.logError("Closing CamWorker failed", e);
				}
			}
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="storeBounds">
	private void storeBounds() {
		// Main bounds are saved only when the preview exists; preview bounds are not saved while
		// it is maximized, so the stored size stays its normal size.
		if (getLiveView() != null) {
			getSettings().setBounds(KEY_BOUNDS_MAIN, getBounds());
			if (getLiveView().getExtendedState() != JFrame.MAXIMIZED_BOTH) {
				getSettings().setBounds(KEY_BOUNDS_PREVIEW,
						getLiveView().getBounds());
			}
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getSettings">
	private SystemSettings getSettings() {
		return SystemSettings.getCurrent();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="isDoubleBuffered">
	@Override
	public boolean isDoubleBuffered() {
		return true;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getCam">
	public IFireCam getCam() {
		return cam;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="initHardware">
	public void initHardware() {
		try {
			// Connects to INDI only when it is enabled and not already connected.
			if (getSettings().useIndiServer && !INDIServer.isConnected()) {
				INDIServer.init(getSettings().indiHost, getSettings().indiPort);
			}
			// If the filter wheel does not start but its option is checked, clicking the checkbox
			// runs its handler so the box is unchecked.
			if (getSettings().initFilterWheel()) {
				getSettingsPanel().filterWheelChanged();
			} else if (OptionsDialog.getInstance().getFilterWheelCheckBox().isSelected()) {
				OptionsDialog.getInstance().getFilterWheelCheckBox().doClick();
			}
			if (getSettings().initAutoguider()) {
				getSettingsPanel().autoguiderCorrectionStarted();
				autoguiderChanged();
			}
			if (getSettings().initFocuser()) {
				// The focuser panel is registered as listener before any move, so the panel sees
				// the move to the current filter's focus position.
				getSettings().getFocuser().setListener(cameraPanel.getFocuserPanel());
				if (getSettings().getFocusFilters().contains(
						getSettings().currentFilter)) {
					getSettings().getFocuser().move(getSettings().currentFilter.getFocusPos());
				}
				cameraPanel.getFocuserPanel().setVisible(true);
				cameraPanel.focuserChanged();
			}
			// The rotator starts only when it is enabled and an interface name is set.
			if (getSettings().useRotator && !getSettings().rotatorInterface.isEmpty()) {
				RotatorHelper.initRotator(getSettings().rotatorInterface);
			}
		} catch (Throwable t) {
			Log.logError("Error during initHardware: ", t);
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="autoguiderChanged">
	public void autoguiderChanged() {
		previewWindow.autoguiderChanged();
		getCamPanel().getOptionsPanel().autoguiderChanged();
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="registerTaskPane">
	public void registerTaskPane(TaskPane taskPane) {
		// Panes of the same type replace each other in the map, while every pane added stays in
		// the container.
		taskPaneContainer.add(taskPane);
		taskPaneMap.put(taskPane.type, taskPane);
		PaneSetting s = getSettings().getTaskPaneSettings().get(
				taskPane.type);
		// Saved state is applied: collapsed as stored, and visible only if the pane was already
		// visible and the setting is selected.
		if (s != null) {
			taskPane.setCollapsed(s.collapsed);
			taskPane.setVisible(taskPane.isVisible() && s.selected);
		}
		// The settings map then holds the pane's own setting object in place of the loaded one.
		getSettings().getTaskPaneSettings().put(taskPane.type,taskPane.setting);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="updateTaskPane">
	public void updateTaskPane(TaskPane.PaneType type, boolean visible) {
		// Types with no registered pane are ignored.
		if (taskPaneMap.get(type) != null) {
			taskPaneMap.get(type).setVisible(visible);
			taskPaneContainer.repaint();
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="optionsChanged">
	public void optionsChanged() {
		if (previewWindow != null) {
			previewWindow.optionsChanged();
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="restartCamAfterError">
	public void restartCamAfterError() {
		openReconnectFrame();
	}
	//</editor-fold>

	private void openReconnectFrame() {
		// Undecorated, always on top and centred on the screen, so it stays in view while both
		// main windows are iconified.
		final JFrame frame = new JFrame();
		frame.setSize(500, 390);
		frame.setIconImage(Images.SETTINGS.getImage());
		frame.setUndecorated(true);
		frame.getRootPane().setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		frame.setLocationRelativeTo(null);
		frame.setAlwaysOnTop(true);

		FormLayout layout = GuiUtil.createFormLayout(3, 3);
		// Columns 1 and 3 share the spare width equally; row 3 grows for the message and row 5 is
		// a fixed 35dlu for the buttons.
		layout.setColumnSpec(1,
				ColumnSpec.decode("fill:default:grow(0.5)"));
		layout.setColumnSpec(3,
				ColumnSpec.decode("fill:default:grow(0.5)"));
		layout.setRowSpec(3, RowSpec.decode("fill:default:grow(1.0)"));
		layout.setRowSpec(5, RowSpec.decode("35dlu"));
		frame.setLayout(layout);

		final JTextPane text = new JTextPane();
		text.setBorder(null);
		text.setBackground(frame.getRootPane().getBackground());
		text.setEditable(false);
		text.setFont(text.getFont().deriveFont(Font.BOLD));

		StyledDocument doc = text.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		// The message depends on whether the camera is an ASI model.
		final String msg = cam.isASI() ? Resource.getString("FireCapture.LostConnectionASI")
				: Resource.getString("FireCapture.LostConnection");
		text.setText(msg);
		doc.setParagraphAttributes(0, doc.getLength(), center, false);

		JButton reconnectButton = new JButton(Resource.getString("FireCapture.Reconnect"),
				Images.createImage("reconnect.png"));
		reconnectButton.setFont(reconnectButton.getFont().deriveFont(Font.BOLD, 14));
		reconnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// On success a new worker is built for the same camera, both panels are registered
				// with CamWorker.INSTANCE, and it is started before the windows are restored.
				if (CamHelper.initCam(cam)) {
					new CamWorker(cam);
					CamWorker.INSTANCE.addCamListener(cameraPanel);
					CamWorker.INSTANCE.addCamListener(previewWindow);
					CamWorker.INSTANCE.start();
					frame.setVisible(false);

					setState(JFrame.NORMAL);
					previewWindow.setState(JFrame.NORMAL);

					// Clicks the maximum-size option so the image size is set again for the
					// reconnected camera.
					getCamPanel().getRdbtnMaxSize().doClick();

				} else {
					// On failure the frame stays open with a note added, so the user can retry or
					// exit.
					text.setText(msg + "\n\n!! Reconnecting failed !!");
				}
			}
		});
		JButton closeButton = new JButton(Resource.getString("FireCapture.Exit"), Images.CANCEL_32);
		closeButton.setFont(reconnectButton.getFont().deriveFont(Font.BOLD, 14));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exit goes through dispose and prepareDispose, so the user is still asked about
				// pending recordings.
				dispose();
			}
		});

		frame.add(new JLabel(Images.createImage("lostConnection.png")), new CellConstraints(
				1,1,3,1,CellConstraints.CENTER, CellConstraints.CENTER));
		frame.add(text, new CellConstraints(1, 3, 3, 1, CellConstraints.FILL, CellConstraints.FILL));
		frame.add(reconnectButton, new CellConstraints(1, 5,CellConstraints.FILL, CellConstraints.FILL));
		frame.add(closeButton, new CellConstraints(3, 5, CellConstraints.FILL, CellConstraints.FILL));

		// Both main windows are iconified while the reconnect frame is shown.
		setState(JFrame.ICONIFIED);
		previewWindow.setState(JFrame.ICONIFIED);
		frame.setVisible(true);

	}

	public JScrollPane getTaskScrollPane() {
		return taskScrollPane;
	}

	public JXTaskPaneContainer getTaskPaneContainer() {
		return taskPaneContainer;
	}

	//<editor-fold defaultstate="collapsed" desc="registerForMacOSXEvents">
	private void registerForMacOSXEvents() {
		if (SystemInfo.IS_OS_MAC) {
			try {
				// The macOS quit command is routed to the no-argument close() found by reflection,
				// so it asks for the same confirmation as closing the window; errors only disable
				// that routing.
				OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod(
						"close", null));
			} catch (Exception e) {
				System.err.println("Error while loading the OSXAdapter:");
				e.printStackTrace();
			}
		}
	}
	//</editor-fold>

	public void close() {
		// Confirmation is asked only while a capture is running or about to start.
		if (Capture.getInstance().isCaptureStartedOrPending()) {
			if (JOptionPane.showConfirmDialog(
					GuiUtil.getRoot(),
					Resource.getString("FireCapture.ExitFC"), Resource.getString("FireCapture.Confirm"),
					JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
				return;
			}
		}
		dispose();
	}
}
