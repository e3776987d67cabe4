/*
 * Connects a camera driven by a native library to the FireCam camera interface. Almost every
 * method forwards to a private native method and turns its integer status into a log entry or a
 * FireCamException. Camera properties are addressed by small integer ids passed to shared native
 * get/min/max/set accessors, and generic Control values are mapped onto those ids. Shutter values
 * are integers in microseconds, and each timebase bounds them to its own range. Acquisition state
 * lives in acquisitionStarted so start and stop can be called repeatedly, and ROI moves stop and
 * restart acquisition around the native clip change.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Each native call returns 0 on success for the int-returning methods, and a nonzero status is
 * reported through logError, which pulls its text from getErrorDesc.
 */
public class SpinnakerCam extends AbstractFireCam implements IFireCam {

	private native String libCamNames();

	private native int libNumberCams();

	private native int libCheckLink();

	private native int libInitCam(int id);

	private native int libSetVideoMode(int mode);

	private native int libSetBinning(int mode);

	private native int libGetMaxBinning();

	private native int libStartAcquisition();

	private native void libStopAcquisition();

	/**
	 * Fills the caller's buffers with one frame; captureImage treats any nonzero return as a
	 * failed capture.
	 */
	private native int libAcquireSingleFrame(int[] pixelBuf, byte[] pixelBuf8,
			boolean doMono16, boolean longExposure);

	/**
	 * The last argument receives the useMode7 flag from setROI.
	 */
	private native int libSetClip(int x, int y, int width, int height,
			boolean eco);

	private native int libGetHeight();

	private native int libGetWidth();

	private native int libGetMaxHeight();

	private native int libGetMaxWidth();

	private native float libGetTemp();

	private native int libGetValue(int which);

	private native int libGetMin(int which);

	private native int libGetMax(int which);

	/**
	 * The auto flag is passed through from autoExp or autoGain for shutter and gain, and is false
	 * for the two-argument overload.
	 */
	private native int libSetValue(int which, int value, boolean auto);

	private native boolean libIsAvailable(int which);

	private native String libGetCameraModel();

	private native String libGetCameraVendor();

	private native String libGetCameraUniqueID();

	private native String libGetCameraFirmwareVersion();

	private native String libGetErrorDesc();

	private native boolean libIsColorCam();

	private native boolean libIsUSB3();

	private native boolean libIsUSB3Camera();

	private native void libCloseCam();

	private native float libGetPixelSize();

	private native float libGetElectronsPerADU();

	private native int libGetLostFrames();

	private native void libPulseGuide(int direction, int duration);

	// Bayer
	private native int libBayerPattern();

	private static final String libraryName = "SpinnakerCam";
	/**
	 * Set once by the static initializer; checkLink refuses to report a link when the library
	 * failed to load.
	 */
	private static boolean libraryLoaded = false;
	// Property ids for the native value accessors
	private static final int GAIN = 0;
	private static final int SHUTTER = 1;
	private static final int GAMMA = 2;
	private static final int W_RED = 3;
	private static final int W_BLUE = 4;
	private static final int BRIGHTNESS = 5;
	/**
	 * Only used to ask whether a temperature reading exists, never passed to the value accessors.
	 */
	private static final int TEMPERATURE = 6;

	protected List<Rectangle> defaultROIs;
	/**
	 * Cached so that re-enabling gamma can restore the last value after disabling wrote 0 to the
	 * camera.
	 */
	private int gamma; // keep track of gamma value
	private boolean gammaEnabled = true; // keep track of gamma enabled

	/**
	 * Written by setShutter but never read back; getShutter always queries the camera.
	 */
	private int shutter;

	// passed to the native clip setter when the ROI is changed
	boolean useMode7 = true;

	static {
		libraryLoaded = SystemInfo.loadLib(libraryName);
	}

	public String getCameraModel() {
		return libGetCameraModel();
	}

	@Override
	public String getName() {
		// The model string is fetched from the camera once and then reused from the inherited name
		// field.
		if (this.name == null) {
			this.name = getCameraModel();
		}
		return name;
	}

	@Override
	public CamInterface getInterface() {
		return CamInterface.SPINNAKER;
	}

	private void libSetValue(int which, int value) {
		libSetValue(which, value, false);
	}

	@Override
	public void enableGamma(boolean enableGamma) {
		gammaEnabled = enableGamma;
		// Example: after setGamma(120), enableGamma(false) sends 0 and enableGamma(true) sends 120
		// again. getGamma reads the camera, so it returns 0 while gamma is disabled.
		libSetValue(GAMMA, enableGamma ? gamma : 0);
	}

