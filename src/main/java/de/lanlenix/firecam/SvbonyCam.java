/*
 * Adapts a native camera library to the FireCam camera interface. Every hardware operation goes
 * through a private native method, while the Java side maps generic controls to numeric ids,
 * converts exposure units and caches a few settings (gamma, last shutter, auto flags). init() must
 * run first: it opens the camera, sets 8-bit mode and applies the minimum exposure of the current
 * timebase. Frames are then pulled one at a time through acquireImage between startAcquisition and
 * stopAcquisition, and moveROI stops and restarts acquisition around the clip change. Shutter
 * values are in thousandths of a millisecond, as the getShutterInMs conversions show.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;
import de.lanlenix.firecapture.util.ThreadPool;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class SvbonyCam extends AbstractFireCam implements IFireCam {
	private static final String libraryName = "SvbonyCam";
	/**
	 * Set once by the static initializer; checkLink reports the camera as unavailable when loading
	 * failed.
	 */
	private static boolean libraryLoaded = false;

	/**
	 * Control ids passed to the native get, min, max, set and availability calls; getControl maps
	 * generic Control values onto them and returns -1 for controls without an id.
	 */
	private static final int GAIN = 0;
	private static final int SHUTTER = 1;
	private static final int GAMMA = 2;
	private static final int W_RED = 3;
	private static final int W_BLUE = 4;
	private static final int W_GREEN = 5;
	private static final int SPEED = 6;
	
	/**
	 * Guide direction numbering as given in the pulseGuide comment; pulseGuide itself sends the
	 * IAutoguider.Direction ordinal to the native call.
	 */
	private static final int Guide_North = 0;
	private static final int Guide_South = 1;
	private static final int Guide_West = 2;
	private static final int Guide_East = 3;
	
	/**
	 * Last value given to setGamma; getGamma returns this cache rather than asking the camera, and
	 * enableGamma writes it back when gamma is switched on again.
	 */
	private int gamma;
	private boolean gammaEnabled = false;
	private boolean autoWB = false;
	private boolean autoUSBTraffic = false;
	private boolean useHardwareBin = false;
	private boolean useCooler = false;
	private boolean hasCooler = false;
	/**
	 * Last exposure given to setShutter; startAcquisition re-applies it in long-exposure mode,
	 * while getShutter reads the camera instead of this field.
	 */
	private int shutter;

	static {
		// A load failure is recorded rather than thrown, so the class still loads and checkLink
		// refuses the camera later.
		libraryLoaded = SystemInfo.loadLib(libraryName);
	}

	private native String libCamNames();

	private native int libNumberCams();

	private native int libCheckLink();

	private native int libInitCam(int index);

	private native int libSetVideoMode(int mode);

	private native int libSetBinning(int bin);

	private native int libGetMaxBinning();

	private native int libStartAcquisition();

	private native void libStopAcquisition();

	/**
	 * captureImage takes isMono16 from the system settings and longExposure from the current
	 * timebase.
	 */
	private native int libAcquireSingleFrame(int[] pixel_data, byte[] u8_data,
			boolean isMono16, boolean longExposure);

	private native int libSetClip(int startX, int startY, int sizeX, int sizeY);

	private native int libGetHeight();

	private native int libGetWidth();

	private native int libGetMaxHeight();

	private native int libGetMaxWidth();

	private native float libGetTemp();

	private native int libGetValue(int id);

	private native int libGetMin(int id);

	private native int libGetMax(int id);

	private native int libSetValue(int id, int value, boolean asAuto);

	private native boolean libIsAvailable(int id);

	private native String libGetCameraModel();

	private native String libGetCameraVendor();

	private native String libGetCameraUniqueID();

	private native String libGetCameraFirmwareVersion();

	private native String libGetErrorDesc();

	private native boolean libIsColorCam();

	private native void libCloseCam();

	private native float libGetPixelSize();

	private native int libGetLostFrames();

	private native void libPulseGuide(int direction, int duration);

	private native int libBayerPattern();

	public String getCameraModel() {
		return libGetCameraModel();
	}

	@Override
	public String getName() {
		// The model name is fetched on first use and cached, so later calls return the same
		// string.
		if (name == null)
			name = getCameraModel();
		return name;
	}

	@Override
	public CamInterface getInterface() {
		return CamInterface.SVBONY;
	}

	/**
	 * Writes the value with the auto flag off.
	 */
	private void libSetValue(int id, int value) {
		libSetValue(id, value, false);
	}

	/**
	 * Any nonzero native result counts as failure; the thread pool is only created after the
	 * camera opened.
	 */
	private int initCam(int index) throws FireCamException {
		LOG.log(Level.INFO, "Initialising camera...");
		if (libInitCam(index) != 0) {
			logError("SvbonyCam->initCam: ");
			throw new FireCamException("SvbonyCam not available");
		}
		threadPool = new ThreadPool();
		return 0;
	}

	public int checkLink() throws FireCamException {
		// The short-circuit keeps libCheckLink from being called when the library never loaded,
		// which would raise UnsatisfiedLinkError.
		if (!libraryLoaded || libCheckLink() != 0)
			throw new FireCamException("SvbonyCam not available");
		return 0;
	}

	@Override
	public void init() throws FireCamException {
		// Order matters: the index is resolved from the name list and count, the camera is opened,
		// and only then are mode, logged values and shutter applied.
		initCam(getCameraIndex(libCamNames(), libNumberCams()));
		setMode(MONO_8);
		logValues(1);
		setShutter(getShutterMin(getTimebase()));
	}

	/**
	 * Builds one multi-line string of fixed properties and min/current/max values and logs it once
	 * at INFO; step only labels the run.
	 */
	public void logValues(int step) {
		String logString = "------------------------------------------------------------------------------------------------------";
		logString += "Logging SvbonyCam values - Run #" + step;
		logString += "\r\nCamera model: "
				+ getCameraModel();
		logString += "\r\nCamera vendor: "
				+ libGetCameraVendor();
		logString += "\r\nColor: " + isColorCam();
		logString += "\r\nPixel size: " + getPixelSize();
		logString += "\r\nLogging SvbonyCam Exposure values:";
		logString += "\r\nMax width/height: "
				+ libGetMaxWidth() + "/" + libGetMaxHeight();
		logString += "\r\nMax bin: " + libGetMaxBinning();
		logString += "\r\nExposure -> min: "
				+ getShutterMin() + " current: " + getShutter() + " max: "
				+ getShutterMax();
		logString += "\r\n";
		logString += "\r\nLogging SvbonyCam Gain values:";
		logString += "\r\nGain -> min: " + getGainMin() + " current: "
				+ getGain() + " max: " + getGainMax();
		logString += "\r\n";
		logString += "\r\nLogging SvbonyCam Gamma  values:";
		logString += "\r\nGamma -> min: " + getGammaMin() + " current: "
				+ getGamma() + " max: "
				+ getGammaMax();
		logString += "\r\n";
		logString += "\r\nLogging SvbonyCam additional controls:";
		for (Control c : getAdditionalControls())
			logString += "\r\n" + c.toString() +" -> min: " + getMinValue(c) + " current: "
					+ getValue(c) + " max: " + getMaxValue(c);

		LOG.log(Level.INFO, logString);
	}

	/**
	 * The native status is passed on unchanged; a nonzero value is also logged.
	 */
	private int captureImage(int[] rgbPixels, byte[] bytePixels) {
		int ret = libAcquireSingleFrame(rgbPixels, bytePixels,
				getSystemSettings().isMono16(),
				timebase == Timebase.LONG_EXPOSURE);
		if (ret != 0) {
			logError("Image capture failed: ");
			return ret;
		}
		return ret;
	}

	@Override
	public int acquireImage(int[] rgbPixels, byte[] bytePixels)
			throws FireCamException {
		// The base class hooks wrap the capture, and the native status flows through
		// finishImageCapture.
		prepareImageCapture();
		return finishImageCapture(captureImage(rgbPixels, bytePixels));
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
	public void setGain(int value) {
		// The autoGain flag is sent along, so a manual gain write keeps auto gain active when it
		// is enabled.
		libSetValue(GAIN, value, autoGain);
	}

	@Override
	public int getGamma() {
		// Cached value, so it is 0 until setGamma has been called.
		return gamma;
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

	private boolean isAvailable(int id) {
		return libIsAvailable(id);
	}

	@Override
	public Rectangle getROI() throws FireCamException {
		// The origin comes from the base class fields x and y, while the size is read from the
		// camera.
		return new Rectangle(x, y, getWidth(), getHeight());
	}

	@Override
	public boolean supportsTimebase() {
		return true;
	}

	@Override
	public String getShutterMsString() {
		// Divides shutter units by 1000, for example 25000 becomes 25 ms.
		return CamHelper.getMsString(getShutter() / 1000f);
	}

	@Override
	public int getShutterValue(float exp) {
		// Inverse of getShutterInMs: 2.5 ms becomes 2500; the cast drops any fraction below one
		// unit.
		return (int) (exp * 1000);
	}

	@Override
	public float getShutterInMs(int exp) {
		return exp / 1000f;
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

	/**
	 * Lower bounds per timebase: T2 and T3 both start at 1 ms, T4 at 100 ms and LONG_EXPOSURE at 1
	 * s, while T1 uses the camera's own minimum. Any other timebase gives 0.
	 */
	protected int getShutterMin(Timebase tb) {
		switch (tb) {
		case LONG_EXPOSURE:
			return 1000000;
		case T1:
			return libGetMin(SHUTTER);
		case T2:
			return 1000;
		case T3:
			return 1000;
		case T4:
			return 100000;
		default:
			return 0;
		}
	}

	/**
	 * Upper bounds: T1 5 ms, T2 10 ms, T3 100 ms, T4 1 s, and LONG_EXPOSURE 2000000000 units (2000
	 * s), which is just below Integer.MAX_VALUE.
	 */
	private int getShutterMax(Timebase tb) {
		switch (tb) {
		case LONG_EXPOSURE:
			return 2000000000;
		case T1:
			return 5000;
		case T2:
			return 10000;
		case T3:
			return 100000;
		case T4:
			return 1000000;
		default:
			return 0;
		}
	}

	@Override
	protected void initTimebases(List<Timebase> timebases) {
		timebases.add(Timebase.T1);
		timebases.add(Timebase.T2);
		timebases.add(Timebase.T3);
		timebases.add(Timebase.T4);
		timebases.add(Timebase.LONG_EXPOSURE);
		Timebase.T1.icon = Images.SUN_HALPHA_BIG;
		Timebase.T2.icon = Images.MOON_BIG;
		Timebase.T3.icon = Images.JUPITER_BIG;
		Timebase.T4.icon = Images.SATURN_BIG;
	}

	@Override
	public void setTimebase(Timebase tb) {
		setTimebasePrim(tb);
	}

	@Override
	public boolean supportsAutoExposure() {
		return true;
	}

	@Override
	public boolean supportsAutoGain() {
		return true;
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
	public void readTemperature() {
		// Temperature is only queried while acquiring; otherwise the last value set with
		// setCcdTemp stays.
		if (acquisitionStarted) {
			setCcdTemp(libGetTemp());
		}
	}

	@Override
	public void enableBinning(boolean enableBinning) {
		super.setBinning(enableBinning);
		// The boolean maps to factor 2 or 1; setBinning(int) accepts other factors.
		libSetBinning(enableBinning ? 2 : 1);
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
		// A color camera delivers undebayered frames; getBayerPattern gives their layout.
		return isColorCam();
	}

	@Override
	protected List<Control> initAdditionalControls() {
		List<Control> controls = new ArrayList<Control>();

		if (isAvailable(GAMMA))
			controls.add(Control.Gamma);
		if (supportsAutoExposure())
			controls.add(Control.AutoExposure);
		if (supportsAutoGain())
			controls.add(Control.AutoGain);
		if (isColorCam()) {
			if (isAvailable(W_RED))
				controls.add(Control.WRed);
			if (isAvailable(W_GREEN))
				controls.add(Control.WGreen);
			if (isAvailable(W_BLUE))
				controls.add(Control.WBlue);
		}
		if (isAvailable(SPEED))
			controls.add(Control.Speed);

		return controls;
	}

	/**
	 * Gamma has no mapping here, so its value, min and max fall through to the base class, and
	 * setValue must handle Gamma before this lookup.
	 */
	private int getControl(Control c) {
		switch (c) {
		case Gain:
			return GAIN;
		case Shutter:
			return SHUTTER;
		case WRed:
			return W_RED;
		case WBlue:
			return W_BLUE;
		case WGreen:
			return W_GREEN;
		case Speed:
			return SPEED;
		default:
			return -1;
		}
	}

	@Override
	public void enableGamma(boolean enableGamma) {
		gammaEnabled = enableGamma;
		// Disabling writes 100 without touching the cached gamma, so re-enabling restores it: with
		// gamma 80, off writes 100 and on writes 80.
		libSetValue(GAMMA, enableGamma ? gamma : 100);
	}

	@Override
	public boolean isGammaEnabled() {
		return gammaEnabled;
	}

	@Override
	public void setGamma(int gamma) {
		this.gamma = gamma;
		// Writes to the camera whether or not gamma is enabled.
		libSetValue(GAMMA, gamma);
	}

	@Override
	public int getMaxValue(Control c) {
		final int id = getControl(c);
		// Gain and shutter use their own getters, so the shutter limit follows the timebase rather
		// than the camera's native maximum.
		if (id == GAIN)
			return getGainMax();
		if (id == SHUTTER)
			return getShutterMax();
		if (id < 0)
			return super.getMaxValue(c);
		return libGetMax(id);
	}

	@Override
	public int getMinValue(Control c) {
		final int id = getControl(c);
		if (id == GAIN)
			return getGainMin();
		if (id == SHUTTER)
			return getShutterMin();
		if (id < 0)
			return super.getMinValue(c);
		return libGetMin(id);
	}

	@Override
	public int getValue(Control c) {
		final int id = getControl(c);
		if (id < 0)
			return super.getValue(c);
		if (id == GAIN)
			return getGain();
		if (id == SHUTTER)
			return getShutter();
		return libGetValue(id);
	}

	@Override
	public void setValue(int value, Control c) {
		// Checked first because getControl returns -1 for Gamma.
		if (c == Control.Gamma) {
			setGamma(value);
			return;
		}
		final int id = getControl(c);
		if (id < 0) {
			super.setValue(value, c);
			return;
		}
		if (id == GAIN) {
			setGain(value);
			return;
		}
		if (id == SHUTTER) {
			setShutter(value);
			return;
		}
		// Remaining ids such as white balance and speed are written with the auto flag off.
		libSetValue(id, value);
	}

	@Override
	public void setEnabled(Control c, boolean enable) {
		// Shutter and AutoExposure both set autoExp and rewrite the current exposure with the new
		// auto flag. AutoWB changes auto mode for the red and blue channels only; green is left as
		// it is.
		if (c == Control.Gamma) {
			gammaEnabled = enable;
			enableGamma(enable);
		} else if (c == Control.Shutter) {
			autoExp = enable;
			libSetValue(SHUTTER, getShutter(), enable);
		} else if (c == Control.AutoWB) {
			autoWB = enable;
			libSetValue(W_BLUE, getValue(Control.WBlue), enable);
			libSetValue(W_RED, getValue(Control.WRed), enable);
		} else if (c == Control.AutoExposure) {
			autoExp = enable;
			libSetValue(SHUTTER, getShutter(), enable);
		} else if (c == Control.AutoGain) {
			autoGain = enable;
			libSetValue(GAIN,  getGain(),  enable);
		} else
			super.setEnabled(c, enable);
	}

	@Override
	public boolean isEnabled(Control c) {
		if (c == Control.Gamma)
			return gammaEnabled;
		if (c == Control.AutoWB)
			return autoWB;
		if (c == Control.AutoExposure)
			return autoExp;
		if (c == Control.AutoGain)
			return autoGain;
		return super.isEnabled(c);
	}

	public int getLostFrames() {
		return libGetLostFrames();
	}

	@Override
	public void showSettingsDialog() {

	}

	@Override
	protected String getErrorDesc() {
		return libGetErrorDesc();
	}

	@Override
	public short getScale16BitToShort() {
		return 16;
	}

	/**
	 * Steps grow with the timebase; in T3 one step of 500 units is 0.5 ms.
	 */
	@Override
	public int getShutterStepSize() {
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
		default:
			return 100;
		}
	}

	@Override
	public void startAcquisition() {
		// Repeated calls do nothing while running; a failed start leaves the flag false, so the
		// next call tries again.
		if (acquisitionStarted)
			return;
		acquisitionStarted = libStartAcquisition() == 0;
		if (!acquisitionStarted)
			logError("Failed to start image acquisition: ");
		else if (isLongExposure() && shutter > 0)
			setShutter(shutter);
	}

	@Override
	public void stopAcquisition() {
		if (acquisitionStarted) {
			// The flag is cleared before the native stop, so readTemperature stops querying at
			// once.
			acquisitionStarted = false;
			libStopAcquisition();
		}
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
		// Acquisition is stopped before the camera is closed.
		stopAcquisition();
		libCloseCam();
	}

	/**
	 * Returns the first default ROI that contains the given one, in list order, otherwise the full
	 * sensor.
	 */
	private Rectangle getFormatNextTo(Rectangle roi) {
		for (Rectangle r : getDefaultROIs()) {
			if (r.contains(roi))
				return r;
		}

		return new Rectangle(getMaxWidth(), getMaxHeight());
	}

	@Override
	public void moveROI(Rectangle r) throws FireCamException {
		// The clip changes while acquisition is stopped. On failure the exception leaves
		// acquisition stopped; on success it is restarted.
		stopAcquisition();
		if (libSetClip(r.x, r.y, r.width, r.height) != 0) {
			logError("Failed to move ROI (" + r.x + "," + r.y + "," + r.width
					+ "," + r.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}
		super.updateROI(r);
		LOG.log(Level.INFO,
				"ROI moved to (" + r.x + "," + r.y + "," + r.width + ","
						+ r.height + ")");

		startAcquisition();
	}

	@Override
	public void setROI(Rectangle r) throws FireCamException {
		// Unlike moveROI, the rectangle is first normalised by getValidROI and acquisition is not
		// stopped.
		r = getValidROI(r);

		if (libSetClip(r.x, r.y, r.width, r.height) != 0) {
			logError("Failed to set ROI (" + r.x + "," + r.y + "," + r.width
					+ "," + r.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}
		super.updateROI(r);
		LOG.log(Level.INFO,
				"ROI set to (" + r.x + "," + r.y + "," + r.width + ","
						+ r.height + ")");
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
	}

	@Override
	public void setMode(int mode) throws FireCamException {
		// The base mode is updated only after native success; the log calls any mode other than
		// MONO_8 "MONO_16".
		if (libSetVideoMode(mode) != 0) {
			logError("Unable to set video mode "
					+ (mode == MONO_8 ? "MONO_8" : "MONO_16"));
			throw new FireCamException("Unable to set video mode");
		}
		super.setMode(mode);
		LOG.log(Level.INFO,
				"Video mode set to " + (mode == MONO_8 ? "MONO_8" : "MONO_16"));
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
		// The cached value is stored even when the native write has no effect; the autoExp flag is
		// sent along.
		libSetValue(SHUTTER, shutter, autoExp);
	}

	@Override
	public boolean supportsGuiding() {
		return true;
	}

	@Override
	public boolean stopCaptureOnTimebaseChange(Timebase tb) {
		return false;
	}

	@Override
	public void pulseGuide(final IAutoguider.Direction direction, final int duration) {
		Log.logInfo("SVbony camera guiding to: " + direction.toString() + " with " + duration + " ms");
		//guide north = 0, south = 1, east = 3, west = 2
		new Thread(new Runnable() {
			@Override
			public void run() {
				libPulseGuide(direction.ordinal(), duration);
			}
		}).start();
	}

	@Override
	public boolean supportsTemperature() {
		return true;
	}
	
	@Override
	public int getMaxLostFramesCount() {
		return 500;
	}

	@Override
	public Debayer.BayerPattern getBayerPattern() {
		// Native codes 0 to 3 select a pattern; any other code falls back to the base default.
		switch(libBayerPattern()) {
			case 0: return Debayer.BayerPattern.RG;
			case 1: return Debayer.BayerPattern.BG;
			case 2: return Debayer.BayerPattern.GR;
			case 3: return Debayer.BayerPattern.GB;
		}
		return super.getBayerPattern();
	}
	
	@Override
	public void resetColorValues() {
		// Routed through setValue, so each channel is written with the auto flag off.
		setValue(100, Control.WRed);
		setValue(100, Control.WBlue);
		setValue(100, Control.WGreen);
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
	public int setBinning(int bin) throws FireCamException {
		// Any factor above 1 marks binning enabled and sets isBin2, even for factors above 2; the
		// native status is returned unchanged.
		binning = bin;
		binningEnabled = bin > 1;
		getCamInfo().isBin2 = binningEnabled;
		return libSetBinning(bin);
	}

	@Override
	public int getBitDepth() {
		return is16Bit ?  16 : 8;
	}
}
