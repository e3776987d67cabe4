/*
 * Defines the catalogue of actions a user can trigger from keyboard shortcuts and toolbar buttons,
 * and sends each one to the camera panel, live view, options dialog or settings. Command lists the
 * fixed operations, each with a category, label, icon, button flag and help anchor. Action wraps a
 * Command and, for FILTER, PROFILE and SETTINGS, adds a filter name, profile name or Settings
 * value. getAllActions builds the shared ACTIONS list once, and every toolbar, shortcut and lookup
 * helper filters that list. Key events enter through process, which gates by capture state and
 * event type before routing to a helper or to processCommand, while release switches back off the
 * few commands that stay on.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.gui.magnifier.Magnifier;
import de.lanlenix.firecapture.image.Blob;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.ScreenGamma;
import de.lanlenix.firecapture.util.SoundUtils;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.Timestamp;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Two actions compare, and test equal, by their command and, for FILTER, PROFILE and SETTINGS,
 * also by their name or setting. Indent plays no part in this, so the same filter action placed at
 * two different indents counts as equal.
 */
public class Action implements Comparable<Action> {
    
    /**
     * Each constant carries a category for grouping, a display label, an icon, a flag saying
     * whether it is shown as a button, and an optional anchor string returned by getWebLink. The
     * label is null for FILTER and PROFILE, whose text comes from the wrapping Action instead.
     */
    public enum Command {
        START(Category.CAPTURE, Resource.getString("Action.StartCapture"), Images.START, true),
        STOP(Category.CAPTURE, Resource.getString("Action.StopCapture"), Images.STOP, true),
        PAUSE(Category.CAPTURE, Resource.getString("Action.PauseCapture"), Images.PAUSE, true),
        SNAPSHOT(Category.CAPTURE, Resource.getString("Action.RingbufferSnapshot"), Images.SNAPSHOT, true),
        DEL_CAPFILE(Category.CAPTURE, Resource.getString("Action.DeleteLast"), Images.DELETE_CAPTURE_SMALL, true),
        SET_FOLDER(Category.CAPTURE, Resource.getString("Action.SetFolder"), Images.NEW_FOLDER_SMALL, true), 
        OPEN_FOLDER(Category.CAPTURE, Resource.getString("Action.OpenFolder"), Images.OPEN_FOLDER_SMALL, true), 
        RESET_CAPTURE_COUNTER(Category.CAPTURE, Resource.getString("Action.ResetCaptureCounter"), Images.RESET_CAPTURE_COUNTER, true, "#CaptureCounter"),

        ZOOM_UP(Category.ZOOM, Resource.getString("Action.ZoomUp"), null),
        ZOOM_DOWN(Category.ZOOM, Resource.getString("Action.ZoomDown"), null),
        ZOOM_1(Category.ZOOM, Resource.getString("Action.Zoom1"), Images.ZOOM, true),
        ZOOM_2(Category.ZOOM, Resource.getString("Action.Zoom2"), Images.ZOOM, true),
        ZOOM_3(Category.ZOOM, Resource.getString("Action.Zoom3"), Images.ZOOM, true),
        ZOOM_4(Category.ZOOM, Resource.getString("Action.Zoom4"), Images.ZOOM, true),
        ZOOM_5(Category.ZOOM, Resource.getString("Action.Zoom5"), Images.ZOOM, true),
        FIT_SCREEN(Category.DISPLAY, Resource.getString("Action.FitScreen"), Images.FIT_SCREEN),
        SCREEN_ADJUSTMENT(Category.DISPLAY, Resource.getString("PreviewZoomPanel.screenAdjustment"), Images.ADJUST_SCREEN_WARNING, "#ScreenAdjustment"), 
        OPEN_SCREEN_ADJUSTMENT(Category.DISPLAY, Resource.getString("PreviewZoomPanel.openScreenAdjustment"), Images.ADJUST_SCREEN, "#ScreenAdjustment"),
        SCROLL_PREVIEW(Category.DISPLAY, "Scroll preview", Images.SCROLL_PREVIEW),

