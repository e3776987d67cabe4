/*
 * Wraps a native camera library through JNI so the capture framework can drive it with the same
 * calls as its other cameras. The static initializer loads the library once, and checkLink refuses
 * to go on if that load failed. init opens the camera chosen from the native name list, then sets
 * MONO_8, turns binning off, logs the limits and sets the shortest exposure for the current
 * timebase. Generic Control values map to native feature ids, so most getters and setters are thin
 * native calls. Exposure values use 1000 units per millisecond, and each timebase narrows the
 * range the native side reports.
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

public class LucidCam extends AbstractFireCam implements IFireCam {

    private final static String libraryName = "LucidCam";
    /**
     * Written only by the static initializer; checkLink throws while it is false.
     */
    private static boolean libraryLoaded = false; 

	/**
	 * Feature ids passed to the native get, set, min, max and availability calls; getControl
	 * translates Control values into these ids.
	 */
	private static final int GAIN  = 0, SHUTTER  = 1, GAMMA  = 2, W_RED  = 3, W_BLUE  = 4,
			BRIGHTNESS = 5, TEMPERATURE = 6;
	
	 static {
		 libraryLoaded = SystemInfo.loadLib(libraryName);
	 }
	protected List<Rectangle> defaultROIs;
	

	/**
	 * Holds the last requested gamma, so enableGamma(true) can send it again after disabling sent
	 * 0.
	 */
	private int gamma;
	private boolean gammaEnabled = true;
	private int shutter;
	/**
	 * Passed to libSetClip on every setROI, so changing it through Control.Mode7 takes effect only
	 * at the next ROI change.
	 */
	boolean useMode7 = true;

	private native String libCamNames();
	private native int libNumberCams();
	private native int libCheckLink();
	private native int libInitCam(int i);
	private native int libSetVideoMode(int m);
	private native int libSetBinning(int b);
	private native int libGetMaxBinning();
	private native int libStartAcquisition();
	private native void libStopAcquisition();
	private native int libAcquireSingleFrame(int[] pixels8b, byte[] rawPixels, boolean mono16, boolean longExposure);
	private native int libSetClip(int x, int y, int width, int height, boolean useMode7);
	private native int libGetHeight();
	private native int libGetWidth();
	private native int libGetMaxHeight();
	private native int libGetMaxWidth();
	private native float libGetTemp();
	private native int libGetValue(int f);
	private native int libGetMin(int f);
	private native int libGetMax(int f);
	private native int libSetValue(int f, int v, boolean auto);
	private native boolean libIsAvailable(int f);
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
	private native void libPulseGuide(int dir, int ms);
	private native int libBayerPattern();
	
		
	public String getCameraModel() {
		return libGetCameraModel();
	}

	@Override
	public String getName() {
		if (name == null) name = getCameraModel();
		return name;
	}
	
	@Override
	public CamInterface getInterface() {
		return CamInterface.LUCID;
	}
	
	/**
	 * Shorthand that always sends auto=false to the native setter.
	 */
	private void libSetValue(int f, int v) {libSetValue(f, v, false);}

	public LucidCam() {
	}
	

	@Override
	public void enableGamma(boolean enableGamma) {
		gammaEnabled = enableGamma;
		// Disabling sends 0 and leaves the gamma field alone; for example setGamma(120),
		// enableGamma(false) sends 0, then enableGamma(true) sends 120 again.
		libSetValue(GAMMA, enableGamma ? gamma: 0);
	}

	@Override
	public boolean isGammaEnabled() {
		return gammaEnabled;
	}

	@Override
	public void setGamma(int value) {
		// Stored before sending so a later enable or disable toggle can restore it.
		gamma = value;
		libSetValue(GAMMA, value);
	}


	private int initCam(int idx) throws FireCamException {
		LOG.log(Level.INFO, "Initialising camera...");
		// Any non-zero native result means failure; the native error text is logged before the
		// exception is thrown.
		if (libInitCam(idx) != 0) {
			logError("LucidCam->initCam: ");
			throw new FireCamException("LucidCam not available");
		}
		return 0;
	}
	
	public int checkLink() throws FireCamException {
		// The load flag is checked first, so the native call is skipped when the library never
		// loaded.
		if (!libraryLoaded || libCheckLink() != 0) throw new FireCamException("LucidCam not available");
		return 0;
	}

	@Override
	public void init() throws FireCamException {
		// The camera must be opened first, because every later step here calls into the native
		// session.
		initCam(getCameraIndex(libCamNames(), libNumberCams()));

		setMode(MONO_8);
		enableBinning(false);
		logValues(1);
		// Starts at the floor of the current timebase; under T1 that is the native minimum.
		setShutter(getShutterMin(getTimebase()));
	}

	public void logValues (int run) {
		String s = "------------------------------------------------------------------------------------------------------";
		s += "Logging LucidCam values - Run #" + run;
		s += "\r\n" + "Camera model: " + getCameraModel();
		s += "\r\n" + "Color: " + isColorCam();
		s += "\r\n" + "Pixel size: " + getPixelSize();
		
		s += "\r\n" + "Logging LucidCam Exposure values:";
		s += "\r\n" + "Max width/height: " + libGetMaxWidth() + "/" + libGetMaxHeight();
		s += "\r\n" + "Max bin: " + libGetMaxBinning();
		s += "\r\n" + "Exposure -> min: " + libGetMin(SHUTTER) + " current: " + getShutter() + " max: " + libGetMax(SHUTTER);
		s += "\r\n";
		s += "\r\n" + "Logging LucidCam Gain values:";
		s += "\r\n" + "Gain -> min: " + getGainMin() + " current: " + getGain() + " max: " + getGainMax();
		s += "\r\n";
		s += "\r\n" + "Logging LucidCam Gamma  values:";
		s += "\r\n" + "Gamma -> min: " + getGammaMin() + " current: " + getGamma() + " max: " + getGammaMax();
		s += "\r\n";
		s += "\r\n" + "Logging LucidCam additional controls:";
		for (Control c: getAdditionalControls()) {
			s += "\r\n" + c.toString() + " -> min: " + getMinValue(c) + " current: " + getValue(c) + " max: " + getMaxValue(c);
		}
		s += "\r\n" + "e/ADU: " + libGetElectronsPerADU();
		
		LOG.log(Level.INFO, s);
	}

	private int captureImage(int[] rgbPixels, byte[] bytePixels) {
		// Each frame passes the 16-bit setting and whether the long-exposure timebase is active,
		// so these may change between frames.
		int result = libAcquireSingleFrame(rgbPixels, bytePixels, getSystemSettings().isMono16(), timebase == Timebase.LONG_EXPOSURE);
		// A failure is only logged; the non-zero code still reaches the caller.
		if (result != 0) {
			logError("Image capture failed: ");
			return result;
		}
		return result;
	}

	public int acquireImage(int[] rgbPixels, byte[] bytePixels) throws FireCamException {
		prepareImageCapture();
		// The native result code goes to the base class's finishing step after the capture.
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

	public int getGain() {
		return libGetValue(GAIN);
	}

	public int getGainMax() {
		return libGetMax(GAIN);
	}

	public int getGainMin() {
		return libGetMin(GAIN);
	}
	
	@Override
	public void setGain(int gain) {
		libSetValue(GAIN, gain, autoGain);
	}

	@Override
	public int getGamma() {
		return libGetValue(GAMMA);
	}

	public int getGammaMax() {
		return libGetMax(GAMMA);
	}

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

	private boolean isAvailable(int f) {
		return libIsAvailable(f);
	}

	@Override
	public Rectangle getROI() throws FireCamException {
		// Origin comes from the stored ROI state, while width and height are read live from the
		// camera.
		return new Rectangle(x,y,getWidth(),getHeight());
	}

	@Override
	public boolean supportsTimebase() {
		return true;
	}

	@Override
	public String getShutterMsString() {
		return CamHelper.getMsString(getShutter() / 1000.0f);
	}
	
	@Override
	public int getShutterValue(float ms) {
		// Converts milliseconds to exposure units, for example 2.5 ms becomes 2500; fractions
		// below one unit are truncated.
		return (int) (ms*1000);
	}
	
	@Override
	public float getShutterInMs(int v) {
		return v/1000.0f;
	}
	
	@Override
	public float getShutterInMsMax(Timebase tb) {
		return getShutterMax(tb)/1000.0f;
	}
	
	@Override
	public float getShutterInMsMin(Timebase tb) {
		return getShutterMin(tb)/1000.0f;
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
		// Per-timebase floors in exposure units: T2 and T3 start at 1000 (1 ms), T4 at 100000 (100
		// ms), long exposure at 1000000 (1 s). Only T1 uses the native minimum.
		switch (tb) {
			case T1:
				return libGetMin(SHUTTER);
			case T2:
				return 1000;
			case T3:
				return 1000;
			case T4:
				return 100000;
			case LONG_EXPOSURE: 
				return 1000000;
			default:
				return 0;
		}
	}

	private int getShutterMax(Timebase tb) {
		int shutterMax = libGetMax(SHUTTER);
		// Each timebase caps the native maximum; with a native maximum of 500000, T3 gives 100000
		// and T4 gives 500000.
		switch (tb) {
			case T1: return Math.min(shutterMax, 5000);
			case T2: return Math.min(shutterMax, 10000);
			case T3: return Math.min(shutterMax, 100000);
			case T4: return Math.min(shutterMax, 1000000);
			case LONG_EXPOSURE: return Math.min(shutterMax, 2000000000);
		}	
		return 0;
	}

	@Override
	protected void initTimebases(List<Timebase> timebases) {
		int shutterMax = libGetMax(SHUTTER);
		// T1 and T2 are always offered; the others only when their floor lies below the native
		// maximum. With a maximum of 500000, T3 and T4 are added but long exposure is not.
		timebases.add(Timebase.T1);
		timebases.add(Timebase.T2);
		
		if (getShutterMin(Timebase.T3) < shutterMax) timebases.add(Timebase.T3);
		if (getShutterMin(Timebase.T4) < shutterMax) timebases.add(Timebase.T4);
		if (getShutterMin(Timebase.LONG_EXPOSURE) < shutterMax) timebases.add(Timebase.LONG_EXPOSURE);
		
		// Icons are set on the shared enum constants, so they apply wherever these timebases are
		// shown.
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


	public void enableAutoExposure(boolean enableAuto) {/*not implemented*/}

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
		super.setBinning(enableBinning);
		// The base class records the flag first, then the camera gets factor 2 or 1.
		libSetBinning(enableBinning ? 2 : 1);
	}

	@Override
	public double getPixelSize() {
		return libGetPixelSize();
	}

	public boolean isColorCam() {
		return libIsColorCam();
	}

	public boolean isRawBayer() {
		return isColorCam();
	}

	@Override
	protected List<Control> initAdditionalControls() {
		ArrayList<Control> controls = new ArrayList<>();
		// Both support checks return false, so the auto controls are never added here; Gamma and
		// Mode7 are always present, and white balance only on colour cameras that offer it.
		if (supportsAutoExposure())
			controls.add(Control.AutoExposure);
		if (supportsAutoGain())
			controls.add(Control.AutoGain);
		controls.add(Control.Gamma);
		if (isAvailable(BRIGHTNESS)) controls.add(Control.Brightness);
		if (isColorCam() && isAvailable(W_RED)) controls.add(Control.WRed);
		if (isColorCam() && isAvailable(W_BLUE)) controls.add(Control.WBlue);
		controls.add(Control.Mode7);
		return controls;
	}

	private int getControl(Control c) {
		switch (c) {
			case Gain: return GAIN;
			case Shutter: return SHUTTER;
			case Gamma: return GAMMA;
			case Brightness: return BRIGHTNESS;
			case WRed:
				return W_RED;
			case WBlue:
				return W_BLUE;
			// -1 marks controls with no native feature; callers hand these to the base class.
			default: return -1;
		}
	}
	

	public int getMaxValue(Control c) {
		int i = getControl(c);
		// Gain and shutter go through their own methods, so the shutter limits follow the current
		// timebase rather than the raw native range.
		if (i == GAIN) 
			return getGainMax();
		else if (i == SHUTTER)
			return getShutterMax();
		return i < 0 ? super.getMaxValue(c) : libGetMax(i);
	}

	public int getMinValue(Control c) {
		int i = getControl(c);
		if (i == GAIN) 
			return getGainMin();
		else if (i == SHUTTER)
			return getShutterMin();
		return i < 0 ? super.getMinValue(c) : libGetMin(i);
	}

	@Override
	public int getValue(Control c) {
		int i = getControl(c);
		if (i < 0) return super.getValue(c);
		if (i == GAIN) 
			return getGain();
		else if (i == SHUTTER)
			return getShutter();
		
		return libGetValue(i);
	}

	@Override
	public void setValue(int value, Control c) {
		int i = getControl(c);
		if (i < 0) {
			super.setValue(value,c);
			return;
		}
		
		if (i == GAIN) 
			setGain(value);
		else if (i == SHUTTER)
			setShutter(value);
		else if (i == GAMMA)
			setGamma(value);
		else
			libSetValue(i, value);
	}
	
	
	@Override
	public void setEnabled(Control c, boolean enable) {
		if (c == Control.Gamma) enableGamma(enable);
		else if (c == Control.Shutter) {
			// Shutter and AutoExposure both set the auto flag and resend the current exposure with
			// it.
			autoExp = enable;
			libSetValue(SHUTTER, getShutter(), enable);
		}
		else if (c == Control.AutoExposure) {
			autoExp = enable;
			libSetValue(SHUTTER, getShutter(), enable);
		}
		else if (c == Control.AutoGain) {
			autoGain = enable;
			libSetValue(GAIN, getGain(), enable);
		}
		else if (c == Control.Mode7) {
			// Only stored here; no native call happens until the next setROI.
			useMode7 = enable;
		}
		else super.setEnabled(c,enable);
	}

	@Override
	public boolean isEnabled(Control c) {
		if (c == Control.Gamma) return gammaEnabled;
		else if (c == Control.AutoExposure) return autoExp;
		else if (c == Control.AutoGain) return autoGain;
		else if (c == Control.Mode7) return useMode7;
		else return super.isEnabled(c);
	}

	public int getLostFrames() {
		return libGetLostFrames();
	}
	
	@Override
	public void showSettingsDialog() { }


	@Override
	protected String getErrorDesc() {
		return libGetErrorDesc();
	}

	@Override
	public short getScale16BitToShort() {
		return 16; //convert 16 bit depth to 16 bit of the data array
	}
	
	@Override
	public int getShutterStepSize() {
		// Step size grows with the timebase; 100 is the fallback for any other timebase.
		switch (getTimebase()) {
			case T1: return 50;
			case T2: return 100;
			case T3: return 500;
			case T4: return 1000;
			case LONG_EXPOSURE: return 100000;
		}
		return 100;
	}

	@Override
	public void startAcquisition() {
		// The guard prevents a second native start. The flag becomes true only on a zero result,
		// so a failed start can be tried again.
		if (acquisitionStarted) return;
		acquisitionStarted = libStartAcquisition() == 0;
		if (!acquisitionStarted) logError("Failed to start image acquisition: ");
	}
	
	@Override
	public void stopAcquisition() {
		if (acquisitionStarted) {
			// The flag is cleared before the native stop, so repeated calls do nothing.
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

	public void closeCam() throws FireCamException {
		libCloseCam();
	}


	@Override
	public void moveROI(Rectangle roi) throws FireCamException {
		// Acquisition stops before the clip changes and restarts afterwards; if setROI throws, it
		// stays stopped.
		stopAcquisition();
		setROI(roi);
		startAcquisition();
	}

	@Override
	public void setROI(Rectangle roi) throws FireCamException {
		// The request is first clamped by getValidROI; the base ROI state is updated only after
		// the native call succeeds.
		Rectangle clip = getValidROI(roi);
		
		if (libSetClip(clip.x, clip.y, clip.width, clip.height, useMode7) != 0) {
			logError("Failed to set ROI (" + clip.x + "," + clip.y + "," + clip.width + "," + clip.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}
		super.updateROI(clip);
		LOG.log(Level.INFO, "ROI set to (" + clip.x + "," + clip.y + "," + clip.width + "," + clip.height + ")");
	}
	

	@Override
	public void prepareAcquisition() throws FireCamException {}

	@Override
	public void setMode(int mode) throws FireCamException {
		if (libSetVideoMode(mode) != 0) {
			// Any mode other than MONO_8 is labelled MONO_16 in the log text.
			logError("Unable to set video mode " + (mode == MONO_8 ? "MONO_8" : "MONO_16"));
			throw new FireCamException("Unable to set video mode");
		}
		super.setMode(mode);
		LOG.log(Level.INFO, "Video mode set to " + (mode == MONO_8 ? "MONO_8" : "MONO_16"));
	}


	@Override
	public boolean suportsSettingsDialog() {
		return false;
	}
	
	public int getShutter() {
		return libGetValue(SHUTTER);
	}

	@Override
	public void setShutter(int value) {
		shutter = value;
		// The current auto-exposure flag is forwarded, so a manual value keeps the auto state as
		// it is.
		libSetValue(SHUTTER, value, autoExp);
	}

	@Override
	public boolean stopCaptureOnTimebaseChange(Timebase tb) {
		return false;
	}

	@Override
	public boolean supportsTemperature() {
		// Support is judged from a single reading; exactly 0.0 counts as no sensor.
		if (libGetTemp() != 0.0f) return true;
		return false;
	}

	@Override
	public void readTemperature() {
		// The reading is stored only when the native side reports the temperature feature.
		if (libIsAvailable(TEMPERATURE))
			setCcdTemp(libGetTemp());
	}

	@Override
	public int getMaxLostFramesCount() {
		return 80; 
	}
	
	@Override
	public Debayer.BayerPattern getBayerPattern() {
		// Native codes 0 to 3 map to the four patterns; any other code falls back to the base
		// class default.
		switch (libBayerPattern()) {
			case 0: return Debayer.BayerPattern.RG; 
			case 1: return Debayer.BayerPattern.BG;
			case 2: return Debayer.BayerPattern.GR;
			case 3: return Debayer.BayerPattern.GB;
			default: return super.getBayerPattern();
		}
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
	public boolean isLucam() {
		return true;
	}

}
