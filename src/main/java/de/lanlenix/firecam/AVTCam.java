/*
 * Drives a camera through a native library loaded once when the class is initialised, turning the
 * camera interface's calls into native calls on integer control ids. init() checks the link,
 * initialises the camera, switches off auto exposure and auto gain, sets video mode 0 and a
 * starting timebase, then logs the camera's values. Generic Control requests go through getControl
 * to the same native getters and setters that gain and shutter use. Frames are taken with
 * startAcquisition, acquireImage and stopAcquisition, and the inherited acquisitionStarted flag
 * makes the start and stop calls safe to repeat. Shutter values count steps of the current
 * timebase, which TIMEBASE_MS converts to and from milliseconds.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class AVTCam extends AbstractFireCam implements IFireCam {
	private static final String libraryName = "AVTCam";
	
	/**
	 * Set only by the static block; when it is false, checkLink throws before any native method is
	 * called.
	 */
	private static boolean libraryLoaded = false;
	/**
	 * Ids passed to the native control calls; getMaxValue, getMinValue and getValue also test GAIN
	 * (0) and SHUTTER (1) by value and route them to the gain and shutter methods.
	 */
	private static final int GAIN = 0;
	private static final int SHUTTER = 1;
	private static final int GAMMA = 2;
	private static final int W_BLUE = 4;
	private static final int W_RED = 5;
	private static final int HUE = 6;
	private static final int SATURATION = 7;
	private static final int TIMEBASE = 8;
	private static final int BRIGHTNESS = 9;
	private static final int SHARPNESS = 10;
	/**
	 * Step length for each Timebase ordinal in microseconds, as getShutterValue and shutterToMs
	 * treat it; it is indexed by ordinal, so ordinals above 9 would fall outside the array.
	 */
	private static final int[] TIMEBASE_MS = new int[] { 1, 2, 5, 10, 20, 50,
			100, 200, 500, 1000 };

	/**
	 * Filled on the first getName call and reused afterwards.
	 */
	private String name;

	static {
		libraryLoaded = SystemInfo.loadDLL(libraryName);
	}

	private native int libCheckLink();

	private native int libInitCam();

	private native int libSetVideoMode(int mode);
	
	private native int libEnableBinning(boolean enable);
	
	private native int libStartAcquisition();

	private native void libStopAcquisition();

	private native int libAcquireSingleFrame(int[] rgb_pixels,
			byte[] byte_pixels, boolean mono16);

	private native int libSetClip(int x, int y, int width, int height);

	private native int libGetHeight();

	private native int libGetWidth();

	private native int libGetMaxHeight();

	private native int libGetMaxWidth();

	private native int libOffsetHStep();

	private native int libOffsetVStep();

	private native int libImageHStep();

	private native int libImageVStep();

	private native int libGetValue(int id);

	private native int libGetMin(int id);

	private native int libGetMax(int id);

	private native int libSetValue(int id, int value);

	private native boolean libIsAvailable(int id);
	
	private native boolean libIsAutoSupported(int id);
	
	private native boolean libIsOnOffSupported(int id);
	
	private native boolean libIsAutoEnabled(int id);

	private native boolean libIsEnabled(int id);

	private native boolean libSetAuto(int id, boolean enable);

	private native boolean libSetEnabled(int id, boolean enable);

	private native String libGetCameraModel();

	private native String libGetCameraVendor();

	private native String libGetCameraUniqueID();

	private native String libGetCameraFirmwareVersion();

	private native String libGetErrorDesc();

	private native boolean libIsColorCam();

	private native int libGetPacketSize();

	private native int libGetLostFrames();

	/**
	 * Builds the whole report in one string and logs it once at INFO, so the values appear
	 * together; each value is read live from the native library, so the camera must already be
	 * initialised.
	 */
	public void logValues(int run) {
		String s = "------------------------------------------------------------------------------------------------------";
		s += "Logging AVTCam values - Run #" + run;

		s += "\r\nCamera model: " + getCameraModel();
		s += "\r\nCamera vendor: " + libGetCameraVendor();
		s += "\r\nCamera serial: " + libGetCameraUniqueID();
		s += "\r\nCamera firmware: " + libGetCameraFirmwareVersion();

		s += "\r\nLogging AVTCam Exposure values:";
		s += "\r\nExposure -> min: " + getShutterMin() + " current: "
				+ getShutter() + " max: " + getShutterMax();
		s += "\r\n";
		s += "\r\nLogging AVTCam Gain values:";
		s += "\r\nGain -> min: " + getGainMin() + " current: " + getGain()
				+ " max: " + getGainMax();
		s += "\r\n";
		s += "\r\nLogging AVTCam additional controls:";
		// getAdditionalControls comes from the base class; this class supplies its list through
		// initAdditionalControls.
		for (Control c : getAdditionalControls()) {
			s += "\r\n"+c.toString()+" -> min: "+getMinValue(c)+" current: "+getValue(c)+" max: "+getMaxValue(c);
		}
		s += "\r\nAuto values:";
		s += "\r\nGain-Auto available: " + libIsAutoSupported(GAIN)
				+ " current: "
				+ libIsAutoEnabled(GAIN);
		s += "\r\nExposure-Auto available: "
				+ libIsAutoSupported(SHUTTER) + " current: "
				+ libIsAutoEnabled(SHUTTER);
		s += "\r\nGamma-Auto available: " + libIsAutoSupported(GAMMA)
				+ " current: "
				+ libIsAutoEnabled(GAMMA);
		LOG.log(Level.INFO, s);
	}

	/**
	 * The || short-circuits, so libCheckLink runs only when the library loaded; any nonzero native
	 * status counts as "not available".
	 */
	public int checkLink() throws FireCamException {
		if (!libraryLoaded || libCheckLink() != 0)
			throw new FireCamException("AVTCam not available");

		return 0;
	}

	@Override
	public void init() throws FireCamException {
		// Link check and camera init must come first, because every later native call assumes an
		// initialised camera.
		checkLink();
		initCam();
		libSetAuto(SHUTTER, false); // always turn off auto exposure after init
		libSetAuto(GAIN, false); // always turn off auto gain after init
		// Unlike setMode, this does not check the native result, and the base class's mode is not
		// updated here.
		libSetVideoMode(0);
		// Writes the raw timebase value 5; getInitialTimebase later maps a raw value back to the
		// Timebase whose ordinal equals it.
		libSetValue(TIMEBASE, 5);
		logValues(1);
	}
	
	private int initCam() throws FireCamException {
		LOG.log(Level.INFO, "Initialising camera...");
		int camOK = libInitCam();
		if (camOK != 0) {
			logError("AVTCam->initCam: ");
			throw new FireCamException("AVTCam not available");
		}
		return 0;
	}
	
	/**
	 * Returns the native status unchanged; nonzero is logged with the library's error text but not
	 * thrown, leaving the reaction to the caller.
	 */
	private int captureImage(int[] rgb_pixels, byte[] byte_pixels) {
		// capture image
		int res = libAcquireSingleFrame(rgb_pixels, byte_pixels, getSystemSettings().isMono16());
		if (res != 0)
			logError("Image capture failed: ");
		return res;
	}
	
	/**
	 * The base class's prepareImageCapture runs before the native capture, and finishImageCapture
	 * receives the capture's status code.
	 */
	@Override
	public int acquireImage(int[] rgb_pixels, byte[] byte_pixels)
			throws FireCamException {
		prepareImageCapture();
		return finishImageCapture(captureImage(rgb_pixels, byte_pixels));
	}
	
	@Override
	public short getScale16BitToShort() {
		return 16;
	}
	
	@Override
	public int getHeight() {
		return libGetHeight();
	}

	@Override
	public int getWidth() {
		return libGetWidth();
	}

	@Override
	public void enableGamma(boolean enableGamma) {
		libSetEnabled(GAMMA, enableGamma);
	}

	@Override
	public int getGain() {
		return libGetValue(GAIN);
	}

	@Override
	public int getGainMax() {
		return libGetMax(GAIN);
	}

	@Override
	public int getGainMin() {
		return libGetMin(GAIN);
	}

	@Override
	public void setGain(int gain) {
		libSetValue(GAIN, gain);
	}

	@Override
	public int getGamma() {
		return libGetValue(GAMMA);
	}

	@Override
	public int getGammaMax() {
		return libGetMax(GAMMA);
	}

	@Override
	public int getGammaMin() {
		return libGetMin(GAMMA);
	}

	@Override
	public void setGamma(int value) {
		libSetValue(GAMMA, value);
	}

	@Override
	public boolean isGammaEnabled() {
		return libIsEnabled(GAMMA);
	}

	@Override
	protected int getMaxHeight() {
		return libGetMaxHeight();
	}

	@Override
	protected int getMaxWidth() {
		return libGetMaxWidth();
	}

	private boolean isAvailable(int control) {
		return libIsAvailable(control);
	}

	@Override
	public Rectangle getROI() throws FireCamException {
		// The Rectangle(width, height) constructor places the region at 0,0, so any clip offset is
		// not reported here.
		return new Rectangle(getWidth(), getHeight());
	}

	@Override
	public String getName() {
		if(name == null){
			name = getCameraModel();
		}
		return name;
	}

	@Override
	public int getShutter() {
		return libGetValue(SHUTTER);
	}

	@Override
	public int getShutterMax() {
		return libGetMax(SHUTTER);
	}

	@Override
	public int getShutterMin() {
		return libGetMin(SHUTTER);
	}

	/**
	 * The requested region first passes through getValidROI, and the base class stores the region
	 * only after the native clip succeeds; on failure the exception carries the library's error
	 * description.
	 */
	private void setClip(Rectangle clip) throws FireCamException {
		Rectangle validROI = getValidROI(clip);
		if (libSetClip(validROI.x, validROI.y, validROI.width, validROI.height) != 0) {
			logError("Failed to set ROI (" + validROI.x + ","
					+ validROI.y + "," + validROI.width + ","
					+ validROI.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}
		super.updateROI(validROI);
		LOG.log(Level.INFO,
				"ROI set to (" + validROI.x + "," + validROI.y + ","
						+ validROI.width + "," + validROI.height
						+", packsize="+libGetPacketSize()+")");
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
	}
	
	@Override
	public void setMode(int mode) throws FireCamException {
		// The base class keeps its mode only when the native call returns 0; any mode other than
		// MONO_8 is logged as MONO_16.
		if (libSetVideoMode(mode) != 0) {
			logError("Unable to set video mode "
					+ (mode == MONO_8 ? "MONO_8" : "MONO_16"));
			throw new FireCamException("Unable to set video mode");
		}
		super.setMode(mode);
		LOG.log(Level.INFO,
				"Video mode set to "
						+ (mode == MONO_8 ? "MONO_8" : "MONO_16"));
	}
	
	@Override
	public void setROI(Rectangle roi) throws FireCamException {
		setClip(roi);
	}

	@Override
	public void setShutter(int value) {
		libSetValue(SHUTTER, value);
	}

	@Override
	protected Timebase getInitialTimebase() {
		// Returns the supported Timebase whose ordinal equals the camera's raw value, or the base
		// default when none matches.
		int t = libGetValue(TIMEBASE);
		for (Timebase tb : supportedTimebases()) {
			if (tb.ordinal() == t)
				return tb;
		}
		return super.getInitialTimebase();
	}

	@Override
	public void setTimebase(Timebase value) {
		Timebase old = getTimebase();
		// The cached timebase changes first and is pushed to the camera only when setTimebasePrim
		// returns true; a nonzero native result rolls the cache back to the old value, so the
		// cache and the camera stay in step.
		if(super.setTimebasePrim(value)){
			if (libSetValue(TIMEBASE, value.getValue(this)) != 0) {
				logError("setTimebase failed: ");
				super.setTimebasePrim(old);
			}
		}
	}

	@Override
	public void startAcquisition() {
		// The flag becomes true only on native status 0, so after a failed start the next call
		// tries again.
		if (acquisitionStarted)
			return;
		acquisitionStarted = libStartAcquisition() == 0;
		if (!acquisitionStarted)
			logError("Failed to start image acquisition: ");
	}

	@Override
	public void stopAcquisition() {
		if (acquisitionStarted) {
			// The flag is cleared before the native stop, so a second call does nothing.
			acquisitionStarted = false;
			libStopAcquisition();
		}
	}

	@Override
	public boolean supports16Bit() {
		return !isColorCam();
	}

	@Override
	public boolean supportsFixedFPS() {
		return false;
	}

	@Override
	public boolean supportsTimebase() {
		return true;
	}

	@Override
	public void closeCam() throws FireCamException {
		stopAcquisition();
	}

	@Override
	public boolean suportsSettingsDialog() {
		return false;
	}

	@Override
	public void showSettingsDialog() {
	}

	public String getCameraModel() {
		return libGetCameraModel();
	}

	@Override
	public float getShutterInMs(int shutter) {
		return shutterToMs(shutter, getTimebase());
	}
	
	@Override
	public String getShutterMsString() {
		return CamHelper.getMsString(getShutterInMs(getShutter()));
	}
	
	/**
	 * The value is counted in steps of the current timebase, and the cast truncates, so 2.5 ms at
	 * ordinal 5 gives 2500 / 50 = 50 and 0.0005 ms gives 0.
	 */
	@Override
	public int getShutterValue(float ms) {
		return (int)((ms * 1000) / TIMEBASE_MS[getTimebase().ordinal()]);
	}

	private float shutterToMs(int shutter, Timebase tb) {
		// The int product is divided as a float, keeping fractions: shutter 50 at ordinal 5 gives
		// 50 * 50 / 1000.0 = 2.5 ms.
		return (shutter * TIMEBASE_MS[tb.ordinal()]) / 1000.0f;
	}

	@Override
	public float getShutterInMsMin(Timebase tb) {
		return shutterToMs(getShutterMin(), tb);
	}

	@Override
	public float getShutterInMsMax(Timebase tb) {
		return shutterToMs(getShutterMax(), tb);
	}

	@Override
	public int getFPS() {
		return 0;
	}

	@Override
	public void setFPS(int value) {
	}

	@Override
	protected void initTimebases(List<Timebase> timebases) {
		// The camera's timebase range is read as ordinals, inclusive at both ends: min 2 and max 4
		// add the Timebases with ordinals 2, 3 and 4, in enum order.
		int min = libGetMin(TIMEBASE);
		int max = libGetMax(TIMEBASE);
		for (Timebase tb : Timebase.values()) {
			if (tb.ordinal() >= min && tb.ordinal() <= max)
				timebases.add(tb);
		}
	}

	@Override
	public boolean supportsAutoExposure() {
		return libIsAutoSupported(SHUTTER);
	}

	@Override
	public void enableAutoExposure(boolean enableAuto) {
		libSetAuto(SHUTTER, enableAuto);
	}

	@Override
	public boolean isAutoExposureEnabled() {
		return libIsAutoEnabled(SHUTTER);
	}

	@Override
	public boolean isFPSEnabled() {
		return false;
	}

	@Override
	public int[] getAvailableFPS() {
		return EMPTY_FPS_VALUS;
	}

	@Override
	public boolean supportsTemperature() {
		return false;
	}

	@Override
	public void enableBinning(boolean enableBinning) {
		// The base class's binning flag is set before the native call, and the native result is
		// not checked.
		super.setBinning(enableBinning);
		libEnableBinning(enableBinning);
	}

	@Override
	public boolean supportsBinning() {
		return true;
	}

	@Override
	public double getPixelSize() {
		// Reads the model string on every call and checks the substrings in order, so the first
		// match wins; a model matching none of them gives 0.
		String s = libGetCameraModel();
		if (s.indexOf("031") != -1)
			return 5.60;
		else if (s.indexOf("032") != -1 || s.indexOf("GE680") != -1)
			return 7.40;
		else if (s.indexOf("125") != -1 || s.indexOf("1290") != -1)
			return 3.75;
		else if (s.indexOf("145") != -1 || s.indexOf("1380") != -1)
			return 6.45;
		else if (s.indexOf("201") != -1 || s.indexOf("1600") != -1)
			return 4.4;
		else if (s.indexOf("504") != -1 || s.indexOf("2450") != -1)
			return 3.45;
		return 0;
	}

	@Override
	public boolean isColorCam() {
		return libIsColorCam();
	}

	@Override
	public boolean isRawBayer() {
		return isColorCam();
	}

	@Override
	protected List<Control> initAdditionalControls() {
		// Gamma is always listed; each other control is added only when the camera reports it,
		// with its auto mode switched off first so that values set by hand stay put, and sharpness
		// is also disabled.
		List<Control> controls = new ArrayList<Control>();
		controls.add(Control.Gamma);
		if (isAvailable(BRIGHTNESS)) {
			libSetAuto(BRIGHTNESS, false);
			controls.add(Control.Brightness);
		}
		if (isAvailable(SHARPNESS)) {
			libSetAuto(SHARPNESS, false);
			libSetEnabled(SHARPNESS, false);
			controls.add(Control.Sharpness);
		}
		if (isAvailable(W_RED)) {
			libSetAuto(W_RED, false);
			controls.add(Control.WRed);
		}
		if (isAvailable(W_BLUE)) {
			libSetAuto(W_BLUE, false);
			controls.add(Control.WBlue);
		}
		if (isAvailable(HUE)) {
			libSetAuto(HUE, false);
			controls.add(Control.Hue);
		}
		if (isAvailable(SATURATION)) {
			libSetAuto(SATURATION, false);
			controls.add(Control.Saturation);
		}
		return controls;
	}

	private int getControl(Control c) {
		// Maps each Control to its native id; any Control not listed gives -1, which the callers
		// below treat as "let the base class handle it".
		switch (c) {
		case Gain:
			return GAIN;
		case Shutter:
			return SHUTTER;
		case Gamma:
			return GAMMA;
		case Brightness:
			return BRIGHTNESS;
		case Hue:
			return HUE;
		case WRed:
			return W_RED;
		case WBlue:
			return W_BLUE;
		case Sharpness:
			return SHARPNESS;
		case Saturation:
			return SATURATION;
		}
		return -1;
	}
	
	@Override
	public int getMaxValue(Control c) {
		int i = getControl(c);
		// Gain and shutter go through their own getters and unknown controls go to the base class;
		// every other id is read straight from the native library.
		if(i == 0)
			return getGainMax();
		else if(i == 1)
			return getShutterMax();
		else if (i < 0)
			return super.getMaxValue(c);
		return libGetMax(i);
	}
	
	@Override
	public int getMinValue(Control c) {
		int i = getControl(c);
		if(i == 0)
			return getGainMin();
		else if(i == 1)
			return getShutterMin();
		else if (i < 0)
			return super.getMinValue(c);
		return libGetMin(i);
	}
	
	@Override
	public int getValue(Control c) {
		int i = getControl(c);
		if (i < 0)
			return super.getValue(c);
		if (i == 0)
			return getGain();
		if (i == 1)
			return getShutter();
		return libGetValue(i);
	}
	
	@Override
	public void setValue(int value, Control c) {
		// Routes the value the same way as getValue: an unknown control goes to the base class,
		// gain and shutter go to their setters, and everything else goes to libSetValue without a
		// range check.
		int i = getControl(c);
		if (i < 0) {
			super.setValue(value, c);
			return;
		}
		if (i == 0) {
			setGain(value);
			return;
		}
		if (i == 1) {
			setShutter(value);
			return;
		}
		libSetValue(i, value);
	}

	@Override
	public void setEnabled(Control c, boolean enable) {
		// Only -1 is tested here, which is the single negative value getControl returns.
		int control = getControl(c);
		if (control == -1) {
			super.setEnabled(c, enable);
			return;
		}
		libSetEnabled(control, enable);
	}

	@Override
	public boolean isEnabled(Control c) {
		int control = getControl(c);
		if (control == -1) {
			return super.isEnabled(c);
		}
		return libIsEnabled(control);
	}

	public int getLostFrames() {
		return libGetLostFrames();
	}

	@Override
	protected String getErrorDesc() {
		return libGetErrorDesc();
	}

	@Override
	public CamInterface getInterface() {
		return CamInterface.AVT;
	}
}
