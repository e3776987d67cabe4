/*
 * Loads the application's icons from classpath resources under one root folder and holds them as
 * shared static ImageIcon constants. The constants are filled in declaration order while the class
 * initializes. Most of them go through createImage, which builds an icon from a resource URL and
 * logs and returns null when that fails. The rest go through createImageResized, which also scales
 * the icon by the current system settings' icon size factor using resize. colorize is a separate
 * helper that makes a tinted copy of an icon and can draw a short label centred on it.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;

import javax.swing.ImageIcon;

/**
 * Static icon registry plus loading helpers; every field is created once, when the class is first
 * used, and all callers share the same ImageIcon instances.
 */
public class Images {
	
	/**
	 * Prefix for every resource name; the leading slash makes Class.getResource resolve it from
	 * the classpath root, not from this class's package. Being a compile-time constant, it is
	 * usable by the field initializers below even though they run during class initialization.
	 */
	private static final String PATH = "/resources/";
	
	/**
	 * Any of these fields can be null if its resource is missing, because createImage returns null
	 * instead of throwing; code that uses them must allow for a null icon.
	 */
	public static final ImageIcon FIRECAPTURE = Images.createImage("FireCapture.png");
	public static final ImageIcon FIRECAPTURE_BIG = Images.createImage("FireCapture_Big.png");
	
	public static final ImageIcon DELETE_CAPTURE = Images.createImage("trash.png");
	/**
	 * Icons loaded with createImageResized read SystemSettings.getCurrent() during class
	 * initialization, so the settings must be usable before Images is first touched. The factor is
	 * captured once: changing it later does not rescale these fields.
	 */
	public static final ImageIcon DELETE_CAPTURE_SMALL = Images.createImageResized("trash_small.png");
	public static final ImageIcon OPEN_FOLDER = Images.createImage("openFolder.png");
	public static final ImageIcon OPEN_FOLDER_SMALL = Images.createImageResized("openFolder_small.png");
	public static final ImageIcon NEW_FOLDER = Images.createImage("newFolder.png");
	public static final ImageIcon NEW_FOLDER_SMALL = Images.createImageResized("newFolder_small.png");
	/**
	 * With a factor of 1.0 or less this is the same as createImage; only factors above 1.0 produce
	 * a scaled copy.
	 */
	public static final ImageIcon LOGFILE = Images.createImageResized("logfile.png");
	public static final ImageIcon SHORTCUT = Images.createImageResized("shortcut.png");
	public static final ImageIcon CAPTURE_SETTINGS = Images.createImageResized("folderSettings.png");
	public static final ImageIcon RESET_CAPTURE_COUNTER = Images.createImageResized("counter-reset.png");
	
	public static final ImageIcon RETICLE = Images.createImageResized("reticle.png");
	public static final ImageIcon DARK = Images.createImageResized("darkframe.png");
	public static final ImageIcon FLAT = Images.createImageResized("flatfield.png");

	public static final ImageIcon FOCUS_HELP = Images.createImageResized("focusHelp.png");
	
	public static final ImageIcon NEW_PROFILE = Images.createImageResized("new.png");
	public static final ImageIcon EDIT_PROFILE = Images.createImageResized("edit.png");
	public static final ImageIcon DEL_PROFILE = Images.createImageResized("delete.png");
	
	public static final ImageIcon START = Images.createImageResized("start.png");
	public static final ImageIcon STOP = Images.createImageResized("stop.png");
	public static final ImageIcon PAUSE = Images.createImageResized("pause.png");
	
