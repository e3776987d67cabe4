/*
 * Defines the commands that keys and toolbars can trigger and the Action objects that wrap them.
 * Each Action pairs a Command with an optional filter name or Settings entry, and one shared,
 * lazily filled list holds an Action for each plain command, each available filter and each
 * Settings value. Key events enter through process, which drops events that a running capture
 * forbids and accepts either presses or releases depending on the command. It then routes the
 * event to ROI moving, ROI resizing or processCommand, which calls into the camera panel, zoom
 * panel, options dialog and other singletons. The static lookups and toolbar helpers all scan that
 * shared list, so the first call to any of them builds it.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.ScreenGamma;
import de.lanlenix.firecapture.util.SoundUtils;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.Timestamp;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Actions have no equals override, so list operations such as removeAll match them by identity,
 * not by their command and parameters.
 */
public class Action implements Comparable<Action> {

	public enum Category {
		CAPTURE, IMAGE, ROI, ZOOM, DISPLAY, OPTIONS, CONTROL, TOOLS, FILTER, FOCUSER,

		SETTINGS;

		/**
		 * Builds a new list on each call by scanning every action. Filter actions always land in
		 * FILTER and settings actions in SETTINGS, because the category comes from the command.
		 */
		public Collection<Action> getActions() {
			List<Action> actions = new ArrayList<>();
			for (Action a : Action.getAllActions()) {
				if (a.command.getCategory() == this) {
					actions.add(a);
				}
			}
			return actions;
		}

		@Override
		public String toString() {
			// ZOOM, TOOLS and FILTER have no resource key here, so they fall to the default and
			// show the enum constant name.
			switch (this) {
			case CAPTURE:
				return Resource.getString("TaskPane.capture");
			case IMAGE:
				return Resource.getString("TaskPane.image");
			case ROI:
				return Resource.getString("CameraPanel.roi");
			case DISPLAY:
				return Resource.getString("Settings.Display");
			case OPTIONS:
				return Resource.getString("TaskPane.options");
			case CONTROL:
				return Resource.getString("TaskPane.control");
			case FOCUSER:
				return Resource.getString("TaskPane.focuser");
			case SETTINGS:
				return Resource.getString("TaskPane.settings");
			default:
				return super.toString();
			}
		}

	}

	/**
	 * Fills the shared list only while it is empty, so it is built once and later calls return the
	 * same list. The order is every command except FILTER and SETTINGS in declaration order, then
	 * one FILTER action per filter name available at that moment, then one SETTINGS action per
	 * Settings value.
	 */
	public static List<Action> getAllActions() {
		if (ACTIONS.isEmpty()) {

			for (Action.Command c : Action.Command.values()) {
				// FILTER and SETTINGS only make sense with a filter name or a setting, so they are
				// added below, once per parameter, and never bare.
				if (c != Action.Command.FILTER && c != Action.Command.SETTINGS) {
					ACTIONS.add(new Action(c, null, null));
				}
			}

			for (String filter : Filter.getAvailableFilterNames()) {
				ACTIONS.add(new Action(Action.Command.FILTER, filter, null));
			}

			for (Settings setting : Settings.values()) {
				ACTIONS.add(new Action(Action.Command.SETTINGS, null, setting));
			}

		}
		return ACTIONS;
	}

	/**
	 * Each constant carries its category, display name, icon and whether it is shown as a button.
	 * The three-argument constructor sets the button flag to false, and the display names are
	 * looked up when the enum is first initialized.
	 */
	public enum Command {

		// Capture
		START(Category.CAPTURE, Resource.getString("Action.StartCapture"), Images.START, true),
		STOP(Category.CAPTURE, Resource.getString("Action.StopCapture"), Images.STOP, true),
		PAUSE(Category.CAPTURE, Resource.getString("Action.PauseCapture"), Images.PAUSE, true),
		SNAPSHOT(Category.CAPTURE, Resource.getString("Action.RingbufferSnapshot"), Images.SNAPSHOT, true),
		DEL_CAPFILE(Category.CAPTURE, Resource.getString("Action.DeleteLast"), Images.DELETE_CAPTURE_SMALL, true),
		SET_FOLDER(Category.CAPTURE, Resource.getString("Action.SetFolder"), Images.NEW_FOLDER_SMALL, true),
		OPEN_FOLDER(Category.CAPTURE, Resource.getString("Action.OpenFolder"), Images.OPEN_FOLDER_SMALL, true),
		RESET_CAPTURE_COUNTER(Category.CAPTURE, Resource.getString("Action.ResetCaptureCounter"), Images.RESET_CAPTURE_COUNTER, true),