	@Override
	public boolean isGammaEnabled() {
		return gammaEnabled;
	}

	@Override
	public void setGamma(int value) {
		this.gamma = value;
		libSetValue(GAMMA, value);
	}

	private int initCam(int id) throws FireCamException {
		LOG.log(Level.INFO, "Initialising camera...");
		// Any nonzero native status is logged and converted to an exception, so a successful
		// return always yields 0.
		if (libInitCam(id) != 0) {
			logError("SpinnakerCam->initCam: ");
			throw new FireCamException("SpinnakerCam not available");
		}
		return 0;
	}

	public int checkLink() throws FireCamException {
		// Fails both when the native library did not load and when the native link check returns
		// nonzero.
		if (!libraryLoaded || libCheckLink() != 0)
			throw new FireCamException("SpinnakerCam not available");
		return 0;
	}

	@Override
	public void init() throws FireCamException {
		// The camera index is chosen from the native name list and count. Mode, binning and
		// shutter are then set in this order, so a failure in setMode aborts init before binning
		// or exposure are touched.
		int camId = getCameraIndex(libCamNames(), libNumberCams());
		initCam(camId);
		this.setMode(MONO_8);
		this.enableBinning(false);
		logValues(1);
		// Starts at the shortest exposure allowed for the current timebase, e.g. 1000 µs for T2.
		this.setShutter(this.getShutterMin(this.getTimebase()));
	}

	public void logValues(int run) {
		// Builds one multi-line log entry; each value is queried from the camera at call time,
		// including the min and max of every additional control.
		StringBuilder values = new StringBuilder();
		values.append("------------------------------------------------------------------------------------------------------");
		values.append("Logging " + libraryName + " values - Run #" + run);
		values.append("\r\n").append("Camera model: ").append(getCameraModel());
		values.append("\r\n").append("Color: ").append(isColorCam());
		values.append("\r\n").append("Pixel size: ").append(getPixelSize());
		values.append("\r\n").append(
				"Logging " + libraryName + " Exposure values:");
		values.append("\r\n").append("Max width/height: ")
				.append(libGetMaxWidth()).append("/")
				.append(libGetMaxHeight());
		values.append("\r\n").append("Max bin: ").append(libGetMaxBinning());
		values.append("\r\n").append("Exposure -> min: ")
				.append(libGetMin(SHUTTER)).append(" current: ")
				.append(getShutter()).append(" max: ")
				.append(libGetMax(SHUTTER));
		values.append("\r\n");
		values.append("\r\n").append(
				"Logging " + libraryName + " Gain values:");
		values.append("\r\n").append("Gain -> min: ").append(getGainMin())
				.append(" current: ").append(getGain()).append(" max: ")
				.append(getGainMax());
		values.append("\r\n");
		values.append("\r\n").append(
				"Logging " + libraryName + " Gamma  values:");
		values.append("\r\n").append("Gamma -> min: ").append(getGammaMin())
				.append(" current: ").append(getGamma()).append(" max: ")
				.append(getGammaMax());
		values.append("\r\n");
		values.append("\r\n").append(
				"Logging " + libraryName + " additional controls:");

		for (Control c : getAdditionalControls()) {
			values.append("\r\n").append(c.toString()).append(" -> min: ")
					.append(getMinValue(c)).append(" current: ")
					.append(getValue(c)).append(" max: ").append(getMaxValue(c));
		}

		values.append("\r\n").append("e/ADU: ").append(libGetElectronsPerADU());
		LOG.log(Level.INFO, values.toString());
	}

	@Override
	protected String getErrorDesc() {
		return libGetErrorDesc();
	}

	private int captureImage(int[] pixelBuf, byte[] pixelBuf8) {
		// 16-bit output follows the system settings, and long-exposure handling is requested only
		// when the timebase is LONG_EXPOSURE. The native status is returned unchanged, whether or
		// not it is zero.
		int error = libAcquireSingleFrame(pixelBuf, pixelBuf8, getSystemSettings().isMono16(), timebase == Timebase.LONG_EXPOSURE);
		if (error != 0) {
			logError("Image capture failed: ");
            return error;
		}
        return error;
	}