        TOGGLE_ROI(Category.ROI, Resource.getString("Action.ToggleROI"), Images.TOGGLE_ROI, true, "#ROI_Size5"),
        MOVE_ROI(Category.ROI, Resource.getString("Action.MoveROI"), Images.MOVE_ROI),
        MOVE_COFG(Category.ROI, Resource.getString("Action.MoveCOFG"), Images.MOVE_ROI),
        CENTER(Category.ROI, Resource.getString("Action.Center"), Images.CENTER, true, "#ROI_Position2"),
        CENTER_PLANET(Category.ROI, Resource.getString("Action.CenterPlanet"), Images.CENTER_PLANET, true, "#ROI_Position3"),
        AUTO_CENTER_PLANET(Category.ROI, Resource.getString("Action.AutoCenterPlanet"), Images.AUTO_CENTER_PLANET, "#ROI_Position4"),
        AUTO_LOCK_PLANET(Category.ROI, Resource.getString("Action.LockPlanetInROI"), Images.AUTO_LOCK_PLANET, "#ROI_Position5"),
        ENABLE_ROI_LOCATION(Category.ROI, Resource.getString("Action.EnableROILocation"), Images.ENABLE_ROI_LOCATION, true, "#ROI_Position"),        
        RESIZE_ROI(Category.ROI, Resource.getString("Action.ResizeROI"), Images.CENTER, "#ROI_Size"), 
        BIN(Category.IMAGE, Resource.getString("Action.Binning"), null),
        EXP_MINUS(Category.CONTROL, Resource.getString("Action.ExposureUp"), Images.EXP_DOWN),
        EXP_PLUS(Category.CONTROL, Resource.getString("Action.ExposureDown"), Images.EXP_UP),
        GAIN_MINUS(Category.CONTROL, Resource.getString("Action.GainDown"), Images.GAIN_DOWN),
        GAIN_PLUS(Category.CONTROL, Resource.getString("Action.GainUp"), Images.GAIN_UP),
        CUTOUT(Category.IMAGE, Resource.getString("Action.CutOut"), Images.CUT, "#CutOut"), 
        RESIZE_CUTOUT(Category.IMAGE, Resource.getString("Action.ResizeCutOut"), Images.CUT_RESIZE, "#CutOut"), 

        ALIGN(Category.IMAGE, Resource.getString("Action.AutoAlign"), Images.ALIGN, "#Auto-Align"),
        AUTOGUIDE(Category.IMAGE, Resource.getString("Action.Autoguide"), Images.AUTOGUIDE),

        FILTER(Category.FILTER, null, null, true),
        PROFILE(Category.PROFILE, null, null, true),

        HISTO(Category.DISPLAY, Resource.getString("Action.Histogram"), Images.HISTOGRAM, "#Histogram"),
        DARK(Category.IMAGE, Resource.getString("Action.Darkframe"), Images.DARK, "#DarkFrame"),
        FLAT(Category.IMAGE, Resource.getString("Action.Flatfield"), Images.FLAT, "#FlatField"),
        RETICLE(Category.IMAGE, Resource.getString("Action.Reticle"), Images.RETICLE),        
        NIGHTMODE(Category.OPTIONS, Resource.getString("OptionsDialog.nightMode"), Images.NIGHTMODE),
        FOCUS(Category.OPTIONS, Resource.getString("Action.FocusHelp"), Images.FOCUS_HELP),
        DEBAYER(Category.OPTIONS, Resource.getString("Action.Debayer"), Images.DEBAYER, "#Debayer"),

        FLIPX(Category.OPTIONS, Resource.getString("Action.FlipX"), Images.FLIPX),
        FLIPY(Category.OPTIONS, Resource.getString("Action.FlipY"), Images.FLIPY),
        
        INVERT(Category.OPTIONS, Resource.getString("Action.Invert"), Images.INVERT),
        EPHEM(Category.DISPLAY, Resource.getString("Action.Ephems"), Images.EPHEMS),
        
        AUTORUN(Category.TOOLS, Resource.getString("CameraPanel.startAutorun"), Images.AUTORUN, true),
        TIMELAPSE(Category.TOOLS, Resource.getString("CameraPanel.startTimelapse"), Images.TIMELAPSE, true),
        SCRIPT(Category.TOOLS, Resource.getString("CameraPanel.startScript"), Images.SCRIPT, true),
        TIMESTAMP(Category.IMAGE, Resource.getString("OptionsDialog.printTimestamp"), Images.TIMESTAMP, "#Timestamp"),
        SPEAKER(Category.OPTIONS, Resource.getString("Action.Speaker"), Images.SPEAKER, "#Histogram"),
        ADC(Category.OPTIONS, Resource.getString("Action.ADC"), Images.COLORCHANNELS, "#ADCTuning"),
        PREVIOUS_FILTER(Category.FILTER, Resource.getString("Action.FilterPrev"), Images.FOCUS_LEFT),
        NEXT_FILTER(Category.FILTER, Resource.getString("Action.FilterNext"), Images.FOCUS_RIGHT),
        
        INIT_HARDWARE(Category.OPTIONS, Resource.getString("Action.InitHardware"), Images.PLUG, true),

        FOCUSER_PLUS(Category.FOCUSER, "Focuser+", Images.GAIN_UP),
        FOCUSER_MINUS(Category.FOCUSER, "Focuser-", Images.GAIN_DOWN),
        FOCUSER_PLUS_PLUS(Category.FOCUSER, "Focuser++", Images.GAIN_UP),
        FOCUSER_MINUS_MINUS(Category.FOCUSER, "Focuser--", Images.GAIN_DOWN),

        RESTART_CAM(Category.OPTIONS, Resource.getString("Action.restartCamera"), Images.RESTART, true),