		// ZOOM
		ZOOM_UP(Category.ZOOM, Resource.getString("Action.ZoomUp"), null),
		ZOOM_DOWN(Category.ZOOM, Resource.getString("Action.ZoomDown"), null),
		ZOOM_1(Category.ZOOM, Resource.getString("Action.Zoom1"), Images.ZOOM, true),
		ZOOM_2(Category.ZOOM, Resource.getString("Action.Zoom2"), Images.ZOOM, true),
		ZOOM_3(Category.ZOOM, Resource.getString("Action.Zoom3"), Images.ZOOM, true),
		ZOOM_4(Category.ZOOM, Resource.getString("Action.Zoom4"), Images.ZOOM, true),
		ZOOM_5(Category.ZOOM, Resource.getString("Action.Zoom5"), Images.ZOOM, true),

		// DISPLAY
		FIT_SCREEN(Category.DISPLAY, Resource.getString("Action.FitScreen"), null),
		SCREEN_ADJUSTMENT(Category.DISPLAY, Resource.getString("PreviewZoomPanel.screenAdjustment"), null),

		// ROI
		TOGGLE_ROI(Category.ROI, Resource.getString("Action.ToggleROI"), Images.TOGGLE_ROI, true),
		MOVE_ROI(Category.ROI, Resource.getString("Action.MoveROI"), null),
		CENTER(Category.ROI, Resource.getString("Action.Center"), Images.CENTER, true),
		CENTER_PLANET(Category.ROI, Resource.getString("Action.CenterPlanet"), Images.CENTER_PLANET, true),
		AUTO_CENTER_PLANET(Category.ROI, Resource.getString("Action.AutoCenterPlanet"), Images.AUTO_CENTER_PLANET),
		ENABLE_ROI_LOCATION(Category.ROI, Resource.getString("Action.EnableROILocation"), Images.ENABLE_ROI_LOCATION, true),
		RESIZE_ROI(Category.ROI, Resource.getString("Action.ResizeROI"), null),

		// CAM SETTINGS
		BIN(Category.IMAGE, Resource.getString("Action.Binning"), null),
		EXP_MINUS(Category.CONTROL, Resource.getString("Action.ExposureDown"), Images.EXP_DOWN),
		EXP_PLUS(Category.CONTROL, Resource.getString("Action.ExposureUp"), Images.EXP_UP),
		GAIN_MINUS(Category.CONTROL, Resource.getString("Action.GainDown"), Images.GAIN_DOWN),
		GAIN_PLUS(Category.CONTROL, Resource.getString("Action.GainUp"), Images.GAIN_UP),

		// IMAGE
		CUTOUT(Category.IMAGE, Resource.getString("Action.CutOut"), Images.CUT),
		ALIGN(Category.IMAGE, Resource.getString("Action.AutoAlign"), Images.ALIGN),
		AUTOGUIDE(Category.IMAGE, Resource.getString("Action.Autoguide"), Images.AUTOGUIDE),

		// OTHER SETTINGS
		FILTER(Category.FILTER, null, null, true),
		HISTO(Category.DISPLAY, Resource.getString("Action.Histogram"), Images.HISTOGRAM),
		DARK(Category.IMAGE, Resource.getString("Action.Darkframe"), Images.DARK),
		FLAT(Category.IMAGE, Resource.getString("Action.Flatfield"), Images.FLAT),
		RETICLE(Category.IMAGE, Resource.getString("Action.Reticle"), Images.RETICLE),
		NIGHTMODE(Category.OPTIONS, Resource.getString("OptionsDialog.nightMode"), Images.NIGHTMODE),
		FOCUS(Category.OPTIONS, Resource.getString("Action.FocusHelp"), Images.FOCUS_HELP),
		DEBAYER(Category.OPTIONS, Resource.getString("Action.Debayer"), Images.DEBAYER),
		FLIPX(Category.OPTIONS, Resource.getString("Action.FlipX"), Images.FLIPX),
		FLIPY(Category.OPTIONS, Resource.getString("Action.FlipY"), Images.FLIPY),
		INVERT(Category.OPTIONS, Resource.getString("Action.Invert"), Images.INVERT),
		EPHEM(Category.DISPLAY, Resource.getString("Action.Ephems"), Images.EPHEMS),

