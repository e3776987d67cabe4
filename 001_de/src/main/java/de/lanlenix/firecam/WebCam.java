/*
 * Drives a camera through a native library that is loaded once, when the class is first used, and
 * fits it to the shared camera abstraction. init checks the library and the camera count, then
 * parses the native name list into a name-to-index map without blacklisted entries. It picks the
 * camera directly or through a picker dialog, and initCam opens it with a size cap and logs its
 * ranges. Frame grabs, ROI changes and control reads and writes all go to native calls, and gain
 * falls back to contrast when the native gain getter reports a negative value. The camera name
 * drives default formats and pixel size, so it has to be set before initCam runs.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class WebCam extends AbstractFireCam implements IFireCam {
	protected static final String libraryName = "WebCam";
	/**
	 * Set by the static block below; init refuses to start when the load failed.
	 */
	protected static boolean libraryLoaded = false;
	/**
	 * StringTokenizer treats every character of this string as its own delimiter, so a single '!'
	 * inside a name also splits it.
	 */
	protected static final String CAM_SEP = "!!";
	/**
	 * Matched as substrings of the camera name; a matching camera is dropped from the map but
	 * still uses up an index.
	 */
	private static final String[] BLACKLIST = new String[] {"Basler", "Point Grey", "ZWO Design"};
	/**
	 * -1 means no camera chosen; init throws if it is still negative after selection.
	 */
	private int camIndex = -1;
	private static final int[] AVAILABLE_FPS = {5, 10, 15, 30, 60};
	/**
	 * Property ids passed to the generic native get/set/min/max/availability calls; getControl
	 * maps Control values onto them.
	 */
	private static final int VideoProcAmp_Brightness = 0,
			  				 VideoProcAmp_Contrast = 1,
			  				 VideoProcAmp_Hue = 2,
			  				 VideoProcAmp_Saturation = 3,
			  				 VideoProcAmp_Sharpness = 4,
			  				 VideoProcAmp_Gamma = 5,
			  				 VideoProcAmp_ColorEnable = 6,
			  				 VideoProcAmp_WhiteBalance = 7,
			  				 VideoProcAmp_BacklightCompensation = 8,
			  				 VideoProcAmp_Gain = 9;
	/**
	 * Ordered smallest to largest: getFormatNextTo returns the first entry that fits, and
	 * getDirectShowMaxSize takes the last entry as the size cap.
	 */
	private static final String[] FORMATS_TOUCAM = new String[]{"320x240", "352x288", "640x480"};
	private static final String[] FORMATS_UNIBRAIN_785B = new String[]{"640x480", "800x600", "1024x768", "1280x960"};
	/**
	 * Stays null unless initDefaultROIs matches the camera name, and callers then fall back to
	 * settings or the superclass.
	 */
	protected List<Rectangle> defaultROIs;
	
	private native String libCamNames();
	protected native int libNumberCams();
	private native void libCloseCam();
	private native void libShowSettings();
	private native void libSetMono(boolean mono);
	private native int libInitCam(int index, boolean mono, int maxWidth, int maxHeight);
	private native void libSetFPS(int fps);
	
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
	private native boolean libSetGain(int gain);

	private native int libGetGammaMin();
	private native int libGetGammaMax();
	private native int libGetGamma();
	protected native boolean libSetGamma(int gamma);

	private native int libGetContrastMin();
	private native int libGetContrastMax();
	private native int libGetContrast();
	private native boolean libSetContrast(int brightness);

	private native int libGetShutterMin();
	private native int libGetShutterMax();
	private native int libGetShutter();
	private native boolean libSetShutter(int value);
	
	static {
		libraryLoaded = SystemInfo.loadDLL(libraryName);
	}
	
	/**
	 * Filter out unsupported cam
	 */
	protected HashMap<String, Integer> getAvailableCams(String camNames, int num) {
		// A HashMap keyed by name, so if two cameras report the same name, the later index
		// replaces the earlier one.
		HashMap<String, Integer> cams = new HashMap<String, Integer>();
			
		// i counts every token, blacklisted or not, so each stored value stays equal to the native
		// camera index. Example: "A!!X!!C" with X blacklisted gives {A=0, C=2}.
		int i = 0;
		StringTokenizer st = new StringTokenizer(camNames, CAM_SEP);
		while (st.hasMoreTokens()) {
			String cam = st.nextToken();
			for (String black : BLACKLIST) {
				if (cam.indexOf(black) != -1) {
					cam = "";
					break;
				}
			}
			if (!cam.isEmpty()) {
				cams.put(cam, i);
			}
			i++;
		}
		return cams;
	}

	protected void selectCam(HashMap<String, Integer> camMap) {
		// init checks getCamIndex afterwards, so if the dialog leaves the index at -1, init ends
		// with "No cam available".
		GuiUtil.openCamPickerDialog(this, camMap);
	}
	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	public int getCamIndex() {
		return camIndex;
	}


	public void setCamIndex(int camIndex) {
		this.camIndex = camIndex;
	}


	@Override
	public void stopAcquisition() throws FireCamException {
		// Only clears the flag; nothing is sent to the native side.
		acquisitionStarted = false;
	}

	@Override
	public String getCamNames() throws FireCamException {
		// Locks on this, like setFPS and showSettingsDialog, so these native calls do not overlap
		// each other.
		synchronized(this) {
			return libCamNames();
		}
	}
	
	/**
	 * Uses the largest name-specific format when one exists (1280x960 for the second format list),
	 * otherwise the width and height caps from the system settings.
	 */
	private Rectangle getDirectShowMaxSize() {
		initDefaultROIs();
		if (defaultROIs != null) {
			return defaultROIs.get(defaultROIs.size() - 1);
		}
		return new Rectangle(getSystemSettings().directShowMaxWidth, 
							 getSystemSettings().directShowMaxHeight);
	}

	@Override
	public void initCam(int index) throws FireCamException {
		Rectangle maxSize = getDirectShowMaxSize();
		// The native side takes a mono flag, the inverse of isColorCam; any nonzero result counts
		// as failure.
		int result = libInitCam(index, !isColorCam(), maxSize.width, maxSize.height);
		if (result != 0) {
			throw new FireCamException("could not init cam");
		}
		
		logValues(1);
	
	}
	
	/**
	 * Builds one multi-line entry; each getter used here makes a fresh native call, so the logged
	 * values are the ones current at call time.
	 */
	public void logValues(int run) {
		String s = "------------------------------------------------------------------------------------------------------";
		s += "Logging WebCam values - Run #" + run;
		s += "\r\n" + "Camera name: " + getName();
		s += "\r\n" + "CCD pixel size: " + getPixelSize();
		s += "\r\n" + "Exposure -> min: " + this.getShutterMin() + " current: " + getShutter() + " max: " + this.getShutterMax();
		s += "\r\n" + "Gain -> min: " + this.getGainMin() + " current: " + getGain() + " max: " +this.getGainMax();
		s += "\r\n" + "Gamma -> min: " + this.getGammaMin() + " current: " + getGamma() + " max: " + this.getGammaMax();
		s += "\r\n" + "ASI-Camera: " + isASICamera();
		s += "\r\n";

		LOG.log(Level.INFO, s);
	}

	@Override
	public void init() throws FireCamException {
		if (!libraryLoaded) {
			throw new FireCamException("No cam available");
		}
		// Checked before parsing names so a zero count fails early without reading the name list.
		int numberCams = libNumberCams();
		if (numberCams < 1) {
			throw new FireCamException("No cam available");
		}
	
		HashMap<String, Integer> camMap = getAvailableCams(getCamNames(), numberCams);
		if (camMap.keySet().isEmpty()) {
			throw new FireCamException("No cam available");
		}
		
		// With a single usable camera the dialog is skipped and the name and index are taken
		// straight from the map.
		if (camMap.size() == 1) {
			setName(camMap.keySet().iterator().next());
			setCamIndex(camMap.get(camMap.keySet().iterator().next()));
		} else {
			selectCam(camMap);
		}
				
		if (getCamIndex() < 0) {
			throw new FireCamException("No cam available");
		}

		initCam(getCamIndex());
	
	}
	


	@Override
	public int acquireImage(int[] imagePixels, byte pixels[])
			throws FireCamException {
		// The native grab is wrapped by the shared prepare and finish steps, and its result code
		// goes through finishImageCapture.
		prepareImageCapture();
		int result = libAcquireSingleFrame(imagePixels, pixels, 
							getSystemSettings().isMono16());
		return finishImageCapture(result);
	}

	@Override
	protected int getMaxHeight() {
		return libGetMaxHeight();
	}

	@Override
	protected int getMaxWidth() {
		return libGetMaxWidth();
	}
	
	
	
	@Override
	public void setClip(Rectangle rec) throws FireCamException {
		// The ROI is clamped first; then the capture format is chosen. Example: a 500x400 ROI with
		// the first format list gives 640x480, the first format large enough.
		rec = getValidROI(rec);
		Rectangle format = getFormatNextTo(new Rectangle(rec.width, rec.height));
		LOG.log(Level.INFO, "Setting ROI: " + rec.toString() + " format: " + format.toString());
		
		if (libSetClip(rec.x, rec.y, rec.width, rec.height, format.width, format.height) != 0) {
			throw new FireCamException("Failed to set ROI: " + rec.toString());
		}
		
		// The base class ROI is updated only after the native call succeeds, so a failed call
		// leaves it unchanged.
		super.updateROI(rec);
		LOG.log(Level.INFO, "ROI set to: " + rec.toString());
		
	}

	/**
	 * Read from the native side on each call, not cached.
	 */
	public int getHeight() {
		return libGetHeight();
	}

	public int getWidth() {
		return libGetWidth();
	}

	@Override
	public void setROI(Rectangle rec) throws FireCamException {
		setClip(rec);
	}

	@Override
	public void closeCam() throws FireCamException {
		// The acquisition flag is cleared before the native close.
		stopAcquisition();
		libCloseCam();
	}

	@Override
	public boolean supportsFixedFPS() {
		return !isASICamera();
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
			// When the configured settings program exists it is launched instead of the native
			// dialog; a launch failure is only logged, without falling back to the native dialog.
			if (FileUtil.exists(getSystemSettings().getDirectShowCamSettings())) {
				char quote = '\"';
				try{
					Runtime.getRuntime().exec(quote + getSystemSettings().getDirectShowCamSettings() + quote);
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
	public void enableAutoExposure(boolean enable) {
		
	}

	@Override
	public void enableGamma(boolean enableGamma) {
		
	}

	/**
	 * Always 0; the rate is only pushed through setFPS, never read back.
	 */
	@Override
	public int getFPS() {
		return 0;
	}
	
	@Override
	public int getGain() {
		// A negative value from the gain getter is taken to mean no gain control, and contrast is
		// used instead; min, max and setGain apply the same test so all four stay on one control.
		int value = libGetGain();
		if (value < 0) {
			return libGetContrast();
		}
		return value;
	}
	
	@Override
	public int getGainMax() {
		int value = libGetGainMax();
		if (value < 0) {
			return libGetContrastMax();
		}
		return value;
	}
	
	@Override
	public int getGainMin() {
		int value = libGetGainMin();
		if (value < 0) {
			return libGetContrastMin();
		}
		return value;
	}
	
	@Override
	public void setGain(int value) {
		// Probes the native gain on every call to decide which control to write.
		if (libGetGain() < 0) {
			libSetContrast(value);
		} else {
			libSetGain(value);
		}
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
	 * Control values without a case here, such as Shutter, map to -1, which callers read as no
	 * native property; WRed maps to the white balance property.
	 */
	private int getControl(Control control) {
		switch (control) {
			case Gain: return VideoProcAmp_Gain;
			case Gamma: return VideoProcAmp_Gamma;
			case Brightness: return VideoProcAmp_Brightness;
			case Hue: return VideoProcAmp_Hue;
			case Saturation: return VideoProcAmp_Saturation;
			case Sharpness: return VideoProcAmp_Sharpness;
			case WRed: return VideoProcAmp_WhiteBalance;
			case Contrast: return VideoProcAmp_Contrast;
		}
		return -1;
	}
	
	@Override
	public int getValue(Control control) {
		// Controls without a property id go to the superclass first. Gain and Gamma go through
		// their own getters, so Gain keeps its contrast fallback.
		int id = getControl(control);
		if (id < 0) {
			return super.getValue(control);
		}
		switch (control) {
			case Gain: return getGain();
			case Shutter: return getShutter();
			case Gamma: return getGamma();
			default: return libGetValue(id);
		}
	}
	
	@Override
	public void setValue(int value, Control control) {
		// Unmapped controls other than Gain, Shutter and Gamma are ignored without error.
		switch (control) {
			case Gain: setGain(value); return;
			case Shutter: setShutter(value); return;
			case Gamma: setGamma(value); return;
			default: { 
				int id = getControl(control);
				if (id >= 0) {
					libSetValue(id, value);
				}
				return;
			}
		}
	}
	
	@Override
	public int getMaxValue(Control control) {
		// Same routing as getMinValue below: dedicated range getters first, then the property id,
		// then the superclass.
		switch (control) {
			case Gain: return getGainMax();
			case Shutter: return getShutterMax();
			case Gamma: return getGammaMax();
			default: {
				int id = getControl(control);
				if (id < 0) {
					return super.getMaxValue(control);
				}
				return libGetMax(id);
			}
		}
	}
	
	@Override
	public int getMinValue(Control control) {
		switch (control) {
			case Gain: return getGainMin();
			case Shutter: return getShutterMin();
			case Gamma: return getGammaMin();
			default: {
				int id = getControl(control);
				if (id < 0) {
					return super.getMinValue(control);
				}
				return libGetMin(id);
			}
		}
	}
	
	
	/**
	 * Takes a raw property id and skips the Control mapping.
	 */
	public int getMax(int control) {
		return libGetMax(control);
	}
	
	public int getMin(int control) {
		return libGetMin(control);
	}
	
	@Override
	public Rectangle getROI() throws FireCamException {
		// Origin is always 0,0; only the size comes from the native side.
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
	public int getShutterValue(float ms) {
		// Inverse of getShutterInMs, rounded to the nearest exponent: 125 ms gives -3.
		return (int) Math.round(Math.log(ms / 1000f) / Math.log(2));
	}

	@Override
	public float getShutterInMs(int v) {
		// The raw value is a power-of-two exponent in seconds: v=0 gives 1000 ms, v=-5 gives 31.25
		// ms.
		return 1000f * (float) Math.pow(2, v);
	}

	@Override
	public boolean isAutoExposureEnabled() {
		return false;
	}

	@Override
	public boolean isGammaEnabled() {
		return true;
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
		
	}
	
	@Override
	public void setGamma(int value) {
		libSetGamma(value);
	}

	@Override
	public void setMode(int mode) throws FireCamException {
		// The native mono setting is refreshed from the settings flag before the base class
		// applies the mode.
		libSetMono(!isColorCam());
		super.setMode(mode);
	}


	@Override
	public void startAcquisition() throws FireCamException {
		acquisitionStarted = true;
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
	protected void initTimebases(List<Timebase> timebases) {}

	@Override
	public void setTimebase(Timebase timebase) {}

	@Override
	public String getShutterMsString() {
		// Converts the native exponent to milliseconds before formatting.
		return CamHelper.getMsString(getShutterInMs(getShutter()));
	}

	public int[] getAvailableFPS() {
		return AVAILABLE_FPS;
	}
	

	@Override
	public float getShutterInMsMin(Timebase timebase) {return 0;}

	@Override
	public float getShutterInMsMax(Timebase timebase) {return 0;}

	@Override
	public boolean supportsTemperature() {
		return false;	
	}

	@Override
	public void enableBinning(boolean enable) {}

	@Override
	public boolean supportsBinning() {
		return false;
	}

	@Override
	public double getPixelSize() {
		// Fixed values for recognised name patterns; unknown or missing names give 0.
		if (name == null) {
			return 0;
		}
		if (isToucam()) {
			return 5.6;
		} else if (isUnibrain785B()) {
			return 3.75;
		} else if (name.indexOf("ASI120") != -1) {
			return 3.75;
		} else if (name.indexOf("ASI130") != -1) {
			return 5.2;
		} else if (name.indexOf("ASI103") != -1) {
			return 6;
		}
		return 0;
	}
	
	private Rectangle getFormatNextTo(Rectangle rec) {
		// Returns the first default format that fully contains a rectangle of the requested size
		// placed at the origin; if none does, the full sensor size.
		for (Rectangle r : getDefaultROIs()) {
			if (r.contains(rec)) {
				return r;
			}
		}
		return new Rectangle(getMaxWidth(), getMaxHeight());
	}
	
	@Override
	public List<Rectangle> getDefaultROIs() {
		// Retried on every call while no name matched, since the field stays null in that case.
		if (defaultROIs == null) {
			initDefaultROIs();
		}
		return defaultROIs == null ? super.getDefaultROIs() : defaultROIs;
	}
	
	public void initDefaultROIs() {
		if (isToucam()) {
			defaultROIs = createFormats(FORMATS_TOUCAM);
		} else if (isUnibrain785B()) {
			defaultROIs = createFormats(FORMATS_UNIBRAIN_785B);
		}
	}
	
	@Override
	public boolean isColorCam() {
		// Depends only on the system setting, not on the camera.
		return !getSystemSettings().directShowUseMono;
	}
	
	@Override
	public boolean isRawBayer() {
		return false;
	}

	private boolean isToucam() {
		// Case-insensitive substring matches on the camera name.
		return name.toLowerCase().indexOf("toucam") != -1
				|| name.toLowerCase().indexOf("vesta") != -1;
	}
	
	private boolean isUnibrain785B() {
		return name.toLowerCase().indexOf("unibrain") != -1
				&& name.toLowerCase().indexOf("785") != -1;
	}

	/**
	 * Subclasses can override this; it changes fixed-FPS support, which controls are offered and
	 * the log output.
	 */
	protected boolean isASICamera() {return false;}

	@Override
	public boolean isWebcam() {
		return true;
	}

	@Override
	protected List<Control> initAdditionalControls() {
		// Gamma is always offered; the other controls are added only when isAvailable confirms
		// them.
		List<Control> controls = new ArrayList<Control>();
		controls.add(Control.Gamma);
		if (isAvailable(VideoProcAmp_Brightness)) {
			controls.add(Control.Brightness);	
		}
		if (isAvailable(VideoProcAmp_Sharpness)) {
			controls.add(Control.Sharpness);
		}
		if (isAvailable(VideoProcAmp_Contrast)) {
			controls.add(Control.Contrast);
		}
		if (isAvailable(VideoProcAmp_Saturation)) {
			controls.add(Control.Saturation);
		}
		return controls;
	}
	
	private boolean isAvailable(int c) {
		// For this camera type, only brightness counts as available, without asking the native
		// side.
		if (isASICamera()) {
			if (c == VideoProcAmp_Brightness) {
				return true;
			}
			return false;
		}
		return libIsAvailable(c);
	}

	@Override
	public boolean isFPSEnabled() {
		return true;
	}

	@Override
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
}