        REMOTE_MASK(Category.DISPLAY, Resource.getString("Action.remoteMask"), Images.REMOTE_MASK),        
        PREPROCESSING(Category.TOOLS, Resource.getString("Settings.PreProcessing"), Images.PROCESSING),

        SETTINGS(Category.SETTINGS, Resource.getString("SettingsPanel.settings"), Images.SETTINGS, true),
        SAVE_SETTINGS_NOW(Category.SETTINGS, Resource.getString("Action.saveConfigurationNow"), Images.SAVE),

        TOGGLE_CAPTURE_DETAILS_BG(Category.DISPLAY, Resource.getString("Action.ToggleCaptureDetailsBG"), null),
        TOGGLE_MAGNIFIER(Category.ZOOM, Resource.getString("Action.ToggleMagnifierWindow"), Images.MAGNIFIER),

        ;        
        final Category category;
        ImageIcon icon;
        String commandName;
        /**
         * The default of false is always overwritten, because every constructor ends in the
         * five-argument one, which assigns isButton.
         */
        boolean isButton = false;
        String webLink;

        /**
         * The three shorter constructors delegate to the five-argument one. They default the
         * button flag to false and the web anchor to null when those are not given.
         */
        private Command(Category category, String name, ImageIcon icon, String webLink) {
            this(category, name, icon, false, webLink);
        }

        private Command(Category category, String name, ImageIcon icon) {
            this(category, name, icon, false, null);
        }

        private Command(Category category, String name, ImageIcon icon, boolean button) {
            this(category, name, icon, button, null);
        }
        
        private Command(Category category, String name, ImageIcon icon, boolean button, String webLink) {
            this.category = category;
            this.commandName = name;
            this.icon = icon;
            this.isButton = button;
            this.webLink = webLink;
        }
        
        public String getWebLink() {
            return webLink;
        }
        
        /**
         * Commands listed here act on KEY_PRESSED, so holding the key repeats them as AWT delivers
         * repeated press events. All other commands act only on KEY_RELEASED, so they fire once
         * per keystroke; process applies this split.
         */
        public boolean supportsAnyKey() {
            switch (this) {
            case ZOOM_UP:
            case ZOOM_DOWN:
            case SCROLL_PREVIEW:
            case MOVE_ROI:
            case MOVE_COFG:
            case EXP_MINUS:
            case EXP_PLUS:
            case GAIN_MINUS:
            case GAIN_PLUS:
            case RESIZE_CUTOUT:
            
            case FOCUSER_PLUS:
            case FOCUSER_MINUS:
            case FOCUSER_PLUS_PLUS:
            case FOCUSER_MINUS_MINUS:
                return true;
            default: return false;
            }
        }
        
        /**
         * True for SCROLL_PREVIEW, MOVE_ROI, MOVE_COFG and RESIZE_ROI. The first three switch on
         * the arrow key codes in processScrollPreview, processMoveBy and processMoveCofgBy, and
         * RESIZE_ROI hands the whole key event to the camera panel.
         */
        public boolean needsCursorKey() {
            switch (this) {
            case SCROLL_PREVIEW:
            case MOVE_ROI:
            case MOVE_COFG:
            case RESIZE_ROI:
                return true;
            default: return false;
            }
        }

        /**
         * RESET_CAPTURE_COUNTER gets a freshly rendered icon on every call, built from the current
         * memorized counter, so the button shows the live count. Every other command returns the
         * icon given to its constructor.
         */
        public ImageIcon getIcon() {
            return this == RESET_CAPTURE_COUNTER ? getCaptureCounterIcon() : icon;
        }
        
        private ImageIcon getCaptureCounterIcon() {
            // Concatenating with an empty string turns the counter into decimal text, so 42
            // becomes "42", which Timestamp renders to an image. When no image comes back, the
            // icon is null.
            BufferedImage img = Timestamp.convertToImage(""+Capture.getInstance().memorizedCaptureCounter);
            return img == null ? null : new ImageIcon(img);
        }
        
        /**
         * Maps five commands to the Settings page linked to them. Every other command returns
         * null.
         */
        public Settings getSetting() {
            switch (this) {
            case SNAPSHOT: return Settings.Ringbuffer;
            case SET_FOLDER: return Settings.Settings;
            case ALIGN: return Settings.AutoAlign;
            case AUTOGUIDE: return Settings.Autoguiding;
            case HISTO: return Settings.Histogram;
            default: return null;
            }
        }
        
        public Category getCategory() {
            return category;
        }
        
        /**
         * Only the five fixed zoom presets count here. ZOOM_UP and ZOOM_DOWN step the zoom
         * relative to its current value and are not included.
         */
        public boolean isZoom() {
            switch (this) {
            case ZOOM_1:
            case ZOOM_2:
            case ZOOM_3:
            case ZOOM_4:
            case ZOOM_5:
                return true;
            default: return false;
            }
        }
        