	public static final ImageIcon SUN = Images.createImageResized("sun.png");
	public static final ImageIcon SUN_HALPHA = Images.createImageResized("sun_halpha.png");
	public static final ImageIcon SUN_CAK = Images.createImageResized("sun_cak.png");
	public static final ImageIcon VENUS = Images.createImageResized("venus.png");
	public static final ImageIcon MERCURY = Images.createImageResized("mercury.png");
	public static final ImageIcon MARS = Images.createImageResized("mars.png");
	public static final ImageIcon JUPITER = Images.createImageResized("jupiter.png");
	public static final ImageIcon MOON = Images.createImageResized("moon.png");
	public static final ImageIcon SATURN = Images.createImageResized("saturn.png");
	public static final ImageIcon URANUS = Images.createImageResized("uranus.png");
	public static final ImageIcon NEPTUNE = Images.createImageResized("neptune.png");
	public static final ImageIcon PLUTO = Images.createImageResized("pluto.png");
	public static final ImageIcon DEEPSKY = Images.createImageResized("deepsky.png");
	/**
	 * The UNKNOWN icon reuses the earth image rather than a dedicated one.
	 */
	public static final ImageIcon UNKNOWN = Images.createImageResized("earth.png");
	public static final ImageIcon TEST = Images.createImageResized("test.png");
	public static final ImageIcon DOUBLE_STAR = Images.createImageResized("doublestar.png");
	public static final ImageIcon STAR = Images.createImageResized("star.png");
	public static final ImageIcon ISS = Images.createImageResized("iss.png");
	
	// Planets/objects (big)
	public static final ImageIcon SUN_BIG = Images.createImage("sun_48x48.png");
	/**
	 * The 48x48 variants are always loaded at their native size, whatever the icon size factor is.
	 */
	public static final ImageIcon SUN_HALPHA_BIG = Images.createImage("sun_halpha_48x48.png");
	public static final ImageIcon SUN_CAK_BIG = Images.createImage("sun_cak_48x48.png");
	public static final ImageIcon VENUS_BIG = Images.createImage("venus_48x48.png");
	public static final ImageIcon MERCURY_BIG = Images.createImage("mercury_48x48.png");
	public static final ImageIcon MARS_BIG = Images.createImage("mars_48x48.png");
	public static final ImageIcon JUPITER_BIG = Images.createImage("jupiter_48x48.png");
	public static final ImageIcon MOON_BIG = Images.createImage("moon_48x48.png");
	public static final ImageIcon SATURN_BIG = Images.createImage("saturn_48x48.png");
	public static final ImageIcon URANUS_BIG = Images.createImage("uranus_48x48.png");
	public static final ImageIcon NEPTUNE_BIG = Images.createImage("neptune_48x48.png");
	public static final ImageIcon PLUTO_BIG = Images.createImage("pluto_48x48.png");
	public static final ImageIcon DEEPSKY_BIG = Images.createImage("deepsky_48x48.png");
	public static final ImageIcon UNKNOWN_BIG = Images.createImage("earth_48x48.png");
	public static final ImageIcon TEST_BIG = Images.createImage("test_48x48.png");
	public static final ImageIcon DOUBLE_STAR_BIG = Images.createImage("doublestar_48x48.png");
	public static final ImageIcon STAR_BIG = Images.createImage("star_48x48.png");
	public static final ImageIcon ISS_BIG = Images.createImage("iss_48x48.png");
	
	public static final ImageIcon UP = Images.createImage("up.png");
	public static final ImageIcon UP_S = Images.createImage("upS.png");
	public static final ImageIcon UP_N = Images.createImage("upN.png");
	public static final ImageIcon UP_PRESSED = Images.createImage("up_pressed.png");
	public static final ImageIcon LEFT = Images.createImage("left.png");
	public static final ImageIcon LEFT_W = Images.createImage("leftW.png");
	public static final ImageIcon LEFT_E = Images.createImage("leftE.png");
	public static final ImageIcon LEFT_PRESSED = Images.createImage("left_pressed.png");
	public static final ImageIcon RIGHT = Images.createImage("right.png");
	public static final ImageIcon RIGHT_E = Images.createImage("rightE.png");
	public static final ImageIcon RIGHT_W = Images.createImage("rightW.png");
	public static final ImageIcon RIGHT_PRESSED = Images.createImage("right_pressed.png");
	public static final ImageIcon DOWN = Images.createImage("down.png");
	public static final ImageIcon DOWN_S = Images.createImage("downS.png");
	public static final ImageIcon DOWN_N = Images.createImage("downN.png");
	public static final ImageIcon DOWN_PRESSED = Images.createImage("down_pressed.png");
	
