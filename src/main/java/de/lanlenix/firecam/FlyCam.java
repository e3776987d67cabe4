/*
 * Drives a camera through a native driver library loaded when the class loads, turning each
 * IFireCam call into calls on private native methods keyed by the integer property codes declared
 * below. init needs that library and an attached camera. It picks the camera, applies the packet
 * size, opens it, turns off auto shutter and gain, selects 8-bit mono, turns off binning, probes
 * the gain range and caches the absolute-exposure and trigger flags. Gain and shutter are exposed
 * as integers scaled from float absolute values by 100 and 1000, and getControl maps Control
 * values to property codes, with -1 passed to the superclass.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Concrete implementation of the IFireCam interface targeting all PGR cams<br>
 * using JNI
 * 
 */
public class FlyCam extends AbstractFireCam implements IFireCam {

	/**
	 * Scale between the float absolute gain and the integer gain used by getGain and setGain; an
	 * absolute gain of 12.5 is reported as 1250.
	 */
	private static final int GAIN_ABS_FACOTOR = 100;

	/**
	 * Scale between the absolute shutter in milliseconds and the integer shutter value; 2.5 ms
	 * becomes 2500.
	 */
	private static final int SHUTTER_FACTOR = 1000;

	private static final String libraryName = "FlyCam";

	/**
	 * Set by initExtendedGain; when true, gain is read and written through the absolute float
	 * calls, otherwise through the raw integer property.
	 */
	private boolean supportsAbsGain = false;

	/**
	 * Cached in init from libIsAbsSupported(SHUTTER); logValues is what reads it here.
	 */
	private boolean supportsAbsExposure = false;
	
	/**
	 * Cached in init; useLXMode requires it, so trigger-based long exposure stays off until init
	 * has run.
	 */
	private boolean supportsTrigger = false;

	/**
	 * Top of the integer gain range returned by getGainMax; initExtendedGain takes it from the
	 * absolute max times 100, from the extended search, or from the raw property max.
	 */
	private int maxExtendedGain = 0;

	/**
	 * Absolute gain max times 100, taken before the extended search; isInExtendedGain compares the
	 * current gain against it.
	 */
	private int maxStandardGain = 0;
	
	/**
	 * Shutter value saved when auto exposure is switched on and written back when it is switched
	 * off, unless it is 0.
	 */
	private int oldShutter;

	/**
	 * Written once by the static initializer; checkLink throws while it is false.
	 */
	private static boolean libraryLoaded = false;

	/**
	 * This is a video mode code for libSetVideoMode. The private FORMAT7_MODE_7 (7) is the
	 * different value passed to libSetMode and libSupportsMode.
	 */
	public static final int VIDEO_MODE_FORMAT7 = 4;

	/**
	 * Property codes passed as the type argument of the native getters and setters; getControl
	 * maps Control values onto them.
	 */
	private static final int GAIN = 0;

	private static final int SHUTTER = 1;

	private static final int GAMMA = 2;

	private static final int AUTO_EXPOSURE = 4;

	private static final int WHITE_BALANCE = 5;

	private static final int HUE = 6;

	private static final int SATURATION = 7;

	private static final int TEMPERATURE = 8;

	private static final int BRIGHTNESS = 9;

	private static final int SHARPNESS = 10;

	private static final int W_BLUE = 11;

	private static final int W_RED = 12;

	/**
	 * Codes reached through getControl for Gain2x, SignalBoost and GainBoost;
	 * initAdditionalControls offers those controls only when isFirefly03 holds.
	 */
	private static final int R_0x80 = 13;
	
	private static final int R_0x2C = 14;
	
	private static final int R_0x820 = 15;

	/**
	 * Long-exposure shutter value on the integer scale; while trigger long exposure is active,
	 * setShutter stores here and getShutter returns it instead of reading the camera.
	 */
	protected int delay = 1000000;

	/**
	 * Mode codes for libSetMode, libSupportsMode and libGetMode, separate from the codes
	 * libSetVideoMode takes.
	 */
	private static final int FORMAT7_MODE_0 = 0;

	private static final int FORMAT7_MODE_7 = 7;

	private static final int FORMAT7_MODE_8 = 8;

	/**
	 * Long-exposure bounds in milliseconds, used only when useLXMode holds; shutterAbsToInt turns
	 * them into 1,000,000 and 600,000,000, which still fit an int.
	 */
	private static final int LONG_EXP_MIN = 1000;

	private static final int LONG_EXP_MAX = 600000;

	/**
	 * Substrings of the camera name; any match makes supportsExtendedGain return false, whatever
	 * the settings say.
	 */
	private static final String[] EXTENDED_GAIN_BLACKLIST = { "Flea FLEA-BW",
			"BFLY", "Dragonfly Express", "SCOR", "FFMV", "FMVU","FL3-U3-13" };

	// Load the CamDriver-library
	static {
		// If this is false, checkLink reports no camera; calling a native method whose library is
		// not loaded raises UnsatisfiedLinkError, which init turns into
		// FireCamUnsatisfiedLinkException.
		libraryLoaded = SystemInfo.loadDLL(libraryName);
	}

	/**
	 * Return the cam identifier.
	 * 
	 * @return namelist (ex. "0#00B09D010036A9FF 1#00B09D010036A941")
	 */
	private native String libCamNames();

	/**
	 * 
	 * @return Number of attached digital cameras (0..n)
	 */
	private native int libNumberCams();

	/**
	 * Check cam link.
	 * 
	 * @return
	 */
	private native int libCheckLink();

	/**
	 * Init the specified camera.
	 * 
	 * @param camNumber
	 * @return
	 */
	private native int libInitCam(int camNumber);