		// TOOLS
		AUTORUN(Category.TOOLS, Resource.getString("CameraPanel.startAutorun"), Images.AUTORUN, true),
		TIMELAPSE(Category.TOOLS, Resource.getString("CameraPanel.startTimelapse"), Images.TIMELAPSE, true),
		SCRIPT(Category.TOOLS, Resource.getString("CameraPanel.startScript"), Images.SCRIPT, true),
		TIMESTAMP(Category.IMAGE, Resource.getString("OptionsDialog.printTimestamp"), Images.TIMESTAMP),
		SPEAKER(Category.OPTIONS, Resource.getString("Action.Speaker"), Images.SPEAKER),
		ADC(Category.OPTIONS, Resource.getString("Action.ADC"), Images.COLORCHANNELS),

		PREVIOUS_FILTER(Category.FILTER, Resource.getString("Action.FilterPrev"), null),
		NEXT_FILTER(Category.FILTER, Resource.getString("Action.FilterNext"), null),

		INIT_HARDWARE(Category.OPTIONS, Resource.getString("Action.InitHardware"), Images.PLUG, true),

		/**
		 * These display names are fixed text rather than resource keys, and they reuse the gain
		 * arrow icons.
		 */
		FOCUSER_PLUS(Category.FOCUSER, "Focuser+", Images.GAIN_UP),
		FOCUSER_MINUS(Category.FOCUSER, "Focuser-", Images.GAIN_DOWN),
		FOCUSER_PLUS_PLUS(Category.FOCUSER, "Focuser++", Images.GAIN_UP),
		FOCUSER_MINUS_MINUS(Category.FOCUSER, "Focuser--", Images.GAIN_DOWN),

		RESTART_CAM(Category.OPTIONS, Resource.getString("Action.restartCamera"), Images.RESTART, true),

		REMOTE_MASK(Category.DISPLAY, Resource.getString("Action.remoteMask"), Images.REMOTE_MASK),

		PREPROCESSING(Category.TOOLS, Resource.getString("Settings.PreProcessing"), Images.PROCESSING),

		SETTINGS(Category.SETTINGS, Resource.getString("SettingsPanel.settings"), Images.SETTINGS, true);


		final Category category;
		ImageIcon icon;
		String commandName;
		boolean isButton = false;

		Command(Category category, String name, ImageIcon icon) {
			this(category, name, icon, false);
		}

		Command(Category category, String name, ImageIcon icon, boolean useButton) {
			this.category = category;
			this.commandName = name;
			this.icon = icon;
			this.isButton = useButton;
		}

		/**
		 * The commands listed here act on KEY_PRESSED, so they fire again on each repeated press
		 * while a key is held. All other commands act only on KEY_RELEASED; process enforces this
		 * split.
		 */
		public boolean supportsAnyKey() {
			switch (this) {

			case ZOOM_UP:
			case ZOOM_DOWN:
			case MOVE_ROI:
			case EXP_MINUS:
			case EXP_PLUS:
			case GAIN_MINUS:
			case GAIN_PLUS:
			case FOCUSER_PLUS:
			case FOCUSER_MINUS:
			case FOCUSER_PLUS_PLUS:
			case FOCUSER_MINUS_MINUS:
				return true;

			default:
				return false;
			}
		}

		/**
		 * The capture-counter icon is rendered anew on every call so it shows the current count.
		 * Every other command returns its fixed icon, which may be null.
		 */
		public ImageIcon getIcon() {
			if (this == RESET_CAPTURE_COUNTER) {
				return getCaptureCounterIcon();
			}

			return icon;
		}

		private ImageIcon getCaptureCounterIcon() {
			// Appending "" turns the counter into text. When rendering yields no image, the result
			// is a null icon rather than an exception.
			BufferedImage img = Timestamp.convertToImage(Capture.getInstance().captureCounter + "");
			return img == null ? null : new ImageIcon(img);
		}


