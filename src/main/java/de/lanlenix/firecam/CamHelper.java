package de.lanlenix.firecam;

import com.jgoodies.forms.layout.CellConstraints;

import de.lanlenix.firecam.IFireCam.Control;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Helper class for finding/connecting to cameras.
 */
public final class CamHelper {

	/** Default resolutions */
	private static final String DEFAULT_ROI = "100x100,200x200,300x300,400x400,640x480,800x400,600x600,1024x768";

	/** Collects all camera interfaces */
	private static List<CamInterface> ALL_INTERFACES = new ArrayList<CamInterface>();

	static {
		// The position in this list is the persisted cam index (position + 1), used by the
		// settings and the command line. Reordering or inserting shifts every stored index, so add
		// new interfaces at the end. DUMMY must stay last so the numbers printed by
		// getSupportedCamerasInfo keep matching.
		ALL_INTERFACES.add(CamInterface.BASLER_FIRE);
		ALL_INTERFACES.add(CamInterface.BASLER_GIGE);
		ALL_INTERFACES.add(CamInterface.FLYCAPTURE);
		ALL_INTERFACES.add(CamInterface.TIS);
		ALL_INTERFACES.add(CamInterface.AVT);
		ALL_INTERFACES.add(CamInterface.FOCULUS);
		ALL_INTERFACES.add(CamInterface.IDS);
		ALL_INTERFACES.add(CamInterface.OGMA);
		ALL_INTERFACES.add(CamInterface.ASI);
		ALL_INTERFACES.add(CamInterface.QHY);
		ALL_INTERFACES.add(CamInterface.NOVA);
		ALL_INTERFACES.add(CamInterface.ALTAIR);
		ALL_INTERFACES.add(CamInterface.BASLER_USB);
		ALL_INTERFACES.add(CamInterface.ASCOM);
		ALL_INTERFACES.add(CamInterface.SPINNAKER);
		ALL_INTERFACES.add(CamInterface.TOUPTEK);
		ALL_INTERFACES.add(CamInterface.SVBONY);
		ALL_INTERFACES.add(CamInterface.PLAYERONE);
		ALL_INTERFACES.add(CamInterface.LUCID);
		ALL_INTERFACES.add(CamInterface.DUMMY);
	}