	/**
	 * Takes codes such as MONO_8 or VIDEO_MODE_FORMAT7; setMode treats any nonzero result as
	 * failure.
	 */
	private native int libSetVideoMode(int mode);

	/**
	 * Returns 0 on success; enableBinning throws on anything else.
	 */
	private native int libEnableBinning(boolean enable);

	/**
	 * Returns 0 on success; startAcquisition derives acquisitionStarted from that.
	 */
	private native int libStartAcquisition();

	/**
	 * Stop the image aquisition from the cam.
	 */
	private native void libStopAcquisition();

	/**
	 * Receives both buffers plus the mono16 flag from the system settings; acquireImage treats a
	 * nonzero result as a failed capture.
	 */
	private native int libAcquireSingleFrame(int[] rgb, byte[] grey,
			boolean mono16);

	/**
	 * Set the capture size. (size on which the cam can really capture images -
	 * see CameraConfigurator)
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return
	 */
	private native int libSetClip(int x, int y, int width, int height);

	/**
	 * Retrieve the image height.
	 * 
	 * @return image height
	 */
	private native int libGetHeight();

	/**
	 * Retrieve the image width.
	 * 
	 * @return Image width
	 */
	private native int libGetWidth();

	/**
	 * Retrieve the max image height.
	 * 
	 * @return maxImageHeight
	 */
	private native int libGetMaxHeight();

	/**
	 * Retrieve the max image width.
	 * 
	 * @return maxImageWidth
	 */
	private native int libGetMaxWidth();

	/**
	 * Retrieve the horizontal offenset step of the image
	 * 
	 * @return
	 */
	private native int libOffsetHStep();

	/**
	 * Retrieve the vertical offset step
	 * 
	 * @return
	 */
	private native int libOffsetVStep();

	/**
	 * Get image horizontal step size.
	 * 
	 * @return
	 */
	private native int libImageHStep();

	/**
	 * Get image vertical step size.
	 * 
	 * @return
	 */
	private native int libImageVStep();

	/**
	 * Get the current value of the property.
	 * 
	 * @param type
	 * @return
	 */
	private native int libGetValue(int type);

	/**
	 * Get the min value.
	 * 
	 * @param type
	 * @return
	 */
	private native int libGetMin(int type);

	/**
	 * Get the max value.
	 * 
	 * @param type
	 * @return
	 */
	private native int libGetMax(int type);

	/**
	 * Raw integer write used for gamma, non-absolute gain and the other mapped controls; shutter
	 * is only written through libSetAbsValue or the trigger delay.
	 */
	private native int libSetValue(int type, int value);

	/**
	 * Retrieve the absolute value of the property (shutter time in ms)
	 * 
	 * @param type
	 * @return
	 */
	private native float libGetAbsValue(int type);

	/**
	 * Get the absolute min value of the property (shutter time in ms)
	 * 
	 * @param type
	 * @return
	 */
	private native float libGetAbsMin(int type);

	/**
	 * Get the absolute max value of the property (shutter time in ms)
	 * 
	 * @param type
	 * @return
	 */
	private native float libGetAbsMax(int type);

	/**
	 * Set the absolute value of the property (shutter time in ms)
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	private native int libSetAbsValue(int type, float value);

	/**
	 * Check if a special property is available.
	 * 
	 * @param type
	 * @return
	 */
	private native boolean libIsAvailable(int type);

	/**
	 * Check if the absolute mode is available for the property.
	 * 
	 * @param type
	 * @return
	 */
	private native boolean libIsAbsSupported(int type);

	/**
	 * Check if the property can be auto adjusted.
	 * 
	 * @param type
	 * @return
	 */
	private native boolean libIsAutoSupported(int type);

	/**
	 * Check if the property can be switched on and off.
	 * 
	 * @param type
	 * @return
	 */
	private native boolean libIsOnOffSupported(int type);

	/**
	 * Is the property active and auto adjusting itself.
	 * 
	 * @param type
	 * @return
	 */
	private native boolean libIsAutoEnabled(int type);

	/**
	 * Backs isGammaEnabled and isEnabled for mapped controls.
	 */
	private native boolean libIsEnabled(int type);

	/**
	 * Turns a property's automatic adjustment on or off; init and initAdditionalControls use it to
	 * force manual values.
	 */
	private native boolean libSetAuto(int type, boolean enable);

	private native boolean libSetEnabled(int type, boolean enable);

	/**
	 * Model string that getName caches and that isFlea3 and isFlea3Mono search.
	 */
	private native String libGetCameraModel();

	private native String libGetCameraFirmwareVersion();

	private native String libGetCCDInfo();

	/**
	 * Together with the cause, file name and line getters, returns the last driver error that
	 * getErrorDesc joins into one text.
	 */
	private native String libGetErrorDesc();

	private native String libGetErrorCause();

	private native String libGetErrorFilename();

	private native int libGetErrorLine();

	private native boolean libIsColorCam();

	private native boolean libIsGigE();

	private native boolean libIsFlea3();

	private native boolean libIsBinningEnabled();
	
	/**
	 * setMode always passes false before changing the mode.
	 */
	private native void libToggleY16Endianess(boolean swap);
	
	/**
	 * setTimebase enables it for LONG_EXPOSURE and disables it for every other timebase.
	 */
	private native void libEnableLongExposureMode(boolean enable);
	
	/**
	 * init sets this from useFlea3SickMode before the camera is opened.
	 */
	private native void libEnableFlea3SickMode(boolean enable);
	
	private native int libGetCurrentPacketSize();
	
	private native int libGetPacketSizeRecommended();
	
	private native int libGetPacketSizeMode();
	
	/**
	 * init calls this through setPacketSize before initCam, so the mode is in place when the
	 * camera opens.
	 */
	private native void libSetPacketSizeMode(int size);
	
	private native void libShowDialog();
	