        /**
         * The listed commands are kept off the toolbar, mostly the key-driven ones. The switch has
         * no default branch, so every other command falls through to true, including FILTER,
         * PROFILE and SETTINGS.
         */
        public boolean useForToolbar() {
            switch (this) {
            case ZOOM_UP:
            case ZOOM_DOWN:
            case FIT_SCREEN:
            case SCREEN_ADJUSTMENT:
            case OPEN_SCREEN_ADJUSTMENT:
            case SCROLL_PREVIEW:
            case MOVE_ROI:
            case MOVE_COFG:
            case RESIZE_ROI:
            case BIN:
            case EXP_MINUS:
            case EXP_PLUS:
            case GAIN_MINUS:
            case GAIN_PLUS:
            case RESIZE_CUTOUT:
            case NIGHTMODE:
            case PREVIOUS_FILTER:
            case NEXT_FILTER:            
            case FOCUSER_PLUS:
            case FOCUSER_MINUS:
            case FOCUSER_PLUS_PLUS:
            case FOCUSER_MINUS_MINUS:            
            case PREPROCESSING:
            case SAVE_SETTINGS_NOW:
            case TOGGLE_CAPTURE_DETAILS_BG:
                return false;
            }
            return true;
        }
        
        /**
         * Only MOVE_ROI and RESIZE_ROI are left out of the shortcut list. Every other command,
         * including the parameterised ones, is offered there.
         */
        public boolean useForShortcut() {
            switch (this) {
            case MOVE_ROI:
            case RESIZE_ROI:
                return false;
            }
            return true;
        }
        
        public String getCommandName() {
            return commandName;
        }
        
        /**
         * CUTOUT is the only command with a tooltip. Every other command returns null.
         */
        public String getTooltip() {
            switch (this) {
            case CUTOUT: return Resource.getString("SkipDialog.cutoutInfo");
            }
            return null;
        }
        
        public boolean isButton() {
            return isButton;
        }
    }
    
    public enum Category {
        CAPTURE,
        IMAGE,
        ROI,
        ZOOM,
        DISPLAY,
        OPTIONS,
        CONTROL,
        TOOLS,
        FILTER,
        PROFILE,
        FOCUSER,
        SETTINGS;

        /**
         * Scans getAllActions on each call, so the first call also triggers the one-time build of
         * ACTIONS. The result is a new list in catalogue order.
         */
        public Collection<Action> getActions() {
            List<Action> actions = new ArrayList<>();
            for (Action a : getAllActions()) {
                if (a.command.getCategory() == this) {
                    actions.add(a);
                }
            }
            return actions;
        }
        
        /**
         * ZOOM, TOOLS and FILTER have no case of their own, so they fall through to the enum's
         * default text, the constant name.
         */
        public String toString() {
            switch (this) {
            case CAPTURE: return Resource.getString("TaskPane.capture");
            case IMAGE: return Resource.getString("TaskPane.image");
            case ROI: return Resource.getString("CameraPanel.roi");
            case DISPLAY: return Resource.getString("Settings.Display");
            case OPTIONS: return Resource.getString("TaskPane.options");
            case CONTROL: return Resource.getString("TaskPane.control");
            case PROFILE: return Resource.getString("TaskPane.profile");
            case FOCUSER: return Resource.getString("TaskPane.focuser");
            case SETTINGS: return Resource.getString("TaskPane.settings");
            }
            return super.toString();
        };
    }
    
    /**
     * Shared catalogue of actions, filled on first access by getAllActions and empty until then.
     * Every lookup in this class scans it.
     */
    public static final List<Action> ACTIONS = new ArrayList<>();
    
    /**
     * Separator placed before the indent in getPropertiesString.
     */
    static String SEP = ";";
    
    public Command command;
    public String filterName;
    public String profileName;
    public Filter filter;
    public Settings setting;
    /**
     * Read here only by getPropertiesString, which appends the indent only when it is above zero.
     */
    public int indent;

    
    /**
     * When a filter name is given, the filter object is resolved once here. getFilter looks the
     * filter up again by name on every call, so dispatch and icons follow the current filter list
     * rather than this stored reference.
     */
    public Action(Command command, String filterName, String profileName, Settings setting) {
        this.command = command;
        this.filterName = filterName;
        this.profileName = profileName;
        if (filterName != null) {
            this.filter = Filter.find(filterName);
        }
        this.setting = setting;
    }