		/**
		 * Maps the few commands that have a related settings page to that Settings entry; every
		 * other command gets null.
		 */
		public Settings getSetting() {
			switch (this) {

			case SNAPSHOT:
				return Settings.Ringbuffer;

			case SET_FOLDER:
				return Settings.Settings;

			case ALIGN:
				return Settings.AutoAlign;

			case AUTOGUIDE:
				return Settings.Autoguiding;

			case HISTO:
				return Settings.Histogram;

			case DEBAYER:
				return Settings.Debayer;

			default:
				return null;
			}
		}

		public Category getCategory() {
			return category;
		}

		/**
		 * True only for the five preset zoom levels, not for the ZOOM_UP and ZOOM_DOWN steps.
		 */
		public boolean isZoom() {
			switch (this) {
			case ZOOM_1:
			case ZOOM_2:
			case ZOOM_3:
			case ZOOM_4:
			case ZOOM_5:
				return true;

			default:
				return false;
			}
		}

		/**
		 * Commands that only make sense as keys, such as stepping, moving and resizing, are kept
		 * off the toolbar. FILTER and SETTINGS fall to the default, so every filter and settings
		 * action is eligible.
		 */
		public boolean useForToolbar() {
			switch (this) {

			// NA for toolbar
			case ZOOM_UP:
			case ZOOM_DOWN:
			case FIT_SCREEN:
			case SCREEN_ADJUSTMENT:
			case MOVE_ROI:
			case RESIZE_ROI:
			case BIN:
			case EXP_MINUS:
			case EXP_PLUS:
			case GAIN_MINUS:
			case GAIN_PLUS:
			case NIGHTMODE:
			case PREVIOUS_FILTER:
			case NEXT_FILTER:
			case FOCUSER_PLUS:
			case FOCUSER_MINUS:
			case FOCUSER_PLUS_PLUS:
			case FOCUSER_MINUS_MINUS:
			case PREPROCESSING:
				return false;

			default:
				return true;
			}
		}

		public String getCommandName() {
			return commandName;
		}

		/**
		 * Returns the anchor of the command's help section, or null for commands without one.
		 */
		public String getWebLink() {
			// HISTO and SPEAKER share one anchor.
			switch (this) {
			case RESET_CAPTURE_COUNTER:
				return "#CaptureCounter";
			case SCREEN_ADJUSTMENT:
				return "#ScreenAdjustment";
			case TOGGLE_ROI:
				return "#ROI_Size5";
			case CENTER:
				return "#ROI_Position2";
			case CENTER_PLANET:
				return "#ROI_Position3";
			case AUTO_CENTER_PLANET:
				return "#ROI_Position4";
			case ENABLE_ROI_LOCATION:
				return "#ROI_Position";
			case RESIZE_ROI:
				return "#ROI_Size";
			case CUTOUT:
				return "#CutOut";
			case ALIGN:
				return "#Auto-Align";
			case HISTO:
			case SPEAKER:
				return "#Histogram";
			case DARK:
				return "#DarkFrame";
			case FLAT:
				return "#FlatField";
			case DEBAYER:
				return "#Debayer";
			case TIMESTAMP:
				return "#Timestamp";
			case ADC:
				return "#ADCTuning";
			default:
				return null;
			}
		}

		public boolean isButton() {
			return isButton;
		}


	}


	/**
	 * Public and empty until getAllActions first runs, so code that reads it directly before then
	 * sees no actions.
	 */
	public static final List<Action> ACTIONS = new ArrayList<>();

	/**
	 * The command decides which of filter and setting is used. filter is set only on FILTER
	 * actions and setting only on SETTINGS actions; getAllActions leaves both null otherwise.
	 */
	public Command command;
	public String filter;
	public Settings setting;
	/**
	 * Extra space in pixels above and below the action's button on the vertical toolbar.
	 */
	public int indent;


	public Action(Command command, String filter, Settings setting) {
		this.command = command;
		this.filter = filter;
		this.setting = setting;
	}


	/**
	 * A filter action takes its icon from the filter found by name and gets null when no filter
	 * matches. A settings action uses the icon of its setting.
	 */
	public ImageIcon getIcon() {
		if (command == Action.Command.FILTER) {
			Filter f = Filter.find(filter);
			return f != null ? f.getIcon() : null;
		}

		if (command == Command.SETTINGS) {
			return setting != null ? setting.getIcon() : null;
		}

		return command.getIcon();
	}