	/**
	 * Finds a cam interface for a class or null if not found.
	 * 
	 * @param camClass
	 * @return
	 */
	public static CamInterface findInterface(Class<?> camClass) {
		// This compares Class objects by identity, so only the exact registered class matches, not
		// a subclass.
		for (CamInterface i : ALL_INTERFACES) {
			if (i.camClass == camClass) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Finds a cam interface for a cam index (which is the index in the above
	 * list +1 and can be stored instead of the class)
	 * 
	 * @param camIndex
	 * @return
	 */
	public static CamInterface findInterface(int camIndex) {
		// The index is 1-based. 0 means "don't know", and it and any out-of-range value yield
		// null.
		return ((camIndex > 0) && (camIndex <= ALL_INTERFACES.size())) ? ALL_INTERFACES.get(camIndex - 1) : null;
	}

	/**
	 * Gets the cam index for a cam interface (which is the index in the above
	 * list +1 and can be stored instead of the class).
	 * 
	 * @param camInterface
	 * @return index 1..n or 0 if not existing
	 */
	public static int getCamIndex(CamInterface camInterface) {
		// An interface not in the list makes indexOf return -1, so it maps to 0, the same as null.
		return camInterface == null ? 0 : ALL_INTERFACES.indexOf(camInterface) + 1;
	}

	/**
	 * @return a copy of the supported cam interface types
	 */
	public static List<CamInterface> getSupportedInterfaces() {
		// This returns a copy, so callers cannot alter the static list or its index order.
		return new ArrayList<CamInterface>(ALL_INTERFACES);
	}

	/**
	 * Returns the cam index given on the command line or stored in the system
	 * settings
	 * 
	 * @return 1..n, 0==don't know
	 */
	private static int getCurrentCamIndex() {
		// A positive command-line index overrides the stored setting. 0 falls through to the
		// settings value.
		return (FireCapture.CMD_LINE_CAM > 0) ? FireCapture.CMD_LINE_CAM : SystemSettings.getCurrent().camIndex;
	}

	/**
	 * Gets the list of cam interfaces available to the user in preferred
	 * order.
	 * 
	 * @return
	 */
	public static List<CamInterface> getAvailableCamInterfacesSorted() {
		// This is the display preference order, independent of ALL_INTERFACES. Interfaces not
		// listed here (IDS) are never returned.
		CamInterface[] i = { CamInterface.ASI, CamInterface.FLYCAPTURE, CamInterface.SPINNAKER, CamInterface.TIS,
				CamInterface.QHY, CamInterface.ALTAIR, CamInterface.BASLER_GIGE, CamInterface.BASLER_USB,
				CamInterface.BASLER_FIRE, CamInterface.OGMA, CamInterface.AVT, CamInterface.TOUPTEK,
				CamInterface.SVBONY, CamInterface.FOCULUS, CamInterface.NOVA, CamInterface.PLAYERONE,
				CamInterface.LUCID, CamInterface.ASCOM, CamInterface.DUMMY };
		List<CamInterface> supportedInterfaces = new ArrayList<CamInterface>();
		for (CamInterface camInterface : i) {
			if (camInterface.isAvailableToUser()) {
				supportedInterfaces.add(camInterface);
			}
		}
		return supportedInterfaces;
	}

	private static IFireCam createInstance(CamInterface camInterface) {
		try {
			// The cam class needs a no-arg constructor. Any Throwable, including Errors, is logged
			// and turned into null.
			return (IFireCam) camInterface.camClass.getDeclaredConstructor().newInstance();

		} catch (Throwable e) {
			Log.logError("Unable to create cam instance: " + camInterface.camClass.getCanonicalName(), e);
		}
		return null;
	}

	/**
	 * Creates a new cam of the currently selected interface type.
	 * 
	 * @return a cam instance or null if no cam is selected
	 */
	public static IFireCam initCurrentInterface() {
		CamInterface camInterface = findInterface(getCurrentCamIndex());
		// DUMMY is never instantiated here, so selecting it behaves like no selection.
		if ((camInterface != null) && (camInterface != CamInterface.DUMMY)) {
			return createInstance(camInterface);
		}
		return null;
	}

	/**
	 * Tries to connect to the cam and initializes the system settings when
	 * connection was successful.
	 * 
	 * @param cam
	 * @return true if successful, false if not.
	 */
	public static boolean initCam(IFireCam cam) {
		// The first failing step skips the rest and returns false. FireCamUnsatisfiedLinkException
		// extends FireCamException, so its catch must stay before the FireCamException catch.
		try {
			cam.init();
			cam.prepareAcquisition();

			// Configure max resolution selection
			Rectangle maxROI = cam.getMaxSize();
			// This starts at full sensor size. The settings then receive the ROI read back from
			// the cam, not the requested rectangle.
			cam.setROI(maxROI);

			// Update system settings for appropriate roi and max cam painter
			SystemSettings.getCurrent().init(cam, cam.getROI(), maxROI);

			return true;
		} catch (FireCamUnsatisfiedLinkException ex) {
			// Bring up error dialog with reasoning and HTML based help text
			JEditorPane helpPane = new JEditorPane();
			helpPane.setEditable(false);
			helpPane.setContentType("text/html");
			helpPane.setText(ex.htmlHelpString);
			JScrollPane sp = new JScrollPane(helpPane);
			JPanel helpPanel = new JPanel();
			helpPanel.setLayout(GuiUtil.createGrowingFormLayout());
			helpPanel.add(sp, new CellConstraints(1, 1));
			helpPanel.setPreferredSize(new Dimension(800, 800));
			// Only the missing-SDK case shows a dialog. A null parent centers it on screen, with
			// the reason as title.
			JOptionPane.showMessageDialog(null, helpPanel, ex.reasonString, JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (FireCamException e) {
			Log.logWarning("Unable to init cam: " + cam.getClass().getCanonicalName(), e);
			return false;
		} catch (Throwable e) {
			Log.logWarning("Unable to init cam: " + cam.getClass().getCanonicalName(), e);
			return false;
		}
	}

	/**
	 * Gets the clip, either with (x,y,w,h) or (0,0,w,h) to reset affine
	 * transform
	 * 
	 * @param cam
	 * @param noOffset
	 * @return
	 */
	public static Rectangle getClip(IFireCam cam, boolean noOffset) {
		try {
			Rectangle roi = cam.getROI();
			// Rectangle(w, h) places the clip at 0,0. Null is returned when the cam cannot report
			// its ROI.
			return noOffset ? new Rectangle(roi.width, roi.height) : roi;
		} catch (FireCamException e) {
			return null;
		}
	}

	/**
	 * Tests if current ROI equals max size.
	 * 
	 * @param cam
	 * @return true if so
	 */
	public static boolean isCurrentROIMaxSize(IFireCam cam) {
		try {
			Rectangle roi = cam.getROI();
			Rectangle max = cam.getMaxSize();
			// Only the size is compared, so an offset ROI of full size still counts as max. A cam
			// error gives false.
			if (roi.width == max.width && roi.height == max.height) {
				return true;
			}
			return false;
		} catch (FireCamException e) {
		}
		return false;
	}

	/**
	 * Formats milliseconds delta to string with two to three digits.
	 * 
	 * @param ms
	 * @return
	 */
	public static String getMsString(float ms) {
		// Shorter values get more decimals. Each band ends just below the next power of ten.
		if (ms < 10.0f) {
			return GuiUtil.DEC_FORMAT_3D.format(ms);
		} else if (ms < 100.0f) {
			return GuiUtil.DEC_FORMAT_2D.format(ms);
		} else if (ms < 1000.0f) {
			return GuiUtil.DEC_FORMAT_1D.format(ms);
		} else if (ms < 10000.0f) {
			// The int cast drops the sub-millisecond part before converting to seconds. 1234.9 ms
			// becomes 1234 and is formatted as 1.234 s.
			return GuiUtil.DEC_FORMAT_2D.format(((int) ms) / 1000.0f) + "s";
		} else {
			return GuiUtil.DEC_FORMAT_1D.format(((int) ms) / 1000.0f) + "s";
		}
	}

	/**
	 * Computes the max image buffer size limited to about 600MB
	 * 
	 * @param cam
	 * @return number of frames fitting into the buffer
	 */
	public static int computeMaxImageBufferSize(IFireCam cam) {
		// The product is int pixels, and 2 bytes per pixel are always assumed. A zero width or
		// height throws ArithmeticException.
		int s = cam.getMaxSize().height * cam.getMaxSize().width;
		final int MB_TARGET = 600 * 1024 * 1024; // images buffers
		// MB_TARGET is 629,145,600 bytes. At 1920x1080 one frame is 4,147,200 bytes, giving 151
		// frames.
		int maxFrames = MB_TARGET / (s * 2 /* bytes */);
		return maxFrames;
	}

	/**
	 * Creates a multi-line string with all supported cameras for the .ini
	 * 
	 * @return
	 */
	public static String getSupportedCamerasInfo() {
		StringBuffer sb = new StringBuffer();
		// The output uses CRLF line endings for the .ini file.
		sb.append("# for selecting a specific camera on startup set the\r\n");
		sb.append("# 'camera=' entry  to one of the following numbers:\r\n");
		sb.append("# 0 -> search for any supported camera\r\n");
		// DUMMY is skipped without consuming a number. Because DUMMY is last, each printed number
		// equals getCamIndex of that interface.
		int i = 1;
		for (CamInterface ci : ALL_INTERFACES) {
			if (ci != CamInterface.DUMMY) {
				sb.append(String.format("# %d -> %s \r\n", i++, ci.getDescAndDriver()));
			}
		}
		return sb.toString();
	}

	/**
	 * Each size is clamped to maxROI. Non-numeric or null input yields null, and negative values
	 * are not rejected.
	 */
	public static Rectangle parseROI(Rectangle maxROI, String width, String height) {
		try {
			return new Rectangle(Math.min(Integer.parseInt(width), maxROI.width),
					Math.min(Integer.parseInt(height), maxROI.height));
		} catch (Exception e) {
			return null;
		}
	}

	public static Rectangle parseROI(String roi) {
		if (roi == null) {
			return null;
		}
		String trimmed = roi.trim();
		// The separator is the first 'x' or 'X'. Spaces around it make parseInt fail, so "640 x
		// 480" gives null.
		int index = trimmed.toLowerCase().indexOf("x");
		if (index == -1) {
			return null;
		}
		try {
			return new Rectangle(Integer.parseInt(trimmed.substring(0, index)),
					Integer.parseInt(trimmed.substring(index + 1, trimmed.length())));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses a list of ROIs and only returns ROIs matching a camera.
	 * 
	 * @param formats
	 * @param cam
	 * @return
	 */
	public static List<Rectangle> parseCompatibleROIs(String[] formats, IFireCam cam) {
		List<Rectangle> rois = new ArrayList<Rectangle>();
		Rectangle maxSize = cam.getMaxSize();
		for (String roi : formats) {
			Rectangle r = parseROI(roi);
			// Entries that do not parse or do not fit inside maxSize are silently dropped.
			if (r != null && maxSize.contains(r)) {
				rois.add(r);
			}

		}
		return rois;
	}

	/**
	 * Returns the default ROIs
	 * 
	 * @param maxROI
	 * @return
	 */
	public static List<Rectangle> getDefaultROIs(Rectangle maxROI) {
		List<Rectangle> customROIs = new ArrayList<Rectangle>();
		StringTokenizer token = new StringTokenizer(DEFAULT_ROI, ",");
		while (token.hasMoreTokens()) {
			String s = token.nextToken();
			Rectangle roi = CamHelper.parseROI(s);
			if (roi != null && maxROI.contains(roi)) {
				customROIs.add(roi);
			}
		}
		return customROIs;
	}

	/**
	 * Gets a list of all custom ROIs which match maxROI, up to 40.
	 * 
	 * @param maxROI
	 * @return
	 */
	public static List<Rectangle> getCustomROIs(Rectangle maxROI) {
		List<Rectangle> customROIs = new ArrayList<Rectangle>();
		for (String s : SystemSettings.getCurrent().getCustomROI()) {
			Rectangle roi = CamHelper.parseROI(s);
			// The 40 limit is applied before sorting, so the first 40 matches in settings order
			// are kept, not the smallest ones.
			if (roi != null && maxROI.contains(roi) && customROIs.size() < 40) {
				customROIs.add(roi);
			}
		}
		Collections.sort(customROIs, new Comparator<Rectangle>() {
			@Override
			public int compare(Rectangle o1, Rectangle o2) {
				// Only width is compared. Collections.sort is stable, so equal widths keep their
				// settings order.
				return Integer.valueOf(o1.width).compareTo(Integer.valueOf(o2.width));
			}

		});
		return customROIs;
	}

	/**
	 * Tests a {@link Control} if the ON/OFF flag is supported.
	 * 
	 * @param cam
	 * @param c
	 * @return
	 */
	public static boolean isOnOffSupported(IFireCam cam, Control c) {
		return (c.isOnOffSupported());
	}

	public static boolean isHighSpeed() {
		return CamWorker.getCam().isHighSpeedEnabled();
	}

	/**
	 * Tests a {@link Control} if the ON/OFF flag is on.
	 * 
	 * @param cam
	 * @return
	 */
	public static boolean isEnabled(IFireCam cam, Control c) {
		// Pseudo controls keep their state in the Control itself and need no cam. For real
		// controls, a null cam gives false.
		if (c.isPseudoControl()) {
			return c.enabled;
		} else if (cam != null && cam.isEnabled(c)) {
			return true;
		}
		return false;
	}

	/**
	 * Enables/disables a {@link Control}.
	 * 
	 * @param cam
	 */
	public static void setEnabled(IFireCam cam, Control c, boolean enable) {
		if (c.isPseudoControl()) {
			c.enabled = enable;
		} else {
			cam.setEnabled(c, enable);
		}
	}

	/**
	 * Get a {@link Control}'s value.
	 * 
	 * @param cam
	 * @return
	 */
	public static int getValue(IFireCam cam, Control c) {
		if (c.isPseudoControl()) {
			return c.value;
		} else {
			return cam.getValue(c);
		}
	}

	/**
	 * Gets a {@link Control}'s minimum value.
	 * 
	 * @param cam
	 * @return
	 */
	public static int getMinValue(IFireCam cam, Control c) {
		if (c.isPseudoControl()) {
			return c.min;
		} else {
			return cam.getMinValue(c);
		}
	}

	/**
	 * Gets a {@link Control}'s max Value.
	 * 
	 * @param cam
	 * @return
	 */
	public static int getMaxValue(IFireCam cam, Control c) {
		if (c.isPseudoControl()) {
			return c.max;
		} else {
			return cam.getMaxValue(c);
		}
	}

	/**
	 * Sets a {@link Control}'s value.
	 * 
	 * @param cam
	 * @param c
	 */
	public static void setValue(IFireCam cam, Control c, int value) {
		if (c.isPseudoControl()) {
			c.value = value;
		} else {
			// Real controls are written through CamWorker.INSTANCE, not directly on the cam
			// argument.
			CamWorker.INSTANCE.setValue(c, value);
		}
	}

	/**
	 * Parses bounds string
	 * 
	 * @param bounds
	 * @return parsed bounds
	 */
	public static Rectangle parseBounds(String bounds) {
		return parseBounds(bounds,null);
	}

	/**
	 * Parses bounds string
	 * 
	 * @param bounds
	 * @param defaultRect rect to use if parsing fails
	 * @return parsed bounds
	 */
	public static Rectangle parseBounds(String bounds, Rectangle defaultRect) {
		// The expected format is "x,y,w,h". Any other count, or a non-integer or space-padded
		// field, returns defaultRect. Null bounds throws.
		String[] s = bounds.split(",");
		if (s.length != 4) {
			return defaultRect;
		}
		try {
			return new Rectangle(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]),
					Integer.parseInt(s[3]));
		} catch (NumberFormatException e) {
			return defaultRect;
		}
	}

	/**
	 * Gets the current ROI but with new size, also transferring x/y.
	 * 
	 * @param r new ROI without x/y
	 * @return
	 */
	public static Rectangle getCurrentROI(Rectangle r) {
		// The offset comes from CamWorker's current cam, not from r.
		return new Rectangle(CamWorker.getCam().getX(), CamWorker.getCam().getY(), r.width, r.height);
	}

	/**
	 * Waits until the cam is terminated for up to 5 seconds.
	 */
	public static void waitUntilCamTerminated() {
		try {
			// This polls every 500 ms. The timeout check runs after each sleep, so the wait can
			// reach about 5.5 s.
			long time = System.currentTimeMillis();
			boolean wait = (CamWorker.INSTANCE != null && CamWorker.INSTANCE.isAlive());
			while (wait) {
				Thread.sleep(500);
				wait = (CamWorker.INSTANCE != null && CamWorker.INSTANCE.isAlive()
						&& (System.currentTimeMillis() - time < 5000));
			}
			// Stop cam worker
			if ((CamWorker.INSTANCE != null) && CamWorker.INSTANCE.isAlive()) {
				// This only runs if the worker is still alive after the wait. An interrupt during
				// sleep skips it, because the catch swallows the exception.
				CamWorker.INSTANCE.stop();
			}
		} catch (Exception e) {
		}
	}

}