	// Double-step arrows (32x32)
	public static final ImageIcon UP_S_X2 = Images.createImage("upS_x2.png");
	/**
	 * These arrows and the plain arrows above are loaded unscaled, so their pixel size does not
	 * follow the icon size factor.
	 */
	public static final ImageIcon UP_N_X2 = Images.createImage("upN_x2.png");
	public static final ImageIcon LEFT_W_X2 = Images.createImage("leftW_x2.png");
	public static final ImageIcon LEFT_E_X2 = Images.createImage("leftE_x2.png");
	public static final ImageIcon RIGHT_E_X2 = Images.createImage("rightE_x2.png");
	public static final ImageIcon RIGHT_W_X2 = Images.createImage("rightW_x2.png");
	public static final ImageIcon DOWN_S_X2 = Images.createImage("downS_x2.png");
	public static final ImageIcon DOWN_N_X2 = Images.createImage("downN_x2.png");
	
	public static final ImageIcon STATUS_GREEN = Images.createImage("status_green.png");
	public static final ImageIcon STATUS_RED = Images.createImage("status_red.png");
	public static final ImageIcon STATUS_YELLOW = Images.createImage("status_yellow.png");
	
	public static final ImageIcon FILTERS = Images.createImageResized("filters.png");
	public static final ImageIcon WHEEL = Images.createImageResized("wheel.png");
	/**
	 * Animated GIFs loaded with createImage keep the Toolkit image and therefore keep animating.
	 * Passing them through resize would draw them into a single BufferedImage, which holds only
	 * one still frame.
	 */
	public static final ImageIcon WHEEL_ANIMATED = Images.createImage("wheel.gif");
	public static final ImageIcon RGB = Images.createImageResized("rgb.png");
	public static final ImageIcon COLORIZE = Images.createImageResized("fillColor.png");
	public static final ImageIcon FALSE_COLOR = Images.createImageResized("falseColor.png");
	public static final ImageIcon FOCUSER = Images.createImageResized("focuser.png");
	public static final ImageIcon FOCUSER_ANIMATED = Images.createImage("focuser.gif");
	public static final ImageIcon AUTOGUIDE = Images.createImageResized("autoguide.png");
	public static final ImageIcon AUTOGUIDE_ANIMATED = Images.createImage("autoguide.gif");
	public static final ImageIcon INDI = Images.createImageResized("indi.png");
	public static final ImageIcon TELESCOPE = Images.createImageResized("telescope.png");
	public static final ImageIcon ROTATOR = Images.createImageResized("rotator.png");
	public static final ImageIcon OBSERVER = Images.createImageResized("observer.png");
	
	// Camera icons
	public static final ImageIcon ASCOM = Images.createImageResized("ascom.png");
	public static final ImageIcon COOKBOOK = Images.createImageResized("cookbook.png");
	public static final ImageIcon SBIG = Images.createImageResized("sbig.png");
	public static final ImageIcon HOMEYER = Images.createImageResized("homeyer.png");
	public static final ImageIcon DFM = Images.createImageResized("dfm.png");
	public static final ImageIcon TRUETECH = Images.createImageResized("TrueTech.png");
	public static final ImageIcon CAM_ST4_PORT = Images.createImageResized("cam2.png");
	public static final ImageIcon SHOESTRING = Images.createImageResized("shoestring.png");
	public static final ImageIcon XAGYL = Images.createImageResized("xagyl.png");
	public static final ImageIcon FLI = Images.createImageResized("fli.png");
	public static final ImageIcon CAM_FW = Images.createImageResized("qhy.png");
	
	public static final ImageIcon DATA = Images.createImageResized("data.png");
	public static final ImageIcon SETTINGS = Images.createImageResized("settings.png");
	public static final ImageIcon DEBAYER = Images.createImageResized("debayer.png");
	
	public static final ImageIcon HPC = Images.createImageResized("hpc.png");
	public static final ImageIcon HPC_EXAMPLE = Images.createImage("hpcExample.png");
	public static final ImageIcon ALIGN = Images.createImageResized("align.png");
	public static final ImageIcon TOGGLE_ROI = Images.createImageResized("toggleROI.png");
	public static final ImageIcon CENTER = Images.createImageResized("center.png");
	public static final ImageIcon CENTER_PLANET = Images.createImageResized("centerPlanet.png");
	public static final ImageIcon AUTO_CENTER_PLANET = Images.createImageResized("autoCenterPlanet.png");
	public static final ImageIcon ENABLE_ROI_LOCATION = Images.createImageResized("enableROILocation.png");
	