	@Override
	public String toString() {
		// A FILTER action with an empty name fails this check and falls through to the command
		// name, which is null for FILTER.
		if (isFilterAction()) {
			return Resource.getString("Action.Filter", filter);
		}

		if (isSettingsAction()) {
			// Renders as the localized settings label followed by the setting in parentheses.
			return String.format("%s (%s)", Resource.getString("TaskPane.settings"), setting.toString());
		}

		return command.getCommandName();
	}

	/**
	 * Needs both the FILTER command and a non-empty filter name; a FILTER action with a null or
	 * empty name counts as a plain action.
	 */
	public boolean isFilterAction() {
		if ((command == Command.FILTER) && StringUtil.notEmpty(filter)) {
			return true;
		}

		return false;
	}

	public boolean isSettingsAction() {
		if ((command == Command.SETTINGS) && setting != null) {
			return true;
		}

		return false;
	}


	/**
	 * The commands listed here are ignored while a capture is running, START included; everything
	 * else may run during capture.
	 */
	public boolean canRunOnCapture() {
		switch (command) {

		case START:
		case TOGGLE_ROI:
		case RESIZE_ROI:
		case BIN:
		case FILTER:
		case DEBAYER:
		case PREVIOUS_FILTER:
		case NEXT_FILTER:
			return false;

		default:
			return true;
		}
	}


	public void process(KeyEvent e) {
		final FireCapture fc = FireCapture.INSTANCE;

		// This check happens here only, so calling processCommand directly skips it.
		if (!canRunOnCapture() && Capture.getInstance().isCaptureStarted()) {
			return;
		}

		// For example, EXP_PLUS accepts KEY_PRESSED and ignores its release, while START fires
		// only on KEY_RELEASED, so one keystroke starts a capture once. KEY_TYPED events are
		// always dropped.
		if ((command.supportsAnyKey() && e.getID() != KeyEvent.KEY_PRESSED) || (!command.supportsAnyKey() && e.getID() != KeyEvent.KEY_RELEASED)) {
			return;
		}

		// Moving and resizing the ROI need the key code itself, so they get their own handlers;
		// every other command goes through processCommand.
		switch (command) {
		case MOVE_ROI:
			processMoveBy(e);
			break;
		case RESIZE_ROI:
			fc.getCamPanel().resizeROI(e);
			break;
		default:
			processCommand(e);
			break;
		}
	}


	/**
	 * Arrow keys move the ROI by the camera's offset step, and any other key does nothing. With a
	 * horizontal step of 4, Left calls moveBy(-4, 0); Up uses a negative vertical step.
	 */
	private void processMoveBy(KeyEvent ev) {

		switch (ev.getKeyCode()) {
		case KeyEvent.VK_LEFT:
			CamWorker.INSTANCE.moveBy(-CamWorker.getCam().getOffsetHStep(), 0);
			break;
		case KeyEvent.VK_RIGHT:
			CamWorker.INSTANCE.moveBy(CamWorker.getCam().getOffsetHStep(), 0);
			break;
		case KeyEvent.VK_UP:
			CamWorker.INSTANCE.moveBy(0, -CamWorker.getCam().getOffsetVStep());
			break;
		case KeyEvent.VK_DOWN:
			CamWorker.INSTANCE.moveBy(0, CamWorker.getCam().getOffsetVStep());
			break;
		}

	}