	@Override
	public int acquireImage(int[] pixelBuf, byte[] pixelBuf8)
			throws FireCamException {
		// Capture is bracketed by the base class's prepare and finish steps, and the capture
		// status is handed to finishImageCapture to decide the result.
		prepareImageCapture();
        int error = captureImage(pixelBuf, pixelBuf8);
		return finishImageCapture(error);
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
		// The current autoGain flag is sent along, so a manual gain write keeps the camera's
		// auto-gain mode as last chosen.
		libSetValue(GAIN, gain, autoGain);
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
	protected int getMaxHeight() {
		return libGetMaxHeight();
	}

	@Override
	protected int getMaxWidth() {
		return libGetMaxWidth();
	}

	private boolean isAvailable(int which) {
		return libIsAvailable(which);
	}

	@Override
	public Rectangle getROI() throws FireCamException {
		// Offset comes from the inherited x/y state, while size is read live from the camera.
		return new Rectangle(x, y, getWidth(), getHeight());
	}

	@Override
	public boolean supportsTimebase() {
		return true;
	}

	@Override
	public String getShutterMsString() {
		return CamHelper.getMsString(getShutter() / 1000f);
	}

	@Override
	public int getShutterValue(float ms) {
		// Converts milliseconds to microseconds, truncating, e.g. 2.5 ms gives 2500 and 0.0004 ms
		// gives 0.
		return (int) (ms * 1000);
	}

	@Override
	public float getShutterInMs(int v) {
		return v / 1000f;
	}

	@Override
	public float getShutterInMsMax(Timebase tb) {
		return getShutterMax(tb) / 1000f;
	}

	@Override
	public float getShutterInMsMin(Timebase tb) {
		return getShutterMin(tb) / 1000f;
	}

	@Override
	public int getShutterMax() {
		return getShutterMax(getTimebase());
	}

	@Override
	public int getShutterMin() {
		return getShutterMin(getTimebase());
	}

	protected int getShutterMin(Timebase tb) {
		// Only T1 uses the camera's own minimum; the other timebases use fixed floors in
		// microseconds, and any unlisted timebase yields 0.
		switch (tb) {
		case T1:
			return libGetMin(SHUTTER);
		case T2:
			return 1000; // 1 ms
		case T3:
			return 1000; // 1 ms
		case T4:
			return 100000;// 100 ms
		case LONG_EXPOSURE:
			return 1000000; // 1 s
		}

		return 0;
	}

	private int getShutterMax(Timebase tb) {
		// Each timebase ceiling is capped by the camera maximum, e.g. with a camera maximum of
		// 30,000,000 µs, T3 gives 100000 and LONG_EXPOSURE gives 30,000,000.
		int shutterMax = libGetMax(SHUTTER);
		switch (tb) {
		case T1:
			return Math.min(shutterMax, 5000); // 5 ms
		case T2:
			return Math.min(shutterMax, 10000);// 10 ms
		case T3:
			return Math.min(shutterMax, 100000);// 100 ms
		case T4:
			return Math.min(shutterMax, 1000000);// 1 s
		case LONG_EXPOSURE:
			return Math.min(shutterMax, 2000000000); // 2000 s
		}

		return 0;
	}

	@Override
	protected void initTimebases(List<Timebase> timebases) {
		// T1 and T2 are always offered; a longer timebase is offered only if its floor is below
		// the camera maximum. Example: a maximum of 500,000 µs adds T3 (floor 1000) and T4 (floor
		// 100000) but not LONG_EXPOSURE (floor 1,000,000).
		int shutterMax = libGetMax(SHUTTER);
		timebases.add(Timebase.T1);
		timebases.add(Timebase.T2);

		if (getShutterMin(Timebase.T3) < shutterMax)
			timebases.add(Timebase.T3);
		if (getShutterMin(Timebase.T4) < shutterMax)
			timebases.add(Timebase.T4);
		if (getShutterMin(Timebase.LONG_EXPOSURE) < shutterMax)
			timebases.add(Timebase.LONG_EXPOSURE);

		// Icons are assigned to the shared enum constants, so they apply wherever these Timebase
		// values are used.
		Timebase.T1.icon = Images.SUN_HALPHA_BIG;
		Timebase.T2.icon = Images.MOON_BIG;
		Timebase.T3.icon = Images.JUPITER_BIG;
		Timebase.T4.icon = Images.SATURN_BIG;
	}

	@Override
	public void setTimebase(Timebase timebase) {
		setTimebasePrim(timebase);
	}

	@Override
	public boolean supportsAutoExposure() {
		return false;
	}

	@Override
	public boolean supportsAutoGain() {
		return false;
	}

	@Override
	public void enableAutoExposure(boolean enableAuto) {
	}

	@Override
	public boolean isAutoExposureEnabled() {
		return autoExp;
	}

	@Override
	public int[] getAvailableFPS() {
		return EMPTY_FPS_VALUS;
	}

	@Override
	public void enableBinning(boolean enableBinning) {
		// Base binning state is updated before the native call, which receives the binning factor.
		super.setBinning(enableBinning);
		libSetBinning(enableBinning ? 2 : 1); // 1 = no binning, 2 = 2x2 binning
	}

	@Override
	public double getPixelSize() {
		return libGetPixelSize();
	}

	@Override
	public boolean isColorCam() {
		return libIsColorCam();
	}

	@Override
	public boolean isRawBayer() {
		// Every color camera of this type is treated as delivering raw Bayer data.
		return isColorCam();
	}

	@Override
	protected List<Control> initAdditionalControls() {
		// Auto controls are skipped because both supports methods return false. Gamma and Mode7
		// are always listed, while brightness and white balance depend on native availability, and
		// white balance also requires a color camera.
		List<Control> controls = new ArrayList<Control>();
		if (supportsAutoExposure())
			controls.add(Control.AutoExposure);
		if (supportsAutoGain())
			controls.add(Control.AutoGain);
		controls.add(Control.Gamma);
		if (isAvailable(BRIGHTNESS))
			controls.add(Control.Brightness);
		if (isColorCam() && isAvailable(W_RED))
			controls.add(Control.WRed);
		if (isColorCam() && isAvailable(W_BLUE))
			controls.add(Control.WBlue);

		controls.add(Control.Mode7);
		return controls;
	}

	private int getControl(Control c) {
		// Returns -1 for controls with no native property id; every caller then delegates to the
		// base class.
		switch (c) {
		case Gain:
			return GAIN;
		case Shutter:
			return SHUTTER;
		case Gamma:
			return GAMMA;
		case Brightness:
			return BRIGHTNESS;
		case WRed:
			return W_RED;
		case WBlue:
			return W_BLUE;
		}

		return -1;
	}

	@Override
	public int getMaxValue(Control c) {
		int i = getControl(c);
		// Gain and shutter go through their dedicated getters so that the shutter bounds follow
		// the active timebase rather than the raw camera range.
		if (i == GAIN)
			return getGainMax();
		else if (i == SHUTTER)
			return getShutterMax();
		else
			return i < 0 ? super.getMaxValue(c) : libGetMax(i);
	}

	@Override
	public int getMinValue(Control c) {
		int i = getControl(c);
		if (i == GAIN)
			return getGainMin();
		else if (i == SHUTTER)
			return getShutterMin();
		else
			return i < 0 ? super.getMinValue(c) : libGetMin(i);
	}

	@Override
	public int getValue(Control c) {
		int i = getControl(c);
		if (i < 0)
			return super.getValue(c);

		if (i == GAIN)
			return getGain();
		else if (i == SHUTTER)
			return getShutter();
		else {
			return libGetValue(i);
		}
	}

	@Override
	public void setValue(int v, Control c) {

		int i = getControl(c);
		if (i < 0) {
			super.setValue(v, c);
			return;
		}

		if (i == GAIN)
			setGain(v);
		else if (i == SHUTTER)
			setShutter(v);
		else if (i == GAMMA) {
			// Routed through setGamma so the cached gamma used by enableGamma stays in step with
			// the camera.
			setGamma(v);
		} else
			libSetValue(i, v);
	}

	@Override
	public void setEnabled(Control c, boolean enabled) {
		if (c == Control.Gamma) {
			enableGamma(enabled);
		} else if (c == Control.Shutter) {
			// Shutter and AutoExposure are handled identically: the flag is stored and the current
			// exposure is rewritten with the new auto flag.
			autoExp = enabled;
			libSetValue(SHUTTER, this.getShutter(), enabled);
		} else if (c == Control.AutoExposure) {
			autoExp = enabled;
			libSetValue(SHUTTER, this.getShutter(), enabled);
		} else if (c == Control.AutoGain) {
			autoGain = enabled;
			libSetValue(GAIN, this.getGain(), enabled);
		} else if (c == Control.Mode7) {
			// Only stored here; it reaches the camera on the next setROI call.
			useMode7 = enabled;
		} else
			super.setEnabled(c, enabled);
	}

	@Override
	public boolean isEnabled(Control c) {
		if (c == Control.Gamma)
			return gammaEnabled;
		else if (c == Control.AutoExposure)
			return autoExp;
		else if (c == Control.AutoGain)
			return autoGain;
		else if (c == Control.Mode7)
			return useMode7;
		else
			return super.isEnabled(c);
	}

	public int getLostFrames() {
		return libGetLostFrames();
	}

	@Override
	public void showSettingsDialog() {
	}

	@Override
	public short getScale16BitToShort() {
		// The value 16 is reported to callers as the scale for converting 16-bit samples to short.
		return 16;
	}

	@Override
	public int getShutterStepSize() {
		// Step sizes are in microseconds and grow with the timebase, e.g. 50 µs under T1 and
		// 100000 µs under LONG_EXPOSURE; 100 is the fallback.
		switch (getTimebase()) {
		case T1:
			return 50;
		case T2:
			return 100;
		case T3:
			return 500;
		case T4:
			return 1000;
		case LONG_EXPOSURE:
			return 100000;
		}

		return 100;
	}

	@Override
	public void startAcquisition() {
		if (acquisitionStarted)
			return;

		// The flag becomes true only on a zero native status, so a failed start leaves it false
		// and a later call retries.
		acquisitionStarted = libStartAcquisition() == 0;
		if (!acquisitionStarted)
			logError("Failed to start image acquisition: ");
	}

	@Override
	public void stopAcquisition() {
		if (!acquisitionStarted)
			return;
		// The flag is cleared before the native stop, so a second call returns early even if the
		// native stop misbehaves.
		acquisitionStarted = false;

		libStopAcquisition();
	}

	@Override
	public boolean supports16Bit() {
		return true;
	}

	@Override
	public boolean supportsBinning() {
		return true;
	}

	@Override
	public boolean supportsFixedFPS() {
		return false;
	}

	@Override
	public void closeCam() throws FireCamException {
		libCloseCam();
	}

	@Override
	public void moveROI(Rectangle r) throws FireCamException {
		// if acquisition is started stop it,
		// change ROI and start acquisition again
		stopAcquisition();
		// If setROI throws, startAcquisition is skipped and acquisition stays stopped.
		setROI(r);
		startAcquisition();
	}

	@Override
	public void setROI(Rectangle r) throws FireCamException {
		// The requested rectangle is first adjusted by the base class's getValidROI, and the
		// adjusted values are what reach the camera and the logs.
		r = getValidROI(r);

		if (libSetClip(r.x, r.y, r.width, r.height, useMode7) != 0) {
			logError("Failed to set ROI (" + r.x + "," + r.y + "," + r.width
					+ "," + r.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}

		// Base ROI state changes only after the native clip succeeded, so a failure leaves the
		// previous ROI recorded.
		super.updateROI(r);

		LOG.log(Level.INFO, "ROI set to (" + r.x + "," + r.y + "," + r.width
				+ "," + r.height + ")");
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
	}

	/**
	 * @param mode
	 *            0 for MONO_8, any other value for MONO_16
	 * @throws FireCamException
	 */
	@Override
	public void setMode(int mode) throws FireCamException {
		// The base mode is updated only after the native switch succeeds, so a failure leaves the
		// recorded mode unchanged.
		if (libSetVideoMode(mode) != 0) {
			logError("Unable to set video mode "
					+ (mode == MONO_8 ? "MONO_8" : "MONO_16"));
			throw new FireCamException("Unable to set video mode");
		}
		super.setMode(mode);
		LOG.log(Level.INFO, "Video mode set to "
				+ (mode == MONO_8 ? "MONO_8" : "MONO_16"));
	}

	@Override
	public boolean suportsSettingsDialog() {
		return false;
	}

	@Override
	public int getShutter() {
		return libGetValue(SHUTTER);
	}

	@Override
	public void setShutter(int shutter) {
		this.shutter = shutter;
		libSetValue(SHUTTER, shutter, autoExp);
	}

	@Override
	public boolean stopCaptureOnTimebaseChange(Timebase tb) {
		return false;
	}

	@Override
	public boolean supportsTemperature() {
		// A reading of exactly 0.0 is taken to mean the camera has no temperature sensor.
		if (libGetTemp() != 0.0f)
			return true;

		return false;
	}

	@Override
	public void readTemperature() {
		// Unlike supportsTemperature, this gates the read on the native availability check for the
		// temperature property.
		if (libIsAvailable(TEMPERATURE))
			setCcdTemp(libGetTemp());
	}

	@Override
	public int getMaxLostFramesCount() {
		return 80;
	}

	@Override
	public Debayer.BayerPattern getBayerPattern() {
		// Native codes 0 to 3 map to the four Bayer layouts; any other code falls back to the base
		// class pattern.
		switch (libBayerPattern()) {
		case 0:
			return Debayer.BayerPattern.RG;
		case 1:
			return Debayer.BayerPattern.BG;
		case 2:
			return Debayer.BayerPattern.GR;
		case 3:
			return Debayer.BayerPattern.GB;
		}

		return super.getBayerPattern();
	}

	@Override
	public boolean supportsColorBinning() {
		return true;
	}

	@Override
	public int getMaxBinning() {
		return libGetMaxBinning();
	}

	@Override
	public boolean isSpinnaker() {
		return true;
	}
}