	public static final ImageIcon PERFORMANCE = Images.createImageResized("performance.png");
	public static final ImageIcon SCOPE = Images.createImageResized("scope.png");
	public static final ImageIcon ERRORLOG = Images.createImageResized("errorlog.png");
	public static final ImageIcon HISTOGRAM = Images.createImageResized("histogram.png");
	public static final ImageIcon DISPLAY = Images.createImageResized("display.png");
	public static final ImageIcon UPDATE = Images.createImageResized("update.png");
	public static final ImageIcon UPLOAD = Images.createImageResized("upload.png");
	/**
	 * This GIF goes through createImageResized, so when the factor is above 1.0 the result is a
	 * still BufferedImage copy rather than the original image.
	 */
	public static final ImageIcon AVI = Images.createImageResized("avi.gif");
	public static final ImageIcon TEMPERATURE = Images.createImageResized("temperature.png");

	public static final ImageIcon PROFILE = Images.createImageResized("profile.png");
	public static final ImageIcon RINGBUFFER = Images.createImageResized("ringbuffer.png");
	public static final ImageIcon SNAPSHOT = Images.createImageResized("snapshot.png");
	
	public static final ImageIcon LAYOUT = Images.createImageResized("layout.png");
	public static final ImageIcon GAIN_UP = Images.createImageResized("gainUp.png");
	public static final ImageIcon GAIN_DOWN = Images.createImageResized("gainDown.png");
	public static final ImageIcon EXP_UP = Images.createImageResized("exposureUp.png");
	public static final ImageIcon EXP_DOWN = Images.createImageResized("exposureDown.png");
	public static final ImageIcon TIMESTAMP = Images.createImageResized("timestamp.png");
	public static final ImageIcon RAM_BUFFER = Images.createImage("buffer.png");
	public static final ImageIcon COLORCHANNELS = Images.createImageResized("colorchannels.png");
	public static final ImageIcon RESTART = Images.createImageResized("restart.png");
	public static final ImageIcon REMOTE_MASK = Images.createImageResized("remote_mask.png");
	public static final ImageIcon ADD = Images.createImageResized("add.png");
	public static final ImageIcon REMOVE = Images.createImageResized("remove.png");
	public static final ImageIcon PLUS = Images.createImageResized("plus.png");
	public static final ImageIcon MINUS = Images.createImageResized("minus.png");
	public static final ImageIcon EYE = Images.createImageResized("eye.png");
	public static final ImageIcon HELP_16 = createImage("help_16.png");
	public static final ImageIcon AUTORUN = Images.createImageResized("autorun.png");
	public static final ImageIcon AUTORUN_SMALL = Images.createImageResized("autorun_small.png");
	public static final ImageIcon AUTORUN_BIG = Images.createImage("autorun_48x48.png");
	public static final ImageIcon TIMELAPSE = Images.createImageResized("timelapse.png");
	public static final ImageIcon TIMELAPSE_BIG = Images.createImage("timelapse_48x48.png");
	public static final ImageIcon PROCESSING = Images.createImageResized("processing.png");
	public static final ImageIcon EVENT_MONITOR = Images.createImageResized("impact3.png");
	public static final ImageIcon SCRIPT = Images.createImageResized("script.png");
	public static final ImageIcon WARNING = Images.createImage("warning.png");
	public static final ImageIcon WARNING_ANIMATED = Images.createImage("warning.gif");
	public static final ImageIcon SESSIONS = Images.createImage("session.png");
	public static final ImageIcon SESSION_BROWSER_BIG = Images.createImage("sessionBrowser_48x48.png");
	public static final ImageIcon AUTOCAPTURE_BIG= Images.createImage("autoCapture_48x48.png");
	public static final ImageIcon AUTOCAPTURE_OFF_BIG= Images.createImage("autoCaptureOff_48x48.png");
	public static final ImageIcon VIDEO= Images.createImage("video2.png");
	
	public static final ImageIcon ICON_DOWN = Images.createImageResized("arrow_down.png");
	public static final ImageIcon ICON_UP = Images.createImageResized("arrow_up.png");
	