	private native int libGetLostFrames();
	
	/**
	 * Returns a mode code that isEnabled compares against FORMAT7_MODE_7 and FORMAT7_MODE_8.
	 */
	private native int libGetMode();
	
	private native void libSetMode(int mode);

	private native boolean libSupportsMode(int mode);
	
	private native boolean libSupportsTrigger();
	
	/**
	 * Receives the shutter in whole milliseconds from setShutter; fractions of a millisecond are
	 * dropped.
	 */
	private native void libSetTriggerDelay(int delay);
	
	private native void libEnableTriggerMode(boolean enable);
	
	/**
	 * Release the cam.
	 */
	private native void libCloseCam();
	
	/**
	 * Builds one multi-line report and logs it as a single INFO entry; init calls it with run 1.
	 * "Corrected" lines show the integer-scaled values the rest of the program sees and "native"
	 * lines the raw float absolute values, so the camera must already be open.
	 */
	public void logValues(int run) {
		String s = "------------------------------------------------------------------------------------------------------";
		s = s + "Logging FlyCam values - Run #" + run;
		s = s + "\r\n" + "Camera model: " + getCameraModel();
		s = s + "\r\n" + "Firmware version: " + libGetCameraFirmwareVersion();
		s = s + "\r\n" + "CCD: " + libGetCCDInfo();
		s = s + "\r\nLogging FlyCam Exposure values:";
		s = s + "\r\n" + "Supports abs Exposure range: "
				+ supportsAbsExposure;
		s = s + "\r\n" + "Exposure (corrected range) -> min: "
				+ libGetMin(SHUTTER) + " current: "
				+ libGetValue(SHUTTER) + " max: "
				+ libGetMax(SHUTTER);
		s = s + "\r\n" + "Exposure (abs range native) -> min: "
				+ libGetAbsMin(SHUTTER) + " current: "
				+ libGetAbsValue(SHUTTER) + " max: "
				+ libGetAbsMax(SHUTTER);
		// Lists each supported timebase with the text Timebase produces for this camera.
		for (Timebase t : this.supportedTimebases()) {
			s = s + "\r\n" + "Timebase " + t.toString() + ": " + t.toString(this);
		}
		s = s + "\r\n";
		s = s + "\r\nLogging FlyCam Gain values:";
		s = s + "\r\n" + "Supports abs Gain range: "
				+ libIsAbsSupported(GAIN);
		s = s + "\r\n" + "Gain (corrected range) -> min: "
				+ getGainMin() + " current: " + getGain() + " max: "
				+ getGainMax();
		s = s + "\r\n" + "Gain (abs range native) -> min: "
				+ libGetAbsMin(GAIN) + " current: "
				+ libGetAbsValue(GAIN) + " max: "
				+ libGetAbsMax(GAIN);
		s = s + "\r\n";
		s = s + "\r\nLogging FlyCam Gamma  values:";
		s = s + "\r\n" + "Supports abs Gamma range: "
				+ libIsAbsSupported(GAMMA);
		s = s + "\r\n" + "Gamma (corrected range) -> min: "
				+ getGammaMin() + " current: " + getGamma() + " max: "
				+ getGammaMax();
		s = s + "\r\n" + "Gamma (abs range native) -> min: "
				+ libGetAbsMin(GAMMA) + " current: "
				+ libGetAbsValue(GAMMA) + " max: "
				+ libGetAbsMax(GAMMA);
		s = s + "\r\n";
		s = s + "\r\nAuto values:";
		s = s + "\r\n" + "Gain-Auto available: "
				+ libIsAutoSupported(GAIN) + " current: "
				+ libIsAutoEnabled(GAIN);
		s = s + "\r\n" + "Exposure-Auto available: "
				+ libIsAutoSupported(SHUTTER) + " current: "
				+ libIsAutoEnabled(SHUTTER);
		s = s + "\r\n" + "Gamma-Auto available: "
				+ libIsAutoSupported(GAMMA) + " current: "
				+ libIsAutoEnabled(GAMMA);
		s = s + "\r\n";
		s = s + "\r\nPack size properties:";
		s = s + "\r\n" + "Packsize mode: " + libGetPacketSizeMode(); 
		s = s + "\r\n" + "Recommended packsize: " + libGetPacketSizeRecommended(); 
		s = s + "\r\n" + "Current packsize: " + libGetCurrentPacketSize(); 
		LOG.log(Level.INFO, s);
	}
	
	/**
	 * Shorter packet report, logged after each successful mode change and ROI change.
	 */
	private void logPackSizeProperties() {
		String s = "";
		s = s + "\r\nPack size properties:";
		s = s + "\r\n" + "\t" + "Packsize mode: " + libGetPacketSizeMode(); 
		s = s + "\r\n" + "\t" + "Recommended packsize: " + libGetPacketSizeRecommended(); 
		s = s + "\r\n" + "\t" + "Current packsize: " + libGetCurrentPacketSize(); 
		LOG.log(Level.INFO, s);
	}

	/**
	 * Searches for attached cameras.
	 */
	public int checkLink() throws FireCamException {
		// Fails before any native call, since with the library missing those calls would throw
		// UnsatisfiedLinkError.
		if (!libraryLoaded) {
			throw new FireCamException("No cam available");
		}

		int result = libNumberCams();

		// Throws when no camera is attached; otherwise returns the count from the first query.
		if (libNumberCams() < 1) {
			throw new FireCamException("No cam available");
		}

		return result;
	}