	/**
	 * The key event is read only by the single-step focuser commands, which check Shift; every
	 * other case ignores it.
	 */
	public void processCommand(KeyEvent e) {

		final FireCapture fc = FireCapture.INSTANCE;
		final CameraPanel camPanel = fc.getCamPanel();

		switch (command) {


		case START:
			camPanel.forceStartCapture();
			break;

		case STOP:
			camPanel.forceStopCapture();
			break;

		case PAUSE:
			camPanel.togglePauseCapture();
			break;

		case SNAPSHOT:
			// Does nothing unless emergency snapshots are enabled, and a capture starts afterwards
			// only when the ring buffer auto-start option is set.
			if (SystemSettings.getCurrent().useEmergencySnapshot) {
				CamWorker.INSTANCE.snapshot();

				if (SystemSettings.getCurrent().ringBufferAutoStartCapture) {
					camPanel.forceStartCapture();
				}
			}
			break;

		case DEL_CAPFILE:
			camPanel.deleteLastCaptured();
			break;

		case SET_FOLDER:
			camPanel.setCaptureDir();
			break;

		case OPEN_FOLDER:
			camPanel.openCaptureFolder();
			break;

		case RESET_CAPTURE_COUNTER:
			camPanel.resetCaptureCounter();
			break;

		case ZOOM_UP:
			fc.getLiveView().getZoomPanel().zoomUp();
			break;

		case ZOOM_DOWN:
			fc.getLiveView().getZoomPanel().zoomDown();
			break;

		case ZOOM_1:
			// ZOOM_1 to ZOOM_5 use indices 0 to 4 of the configured zoom values, so the list needs
			// at least five entries or get throws IndexOutOfBoundsException.
			fc.getLiveView().getZoomPanel().zoom(SystemSettings.getCurrent().getZoomValues().get(0));
			break;

		case ZOOM_2:
			fc.getLiveView().getZoomPanel().zoom(SystemSettings.getCurrent().getZoomValues().get(1));
			break;

		case ZOOM_3:
			fc.getLiveView().getZoomPanel().zoom(SystemSettings.getCurrent().getZoomValues().get(2));
			break;

		case ZOOM_4:
			fc.getLiveView().getZoomPanel().zoom(SystemSettings.getCurrent().getZoomValues().get(3));
			break;

		case ZOOM_5:
			fc.getLiveView().getZoomPanel().zoom(SystemSettings.getCurrent().getZoomValues().get(4));
			break;

		case FIT_SCREEN:
			fc.getLiveView().getZoomPanel().fitToScreen();
			break;

		case SCREEN_ADJUSTMENT:
			// Flips the adjustment by passing the negation of the current global flag.
			fc.getLiveView().getZoomPanel().enableScreenAdjustment(!ScreenGamma.ENABLED);
			break;

		case TOGGLE_ROI:
			camPanel.toggleROI();
			break;

		case CENTER:
			camPanel.centerROI();
			break;

		case CENTER_PLANET:
			camPanel.centerROIPlanet();
			break;

		case ENABLE_ROI_LOCATION:
			camPanel.centerROIOnCurrenLocation();
			break;

		case BIN:
			// Clicks only while the checkbox is enabled; doClick fires the checkbox's own
			// listeners just as a user click does.
			if (camPanel.getChckbxBinning().isEnabled()) {
				camPanel.getChckbxBinning().doClick();
			}
			break;

		case EXP_MINUS:
			camPanel.moveSlider(camPanel.getPanelShutter(), false);
			break;

		case EXP_PLUS:
			camPanel.moveSlider(camPanel.getPanelShutter(), true);
			break;

		case GAIN_MINUS:
			camPanel.moveSlider(camPanel.getPanelGain(), false);
			break;

		case GAIN_PLUS:
			camPanel.moveSlider(camPanel.getPanelGain(), true);
			break;

		case CUTOUT:
			camPanel.getOptionsPanel().toggleCutout();
			break;

		case ALIGN:
			camPanel.getOptionsPanel().toggleAutoAlign();
			break;

		case FILTER:
			// Passes the result of the name lookup on unchanged.
			fc.setFilter(Filter.find(filter));
			break;

		case HISTO:
			camPanel.getOptionsPanel().toggleHistogramm();
			break;

		case DARK:
			camPanel.getOptionsPanel().toggleDark();
			break;

		case FLAT:
			camPanel.getOptionsPanel().toggleFlat();
			break;

		case RETICLE:
			camPanel.getOptionsPanel().toggleReticle();
			break;

		case NIGHTMODE:
			// Sets night mode to the opposite of its current state.
			fc.setNightMode(!GuiUtil.useNightMode());
			break;

		case FOCUS:
			camPanel.getOptionsPanel().toggleFocusHelp();
			break;

		case DEBAYER:
			// The debayer toggle applies only when the camera delivers raw Bayer data.
			if (SystemSettings.getCurrent().isRawBayer) {
				camPanel.getOptionsPanel().toggleDebayer();
			}
			break;

		case FLIPX:
			camPanel.getOptionsPanel().getChckbxFlipX().doClick();
			break;

		case FLIPY:
			camPanel.getOptionsPanel().getChckbxFlipY().doClick();
			break;

		case EPHEM:
			camPanel.getOptionsPanel().toggleObjectInfo();
			break;

		case AUTORUN:
			camPanel.openAutorunTimelapse(SystemSettings.MODE.AUTORUN);
			break;
		case TIMELAPSE:
			camPanel.openAutorunTimelapse(SystemSettings.MODE.TIMELAPSE);
			break;

		case SCRIPT:
			camPanel.openAutorunTimelapse(SystemSettings.MODE.SCRIPT);
			break;

		case TIMESTAMP:
			OptionsDialog.getInstance().getChckbxTimestamp().doClick();
			break;

		case SPEAKER:
			SoundUtils.toggleSounding();
			break;

		case ADC:
			OptionsDialog.getInstance().getChckbxCalculateRGBCentres().doClick();
			break;

		case PREVIOUS_FILTER:
			fc.setFilter(Filter.getPrevious());
			break;

		case NEXT_FILTER:
			fc.setFilter(Filter.getNext());
			break;

		case INIT_HARDWARE:
			camPanel.initHardware();
			break;

		case FOCUSER_PLUS:
			// The focuser moves only while its panel is visible. The first argument follows Shift
			// for the single-step commands and is always true for the double-step ones.
			if (camPanel.getFocuserPanel().isVisible()) {
				camPanel.getFocuserPanel().move(e.isShiftDown(), true);
			}
			break;
		case FOCUSER_MINUS:
			if (camPanel.getFocuserPanel().isVisible()) {
				camPanel.getFocuserPanel().move(e.isShiftDown(), false);
			}
			break;
		case FOCUSER_PLUS_PLUS:
			if (camPanel.getFocuserPanel().isVisible()) {
				camPanel.getFocuserPanel().move(true, true);
			}
			break;
		case FOCUSER_MINUS_MINUS:
			if (camPanel.getFocuserPanel().isVisible()) {
				camPanel.getFocuserPanel().move(true, false);
			}
			break;

		case RESTART_CAM:
			String sameCam = Resource.getString("Action.restartSameCamera");
			String otherCam = Resource.getString("Action.restartDifferentCamera");
			// showOptionDialog returns the chosen option's index (0 same camera, 1 other camera, 2
			// Cancel) or -1 when the dialog is closed. Only 0 and 1 restart, and true requests a
			// different camera.
			int response = JOptionPane.showOptionDialog(GuiUtil.getRoot(), Resource.getString("Action.restartCameraInfo"), Resource.getString("Action.restartCamera"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new String[] { sameCam, otherCam, "Cancel" }, sameCam);
			if (response == 0 || response == 1) {
				FireCapture.restart(response == 1);
			}
			break;

		case REMOTE_MASK:
			OptionsDialog.getInstance().getRemoteMaskCheckBox().doClick();
			break;

		case PREPROCESSING:
			camPanel.getPreProcessingPanel().togglePreprocessingDialog();
			break;

		case SETTINGS:
			// A SETTINGS action without a setting opens the General page.
			OptionsDialog.open(setting != null ? setting : Settings.General);
			break;

		default:
			break;
		}
	}

	/**
	 * Turns off state that some commands leave on: it clears planet auto-centering, switches sound
	 * off and unticks the RGB-centres checkbox. processCommand has no case for AUTO_CENTER_PLANET,
	 * so this is the only place that command acts.
	 */
	public void release() {

		switch (command) {

		case AUTO_CENTER_PLANET:
			SystemSettings.getCurrent().autoCenterROIOnPlanet = false;
			break;
		case SPEAKER:
			// Toggles only while sound is on, so a release can never switch sound on.
			if (SoundUtils.ON) {
				SoundUtils.toggleSounding();
			}
			break;
		case ADC:
			GuiUtil.unclickIfSelected(OptionsDialog.getInstance().getChckbxCalculateRGBCentres());
			break;

		default:
			break;
		}
	}


	/**
	 * Two filter actions compare by name, so "Blue" sorts before "Red"; this needs this action's
	 * filter to be non-null. All other pairs follow command declaration order, so two SETTINGS
	 * actions compare as equal.
	 */
	@Override
	public int compareTo(Action o) {
		if (command == Command.FILTER && o.command == Command.FILTER) {
			return filter.compareTo(o.filter);
		}

		return command.compareTo(o.command);
	}


	/**
	 * Joins the constant name with the parameter, for example "FILTERRed" for the filter Red or
	 * "SETTINGSDebayer" for Settings.Debayer. A plain action gives just the name, for example
	 * "START".
	 */
	public String getPropertiesString() {
		if (isFilterAction()) {
			return command.name() + filter;
		}

		if (isSettingsAction()) {
			return command.name() + setting.name();
		}

		return command.name();
	}


	/**
	 * Returns the first action with that command. For FILTER or SETTINGS that is the first filter
	 * or settings action in the list, and null when there is none.
	 */
	public static Action getAction(Action.Command c) {
		for (Action a : Action.getAllActions()) {
			if (a.command == c) {
				return a;
			}
		}

		return null;
	}


	/**
	 * Compares names without regard to case by lowercasing both sides; the filter argument must
	 * not be null.
	 */
	public static Action getFilterAction(String filter) {
		for (Action a : Action.getAllActions()) {
			if (a.command == Command.FILTER && a.filter.toLowerCase().equals(filter.toLowerCase())) {
				return a;
			}
		}

		return null;
	}

	public static Action getSettingsAction(String s) {
		for (Action a : Action.getAllActions()) {
			// Compares the constant name exactly as given, with no case folding.
			if (a.command == Command.SETTINGS && StringUtil.equals(a.setting.name(), s)) {
				return a;
			}
		}

		return null;
	}


	/**
	 * Returns a new list, so callers may change it without touching the shared one.
	 */
	public static List<Action> getToolbarActions() {
		List<Action> toolbarActions = new ArrayList<>();
		for (Action a : Action.getAllActions()) {
			if (a.command.useForToolbar()) {
				toolbarActions.add(a);
			}
		}

		return toolbarActions;
	}

	/**
	 * Removes every action already placed on the horizontal or vertical toolbar from a fresh copy;
	 * removal matches by identity.
	 */
	public static List<Action> getUnusedToolbarActions() {
		List<Action> toolbarActions = Action.getToolbarActions();
		toolbarActions.removeAll(SystemSettings.getCurrent().getHorizontalToolbarActions());
		toolbarActions.removeAll(SystemSettings.getCurrent().getVerticalToolbarActions());

		return toolbarActions;
	}

	public static Collection<? extends Action> getDefaultVerticalToolbarActions() {

		// All seven are plain commands, which getAllActions adds, so each normally resolves; the
		// null check skips any that do not.
		List<Action.Command> commands = Arrays.asList(
				Action.Command.ALIGN,
				Action.Command.CUTOUT,
				Action.Command.FOCUS,
				Action.Command.EPHEM,
				Action.Command.SET_FOLDER,
				Action.Command.OPEN_FOLDER,
				Action.Command.DEL_CAPFILE
		);

		List<Action> actions = new ArrayList<>();
		for (Action.Command c : commands) {
			Action a = Action.getAction(c);
			if (a != null) {
				actions.add(a);
			}
		}

		return actions;
	}

	public static Collection<? extends Action> getDefaultHorizontalToolbarActions() {

		// The three tool launchers form the default horizontal toolbar, resolved the same way as
		// the vertical defaults.
		List<Action.Command> commands = Arrays.asList(
				Action.Command.AUTORUN,
				Action.Command.TIMELAPSE,
				Action.Command.SCRIPT
		);

		List<Action> actions = new ArrayList<>();
		for (Action.Command c : commands) {
			Action a = Action.getAction(c);
			if (a != null) {
				actions.add(a);
			}
		}

		return actions;
	}

	public Filter getFilter() {
		// Null both for non-filter actions and for names that match no filter.
		return isFilterAction() ? Filter.find(filter) : null;
	}

	public boolean showFilterNameInToolbar() {
		if (isFilterAction()) {
			// getFilter runs the name lookup twice here, once for the null check and once for the
			// flag.
			return getFilter() != null ? getFilter().useNameInToolbar() : false;
		}

		return false;
	}


}