    /**
     * Order of the catalogue: plain commands in declaration order, then one action per available
     * filter name, one per capture profile and one per Settings constant. The build runs only
     * while the list is empty, so later calls return the same list built from the filters and
     * profiles present at the first call.
     */
    public static List<Action> getAllActions() {
        if (ACTIONS.isEmpty()) {
            for (Command c : Command.values()) {
                // A bare FILTER, PROFILE or SETTINGS action would carry no name or setting. These
                // three are therefore added by the loops below, once per filter, profile and
                // Settings value.
                if (c == Command.FILTER || c == Command.PROFILE || c == Command.SETTINGS) continue;
                ACTIONS.add(new Action(c, null, null, null));
            }
            for (String filter : Filter.getAvailableFilterNames()) {
                ACTIONS.add(new Action(Command.FILTER, filter, null, null));
            }
            for (CaptureProfile profile : SystemSettings.getCurrent().getCaptureProfiles()) {
                ACTIONS.add(new Action(Command.PROFILE, null, profile.getName(), null));
            }
            for (Settings setting : Settings.values()) {
                ACTIONS.add(new Action(Command.SETTINGS, null, null, setting));
            }            
        }
        return ACTIONS;
    }
    
    /**
     * Returns a new list on each call, so callers may change it; getUnusedToolbarActions removes
     * entries from it.
     */
    public static List<Action> getToolbarActions() {
        List<Action> list = new ArrayList<>();
        for (Action a : getAllActions()) {
            if (a.command.useForToolbar()) {
                list.add(a);
            }
        }
        return list;
    }
    
    public static List<Action> getShortcutActions() {
        List<Action> list = new ArrayList<>();
        for (Action a : getAllActions()) {
            if (a.command.useForShortcut()) {
                list.add(a);
            }
        }
        return list;
    }
    
    /**
     * removeAll relies on Action.equals, that is compareTo returning 0. A configured toolbar entry
     * therefore removes the matching catalogue entry even when it is a different instance or
     * carries an indent.
     */
    public static List<Action> getUnusedToolbarActions() {
        List<Action> list = getToolbarActions();
        list.removeAll(SystemSettings.getCurrent().getHorizontalToolbarActions());
        list.removeAll(SystemSettings.getCurrent().getVerticalToolbarActions());
        return list;
    }
    
    /**
     * Returns the first catalogue action with this command, or null when there is none. For
     * FILTER, PROFILE and SETTINGS that is only the first of many, which is why the name-based
     * lookups below exist.
     */
    public static Action getAction(Command command) {
        for (Action a : getAllActions()) {
            if (a.command == command) {
                return a;
            }
        }
        return null;
    }
    
    /**
     * Matching ignores case, so "red" finds the filter action named "Red". The argument must be
     * non-null, since it is lowercased directly.
     */
    public static Action getFilterAction(String filterName) {
        for (Action a : getAllActions()) {
            if (a.command == Command.FILTER && a.filterName.toLowerCase().equals(filterName.toLowerCase())) {
                return a;
            }
        }
        return null;
    }    
    
    /**
     * Same case-insensitive rule as the filter lookup, applied to profile actions. The profile
     * name argument must be non-null.
     */
    public static Action getProfileAction(String profileName) {
        for (Action a : getAllActions()) {
            if (a.command == Command.PROFILE && a.profileName.toLowerCase().equals(profileName.toLowerCase())) {
                return a;
            }
        }
        return null;
    }

    /**
     * Matches the Settings constant name through StringUtil.equals, for example "General" against
     * Settings.General.
     */
    public static Action getSettingsAction(String action) {
        for (Action a : getAllActions()) {
            if (a.command == Command.SETTINGS && StringUtil.equals(a.setting.name(), action)) {
                return a;
            }
        }
        return null;
    }
    
    /**
     * For the three parameterised commands the icon comes from the live filter, profile or
     * setting. It is null when that filter or profile no longer exists.
     */
    public ImageIcon getIcon() {
        if (command == Command.FILTER) {
            Filter f = getFilter();
            return f != null ? f.getIcon() : null;
        } else if (command == Command.PROFILE) {
            CaptureProfile profile = getProfile();
            return profile != null ? profile.getIcon() : null;
        } else if (command == Command.SETTINGS) {
            return setting != null ? setting.getIcon() : null;
        }
        return command.getIcon();
    }
    
    /**
     * Parameterised actions show their filter name, profile name or setting text. Everything else
     * shows the command label.
     */
    public String toString() {
        if (isFilterAction()) {
            return filterName;
        } else if (isProfileAction()) {
            return profileName;
        }  else if (isSettingsAction()) {
            return setting.toString();
        }
        return command.getCommandName();
    }

    /**
     * True only for a FILTER action whose name passes StringUtil.notEmpty. The profile and
     * settings checks below follow the same pattern.
     */
    public boolean isFilterAction() {
        return command == Command.FILTER && StringUtil.notEmpty(filterName);
    }    

    public boolean isProfileAction() {
        return command == Command.PROFILE && StringUtil.notEmpty(profileName);
    }

    public boolean isSettingsAction() {
        return command == Command.SETTINGS && setting != null;
    }
    