	public static final ImageIcon CAPTURE_INFO_OPEN_DETAILS = Images.createImage("captureDetails.png");
	public static final ImageIcon CAPTURE_INFO_OPEN_IMAGE = Images.createImage("imageMagic.png");
	public static final ImageIcon CAPTURE_INFO_PLAY = Images.createImage("play.png");
	
	public static final ImageIcon BACKUP = Images.createImageResized("backup.png");
	public static final ImageIcon RESTORE = Images.createImageResized("restore.png");
	public static final ImageIcon SAVE = Images.createImageResized("save.png");
	public static final ImageIcon LOAD = Images.createImageResized("load.png");
	
	public static final ImageIcon SETTINGS_FILE_BIG = Images.createImage("settings_file_48x48.png");

	public static final ImageIcon FOCUS_LEFT = Images.createImage("focusLeft.png");
	public static final ImageIcon FOCUS_LEFT2 = Images.createImage("focusLeft2.png");
	public static final ImageIcon FOCUS_RIGHT = Images.createImage("focusRight.png");
	public static final ImageIcon FOCUS_RIGHT2 = Images.createImage("focusRight2.png");
	
	public static final ImageIcon WAIT_ANIMATED = Images.createImage("wait.gif");
	/**
	 * A GIF here too: it is only replaced by a scaled still copy when the factor is above 1.0.
	 */
	public static final ImageIcon CANCEL_12 = Images.createImageResized("close.gif");
	public static final ImageIcon CANCEL_32 = Images.createImage("cancel_32x32.png");
	public static final ImageIcon CANCEL = Images.createImageResized("cancel.png");
	public static final ImageIcon TICK_SMALL = Images.createImageResized("tick_small.png");
	
	public static final ImageIcon DEROTATE_LEFT = Images.createImage("derotateLeft.png");
	public static final ImageIcon DEROTATE_RIGHT = Images.createImage("derotateRight.png");
	public static final ImageIcon DEROTATE_REMOVE = Images.createImage("derotateRemove.png");
	public static final ImageIcon DEROTATE_CANCEL = Images.createImage("derotateCancel.png");
	public static final ImageIcon DEROTATE_HELP = Images.createImage("derotateHelp.png");
	public static final ImageIcon DEROTATE_START = Images.createImage("derotateStart.png");
	
	// Capture buttons 
	public static final ImageIcon START_CAPTURE = Images.createImageResized("start.png");
	public static final ImageIcon STOP_CAPTURE = Images.createImageResized("stop.png");
	public static final ImageIcon PAUSE_CAPTURE = Images.createImageResized("pause.png");
	public static final ImageIcon RECORD = Images.createImageResized("rec.png");
	/**
	 * The 32x32 capture button images are loaded unscaled, unlike the start, stop and pause icons
	 * above.
	 */
	public static final ImageIcon START_GREEN = Images.createImage("start_green_32x32.png");
	public static final ImageIcon PAUSE_CAPTURE_BIG = Images.createImage("pause_32x32.png");
	
	// Big capture settings icons
	public static final ImageIcon AVI_BIG = Images.createImage("avi_48x48.png");
	public static final ImageIcon SER_BIG = Images.createImage("ser_48x48.png");
	public static final ImageIcon SER_GZIP_BIG = Images.createImage("ser_gzip_48x48.png");
	public static final ImageIcon BMP_BIG = Images.createImage("bmp_48x48.png");
	public static final ImageIcon TIFF_BIG = Images.createImage("tiff_48x48.png");
	public static final ImageIcon FIT_BIG = Images.createImage("fit_48x48.png");
	public static final ImageIcon FIT_CUBES_BIG = Images.createImage("fit_cubes_48x48.png");
	public static final ImageIcon JPG_BIG = Images.createImage("jpg_48x48.png");
	public static final ImageIcon PNG_BIG = Images.createImage("png_48x48.png");
	public static final ImageIcon DARK_BIG = Images.createImage("dark_48x48.png");
	public static final ImageIcon FLAT_BIG = Images.createImage("flat_48x48.png");
	public static final ImageIcon FPS = Images.createImage("fps.png");
	
