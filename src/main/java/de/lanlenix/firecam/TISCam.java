/*
 * Controls a camera through native lib* calls and adapts it to the capture application's camera
 * interface. init loads and links the library, opens the chosen camera and caches the sensor size.
 * It then picks one of three exposure interfaces and registers the mono 8- and 16-bit video
 * formats and frame rates the device reports. Exposure is kept in integer shutter units whose
 * meaning depends on that interface; getShutterInMs and getShutterValue convert between those
 * units and milliseconds. ROI, mode and binning changes go through setClip, which picks a video
 * format, sets the clip, reloads frame rates and may change the frame rate to match the exposure.
 * Frame-rate, ROI, binning and start calls from other threads are run on the Swing event dispatch
 * thread with invokeAndWait.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class TISCam extends AbstractFireCam implements IFireCam {
	/**
	 * Chosen once in initExposureInterface; decides how shutter units map to the device value.
	 * ABSOLUTE scales the absolute value by SHUTTER_FACTOR, REGISTER stores the range value
	 * negated, and PHYSICAL passes the range value through as a power-of-two exponent of seconds.
	 */
	public enum ExposureInterface {
		ABSOLUTE, REGISTER, PHYSICAL
	};

	/**
	 * One video format, either as reported by the device or as built by findMatchingFormat; size
	 * is the full or maximum size, and minSize with stepSize are set only for formats whose size
	 * can be chosen freely.
	 */
	private class VideoFormat {
		String format; // e.g Y800 or Y16
		Rectangle size; // e.g. 640x480
		Rectangle minSize;
		Rectangle stepSize;
		boolean is16Bit;

		public boolean is16Bit() {
			return is16Bit;
		}

		public boolean supportsBinning() {
			if (format.indexOf("Binning 2x") != -1) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return format + " -> " + size.toString();
		}

		public boolean isDynamic() {
			return minSize != null && stepSize != null;
		}

	};

	/**
	 * Shutter units per absolute exposure unit: getShutterInMs reads ABSOLUTE units as hundredths
	 * of a millisecond, so a native value of 0.02 becomes 2000 units, that is 20 ms.
	 */
	private static final int SHUTTER_FACTOR = 100000;
	/**
	 * Frame sizes offered as default ROIs when isAR0134 matches; the strings are handed to the
	 * base class's createFormats.
	 */
	private static final String[] FORMATS_AR0132 = new String[] { "96x96",	"128x96", "160x120", "176x144", "240x176", "240x180",
					"320x240", "320x480", "352x240", "352x288", "384x288", "640x240", "640x288", "640x480", "704x576", "720x240",
					"720x288", "720x480", "720x576", "768x576", "1024x768", "1280x720", "1280x960" };

	private static final String libraryName = "TISCam";
	private static boolean libraryLoaded = false;
	static {
		libraryLoaded = SystemInfo.loadLib(TISCam.libraryName);
	}

	/**
	 * Stays ABSOLUTE until init calls initExposureInterface.
	 */
	private ExposureInterface exposureInterface = ExposureInterface.ABSOLUTE;
	/**
	 * Frame rates in ascending order, filled by initFPS; getMinFPS and getMaxFPS read its ends,
	 * and initFPS falls back to two rates so it is not left empty.
	 */
	private int[] availableFPS;
	/**
	 * Mono 8- and 16-bit formats registered by initModel in the device's description order;
	 * findMatchingFormat returns the first one that fits.
	 */
	private ArrayList<VideoFormat> availableFormats;
	/**
	 * Property ids passed to the native getters and setters; getControl maps UI controls onto
	 * them.
	 */
	private static final int VCDID_Gain = 0;
	private static final int VCDID_Exposure = 1;
	private static final int VCDID_Gamma = 2;
	private static final int VCDID_Contrast = 3;
	private static final int VCDID_Hue = 4;
	private static final int VCDID_Saturation = 5;
	private static final int VCDID_Sharpness = 6;
	private static final int VCDID_WhiteBalance = 7;
	private static final int VCDID_BacklightCompensation = 8;
	private static final int VCDID_Brightness = 9;

	private static final int VCDElement_WhiteBalanceBlue = 10;
	private static final int VCDElement_WhiteBalanceRed = 11;
	private static final int VCDElement_WhiteBalanceGreen = 12;
	private static final int VCDID_Denoise = 13;

	/**
	 * Frame timeout in ms handed to libAcquireSingleFrame; setShutter replaces it.
	 */
	private int timeout = 1000;
	/**
	 * Format chosen by the last setClip; null when no registered format fits.
	 */
	private VideoFormat currentFormat;
	/**
	 * Set by setMode and read by findMatchingFormat to limit the candidates to 16-bit or 8-bit
	 * formats.
	 */
	private boolean use16Bit;
	/**
	 * Last gamma passed to setGamma; enableGamma writes it back when gamma is enabled again.
	 */
	private int gamma = 100;
	private boolean gammaEnabled = true;
	/**
	 * Full sensor size cached in init; ensureValidXYOffset clamps offsets against it.
	 */
	private Rectangle maxImageSize;

	// native methods
	private native boolean libInitLibrary();

	private native int libCheckLink();

	private native String libCamNames();

	private native int libNumberCams();

	private native int libInitCam(int camIndex);

	private native int libStartAcquisition();

	private native void libStopAcquisition();

	private native void libEnableBinning(boolean enable);

	private native int libAcquireSingleFrame(int[] rgbPixels, byte[] bytePixels, boolean mono16, int timeout);

	private native int libSetClip(int X, int Y, int width, int height);

	private native int libImageHStep();

	private native int libImageVStep();

	private native int libGetHeight();

	private native int libGetWidth();

	private native int libGetMaxHeight();

	private native int libGetMaxWidth();

	private native int libGetRangeValue(int property);

	private native int libGetRangeMin(int property);

	private native int libGetRangeMax(int property);

	private native boolean libSetRangeValue(int property, int value);

	private native double libGetAbsoluteValue(int property);

	private native double libGetAbsoluteMin(int property);

	private native double libGetAbsoluteMax(int property);

	private native boolean libSetAbsoluteValue(int property, double value);

	private native boolean libIsAbsolutePropertyAvailable(int property);

	private native boolean libIsRangePropertyAvailable(int property);

	private native boolean libIsSwitchPropertyAvailable(int property);

	private native boolean libSetSwitchValue(int property, boolean value);

	private native boolean libGetSwitchValue(int property);

	private native boolean libSetFPS(double value);

	private native double libGetFPS();

	private native void libShowSettings();

	private native String libGetCameraModel();

	private native int libGetLostFrames();

	private native void libGetFramerates(float framerates[]);

	private native void libGetVideoFormatDetails(int index, int[] properties);

	private native String libGetVideoFormat(int channel);

	private native int libGetNumberOfVideoFormats();

	private native String libGetVideoFormatDescription(int index);

	private native int libGetNumberOfVideoFormatDescriptions();

	private native int libSetVideoMode(int mode);

	private native int libSetVideoFormat(String format, boolean use16Bit);

	public TISCam() {
	}

	/**
	 * Builds one INFO message with exposure, gain and gamma in three forms: the corrected values
	 * this class exposes, the native absolute range and the native integer range, plus the auto
	 * switch states. It calls the native getters, so the camera must already be open.
	 */
	public void logValues(int runId) {
		String msg = "------------------------------------------------------------------------------------------------------";
		msg += "Logging TISCam values - Run #" + runId;
		msg += "\r\n" + "Camera model: " + getCameraModel();
		msg += "\r\n" + "Logging TISCam Exposure values:";

		msg += "\r\n" + "Exposure interface: " + exposureInterface;
		msg += "\r\n" + "Timebase: " + getTimebase();

		msg += "\r\n" + "Supports abs Exposure range: " + libIsAbsolutePropertyAvailable(VCDID_Exposure);
		msg += "\r\n" + "Exposure (corrected range) -> min: " + getShutterMin() + " current: " + getShutter() + " max: " + getShutterMax();
		msg += "\r\n" + "Exposure (abs range native) -> min: " + libGetAbsoluteMin(VCDID_Exposure) + " current: " + libGetAbsoluteValue(VCDID_Exposure)
						+ " max: " + libGetAbsoluteMax(VCDID_Exposure);
		msg += "\r\n" + "Exposure (range native) -> min: " + libGetRangeMin(VCDID_Exposure) + " current: " + libGetRangeValue(VCDID_Exposure) + " max: "
						+ libGetRangeMax(VCDID_Exposure);

		msg += "\r\n";
		msg += "\r\n" + "Logging TISCam Gain values:";
		msg += "\r\n" + "Supports abs Gain range: " + libIsAbsolutePropertyAvailable(VCDID_Gain);
		msg += "\r\n" + "Gain (corrected range) -> min: " + getGainMin() + " current: " + getGain() + " max: " + getGainMax();
		msg += "\r\n" + "Gain (abs range native) -> min: " + libGetAbsoluteMin(VCDID_Gain) + " current: " + libGetAbsoluteValue(VCDID_Gain) + " max: "
						+ libGetAbsoluteMax(VCDID_Gain);
		msg += "\r\n" + "Gain (range native) -> min: " + libGetRangeMin(VCDID_Gain) + " current: " + libGetRangeValue(VCDID_Gain) + " max: "
						+ libGetRangeMax(VCDID_Gain);

		msg += "\r\n";
		msg += "\r\n" + "Logging TISCam Gamma  values:";
		msg += "\r\n" + "Supports abs Gamma range: " + libIsAbsolutePropertyAvailable(VCDID_Gamma);
		msg += "\r\n" + "Gamma (corrected range) -> min: " + getGammaMin() + " current: " + getGamma() + " max: " + getGammaMax();
		msg += "\r\n" + "Gamma (abs range native) -> min: " + libGetAbsoluteMin(VCDID_Gamma) + " current: " + libGetAbsoluteValue(VCDID_Gamma)
						+ " max: " + libGetAbsoluteMax(VCDID_Gamma);
		msg += "\r\n" + "Gamma (range native) -> min: " + libGetRangeMin(VCDID_Gamma) + " current: " + libGetRangeValue(VCDID_Gamma) + " max: "
						+ libGetRangeMax(VCDID_Gamma);

		msg += "\r\n";
		msg += "\r\n" + "Auto values:";
		msg += "\r\n" + "Gain-Auto available: " + libIsSwitchPropertyAvailable(VCDID_Gain) + " current: " + libGetSwitchValue(VCDID_Gain);
		msg += "\r\n" + "Exposure-Auto available: " + libIsSwitchPropertyAvailable(VCDID_Exposure) + " current: " + libGetSwitchValue(VCDID_Exposure);
		msg += "\r\n" + "Gamma-Auto available: " + libIsSwitchPropertyAvailable(VCDID_Gamma) + " current: " + libGetSwitchValue(VCDID_Gamma);

		msg += "\r\n";
		LOG.log(Level.INFO, msg);
	}

	public void initLibrary() throws FireCamException {
		if (!libInitLibrary()) {
			throw new FireCamException("could not init Library");
		}
	}

	/**
	 * Fails when the static library load failed or the native link check returns non-zero.
	 */
	public void checkLink() throws FireCamException {
		if (!libraryLoaded || libCheckLink() != 0) {
			throw new FireCamException("TISCam not available");
		}
	}

	@Override
	public void init() throws FireCamException {
		initLibrary();
		checkLink();
		int camIndex = getCameraIndex(libCamNames(), libNumberCams());
		initCam(camIndex);
		maxImageSize = new Rectangle(libGetMaxWidth(), libGetMaxHeight());
		initExposureInterface();
		initModel();
		enableAutoExposure(false);
		logValues(1);
	}

	/**
	 * Absolute support wins. Otherwise an integer range with a negative minimum is treated as a
	 * power-of-two exponent (PHYSICAL) and a non-negative one as a register value, and with
	 * neither available it falls back to PHYSICAL.
	 */
	private void initExposureInterface() {
		if (libIsAbsolutePropertyAvailable(VCDID_Exposure)) {
			exposureInterface = ExposureInterface.ABSOLUTE;
		} else if (libIsRangePropertyAvailable(VCDID_Exposure)) {
			if (libGetRangeMin(VCDID_Exposure) < 0)
				exposureInterface = ExposureInterface.PHYSICAL;
			else
				exposureInterface = ExposureInterface.REGISTER;
		} else {
			exposureInterface = ExposureInterface.PHYSICAL;
		}
	}

	/**
	 * Reads the native detail array as width, height, min width, min height, horizontal step and
	 * vertical step, and returns null when width or height is not positive. Min size and step size
	 * are each kept only when both of their values are positive, so a format is dynamic only if
	 * all four are.
	 */
	private VideoFormat createFormat(String desc, int[] p) {
		VideoFormat f = new VideoFormat();
		f.format = desc;
		f.is16Bit = f.format.startsWith("Y16");
		int width = p[0];
		int height = p[1];
		int minWidth = p[2];
		int minHeight = p[3];
		int hStep = p[4];
		int vStep = p[5];
		if (width > 0 && height > 0) {
			f.size = new Rectangle(width, height);
		} else {
			Log.logInfo("Invalid video format: " + desc);
			return null;
		}
		if (minWidth > 0 && minHeight > 0) {
			f.minSize = new Rectangle(minWidth, minHeight);
		}
		if (hStep > 0 && vStep > 0) {
			f.stepSize = new Rectangle(hStep, vStep);
		}
		return f;
	}

	/**
	 * Reloads frame rates, then registers every description starting with Y800 or Y16, skipping
	 * any that contain Binning or Skipping; the detail array holds 10 values, of which
	 * createFormat reads the first six.
	 */
	private void initModel() {
		initFPS();
		availableFormats = new ArrayList<TISCam.VideoFormat>();
		for (int i = 0; i < libGetNumberOfVideoFormatDescriptions(); i++) {
			String desc = libGetVideoFormatDescription(i);
			if (desc.indexOf("Binning") != -1 || desc.indexOf("Skipping") != -1) {
				continue;
			}
			if (desc.startsWith("Y800") || desc.startsWith("Y16")) {
				Log.logInfo("Register video format: " + desc);
				int properties[] = new int[10];
				libGetVideoFormatDetails(i, properties);
				VideoFormat format = createFormat(desc, properties);
				if (format != null) {
					availableFormats.add(format);
				}
			}
		}
	}

	/**
	 * The native call fills a zero-terminated list, and rates are truncated to int, so 7.5 becomes
	 * 7. When the first entry is zero the count stays 0 and the list falls back to 15 and 30.
	 * Sorting puts the slowest rate first, which getMinFPS and getMaxFPS rely on.
	 */
	public void initFPS() {
		float fr[] = new float[300];
		libGetFramerates(fr);
		int numFPS = 0;
		for (int i = 0; i < fr.length; i++) {
			if (fr[i] == 0) {
				numFPS = i;
				break;
			}
		}
		availableFPS = new int[numFPS];
		for (int i = 0; i < numFPS; i++) {
			if (fr[i] > 0) {
				availableFPS[i] = (int) fr[i];
			}
		}
		if (availableFPS.length == 0) {
			availableFPS = new int[] {15, 30};
		}
		Arrays.sort(availableFPS);
	}

	/**
	 * Any non-zero native result is reported as the camera being unavailable; on success it
	 * returns 0.
	 */
	private int initCam(int camIndex) throws FireCamException {
		LOG.log(Level.INFO, "Initialising camera...");
		if (libInitCam(camIndex) != 0) {
			throw new FireCamException("TISCam not available");
		}
		return 0;
	}

	@Override
	public int acquireImage(int[] rgbPixels, byte[] bytePixels) throws FireCamException {
		prepareImageCapture();
		try {
			return finishImageCapture(libAcquireSingleFrame(rgbPixels, bytePixels, getSystemSettings().isMono16(), timeout));
		} catch (Exception e) {
			throw new FireCamException(e.getMessage());
		}
	}

	private int getMaxFPS() {
		return availableFPS[availableFPS.length - 1];
	}

	private int getMinFPS() {
		return availableFPS[0];
	}

	public int getHeight() {
		return libGetHeight();
	}

	@Override
	public int getWidth() {
		return libGetWidth();
	}

	@Override
	public void enableGamma(boolean enable) {
		gammaEnabled = enable;
		libSetRangeValue(VCDID_Gamma, enable ? gamma : 100);
	}

	@Override
	public int getGain() {
		return libGetRangeValue(VCDID_Gain);
	}

	@Override
	public int getGainMax() {
		return libGetRangeMax(VCDID_Gain);
	}

	@Override
	public int getGainMin() {
		return libGetRangeMin(VCDID_Gain);
	}

	@Override
	public int getGamma() {
		return libGetRangeValue(VCDID_Gamma);
	}

	@Override
	public int getGammaMax() {
		return libGetRangeMax(VCDID_Gamma);
	}

	@Override
	public int getGammaMin() {
		return libGetRangeMin(VCDID_Gamma);
	}

	@Override
	protected int getMaxHeight() {
		return libGetMaxHeight();
	}

	@Override
	protected int getMaxWidth() {
		return libGetMaxWidth();
	}

	private boolean isRangeAvailable(int prop) {
		return libIsRangePropertyAvailable(prop);
	}

	@Override
	public Rectangle getROI() throws FireCamException {
		return new Rectangle(x, y, getWidth(), getHeight());
	}

	@Override
	public String getName() {
		// The model string is asked of the device once and cached in the base class's name field.
		if (name == null) {
			name = getCameraModel();
		}
		return name;
	}

	@Override
	public int getShutter() {
		if (exposureInterface == ExposureInterface.ABSOLUTE)
			return Math.max(1, (int) (libGetAbsoluteValue(VCDID_Exposure) * SHUTTER_FACTOR));
		if (exposureInterface == ExposureInterface.REGISTER)
			return libGetRangeValue(VCDID_Exposure) * -1;
		return libGetRangeValue(VCDID_Exposure);
	}

	/**
	 * Lower shutter bound per timebase in ABSOLUTE units: T1 and T2 use the device minimum (at
	 * least 1), T3 and T4 a fixed 500 and 1000, and long exposure the minimum plus 25000. With a
	 * device minimum of 0.0001 that gives 10, 10, 500, 1000 and 25010.
	 */
	private int getShutterMin(Timebase timebase) {
		int min = Math.max(1, (int) (libGetAbsoluteMin(VCDID_Exposure) * SHUTTER_FACTOR));
		switch (timebase) {
		case T1:
			return min;
		case T2:
			return min;
		case T3:
			return 500;
		case T4:
			return 1000;
		case LONG_EXPOSURE:
			return min + 25000;
		}
		return min;
	}

	/**
	 * T1 to T4 add a fixed span above the unclamped device minimum, e.g. 1010 for T1 with minimum
	 * 10. Long exposure uses the device maximum capped at 300 * SHUTTER_FACTOR, which
	 * getShutterInMs reads as 300000 ms.
	 */
	private int getShutterMax(Timebase timebase) {
		int absMin = (int) (libGetAbsoluteMin(VCDID_Exposure) * SHUTTER_FACTOR);
		switch (timebase) {
		case T1:
			return absMin + 1000;
		case T2:
			return absMin + 3000;
		case T3:
			return absMin + 15000;
		case T4:
			return absMin + 25000;
		case LONG_EXPOSURE:
			return Math.min(SHUTTER_FACTOR * 300, (int) (libGetAbsoluteMax(VCDID_Exposure) * SHUTTER_FACTOR));
		}
		return absMin;
	}

	/**
	 * REGISTER bounds are the negated range bounds swapped, so a native range of 1..10000 yields
	 * min -10000 and max -1, keeping min below max after negation; getShutterMin mirrors this.
	 */
	public int getShutterMax() {
		if (exposureInterface == ExposureInterface.ABSOLUTE) {
			return getShutterMax(getTimebase());
		}
		if (exposureInterface == ExposureInterface.REGISTER)
			return libGetRangeMin(VCDID_Exposure) * -1;
		return libGetRangeMax(VCDID_Exposure);
	}

	@Override
	public int getShutterMin() {
		if (exposureInterface == ExposureInterface.ABSOLUTE) {
			return getShutterMin(getTimebase());
		}
		if (exposureInterface == ExposureInterface.REGISTER)
			return libGetRangeMax(VCDID_Exposure) * -1;
		return libGetRangeMin(VCDID_Exposure);
	}

	/**
	 * Keeps only 16-bit formats when includeMono16 is true and only 8-bit ones otherwise.
	 */
	private List<VideoFormat> getValidFormats(boolean includeMono16) {
		List<VideoFormat> validFormats = new ArrayList<VideoFormat>();
		for (VideoFormat format : availableFormats) {
			if ((includeMono16 && format.is16Bit) || (!includeMono16 && !format.is16Bit)) {
				validFormats.add(format);
			}
		}
		return validFormats;
	}

	/**
	 * Walks the formats of the current bit depth in registered order. A dynamic format whose size
	 * can hold the ROI yields a new format: the ROI is rounded up to the step and raised to the
	 * minimum, e.g. 641x481 with steps 8x2 gives 648x482. Otherwise the first fixed format at
	 * least as large as the ROI is returned as is, and null when nothing fits.
	 */
	private VideoFormat findMatchingFormat(Rectangle roi) {
		Rectangle r = new Rectangle(roi.width, roi.height);
		for (VideoFormat format : getValidFormats(use16Bit)) {
			if (format.isDynamic()) {
				if (format.size.contains(r)) {

					int validWidth = roi.width;
					int validHeight = roi.height;

					while (((validWidth % format.stepSize.width) != 0)) {
						validWidth++;
					}
					while (((validHeight % format.stepSize.height) != 0)) {
						validHeight++;
					}

					if (validWidth < format.minSize.width) {
						validWidth = format.minSize.width;
					}
					if (validHeight < format.minSize.height) {
						validHeight = format.minSize.height;
					}

					VideoFormat f = new VideoFormat();
					// The name carries the rounded size and bit depth; setClip passes it to
					// libSetVideoFormat.
					f.format = String.format("%s (%dx%d)", format.is16Bit ? "Y16" : "Y800", validWidth, validHeight);
					f.size = new Rectangle(validWidth, validHeight);

					return f;
				}
				continue;
			}
			if (format.size.width >= roi.width && format.size.height >= roi.height) {
				return format;
			}
		}
		return null;
	}

	/**
	 * Snaps the rectangle, then chooses and applies a format for its size and clamps the offset
	 * against the sensor. After setting the clip it records the ROI in the base class, reloads
	 * frame rates for the new format and resyncs the rate to the exposure. When no format fits,
	 * the format step is skipped and only the clip is set.
	 */
	private void setClip(Rectangle r) throws FireCamException {
		Rectangle validROI = getValidROI(r);
		currentFormat = findMatchingFormat(validROI);
		if (currentFormat != null && libSetVideoFormat(currentFormat.format, use16Bit) != 0) {
			throw new FireCamException("Failed to set video format: " + currentFormat.format);
		}
		validROI = ensureValidXYOffset(validROI);
		LOG.log(Level.INFO, "Setting ROI to: " + r.toString() + "...");
		if (libSetClip(validROI.x, validROI.y, validROI.width, validROI.height) != 0) {
			throw new FireCamException("Failed to set ROI: " + validROI.toString());
		}
		super.updateROI(validROI);

		initFPS();

		updateMaxFPS(true);

		LOG.log(Level.INFO, "ROI set to: " + r.toString());
	}

	/**
	 * Width granularity used by getValidROI; height uses 4.
	 */
	public int getImageHStep() {
		return 8;
	}

	public int getImageVStep() {
		return 4;
	}

	/**
	 * Snaps each value through the base class's getValidROIPos: offsets with the base offset
	 * steps, width with 8 and height with 4, each against the matching sensor limit.
	 */
	public Rectangle getValidROI(Rectangle r) {
		return new Rectangle(getValidROIPos(r.x, getOffsetHStep(), getMaxWidth()), getValidROIPos(r.y, getOffsetVStep(), getMaxHeight()),
				getValidROIPos(r.width, getImageHStep(), getMaxWidth()), getValidROIPos(r.height, getImageVStep(), getMaxHeight()));
	}

	@Override
	protected Rectangle ensureValidXYOffset(Rectangle roi) {

		roi.x = roi.x < 0 ? 0 : roi.x;
		roi.y = roi.y < 0 ? 0 : roi.y;

		if ((roi.x + roi.width) > maxImageSize.width)
			roi.x = Math.max(0, (maxImageSize.width - roi.width) / 2);
		if ((roi.y + roi.height) > maxImageSize.height)
			roi.y = Math.max(0, (maxImageSize.height - roi.height) / 2);

		return roi;
	}

	@Override
	public boolean isGammaEnabled() {
		return gammaEnabled;
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
	}

	@Override
	public void setFPS(final int value) {
		if (EventQueue.isDispatchThread()) {
			privSetFPS(value);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						privSetFPS(value);
					}
				});
			} catch (Exception e) {
				Log.logError("setFPS", e);
			}
		}
	}

	public void privSetFPS(int value) {
		if (!libSetFPS(value)) {
			Log.logInfo("Failed to set fps to: " + value);
		}
	}

	@Override
	public void setGain(int gain) {
		libSetRangeValue(VCDID_Gain, gain);
	}

	@Override
	public void setGamma(int value) {
		gamma = value;
		libSetRangeValue(VCDID_Gamma, value);
	}

	@Override
	public void setMode(int mode) throws FireCamException {
		// use16Bit must be set before setClip so findMatchingFormat picks a format of the new
		// depth. The current ROI is re-applied at sensor scale, so with binning a 320x240 device
		// size re-clips 640x480.
		use16Bit = mode == MONO_16;
		setClip(new Rectangle(x, y,
				getWidth() * (binningEnabled ? 2 : 1),
						getHeight() * (binningEnabled ? 2 : 1)));
		updateMaxFPS(true);
		super.setMode(mode);
		LOG.log(Level.INFO, "Video mode set to " + (mode == MONO_8 ? "MONO_8" : "MONO_16"));
	}

	private boolean use16Bit() {
		return SystemSettings.getCurrent().isMono16();
	}

	/**
	 * Ignored while binning is on; otherwise acquisition is stopped before setClip and restarted
	 * after it.
	 */
	private void privMoveROI(Rectangle roi) throws FireCamException {
		if (binningEnabled) {
			return;
		}

		stopAcquisition();
		setClip(roi);
		startAcquisition();
	}

	/**
	 * Binned ROI sizes are in binned pixels and are doubled to sensor pixels, keeping the current
	 * x and y rather than the ROI's offset.
	 */
	private void privSetROI(Rectangle roi) throws FireCamException {
		if (binningEnabled) {
			setClip(new Rectangle(x, y, roi.width * 2, roi.height * 2));
		} else {
			setClip(roi);
		}
	}

	/**
	 * Same thread hand-off as setFPS; off the dispatch thread a FireCamException from the clip is
	 * logged instead of thrown.
	 */
	public void setROI(final Rectangle roi) throws FireCamException {
		if (EventQueue.isDispatchThread()) {
			privSetROI(roi);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						try {
							privSetROI(roi);
						} catch (FireCamException e) {
							Log.logError("setRoi", e);
						}
					}
				});
			} catch (Exception e) {
				Log.logError("setRoi", e);
			}
		}
	};

	public void moveROI(final Rectangle roi) throws FireCamException {
		if (EventQueue.isDispatchThread()) {
			privMoveROI(roi);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						try {
							privMoveROI(roi);
						} catch (FireCamException e) {
							Log.logError("moveRoi", e);
						}
					}
				});
			} catch (Exception e) {
				Log.logError("moveRoi", e);
			}
		}
	};

	private void privEnableBinning(boolean enable) {
		libEnableBinning(enable);
	}

	/**
	 * Records the binning state in the base class first, on the calling thread, then switches the
	 * device on the dispatch thread; setROI, moveROI and setMode read that state.
	 */
	public void enableBinning(final boolean enable) {
		super.setBinning(enable);
		if (EventQueue.isDispatchThread()) {
			privEnableBinning(enable);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						privEnableBinning(enable);
					}
				});
			} catch (Exception e) {
				Log.logError("binning", e);
			}
		}
	}

	@Override
	public void setShutter(int value) {
		// In long exposure the timeout is twice the exposure in ms: 500000 units is 5000 ms, so
		// the timeout is 10000 ms; otherwise it is 5000 ms. Integer division drops fractions of a
		// millisecond first.
		timeout = isLongExposure() ? (value / 100) * 2 : 5000;

		switch (exposureInterface) {
		case PHYSICAL:
			libSetRangeValue(VCDID_Exposure, value);
			break;
		case ABSOLUTE:
			// Float division: 2000 units become 0.02.
			libSetAbsoluteValue(VCDID_Exposure, (float) value / SHUTTER_FACTOR);
			break;
		case REGISTER:
			// Stored positive, undoing the negation getShutter applies.
			libSetRangeValue(VCDID_Exposure, Math.abs(value));
			break;
		}
		// Passing false routes a changed rate through CamWorker rather than a direct setFPS.
		updateMaxFPS(false);
	}

	/**
	 * Keeps the frame rate in step with the exposure only when syncFPS is on and long exposure is
	 * off, and skips the call when the device already runs at the computed rate. camThread picks a
	 * direct setFPS; otherwise the rate goes to CamWorker.INSTANCE and is dropped when that is
	 * null.
	 */
	private void updateMaxFPS(boolean camThread) {
		if (!getSystemSettings().syncFPS || isLongExposure()) {
			return;
		}
		float ms = getShutterInMs();
		int fps = getMaxFPSForShutterInMs(ms);
		if (fps == (int) libGetFPS()) {
			return;
		}
		if (camThread) {
			setFPS(fps);
		} else {
			if (CamWorker.INSTANCE != null) {
				CamWorker.INSTANCE.setFPS(fps);
			}
		}
	}

	@Override
	public void setTimebase(Timebase tb) {
		setTimebasePrim(tb);
	}

	@Override
	public void startAcquisition() throws FireCamException {
		// On the dispatch thread a failure is thrown; from other threads success is read back from
		// acquisitionStarted after the hand-off, and failure ends in the log.
		if (EventQueue.isDispatchThread()) {
			if (privStartAcquisition() != 0) {
				throw new FireCamException("failed to start image acquisition");
			}
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						privStartAcquisition();
					}
				});
				if (!acquisitionStarted) {
					throw new FireCamException("failed to start image acquisition");
				}
			} catch (Exception e) {
				Log.logError("startAcquisition", e);
			}
		}
	}

	/**
	 * Returns 0 on success and 3 when acquisition is already running or the native start fails;
	 * the flag is set from the native result in the same step.
	 */
	public int privStartAcquisition() {
		if (acquisitionStarted) {
			logError("Cannot start image acquisition -> acquisition already started");
			return 3;
		}
		if ((acquisitionStarted = (libStartAcquisition() == 0))) {
			return 0;
		}

		logError("Failed to start image acquisition: ");
		return 3;
	}

	@Override
	public void stopAcquisition() {
		privStopAcquisition();
	}

	public void privStopAcquisition() {
		acquisitionStarted = false;
		libStopAcquisition();
	}

	@Override
	public short getScale16BitToShort() {
		return 16;
	}

	@Override
	public boolean supports16Bit() {
		for (VideoFormat format : availableFormats) {
			if (format.is16Bit()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean supportsFixedFPS() {
		return true;
	}

	public boolean supportsTimebase() {
		// Timebases apply only to ABSOLUTE exposure, whose bounds getShutterMin and getShutterMax
		// derive per timebase.
		if (exposureInterface == ExposureInterface.ABSOLUTE) {
			return true;
		}
		return false;
	}

	@Override
	public void closeCam() throws FireCamException {
		stopAcquisition();
	}

	@Override
	public void showSettingsDialog() {
		// Locks on this instance, so concurrent calls to this method wait for each other.
		synchronized (this) {
			libShowSettings();
		}
	}

	@Override
	public boolean suportsSettingsDialog() {
		return true;
	}

	public String getCameraModel() {
		return libGetCameraModel();
	}

	/**
	 * Converts ms to shutter units, the inverse of getShutterInMs. For ABSOLUTE, 20 ms gives 2000;
	 * REGISTER: 4 ms gives -250; PHYSICAL: 125 ms gives -3.
	 */
	public int getShutterValue(float ms) {
		switch (exposureInterface) {
		case ABSOLUTE:
			return (int) (ms * 100F);
		case REGISTER:
			return (int) (-1000F / ms);
		case PHYSICAL:
			return (int) Math.round(Math.log(ms / 1000F) / Math.log(2));
		}
		return 0;
	}

	/**
	 * Inverse of getShutterValue: ABSOLUTE divides by 100 (150 gives 1.5 ms), REGISTER takes 1000
	 * over the magnitude (-1 gives 1000 ms), and PHYSICAL raises 2 to the value in seconds (1
	 * gives 2000 ms).
	 */
	public float getShutterInMs(int v) {
		switch (exposureInterface) {
		case ABSOLUTE:
			return (float) v / 100F;
		case REGISTER:
			return 1F / (float) Math.abs(v) * 1000F;
		case PHYSICAL:
			return (float) Math.pow(2L, (long) v) * 1000F;
		}
		return 0;
	}

	@Override
	public float getShutterInMsMin(Timebase tb) {
		return getShutterInMs(getShutterMin(tb));
	}

	@Override
	public float getShutterInMsMax(Timebase tb) {
		return getShutterInMs(getShutterMax(tb));
	}

	/**
	 * PHYSICAL values are shown as seconds or fractions of a second: -3 gives 2^-3 = 0.125, shown
	 * as 1/8, and 2 gives 4. Other interfaces go through milliseconds and CamHelper.
	 */
	public String getShutterMsString() {
		if (exposureInterface == ExposureInterface.PHYSICAL) {
			double v = Math.pow(2D, (double) getShutter());
			if (v >= 1D) {
				return "" + (int) v;
			}
			return "1/" + (int) (1D / v);
		}
		return CamHelper.getMsString(getShutterInMs(getShutter()));
	}

	@Override
	public int getFPS() {
		return (int) libGetFPS();
	}

	public boolean supportsAutoExposure() {
		return libIsSwitchPropertyAvailable(VCDID_Exposure);
	}

	public void enableAutoExposure(boolean enable) {
		libSetSwitchValue(VCDID_Exposure, enable);
	}

	public boolean isAutoExposureEnabled() {
		return libGetSwitchValue(VCDID_Exposure);
	}

	/**
	 * Scans rates from the slowest up and returns the first whose frame period is shorter than the
	 * exposure, or the fastest rate if none is. With rates 15, 30 and 60, a 50 ms exposure yields
	 * 30 (33.3 ms < 50) and a 10 ms exposure yields 60.
	 */
	private int getMaxFPSForShutterInMs(double shutterMs) {
		for (int i = 0; i < availableFPS.length; i++) {
			if (availableFPS[i] > 0 && ((1000F / availableFPS[i]) < shutterMs)) {
				return availableFPS[i];
			}
		}
		return getMaxFPS();
	}

	@Override
	public int[] getAvailableFPS() {
		return availableFPS;
	}

	@Override
	public boolean supportsTemperature() {
		return false;
	}

	@Override
	public boolean supportsBinning() {
		return true;
	}

	@Override
	public boolean supportsColorBinning() {
		return true;
	}

	@Override
	public double getPixelSize() {
		String model = getCameraModel();
		// DMK31 -> 4,65µM
		if (model.indexOf("31") != -1 || model.indexOf("41") != -1) {
			return 4.65;
		}
		// DMK274, DMK51 -> 4,4?µM
		if (model.indexOf("274") != -1 || model.indexOf("51") != -1) {
			return 4.4;
		}
		// DMK445, 132, 021 -> 3,75µM
		if (model.indexOf("445") != -1 || model.indexOf("132") != -1 || model.indexOf("021") != -1) {
			return 3.75;
		}
		// DMK236 -> 2,8µM
		if (model.indexOf("236") != -1) {
			return 2.8;
		}
		// 174 -> 5,86µM
		if (model.indexOf("174") != -1) {
			return 5.86;
		}
		// NexImage Burst -> 3,75µM
		if (getName().indexOf("NexImage Burst") != -1) {
			return 3.75;
		}
		// NexImage -> 2,2µM
		if (getName().indexOf("NexImage") != -1) {
			return 2.2;
		}
		// others -> 5,6µM
		return 5.6;
	}

	@Override
	public boolean isColorCam() {
		// A camera counts as colour when it exposes a red white-balance range, except for the one
		// name excluded exactly; isRawBayer returns the same answer.
		if (!getName().equals("NexImage Burst M") && isRangeAvailable(VCDElement_WhiteBalanceRed)) {
			return true;
		}
		return false;
	}

	public boolean isRawBayer() {
		return isColorCam();
	}

	public boolean isAR0134() {
		// Matches the substring 0132 in the name.
		if (getName().indexOf("0132") != -1) {
			return true;
		}
		return false;
	}

	@Override
	public List<Rectangle> getDefaultROIs() {
		if (isAR0134()) {
			return createFormats(FORMATS_AR0132);
		}
		return super.getDefaultROIs();
	}

	@Override
	protected List<Control> initAdditionalControls() {
		ArrayList<Control> c = new ArrayList<>();
		if (supportsAutoExposure()) {
			c.add(Control.AutoExposure);
		}
		if (isRangeAvailable(VCDID_Gamma) && !isColorCam()) {
			c.add(Control.Gamma);
		}
		if (isRangeAvailable(VCDID_Brightness) && !isColorCam()) {
			libSetSwitchValue(VCDID_Brightness, false);
			c.add(Control.Brightness);
		}
		if (isRangeAvailable(VCDID_Contrast) && !isColorCam()) {
			libSetSwitchValue(VCDID_Contrast, false);
			c.add(Control.Contrast);
		}
		if (isRangeAvailable(VCDID_BacklightCompensation)) {
			libSetSwitchValue(VCDID_BacklightCompensation, false);
			c.add(Control.BackLight);
		}
		if (isRangeAvailable(VCDID_Sharpness) && !isColorCam()) {
			libSetSwitchValue(VCDID_Sharpness, false);
			c.add(Control.Sharpness);
		}
		if (isColorCam()) {
			if (isRangeAvailable(VCDElement_WhiteBalanceRed)) {
				libSetSwitchValue(VCDElement_WhiteBalanceRed, false);
				c.add(Control.WRed);
			}
			if (isRangeAvailable(VCDElement_WhiteBalanceGreen)) {
				libSetSwitchValue(VCDElement_WhiteBalanceGreen, false);
				c.add(Control.WGreen);
			}
			if (isRangeAvailable(VCDElement_WhiteBalanceBlue)) {
				libSetSwitchValue(VCDElement_WhiteBalanceBlue, false);
				c.add(Control.WBlue);
			}
		}
		if (isRangeAvailable(VCDID_Denoise)) {
			libSetSwitchValue(VCDID_Denoise, false);
			c.add(Control.Denoise);
		}
		return c;
	}

	/**
	 * Maps a UI control to a device property id; -1 means it is not handled here, and callers then
	 * defer to the base class or ignore the control.
	 */
	private int getControl(Control control) {
		switch (control) {
		case Gain:
			return VCDID_Gain;
		case Shutter:
			return VCDID_Exposure;
		case Gamma:
			return VCDID_Gamma;
		case Brightness:
			return VCDID_Brightness;
		case Contrast:
			return VCDID_Contrast;
		case Hue:
			return VCDID_Hue;
		case WBalance:
			return VCDID_WhiteBalance;
		case WRed:
			return VCDElement_WhiteBalanceRed;
		case WBlue:
			return VCDElement_WhiteBalanceBlue;
		case WGreen:
			return VCDElement_WhiteBalanceGreen;
		case Saturation:
			return VCDID_Saturation;
		case Sharpness:
			return VCDID_Sharpness;
		case BackLight:
			return VCDID_BacklightCompensation;
		case Denoise:
			return VCDID_Denoise;
		}
		return -1;
	}

	@Override
	public int getMaxValue(Control control) {
		if (control == Control.FPS) {
			return getMaxFPS();
		}
		int id = getControl(control);
		if (id == VCDID_Exposure) {
			return getShutterMax();
		}
		return id < 0 ? super.getMaxValue(control) : libGetRangeMax(id);
	}

	@Override
	public int getMinValue(Control control) {
		int id = getControl(control);
		if (id == VCDID_Exposure) {
			return getShutterMin();
		}
		return id < 0 ? super.getMinValue(control) : libGetRangeMin(id);
	}

	@Override
	public int getValue(Control control) {
		if (control == Control.FPS) {
			return (int) libGetFPS();
		}
		int id = getControl(control);
		if (id == VCDID_Exposure) {
			return getShutter();
		}
		return id < 0 ? super.getValue(control) : libGetRangeValue(id);
	}

	@Override
	public void setValue(int value, Control control) {
		int id = getControl(control);
		if (id < 0) {
			return;
		}
		if (id == VCDID_Exposure) {
			setShutter(value);
		} else if (id == VCDID_Gamma) {
			setGamma(value);
		} else {
			libSetRangeValue(id, value);
		}
	}

	@Override
	public void setEnabled(Control control, boolean enabled) {
		// Auto exposure is stored in the base class's autoExp and switched on the device; other
		// controls are left to the base class.
		if (control == Control.AutoExposure) {
			this.autoExp = enabled;
			enableAutoExposure(enabled);
		} else {
			super.setEnabled(control, enabled);
		}
	}

	@Override
	public boolean isEnabled(Control control) {
		return super.isEnabled(control);
	}

	public boolean isFPSEnabled() {
		return true;
	}

	public int getLostFrames() {
		return libGetLostFrames();
	}

	@Override
	protected Timebase getInitialTimebase() {
		return Timebase.T1;
	}

	@Override
	protected void initTimebases(List<Timebase> tb) {
		tb.add(Timebase.T1);
		tb.add(Timebase.T2);
		tb.add(Timebase.T3);
		tb.add(Timebase.T4);
		tb.add(Timebase.LONG_EXPOSURE);

		Timebase.T1.icon = Images.SUN_HALPHA_BIG;
		Timebase.T2.icon = Images.MOON_BIG;
		Timebase.T3.icon = Images.JUPITER_BIG;
		Timebase.T4.icon = Images.SATURN_BIG;
	}

	@Override
	protected String getErrorDesc() {
		return "";
	}

	@Override
	public CamInterface getInterface() {
		return CamInterface.TIS;
	}

	public boolean isTIS() {
		return true;
	}

	private boolean isCMOS() {
		// Matches the substring UC in the name.
		if (getName().indexOf("UC") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Shutter step per timebase in shutter units, or 1 while no timebase is set; in ABSOLUTE units
	 * the T1 step of 10 is 0.1 ms.
	 */
	public int getShutterStepSize() {
		if (getTimebase() == null) {
			return 1;
		}
		switch (getTimebase()) {
		case T1:
			return 10;
		case T2:
			return 20;
		case T3:
			return 100;
		case T4:
			return 100;
		case LONG_EXPOSURE:
			return 1000;
		}
		return 1;
	}

	public boolean stopCaptureOnTimebaseChange(Timebase timebase) {
		return super.stopCaptureOnTimebaseChange(timebase);
	}

}