    /**
     * Commands listed here return false, and process ignores them while a capture is running. They
     * cover starting a capture, ROI toggle and resize, binning, cutout resize, debayering, and
     * filter and profile changes.
     */
    public boolean canRunOnCapture() {
        switch (command) {
        case START: 
        case TOGGLE_ROI:
        case RESIZE_ROI:
        case BIN:
        case RESIZE_CUTOUT:
        case FILTER:
        case PROFILE:
        case DEBAYER:
        case PREVIOUS_FILTER:
        case NEXT_FILTER:
            return false;
            default: return true;
        }
    }
    
    /**
     * Checks run in a fixed order: first the capture gate, then the event-type filter, then
     * routing. The key-driven commands go to their own helpers, and everything else goes to
     * processCommand.
     */
    public void process(final KeyEvent e) {
        final FireCapture fc = FireCapture.INSTANCE;
        if (!canRunOnCapture() && Capture.getInstance().isCaptureStarted()) {
            return;
        }
        // For example, EXP_PLUS supports any key, so it reacts to every KEY_PRESSED while held.
        // START does not, so only its KEY_RELEASED triggers it, once.
        if ((command.supportsAnyKey() && e.getID() != KeyEvent.KEY_PRESSED) || (!command.supportsAnyKey() && e.getID() != KeyEvent.KEY_RELEASED)) {
            return;
        }
        switch (command) {
        case SCROLL_PREVIEW:
            processScrollPreview(e);
            break;
        case MOVE_ROI:
            processMoveBy(e);
            break;
        case MOVE_COFG:
            processMoveCofgBy(e);
            break;        
        case RESIZE_ROI:
            fc.getCamPanel().resizeROI(e);
            break;
        case RESIZE_CUTOUT:
            processResizeCutout(e);
            break;
        default: 
            // Passes the Ctrl state, which only OPEN_FOLDER reads, to switch to the settings
            // folder.
            processCommand(e, e.isControlDown());
        }
    }
    
    /**
     * Moves the ROI by the camera's vertical or horizontal offset step per key event. Keys other
     * than the four arrows are ignored.
     */
    private void processMoveBy(KeyEvent ev) {
        switch (ev.getKeyCode()) {
        case KeyEvent.VK_UP: CamWorker.INSTANCE.moveBy(0, -CamWorker.getCam().getOffsetVStep()); break;
        case KeyEvent.VK_DOWN: CamWorker.INSTANCE.moveBy(0, CamWorker.getCam().getOffsetVStep()); break;
        case KeyEvent.VK_LEFT: CamWorker.INSTANCE.moveBy(-CamWorker.getCam().getOffsetHStep(), 0); break;
        case KeyEvent.VK_RIGHT: CamWorker.INSTANCE.moveBy(CamWorker.getCam().getOffsetHStep(), 0); break;
        }
    }
    
    /**
     * Shifts the current centre-of-gravity blob by 1 along the arrow's axis. Nothing happens when
     * no blob is set.
     */
    private void processMoveCofgBy(KeyEvent ev) {
        Blob b = SystemSettings.getCurrent().currentCOG;
        if (b == null) return;
        switch (ev.getKeyCode()) {
        case KeyEvent.VK_UP: b.moveBy(0, -1); break;
        case KeyEvent.VK_DOWN: b.moveBy(0, 1); break;
        case KeyEvent.VK_LEFT: b.moveBy(-1, 0); break;
        case KeyEvent.VK_RIGHT: b.moveBy(1, 0); break;
        }
    }
    
    /**
     * The up arrow calls scrollDown and the down arrow calls scrollUp. Left and right map
     * directly.
     */
    private void processScrollPreview(KeyEvent ev) {
        FireCapture fc = FireCapture.INSTANCE;
        switch (ev.getKeyCode()) {
        case KeyEvent.VK_UP: fc.getLiveView().scrollDown(); break;
        case KeyEvent.VK_DOWN: fc.getLiveView().scrollUp(); break;
        case KeyEvent.VK_LEFT: fc.getLiveView().scrollLeft(); break;
        case KeyEvent.VK_RIGHT: fc.getLiveView().scrollRight(); break;
        }
    }
    
    /**
     * Reacts only to Page Up and Page Down. The box is changed in place, stored back on the
     * current profile, and then the RAM buffer is reinitialised after the size change.
     */
    private void processResizeCutout(KeyEvent ev) {
        FireCapture fc = FireCapture.INSTANCE;
        switch (ev.getKeyCode()) {
        case KeyEvent.VK_PAGE_UP:
        case KeyEvent.VK_PAGE_DOWN:
            Rectangle box = SystemSettings.getCurrent().getCutoutBox();
            if (box != null) {
                // keep aspect ratio
                int wStep = SystemSettings.getCurrent().cutoutStepSize;
                // The height step follows the box's aspect ratio and is truncated to int. For a
                // 300x200 box with step 30, hStep is 200/300*30 = 20, so Page Up gives 330x220.
                // For a 100x33 box with step 10, hStep is 3.3, truncated to 3.
                int hStep = (int)((float)box.height/(float)box.width*wStep);
                box.width += ev.getKeyCode() == KeyEvent.VK_PAGE_UP ? wStep : -wStep;
                box.height += ev.getKeyCode() == KeyEvent.VK_PAGE_UP ? hStep : -hStep;
                SystemSettings.getCurrent().getCurrentProfile().setCutoutBox(box);
                fc.getCamPanel().initRAMBuffer();
            }
            break;
        }
    }
    
