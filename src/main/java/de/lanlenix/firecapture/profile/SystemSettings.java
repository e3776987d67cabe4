/*
 * Holds the application-wide settings as one lazily created instance. getCurrent builds it and
 * loads FireCapture.ini from the working directory into a Properties object. It then copies each
 * key into a field, falling back to a default, and runs a fixed series of init steps that rebuild
 * filters, capture profiles, toolbars, zoom values and other lists from their comma-separated
 * string forms. save first saves every capture profile, then writes the fields back as key=value
 * lines in UTF-8, in forms the init steps can parse again. Between load and save the instance is
 * shared state: init takes camera facts, and several setters rebuild the image processor or update
 * static flags of other classes.
 */
package de.lanlenix.firecapture.profile;

import de.lanlenix.firecam.BaslerCam;
import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.autoguider.AutoguiderHelper;
import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.capture.AVIDataConverter;
import de.lanlenix.firecapture.capture.BMPDataConverter;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.FITSCubesDataConverter;
import de.lanlenix.firecapture.capture.FITSDataConverter;
import de.lanlenix.firecapture.capture.IDataConverter;
import de.lanlenix.firecapture.capture.JPGDataConverter;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.capture.PNGDataConverter;
import de.lanlenix.firecapture.capture.SERDataConverter;
import de.lanlenix.firecapture.capture.SERDataConverterGZIP;
import de.lanlenix.firecapture.capture.TIFDataConverter;
import de.lanlenix.firecapture.capture.TIFFDataConverter;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.common.ADCMode;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.DisplayProperties;
import de.lanlenix.firecapture.common.FileProperties;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.HistoMode;
import de.lanlenix.firecapture.common.LogfileProperties;
import de.lanlenix.firecapture.common.PreviewRate;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.common.Shortcut;
import de.lanlenix.firecapture.filterwheel.FilterWheel;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.focuser.FocuserHelper;
import de.lanlenix.firecapture.focuser.IFocuser;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.autorun.AutorunUI;
import de.lanlenix.firecapture.gui.widgets.PaneSetting;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.hpc.HPC;
import de.lanlenix.firecapture.image.Blob;
import de.lanlenix.firecapture.image.ImageProcessor;
import de.lanlenix.firecapture.image.ImageProcessorColor;
import de.lanlenix.firecapture.image.ImageProcessorMono16;
import de.lanlenix.firecapture.image.ImageProcessorMono8;
import de.lanlenix.firecapture.image.ImageProcessorRaw;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.preprocessing.IFilter.AlignmentMethod;
import de.lanlenix.firecapture.preprocessing.IFocusHelper;
import de.lanlenix.firecapture.rotator.IRotator;
import de.lanlenix.firecapture.util.AutoCaptureTimer;
import de.lanlenix.firecapture.util.CollectionHelper;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.Ephemerides;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ScreenGamma;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class SystemSettings {

	/**
	 * Upper bound on customLimits, enforced both when parsing the stored list and in
	 * rememberUserLimit, so the list never grows past 50 entries.
	 */
	private static final int MAX_CUSTOM_LIMITS = 50;

	public static final String KEY_CAMERA_INDEX = "camera";

	/**
	 * Prefix rather than a single key: every property whose name starts with "bounds" is read into
	 * boundsMap by initBoundsMap, and saveBounds writes each map key back unchanged.
	 */
	public static final String KEY_BOUNDS = "bounds";

	public static final int LOW_DISC_SPACE_BORDER = 1024;

	public static final int LOW_RAM_BORDER = 400;

	public static final int LOW_RAM_CAPTURE_LIMIT = 75 * 1024 * 1024; // 75 MB

	public static final int LOW_RAM_START_GC = 150 * 1024 * 1024; // 150 MB

	public static final int LOW_RAM_ALERT = 10 * 1024 * 1024; // 10 MB

	/**
	 * Separator appended after each value in getDisplayInfo, including after the last one.
	 */
	private static final String BLANK = "  ";

	/**
	 * Upper clamp for iconSizeFactor in setIconSizeFactor; a stored 3.0, for example, becomes 2.0.
	 */
	public static final double MAX_ICON_SIZE_FACTOR = 2.0;

	/**
	 * The only border distances initProfile accepts for autoCenterROIBorderDistance; any other
	 * stored value, such as 12, leaves the declared default of 15.
	 */
	public static final int[] AUTO_CENTRE_PLANET_BORDERS = { 3, 5, 10, 15, 20, 30 };

	/**
	 * Set by getCurrent before initProfile runs, so code reached during loading that calls
	 * getCurrent gets this same partly loaded instance instead of building a second one.
	 */
	public static SystemSettings INSTANCE;

	/**
	 * Fetched once when the class is initialised and used by save, getCountdown and the
	 * display-info methods; other methods call Capture.getInstance directly.
	 */
	private static Capture capture = Capture.getInstance();

	/**
	 * A relative name, so both loading and saving resolve it against the process working
	 * directory.
	 */
	private static final String FILENAME = "FireCapture.ini";

	private static final String KEY_CAPTURE_ROOT = "captureRootDir";

	private static final String KEY_AUTO_DIR = "createSubDirs";

	private static final String KEY_FILENAME_PROPERTIES = "filenameProperties";

	private static final String KEY_LOGFILE_PROPERTIES = "logfileProperties";

	private static final String KEY_FOLDER_PROPERTIES = "folderProperties";

	private static final String KEY_FILTER = "filter";

	private static final String KEY_FILTERS = "filters";

	private static final String KEY_FILETYPE = "filetype";

	private static final String KEY_LOG_SESSION = "logSession";

	private static final String KEY_AUTO_CONTROL = "autoControl";

	private static final String KEY_ZIP = "zip";

	private static final String KEY_NIGHT_MODE = "nightMode";

	private static final String KEY_SYNC_FPS = "syncFPS";

	private static final String KEY_FPS = "fps";

	private static final String KEY_PROFILE = "profile";

	private static final String KEY_DAY_PATTERN = "dayPattern";

	private static final String KEY_TIME_PATTERN = "timePattern";

	private static final String KEY_BEEP = "beep";

	private static final String KEY_USE_ROLLOVER = "useRollover";

	private static final String KEY_TIMESTAMP = "timestamp";

	private static final String KEY_DISPLAY_TIME = "displayTimer";

	private static final String KEY_DISPLAY_OPTIONS = "displayOptions";

	private static final String KEY_CAM_THREAD_PRIO = "prioCamThread";

	private static final String KEY_SAVE_THREAD_PRIO = "prioSaveThread";

	private static final String KEY_MAX_CAM_ERRORS = "maxCamErrorCount";

	private static final String KEY_OBSERVER = "observer";

	private static final String KEY_SCOPE1 = "scope";

	private static final String KEY_SCOPE_DIAMETER = "scopeAperture";

	private static final String KEY_LOCATION = "location";

	private static final String KEY_USE_RGB_SEQUENCE = "useRgbSequence";

	private static final String KEY_RESET_RGB_SEQUENCE = "resetRgbSequence";

	private static final String KEY_RGB_SEQUENCE = "rgbSequence";

	private static final String KEY_RGB_DELAY = "rgbDelay";

	private static final String KEY_DEBAYER = "debayer";

	/**
	 * Also used as a key prefix: getDebayerKey appends the camera name, and initBayerMap reads
	 * every property whose name starts with it.
	 */
	private static final String KEY_DEBAYER_PATTERN = "bayerPattern";

	private static final String KEY_DEBAYER_MODE = "debayerMode";

	private static final String KEY_USER_ROI = "userROI";

	private static final String KEY_USER_SELECTED_ROI = "userSelectedROI";

	private static final String KEY_USER_LIMIT = "userLimit";

	private static final String KEY_TRACK_CUTOUT_BOX = "trackCutoutBox";

	private static final String KEY_PACK_SIZE = "packSize";

	private static final String KEY_BASLER_MODE = "acquisitionModeSingle";

	private static final String KEY_MASTER = "master";

	private static final String KEY_FTP = "ftp";

	private static final String KEY_FILTER_WHEEL_SCRIPT = "filterWheelScript";

	private static final String KEY_HISTO_MODE = "histoMode";

	private static final String KEY_HISTO_RATE = "histoRate";

	private static final String KEY_HISTO_NOISE = "useNoiseEstimator";

	private static final String KEY_HISTO_FULL = "showFullHistogram";

	private static final String KEY_HISTO_FULL_RGB = "showHistogramRGB";

	private static final String KEY_TURN_ON_HISTO = "histoTurnOn";

	private static final String KEY_HIDE_HISTO = "histoHide";

	private static final String KEY_BLOB_MODE = "blobMode";

	private static final String KEY_SHOW_HISTO_IN_PREVIEW = "showHistoInPreview";

	private static final String KEY_HPC = "hotPixelCorrection";

	private static final String KEY_NIGHT_MODE_COLOR = "nightColor";

	private static final String KEY_LOOK_AND_FEEL = "lookAndFeel";

	private static final String KEY_FLEA3_SICK_MODE = "useFlea3SickMode";

	private static final String KEY_USE_EXTENDED_GAIN = "useExtendedGain";

	private static final String KEY_USE_PGR_LX_MODE = "usePGRLXMode";

	private static final String KEY_USE_RAM_BUFFER = "useRAMBuffer";

	private static final String KEY_RAM_BUFFER = "ramBuffer";

	private static final String KEY_EXTENDED_AVI = "useExtendedAVIMode";

	private static final String KEY_COMPRESS_AVI = "compressAVI";

	private static final String KEY_DATA_REFRESH_RATE = "dataRefreshRate";

	private static final String KEY_USE_FILTER_WHEEL = "useFilterWheel";

	private static final String KEY_FILTER_WHEEL_SEQUENCE = "filterWheelSequence";

	private static final String KEY_FILTER_WHEEL_INTERFACE = "filterWheelInterface";

	private static final String KEY_FILTER_WHEEL_COM_PORT = "filterWheelCOMPort";

	private static final String KEY_FILTER_WHEEL_BURSTS = "filterWheelBursts";

	private static final String KEY_FILTER_WHEEL_SHOW_POS = "filterWheelShowPosition";

	private static final String KEY_USE_FOCUSER = "useFocuser";

	private static final String KEY_FOCUSER_INTERFACE = "focuserInterface";

	private static final String KEY_FOCUSER_FILTERS = "focuserFilters";

	private static final String KEY_FOCUSER_AUTO_SAVE = "focuserAutoSave";

	private static final String KEY_FOCUSER_RELATIVE = "focuserUseRelativePositions";

	private static final String KEY_FOCUSER_THREADED = "focuserThreaded";

	private static final String KEY_FOCUSER_SYNC_TIME = "focuserSyncTime";

	private static final String KEY_FOCUSER_STEP = "focuserStep";

	private static final String KEY_FOCUSER_STEP_FAST = "focuserStepFast";

	private static final String KEY_USE_AUTOGUIDER = "useAutoguider";

	private static final String KEY_AUTOGUIDER_INTERFACE = "autoguiderInterface";

	private static final String KEY_AUTOGUIDER_RATE = "autoguiderRate";

	private static final String KEY_AUTOGUIDER_RA_DURATION = "autoguiderDurationRA";

	private static final String KEY_AUTOGUIDER_DEC_DURATION = "autoguiderDurationDEC";

	private static final String KEY_AUTOGUIDER_RA_TOLERANCE = "autoguiderToleranceRA";

	private static final String KEY_AUTOGUIDER_DEC_TOLERANCE = "autoguiderToleranceDEC";

	private static final String KEY_AUTOGUIDER_RA_BACKLASH = "autoguiderBacklashRA";

	private static final String KEY_AUTOGUIDER_DEC_BACKLASH = "autoguiderBacklashDEC";

	private static final String KEY_AUTOGUIDER_RA_FACTOR = "autoguiderRAMinusFactor";

	private static final String KEY_AUTOGUIDER_FLIP_RA = "autoguiderFlipRA";

	private static final String KEY_AUTOGUIDER_FLIP_DEC = "autoguiderFlipDec";

	private static final String KEY_AUTOGUIDER_RATE_RA = "autoguiderRateRA";

	private static final String KEY_AUTOGUIDER_RATE_DEC = "autoguiderRateDec";

	private static final String KEY_AUTOGUIDER_COM_PORT = "autoguiderCOMPort";

	private static final String KEY_AUTOGUIDE_THREADED = "autoguideThreaded";

	private static final String KEY_AUTOGUIDE_SHOW_TARGET = "autoguiderShowTarget";

	private static final String KEY_AUTOGUIDE_PAUSE_CAPTURE = "autoguiderPauseCapture";

	private static final String KEY_AUTOGUIDE_PREFER_MOVE_AXIS = "autoguiderPreferMoveAxis";

	private static final String KEY_AXIS_RATE_RA = "correctionRateRA";

	private static final String KEY_AXIS_RATE_DEC = "correctionRateDEC";

	private static final String KEY_AXIS_DURATION_RA = "correctionDurationRA";

	private static final String KEY_AXIS_DURATION_DEC = "correctionDurationDEC";

	private static final String KEY_USE_AXIS_CORRECTION = "useAxisCorrection";

	private static final String KEY_USE_AXIS_DITHERING = "useAxisDithering";

	private static final String KEY_USE_AXIS_BETWEEN_FRAMES = "useAxisBetweenFrames";

	private static final String KEY_USE_AXIS_BETWEEN_FRAMES_DELAY = "axisBetweenFramesDelay";

	private static final String KEY_AXIS_IGNORE_DIRECTIONS = "ditheringIgnoreDirections";

	private static final String KEY_PREVIEW_RATE = "previewRate";

	private static final String KEY_CAPTURE_BOOST = "captureBoost";

	private static final String KEY_SCALE_SER = "scaleSER";

	private static final String KEY_WEBCAM_SUPPORT = "supportWebcam";

	private static final String KEY_DIRECT_SHOW_MAX_WIDTH = "directShowMaxWidth";

	private static final String KEY_DIRECT_SHOW_MAX_HEIGHT = "directShowMaxHeight";

	private static final String KEY_DIRECT_SHOW_USE_MONO = "directShowUseMono";

	private static final String KEY_DIRECT_SHOW_CAM_SETTINGS = "directShowCamSettings";

	private static final String KEY_MAXIMIZE_SAVE_PRIO = "maxSavePrio";

	private static final String KEY_CREATE_JPG_PREVIEW = "createJPGPreview";

	private static final String KEY_SETTING_BUTTONS = "settingButtons";

	private static final String KEY_DISPLAY_INFO = "displayInfo";

	private static final String KEY_ZOOM_VALUES = "zoomValues";

	private static final String KEY_ZOOM_GROW_PREVIEW = "zoomGrowPreview";

	private static final String KEY_ASK_FOR_DIALOG = "askForDialog";

	private static final String KEY_WINJUPOS_NAMING = "useWinJUPOSNaming";

	private static final String KEY_PVOL_NAMING = "usePVOLNaming";

	private static final String KEY_UPDATE_CHECK_ON_STARTUP = "checkForUpdates";

	private static final String KEY_FAST_STARTUP = "fastStartup";

	private static final String KEY_PREFERRED_CAM = "preferredCam";

	private static final String KEY_PROXY = "proxy";

	private static final String KEY_LONG_TASK_IN_SEC = "longTasksEverySeconds";

	private static final String KEY_SAVE_SENSOR_TEMP_LOGFILE = "saveSensorTempLogfile";

	private static final String KEY_CROSSHAIR_OFFSET = "crosshairOffset";

	private static final String KEY_SHORTCUTS = "shortcuts";

	private static final String KEY_SINGLE_WINDOW = "useSingleWindow";

	private static final String KEY_TOOLBAR_VERTICAL_ACTIONS = "toolbarActions";

	private static final String KEY_TOOLBAR_HORIZONTAL_ACTIONS = "toolbarHorizontalActions";

	private static final String KEY_USE_RINGBUFFER = "useRingBuffer";

	private static final String KEY_RINGBUFFER_SIZE = "ringBufferSize";

	private static final String KEY_RINGBUFFER_DIR = "ringBufferDir";

	private static final String KEY_SNAPSHOT_DIR = "snapshotDir";

	private static final String KEY_SHOW_SNAPSHOT_BUTTON = "showSnapshotButton";

	private static final String KEY_RINGBUFFER_START_CAPTURE = "ringBufferAutoStartCapture";

	private static final String KEY_WAIT_FOR_CAMERA = "waitForCamera";

	private static final String KEY_ALWAYS_CAPTURE_RAW = "alwaysCaptureRaw";

	private static final String KEY_ALWAYS_FIT_SCREEN = "alwaysFitScreen";

	private static final String KEY_AUTO_COMPUTE_THRESHOLD = "autoComputeThreshold";

	private static final String KEY_SHOW_HISTOGRAM = "showHistogram";

	private static final String KEY_PANE_SETTINGS = "taskPaneSetting";

	private static final String KEY_TEMP_IN_C = "tempInCelsius";

	private static final String KEY_FOCUS_ESTIMATOR_TYPE = "focusEstimator";

	private static final String KEY_ADDITIONAL_CONTROL = "additionalControl";

	private static final String KEY_LAST_START_DATE = "lastStartDate";

	private static final String KEY_CAPTURE_COUNTER = "captureCounter";

	private static final String KEY_START_WITH_MAX_SIZE = "startWithMaxSize";

	private static final String KEY_GAIN_AND_EXP_SCROLL_SPEED = "gainAndExposureScrollSpeed";

	private static final String KEY_SPEAKER_ON_AFTER_STARTUP = "speakerOnAfterStartup";

	private static final String KEY_SHOW_RGB_CENTRES = "computeRGBCentres";

	private static final String KEY_ADC_TUNING_FACTOR = "factorRGBCentres";

	private static final String KEY_ADC_TUNING_AVERAGE = "averageRGBCentres";

	private static final String KEY_ADC_TUNING_MODE = "adcTuningMode";

	private static final String KEY_ADC_SEPARATE_WINDOW = "adcSeparateWindow";

	private static final String KEY_FONT_SIZE_INCREMENT = "fontSizeIncrement";

	private static final String KEY_ICON_SIZE_FACTOR = "iconSizeFactor";

	private static final String KEY_FONT_NAME = "fontName";

	private static final String KEY_SCROLL_PLANET_TO_VIEW = "scrollToPlanet";

	private static final String KEY_VISUAL_GIMMICK = "showVisualGimmick";

	private static final String KEY_FLATFIELD_RUNS = "flatFields";

	private static final String KEY_DARKFRAME_RUNS = "darkFrames";

	private static final String KEY_PRE_FILTER = "preFilter";

	private static final String KEY_LOCATION_LONGITUDE = "locationLongitude";

	private static final String KEY_LOCATION_LATITUDE = "locationLatitude";

	private static final String KEY_CREATE_CAPTURE_DETAILS = "createCaptureDetails";

	private static final String KEY_CAPTURE_DETAILS = "captureDetails";

	private static final String KEY_AUTO_CENTER_ON_PLANET = "autoCenterROIOnPlanet";

	private static final String KEY_AUTO_CENTER_ON_PLANET_DISTANCE = "autoCenterROIOnPlanetBorderDistance";

	private static final String KEY_RETICLES = "reticleDiameters";

	private static final String KEY_SPLIT_PANE_SIZE = "splitPaneSize";

	private static final String KEY_REFRESH_AUTOGUIDE_ANCHOR = "refreshAnchorCycle";

	private static final String KEY_FORCE_HEAP_RECOVERY = "forceAggressiveHeapRecovery";

	private static final String KEY_INIT_HARDWARE_ON_STARTUP = "initHardwareOnStartup";

	private static final String KEY_SCREEN_SETTINGS = "screenSettings";

	private static final String KEY_HEAPSIZE = "heapsize";

	private static final String KEY_USE_FITS_32BIT = "useFITS32Bit";

	private static final String KEY_STORE_DARKS = "storeDarks";

	private static final String KEY_STORE_FLATS = "storeFlats";

	private static final String KEY_REGISTER_AND_UPLOAD = "registerAndUploadData";

	private static final String KEY_EMAIL = "email";

	private static final String KEY_PASSWORD = "password";

	private static final String KEY_CAPTURE_FIRST_FRAME_LX = "captureFirstFrameInLXMode";

	private static final String KEY_AUTORUN_SETTINGS = "autorunSettings";

	private static final String KEY_FIXED_FPS_UPPER_LIMIT = "fixedFPSUpperLimit";

	private static final String KEY_SCOPE2 = "scope2";

	private static final String KEY_OBSERVER_INITIALS = "observerInitials";

	private static final String KEY_ADDITIONAL_CONTROLS = "additionalControls";

	private static final String KEY_ALWAYS_CAPTURE_COLOR = "alwaysCaptureColor";

	private static final String KEY_ALWAYS_CAPTURE_MONO = "alwaysCaptureMono";

	private static final String KEY_DISABLE_DEBAYER_WHILE_RECORDING = "disableDebayerWhileRecording";

	private static final String KEY_AUTO_CENTRE_ROI = "autoCentreROI";

	private static final String KEY_AUTO_CENTER_ON_PLANET_USE_OFFSET = "autoCenterROIOnPlanetUseOffsetFromCentre";

	private static final String KEY_AUTO_CENTER_ON_PLANET_OFFSET = "autoCenterROIOnPlanetOffset";

	private static final String KEY_AUTO_LOCK_ON_PLANET = "autoLockROIOnPlanet";

	private static final String KEY_AUTO_LOCK_ON_PLANET_DISTANCE = "autoLockROIOnPlanetDistance";

	private static final String KEY_ROI_MOVE_STEP_SIZE = "roiMoveStepSize";

	private static final String KEY_MULTICORE_SUPPORT = "multicoreSupport";

	private static final String KEY_HISTO_THREADED = "histoCalculateThreaded";

	private static final String KEY_HISTO_SEPARATE_LINE = "useHistoSeparateLine";

	private static final String KEY_HISTO_SEPARATE_CHANNELS = "histoSeparateChannels";

	private static final String KEY_HISTO_COLOR_OFFSET = "showColorOffsetInHisto";

	private static final String KEY_HISTO_COLOR_ALPHA = "histoColorAlpha";

	private static final String KEY_COMPACT_LAYOUT = "useCompactLayout";

	private static final String KEY_LOG_SENSOR_TEMP_EVERY = "logSensorTempEvery";

	private static final String KEY_CAPTURE_DETAILS_HIDE_AFTER = "captureDetailsHideAfterSeconds";

	private static final String KEY_EPHEMS_SOUTH_UP = "ephemsSouthUp";

	private static final String KEY_MAGNIFIER_ZOOM = "magnifierZoomValue";

	private static final String KEY_PRE_PROCESSING_AVG_FRAMES = "preProcessingAvgFrames";

	private static final String KEY_PRE_PROCESSING_STACK_FRAMES = "preProcessingStackFrames";

	private static final String KEY_AUTOSTART_SCRIPT = "autostartScript";

	private static final String KEY_USE_USER_HOME = "useUserHome";

	private static final String KEY_FOCUSER_BACKLASH = "focuserBacklash";

	private static final String KEY_AUTOGUIDER_SKIP_IF_SLEWING = "autoguiderSkipIfSlewing";

	private static final String KEY_AUTOGUIDER_USE_PULSE_GUIDE = "autoguiderUsePulseGuide";

	private static final String KEY_ASCOM_BIT_DEPTH = "ascomBitDepth";

	private static final String KEY_USE_INDI_SERVER = "useIndiServer";

	private static final String KEY_INDI_HOST = "indiHost";

	private static final String KEY_INDI_PORT = "indiPort";

	private static final String KEY_INDI_CONNECT_MAX_WAIT = "indiConnectDeviceMaxWaitTime";

	private static final String KEY_USE_ROTATOR = "useRotator";

	private static final String KEY_ROTATOR_INTERFACE = "rotatorInterface";

	private static final String KEY_ROTATOR_FILTERS = "rotatorFilters";

	/**
	 * Static and shared by all code; init overwrites it from the camera, and SCALE_16BIT is always
	 * kept at 16 times this value there.
	 */
	public static short SCALE_12BIT = 1;

	public static int SCALE_16BIT = 16;

	public static boolean SHOW_RETICLE = false;

	public static boolean SHOW_FOCUSHELP = false;

	public boolean showHistogram = false;

	public boolean showObjectInfo = false;

	public boolean useFilter = false;

	public boolean zipData = true;

	public boolean nightMode = true;

	public boolean logSession = true;

	public boolean autoDir = false;

	public boolean syncFPS = true;

	public boolean beep = false;

	public boolean autoControl = true;

	public boolean skipDirectShow = true;

	public int directShowMaxWidth = 640;

	public int directShowMaxHeight = 480;

	public String directShowCamSettings;

	public boolean directShowUseMono = false;

	public boolean displayTime = false;

	public boolean displayOptions = false;

	public boolean useRgbSequence = true;

	public boolean useExtendedGain = false;

	public boolean usePGRLXMode = false;

	/**
	 * Load falls back to an empty string, not this declared value, when the key is missing;
	 * getRgbSequence rewrites a stored "RGB" to "R,G,B".
	 */
	private String rgbSequence = "R,G,B";

	public boolean debayer = false;

	public boolean useAcquisitionSingleMode = false;

	public boolean timestamp = false;

	/**
	 * Read from the "camera" key on load; save writes 0 instead when the dummy camera is in use.
	 */
	public int camIndex;

	public int camThreadPrio = 5;

	public int saveThreadPrio = 5;

	public int maxCamErrors = 3;

	/**
	 * Unlike ringBufferDir and snapshotDir, the loaded value is not checked for existence.
	 */
	public String captureRootDir = System.getProperty("user.home");

	public String ringBufferDir;
	public String snapshotDir;

	/**
	 * Never null after a full load, because initFilter creates an "L" filter when no stored filter
	 * matches; save and getInfo call its methods without a null check.
	 */
	public Filter currentFilter = null;

	private List<Filter> filters = new ArrayList<Filter>();

	/**
	 * The loaded value is never FIT or TIF: initProfile replaces both with SER.
	 */
	public FileType currentFileType = FileType.SER;

	public Debayer.MODE debayerMode = null;

	/**
	 * Set by initCaptureProfiles, which guarantees a profile exists; many getters dereference it
	 * without a null check.
	 */
	private CaptureProfile currentProfile = null;

	private List<CaptureProfile> captureProfiles = new ArrayList<CaptureProfile>();

	private List<DisplayProperties> displayProperties;

	public String dayPattern;

	public String timePattern;

	/**
	 * Holds ROI sizes as "WxH" strings; save trims it to the selected sizes whenever any are
	 * selected.
	 */
	private List<String> customROI = new ArrayList<String>();

	/**
	 * The selected subset of ROI sizes; when non-empty it limits which customROI entries save
	 * keeps.
	 */
	private List<String> customSelectedROI = new ArrayList<String>();

	/**
	 * Raw key/value pairs from the last load; the in-memory fields are written by save, but this
	 * object is not updated, so getShortcutsString keeps returning the value read at load time.
	 */
	private Properties props = null;

	/**
	 * Only width and height are meaningful: setCurrentSize copies just those two, so x and y stay
	 * 0.
	 */
	private Rectangle currentSize = new Rectangle(500, 450);

	public int currentMode = 0;

	public int packSize = 100;

	private Ephemerides ephemerides;

	private double pixelSize;

	public String observer = "";

	public String scope1 = "";

	public int scopeDiameter = 0;

	public String location = "";

	private String ftp = "";

	public boolean isRawBayer;

	public boolean isColorCam;

	public int rgbDelay = 0;

	public int fps = 30;

	/**
	 * Start time in milliseconds set by watchTime; getCountdown measures from it, so watchTime
	 * must run before a countdown is shown.
	 */
	private long timer;

	/**
	 * save writes the key only while this is true, so an absent key on the next load means false.
	 */
	private boolean master = false;

	public String filterWheelScript = "";

	public boolean longExposureMode = false;

	public boolean showHistoInPreview = false;

	private HistoMode histoMode = HistoMode.Mode2;

	public int blobMode = 2;

	public boolean cutoutImage = false;

	public boolean useHPC = false;

	public Rectangle maxCamSize;

	public boolean useFlea3SickMode = true;

	private String camName = "";

	private boolean useRamBuffer = false;

	/**
	 * Clamped by initRamBuffer to at least 32 and at most getMaxRAMBuffer, except that the lower
	 * bound wins when the maximum is below 32.
	 */
	public int ramBuffer = 128;

	public int dataRefreshRate = 500;

	public boolean useFilterWheel = false;

	public String filterWheelSequence = "";

	public String filterWheelInterface = "";

	public String filterWheelComPort = "COM1";

	public int filterWheelBursts = 50;

	public String focuserInterface = "";

	public boolean useFocuser = false;

	public boolean useAutoguider = false;

	public String autoguiderInterface = "";

	public boolean autoguide = false;

	public IAutoguider autoguider = null;

	public double autoguiderCorrectionRate = 10.0;

	public int autoguiderRADuration = 100;

	public int autoguiderDECDuration = 100;

	public int autoguiderRATolerance = 10;

	public int autoguiderDECTolerance = 10;

	public int autoguiderRABacklash = 0;

	public int autoguiderDECBacklash = 0;

	public int autoguiderRAFactor = 1;

	public boolean autoguiderFlipRA = false;

	public boolean autoguiderFlipDEC = false;

	public double autoguiderRateRA;

	public double autoguiderRateDEC;

	public String autoguideComPort = "COM1";

	public int axisRADuration = 200;

	public int axisDECDuration = 200;

	public int axisRARate = 0;

	public int axisDECRate = 0;

	public boolean autoguideThreaded;

	public boolean autoguiderShowTargetSpot;

	public boolean autoguiderPauseCapture;

	public boolean autoguiderPreferMoveAxis = true;

	public boolean useAxisCorrection = false;

	public boolean useAxisDithering = false;

	public boolean useAxisBetweenFrames = false;

	public int axisBetweenFramesDelay = 0;

	public String axisIgnoreDirections = "";

	private List<FileProperties> folderProperties = new ArrayList<FileProperties>();

	private List<FileProperties> filenameProperties = new ArrayList<FileProperties>();

	private List<LogfileProperties> logfileProperties = new ArrayList<LogfileProperties>();

	public PreviewRate previewRate = PreviewRate.MAX;

	public PreviewRate previewCaptureRate = PreviewRate.MAX;

	public String lookAndFeel = "OfficeSilver2007";

	public boolean scaleSER = false;

	public boolean maxSaveThreadPrioAfterCaptureFinished;

	public boolean createJPGPreview;

	public String captureComment;

	public int currentDelayInSeconds;

	private Level logLevel = Level.INFO;

	private List<Settings> settingButtons = new ArrayList<Settings>();

	/**
	 * Replaced on load by initZoomValues, which always yields at least five entries, padding with
	 * 100.
	 */
	private List<Integer> zoomValues = Arrays.asList(50, 100, 200);

	public boolean zoomGrowPreview = false;

	/**
	 * One character per dialog position, where '1' means the dialog is shown; askForDialog reads a
	 * position and setAskForDialog rewrites one.
	 */
	private String askForDialog = "111111111111111111111111111";

	public boolean flipX = false;

	public boolean flipY = false;

	private ImageProcessor imageProcessor;

	public boolean parkScope;

	public boolean shutdownComputer;

	private IFocuser focuser;

	private List<Filter> focuserFilters = new ArrayList<Filter>();

	public boolean autoSaveFocusPos;

	public boolean relativeFocusPos;

	public boolean runFocusThreaded;

	public int focuserSyncTime;

	public int focuserStep;

	public int focuserStepFast;

	public boolean winJUPOSNaming = false;

	public boolean pvolNaming = false;

	public boolean trackCutOutBox = false;

	public boolean useHistoNoise = false;

	public boolean showFullHistogram = true;

	public boolean binning = false;

	/**
	 * Starts true only on Windows, and initProfile forces it false on every other system whatever
	 * is stored.
	 */
	public boolean extendedAviMode = SystemInfo.IS_OS_WINDOWS;

	public boolean compressAvi = false;

	public boolean checkForUpdates;

	private String proxy = "";

	public boolean turnOnHisto = true;

	public boolean hideHisto = false;

	public boolean fastStartup = false;

	public String preferredCam = "";

	public boolean saveSensorTempLogfile = false;

	public Rectangle crosshairOffset = new Rectangle(0, 0);

	public int ringBufferSize = 256;

	public boolean useEmergencySnapshot = false;

	public boolean ringBufferAutoStartCapture = false;

	public boolean showSnapshotButton = false;

	public boolean resetRGBSequence = true;

	public int waitForCamera = 0;

	public boolean alwaysCaptureRaw = false;

	public boolean autoComputeThreshold = true;

	/**
	 * Keys are written to the ini as they stand; only keys starting with "bounds" are read back on
	 * the next load.
	 */
	private HashMap<String, Rectangle> boundsMap = new HashMap<String, Rectangle>();

	private HashMap<TaskPane.PaneType, PaneSetting> taskPaneSettings = new HashMap<TaskPane.PaneType, PaneSetting>();

	/**
	 * Maps "bayerPattern" plus the camera name without whitespace to that camera's Bayer pattern,
	 * so each camera keeps its own pattern.
	 */
	private HashMap<String, Debayer.BayerPattern> bayerMap = new HashMap<String, Debayer.BayerPattern>();

	/**
	 * Filled from the stored list and by rememberUserLimit, both capped at MAX_CUSTOM_LIMITS.
	 */
	private List<Limit> customLimits = new ArrayList<Limit>();

	public int longTaskSeconds = 3;

	public int histoRate = 2;

	public boolean tempInCelsius = true;

	private List<Action> verticalToolbarActions = new ArrayList<Action>();

	private List<Action> horizontalToolbarActions = new ArrayList<Action>();

	public IFocusHelper.EstimatorType focusEstimatorType = IFocusHelper.EstimatorType.DIAMETER;

	public int focusEstimatorRuns = 1;

	public boolean useRollover = false;

	public Color nightModeColor = new Color(170, 0, 0);

	private IFireCam.Control additionalControl = IFireCam.Control.Gamma;

	public boolean showFilterPosition;

	public int captureCounter;

	/**
	 * When the previous session started, read from the ini; getInititalCaptureCounter compares it
	 * with the current time.
	 */
	public long lastStartTime;

	/**
	 * Set when the instance is created and saved as the last start date, so the next session
	 * measures its 12-hour reset from this start.
	 */
	public long startTime = System.currentTimeMillis();

	public boolean invertImage;

	public boolean startWithMaxImageSize;

	public boolean useSingleWindow;

	public int gainAndExposureScrollSpeed;

	public int stackFramesCount;

	public boolean printTimestamps;

	public boolean enableSpeaker;

	public boolean adcTuning;

	public int adcTuningFactor;

	public int adcTuningAverage = 1;

	public int adcTuningMode = 0;

	public boolean adcSeparateWindow = false;

	public boolean adcShowGreen = false;

	public int fontSizeIncrement;

	public double iconSizeFactor = 1.0;

	public String fontName = "MS Song";

	public boolean scrollToPlanetOnMaxSize;

	public boolean showVisualGimmick = true;

	private boolean supportsColorBinning;

	/**
	 * Reused by each getDisplayInfo call, which clears it before appending.
	 */
	private StringBuilder displayInfoBuilder = new StringBuilder();

	public boolean webcamSupport = false;

	public int flatfields = 5;

	public int darkFrames = 5;

	public AutoCaptureTimer autoCaptureTimer;

	public String preFilter = null;

	public double locationLongitude;

	public double locationLatitude;

	public boolean createCaptureDetails;

	public String captureDetails;

	public boolean autoCenterROIOnPlanet;

	/**
	 * Overwritten on load only by a value listed in AUTO_CENTRE_PLANET_BORDERS.
	 */
	public int autoCenterROIBorderDistance = 15;

	public int seeing = -1;

	/**
	 * Reset to these four defaults by initReticles before stored values overwrite them position by
	 * position.
	 */
	public int[] reticles = { 8, 50, 100, 300 };

	public int splitPaneSize = 250;

	public boolean alwaysFitToScreen;

	public boolean autoguideRefreshAnchor;

	public int autoguideRefreshAnchorCycle;

	public boolean forceHeapRecovery;

	public boolean initHardwareOnStartup = true;

	public String screenSettings = null;

	public boolean useDummyCam = false;

	public boolean useFITS32Bit = false;

	public Integer heapsize;

	public boolean registerAndUploadData;

	public String email = "";

	public String password = "";

	public boolean storeDarks = false;

	public boolean storeFlats = false;

	public boolean useRemoteMask = false;

	public int jpgQuality = 80;

	public boolean captureFirstFrameInLXMode = true;

	public String autorunSettings = "";

	/**
	 * Selects the source of useRgbSequence: in AUTORUN the autorun UI decides, and SCRIPT makes
	 * isScriptRunning true.
	 */
	public MODE autorunTimelapse = MODE.NORMAL;

	public boolean showHistoFullRGB = true;

	public int fixedFPSUpperLimit = 100;

	public String scope2 = "";

	public String observerInitials = "";

	private List<IFireCam.Control> additionalControls = new ArrayList<IFireCam.Control>();

	public boolean alwaysCaptureColor = false;

	public boolean alwaysCaptureMono = false;

	public boolean disableDebayerWhileRecording = false;

	public boolean autoCentreROI = false;

	public boolean autoCenterROIOnPlanetUseOffsetFromCentre = false;

	public int autoCenterROIOnPlanetOffset = 20;

	public boolean autoLockROIOnPlanet = false;

	public int autoLockROIOnPlanetDistance = 20;

	/**
	 * Centre of the planet the ROI is locked on; not stored.
	 */
	public Blob currentCOG;

	public int roiMoveStepSize = 4;

	public boolean multicoreSupport = true;

	public boolean histoCalculateThreaded = false;

	public boolean useHistoSeparateLine = false;

	public boolean histoSeparateChannels = false;

	public boolean showColorOffsetInHisto = false;

	public int histoColorAlpha = 128;

	public boolean useCompactLayout = false;

	public int logSensorTempEvery = 10;

	/**
	 * longTaskSeconds in milliseconds; set on load.
	 */
	public int longTaskMillis = 3000;

	public int captureDetailsHideAfterSeconds = 0;

	public boolean ephemsSouthUp = false;

	public int magnifierZoomValue = 2;

	public int preProcessingAvgFrames = 10;

	public int preProcessingStackFrames = 10;

	public String autostartScript = null;

	public boolean useUserHome = false;

	public int focuserBacklash = 0;

	public boolean autoguiderSkipIfSlewing = false;

	public boolean autoguiderUsePulseGuide = false;

	public int ascomBitDepth = 16;

	public boolean useIndiServer = false;

	public String indiHost = "localhost";

	public int indiPort = 7624;

	public int indiConnectDeviceMaxWaitTime = 5;

	public boolean useRotator = false;

	public String rotatorInterface = "";

	private IRotator rotator;

	private List<Filter> rotatorFilters = new ArrayList<Filter>();

	public static enum MODE {
		NORMAL, AUTORUN, TIMELAPSE, SCRIPT
	};

	/**
	 * Private so instances come from getCurrent, which then calls initProfile; props starts empty
	 * here.
	 */
	private SystemSettings() {
		props = new Properties();
	}

	/**
	 * Loads FireCapture.ini, resolved against the working directory, into props and then into the
	 * fields. If the file is missing, every key takes its default and the init steps still run. If
	 * it is unreadable, it returns at once: every field keeps its declared default, none of the
	 * init steps at the end run, and currentProfile, currentFilter and displayProperties stay null.
	 */
	private void initProfile() {
		// Read as UTF-8 because save writes UTF-8, so non-ASCII values such as observer names
		// survive a save and reload.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(FILENAME), "UTF-8")) {
			props.load(reader);
			Log.logInfo("Loaded " + FILENAME);
		} catch (FileNotFoundException e) {
			// Also thrown for a file that exists but cannot be opened, e.g. a locked one: that file
			// is unreadable, not missing, and is handled as such.
			if (new File(FILENAME).exists()) {
				Log.logError(getClass().getName() + ": could not load profile " + FILENAME, e);
				return;
			}
			Log.logInfo(FILENAME + " not found, using default settings");
		} catch (Exception e) {
			Log.logError(getClass().getName() + ": could not load profile " + FILENAME, e);
			return;
		}

		// Falls back to the user's home directory when the key is missing.
		captureRootDir = props.getProperty(KEY_CAPTURE_ROOT, System.getProperty("user.home"));
		autoDir = Boolean.parseBoolean(props.getProperty(KEY_AUTO_DIR, "false"));
		// TIME and FILTER are passed as the fallback list for the filename properties;
		// getFilenameProperties later adds TIME if it is absent.
		filenameProperties = FileProperties.parseList(props.getProperty(KEY_FILENAME_PROPERTIES),
				new FileProperties[] { FileProperties.TIME, FileProperties.FILTER });
		logfileProperties = LogfileProperties.parseList(props.getProperty(KEY_LOGFILE_PROPERTIES),
				LogfileProperties.Default);
		folderProperties = FileProperties.parseList(props.getProperty(KEY_FOLDER_PROPERTIES), null);
		winJUPOSNaming = Boolean.parseBoolean(props.getProperty(KEY_WINJUPOS_NAMING, "false"));
		pvolNaming = Boolean.parseBoolean(props.getProperty(KEY_PVOL_NAMING, "false"));
		syncFPS = Boolean.parseBoolean(props.getProperty(KEY_SYNC_FPS, "true"));
		logSession = Boolean.parseBoolean(props.getProperty(KEY_LOG_SESSION, "true"));
		// The fallback is the string "AVI", used when no file type is stored.
		currentFileType = FileType.getType(props.getProperty(KEY_FILETYPE, "AVI"));

		// A stored FIT or TIF choice is not restored; each load starts with SER instead, although
		// createNewDataConverter still handles both types once selected.
		if (currentFileType == FileType.FIT || currentFileType == FileType.TIF) {
			currentFileType = FileType.SER;
		}

		zipData = Boolean.parseBoolean(props.getProperty(KEY_ZIP, "true"));
		nightMode = Boolean.parseBoolean(props.getProperty(KEY_NIGHT_MODE, "true"));
		nightModeColor = GuiUtil.colorFromString(props.getProperty(KEY_NIGHT_MODE_COLOR));
		lookAndFeel = props.getProperty(KEY_LOOK_AND_FEEL, "OfficeSilver2007");
		showHistogram = Boolean.parseBoolean(props.getProperty(KEY_SHOW_HISTOGRAM, "false"));
		showHistoInPreview = Boolean.parseBoolean(props.getProperty(KEY_SHOW_HISTO_IN_PREVIEW, "false"));
		useHistoNoise = Boolean.parseBoolean(props.getProperty(KEY_HISTO_NOISE, "false"));
		showFullHistogram = Boolean.parseBoolean(props.getProperty(KEY_HISTO_FULL, "true"));
		showHistoFullRGB = Boolean.parseBoolean(props.getProperty(KEY_HISTO_FULL_RGB, "true"));
		turnOnHisto = Boolean.parseBoolean(props.getProperty(KEY_TURN_ON_HISTO, "true"));
		adcTuning = Boolean.parseBoolean(props.getProperty(KEY_SHOW_RGB_CENTRES, "false"));
		adcTuningFactor = Integer.parseInt(props.getProperty(KEY_ADC_TUNING_FACTOR, "3"));
		adcTuningAverage = Integer.parseInt(props.getProperty(KEY_ADC_TUNING_AVERAGE, "1"));
		adcTuningMode = Integer.parseInt(props.getProperty(KEY_ADC_TUNING_MODE, "0"));
		adcSeparateWindow = Boolean.parseBoolean(props.getProperty(KEY_ADC_SEPARATE_WINDOW, "false"));
		hideHisto = Boolean.parseBoolean(props.getProperty(KEY_HIDE_HISTO, "false"));
		histoRate = Integer.parseInt(props.getProperty(KEY_HISTO_RATE, "10"));
		// The histogram mode is stored as its index and turned back into the enum here; the
		// default is Mode2's index.
		histoMode = HistoMode.fromIndex(Integer.parseInt(props.getProperty(KEY_HISTO_MODE,
				String.valueOf(HistoMode.Mode2.getIndex()))));
		// Caps the stored blob mode at 7 with no lower bound; a stored 12 becomes 7, and a stored
		// 0 is kept.
		setBlobMode(Math.min(Integer.parseInt(props.getProperty(KEY_BLOB_MODE, "2")), 7));
		focusEstimatorType = IFocusHelper.EstimatorType.fromString(props.getProperty(KEY_FOCUS_ESTIMATOR_TYPE));
		additionalControl = IFireCam.Control.fromString(props.getProperty(KEY_ADDITIONAL_CONTROL));
		autoControl = Boolean.parseBoolean(props.getProperty(KEY_AUTO_CONTROL, "true"));
		timestamp = Boolean.parseBoolean(props.getProperty(KEY_TIMESTAMP, "false"));
		master = Boolean.parseBoolean(props.getProperty(KEY_MASTER, "false"));
		displayOptions = Boolean.parseBoolean(props.getProperty(KEY_DISPLAY_OPTIONS, "true"));
		displayTime = Boolean.parseBoolean(props.getProperty(KEY_DISPLAY_TIME, "false"));
		// Goes through the setter so the camera class's static acquisition mode is set at the same
		// time.
		setUseAcquisitionSingleMode(Boolean.parseBoolean(props.getProperty(KEY_BASLER_MODE, "false")));
		useRamBuffer = Boolean.parseBoolean(props.getProperty(KEY_USE_RAM_BUFFER, "false"));
		// Runs after useRamBuffer is read; it reads its own key and clamps the size against the VM
		// memory.
		initRamBuffer();
		useEmergencySnapshot = Boolean.parseBoolean(props.getProperty(KEY_USE_RINGBUFFER, "false"));
		ringBufferSize = Integer.parseInt(props.getProperty(KEY_RINGBUFFER_SIZE, "256"));
		dataRefreshRate = Integer.parseInt(props.getProperty(KEY_DATA_REFRESH_RATE, "100"));
		// The stored flag is read only on Windows; on any other system the field is false.
		extendedAviMode = SystemInfo.IS_OS_WINDOWS ? Boolean.parseBoolean(props.getProperty(KEY_EXTENDED_AVI, "true"))
				: false;
		// The stored compressAVI value is not read; every load sets the flag false, although save
		// writes it.
		compressAvi = false;
		useRollover = Boolean.parseBoolean(props.getProperty(KEY_USE_ROLLOVER, "false"));
		// The fallback here is false, unlike the field's declared true.
		useRgbSequence = Boolean.parseBoolean(props.getProperty(KEY_USE_RGB_SEQUENCE, "false"));
		resetRGBSequence = Boolean.parseBoolean(props.getProperty(KEY_RESET_RGB_SEQUENCE, "true"));
		rgbSequence = props.getProperty(KEY_RGB_SEQUENCE, "");
		rgbDelay = Integer.parseInt(props.getProperty(KEY_RGB_DELAY, "0"));
		useFilterWheel = Boolean.parseBoolean(props.getProperty(KEY_USE_FILTER_WHEEL, "false"));
		filterWheelInterface = props.getProperty(KEY_FILTER_WHEEL_INTERFACE, "");
		filterWheelSequence = props.getProperty(KEY_FILTER_WHEEL_SEQUENCE, "R,G,B");
		filterWheelComPort = props.getProperty(KEY_FILTER_WHEEL_COM_PORT, "COM1");
		filterWheelBursts = Integer.parseInt(props.getProperty(KEY_FILTER_WHEEL_BURSTS, "50"));
		showFilterPosition = Boolean.parseBoolean(props.getProperty(KEY_FILTER_WHEEL_SHOW_POS, "false"));
		useFocuser = Boolean.parseBoolean(props.getProperty(KEY_USE_FOCUSER, "false"));
		focuserInterface = props.getProperty(KEY_FOCUSER_INTERFACE, "");
		autoSaveFocusPos = Boolean.parseBoolean(props.getProperty(KEY_FOCUSER_AUTO_SAVE, "false"));
		relativeFocusPos = Boolean.parseBoolean(props.getProperty(KEY_FOCUSER_RELATIVE, "false"));
		runFocusThreaded = Boolean.parseBoolean(props.getProperty(KEY_FOCUSER_THREADED, "false"));
		focuserSyncTime = Integer.parseInt(props.getProperty(KEY_FOCUSER_SYNC_TIME, "3000"));
		focuserStep = Integer.parseInt(props.getProperty(KEY_FOCUSER_STEP, "1"));
		focuserStepFast = Integer.parseInt(props.getProperty(KEY_FOCUSER_STEP_FAST, "10"));
		useAutoguider = Boolean.parseBoolean(props.getProperty(KEY_USE_AUTOGUIDER, "false"));
		autoguiderInterface = props.getProperty(KEY_AUTOGUIDER_INTERFACE, "");
		autoguiderCorrectionRate = Double.parseDouble(props.getProperty(KEY_AUTOGUIDER_RATE, "5"));
		autoguiderRADuration = Integer.parseInt(props.getProperty(KEY_AUTOGUIDER_RA_DURATION, "100"));
		autoguiderDECDuration = Integer.parseInt(props.getProperty(KEY_AUTOGUIDER_DEC_DURATION, "100"));
		autoguiderRATolerance = Integer.parseInt(props.getProperty(KEY_AUTOGUIDER_RA_TOLERANCE, "10"));
		autoguiderDECTolerance = Integer.parseInt(props.getProperty(KEY_AUTOGUIDER_DEC_TOLERANCE, "10"));
		autoguiderRABacklash = Integer.parseInt(props.getProperty(KEY_AUTOGUIDER_RA_BACKLASH, "0"));
		autoguiderDECBacklash = Integer.parseInt(props.getProperty(KEY_AUTOGUIDER_DEC_BACKLASH, "0"));
		autoguiderFlipRA = Boolean.parseBoolean(props.getProperty(KEY_AUTOGUIDER_FLIP_RA, "false"));
		autoguiderFlipDEC = Boolean.parseBoolean(props.getProperty(KEY_AUTOGUIDER_FLIP_DEC, "false"));
		autoguiderRateRA = Double.parseDouble(props.getProperty(KEY_AUTOGUIDER_RATE_RA, "0"));
		autoguiderRateDEC = Double.parseDouble(props.getProperty(KEY_AUTOGUIDER_RATE_DEC, "0"));
		autoguiderRAFactor = Integer.parseInt(props.getProperty(KEY_AUTOGUIDER_RA_FACTOR, "1"));
		autoguideComPort = props.getProperty(KEY_AUTOGUIDER_COM_PORT, "COM1");
		autoguideThreaded = Boolean.parseBoolean(props.getProperty(KEY_AUTOGUIDE_THREADED, "false"));
		autoguiderShowTargetSpot = Boolean.parseBoolean(props.getProperty(KEY_AUTOGUIDE_SHOW_TARGET, "true"));
		autoguiderPauseCapture = Boolean.parseBoolean(props.getProperty(KEY_AUTOGUIDE_PAUSE_CAPTURE, "false"));
		autoguiderPreferMoveAxis = Boolean.parseBoolean(props.getProperty(KEY_AUTOGUIDE_PREFER_MOVE_AXIS, "true"));
		useAxisCorrection = Boolean.parseBoolean(props.getProperty(KEY_USE_AXIS_CORRECTION, "false"));
		useAxisDithering = Boolean.parseBoolean(props.getProperty(KEY_USE_AXIS_DITHERING, "false"));
		useAxisBetweenFrames = Boolean.parseBoolean(props.getProperty(KEY_USE_AXIS_BETWEEN_FRAMES, "false"));
		axisBetweenFramesDelay = Integer.parseInt(props.getProperty(KEY_USE_AXIS_BETWEEN_FRAMES_DELAY, "1000"));
		axisIgnoreDirections = props.getProperty(KEY_AXIS_IGNORE_DIRECTIONS, "");
		axisRARate = Integer.parseInt(props.getProperty(KEY_AXIS_RATE_RA, "0"));
		axisDECRate = Integer.parseInt(props.getProperty(KEY_AXIS_RATE_DEC, "0"));
		axisRADuration = Integer.parseInt(props.getProperty(KEY_AXIS_DURATION_RA, "200"));
		axisDECDuration = Integer.parseInt(props.getProperty(KEY_AXIS_DURATION_DEC, "200"));

		// With no stored date the fallback is now, so getInititalCaptureCounter then keeps
		// captureCounter instead of resetting it to 1.
		lastStartTime = Long.parseLong(props.getProperty(KEY_LAST_START_DATE, String.valueOf(System
				.currentTimeMillis())));
		// save writes this key from the Capture singleton's counter, not from this field.
		captureCounter = Integer.parseInt(props.getProperty(KEY_CAPTURE_COUNTER, "1"));

		startWithMaxImageSize = Boolean.parseBoolean(props.getProperty(KEY_START_WITH_MAX_SIZE, "true"));
		useSingleWindow = Boolean.parseBoolean(props.getProperty(KEY_SINGLE_WINDOW, "false"));
		alwaysFitToScreen = Boolean.parseBoolean(props.getProperty(KEY_ALWAYS_FIT_SCREEN, "false"));
		tempInCelsius = Boolean.parseBoolean(props.getProperty(KEY_TEMP_IN_C, "true"));

		fps = Integer.parseInt(props.getProperty(KEY_FPS, "30"));

		// Both ROI lists append to their existing contents; entries without an "x" are dropped.
		parseCustomSelectedROIs(props.getProperty(KEY_USER_SELECTED_ROI, ""));
		parseCustomROIs(props.getProperty(KEY_USER_ROI, ""));
		parseCustomLimits(props.getProperty(KEY_USER_LIMIT, ""));

		trackCutOutBox = Boolean.parseBoolean(props.getProperty(KEY_TRACK_CUTOUT_BOX, "false"));
		debayer = Boolean.parseBoolean(props.getProperty(KEY_DEBAYER, "false"));
		beep = Boolean.parseBoolean(props.getProperty(KEY_BEEP, "false"));

		camIndex = Integer.parseInt(props.getProperty(KEY_CAMERA_INDEX, "0"));

		// A stored index of 13 is replaced with 0.
		if (camIndex == 13) {
			camIndex = 0;
		}

		// The heap size is read only on a 64-bit VM; otherwise it stays null, and save likewise
		// writes it only when non-null on a 64-bit VM.
		if (props.getProperty(KEY_HEAPSIZE) != null && SystemInfo.is64Bit()) {
			heapsize = Integer.parseInt(props.getProperty(KEY_HEAPSIZE));
		}

		packSize = Integer.parseInt(props.getProperty(KEY_PACK_SIZE, "100"));

		previewRate = PreviewRate.fromString(props.getProperty(KEY_PREVIEW_RATE, "MAX"));
		previewCaptureRate = PreviewRate.fromString(props.getProperty(KEY_CAPTURE_BOOST, "MAX"));

		filterWheelScript = props.getProperty(KEY_FILTER_WHEEL_SCRIPT, "");
		dayPattern = props.getProperty(KEY_DAY_PATTERN, GuiUtil.DATE_FORMATS[0]);
		timePattern = props.getProperty(KEY_TIME_PATTERN, GuiUtil.TIME_FORMATS[0]);
		camThreadPrio = Integer.parseInt(props.getProperty(KEY_CAM_THREAD_PRIO, "5"));

		// Thread priorities outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1 to 10) fall back
		// to 5; a stored 0 or 11 becomes 5.
		if (camThreadPrio < Thread.MIN_PRIORITY || camThreadPrio > Thread.MAX_PRIORITY) {
			camThreadPrio = 5;
		}

		saveThreadPrio = Integer.parseInt(props.getProperty(KEY_SAVE_THREAD_PRIO, "5"));

		if (saveThreadPrio < Thread.MIN_PRIORITY || saveThreadPrio > Thread.MAX_PRIORITY) {
			saveThreadPrio = 5;
		}

		maxCamErrors = Integer.parseInt(props.getProperty(KEY_MAX_CAM_ERRORS, "3"));
		ftp = props.getProperty(KEY_FTP, "");
		observer = props.getProperty(KEY_OBSERVER, "");
		scope1 = props.getProperty(KEY_SCOPE1, "");
		scopeDiameter = Integer.parseInt(props.getProperty(KEY_SCOPE_DIAMETER, "0"));
		location = props.getProperty(KEY_LOCATION, "");

		debayerMode = Debayer.MODE.fromString(props.getProperty(KEY_DEBAYER_MODE));
		alwaysCaptureRaw = Boolean.parseBoolean(props.getProperty(KEY_ALWAYS_CAPTURE_RAW, "false"));
		autoComputeThreshold = Boolean.parseBoolean(props.getProperty(KEY_AUTO_COMPUTE_THRESHOLD, "true"));

		useHPC = Boolean.parseBoolean(props.getProperty(KEY_HPC, "false"));
		useFlea3SickMode = Boolean.parseBoolean(props.getProperty(KEY_FLEA3_SICK_MODE, "true"));
		useExtendedGain = Boolean.parseBoolean(props.getProperty(KEY_USE_EXTENDED_GAIN, "false"));
		usePGRLXMode = Boolean.parseBoolean(props.getProperty(KEY_USE_PGR_LX_MODE, "false"));
		scaleSER = Boolean.parseBoolean(props.getProperty(KEY_SCALE_SER, "false"));
		directShowUseMono = Boolean.parseBoolean(props.getProperty(KEY_DIRECT_SHOW_USE_MONO, "false"));
		directShowMaxWidth = Integer.parseInt(props.getProperty(KEY_DIRECT_SHOW_MAX_WIDTH, "640"));
		directShowMaxHeight = Integer.parseInt(props.getProperty(KEY_DIRECT_SHOW_MAX_HEIGHT, "480"));
		directShowCamSettings = props.getProperty(KEY_DIRECT_SHOW_CAM_SETTINGS, "");

		maxSaveThreadPrioAfterCaptureFinished = Boolean.parseBoolean(props.getProperty(KEY_MAXIMIZE_SAVE_PRIO, "false"));
		createJPGPreview = Boolean.parseBoolean(props.getProperty(KEY_CREATE_JPG_PREVIEW, "false"));

		askForDialog = props.getProperty(KEY_ASK_FOR_DIALOG, "1111111111");

		// Short stored strings are padded with twenty '1' characters so more dialog positions
		// answer true; a stored "1010" becomes 24 characters with positions 4 to 23 set.
		if (askForDialog.length() < 15) {
			askForDialog += "11111111111111111111";
		}

		checkForUpdates = Boolean.parseBoolean(props.getProperty(KEY_UPDATE_CHECK_ON_STARTUP, "false"));
		fastStartup = Boolean.parseBoolean(props.getProperty(KEY_FAST_STARTUP, "false"));
		proxy = props.getProperty(KEY_PROXY, "");
		preferredCam = props.getProperty(KEY_PREFERRED_CAM, "");
		longTaskSeconds = Integer.parseInt(props.getProperty(KEY_LONG_TASK_IN_SEC, "3"));
		saveSensorTempLogfile = Boolean.parseBoolean(props.getProperty(KEY_SAVE_SENSOR_TEMP_LOGFILE, "false"));

		// Parsed from "WxH" text, the same form save writes.
		crosshairOffset = CamHelper.parseROI(props.getProperty(KEY_CROSSHAIR_OFFSET, "0x0"));

		// checkedDir turns a missing or no-longer-existing directory into the user's home, so both
		// fields are non-null after loading.
		ringBufferDir = checkedDir(props.getProperty(KEY_RINGBUFFER_DIR));
		snapshotDir = checkedDir(props.getProperty(KEY_SNAPSHOT_DIR));
		ringBufferAutoStartCapture = Boolean.parseBoolean(props.getProperty(KEY_RINGBUFFER_START_CAPTURE, "false"));
		showSnapshotButton = Boolean.parseBoolean(props.getProperty(KEY_SHOW_SNAPSHOT_BUTTON, "false"));
		waitForCamera = Integer.parseInt(props.getProperty(KEY_WAIT_FOR_CAMERA, "0"));
		zoomGrowPreview = Boolean.parseBoolean(props.getProperty(KEY_ZOOM_GROW_PREVIEW, "false"));
		gainAndExposureScrollSpeed = Integer.parseInt(props.getProperty(KEY_GAIN_AND_EXP_SCROLL_SPEED, "1"));
		enableSpeaker = Boolean.parseBoolean(props.getProperty(KEY_SPEAKER_ON_AFTER_STARTUP, "false"));
		fontSizeIncrement = Integer.parseInt(props.getProperty(KEY_FONT_SIZE_INCREMENT, "0"));
		setIconSizeFactor(Double.parseDouble(props.getProperty(KEY_ICON_SIZE_FACTOR, "1")));
		fontName = props.getProperty(KEY_FONT_NAME, "MS Song");
		scrollToPlanetOnMaxSize = Boolean.parseBoolean(props.getProperty(KEY_SCROLL_PLANET_TO_VIEW, "false"));
		showVisualGimmick = Boolean.parseBoolean(props.getProperty(KEY_VISUAL_GIMMICK, "true"));
		webcamSupport = Boolean.parseBoolean(props.getProperty(KEY_WEBCAM_SUPPORT, "false"));
		flatfields = Integer.parseInt(props.getProperty(KEY_FLATFIELD_RUNS, "5"));
		darkFrames = Integer.parseInt(props.getProperty(KEY_DARKFRAME_RUNS, "5"));
		preFilter = props.getProperty(KEY_PRE_FILTER, null);
		locationLatitude = Double.parseDouble(props.getProperty(KEY_LOCATION_LATITUDE, "0"));
		locationLongitude = Double.parseDouble(props.getProperty(KEY_LOCATION_LONGITUDE, "0"));
		createCaptureDetails = Boolean.parseBoolean(props.getProperty(KEY_CREATE_CAPTURE_DETAILS, "false"));
		// The stored template uses "<br>" for line breaks because save converts newlines to
		// "<br>"; this turns them back into newlines.
		captureDetails = props
				.getProperty(
						KEY_CAPTURE_DETAILS,
						"Target=$PLANET, Date: $DATE, Time: $TIME, Mag: $MAGNITUDE, Dia: $DIAMETER, Res: $RESOLUTION, Az: $AZIMUT, Alt: $ALTITUDE, Phase: $PHASE, CM: $CM, Camera: $CAMERA, Scope: $SCOPE, FL: $FLENGTH, F-ratio: $FRATIO, Observer: $OBSERVER, Location: $LOCATION, Comment: $COMMENT, Seeing: $SEEING")
				.replaceAll("<br>", "\n");
		autoCenterROIOnPlanet = Boolean.parseBoolean(props.getProperty(KEY_AUTO_CENTER_ON_PLANET, "false"));
		// Accepted only if listed in AUTO_CENTRE_PLANET_BORDERS; a stored 12 leaves the default 15
		// in place.
		int distance = Integer.parseInt(props.getProperty(KEY_AUTO_CENTER_ON_PLANET_DISTANCE, "15"));
		if (CollectionHelper.contains(distance, AUTO_CENTRE_PLANET_BORDERS)) {
			this.autoCenterROIBorderDistance = distance;
		}
		splitPaneSize = Integer.parseInt(props.getProperty(KEY_SPLIT_PANE_SIZE, "250"));
		autoguideRefreshAnchorCycle = Integer.parseInt(props.getProperty(KEY_REFRESH_AUTOGUIDE_ANCHOR, "10"));
		forceHeapRecovery = Boolean.parseBoolean(props.getProperty(KEY_FORCE_HEAP_RECOVERY, "false"));
		useFITS32Bit = Boolean.parseBoolean(props.getProperty(KEY_USE_FITS_32BIT, "false"));
		initHardwareOnStartup = Boolean.parseBoolean(props.getProperty(KEY_INIT_HARDWARE_ON_STARTUP, "true"));

		registerAndUploadData = Boolean.parseBoolean(props.getProperty(KEY_REGISTER_AND_UPLOAD, "false"));
		email = props.getProperty(KEY_EMAIL, "");
		password = props.getProperty(KEY_PASSWORD, "");
		storeDarks = Boolean.parseBoolean(props.getProperty(KEY_STORE_DARKS, "false"));
		storeFlats = Boolean.parseBoolean(props.getProperty(KEY_STORE_FLATS, "false"));

		captureFirstFrameInLXMode = Boolean.parseBoolean(props.getProperty(KEY_CAPTURE_FIRST_FRAME_LX, "true"));

		autorunSettings = props.getProperty(KEY_AUTORUN_SETTINGS, "");

		fixedFPSUpperLimit = Integer.parseInt(props.getProperty(KEY_FIXED_FPS_UPPER_LIMIT, "100"));

		scope2 = props.getProperty(KEY_SCOPE2, "");
		observerInitials = props.getProperty(KEY_OBSERVER_INITIALS, "");
		alwaysCaptureColor = Boolean.parseBoolean(props.getProperty(KEY_ALWAYS_CAPTURE_COLOR, "false"));
		alwaysCaptureMono = Boolean.parseBoolean(props.getProperty(KEY_ALWAYS_CAPTURE_MONO, "false"));
		disableDebayerWhileRecording = Boolean.parseBoolean(props.getProperty(KEY_DISABLE_DEBAYER_WHILE_RECORDING, "false"));
		autoCentreROI = Boolean.parseBoolean(props.getProperty(KEY_AUTO_CENTRE_ROI, "false"));
		autoCenterROIOnPlanetUseOffsetFromCentre = Boolean.parseBoolean(props.getProperty(KEY_AUTO_CENTER_ON_PLANET_USE_OFFSET, "false"));
		autoCenterROIOnPlanetOffset = Integer.parseInt(props.getProperty(KEY_AUTO_CENTER_ON_PLANET_OFFSET, "20"));
		autoLockROIOnPlanet = Boolean.parseBoolean(props.getProperty(KEY_AUTO_LOCK_ON_PLANET, "false"));
		autoLockROIOnPlanetDistance = Integer.parseInt(props.getProperty(KEY_AUTO_LOCK_ON_PLANET_DISTANCE, "20"));
		roiMoveStepSize = Integer.parseInt(props.getProperty(KEY_ROI_MOVE_STEP_SIZE, "4"));
		multicoreSupport = Boolean.parseBoolean(props.getProperty(KEY_MULTICORE_SUPPORT, "true"));
		histoCalculateThreaded = Boolean.parseBoolean(props.getProperty(KEY_HISTO_THREADED, "false"));
		useHistoSeparateLine = Boolean.parseBoolean(props.getProperty(KEY_HISTO_SEPARATE_LINE, "false"));
		histoSeparateChannels = Boolean.parseBoolean(props.getProperty(KEY_HISTO_SEPARATE_CHANNELS, "false"));
		showColorOffsetInHisto = Boolean.parseBoolean(props.getProperty(KEY_HISTO_COLOR_OFFSET, "false"));
		histoColorAlpha = Integer.parseInt(props.getProperty(KEY_HISTO_COLOR_ALPHA, "128"));
		useCompactLayout = Boolean.parseBoolean(props.getProperty(KEY_COMPACT_LAYOUT, "false"));
		logSensorTempEvery = Integer.parseInt(props.getProperty(KEY_LOG_SENSOR_TEMP_EVERY, "10"));
		// Computed after longTaskSeconds is read; a stored 3 gives 3000.
		longTaskMillis = longTaskSeconds * 1000;
		captureDetailsHideAfterSeconds = Integer.parseInt(props.getProperty(KEY_CAPTURE_DETAILS_HIDE_AFTER, "0"));
		ephemsSouthUp = Boolean.parseBoolean(props.getProperty(KEY_EPHEMS_SOUTH_UP, "false"));
		magnifierZoomValue = Integer.parseInt(props.getProperty(KEY_MAGNIFIER_ZOOM, "2"));
		preProcessingAvgFrames = Integer.parseInt(props.getProperty(KEY_PRE_PROCESSING_AVG_FRAMES, "10"));
		preProcessingStackFrames = Integer.parseInt(props.getProperty(KEY_PRE_PROCESSING_STACK_FRAMES, "10"));
		autostartScript = props.getProperty(KEY_AUTOSTART_SCRIPT, null);
		useUserHome = Boolean.parseBoolean(props.getProperty(KEY_USE_USER_HOME, "false"));
		focuserBacklash = Integer.parseInt(props.getProperty(KEY_FOCUSER_BACKLASH, "0"));
		autoguiderSkipIfSlewing = Boolean.parseBoolean(props.getProperty(KEY_AUTOGUIDER_SKIP_IF_SLEWING, "false"));
		autoguiderUsePulseGuide = Boolean.parseBoolean(props.getProperty(KEY_AUTOGUIDER_USE_PULSE_GUIDE, "false"));
		ascomBitDepth = Integer.parseInt(props.getProperty(KEY_ASCOM_BIT_DEPTH, "16"));
		useIndiServer = Boolean.parseBoolean(props.getProperty(KEY_USE_INDI_SERVER, "false"));
		indiHost = props.getProperty(KEY_INDI_HOST, "localhost");
		indiPort = Integer.parseInt(props.getProperty(KEY_INDI_PORT, "7624"));
		indiConnectDeviceMaxWaitTime = Integer.parseInt(props.getProperty(KEY_INDI_CONNECT_MAX_WAIT, "5"));
		useRotator = Boolean.parseBoolean(props.getProperty(KEY_USE_ROTATOR, "false"));
		rotatorInterface = props.getProperty(KEY_ROTATOR_INTERFACE, "");
		initAdditionalControls(props.getProperty(KEY_ADDITIONAL_CONTROLS, ""));

		// Applied here, before the init steps that follow and before any window is built from
		// these settings.
		GuiUtil.setLookAndFeel(lookAndFeel);

		// The order of these steps matters: initFilter fills the filter list that
		// initFocuserFilters and initRotatorFilters search by name, and initCaptureProfiles sets
		// currentProfile and builds the ephemerides from its planet.
		HPC.initHotpixels();
		initFilter(showFilterPosition);
		initSettings();
		initScreenSettings();
		initDisplayProperties();
		initVerticalToolbarActions();
		initHorizontalToolbarActions();
		initZoomValues();
		initCaptureProfiles();
		initFocuserFilters();
		initRotatorFilters();
		initBoundsMap();
		initBayerMap();
		// Pane settings and reticles receive the raw strings, with an empty string when a key is
		// missing.
		initPaneSettings(props.getProperty(KEY_PANE_SETTINGS, ""));
		initReticles(props.getProperty(KEY_RETICLES, ""));

		// Derives the cached printTimestamps flag from the logfile properties loaded above.
		logFilePropertiesChanged();
	}

	/**
	 * Keeps the directory only if it is non-empty and exists; a null, empty or deleted path
	 * becomes the user's home directory.
	 */
	private String checkedDir(String dir) {
		if (StringUtil.notEmpty(dir) && new File(dir).exists()) {
			return dir;
		}

		return System.getProperty("user.home");
	}

	/**
	 * Replaces the map, then adds each parsed entry under its pane type, so a later entry for the
	 * same type overwrites an earlier one.
	 */
	private void initPaneSettings(String property) {
		taskPaneSettings = new HashMap<TaskPane.PaneType, PaneSetting>();

		try {
			// An exception stops the loop, but the entries parsed before it stay in the map;
			// entries that parse to null are skipped.
			for (String s : property.split(",")) {
				PaneSetting ps = PaneSetting.parse(s);
				if (ps != null) {
					taskPaneSettings.put(ps.type, ps);
				}
			}
		} catch (Exception e) {
			// malformed settings are ignored
		}
	}

	/**
	 * Fills the four slots in order. "10,60" gives {10, 60, 100, 300}; a bad entry stops parsing,
	 * so later slots keep their defaults, and a fifth entry overflows the array and is dropped.
	 */
	private void initReticles(String property) {
		reticles = new int[] { 8, 50, 100, 300 };

		if (StringUtil.isEmpty(property)) {
			return;
		}

		try {
			int index = 0;
			for (String s : property.split(",")) {
				reticles[index++] = Integer.parseInt(s);
			}
		} catch (Throwable e) {
			// malformed or surplus entries are ignored
		}
	}

	/**
	 * Keeps non-empty entries containing "x"; "640x480,,abc" adds only "640x480". Duplicates are
	 * not filtered here.
	 */
	private void parseCustomROIs(String customROIs) {
		try {
			for (String s : customROIs.split(",")) {
				if (!s.isEmpty() && s.indexOf("x") != -1) {
					customROI.add(s);
				}
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * Same filter as parseCustomROIs, applied to the selected sizes.
	 */
	private void parseCustomSelectedROIs(String customROIs) {
		try {
			for (String s : customROIs.split(",")) {
				if (!s.isEmpty() && s.indexOf("x") != -1) {
					customSelectedROI.add(s);
				}
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * Entries that Limit.parse rejects with null are skipped, and entries past the 50th are
	 * dropped; an exception stops parsing but keeps the limits already added.
	 */
	private void parseCustomLimits(String limits) {
		try {
			for (String s : limits.split(",")) {
				Limit limit = Limit.parse(s);
				if (limit != null && customLimits.size() < MAX_CUSTOM_LIMITS) {
					customLimits.add(limit);
				}
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * The stored size defaults to the maximum, then is clamped: with a maximum of 1024, 2000
	 * becomes 1024, 10 becomes 32, and a maximum of 0 still gives 32.
	 */
	private void initRamBuffer() {
		int max = getMaxRAMBuffer();
		int buffer = Integer.parseInt(props.getProperty(KEY_RAM_BUFFER, String.valueOf(max)));
		ramBuffer = Math.max(32, Math.min(buffer, max));
	}

	/**
	 * Requires non-null currentProfile, currentFilter, debayerMode and the two buffer directories,
	 * which a completed initProfile provides.
	 */
	public void save() {
		// The current filter is stored in the profile before every profile is saved, so each
		// profile file is written before the ini.
		currentProfile.setLastFilter(currentFilter);
		for (CaptureProfile profile : getCaptureProfiles()) {
			profile.save();
		}

		PrintStream out;
		try {
			// Opening truncates any existing ini. The stream does not flush automatically, and it
			// writes UTF-8 to match the reader in initProfile.
			out = new PrintStream(new FileOutputStream(FILENAME), false, "UTF-8");
		} catch (IOException e) {
			Log.logError("Unable to write profile", e);
			// Returns without writing the ini; the profiles saved above stay saved.
			return;
		}

		// A dummy-camera session stores index 0 instead of its own index.
		out.println(KEY_CAMERA_INDEX + "=" + (useDummyCam ? "0" : camIndex));

		if (heapsize != null && SystemInfo.is64Bit()) {
			out.println(KEY_HEAPSIZE + "=" + String.valueOf(heapsize));
		}

		if (!preferredCam.isEmpty()) {
			out.println(KEY_PREFERRED_CAM + "=" + String.valueOf(preferredCam));
		}

		out.println(KEY_WAIT_FOR_CAMERA + "=" + String.valueOf(waitForCamera));
		out.println(KEY_FLEA3_SICK_MODE + "=" + String.valueOf(useFlea3SickMode));
		out.println(KEY_USE_EXTENDED_GAIN + "=" + String.valueOf(useExtendedGain));
		out.println(KEY_USE_PGR_LX_MODE + "=" + String.valueOf(usePGRLXMode));
		out.println(KEY_DIRECT_SHOW_MAX_WIDTH + "=" + String.valueOf(directShowMaxWidth));
		out.println(KEY_DIRECT_SHOW_MAX_HEIGHT + "=" + String.valueOf(directShowMaxHeight));
		out.println(KEY_DIRECT_SHOW_USE_MONO + "=" + String.valueOf(directShowUseMono));

		if (StringUtil.notEmpty(directShowCamSettings)) {
			out.println(KEY_DIRECT_SHOW_CAM_SETTINGS + "=" + directShowCamSettings.replaceAll("\\\\+", "\\\\\\\\"));
		}

		out.println(KEY_NIGHT_MODE + "=" + String.valueOf(nightMode));
		// The colour is stored as its packed ARGB int from getRGB; GuiUtil.colorFromString reads
		// it back on load.
		out.println(KEY_NIGHT_MODE_COLOR + "=" + nightModeColor.getRGB());
		out.println(KEY_LOOK_AND_FEEL + "=" + lookAndFeel);
		out.println(KEY_ICON_SIZE_FACTOR + "=" + String.valueOf(iconSizeFactor));
		out.println(KEY_FONT_SIZE_INCREMENT + "=" + String.valueOf(fontSizeIncrement));
		out.println(KEY_FONT_NAME + "=" + fontName);
		// Written from Shortcut's current state; getShortcutsString returns the value read at load
		// time.
		out.println(KEY_SHORTCUTS + "=" + Shortcut.getPropertiesString());
		out.println(KEY_SHOW_HISTOGRAM + "=" + String.valueOf(showHistogram));
		out.println(KEY_HISTO_RATE + "=" + String.valueOf(histoRate));
		out.println(KEY_SHOW_HISTO_IN_PREVIEW + "=" + String.valueOf(showHistoInPreview));
		out.println(KEY_HISTO_NOISE + "=" + String.valueOf(useHistoNoise));
		out.println(KEY_HISTO_FULL + "=" + String.valueOf(showFullHistogram));
		out.println(KEY_HISTO_FULL_RGB + "=" + String.valueOf(showHistoFullRGB));
		out.println(KEY_TURN_ON_HISTO + "=" + String.valueOf(turnOnHisto));

		out.println(KEY_SHOW_RGB_CENTRES + "=" + String.valueOf(adcTuning));
		out.println(KEY_ADC_TUNING_FACTOR + "=" + String.valueOf(adcTuningFactor));
		out.println(KEY_ADC_TUNING_AVERAGE + "=" + String.valueOf(adcTuningAverage));
		out.println(KEY_ADC_TUNING_MODE + "=" + String.valueOf(adcTuningMode));
		out.println(KEY_ADC_SEPARATE_WINDOW + "=" + String.valueOf(adcSeparateWindow));

		out.println(KEY_HIDE_HISTO + "=" + String.valueOf(hideHisto));
		// Stored by index to match HistoMode.fromIndex on load.
		out.println(KEY_HISTO_MODE + "=" + String.valueOf(histoMode.getIndex()));
		out.println(KEY_BLOB_MODE + "=" + String.valueOf(blobMode));
		out.println(KEY_FOCUS_ESTIMATOR_TYPE + "=" + focusEstimatorType.name());
		out.println(KEY_ADDITIONAL_CONTROL + "=" + additionalControl.name());
		out.println(KEY_LOG_SESSION + "=" + String.valueOf(logSession));

		// Bounds and toolbar actions are written as lines of their own, keyed by their map key and
		// by the toolbar keys.
		saveBounds(out);
		saveToolbarActions(out);

		out.println(KEY_PANE_SETTINGS + "=" + CollectionHelper.commaSeparatedList(taskPaneSettings.values()));
		// Stored by short name; initCaptureProfiles selects the profile whose short name equals it
		// exactly.
		out.println(KEY_PROFILE + "=" + currentProfile.getShortName());
		out.println(KEY_FILETYPE + "=" + currentFileType.toString());
		// initFilter matches this name case-sensitively, whereas getFilter ignores case.
		out.println(KEY_FILTER + "=" + currentFilter.getName());
		out.println(KEY_FILTERS + "=" + CollectionHelper.commaSeparatedList(getFilters()));
		out.println(KEY_SETTING_BUTTONS + "=" + CollectionHelper.commaSeparatedList(getSettingButtons()));
		out.println(KEY_DISPLAY_INFO + "=" + getDisplayPropertiesString());
		out.println(KEY_ZOOM_VALUES + "=" + StringUtil.toString(getZoomValues(), ","));
		out.println(KEY_ZOOM_GROW_PREVIEW + "=" + String.valueOf(zoomGrowPreview));
		// String.valueOf writes a null script as the text "null", and backslashes are doubled for
		// Properties.load.
		out.println(KEY_FILTER_WHEEL_SCRIPT + "=" + String.valueOf(getFilterWheelScript()).replace("\\", "\\\\"));
		out.println(KEY_AUTO_CONTROL + "=" + String.valueOf(autoControl));

		// Properties.load treats a backslash as an escape character, so each backslash is written
		// as two. For example, C:\data is written as C:\\data and reads back as C:\data. The same
		// rule applies to the other directory values; the DirectShow settings write each run of
		// backslashes as exactly two.
		out.println(KEY_CAPTURE_ROOT + "=" + captureRootDir.replace("\\", "\\\\"));
		out.println(KEY_START_WITH_MAX_SIZE + "=" + String.valueOf(startWithMaxImageSize));
		out.println(KEY_ALWAYS_FIT_SCREEN + "=" + String.valueOf(alwaysFitToScreen));
		out.println(KEY_SINGLE_WINDOW + "=" + String.valueOf(useSingleWindow));
		out.println(KEY_USE_RINGBUFFER + "=" + String.valueOf(useEmergencySnapshot));
		out.println(KEY_RINGBUFFER_START_CAPTURE + "=" + String.valueOf(ringBufferAutoStartCapture));

		out.println(KEY_SHOW_SNAPSHOT_BUTTON + "=" + String.valueOf(showSnapshotButton));
		out.println(KEY_RINGBUFFER_SIZE + "=" + String.valueOf(ringBufferSize));
		// Non-null after load because checkedDir falls back to the home directory.
		out.println(KEY_RINGBUFFER_DIR + "=" + ringBufferDir.replace("\\", "\\\\"));
		out.println(KEY_SNAPSHOT_DIR + "=" + snapshotDir.replace("\\", "\\\\"));

		out.println(KEY_ZIP + "=" + String.valueOf(zipData));
		out.println(KEY_AUTO_DIR + "=" + String.valueOf(autoDir));

		out.println(KEY_LOGFILE_PROPERTIES + "=" + CollectionHelper.commaSeparatedList(logfileProperties));
		out.println(KEY_FILENAME_PROPERTIES + "=" + CollectionHelper.commaSeparatedList(filenameProperties));
		out.println(KEY_FOLDER_PROPERTIES + "=" + CollectionHelper.commaSeparatedList(folderProperties));

		out.println(KEY_WINJUPOS_NAMING + "=" + String.valueOf(winJUPOSNaming));
		out.println(KEY_PVOL_NAMING + "=" + String.valueOf(pvolNaming));

		out.println(KEY_EXTENDED_AVI + "=" + String.valueOf(extendedAviMode));
		out.println(KEY_COMPRESS_AVI + "=" + String.valueOf(compressAvi));

		out.println(KEY_DAY_PATTERN + "=" + dayPattern);
		out.println(KEY_TIME_PATTERN + "=" + timePattern);
		out.println(KEY_SCALE_SER + "=" + String.valueOf(scaleSER));
		out.println(KEY_BEEP + "=" + String.valueOf(beep));
		out.println(KEY_DISPLAY_OPTIONS + "=" + String.valueOf(displayOptions));
		out.println(KEY_DISPLAY_TIME + "=" + String.valueOf(displayTime));
		out.println(KEY_TIMESTAMP + "=" + String.valueOf(timestamp));
		out.println(KEY_USE_ROLLOVER + "=" + String.valueOf(useRollover));
		out.println(KEY_USE_RGB_SEQUENCE + "=" + String.valueOf(useRgbSequence));
		out.println(KEY_RESET_RGB_SEQUENCE + "=" + String.valueOf(resetRGBSequence));
		out.println(KEY_RGB_SEQUENCE + "=" + rgbSequence);
		out.println(KEY_RGB_DELAY + "=" + String.valueOf(rgbDelay));
		out.println(KEY_USE_FILTER_WHEEL + "=" + String.valueOf(useFilterWheel));
		out.println(KEY_FILTER_WHEEL_INTERFACE + "=" + filterWheelInterface);
		out.println(KEY_FILTER_WHEEL_SEQUENCE + "=" + filterWheelSequence);
		out.println(KEY_FILTER_WHEEL_COM_PORT + "=" + filterWheelComPort);
		out.println(KEY_FILTER_WHEEL_BURSTS + "=" + String.valueOf(filterWheelBursts));
		out.println(KEY_FILTER_WHEEL_SHOW_POS + "=" + String.valueOf(showFilterPosition));

		out.println(KEY_USE_AUTOGUIDER + "=" + String.valueOf(useAutoguider));
		out.println(KEY_AUTOGUIDER_INTERFACE + "=" + autoguiderInterface);
		out.println(KEY_AUTOGUIDER_RATE + "=" + String.valueOf(autoguiderCorrectionRate));
		out.println(KEY_AUTOGUIDER_RA_DURATION + "=" + String.valueOf(autoguiderRADuration));
		out.println(KEY_AUTOGUIDER_DEC_DURATION + "=" + String.valueOf(autoguiderDECDuration));
		out.println(KEY_AUTOGUIDER_RA_TOLERANCE + "=" + String.valueOf(autoguiderRATolerance));
		out.println(KEY_AUTOGUIDER_DEC_TOLERANCE + "=" + String.valueOf(autoguiderDECTolerance));
		out.println(KEY_AUTOGUIDER_RA_BACKLASH + "=" + String.valueOf(autoguiderRABacklash));
		out.println(KEY_AUTOGUIDER_DEC_BACKLASH + "=" + String.valueOf(autoguiderDECBacklash));
		out.println(KEY_AUTOGUIDER_FLIP_RA + "=" + String.valueOf(autoguiderFlipRA));
		out.println(KEY_AUTOGUIDER_FLIP_DEC + "=" + String.valueOf(autoguiderFlipDEC));
		out.println(KEY_AUTOGUIDER_RATE_RA + "=" + String.valueOf(autoguiderRateRA));
		out.println(KEY_AUTOGUIDER_RATE_DEC + "=" + String.valueOf(autoguiderRateDEC));
		out.println(KEY_AUTOGUIDER_RA_FACTOR + "=" + String.valueOf(autoguiderRAFactor));
		out.println(KEY_AUTOGUIDER_COM_PORT + "=" + autoguideComPort);
		out.println(KEY_AUTOGUIDE_THREADED + "=" + String.valueOf(autoguideThreaded));
		out.println(KEY_AUTOGUIDE_SHOW_TARGET + "=" + String.valueOf(autoguiderShowTargetSpot));
		out.println(KEY_AUTOGUIDE_PAUSE_CAPTURE + "=" + String.valueOf(autoguiderPauseCapture));
		out.println(KEY_AUTOGUIDE_PREFER_MOVE_AXIS + "=" + String.valueOf(autoguiderPreferMoveAxis));

		out.println(KEY_USE_AXIS_CORRECTION + "=" + String.valueOf(useAxisCorrection));
		out.println(KEY_USE_AXIS_BETWEEN_FRAMES_DELAY + "=" + String.valueOf(axisBetweenFramesDelay));
		out.println(KEY_USE_AXIS_DITHERING + "=" + String.valueOf(useAxisDithering));
		out.println(KEY_USE_AXIS_BETWEEN_FRAMES + "=" + String.valueOf(useAxisBetweenFrames));
		out.println(KEY_AXIS_IGNORE_DIRECTIONS + "=" + String.valueOf(axisIgnoreDirections));
		out.println(KEY_AXIS_RATE_RA + "=" + String.valueOf(axisRARate));
		out.println(KEY_AXIS_RATE_DEC + "=" + String.valueOf(axisDECRate));
		out.println(KEY_AXIS_DURATION_RA + "=" + String.valueOf(axisRADuration));
		out.println(KEY_AXIS_DURATION_DEC + "=" + String.valueOf(axisDECDuration));

		out.println(KEY_USE_FOCUSER + "=" + String.valueOf(useFocuser));
		out.println(KEY_FOCUSER_INTERFACE + "=" + focuserInterface);
		out.println(KEY_FOCUSER_FILTERS + "=" + getFocuserFiltersString());
		out.println(KEY_FOCUSER_AUTO_SAVE + "=" + String.valueOf(autoSaveFocusPos));
		out.println(KEY_FOCUSER_RELATIVE + "=" + String.valueOf(relativeFocusPos));
		out.println(KEY_FOCUSER_THREADED + "=" + String.valueOf(runFocusThreaded));
		out.println(KEY_FOCUSER_SYNC_TIME + "=" + String.valueOf(focuserSyncTime));
		out.println(KEY_FOCUSER_STEP + "=" + String.valueOf(focuserStep));
		out.println(KEY_FOCUSER_STEP_FAST + "=" + String.valueOf(focuserStepFast));

		// Changes the in-memory list too: with customROI [640x480, 800x600] and selected
		// [800x600], customROI becomes [800x600]. When nothing is selected every size is kept.
		if (!customSelectedROI.isEmpty()) {
			customROI.retainAll(customSelectedROI);
		}

		out.println(KEY_USER_ROI + "=" + CollectionHelper.commaSeparatedList(customROI));
		out.println(KEY_USER_SELECTED_ROI + "=" + CollectionHelper.commaSeparatedList(customSelectedROI));
		out.println(KEY_USER_LIMIT + "=" + CollectionHelper.commaSeparatedList(customLimits));
		// Written in the "WxH" form that CamHelper.parseROI reads on load.
		out.println(KEY_CROSSHAIR_OFFSET + "=" + getCrosshairOffset().width + "x" + getCrosshairOffset().height);
		out.println(KEY_TRACK_CUTOUT_BOX + "=" + String.valueOf(trackCutOutBox));
		out.println(KEY_PREVIEW_RATE + "=" + previewRate.name());
		out.println(KEY_CAPTURE_BOOST + "=" + previewCaptureRate.name());
		out.println(KEY_SYNC_FPS + "=" + String.valueOf(syncFPS));
		out.println(KEY_FPS + "=" + String.valueOf(fps));
		out.println(KEY_CAM_THREAD_PRIO + "=" + String.valueOf(camThreadPrio));
		out.println(KEY_SAVE_THREAD_PRIO + "=" + String.valueOf(saveThreadPrio));
		out.println(KEY_MAXIMIZE_SAVE_PRIO + "=" + String.valueOf(maxSaveThreadPrioAfterCaptureFinished));
		out.println(KEY_MAX_CAM_ERRORS + "=" + String.valueOf(maxCamErrors));
		out.println(KEY_CREATE_JPG_PREVIEW + "=" + String.valueOf(createJPGPreview));

		out.println(KEY_USE_RAM_BUFFER + "=" + String.valueOf(useRamBuffer));
		out.println(KEY_RAM_BUFFER + "=" + String.valueOf(ramBuffer));
		out.println(KEY_DATA_REFRESH_RATE + "=" + String.valueOf(dataRefreshRate));
		out.println(KEY_PACK_SIZE + "=" + packSize);
		out.println(KEY_TEMP_IN_C + "=" + String.valueOf(tempInCelsius));

		out.println(KEY_FTP + "=" + ftp);
		out.println(KEY_OBSERVER + "=" + observer);
		out.println(KEY_SCOPE1 + "=" + scope1);
		out.println(KEY_SCOPE_DIAMETER + "=" + String.valueOf(scopeDiameter));
		out.println(KEY_LOCATION + "=" + location);

		out.println(KEY_DEBAYER + "=" + String.valueOf(debayer));

		// Read back on load by Debayer.MODE.fromString.
		out.println(KEY_DEBAYER_MODE + "=" + debayerMode.toString());
		// Writes one line per camera, keyed "bayerPattern" plus the camera name, which
		// initBayerMap reads back by prefix.
		saveBayerPattern(out);

		out.println(KEY_ALWAYS_CAPTURE_RAW + "=" + String.valueOf(alwaysCaptureRaw));
		out.println(KEY_AUTO_COMPUTE_THRESHOLD + "=" + String.valueOf(autoComputeThreshold));
		out.println(KEY_HPC + "=" + String.valueOf(useHPC));
		out.println(KEY_BASLER_MODE + "=" + String.valueOf(useAcquisitionSingleMode));
		out.println(KEY_ASK_FOR_DIALOG + "=" + askForDialog);
		out.println(KEY_UPDATE_CHECK_ON_STARTUP + "=" + String.valueOf(checkForUpdates));
		out.println(KEY_FAST_STARTUP + "=" + String.valueOf(fastStartup));
		out.println(KEY_SPEAKER_ON_AFTER_STARTUP + "=" + String.valueOf(enableSpeaker));
		out.println(KEY_PROXY + "=" + proxy);

		out.println(KEY_SAVE_SENSOR_TEMP_LOGFILE + "=" + String.valueOf(saveSensorTempLogfile));
		out.println(KEY_LONG_TASK_IN_SEC + "=" + String.valueOf(longTaskSeconds));
		// The start time of this session, so the next session measures its 12-hour counter reset
		// from it.
		out.println(KEY_LAST_START_DATE + "=" + String.valueOf(startTime));
		// Taken from the Capture singleton, whose counter grows during the session, rather than
		// from this class's captureCounter.
		out.println(KEY_CAPTURE_COUNTER + "=" + Capture.getInstance().captureCounter);
		out.println(KEY_GAIN_AND_EXP_SCROLL_SPEED + "=" + gainAndExposureScrollSpeed);
		out.println(KEY_FLATFIELD_RUNS + "=" + flatfields);
		out.println(KEY_DARKFRAME_RUNS + "=" + darkFrames);
		out.println(KEY_SCROLL_PLANET_TO_VIEW + "=" + String.valueOf(scrollToPlanetOnMaxSize));
		out.println(KEY_VISUAL_GIMMICK + "=" + String.valueOf(showVisualGimmick));
		out.println(KEY_WEBCAM_SUPPORT + "=" + String.valueOf(webcamSupport));
		out.println(KEY_STORE_DARKS + "=" + String.valueOf(storeDarks));
		out.println(KEY_STORE_FLATS + "=" + String.valueOf(storeFlats));
		out.println(KEY_CREATE_CAPTURE_DETAILS + "=" + String.valueOf(createCaptureDetails));

		// A Properties value ends at a line break, so newlines are written as "<br>" and restored
		// on load.
		out.println(KEY_CAPTURE_DETAILS + "=" + String.valueOf(captureDetails).replaceAll("\\n", "<br>"));
		out.println(KEY_LOCATION_LATITUDE + "=" + String.valueOf(locationLatitude));
		out.println(KEY_LOCATION_LONGITUDE + "=" + String.valueOf(locationLongitude));
		out.println(KEY_AUTO_CENTER_ON_PLANET + "=" + String.valueOf(autoCenterROIOnPlanet));
		out.println(KEY_AUTO_CENTER_ON_PLANET_DISTANCE + "=" + String.valueOf(autoCenterROIBorderDistance));
		out.println(KEY_RETICLES + "=" + CollectionHelper.commaSeparatedList(reticles));
		out.println(KEY_CROSSHAIR_OFFSET + "=" + String.format("%dx%d", crosshairOffset.width, crosshairOffset.height));
		out.println(KEY_SPLIT_PANE_SIZE + "=" + String.valueOf(splitPaneSize));
		out.println(KEY_REFRESH_AUTOGUIDE_ANCHOR + "=" + String.valueOf(autoguideRefreshAnchorCycle));
		out.println(KEY_FORCE_HEAP_RECOVERY + "=" + String.valueOf(forceHeapRecovery));
		out.println(KEY_INIT_HARDWARE_ON_STARTUP + "=" + String.valueOf(initHardwareOnStartup));
		// Written from ScreenGamma's current state; initScreenSettings hands the string back to
		// ScreenGamma on load.
		out.println(KEY_SCREEN_SETTINGS + "=" + ScreenGamma.asString());

		out.println(KEY_USE_FITS_32BIT + "=" + String.valueOf(useFITS32Bit));
		out.println(KEY_REGISTER_AND_UPLOAD + "=" + String.valueOf(registerAndUploadData));
		out.println(KEY_EMAIL + "=" + email);
		out.println(KEY_PASSWORD + "=" + password);
		out.println(KEY_CAPTURE_FIRST_FRAME_LX + "=" + String.valueOf(captureFirstFrameInLXMode));
		out.println(KEY_AUTORUN_SETTINGS + "=" + autorunSettings);
		out.println(KEY_FIXED_FPS_UPPER_LIMIT + "=" + String.valueOf(fixedFPSUpperLimit));

		out.println(KEY_SCOPE2 + "=" + scope2);
		out.println(KEY_OBSERVER_INITIALS + "=" + observerInitials);
		out.println(KEY_ADDITIONAL_CONTROLS + "=" + CollectionHelper.commaSeparatedList(additionalControls));
		out.println(KEY_ALWAYS_CAPTURE_COLOR + "=" + String.valueOf(alwaysCaptureColor));
		out.println(KEY_ALWAYS_CAPTURE_MONO + "=" + String.valueOf(alwaysCaptureMono));
		out.println(KEY_DISABLE_DEBAYER_WHILE_RECORDING + "=" + String.valueOf(disableDebayerWhileRecording));
		out.println(KEY_AUTO_CENTRE_ROI + "=" + String.valueOf(autoCentreROI));
		out.println(KEY_AUTO_CENTER_ON_PLANET_USE_OFFSET + "=" + String.valueOf(autoCenterROIOnPlanetUseOffsetFromCentre));
		out.println(KEY_AUTO_CENTER_ON_PLANET_OFFSET + "=" + String.valueOf(autoCenterROIOnPlanetOffset));
		out.println(KEY_AUTO_LOCK_ON_PLANET + "=" + String.valueOf(autoLockROIOnPlanet));
		out.println(KEY_AUTO_LOCK_ON_PLANET_DISTANCE + "=" + String.valueOf(autoLockROIOnPlanetDistance));
		out.println(KEY_ROI_MOVE_STEP_SIZE + "=" + String.valueOf(roiMoveStepSize));
		out.println(KEY_MULTICORE_SUPPORT + "=" + String.valueOf(multicoreSupport));
		out.println(KEY_HISTO_THREADED + "=" + String.valueOf(histoCalculateThreaded));
		out.println(KEY_HISTO_SEPARATE_LINE + "=" + String.valueOf(useHistoSeparateLine));
		out.println(KEY_HISTO_SEPARATE_CHANNELS + "=" + String.valueOf(histoSeparateChannels));
		out.println(KEY_HISTO_COLOR_OFFSET + "=" + String.valueOf(showColorOffsetInHisto));
		out.println(KEY_HISTO_COLOR_ALPHA + "=" + String.valueOf(histoColorAlpha));
		out.println(KEY_COMPACT_LAYOUT + "=" + String.valueOf(useCompactLayout));
		out.println(KEY_LOG_SENSOR_TEMP_EVERY + "=" + String.valueOf(logSensorTempEvery));
		out.println(KEY_CAPTURE_DETAILS_HIDE_AFTER + "=" + String.valueOf(captureDetailsHideAfterSeconds));
		out.println(KEY_EPHEMS_SOUTH_UP + "=" + String.valueOf(ephemsSouthUp));
		out.println(KEY_MAGNIFIER_ZOOM + "=" + String.valueOf(magnifierZoomValue));
		out.println(KEY_PRE_PROCESSING_AVG_FRAMES + "=" + String.valueOf(preProcessingAvgFrames));
		out.println(KEY_PRE_PROCESSING_STACK_FRAMES + "=" + String.valueOf(preProcessingStackFrames));
		// Like the pre-filters, the key is left out when no autostart script is set, so the next
		// load gives null.
		if (StringUtil.notEmpty(autostartScript)) {
			out.println(KEY_AUTOSTART_SCRIPT + "=" + autostartScript.replace("\\", "\\\\"));
		}
		out.println(KEY_USE_USER_HOME + "=" + String.valueOf(useUserHome));
		out.println(KEY_FOCUSER_BACKLASH + "=" + String.valueOf(focuserBacklash));
		out.println(KEY_AUTOGUIDER_SKIP_IF_SLEWING + "=" + String.valueOf(autoguiderSkipIfSlewing));
		out.println(KEY_AUTOGUIDER_USE_PULSE_GUIDE + "=" + String.valueOf(autoguiderUsePulseGuide));
		out.println(KEY_ASCOM_BIT_DEPTH + "=" + String.valueOf(ascomBitDepth));
		out.println(KEY_USE_INDI_SERVER + "=" + String.valueOf(useIndiServer));
		out.println(KEY_INDI_HOST + "=" + indiHost);
		out.println(KEY_INDI_PORT + "=" + String.valueOf(indiPort));
		out.println(KEY_INDI_CONNECT_MAX_WAIT + "=" + String.valueOf(indiConnectDeviceMaxWaitTime));
		out.println(KEY_USE_ROTATOR + "=" + String.valueOf(useRotator));
		out.println(KEY_ROTATOR_INTERFACE + "=" + rotatorInterface);
		out.println(KEY_ROTATOR_FILTERS + "=" + getRotatorFiltersString());

		// The selected pre-filters are stored by class name; a comma is added before every name
		// but the first, so two filters A and B give "A,B".
		if (!capture.getSelectedFilters().isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (IFilter filter : capture.getSelectedFilters()) {
				sb.append(sb.toString().length() == 0 ? "" : ",").append(filter.getClass().getName());
			}
			out.println(KEY_PRE_FILTER + "=" + sb.toString());
		}

		// Written only while true, so an absent key reads back as false.
		if (master) {
			out.println(KEY_MASTER + "=" + String.valueOf(master));
		}

		// Writes out the buffered lines, since autoflush is off, before the file is closed.
		out.flush();
		out.close();
	}

	/**
	 * Each action is stored as its properties string, which Shortcut.initAction parses on load.
	 * Both keys are always written, so on the next load the defaults return only if the key has
	 * been removed from the file.
	 */
	private void saveToolbarActions(PrintStream out) {
		List<String> actions = new ArrayList<String>();
		for (Action a : verticalToolbarActions) {
			actions.add(a.getPropertiesString());
		}
		out.println(KEY_TOOLBAR_VERTICAL_ACTIONS + "=" + CollectionHelper.commaSeparatedList(actions));

		actions = new ArrayList<String>();
		for (Action a : horizontalToolbarActions) {
			actions.add(a.getPropertiesString());
		}
		out.println(KEY_TOOLBAR_HORIZONTAL_ACTIONS + "=" + CollectionHelper.commaSeparatedList(actions));

	}

	/**
	 * Writes each entry as "x,y,width,height" under its own key, in HashMap order; null rectangles
	 * are skipped. Keys not starting with "bounds" are written but not read back.
	 */
	private void saveBounds(PrintStream out) {
		for (String key : boundsMap.keySet()) {
			Rectangle r = boundsMap.get(key);
			if (r != null) {
				out.println(key + "=" + r.x + "," + r.y + "," + r.width + "," + r.height);
			}
		}
	}

	/**
	 * Keys already carry the "bayerPattern" prefix, so initBayerMap picks them up again on load.
	 */
	private void saveBayerPattern(PrintStream out) {
		for (String key : bayerMap.keySet()) {
			out.println(key + "=" + bayerMap.get(key).toString());
		}
	}

	/**
	 * Parses "name=position" entries and matches names against the loaded filters, ignoring case.
	 * "R=1200,X=5" sets R's focus position to 1200 and drops X if no filter X exists. Needs
	 * initFilter to have run.
	 */
	private void initFocuserFilters() {
		String key = props.getProperty(KEY_FOCUSER_FILTERS, "");
		if (key == null || key.isEmpty()) {
			return;
		}

		for (String s : key.split("\\,")) {
			if (s.indexOf('=') != -1) {
				Filter f = null;
				String name = s.substring(0, s.indexOf('='));
				for (Filter filter : filters) {
					if (filter.getName().equalsIgnoreCase(name)) {
						f = filter;
						break;
					}
				}
				if (f != null) {
					try {
						// The position is everything after the first '='; a value that does not
						// parse leaves the filter's position unchanged but still adds it.
						f.setFocusPos(Long.parseLong(s.substring(s.indexOf('=') + 1, s.length())));
					} catch (Throwable e) {
						// the filter is kept without a valid focus position
					}
					focuserFilters.add(f);
				}
			}
		}
	}

	/**
	 * Same "name=position" format as the focuser filters, with the rotator position as a float.
	 */
	private void initRotatorFilters() {
		String key = props.getProperty(KEY_ROTATOR_FILTERS, "");
		if (key == null || key.isEmpty()) {
			return;
		}

		for (String s : key.split("\\,")) {
			if (s.indexOf('=') != -1) {
				// getFilter matches the name ignoring case and returns null for unknown filters,
				// which are then skipped.
				Filter f = getFilter(s.substring(0, s.indexOf('=')));
				if (f != null) {
					try {
						f.setRotatorPos(Float.parseFloat(s.substring(s.indexOf('=') + 1)));
					} catch (Throwable e) {
						// the filter is kept without a valid rotator position
					}
					rotatorFilters.add(f);
				}
			}
		}
	}

	/**
	 * Builds "name=rotatorPosition" entries joined by commas, skipping null filters;
	 * initRotatorFilters parses this form.
	 */
	private String getRotatorFiltersString() {
		List<String> entries = new ArrayList<String>();
		for (Filter f : rotatorFilters) {
			if (f != null) {
				entries.add(f.getName() + "=" + f.getRotatorPos());
			}
		}
		return CollectionHelper.commaSeparatedList(entries);
	}

	/**
	 * Unknown control names are skipped.
	 */
	private void initAdditionalControls(String property) {
		for (String s : property.split(",")) {
			try {
				IFireCam.Control c = IFireCam.Control.valueOf(s);
				if (!additionalControls.contains(c)) {
					additionalControls.add(c);
				}
			} catch (Exception e) {
				continue;
			}
		}
	}

	/**
	 * Loads every ".cap" file in the profiles folder of the working directory. The profile whose
	 * short name equals the stored one becomes current and sets currentSize; if several share that
	 * name, the last one listed wins.
	 */
	private void initCaptureProfiles() {
		String profile = props.getProperty(KEY_PROFILE, "");

		File dir = new File("profiles");
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing, and then no file is loaded.
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(".cap")) {
					CaptureProfile c = new CaptureProfile(file);
					captureProfiles.add(c);
					if (c.getShortName().equals(profile)) {
						currentProfile = c;
						currentSize = c.getSize();
					}
				}
			}
		}

		// Without a match the first loaded profile is used, in the unspecified listFiles order;
		// with no profile files a new default profile is created, so currentProfile is never null
		// afterwards.
		if (currentProfile == null) {
			if (captureProfiles.isEmpty()) {
				captureProfiles.add(new CaptureProfile());
			}
			currentProfile = captureProfiles.get(0);
		}

		initEmphemerides();
	}

	/**
	 * Rebuilds the ephemerides for the current profile's planet; setCurrentProfile calls it again
	 * after a switch.
	 */
	public void initEmphemerides() {
		ephemerides = new Ephemerides(currentProfile.getPlanet());
	}

	/**
	 * Keeps positive integers and skips other tokens, then pads to five with 100: "50,abc,200"
	 * gives [50, 200, 100, 100, 100]. More than five valid values are all kept.
	 */
	private void initZoomValues() {
		StringTokenizer token = new StringTokenizer(props.getProperty(KEY_ZOOM_VALUES, ""), ",");
		zoomValues = new ArrayList<Integer>();
		while (token.hasMoreTokens()) {
			try {
				int i = Integer.parseInt(token.nextToken());
				if (i > 0) {
					zoomValues.add(i);
				}
			} catch (Exception e) {
				continue;
			}
		}

		if (zoomValues.size() != 5) {
			int start = zoomValues.size();
			for (int i = start; i < 5; i++) {
				zoomValues.add(100);
			}
		}
	}

	/**
	 * Unknown names are skipped. If none is left, the four defaults are used as a fixed-size
	 * Arrays.asList list, which rejects adding or removing entries.
	 */
	private void initDisplayProperties() {
		String property = props.getProperty(KEY_DISPLAY_INFO, "");
		List<DisplayProperties> properties = new ArrayList<DisplayProperties>();
		if (!property.isEmpty()) {
			StringTokenizer token = new StringTokenizer(property, ",");
			while (token.hasMoreTokens()) {
				try {
					properties.add(DisplayProperties.valueOf(token.nextToken()));
				} catch (Exception e) {
					continue;
				}
			}
		}

		if (properties.isEmpty()) {
			properties = Arrays.asList(DisplayProperties.Time, DisplayProperties.Frames_Captured,
					DisplayProperties.Filter, DisplayProperties.FPS);
		}

		setDisplayProperties(properties);
	}

	/**
	 * Defaults are used only when the key is missing; a stored value, even one with no parsable
	 * actions, replaces them. Null actions and failing tokens are skipped.
	 */
	private void initVerticalToolbarActions() {
		String property = props.getProperty(KEY_TOOLBAR_VERTICAL_ACTIONS);
		if (property == null) {
			verticalToolbarActions.addAll(Action.getDefaultVerticalToolbarActions());
			return;
		}

		StringTokenizer token = new StringTokenizer(property, ",");
		while (token.hasMoreTokens()) {
			try {
				Action action = Shortcut.initAction(token.nextToken());
				if (action != null) {
					verticalToolbarActions.add(action);
				}
			} catch (Exception e) {
				continue;
			}
		}
	}

	/**
	 * Same rules as the vertical toolbar, for the horizontal key.
	 */
	private void initHorizontalToolbarActions() {
		String property = props.getProperty(KEY_TOOLBAR_HORIZONTAL_ACTIONS);
		if (property == null) {
			horizontalToolbarActions.addAll(Action.getDefaultHorizontalToolbarActions());
			return;
		}

		StringTokenizer token = new StringTokenizer(property, ",");
		while (token.hasMoreTokens()) {
			try {
				Action action = Shortcut.initAction(token.nextToken());
				if (action != null) {
					horizontalToolbarActions.add(action);
				}
			} catch (Exception e) {
				continue;
			}
		}
	}

	/**
	 * Stores the given list itself, so later changes made by the caller show up in getDisplayInfo
	 * and save.
	 */
	public void setDisplayProperties(List<DisplayProperties> properties) {
		this.displayProperties = properties;
	}

	/**
	 * Accepts the stored buttons only when exactly six valid names are found, stopping at the
	 * sixth. With five valid names, the six defaults are used instead, in a fixed-size list.
	 */
	private void initSettings() {
		StringTokenizer token = new StringTokenizer(props.getProperty(KEY_SETTING_BUTTONS, ""), ",");
		List<Settings> settings = new ArrayList<Settings>();
		while (token.hasMoreTokens()) {
			try {
				settings.add(Settings.valueOf(token.nextToken()));
				if (settings.size() == 6) {
					break;
				}
			} catch (Exception e) {
				continue;
			}
		}

		if (settings.size() != 6) {
			settingButtons = Arrays.asList(Settings.General, Settings.AutoAlign, Settings.Filters, Settings.Autoguiding,
					Settings.Settings, Settings.Performance);
		} else {
			settingButtons = settings;
		}
	}

	/**
	 * Keeps the raw string and applies it to ScreenGamma straight away; save writes ScreenGamma's
	 * state, not this field.
	 */
	private void initScreenSettings() {
		screenSettings = props.getProperty(KEY_SCREEN_SETTINGS, "");
		ScreenGamma.fromString(screenSettings);
	}

	/**
	 * Picks up every key starting with "bounds", such as those saveBounds wrote, and parses its
	 * "x,y,width,height" value.
	 */
	private void initBoundsMap() {
		for (Object o : props.keySet()) {
			if (!(o instanceof String)) {
				continue;
			}
			String key = (String) o;
			if (key.startsWith(KEY_BOUNDS)) {
				boundsMap.put(key, CamHelper.parseBounds(props.getProperty(key)));
			}
		}
	}

	/**
	 * Picks up every key starting with "bayerPattern", one per camera, as written by
	 * saveBayerPattern.
	 */
	private void initBayerMap() {
		for (Object o : props.keySet()) {
			if (!(o instanceof String)) {
				continue;
			}
			String key = (String) o;
			if (key.startsWith(KEY_DEBAYER_PATTERN)) {
				bayerMap.put(key, Debayer.BayerPattern.fromString(props.getProperty(key)));
			}
		}
	}

	/**
	 * Builds the filter list from the stored filters; the first entry whose name equals the stored
	 * current filter (default "L") becomes current, and later duplicates do not replace it.
	 */
	private void initFilter(boolean showPos) {
		String filter = props.getProperty(KEY_FILTER, "L");
		StringTokenizer token = new StringTokenizer(props.getProperty(KEY_FILTERS, ""), ",");
		while (token.hasMoreTokens()) {
			String s = token.nextToken();
			Filter f = Filter.fromString(s, showPos);
			filters.add(f);

			if (currentFilter == null && f.getName().equals(filter)) {
				currentFilter = f;
			}
		}

		// If no name matched, for example stored filters R, G and B with current "L", a new L
		// filter is appended and selected, giving R, G, B, L.
		if (currentFilter == null) {
			currentFilter = new Filter("L", null, showPos);
			filters.add(currentFilter);
		}
	}

	/**
	 * Creates and loads the instance on first call only; later calls return the same object. The
	 * check and assignment are not synchronized.
	 */
	public static SystemSettings getCurrent() {
		if (INSTANCE == null) {
			INSTANCE = new SystemSettings();
			INSTANCE.initProfile();
		}
		return INSTANCE;
	}

	/**
	 * Rewrites the stored pattern for SimpleDateFormat: every Y becomes y, every D becomes d and
	 * every m becomes M, so "YYYY-mm-DD" becomes "yyyy-MM-dd". A new formatter is built on each
	 * call.
	 */
	public SimpleDateFormat getDayFormatter() {
		return new SimpleDateFormat(dayPattern.replaceAll("Y", "y").replaceAll("D", "d").replaceAll("m", "M"));
	}

	public SimpleDateFormat getTimeFormatter() {
		return new SimpleDateFormat(timePattern);
	}

	public String getCaptureRootDir() {
		return captureRootDir;
	}

	/**
	 * Builds "name=focusPosition" entries joined by commas, the form initFocuserFilters parses.
	 */
	private String getFocuserFiltersString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < focuserFilters.size(); i++) {
			Filter f = focuserFilters.get(i);
			if (f != null) {
				sb.append(f.getName()).append("=").append(f.getFocusPos());
				if (i + 1 < focuserFilters.size()) {
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Chooses the converter for the current file type. zipData decides between the two TIF
	 * converters and is passed to FIT, PNG, BMP and JPG; other types ignore it, and a type not
	 * listed gives null.
	 */
	public IDataConverter createNewDataConverter() {
		switch (currentFileType) {
		case TIF:
			return zipData ? new TIFDataConverter(zipData) : new TIFFDataConverter(false);
		case FIT:
			return new FITSDataConverter(zipData);
		case FIT_CUBES:
			return new FITSCubesDataConverter();
		case PNG:
			return new PNGDataConverter(zipData);
		case AVI:
			return new AVIDataConverter();
		case SER:
			return new SERDataConverter();
		case SER_GZIP:
			return new SERDataConverterGZIP();
		case BMP:
			return new BMPDataConverter(zipData);
		case JPG:
			return new JPGDataConverter(zipData);
		default:
			break;
		}
		return null;
	}

	public CaptureProfile getCurrentProfile() {
		return currentProfile;
	}

	public List<CaptureProfile> getCaptureProfiles() {
		return captureProfiles;
	}

	public Rectangle getCurrentSize() {
		return currentSize;
	}

	/**
	 * Only width and height are kept: Rectangle(10, 20, 640, 480) is stored as (0, 0, 640, 480).
	 * The cutout box is reset, Capture is told the size changed, and any star tracker box is
	 * cleared.
	 */
	public void setCurrentSize(Rectangle currentSize) {
		this.currentSize = new Rectangle(currentSize.width, currentSize.height);

		getCurrentProfile().resetCutoutBox();
		Capture.getInstance().imageSizeChanged();
		if (getProcessor() != null) {
			getProcessor().setStarTrackerBox(null);
		}
	}

	/**
	 * The field is set first because setCurrentSize resets the cutout box through
	 * getCurrentProfile, which must return the new profile. The edge detector and ephemerides then
	 * follow the new profile.
	 */
	public void setCurrentProfile(CaptureProfile currentProfile) {
		this.currentProfile = currentProfile;
		setCurrentSize(currentProfile.getSize());
		currentProfile.resetCutoutBox();
		Capture.getInstance().initEdgeDetector();
		initEmphemerides();
		stackFramesCount = currentProfile.getStackFrames();
	}

	public void setCaptureRootDir(String captureRootDir) {
		this.captureRootDir = captureRootDir;
	}

	public int getCurrentMode() {
		return currentMode;
	}

	/**
	 * The image processor is rebuilt because isMono16, and so the processor type, depends on this
	 * mode.
	 */
	public void setCurrentMode(int currentMode) {
		this.currentMode = currentMode;
		initImageProcessor();
	}

	public boolean isMono16() {
		if (currentMode == IFireCam.MONO_16) {
			return true;
		}
		return false;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	/**
	 * Case-insensitive, first match wins; returns null when no filter has that name.
	 */
	public Filter getFilter(String name) {
		for (Filter filter : filters) {
			if (filter.getName().equalsIgnoreCase(name)) {
				return filter;
			}
		}
		return null;
	}

	/**
	 * Takes the camera facts in order: camName first, since getDebayerKey depends on it, then the
	 * Bayer and colour flags. setCurrentSize and initImageProcessor run last because they depend
	 * on those values.
	 */
	public void init(IFireCam cam, Rectangle roi, Rectangle maxSize) {
		camName = cam.getName();
		pixelSize = cam.getPixelSize();
		isRawBayer = cam.isRawBayer();
		supportsColorBinning = cam.supportsColorBinning();

		// The camera's own Bayer pattern is stored only when none is saved for this camera, so a
		// pattern chosen by the user is kept.
		if (isRawBayer && bayerMap.get(getDebayerKey()) == null) {
			bayerMap.put(getDebayerKey(), cam.getBayerPattern());
		}

		isColorCam = cam.isColorCam();
		SCALE_12BIT = cam.getScale16BitToShort();
		// Static scale factors shared by all code; a camera scale of 1 gives 16 and a scale of 16
		// gives 256.
		SCALE_16BIT = 16 * SCALE_12BIT;

		Log.logInfo("PixelSize: " + pixelSize);

		if (getCurrentProfile() != null) {
			getCurrentProfile().initFilterValues(cam);
		}

		setCurrentSize(roi);
		maxCamSize = maxSize;

		initImageProcessor();
	}

	/**
	 * True for a raw Bayer camera with debayering on, or for a colour camera that is not raw;
	 * false for a raw camera without debayering and for a mono camera.
	 */
	public boolean useColor() {
		if (isRawBayer && debayer || isColorCam && !isRawBayer) {
			return true;
		}
		return false;
	}

	public boolean isColorNoRaw() {
		if (isColorCam && !isRawBayer) {
			return true;
		}
		return false;
	}

	public Ephemerides getEphemerides() {
		return ephemerides;
	}

	/**
	 * Doubled while the camera worker reports binning; 3.75 becomes 7.5.
	 */
	public double getPixelSize() {
		return CamWorker.INSTANCE.isBinning() ? pixelSize * 2.0 : pixelSize;
	}

	public boolean isInRGBSequence() {
		if (useRgbSequence && currentFilter.isRGB()) {
			return true;
		}

		return false;
	}

	/**
	 * An rgbDelay of -1 keeps the sequence out of the automatic mode; waitForFilter tests for -2.
	 */
	public boolean isInAutoRGBSequence() {
		if (isInRGBSequence() && rgbDelay != -1) {
			return true;
		}
		return false;
	}

	public boolean isDebayer() {
		return isColorCam && debayer;
	}

	/**
	 * Requires raw Bayer data that is not 16-bit mono, and either no binning or a camera that
	 * supports colour binning.
	 */
	public boolean isDebayerAllowed() {
		return isRawBayer && !isMono16() && (!binning || supportsColorBinning);
	}

	public void setDebayer(boolean debayer) {
		this.debayer = debayer;
		initImageProcessor();
	}

	/**
	 * Picks the processor in this order: colour if useColor, else 16-bit mono, else raw Bayer,
	 * else 8-bit mono. A manual threshold from the current profile is applied only when automatic
	 * thresholds are off, which needs a non-null profile.
	 */
	private void initImageProcessor() {
		if (useColor()) {
			imageProcessor = new ImageProcessorColor();
		} else {
			imageProcessor = isMono16() ? new ImageProcessorMono16()
					: isRawBayer ? new ImageProcessorRaw() : new ImageProcessorMono8();
		}
		if (!autoComputeThreshold) {
			imageProcessor.setThresholdInPercent(getCurrentProfile().getAlignmentThresholdInPercent());
		}
	}

	/**
	 * A stored "RGB" is rewritten in place to "R,G,B", so later calls and save see the comma form.
	 */
	public String getRgbSequence() {
		if (rgbSequence != null && rgbSequence.equals("RGB")) {
			rgbSequence = "R,G,B";
		}

		return rgbSequence;
	}

	public void setRgbSequence(String rgbSequence) {
		this.rgbSequence = rgbSequence;
	}

	public List<String> getCustomROI() {
		return customROI;
	}

	public List<String> getCustomSelectedROI() {
		return customSelectedROI;
	}

	/**
	 * True only when the filter wheel supports moving and rgbDelay is -2.
	 */
	public boolean waitForFilter() {
		if (FilterWheelHelper.supportsMoving() && rgbDelay == -2) {
			return true;
		}

		return false;
	}

	public void watchTime() {
		timer = System.currentTimeMillis();
	}

	/**
	 * Seconds since watchTime. Before capture starts it counts down from currentDelayInSeconds: a
	 * delay of 5 with 2.3 s elapsed gives 2.7. Once capture has started it counts up.
	 */
	public double getCountdown() {
		double current = (System.currentTimeMillis() - timer) / 1000.0;
		if (capture.isCaptureStarted()) {
			return current;
		} else {
			return currentDelayInSeconds - current;
		}
	}

	/**
	 * Uses rgbDelay during the automatic RGB sequence and 0 otherwise; an rgbDelay of -2 still
	 * passes the -1 test and gives -2.
	 */
	public int computeCurrentDelayInSeconds() {
		if (isInAutoRGBSequence()) {
			currentDelayInSeconds = rgbDelay;
		} else {
			currentDelayInSeconds = 0;
		}

		return currentDelayInSeconds;
	}

	/**
	 * Also sets the camera class's static acquisition mode: 0 for single mode, 2 otherwise.
	 */
	private void setUseAcquisitionSingleMode(boolean singleMode) {
		this.useAcquisitionSingleMode = singleMode;
		BaslerCam.ACQUISITION_MODE = singleMode ? 0 : 2;
	}

	public boolean isMaster() {
		return master;
	}

	/**
	 * Goes through getFilenameProperties, which may add TIME to the list as a side effect.
	 */
	public boolean isUseTimeUT() {
		return getFilenameProperties().contains(FileProperties.UT);
	}

	public String getFtp() {
		return ftp;
	}

	/**
	 * True only when the ftp string contains both ':' and '@', neither as its first character:
	 * "a:b@c" gives true, "host" gives false.
	 */
	public boolean uploadSession() {
		if (ftp != null && !ftp.isEmpty() && ftp.indexOf(":") > 0 && ftp.indexOf("@") > 0) {
			return true;
		}
		return false;
	}

	public String getFilterWheelScript() {
		return filterWheelScript;
	}

	public boolean useFilterWheelScript() {
		if ((filterWheelScript != null) && (!filterWheelScript.isEmpty())) {
			return true;
		}

		return false;
	}

	public int getPackSize() {
		return packSize;
	}

	public HistoMode getHistoMode() {
		return histoMode;
	}

	/**
	 * Also passes the new mode's step size to the current image processor, if one exists.
	 */
	public void setHistoMode(HistoMode histoMode) {
		this.histoMode = histoMode;
		if (getProcessor() != null) {
			getProcessor().setHistoStepSize(histoMode.getStep());
		}
	}

	public boolean cutoutImage() {
		return cutoutImage;
	}

	public void setCutoutImage(boolean cutoutImage) {
		this.cutoutImage = cutoutImage;
		getCurrentProfile().resetCutoutBox();
	}

	public String getCamName() {
		return camName;
	}

	public int getBlobMode() {
		return blobMode;
	}

	/**
	 * Deepsky profiles always step by 1; other profiles use blobMode.
	 */
	public int getBlobStepSize() {
		return getCurrentProfile().isDeepsky() ? 1 : blobMode;
	}

	public void setBlobMode(int blobMode) {
		this.blobMode = blobMode;
	}

	public Rectangle getCutoutBox() {
		return cutoutImage ? getCurrentProfile().getCutoutBox() : null;
	}

	/**
	 * The cutout box is used only while cutting out and while the profile has a box; otherwise the
	 * full current size is used.
	 */
	public Rectangle getCurrentBox() {
		return cutoutImage && getCurrentProfile().getCutoutBox() != null ? getCurrentProfile().getCutoutBox()
				: getCurrentSize();
	}

	/**
	 * All three must hold: cutout on, box tracking on, and planet alignment in the current
	 * profile.
	 */
	public boolean trackCutoutRectangle() {
		if (cutoutImage && trackCutOutBox && getAlignment() == AutoAlign.Planet) {
			return true;
		}

		return false;
	}

	public AutoAlign getAlignment() {
		return getCurrentProfile().getAlignment();
	}

	public boolean useRAMBuffer() {
		return useRamBuffer;
	}

	/**
	 * The static worker flag is recomputed at once, since it also depends on the file type.
	 */
	public void setUseRAMBuffer(boolean useRamBuffer) {
		this.useRamBuffer = useRamBuffer;
		Worker.BUFFERED = useBufferedWorker();
	}

	/**
	 * 256 below the VM's maximum memory, never below 0; a maximum of 1024 gives 768, and 200 gives
	 * 0.
	 */
	public int getMaxRAMBuffer() {
		return Math.max(0, SystemInfo.getVMMaxMemory() - 256);
	}

	/**
	 * Also writes the result into the static Worker.BUFFERED, so calling this getter updates that
	 * flag.
	 */
	public boolean useBufferedWorker() {
		Worker.BUFFERED = useRAMBuffer() && currentFileType.supportsBufferedWorker();
		return Worker.BUFFERED;
	}

	/**
	 * The flag is always stored, but autoguiding starts or stops only when an autoguider object
	 * exists.
	 */
	public void setAutoguide(boolean selected) {
		autoguide = selected;
		if (autoguider != null) {
			if (selected) {
				autoguider.startAutoguiding();
			} else {
				autoguider.stopAutoguiding();
			}
		}
	}

	public boolean autoguide() {
		return autoguide;
	}

	/**
	 * Returns false without touching hardware unless the wheel is enabled and an interface name is
	 * set; otherwise returns the helper's result.
	 */
	public boolean initFilterWheel() {
		if (useFilterWheel && filterWheelInterface != null && !filterWheelInterface.isEmpty()) {
			return FilterWheelHelper.initFilterWheel(FilterWheel.fromString(filterWheelInterface), filterWheelInterface,
					filterWheelComPort);
		}

		return false;
	}

	/**
	 * Same rule as initFilterWheel: enabled and a named interface, otherwise false.
	 */
	public boolean initAutoguider() {
		if (useAutoguider && autoguiderInterface != null && !autoguiderInterface.isEmpty()) {
			return AutoguiderHelper.initAutoguider(autoguiderInterface, autoguideComPort);
		}

		return false;
	}

	/**
	 * Same rule for the focuser, which needs only the interface name.
	 */
	public boolean initFocuser() {
		if (useFocuser && focuserInterface != null && !focuserInterface.isEmpty()) {
			return FocuserHelper.initFocuser(focuserInterface);
		}

		return false;
	}

	public IFocuser getFocuser() {
		return focuser;
	}

	public void setFocuser(IFocuser focuser) {
		this.focuser = focuser;
	}

	public List<Filter> getFocusFilters() {
		return focuserFilters;
	}

	public List<LogfileProperties> getLogfileProperties() {
		return logfileProperties;
	}

	/**
	 * printTimestamps is a cached copy; this must be called again after the logfile properties
	 * list changes.
	 */
	public void logFilePropertiesChanged() {
		printTimestamps = getLogfileProperties().contains(LogfileProperties.TIMESTAMP);
	}

	public boolean printTimestamps() {
		return printTimestamps;
	}

	/**
	 * Adds TIME to the stored list when missing, so every caller sees TIME and save writes it.
	 */
	public List<FileProperties> getFilenameProperties() {
		if (!filenameProperties.contains(FileProperties.TIME)) {
			filenameProperties.add(FileProperties.TIME);
		}

		return filenameProperties;
	}

	public List<FileProperties> getFolderProperties() {
		return folderProperties;
	}

	public boolean logProperty(LogfileProperties p) {
		return getLogfileProperties().contains(p);
	}

	public Level getLogLevel() {
		return logLevel;
	}

	/**
	 * Also applied to the shared logger at once.
	 */
	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
		Log.logger.setLevel(logLevel);
	}

	public List<Settings> getSettingButtons() {
		return settingButtons;
	}

	public String getShortcutsString() {
		return props.getProperty(KEY_SHORTCUTS);
	}

	public List<Integer> getZoomValues() {
		return zoomValues;
	}

	/**
	 * A position outside the string counts as false. With "1101", position 2 is '0' and gives
	 * false.
	 */
	public boolean askForDialog(int pos) {
		try {
			return askForDialog.charAt(pos) == '1' ? true : false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Unlike askForDialog, a position outside the string is not caught here and throws
	 * StringIndexOutOfBoundsException.
	 */
	public void setAskForDialog(int pos, boolean selected) {
		StringBuilder s = new StringBuilder(askForDialog);
		s.setCharAt(pos, selected ? '1' : '0');
		askForDialog = s.toString();
	}

	public ImageProcessor getProcessor() {
		return imageProcessor;
	}

	public String getDirectShowCamSettings() {
		return directShowCamSettings;
	}

	/**
	 * The colour flag is read again from the camera before the processor is rebuilt, since the
	 * mono choice can change what the camera reports.
	 */
	public void setDirectShowUseMono(boolean selected, IFireCam cam) {
		directShowUseMono = selected;
		isColorCam = cam.isColorCam();
		initImageProcessor();
	}

	public String getProxy() {
		return proxy;
	}

	/**
	 * Before capture only the countdown is shown. During capture each configured property is
	 * appended with two spaces after it, the last one included.
	 */
	public String getDisplayInfo() {
		if (!capture.isCaptureStarted()) {
			return getInfo(DisplayProperties.Time);
		}

		this.displayInfoBuilder.delete(0, displayInfoBuilder.length());

		for (DisplayProperties p : displayProperties) {
			displayInfoBuilder.append(getInfo(p)).append(BLANK);
		}

		return displayInfoBuilder.toString();
	}

	/**
	 * Capture_Counter shows the capture counter minus one, so a counter of 5 displays "4"; types
	 * not listed give an empty string.
	 */
	private String getInfo(DisplayProperties p) {
		switch (p) {
		case Time:
			return GuiUtil.DEC_FORMAT_1D.format(SystemSettings.getCurrent().getCountdown());
		case Frames_Captured:
			return String.valueOf(capture.getStatistics().framesCaptured);
		case Filter:
			return currentFilter.getName();
		case Filter_Counter:
			return currentFilter.getName() + "_" + currentFilter.getRun();
		case Capture_Counter:
			return String.valueOf(capture.captureCounter - 1);
		case FPS:
			return GuiUtil.DEC_FORMAT_1D.format(capture.getStatistics().getCurrentFPS());
		case Filesize:
			return String.valueOf(capture.getStatistics().getFileSize()) + "MB";
		default:
			break;
		}
		return "";
	}

	public List<DisplayProperties> getDisplayProperties() {
		return displayProperties;
	}

	/**
	 * Writes enum names joined by commas, the form initDisplayProperties reads back with valueOf.
	 */
	private String getDisplayPropertiesString() {
		StringBuffer sb = new StringBuffer();
		for (DisplayProperties prop : displayProperties) {
			if (!sb.toString().isEmpty()) {
				sb.append(",");
			}
			sb.append(prop.name());
		}
		return sb.toString();
	}

	/**
	 * A null offset is reported as an empty rectangle, so callers get width and height 0.
	 */
	public Rectangle getCrosshairOffset() {
		return crosshairOffset == null ? new Rectangle() : crosshairOffset;
	}

	public void setAutoComputeThreshold(boolean autoComputeThreshold) {
		this.autoComputeThreshold = autoComputeThreshold;
	}

	/**
	 * Names should start with "bounds" to be read back after a restart, since initBoundsMap keeps
	 * only such keys.
	 */
	public void setBounds(String name, Rectangle bounds) {
		boundsMap.put(name, bounds);
	}

	public Rectangle getBounds(String name) {
		return boundsMap.get(name);
	}

	/**
	 * Stored as "WxH" without the position, and only once: a 640 by 480 ROI adds "640x480" unless
	 * it is already listed.
	 */
	public void rememberCustomROI(Rectangle roi) {
		if (roi != null) {
			String s = roi.width + "x" + roi.height;
			if (!customROI.contains(s)) {
				customROI.add(s);
			}
		}
	}

	public void addCustomSelectedROI(String s) {
		if (!customSelectedROI.contains(s)) {
			customSelectedROI.add(s);
		}
	}

	public void removeCustomSelectedROI(String s) {
		customSelectedROI.remove(s);
	}

	public HashMap<TaskPane.PaneType, PaneSetting> getTaskPaneSettings() {
		return taskPaneSettings;
	}

	public List<Limit> getCustomLimits() {
		return customLimits;
	}

	/**
	 * Skipped when an equal limit is already listed or when 50 are stored.
	 */
	public void rememberUserLimit(Limit limit) {
		if (!getCustomLimits().contains(limit) && getCustomLimits().size() < MAX_CUSTOM_LIMITS) {
			getCustomLimits().add(limit);
		}
	}

	public List<Action> getVerticalToolbarActions() {
		return verticalToolbarActions;
	}

	public List<Action> getHorizontalToolbarActions() {
		return horizontalToolbarActions;
	}

	/**
	 * Rollover is never used in single-window mode, whatever the stored flag says.
	 */
	public boolean useRollover() {
		if (!useSingleWindow && useRollover) {
			return true;
		}

		return false;
	}

	public void setUseRollover(boolean useRollover) {
		this.useRollover = useRollover;
	}

	/**
	 * Returns the stored control if the camera offers it, else the camera's first control other
	 * than Gain and Shutter, else null.
	 */
	public IFireCam.Control getAdditionalControl(IFireCam cam) {
		List<IFireCam.Control> controls = cam.getControls();
		if (additionalControl != null && controls.contains(additionalControl)) {
			return additionalControl;
		}

		for (IFireCam.Control control : controls) {
			if (control != IFireCam.Control.Gain && control != IFireCam.Control.Shutter) {
				return control;
			}
		}

		return null;
	}

	public void setAdditionalControl(IFireCam.Control additionalControl) {
		this.additionalControl = additionalControl;
	}

	/**
	 * More than 12 hours (43,200,000 ms) since the last start resets the counter to 1; a start 13
	 * hours ago gives 1, a start 2 hours ago keeps captureCounter.
	 */
	public int getInititalCaptureCounter() {
		return System.currentTimeMillis() - lastStartTime > 12l * 60 * 60 * 1000 ? 1 : captureCounter;
	}

	/**
	 * Values outside 1 to 5 are treated as 1, while the stored field is left unchanged.
	 */
	public int getGainAndExposureScrollSpeed() {
		if (gainAndExposureScrollSpeed < 1 || gainAndExposureScrollSpeed > 5) {
			return 1;
		}
		return gainAndExposureScrollSpeed;
	}

	/**
	 * "bayerPattern" plus the camera name with all whitespace removed; "Cam 1 X" gives
	 * "bayerPatternCam1X". Before init, camName is empty and the key is just the prefix.
	 */
	private String getDebayerKey() {
		return camName == null ? null : KEY_DEBAYER_PATTERN + camName.replaceAll("\\s", "");
	}

	/**
	 * Without a key, GR is returned. A camera with no stored pattern gets GR stored in the map, so
	 * the next save writes it.
	 */
	public Debayer.BayerPattern getDebayerPattern() {
		String key = getDebayerKey();
		if (key == null) {
			return Debayer.BayerPattern.GR;
		}

		if (bayerMap.get(key) == null) {
			bayerMap.put(key, Debayer.BayerPattern.GR);
		}

		return bayerMap.get(key);
	}

	public void setDebayerPattern(Debayer.BayerPattern pattern) {
		String key = getDebayerKey();
		if (key != null) {
			bayerMap.put(key, pattern);
		}
	}

	/**
	 * True only during a started or pending capture with a planet profile, the option on, and an
	 * ROI smaller than the camera's maximum size. Any exception, such as a missing camera, gives
	 * false.
	 */
	public boolean autoCenterROIOnPlanet() {
		try {
			if (!autoCenterROIOnPlanet || !getCurrentProfile().isPlanet()
					|| !Capture.getInstance().isCaptureStartedOrPending()) {
				return false;
			}

			Rectangle maxSize = (CamWorker.getCam().getMaxSize());

			if (currentSize.width == maxSize.width && currentSize.height == maxSize.height) {
				return false;
			}

			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Negative factors fall back to 1.0 and factors above 2.0 are cut to 2.0; 0 and values up to
	 * 2.0 are kept.
	 */
	public void setIconSizeFactor(double factor) {
		if (factor < 0) {
			this.iconSizeFactor = 1.0;
		} else if (factor > MAX_ICON_SIZE_FACTOR) {
			this.iconSizeFactor = MAX_ICON_SIZE_FACTOR;
		} else {
			this.iconSizeFactor = factor;
		}
	}

	public boolean useRgbSequence() {
		return autorunTimelapse == MODE.AUTORUN ? AutorunUI.useRGBSequence() : useRgbSequence;
	}

	/**
	 * Needs a colour camera that is not in 16-bit mono, with debayering on or the full RGB
	 * histogram option set.
	 */
	public boolean showColorHistogram() {
		return isColorCam && (debayer || showHistoFullRGB) && !isMono16();
	}

	public boolean isScriptRunning() {
		return autorunTimelapse == MODE.SCRIPT;
	}

	/**
	 * Files of the program (log, profiles, darks, flats, plugins, scripts) are resolved against
	 * the working directory.
	 */
	public File getFile(String name) {
		return new File(name);
	}

	/**
	 * The files in the given folder, or null if it does not exist.
	 */
	public File[] getFiles(String folder) {
		return getFile(folder).listFiles();
	}

	public File getScriptFolder() {
		return getFile("scripts");
	}

	public static File getUserHome() {
		return new File(System.getProperty("user.home"));
	}

	/**
	 * Copies the settings file and the profiles, scripts, darks and flats of another installation
	 * into the working directory. Files of the same name are replaced.
	 */
	public void copyFcSettings(File fcFolder) {
		// Files of the same name are replaced, but the loaded settings in memory are not; a later
		// save writes this instance's fields over the copied ini.
		try {
			File ini = new File(fcFolder, FILENAME);
			if (ini.exists()) {
				Files.copy(ini.toPath(), getFile(FILENAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			for (String folder : new String[] { "profiles", "scripts", "darks", "flats" }) {
				// A missing source folder is skipped; subfolders inside a source folder are not
				// copied, only plain files.
				File[] files = new File(fcFolder, folder).listFiles();
				if (files == null) {
					continue;
				}
				Path target = Files.createDirectories(getFile(folder).toPath());
				for (File f : files) {
					if (f.isFile()) {
						Files.copy(f.toPath(), target.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (IOException e) {
			Log.logError("Could not copy settings from " + fcFolder, e);
		}
	}

	public Filter getCurrentFilter() {
		return currentFilter;
	}

	public String getObserver() {
		return observer;
	}

	public String getScope1() {
		return scope1;
	}

	public String getScope2() {
		return scope2;
	}

	public String getLocation() {
		return location;
	}

	public boolean isRawBayer() {
		return isRawBayer;
	}

	public boolean isScaleSER() {
		return scaleSER;
	}

	public boolean saveSensorTempLogfile() {
		return saveSensorTempLogfile;
	}

	/**
	 * Needs the option, an autoguider object, and support for move-axis in that autoguider.
	 */
	public boolean autoguiderPreferMoveAxis() {
		return autoguiderPreferMoveAxis && autoguider != null && autoguider.supportsMoveAxis();
	}

	public boolean useCompactLayout() {
		return useCompactLayout;
	}

	public boolean showColorOffsetInHisto() {
		return showColorOffsetInHisto;
	}

	public int getHistoColorAlpha() {
		return histoColorAlpha;
	}

	/**
	 * In seconds.
	 */
	public int getLogSensorTempEvery() {
		return logSensorTempEvery;
	}

	/**
	 * Separate channels need a colour histogram.
	 */
	public boolean showColorHistogramSeparateChannels() {
		return histoSeparateChannels && showColorHistogram();
	}

	/**
	 * A raw Bayer camera records its raw frames unless it always captures colour.
	 */
	public boolean recordRAW() {
		return isRawBayer && !alwaysCaptureColor;
	}

	/**
	 * True when the captured frames hold three colour bytes per pixel.
	 */
	public boolean useColorData() {
		return useColor() && !recordRAW();
	}

	/**
	 * Locking applies only to planet profiles, whatever the stored flag says.
	 */
	public boolean autoLockROIOnPlanet() {
		return autoLockROIOnPlanet && getCurrentProfile().isPlanet();
	}

	/**
	 * Surface alignment corrects the shift; every other mode centres the object.
	 */
	public AlignmentMethod getAlignmentMethod() {
		return getAlignment() == AutoAlign.Surface ? AlignmentMethod.SHIFT_CORRECTION
				: AlignmentMethod.CENTER_OF_BRIGHTNESS;
	}

	/**
	 * adcTuningMode 0 is the centre method and 1 the limb method.
	 */
	public ADCMode getADCMode() {
		return adcTuningMode == 1 ? ADCMode.OUTLINE : ADCMode.CLASSIC;
	}

	public List<IFireCam.Control> getAdditionalControls() {
		return additionalControls;
	}

	/**
	 * Each control is kept once; removing one not listed changes nothing.
	 */
	public void addAdditionalControl(IFireCam.Control control) {
		if (!additionalControls.contains(control)) {
			additionalControls.add(control);
		}
	}

	public void removeAdditionalControl(IFireCam.Control control) {
		additionalControls.remove(control);
	}

	public IRotator getRotator() {
		return rotator;
	}

	public void setRotator(IRotator rotator) {
		this.rotator = rotator;
	}

	public List<Filter> getRotatorFilters() {
		return rotatorFilters;
	}
}