	@Override
	public void init() throws FireCamException {
		try {			
			// getCameraIndex turns the id list and camera count into the index to open.
			String camNames = libCamNames();
			int cameraIndex = getCameraIndex(camNames, libNumberCams());
	
			// The sick-mode flag and packet size are applied before initCam opens the camera.
			libEnableFlea3SickMode(getSystemSettings().useFlea3SickMode);

			if (supportsPacketSize()) { 
				setPacketSize(getSystemSettings().getPackSize());
			}
			
			initCam(cameraIndex);
	
			// Auto shutter and gain are turned off so that manual values written later are not
			// overridden by the camera.
			libSetAuto(SHUTTER, false);
			libSetAuto(GAIN, false);
	
			// setMode and enableBinning throw FireCamException on driver failure, which leaves
			// init at that step.
			setMode(MONO_8);
	
			enableBinning(false);
	
			// Probes the gain range by writing absolute gains, so it needs the opened camera.
			initExtendedGain();
	
			supportsAbsExposure = libIsAbsSupported(SHUTTER);
			
			supportsTrigger = libSupportsTrigger();
					
			// Runs after supportsAbsExposure is set, because the report includes it.
			logValues(1);
		} catch (UnsatisfiedLinkError e) {
			// Any native method absent from the loaded library ends up here.
			throw new FireCamUnsatisfiedLinkException(Resource.getString("FlyCam.errorTitle"), null);
		}
	}