    /**
     * Process received command
     */
    public void processCommand(KeyEvent e, boolean ctrlDown) {
        // Does nothing until the main window and its camera panel exist. The event may be null
        // when this is called without a key; only the two focuser branches that read it check for
        // that.
        if (FireCapture.INSTANCE != null && FireCapture.INSTANCE.getCamPanel() != null) {
            FireCapture fc = FireCapture.INSTANCE;
            CameraPanel camPanel = fc.getCamPanel();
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
                // The snapshot is taken only when the emergency snapshot option is on. If
                // auto-start is also set, a capture starts right away, after passing a null limit
                // to the panel.
                if (SystemSettings.getCurrent().useEmergencySnapshot) {
                    CamWorker.INSTANCE.snapshot();
                    if (SystemSettings.getCurrent().ringBufferAutoStartCapture) {
                        camPanel.setLimit(null);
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
                // access settings folder on ctrl
                if (ctrlDown) {
                    camPanel.openSettingsFolder();
                }
                else {
                    camPanel.openCaptureFolder();
                }
                break;
            case RESET_CAPTURE_COUNTER:
                camPanel.resetCaptureCounter();
                break;
            case ZOOM_UP:
                fc.getLiveView().getZoomPanel().zoomUp(1);
                break;
            case ZOOM_DOWN:
                fc.getLiveView().getZoomPanel().zoomDown(1);
                break;
            case ZOOM_1:
                // ZOOM_1 to ZOOM_5 read indices 0 to 4 of the configured zoom values, so ZOOM_3
                // uses get(2).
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
                // Passes the opposite of the global ScreenGamma.ENABLED flag, which makes this a
                // toggle.
                fc.getLiveView().getZoomPanel().enableScreenAdjustment(!ScreenGamma.ENABLED);
                break;
            case OPEN_SCREEN_ADJUSTMENT:
                fc.getLiveView().getZoomPanel().toggleScreenAdjustmentDialog();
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
                // The binning checkbox is clicked only while it is enabled, so the shortcut cannot
                // change binning when the control itself is disabled.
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
            // The filter is resolved by name at dispatch time. A toolbar may still hold an action
            // whose filter has since disappeared, and that case shows the message instead.
            case FILTER:
                Filter filter = getFilter();
                if (filter == null) {
                    GuiUtil.showInformation("Filter not available anymore. Please right-click to remove filter from toolbar");
                    break;
                }
                fc.setFilter(filter);
                break;
            case PROFILE:
                // Same rule as FILTER: a profile removed since the toolbar was configured gives
                // null here and a message instead.
                CaptureProfile profile = getProfile();
                if (profile == null) {
                    GuiUtil.showInformation("Profile not available anymore. Please right-click to remove profile from toolbar");
                    break;
                }
                camPanel.setProfile(profile);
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
                fc.setNightMode(!GuiUtil.useNightMode());
                break;
            case FOCUS:
                camPanel.getOptionsPanel().toggleFocusHelp();
                break;
            case DEBAYER:
                // Debayering is toggled only when the current source is marked as raw Bayer.
                // Otherwise the key does nothing.
                if (SystemSettings.getCurrent().isRawBayer) {
                    camPanel.getOptionsPanel().toggleDebayer();
                }
                break;
            case FLIPX:
                // doClick fires the checkbox's own listeners as a real mouse click would, so the
                // box and the state it controls change together.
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
                // The Shift state of the event is passed as the first argument to move, so these
                // two need a non-null event. The double-step variants below pass true there
                // unconditionally.
                if (camPanel.getFocuserPanel().isVisible() && e != null) {
                    camPanel.getFocuserPanel().move(e.isShiftDown(), true);
                }
                break;
            case FOCUSER_MINUS:
                if (camPanel.getFocuserPanel().isVisible() && e != null) {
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
                // showOptionDialog returns the index of the chosen option: 0 for same camera, 1
                // for other camera, 2 for Cancel, or -1 when the dialog is closed.
                int response = JOptionPane.showOptionDialog(GuiUtil.getRoot(), Resource.getString("Action.restartCameraInfo"), Resource.getString("Action.restartCamera"),
                        JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[] { sameCam, otherCam, "Cancel" }, sameCam);
                // OK_OPTION is 0 and NO_OPTION is 1, so only the first two buttons restart. The
                // argument is true when a different camera was chosen.
                if (response == JOptionPane.OK_OPTION || response == JOptionPane.NO_OPTION) {
                    FireCapture.restart(response == JOptionPane.NO_OPTION);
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
            case SAVE_SETTINGS_NOW:
                // The filter values are stored first, before the settings are saved.
                camPanel.storeFilterValues();
                fc.saveSettings();
                break;
            case TOGGLE_CAPTURE_DETAILS_BG:
                // Flips the flag in the settings, then has the live view update its
                // capture-details background.
                SystemSettings.getCurrent().showCaptureDetailsBG = !SystemSettings.getCurrent().showCaptureDetailsBG;
                fc.getLiveView().updateCaptueDetailsBG();
                break;
            case TOGGLE_MAGNIFIER:
                Magnifier.toggle();
                break;
            
            }
        }
    }

    /**
     * Builds the default vertical toolbar by looking up each listed command in the catalogue,
     * keeping the listed order and skipping any lookup that returns null.
     */
    public static Collection<? extends Action> getDefaultVerticalToolbarActions() {
        List<Command> defaultCommands = Arrays.asList(
                Command.ALIGN,
                Command.CUTOUT,
                Command.FOCUS,
                Command.EPHEM,
                Command.SET_FOLDER,
                Command.OPEN_FOLDER,
                Command.DEL_CAPFILE
            );
        List<Action> actions = new ArrayList<>();
        for (Command c : defaultCommands) {
            Action a = getAction(c);
            if (a != null) {
                actions.add(a);
            }
        }
        return actions;
    }

    /**
     * Same lookup pattern for the horizontal toolbar, with the autorun, timelapse and script
     * launchers.
     */
    public static Collection<? extends Action> getDefaultHorizontalToolbarActions() {
        List<Command> defaultCommands = Arrays.asList(
                Command.AUTORUN,
                Command.TIMELAPSE,
                Command.SCRIPT
            );
        List<Action> actions = new ArrayList<>();
        for (Command c : defaultCommands) {
            Action a = getAction(c);
            if (a != null) {
                actions.add(a);
            }
        }
        return actions;
    }

    /**
     * The command name is followed directly, with no separator, by the filter, profile or setting
     * name, then by SEP and the indent when it is positive. For example, filter "Red" at indent 2
     * gives "FILTERRed;2", and ZOOM_1 at indent 0 gives "ZOOM_1".
     */
    public String getPropertiesString() {
        String s = command.name();
        if (isFilterAction()) {
            s += filterName;
        }
        else if (isProfileAction()) {
            s += profileName;
        }
        else if (isSettingsAction()) {
            s += setting.name();
        }
        if (indent > 0) {
            s += SEP + indent;
        }
        return s;
    }
    
    /**
     * Two actions of the same parameterised command are ordered by case-sensitive name, or by
     * Settings declaration order. Any other pair is ordered by Command declaration order. So "Red"
     * and "red" filter actions differ here, although getFilterAction treats them as the same.
     */
    @Override
    public int compareTo(Action o) {
        if (command == Command.FILTER && o.command == Command.FILTER) {
            return filterName.compareTo(o.filterName);
        }
        if (command == Command.PROFILE && o.command == Command.PROFILE) {
            return profileName.compareTo(o.profileName);
        }
        if (command == Command.SETTINGS && o.command == Command.SETTINGS) {
            return setting.compareTo(o.setting);
        }
        return command.compareTo(o.command);
    }
    /**
     * Cancel performed action
     */
    public void release() {
        switch (command) {
        case AUTO_CENTER_PLANET:
            SystemSettings.getCurrent().autoCenterROIOnPlanet = false;
            break;
        case AUTO_LOCK_PLANET:
            SystemSettings.getCurrent().autoLockROIOnPlanet = false;
            break;
        case SPEAKER:
            if (SoundUtils.ON) SoundUtils.toggleSounding();
            break;
        case ADC:
            GuiUtil.unclickIfSelected(OptionsDialog.getInstance().getChckbxCalculateRGBCentres());
            break;
        case TOGGLE_MAGNIFIER:
            if (Magnifier.INSTANCE != null) {
                Magnifier.INSTANCE.stop();
            }
            break;
        }
    }

    /**
     * Finds the first current profile whose name matches exactly, with case counting. Non-profile
     * actions and unmatched names give null.
     */
    private CaptureProfile getProfile() {
        return isProfileAction() ? 
            SystemSettings.getCurrent().getCaptureProfiles().stream().filter(p -> p.getName().equals(profileName)).findFirst().orElse(null) : null;
    }

    private Filter getFilter() {
        return isFilterAction() ? Filter.find(filterName) : null;
    }
    
    /**
     * True only for a filter action whose filter still exists and asks for its name to be shown.
     */
    public boolean showFilterNameInToolbar() {
        if (isFilterAction()) {
            return getFilter() != null ? getFilter().useNameInToolbar() : false;
        }
        return false;
    }
    
    /**
     * Any object that is not an Action falls back to Object.equals, which is false for it. Actions
     * are equal whenever compareTo returns 0.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Action ? compareTo((Action) obj) == 0 : super.equals(obj);
    }
}