	// Big stop condition icons
	public static final ImageIcon LIMIT_SECONDS_BIG = Images.createImage("limit_seconds.png");
	public static final ImageIcon LIMIT_FRAMES_BIG = Images.createImage("limit_frames.png");
	public static final ImageIcon LIMIT_MB_BIG = Images.createImage("limit_mb.png");
	public static final ImageIcon LIMIT_NONE = Images.createImage("limit_none.png");
	
	// Small stop condition icons
	public static final ImageIcon LIMIT_SECONDS = Images.createImageResized("limit_seconds_small.png");
	public static final ImageIcon LIMIT_MINUTES = Images.createImageResized("limit_minutes_small.png");
	public static final ImageIcon LIMIT_FRAMES = Images.createImageResized("limit_frames_small.png");
	public static final ImageIcon LIMIT_MB = Images.createImageResized("limit_mb_small.png");
	public static final ImageIcon LIMIT_NONE_SMALL = Images.createImageResized("limit_none_small.png");

	// Big camera settings icons
	public static final ImageIcon ROI_BIG = Images.createImage("roi_48x48.png");
	
	// Processing icons
	public static final ImageIcon ZOOM = Images.createImageResized("zoom.png");
	public static final ImageIcon ZOOM_BIG = Images.createImage("zoom_48x48.png");
	public static final ImageIcon CUT = Images.createImageResized("cut.png");
	public static final ImageIcon FLIPX = Images.createImageResized("flipX.png");
	public static final ImageIcon FLIPY = Images.createImageResized("flipY.png");
	public static final ImageIcon INVERT = Images.createImageResized("invert.png");
	public static final ImageIcon GAMMA = Images.createImageResized("gamma.png");
	public static final ImageIcon BRIGHTNESS = Images.createImageResized("brightness.png");
	public static final ImageIcon HOVER = Images.createImageResized("hover.png");
	
	public static final ImageIcon FIT_SCREEN = Images.createImageResized("fit_screen.png");
	public static final ImageIcon ADJUST_SCREEN = Images.createImageResized("adjust_screen.png");
	public static final ImageIcon ADJUST_SCREEN_WARNING = Images.createImageResized("adjust_screen_warning.png");
	public static final ImageIcon SPEAKER = Images.createImageResized("speaker.png");
	public static final ImageIcon PLUG = Images.createImageResized("plug.png");
	public static final ImageIcon EPHEMS = Images.createImageResized("ephems.png");
	public static final ImageIcon NIGHTMODE = Images.createImageResized("nightmode.png");
	
	public static final ImageIcon EXPAND = Images.createImage("expand.png");
	public static final ImageIcon COLLAPSE = Images.createImage("collapse.png");
	public static final ImageIcon TUTORIAL = Images.createImage("tutorial.png");
	public static final ImageIcon TUTORIAL_SMALL = Images.createImageResized("tutorial_small.png");
	public static final ImageIcon INFO_SMALL = Images.createImageResized("info_small.png");
	public static final ImageIcon INFO_BIG = Images.createImage("info_big.png");
	
	public static final ImageIcon SCRIPT_IMPORT = Images.createImage("script_import.png");
	public static final ImageIcon SCRIPT_EXPORT = Images.createImage("script_export.png");
	public static final ImageIcon SCRIPT_EXAMPLES = Images.createImage("script_examples.png");
	public static final ImageIcon SCRIPT_TEXT = Images.createImage("script_text.png");
	
	/**
	 * Class.getResource returns null for a missing resource, and the ImageIcon(URL) constructor
	 * then throws a NullPointerException. Catching Throwable turns that case, and any other
	 * failure during loading, into a logged error and a null result, so class initialization
	 * continues for the remaining icons.
	 */
	public static ImageIcon createImage(String name) {
		try {
			return new ImageIcon(Images.class.getResource(PATH + name));
		} catch (Throwable t) {
			Log.logError("Image: " + name + " not found !", t);
			return null;
		}
	}
	
	/**
	 * Same lookup as createImage, unwrapped to the underlying Image; a missing resource gives null
	 * rather than an exception.
	 */
	public static Image getImage(String name) {
		ImageIcon img = createImage(name);
		return img != null ? img.getImage() : null;
	}
		