	private boolean isFirefly() {
		// True when the camera name contains either substring.
		if (getName().indexOf("FFMV") != -1 || getName().indexOf("FMVU") != -1) {
			return true;
		}
		return false;
	}
	private boolean isFirefly03() {
		// Requires a name that passes isFirefly and also contains "03".
		if (isFirefly() && getName().indexOf("03") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * The name list is checked before the setting, so a name containing "BFLY" gets false even
	 * with useExtendedGain on.
	 */
	private boolean supportsExtendedGain() {
		// Check for cams without extended gain support
		for (String unsupportedCam : EXTENDED_GAIN_BLACKLIST) {
			if (getName().indexOf(unsupportedCam) != -1) {
				return false;
			}
		}
		return getSystemSettings().useExtendedGain;

	}

	private void initExtendedGain() {
		supportsAbsGain = libIsAbsSupported(GAIN);

		if (supportsAbsGain) {
			// Init the gain
			libSetAbsValue(GAIN, 1.2f);

			// An absolute max of 24.0 gives 2400; the standard max starts equal to it.
			maxExtendedGain = (int) (GAIN_ABS_FACOTOR * libGetAbsMax(GAIN));
			maxStandardGain = maxExtendedGain;

			if (supportsExtendedGain()) {

				// Search upper tolerated Gain abs value
				LOG.log(Level.INFO, "Initialising extended gain range...");

				float absMax = libGetAbsMax(GAIN);
				float current;
				// Steps down from 39.9 by 0.1 while above the reported max, writing each value and
				// reading it back; the first readback above absMax becomes the extended max. With
				// absMax 24.0 and a readback of 30.0, maxExtendedGain becomes 3000. With no such
				// readback it stays at the standard max, and the last written gain remains on the
				// camera.
				for (float start = 40.0f, i = start - 0.1f; i > absMax; i = i - 0.1f) {
					libSetAbsValue(GAIN, i);
					current = libGetAbsValue(GAIN);
					if (current > absMax) {
						maxExtendedGain = (int) (current * GAIN_ABS_FACOTOR);
						break;
					}
				}
			}
		} else {
			// Without absolute gain the raw property max is the top of the range; maxStandardGain
			// stays 0 and isInExtendedGain stays false.
			maxExtendedGain = this.libGetMax(GAIN);
		}
	}

	public boolean isInExtendedGain() {
		// With a standard max of 2400 and a current gain of 2600, this returns true; it is false
		// whenever absolute gain is unsupported.
		if (supportsAbsGain && this.getGain() > maxStandardGain) {
			return true;
		} else {
			return false;
		}
	}

	private int initCam(int camNumber) throws FireCamException {
		LOG.log(Level.INFO, "Initialising camera...");
		// Returns 0 or throws; logError reports the driver's error before the exception.
		if (libInitCam(camNumber) != 0) {
			logError("Unable to init cam:");
			throw new FireCamException("FlyCam not available");
		}
		return 0;
	}

	public int acquireImage(int[] rgb, byte[] gray) throws FireCamException {
		// The capture hooks wrap the native call and finishImageCapture gets the result even on
		// failure; a nonzero result is logged and returned, not thrown.
		this.prepareImageCapture();
		int result = libAcquireSingleFrame(rgb, gray, getSystemSettings()
				.isMono16());
		finishImageCapture(result);
		if (result != 0) {
			logError("Image capture failed:");
		}
		return result;

	}

	public int getHeight() {
		return libGetHeight();
	}

	public int getWidth() {
		return libGetWidth();
	}

	public void enableGamma(boolean enable) {
		libSetEnabled(GAMMA, enable);
	}

	public int getGain() {
		if (supportsAbsGain) {
			// An absolute 12.345 becomes 1234; the fraction below 0.01 is truncated.
			return (int) (libGetAbsValue(GAIN) * GAIN_ABS_FACOTOR);
		} else {
			return libGetValue(GAIN);
		}
	}

	public int getGainMax() {
		return maxExtendedGain;
	}

	public int getGainMin() {
		return libGetMin(GAIN);
	}

	public void setGain(int gainValue) {
		if (supportsAbsGain) {
			// Dividing by a float keeps the fraction: 1250 becomes 12.5.
			libSetAbsValue(GAIN, gainValue / (float) GAIN_ABS_FACOTOR);
		} else {
			libSetValue(GAIN, gainValue);
		}
	}

	public int getGamma() {
		return libGetValue(GAMMA);
	}

	public int getGammaMax() {
		return libGetMax(GAMMA);
	}

	public int getGammaMin() {
		return libGetMin(GAMMA);
	}

	/**
	 * Sets the gamma correction value.
	 */
	public void setGamma(int value) {
		libSetValue(GAMMA, value);
	}

	public boolean isGammaEnabled() {
		return libIsEnabled(GAMMA);
	}

	protected int getMaxHeight() {
		return libGetMaxHeight();
	}

	protected int getMaxWidth() {
		return libGetMaxWidth();
	}

	private boolean isAvailable(int type) {
		return libIsAvailable(type);
	}

	public Rectangle getROI() throws FireCamException {
		// x and y are the offsets last stored by updateROI; width and height are read from the
		// camera.
		return new Rectangle(x, y, this.getWidth(), this.getHeight());
	}

	public String getName() {
		// The model is queried once and cached; later calls do not reach the driver.
		if (name == null) {
			name = getCameraModel();
		}
		return name;
	}

	public int getShutter() {
		// In trigger long exposure the stored delay is returned; otherwise the absolute shutter
		// times 1000, so 33.3 ms gives 33300.
		return isLongExposure() && useLXMode() ? delay : (int) (libGetAbsValue(SHUTTER) * SHUTTER_FACTOR);
	}

	public int getShutterValue(float ms) {
		return shutterAbsToInt(ms);
	}

	private int shutterAbsToInt(float shutter) {
		return (int) (shutter * SHUTTER_FACTOR);
	}
	
	public float getShutterInMsMin(Timebase tb) {
		// Converts the integer bound to milliseconds; a T3 minimum of 1000 gives 1.0 ms.
		return (float) getShutterMin(tb) / (float) SHUTTER_FACTOR;
	}

	public float getShutterInMsMax(Timebase tb) {
		return (float) getShutterMax(tb) / (float) SHUTTER_FACTOR;
		
	}

	/**
	 * Caps in milliseconds per timebase, then scaled by 1000. T1 is fixed at 5 ms; T2, T3 and T4
	 * take the smaller of the camera max and 10, 100 or 1000 ms. With a 3200 ms camera max, T4
	 * gives 1,000,000 and LONG_EXPOSURE without trigger mode gives 3,200,000.
	 */
	private int getShutterMax(Timebase tb) {
	     switch (tb) {
         case T1:
             return this.shutterAbsToInt(5);
         case T2:
             return this.shutterAbsToInt(Math.min(libGetAbsMax(SHUTTER), 10));
         case T3:
             return this.shutterAbsToInt(Math.min(libGetAbsMax(SHUTTER), 100));
         case T4:
             return this.shutterAbsToInt(Math.min(libGetAbsMax(SHUTTER), 1000));
         case LONG_EXPOSURE:
             return this.shutterAbsToInt(useLXMode() ? LONG_EXP_MAX : libGetAbsMax(SHUTTER));
         default:
             return this.shutterAbsToInt(libGetAbsMax(SHUTTER));
		}		
	}

	/**
	 * T1 starts at the camera minimum; without trigger mode LONG_EXPOSURE starts at 100 ms when T4
	 * is offered, else 10 ms. A camera with a 50 ms max gets no T4 and a long-exposure minimum of
	 * 10000.
	 */
	private int getShutterMin(Timebase tb) {
	     switch (tb) {
         case T1:
             return this.shutterAbsToInt(libGetAbsMin(SHUTTER));
         case T2:
             return this.shutterAbsToInt(1);
         case T3:
             return this.shutterAbsToInt(1);
         case T4:
             return this.shutterAbsToInt(10);
         case LONG_EXPOSURE:
             if(useLXMode()) {
                 return this.shutterAbsToInt(LONG_EXP_MIN);
             } else {
                 return this.shutterAbsToInt(this.supportedTimebases().contains(Timebase.T4) ? 100 : 10);
             }
         default:
             return this.shutterAbsToInt(libGetAbsMin(SHUTTER));
		}		
	}
	
	public int getShutterMax() {
		// Bounds for the current timebase; setShutter's failure message uses these.
		return getShutterMax(getTimebase());
	}

	public int getShutterMin() {
		return getShutterMin(getTimebase());
	}


	public void setClip(Rectangle clip) throws FireCamException {
		// This will round the roi
		Rectangle validROI = getValidROI(clip);

		// On failure, logs the requested rectangle and throws with the driver's description; the
		// stored offsets are then left unchanged.
		if (libSetClip(validROI.x, validROI.y, validROI.width, validROI.height) != 0) {
			this.logError("Failed to set ROI (" + validROI.x + "," + validROI.y + "," + validROI.width + "," + validROI.height + ")");
			throw new FireCamException(libGetErrorDesc());
		} else { // ok roi set
			// This calls the overridden method, so the Flea3 offset override below is
			// applied on this path.
			updateROI(validROI);
			LOG.log(Level.INFO, "ROI set to (" + validROI.x + "," + validROI.y + "," + validROI.width + "," + validROI.height + ")");
			logPackSizeProperties();
		}
	}

	
	public void moveROI(Rectangle r) throws FireCamException {
		// If setClip throws, acquisition stays stopped; stopAcquisition is a no-op when nothing is
		// running.
		this.stopAcquisition();
		this.setClip(r);
		this.startAcquisition();
	}

	/**
	 * When the condition holds, the offsets are forced to 0 and the superclass is not called.
	 */
	@Override
	protected void updateROI(Rectangle validROI) {
		// Flea3 mono with sick mode enabled: keep the offsets at 0
		if (isFlea3Mono() && getSystemSettings().useFlea3SickMode) {
			x = 0; 
			y = 0; 
		} else {
			super.updateROI(validROI);
		}
	}

	
	public void prepareAcquisition() throws FireCamException {
		// Nothing to prepare		
	}
	
	/**
	 * Endian swap is reset before every mode change; the log label is "MODE_7" for
	 * VIDEO_MODE_FORMAT7, "MONO_8" for MONO_8 and "MONO_16" for anything else.
	 */
	public void setMode(int mode) throws FireCamException {
		// Always first disable data endianess
		this.toggleY16Endianess(false);

		LOG.log(Level.INFO, "Setting video mode to "
				+ (mode == VIDEO_MODE_FORMAT7 ? "MODE_7" : mode == MONO_8 ? "MONO_8"
						: "MONO_16") + "...");
		if (libSetVideoMode(mode) != 0) {
			this.logError("Unable to set video mode:");
			throw new FireCamException("Unable to set video mode");
		}
		logPackSizeProperties();
		// The stored mode is updated only after the driver accepted it.
		super.setMode(mode);
	}

	public void setROI(Rectangle roi) throws FireCamException {
		setClip(roi);
	}

	public void setShutter(int value) {
		// 1,500,000 becomes 1500 ms in trigger mode, where delay keeps the integer and the trigger
		// delay gets whole milliseconds; otherwise the absolute shutter is written and a failure
		// is only logged with the timebase bounds.
		float absValue = value / (float) SHUTTER_FACTOR;

		if (useLXMode() && isLongExposure()) { 
			this.delay = value;
			libSetTriggerDelay((int)absValue);
		} else {
			Log.logTrace("Setting abs exposure...");
			this.logSetValue(Control.Shutter, absValue);
			int result = libSetAbsValue(SHUTTER, absValue);
			if (result != 0) {
				Log.logInfo(String.format("Failed setting shutter to %d (Timebase: %s, Min: %d  Max: %d)",
						value, this.getTimebase().toString(), this.getShutterMin(), this.getShutterMax()));
			}
		}
	}

	public void setTimebase(Timebase value) {
		// The driver is touched only when setTimebasePrim returns true; trigger mode is switched
		// only when useLXMode holds.
		if(this.setTimebasePrim(value)) {
			libEnableLongExposureMode(value == Timebase.LONG_EXPOSURE);

			if(useLXMode()) {
				libEnableTriggerMode(value == Timebase.LONG_EXPOSURE);
			}
		}
	}

	public void startAcquisition() throws FireCamException {
		// A second start is logged and ignored rather than thrown.
		if(acquisitionStarted) {
			this.logError("Cannot start image acquisition -> acquisition already started");
			return;
		}
		
		// A failed start leaves the flag false, so a later call can retry.
		acquisitionStarted = libStartAcquisition() == 0;
		if (!acquisitionStarted) {
			logError("Failed to start image acquisition: ");
			throw new FireCamException("Could not start image acquisition");
		}

	}

	public void stopAcquisition() {
		if (acquisitionStarted) {
			libStopAcquisition();
			acquisitionStarted = false;
		}
	}

	protected String getErrorDesc() {
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n\t" + "Error: " + libGetErrorDesc());
		sb.append("\r\n\t" + "Cause: " + libGetErrorCause());
		sb.append("\r\n\t" + "Context: " + libGetErrorFilename() + "->"
				+ "line: " + libGetErrorLine());
		sb.append("\r\n\t" + "Current packetSize: " + libGetCurrentPacketSize());
		return sb.toString();
	}

	public boolean supports16Bit() {
		return true;
	}

	public boolean supportsFixedFPS() {
		return false;
	}

	public boolean supportsTimebase() {
		return true;
	}

	/**
	 * Stops acquisition, leaves trigger mode if trigger long exposure is active, then releases the
	 * camera.
	 */
	public void closeCam() throws FireCamException {
		stopAcquisition();

		if(useLXMode() && isLongExposure()) {
			libEnableTriggerMode(false);
		}
		
		libCloseCam();
	}

	public boolean suportsSettingsDialog() {
		return false;
	}

	public String getCameraModel() {
		return libGetCameraModel();
	}

	public float getShutterInMs(int value) {
		// 2500 gives 2.5 ms.
		return value / (float) SHUTTER_FACTOR;
	}

	public float getShutterInMs() {
		// In trigger long exposure the value comes from delay with integer division, so 1,500,500
		// reports 1500 ms.
		return isLongExposure() && useLXMode() ? delay / SHUTTER_FACTOR : libGetAbsValue(SHUTTER);
	}

	public String getShutterMsString() {
		return CamHelper.getMsString(getShutterInMs());
	}

	public boolean supportsAutoExposure() {
		return libIsAutoSupported(SHUTTER);
	}

	public void enableAutoExposure(boolean enable) {
		libSetAuto(SHUTTER, enable);
	}

	public boolean isAutoExposureEnabled() {
		return libIsAutoEnabled(SHUTTER);
	}

	public int[] getAvailableFPS() {
		return EMPTY_FPS_VALUS;
	}

	@Override
	public boolean supportsTemperature() {
		return libIsAvailable(TEMPERATURE);
	}

	@Override
	public void readTemperature() {
		if (libIsAvailable(TEMPERATURE)) {
			// Reads tenths of a kelvin and converts to Celsius: 2981 becomes 298.1 − 273.15 =
			// 24.95.
			setCcdTemp(libGetValue(TEMPERATURE) / 10.0f - 273.15f);
		}
	}

	@Override
	public int getImageHStep() {
		return libImageHStep();
	}

	@Override
	public int getImageVStep() {
		return libImageVStep();
	}	

	@Override
	public void showSettingsDialog() {
		libShowDialog();
	}
	
	public void toggleY16Endianess(boolean swap) {
		// Logged on every call, including the reset at the start of each setMode.
		LOG.log(Level.INFO, "Toggling endianess...");
		libToggleY16Endianess(swap);
		
	}
	
	public void enableBinning(boolean enableBinning) throws FireCamException {
		if (libEnableBinning(enableBinning) != 0) {
			this.logError("Unable to set binning");
			throw new FireCamException("Unable to set binning");
		}
		// The superclass flag changes only after the driver accepted the setting.
		super.setBinning(enableBinning);
	}

	public boolean supportsBinning() {
		return true;
	}

	public double getPixelSize() {
		// Searches the sensor string for known sensor ids in order and returns the first match's
		// size; isFlea3 is the fallback, and 0 means no match.
		String s = libGetCCDInfo();
		if(s.indexOf("ICX618") != -1) {
			return 5.6;
		} else if(s.indexOf("ICX424") != -1) {
			return 7.4;
		} else if(s.indexOf("ICX204") != -1 || s.indexOf("ICX267") != -1) {
			return 4.65; //display pixel size
		} else if(s.indexOf("ICX274") != -1) {
			return 4.4;
		} else if(s.indexOf("ICX445") != -1) {
			return 3.75; // display pixel size
		} else if(s.indexOf("ICX655") != -1 || s.indexOf("ICX625") != -1) {
			return 3.45;
		}  else if(s.indexOf("ICX687") != -1) {
			return 3.69;
		} else if(s.indexOf("ICX692") != -1) {
			return 4.08; //display pixel size
		} else if(s.indexOf("ICX674") != -1 || s.indexOf("ICX694") != -1) {
			return 4.54; //display pixel size
		} else if(s.indexOf("MT9V022") != -1 || s.indexOf("ICX693") != -1) {
			return 6;
		} else if(s.indexOf("IMX035") != -1) {
			return 3.63;
		} else if(isFlea3()) {
			return 5.6;
		}
		return 0;
	}

	private boolean isFlea3Mono() {
		// Matches one exact model substring, so other models from that family return false.
		if(getCameraModel().indexOf("FL3-FW-03S1M") != -1) {
			return true;
		}
		return false;
	}

	private boolean isFlea3() {
		if(getCameraModel().indexOf("Flea3") != -1) {
			return true;
		}
		return false;
	}

	public boolean isPGR() {
		return true;
	}

	public int getPacketSize() {
		// Returns the configured packet size mode, not the current packet size.
		return libGetPacketSizeMode();
	}

	@Override
	public void setPacketSize(int packetSize) {
		libSetPacketSizeMode(packetSize);
		LOG.log(Level.INFO, "Setting packSize mode to: " + packetSize);
	}
	
	public boolean supportsPacketSize() {
		return true;
	}

	public boolean isColorCam() {
		return libIsColorCam();
	}

	public boolean isRawBayer() {
		// Every colour camera is treated as delivering raw Bayer data.
		return isColorCam();
	}

	/**
	 * Builds the extra control list from what the camera reports; each available property has auto
	 * turned off (sharpness is also switched off) so its slider sets the raw value. White balance
	 * adds two controls, WBlue and WRed.
	 */
	protected List<Control> initAdditionalControls() {
		List<Control> controls = new ArrayList<Control>();

		if (this.supportsAutoExposure()) {
			controls.add(Control.AutoExposure);
		}

		controls.add(Control.Gamma);

		// Pro features (make them manually adjustable)

		if (isAvailable(BRIGHTNESS)) {
			libSetAuto(BRIGHTNESS, false);
			controls.add(Control.Brightness);
		}
		if (isAvailable(SHARPNESS)) {
			libSetAuto(SHARPNESS, false);
			libSetEnabled(SHARPNESS, false);
			controls.add(Control.Sharpness);
		}
		if (isAvailable(WHITE_BALANCE)) {
			libSetAuto(WHITE_BALANCE, false);
			controls.add(Control.WBlue);
			controls.add(Control.WRed);
		}
		if (isAvailable(HUE)) {
			libSetAuto(HUE, false);
			controls.add(Control.Hue);
		}
		if (isAvailable(SATURATION)) {
			libSetAuto(SATURATION, false);
			controls.add(Control.Saturation);

		}
		if(isFirefly03()) {
			controls.add(Control.Gain2x);
			controls.add(Control.SignalBoost);
			controls.add(Control.GainBoost);
		}
		
		// Mode7 and Mode8 are offered only when the driver reports support for the matching mode
		// code.
		if(libSupportsMode(FORMAT7_MODE_7)) {
			controls.add(Control.Mode7);
		}

		if(libSupportsMode(FORMAT7_MODE_8)) {
			controls.add(Control.Mode8);
		}
		
		return controls;
	}

	private int getControl(Control control) {
		// Stays -1 for controls without a case, such as Mode7, Mode8, AutoExposure and FPS, which
		// callers pass to the superclass.
		int ctrl = -1;

		switch (control) {
		case Gain:
			ctrl = GAIN;
			break;
		case Shutter:
			ctrl = SHUTTER;
			break;
		case Gamma:
			ctrl = GAMMA;
			break;
		case Brightness:
			ctrl = BRIGHTNESS;
			break;
		case Exposure:
			ctrl = AUTO_EXPOSURE;
			break;
		case Hue:
			ctrl = HUE;
			break;
		case WBalance:
			ctrl = WHITE_BALANCE;
			break;
		case WRed:
			ctrl = W_RED;
			break;
		case WBlue:
			ctrl = W_BLUE;
			break;
		case Sharpness:
			ctrl = SHARPNESS;
			break;
		case Saturation:
			ctrl = SATURATION;
			break;
		case SignalBoost:
			ctrl = R_0x2C;
			break;
		case Gain2x:
			ctrl = R_0x80;
			break;
		case GainBoost:
			ctrl = R_0x820;
			break;
		}
		return ctrl;
	}

	public int getMaxValue(Control c) {
		int ctrl = getControl(c);
		// Gain and shutter use the scaled getters; unmapped controls go to the superclass, the
		// rest to the raw property max.
		if(ctrl == GAIN) {
			return this.getGainMax();
		} else if(ctrl == SHUTTER) {
			return getShutterMax();
		} else if(ctrl < 0) {
			return super.getMaxValue(c);
		} else {
			return libGetMax(ctrl);
		}
	}

	public int getMinValue(Control c) {
		// Same routing as getMaxValue, for minimums.
		int ctrl = getControl(c);
		if(ctrl == GAIN) {
			return this.getGainMin();
		} else if(ctrl == SHUTTER) {
			return getShutterMin();
		} else if(ctrl < 0) {
			return super.getMinValue(c);
		} else {
			return libGetMin(ctrl);
		}
	}

	public int getValue(Control c) {
		int ctrl = getControl(c);
		// Unmapped controls go to the superclass; gain and shutter come back in their scaled
		// units.
		if (ctrl < 0) {
			return super.getValue(c);
		} else if(ctrl == GAIN) {
			return this.getGain();
		} else if(ctrl == SHUTTER) {
			return getShutter();
		} else {
			return libGetValue(ctrl);
		}

	}

	public void setValue(int val, Control c) {
		int ctrl = getControl(c);
		// Gain and shutter go through setGain and setShutter so scaling and trigger long exposure
		// apply; others are written raw.
		if(ctrl < 0) {
			super.setValue(val, c);
		} else {
			if(ctrl == GAIN) {
				setGain(val);
			} else if(ctrl == SHUTTER) {
				setShutter(val);
			} else {
				libSetValue(ctrl, val);
			}
		}
	}

	@Override
	public void setEnabled(Control c, boolean enable) {
		if(c == Control.Mode7) {
			// Turning either mode off returns to FORMAT7_MODE_0.
			libSetMode(enable ? FORMAT7_MODE_7 : FORMAT7_MODE_0);
		} else if(c == Control.Mode8) {
			libSetMode(enable ? FORMAT7_MODE_8 : FORMAT7_MODE_0);
		} else if (c == Control.AutoExposure) {
			// Saves the shutter before auto takes over; on disable it is written back unless 0, so
			// a saved 20000 is restored through setShutter.
			if(enable) { // Backup exposure value
				oldShutter = getShutter();
			}
			autoExp = enable;
			libSetAuto(SHUTTER, enable);
			if(!enable && oldShutter != 0) {
				setShutter(oldShutter);
			}
		} else {
			int ctrl = getControl(c);
			if (ctrl == -1) {
				super.setEnabled(c, enable);
			} else {
				libSetEnabled(ctrl, enable);
			}
		}
	}

	@Override
	public boolean isEnabled(Control c) {
		if(c == Control.Mode7) {
			// Mode7 and Mode8 come from the driver's current mode, while AutoExposure comes from
			// the cached autoExp flag.
			return libGetMode() == FORMAT7_MODE_7 ? true : false;
		} else if(c == Control.Mode8) {
			return libGetMode() == FORMAT7_MODE_8 ? true : false;
		} else	if (c == Control.AutoExposure) {
			return autoExp;
		} else {
			int ctrl = getControl(c);
			if (ctrl == -1) {
				return super.isEnabled(c);
			} else {
				return libIsEnabled(ctrl);
			}
		}
	}

	public int getLostFrames() {
		return libGetLostFrames();
	}

	protected void initTimebases(List<Timebase> timebases) {
		// Sets icons on the shared Timebase constants, so every user of those constants sees them.
		Timebase.T1.icon = Images.SUN_HALPHA_BIG; 
		Timebase.T2.icon = Images.MOON_BIG; 
		Timebase.T3.icon = Images.JUPITER_BIG; 
		
		timebases.add(Timebase.T1); 
		timebases.add(Timebase.T2); 
		timebases.add(Timebase.T3); 

		// Add T4 only if more than 100ms supported
		if(libGetAbsMax(SHUTTER) > 100) {
			timebases.add(Timebase.T4); 
			Timebase.T4.icon = Images.SATURN_BIG; 
		}
		
		timebases.add(Timebase.LONG_EXPOSURE);
	}
	
	@Override
	public short getScale16BitToShort() {
		return 16;
	}
	
	@Override
	public CamInterface getInterface() {
		return CamInterface.FLYCAPTURE;
	}

	@Override
	public int getShutterStepSize() {
		// Steps on the integer shutter scale: T1 moves by 0.01 ms, T4 by 1 ms, and LONG_EXPOSURE
		// by 1 ms when the camera max is at most 1000 ms, otherwise by 10 ms.
		switch (this.getTimebase()) {
		case T1: return 10;
		case T2: return 100;
		case T3: return 500;
		case T4: return 1000;
		case LONG_EXPOSURE: return libGetAbsMax(SHUTTER) <= 1000 ? 1000 : 10000;
		default: return 100;
		}
	}
	
	private boolean useLXMode() {
		// Needs both the current setting and trigger support found by init.
		return SystemSettings.getCurrent().usePGRLXMode && supportsTrigger;
	}
	
	@Override
	public String getValueString(Control c, Integer val) {
		if(c == Control.FPS && val != null) {
			// FPS values are kept in tenths: 255 is shown as "25.5".
			return String.valueOf(val / 10.0f);
		} else {
			return super.getValueString(c, val);
		}
	}
	
	@Override
	public boolean stopCaptureOnTimebaseChange(Timebase newTimebase) {
		// Also stops capture when switching into LONG_EXPOSURE from another timebase.
		if(super.stopCaptureOnTimebaseChange(newTimebase) || (newTimebase == Timebase.LONG_EXPOSURE && getTimebase() != Timebase.LONG_EXPOSURE)) {
			return true;
		}
		return false;
	}
		
}
