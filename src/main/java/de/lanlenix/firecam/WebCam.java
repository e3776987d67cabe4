/*
 * Wraps a native camera library, loaded once per class, behind the camera interface used by the
 * rest of the program. init requires the library to have loaded and at least one camera to be
 * found, takes the index and name from the native camera list, then opens the device through
 * initCam with a size limit taken from the default formats or the system settings. acquireImage
 * brackets each native frame grab with the base class's prepare and finish hooks. Control reads
 * and writes map the shared Control enum onto native property codes, with gain falling back to
 * contrast when the native gain getter returns a negative number.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class WebCam extends AbstractFireCam implements IFireCam {

	protected final static String libraryName = "WebCam";
	/**
	 * Set once by the static block; init refuses to touch the native library while this is false.
	 */
	protected static boolean libraryLoaded = false;
	/**
	 * Stays -1 until init or setCamIndex; init replaces it with the result of getCameraIndex and
	 * rejects negative results.
	 */
	private int camIndex = -1;
	/**
	 * Property codes passed as the property argument to libGetMin, libGetMax, libGetValue,
	 * libSetValue and libIsAvailable; getControl maps Control values onto them.
	 */
	private static final int VideoProcAmp_Brightness = 0;
    private static final int VideoProcAmp_Contrast = 1;
    private static final int VideoProcAmp_Hue = 2;
    private static final int VideoProcAmp_Saturation = 3;
    private static final int VideoProcAmp_Sharpness = 4;
    private static final int VideoProcAmp_Gamma = 5;
    private static final int VideoProcAmp_ColorEnable = 6;
    private static final int VideoProcAmp_WhiteBalance = 7;
    private static final int VideoProcAmp_BacklightCompensation = 8;
    private static final int VideoProcAmp_Gain = 9;
	
	private static final int[] AVAILABLE_FPS = {5, 10, 15, 30, 60};
	/**
	 * Order matters: getDirectShowMaxSize takes the last entry as the largest, and getFormatNextTo
	 * returns the first entry large enough for a ROI.
	 */
	private static final String[] FORMATS_TOUCAM = {"320x240", "352x288", "640x480"};
	private static final String[] FORMATS_UNIBRAIN_785B = {"640x480", "800x600", "1024x768", "1280x960" };
	/**
	 * Null until initDefaultROIs recognises the camera name; for other cameras it stays null and
	 * the base class defaults are used.
	 */
	protected List<Rectangle> defaultROIs;
	
	static {
		libraryLoaded = SystemInfo
				.loadLib(libraryName);
	}

	private native String libCamNames();

	protected native int libNumberCams();

	private native void libCloseCam();

	private native void libShowSettings();

	private native boolean libIsColorCam();
	
	private native int libBayerPattern();

	private native int libInitCam(int index, boolean monochrome, int maxWidth, int maxHeight);

	private native void libSetFPS(int fps);
	
	private native int libGetFPS();
		
	private native int libAcquireSingleFrame(int[] rgbPixels, byte[] bytePixels, boolean mono16);
	
	private native int libSetClip(int x, int y, int width, int height, int formatWidth, int formatHeight);
	
	private native int libGetHeight();
	private native int libGetWidth();
	
	private native int libGetMaxHeight();
	private native int libGetMaxWidth();
	
	private native int libGetMin(int property);
	private native int libGetMax(int property);
    private native int libGetValue(int property);
    private native boolean libSetValue(int property, int value);
    private native boolean libIsAvailable(int property);
	
	private native int libGetGainMin();
	private native int libGetGainMax();
	private native int libGetGain();
	private native boolean libSetGain(int value);
	
	private native int libGetGammaMin();
	private native int libGetGammaMax();
	private native int libGetGamma();
	private native boolean libSetGamma(int value);
	
	private native int libGetContrastMin();
	private native int libGetContrastMax();
	private native int libGetContrast();
	private native boolean libSetContrast(int value);
	
	private native int libGetShutterMin();
	private native int libGetShutterMax();
	private native int libGetShutter();
	private native boolean libSetShutter(int value);
	
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCamIndex(int camIndex) {
		this.camIndex = camIndex;
	}

	@Override
	public void stopAcquisition() throws FireCamException {
		this.acquisitionStarted = false;	
	}

	public String getCamNames() throws FireCamException {
		// Native calls here, in setFPS and in showSettingsDialog share the monitor of this
		// instance.
		synchronized (this) {
			return libCamNames();
		}
	}
	
	/**
	 * Needs name to be set already, because initDefaultROIs matches on it; init sets the name
	 * before calling initCam.
	 */
	private Rectangle getDirectShowMaxSize() {
		initDefaultROIs();
		if (defaultROIs != null) {
			return defaultROIs.get(defaultROIs.size() - 1);
		}
		return new Rectangle(getSystemSettings().directShowMaxWidth, getSystemSettings().directShowMaxHeight);
	}

	private void initCam(int index) throws FireCamException {
		Rectangle r = getDirectShowMaxSize();
		Log.logInfo("WebCam -> start: libInitCam with index: " + index);
		// The monochrome flag is the inverse of what the native library reports through
		// isColorCam, and the size limit comes from getDirectShowMaxSize.
		int result = libInitCam(index, !isColorCam(), r.width, r.height);
		Log.logInfo("WebCam -> done: libInitCam");
		// Any nonzero native result counts as failure, so the camera is never used half-opened.
		if (result != 0) {
			throw new FireCamException("could not init cam");
		}
		// Runs after opening so the logged ranges come from the opened device.
		logValues(1);
	}

	public void logValues(int nr) {
		String msg = "------------------------------------------------------------------------------------------------------";
		msg += "Logging WebCam values - Run #" + nr;
		msg += "\r\nCamera name: " + getName();
		msg += "\r\nCCD pixel size: " + getPixelSize();
		msg += "\r\nExposure -> min: " + getShutterMin() + " current: " + getShutter() + " max: " + getShutterMax();
		msg += "\r\nGain -> min: " + getGainMin() + " current: " + getGain() + " max: " + getGainMax();
		msg += "\r\nGamma -> min: " + getGammaMin() + " current: " + getGamma() + " max: " + getGammaMax();
		msg += "\r\n";
		LOG.log(Level.INFO, msg);
	}
	
	@Override
	public void init() throws FireCamException {
		if (!libraryLoaded) {
			throw new FireCamException("No cam available");
		}
		Log.logInfo("WebCam -> start: libNumberCams");
		int numCams = libNumberCams();
		Log.logInfo("WebCam -> done: libNumberCams");
		if (numCams < 1) {
			throw new FireCamException("No cam available");
		}
		Log.logInfo("WebCam -> start: libCamNames");
		String camNames = getCamNames();
		Log.logInfo("WebCam -> done: libCamNames");
		// The name map and the index both come from the same name string and count. With exactly
		// one entry its name is used whatever its index; otherwise the entry whose index equals
		// camIndex gives the name, or an empty string if none matches.
		Map<String, Integer> map = getAvailableCams(camNames, numCams);
		camIndex = getCameraIndex(camNames, numCams);
		if (camIndex < 0) {
			throw new FireCamException("No cam available");
		}
		if (map.size() == 1) {
			setName(map.keySet().iterator().next());
		} else {
			setName(map.entrySet().stream().filter(e -> e.getValue() == camIndex).findFirst().map(e -> e.getKey()).orElse(""));
		}
		initCam(camIndex);
		
	}

	@Override
	public int acquireImage(int[] rgbPixels, byte[] bytePixels) throws FireCamException {
		// finishImageCapture receives the native return code of the grab. The mono16 flag comes
		// from the system settings even though supports16Bit reports false.
		prepareImageCapture();
		return finishImageCapture(libAcquireSingleFrame(rgbPixels, bytePixels, getSystemSettings().isMono16()));		
	}
	
	@Override
	protected int getMaxHeight() {
		return libGetMaxHeight();
	}
	
	@Override
	protected int getMaxWidth() {
		return libGetMaxWidth();
	}
	
	public void setClip(Rectangle r) throws FireCamException {
		// Only the validated rectangle is sent to the native library and stored.
		r = getValidROI(r);
		// Only the size is compared. With origin-anchored formats built from the Toucam list, a
		// 400x300 ROI skips 320x240 and 352x288 and gets 640x480.
		Rectangle format = getFormatNextTo(new Rectangle(r.width, r.height));
		
		LOG.log(Level.INFO, "Setting ROI: " + r.toString() + " format: " + format.toString());
		if (libSetClip(r.x, r.y, r.width, r.height, format.width, format.height) != 0)
			throw new FireCamException(
					"Failed to set ROI: "
							+ r.toString());
		// The base class ROI is updated only after the native call succeeds; on failure the
		// exception leaves it unchanged.
		super.updateROI(r);
		LOG.log(Level.INFO, "ROI set to: " + r.toString());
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
	public void setROI(Rectangle roi) throws FireCamException {
		setClip(roi);
	}

	@Override
	public void closeCam() throws FireCamException {
		// The acquisition flag is cleared before the native device is closed.
		stopAcquisition();
		libCloseCam();
	}

	@Override
	public boolean supportsFixedFPS() {
		return true;
	}

	@Override
	public void setFPS(int fps) {
		synchronized(this) {
			libSetFPS(fps);
		}
	}

	@Override
	public void showSettingsDialog() {
		synchronized(this) {
			// open settings dialog in directshow driver (exe)
			if (FileUtil.exists(getSystemSettings().getDirectShowCamSettings())) {
				char c = 34;
				try {
					Runtime.getRuntime().exec(c + getSystemSettings().getDirectShowCamSettings() + c);
				} catch (IOException e) {
					Log.logError("Webcam->showSettingsDialog", e);
				}
			} else {
				libShowSettings();	
			}
		}
	}

	@Override
	public boolean suportsSettingsDialog() {
		return true;
	}

	@Override
	public int getGain() {
		// A negative native gain is taken to mean the camera has no gain control, so contrast
		// stands in for it; getGainMax, getGainMin and setGain apply the same substitution.
		int gain = libGetGain();
		return (gain < 0) ? libGetContrast() : gain;
	}

	@Override
	public int getGainMax() {
		int gainMax = libGetGainMax();
		return gainMax < 0 ? libGetContrastMax() : gainMax;
	}

	@Override
	public int getGainMin() {
		int gainMin = libGetGainMin();
		return gainMin < 0 ? libGetContrastMin() : gainMin;
	}

	@Override
	public void setGain(int gain) {
		// The native gain is queried on every call rather than cached, so the choice always
		// matches what getGain reports.
		if (libGetGain() < 0) {
			libSetContrast(gain);
		} else {
			libSetGain(gain);
		}
	}

	@Override
	public void enableAutoExposure(boolean enableAutoExp) {
		// do nothing
	}

	@Override
	public void enableGamma(boolean enableGamma) {
		// do nothing
	}

	@Override
	public int getFPS() {
		return libGetFPS();
	}

	@Override
	public int getGamma() {
		return libGetGamma();
	}

	@Override
	public int getGammaMax() {
		return libGetGammaMax();
	}

	@Override
	public int getGammaMin() {
		return libGetGammaMin();
	}
	
	/**
	 * Shutter and every control not listed get -1. WRed is mapped to the white balance property.
	 */
	private int getControl(Control control) {
		switch(control) {
			case Gain:
				return VideoProcAmp_Gain;
			case Gamma:
				return VideoProcAmp_Gamma;
			case Contrast:
				return VideoProcAmp_Contrast;
			case Brightness:
				return VideoProcAmp_Brightness;
			case Hue:
				return VideoProcAmp_Hue;
			case Saturation:
				return VideoProcAmp_Saturation;
			case Sharpness:
				return VideoProcAmp_Sharpness;
			case WRed:
				return VideoProcAmp_WhiteBalance;
			default:
				return -1;
		}
	}

	@Override
	public int getValue(Control control) {
		// Controls without a property code, Shutter among them, are answered by the base class
		// before the switch below.
		int property = getControl(control);
		if (property < 0) {
			return super.getValue(control);
		}
		switch(control) {
			case Gain:
				return getGain();
			case Shutter:
				return getShutter();
			case Gamma:
				return getGamma();
			default:
				return libGetValue(property);
		}
	}

	@Override
	public void setValue(int value, Control control) {
		// Gain, Shutter and Gamma are handled before the code lookup, so Shutter reaches
		// setShutter here. Other controls without a code are ignored, and the boolean from
		// libSetValue is dropped.
		switch(control) {
			case Gain:
				setGain(value);
				return;
			case Shutter:
				setShutter(value);
				return;
			case Gamma:
				setGamma(value);
				return;
		}
		int property = getControl(control);
		if (property >= 0) {
			libSetValue(property, value);
		}
	}

	@Override
	public int getMaxValue(Control control) {
		switch(control) {
			case Gain:
				return getGainMax();
			case Shutter:
				return getShutterMax();
			case Gamma:
				return getGammaMax();
			default:
				// Same split as getValue: the three dedicated controls first, then the native
				// range per property, then the base class for unmapped controls.
				int property = getControl(control);
				return property < 0 ? super.getMaxValue(control) : libGetMax(property);
		}
	}

	@Override
	public int getMinValue(Control control) {
		switch(control) {
			case Gain:
				return getGainMin();
			case Shutter:
				return getShutterMin();
			case Gamma:
				return getGammaMin();
			default:
				int property = getControl(control);
				return property < 0 ? super.getMinValue(control) : libGetMin(property);
		}
	}
	
	public int getMax(int property) {
		return libGetMax(property);
	}
	
	public int getMin(int property) {
		return libGetMin(property);
	}

	@Override
	public Rectangle getROI() throws FireCamException {
		// Only the current native frame size is reported, placed at 0,0; the ROI offset is not
		// kept.
		return new Rectangle(getWidth(), getHeight());
	}

	@Override
	public int getShutter() {
		return libGetShutter();
	}

	@Override
	public void setShutter(int value) {
		libSetShutter(value);
	}

	@Override
	public int getShutterValue(float exposureInMs) {
		// Base-two logarithm of the exposure in seconds, rounded. For example, 250 ms gives -2.
		return (int) Math.round(Math.log(exposureInMs / 1000.0) / Math.log(2));
	}

	@Override
	public float getShutterInMs(int v) {
		// Inverse of getShutterValue: v = -2 gives 0.25 s, that is 250 ms.
		return (float) Math.pow(2, v) * 1000f;
	}

	@Override
	public boolean isAutoExposureEnabled() {
		return false;
	}

	@Override
	public boolean isGammaEnabled() {
		// just set the value, might not be enabled
		return true;
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
		// do nothing
	}

	@Override
	public void setGamma(int gamma) {
		libSetGamma(gamma);
	}

	@Override
	public void setMode(int mode) throws FireCamException {
		super.setMode(mode);
	}

	@Override
	public void startAcquisition() throws FireCamException {
		this.acquisitionStarted = true;
	}

	@Override
	public boolean supports16Bit() {
		return false;
	}

	@Override
	public boolean supportsAutoExposure() {
		return false;
	}

	@Override
	public boolean supportsTimebase() {
		return false;
	}
	
	@Override
	public String getShutterMsString() {
		return CamHelper.getMsString(getShutterInMs(getShutter()));
	}

	@Override
	public int[] getAvailableFPS() {
		return AVAILABLE_FPS;
	}

	@Override
	public boolean supportsTemperature() {
		return false;
	}

	@Override
	public void enableBinning(boolean enableBinning) {
		// no binning for webcams
	}

	@Override
	public boolean supportsBinning() {
		// no binning for webcams
		return false;
	}

	@Override
	public double getPixelSize() {
		// Matched on the camera name in this order, Toucam or Vesta first; any unmatched name gets
		// 5.0. name must be non-null here.
		if (isToucam()) {
			return 5.6;
		}
		if (isUnibrain785B()) {
			return 3.75;
		}
		if (name.indexOf("ASI120") != -1) {
			return 3.75;
		} else if (name.indexOf("ASI130") != -1) {
			return 5.2;
		} else if (name.indexOf("ASI103") != -1) {
			return 6.0;
		} else {
			return 5.0;
		}
	}

	private Rectangle getFormatNextTo(Rectangle r) {
		// get format that contains roi
		for (Rectangle fmt : getDefaultROIs()) {
			if (fmt.contains(r)) { 
				return fmt;
			}
		}
		// If no default format contains the ROI, the full sensor size from the native library is
		// used.
		return new Rectangle(getMaxWidth(), getMaxHeight());
	}
	
	@Override
	public List<Rectangle> getDefaultROIs() {
		// For unrecognised names the list stays null, so the name test is repeated on each call
		// before falling back to the base class.
		if (defaultROIs == null) {
			initDefaultROIs();
		}
		return defaultROIs == null ? super.getDefaultROIs() : defaultROIs;
	}
	
	public void initDefaultROIs() {
		// Neither match leaves defaultROIs as it was.
		if (isToucam()) {
			defaultROIs = createFormats(FORMATS_TOUCAM);
		} else if (isUnibrain785B()) {
			defaultROIs = createFormats(FORMATS_UNIBRAIN_785B);
		}
	}

	@Override
	public boolean isColorCam() {
		return libIsColorCam();
	}
	
	@Override
	public boolean isRawBayer() {
		// A pattern code of 0 means the native library reports no Bayer mosaic, so the frame is
		// not treated as raw even on a color camera.
		return isColorCam() && libBayerPattern() != 0;
	}

	private boolean isToucam() {
		// Case-insensitive; either "toucam" or "vesta" anywhere in the name qualifies.
		if (name.toLowerCase().indexOf("toucam") == -1 && name.toLowerCase().indexOf("vesta") == -1) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isUnibrain785B() {
		if ((name.toLowerCase().indexOf("unibrain") != -1) && (name.toLowerCase().indexOf("785") != -1)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isWebcam() {
		return true;
	}

	@Override
	protected List<Control> initAdditionalControls() {
		List<Control> ctrls = new ArrayList<Control>();
		// Gamma is always offered; brightness, sharpness, contrast and saturation are added only
		// when the native library reports them available.
		ctrls.add(Control.Gamma);
		if (isAvailable(VideoProcAmp_Brightness)) {
			ctrls.add(Control.Brightness);	
		}
		if (isAvailable(VideoProcAmp_Sharpness)) {
			ctrls.add(Control.Sharpness);
		}
		if (isAvailable(VideoProcAmp_Contrast)) {
			ctrls.add(Control.Contrast);
		}
		if (isAvailable(VideoProcAmp_Saturation)) {
			ctrls.add(Control.Saturation);
		}
		return ctrls;
		
	}
	
	private boolean isAvailable(int property) {
		return libIsAvailable(property);
	}

	@Override
	public boolean isFPSEnabled() {
		return true;
	}

	public int getLostFrames() {
		return 0;
	}

	@Override
	protected String getErrorDesc() {
		return "";
	}

	@Override
	public int getShutterMax() {
		return libGetShutterMax();
	}

	@Override
	public int getShutterMin() {
		return libGetShutterMin();
	}
	
	@Override
	public CamInterface getInterface() {
		return CamInterface.WEBCAM;
	}

	@Override
	protected void initTimebases(List<Timebase> timebases) {
		return;
	}

	@Override
	public void setTimebase(Timebase timebase) {
		return;
	}

	@Override
	public float getShutterInMsMin(Timebase timebase) {
		// With no timebases there is no exposure range to report, so both bounds are 0.
		return 0;
	}

	@Override
	public float getShutterInMsMax(Timebase timebase) {
		return 0;
	}

	@Override
	public Debayer.BayerPattern getBayerPattern() {
		// pattern codes as reported by the native library
		switch (libBayerPattern()) {
		case 1:
			return Debayer.BayerPattern.RG;
		case 2:
			return Debayer.BayerPattern.BG;
		case 3:
			return Debayer.BayerPattern.GR;
		case 4:
			return Debayer.BayerPattern.GB;
		default:
			return super.getBayerPattern();
		}
	}
}