	/**
	 * Upscales only: a factor of 1.25 turns a 16x16 icon into 20x20, while a factor of 1.0 or 0.8
	 * returns the loaded icon untouched. The null check keeps a missing resource from reaching
	 * resize, which would fail on icon.getImage().
	 */
	public static ImageIcon createImageResized(String name) {
		ImageIcon icon = createImage(name);
		if (icon != null && SystemSettings.getCurrent().iconSizeFactor > 1.0)
			return Images.resize(icon, SystemSettings.getCurrent().iconSizeFactor);
		else
			return icon;
	}
	
	/**
	 * Returns a new icon and never modifies the one passed in. The icon must be non-null, since
	 * its image is read first. With c null and empty text the result simply wraps the same Image
	 * again.
	 */
	public static ImageIcon colorize(ImageIcon icon, Color c, String text) {
		Image img = icon.getImage();
		// First colorize icon
		if (c != null) {
			// The tint is applied through an image filter chain: the filter built from c sits
			// between the original image source and a new Toolkit image.
			ImageFilter filter = new HueFilter(c);
			FilteredImageSource filteredSrc = 
				new FilteredImageSource(img.getSource(), filter);
			img = Toolkit.getDefaultToolkit().createImage(filteredSrc);
		}
		// Then add text if necessary
		if (StringUtil.notEmpty(text)) {
			// The label is drawn on a fresh ARGB canvas with the size of the possibly tinted
			// image, so the pixels around the text keep the icon's transparency.
			BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			// Font size depends on canvas width: a 48-pixel-wide icon gets 22 point, while 32 or
			// less gets 16, because the test is strictly greater than 32.
			Font f = new Font("System", Font.BOLD, bimage.getWidth() > 32 ? 22 : 16);
			Graphics2D g = (Graphics2D) bimage.getGraphics();
			// A null transform means identity; the two true flags turn on antialiasing and
			// fractional metrics for measuring and drawing the text layout.
			FontRenderContext frc = new FontRenderContext(null, true, true);
			TextLayout l = new TextLayout(String.valueOf(text), f, frc);
			// The single digit "1" is shifted 3 pixels further left and every other text 1 pixel,
			// correcting the horizontal centring for that glyph.
			int offset = text.equals("1") ? 3 : 1;
			// Pixel bounds measured at the origin give the rendered text's width and height, which
			// the centring below uses.
			Rectangle r = l.getPixelBounds(null, 0, 0);
			// The base image is painted before the text so the label ends up on top of it.
			g.drawImage(img, 0, 0, null);
			g.setColor(Color.BLACK);
			// Centres the text using integer division: x = width/2 - textWidth/2 - offset and the
			// baseline y = height/2 + textHeight/2. For a 32x32 icon with "12" measuring 18x12
			// pixels this gives x = 16 - 9 - 1 = 6 and y = 16 + 6 = 22.
			l.draw(g, bimage.getWidth()/2 - r.width/2 - offset, bimage.getHeight()/2 + r.height/2);
			g.dispose();
			return new ImageIcon(bimage);
		} else {
			// Without text the possibly tinted image is wrapped directly, with no copy onto a
			// canvas.
			return new ImageIcon(img);
		}
	}
	
	/**
	 * Draws the icon scaled onto a new premultiplied ARGB image and wraps it in a new ImageIcon;
	 * the original icon is left unchanged.
	 */
	public static ImageIcon resize(ImageIcon icon, double factor) {
		Image img = icon.getImage();
		// The cast truncates: 15 * 1.5 = 22.5 becomes 22. The BufferedImage constructor rejects a
		// width or height of 0, which a factor well below 1.0 could produce. Calls from
		// createImageResized only pass factors above 1.0, so they never shrink an icon.
		int width = (int) (icon.getIconWidth() * factor);
		int height = (int) (icon.getIconHeight() * factor);
		BufferedImage resizedImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g2 = resizedImg.createGraphics();
		// Bicubic interpolation and quality alpha interpolation give smoother edges when upscaling
		// small icons than the default nearest-neighbour sampling would.
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		// Drawing with a target width and height does the scaling in a single pass. The null
		// observer is enough because the icon's image has already been loaded by ImageIcon.
		g2.drawImage(img, 0, 0, width, height, null);
		// Disposing releases the graphics context; the finished pixels stay in resizedImg.
		g2.dispose();
		return new ImageIcon(resizedImg);
	}

}
