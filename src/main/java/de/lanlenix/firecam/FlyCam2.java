/*
 * Drives a camera through a native library, mapping the generic camera interface onto native calls
 * keyed by integer control IDs. The library is loaded once when the class loads. checkLink fails
 * if that load failed or no camera is reported, and init then opens camera 0, switches auto
 * shutter and gain off, selects 8-bit mono and logs the starting values. The native side keeps
 * exposure in milliseconds, while the Java-side shutter value is milliseconds times
 * SHUTTER_FACTOR, with limits and step sizes that depend on the current timebase. The inherited
 * acquisitionStarted flag guards start and stop, so ROI moves stop, reclip and restart the stream.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.gui.CamInterfaceDialog;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class FlyCam2 extends AbstractFireCam implements IFireCam {

	private static final int GAIN_ABS_FACOTOR = 100;
	/**
	 * Scale between native exposure in milliseconds and the integer shutter value used by callers:
	 * 5 ms becomes 5000, and integer division on the way back drops fractions of a millisecond.
	 */
	private static final int SHUTTER_FACTOR = 1000;
	private static final String libraryName = "FlyCam2";
	private static boolean libraryLoaded = false;
	static {
		// The result is checked in checkLink, so a failed load surfaces there as a
		// FireCamException instead of at the first native call.
		libraryLoaded = SystemInfo.loadDLL(libraryName);
	}
	
	// Control IDs
	private static final int GAIN = 0;
	private static final int SHUTTER = 1;
	private static final int GAMMA = 2;
	/**
	 * getControl maps Control.Exposure to this ID; Control.AutoExposure instead toggles auto mode
	 * on SHUTTER.
	 */
	private static final int AUTO_EXPOSURE = 4;
	private static final int WHITE_BALANCE=5;
	private static final int HUE=6;
	private static final int SATURATION=7;
	private static final int TEMPERATURE=8;
	private static final int BRIGHTNESS=9;
	private static final int SHARPNESS=10;
	private static final int W_BLUE=11;
	private static final int W_RED=12;

	
	
	/**
	 * Where callers check an int return code, 0 means success and any other value is treated as
	 * failure.
	 */
	private native String libCamNames();
	private native int libNumberCams();
	private native int libCheckLink();
	private native int libInitCam(int i);
	private native int libSetVideoMode(int bitPerPixel);
	private native int libEnableBinning(boolean enable);
	
	private native int libStartAcquisition();
	private native void libStopAcquisition();
	/**
	 * The is16 flag comes from the mono16 system setting in acquireImage.
	 */
	private native int libAcquireSingleFrame(int buffer[], byte byteBuffer[], boolean is16);
	private native int libSetClip(int x, int y, int width, int height);
	
	private native int libGetHeight();
	private native int libGetWidth();
	private native int libGetMaxHeight();
	private native int libGetMaxWidth();
	private native int libOffsetHStep();
	private native int libOffsetVStep();
	private native int libImageHStep();
	private native int libImageVStep();
	
	
	/**
	 * Each of these takes one of the control IDs declared above.
	 */
	private native int libGetValue(int cid);
	private native int libGetMin(int cid);
	private native int libGetMax(int cid);
	private native int libSetValue(int cid, int value);
	private native boolean libIsAvailable(int cid);
	private native boolean libIsAutoSupported(int cid);
	private native boolean libIsOnOffSupported(int cid);
	private native boolean libIsAutoEnabled(int cid);
	private native boolean libIsEnabled(int cid);
	private native boolean libSetAuto(int cid, boolean enable);
	private native boolean libSetEnabled(int cid, boolean enable);
	private native String libGetCameraModel();
	private native String libGetCameraFirmwareVersion();
	private native boolean libIsColorCam();
	private native boolean libIsBinningEnabled();
	private native void libShowDialog();
	private native int libGetLostFrames();
	


	@Override
	public void enableGamma(boolean enable) {
		libSetEnabled(GAMMA, enable);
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
		libSetValue(GAIN, value);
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
	
	private boolean isAvailable(int cid) {
		return libIsAvailable(cid);
	}

	@Override
	public Rectangle getROI() throws FireCamException {
		// x and y are the inherited fields set by updateROI, while width and height are read back
		// from the camera.
		return new Rectangle(x, y, getWidth(), getHeight());
	}
	private static final int LONG_EXP_MIN=(int) (1 * SHUTTER_FACTOR);
	private static final int LONG_EXP_MAX=(int) (600 * SHUTTER_FACTOR);
	
	/**
	 * Shutter value saved when auto exposure is switched on and restored when it is switched off;
	 * 0 means no value was saved.
	 */
	private int oldShutter;
	protected int delay=1000000;

	@Override
	public String getName() {
		// The model name is fetched once and cached in name.
		if (name==null) {
			name = getCameraModel();
		}
		return name;
	}

	/**
	 * Builds one multi-line string and writes it as a single INFO entry; the exposure figures here
	 * are raw native milliseconds, not multiplied by SHUTTER_FACTOR.
	 */
	public void logValues(int capturLog) {
		String logString = "------------------------------------------------------------------------------------------------------";
		logString += "Logging FlyCam values - Run #" + capturLog;
		logString += "\r\n" + "Camera model: " + getCameraModel();
		logString += "\r\n" + "Firmware version: "
				+ libGetCameraFirmwareVersion();

		logString += "\r\n" + "Logging FlyCam Exposure values:";
		logString += "\r\n" + "Exposure (corrected range) -> min: "
				+ libGetMin(SHUTTER) + " current: " + libGetValue(SHUTTER)
				+ " max: " + libGetMax(SHUTTER);
		for (Timebase t : supportedTimebases()) {
			logString +="\r\n" + "Timebase "+t.toString()+": "+t.toString(this);
		}
		logString += "\r\n";

		logString += "\r\n" + "Logging FlyCam Gain values:";
		logString += "\r\n" + "Gain (corrected range) -> min: "
				+ getGainMin() + " current: " + getGain() + " max: "
				+ getGainMax();
		logString += "\r\n";

		logString += "\r\n" + "Logging FlyCam Gamma  values:";
		logString += "\r\n" + "Gamma (corrected range) -> min: "
				+ getGammaMin() + " current: " + getGamma() + " max: "
				+ getGammaMax();
		logString += "\r\n";

		logString += "\r\n" + "Auto values:";
		logString += "\r\n" + "Gain-Auto available: "
				+ libIsAutoSupported(GAIN) + " current: "
				+ libIsAutoEnabled(GAIN);
		logString += "\r\n" + "Exposure-Auto available: "
				+ libIsAutoSupported(SHUTTER) + " current: "
				+ libIsAutoEnabled(SHUTTER);
		logString += "\r\n" + "Gamma-Auto available: "
				+ libIsAutoSupported(GAMMA) + " current: "
				+ libIsAutoEnabled(GAMMA);
		logString += "\r\n";
		LOG.log(Level.INFO, logString);

	}

	@Override
	public int getShutter() {
		// Native milliseconds times 1000, so 20 ms is returned as 20000.
		return libGetValue(SHUTTER)*SHUTTER_FACTOR;
	}

	public int getShutterValue(float absValue) {
		return shutterAbsToInt(absValue);
	}

	/**
	 * The cast truncates toward zero, so 0.0005 ms gives 0.
	 */
	private int shutterAbsToInt(float ms) {
		return (int) (SHUTTER_FACTOR * ms);
	}

	@Override
	public float getShutterInMsMin(Timebase tb) {
		return getShutterMin(tb)/ (float)(SHUTTER_FACTOR); 
	}

	@Override
	public float getShutterInMsMax(Timebase tb) {
		return getShutterMax(tb)/ (float)(SHUTTER_FACTOR); 
	}

	/**
	 * T1 is fixed at 5 ms whatever the native maximum; T2, T3 and T4 cap at 10, 100 and 1000 ms or
	 * the native maximum if smaller; long exposure uses the full native range. Example: a native
	 * maximum of 50 ms under T3 gives min(50,100)=50, returned as 50000.
	 */
	private int getShutterMax(Timebase tb) {
		switch (tb) {
		case T1:
			return shutterAbsToInt(5);
		case T2:
			return shutterAbsToInt(Math.min(libGetMax(SHUTTER),10));
		case T3:
			return shutterAbsToInt(Math.min(libGetMax(SHUTTER),100));
		case T4:
			return shutterAbsToInt(Math.min(libGetMax(SHUTTER),1000));
		case LONG_EXPOSURE:
			return shutterAbsToInt(libGetMax(SHUTTER));
		default:
			return shutterAbsToInt(libGetMax(SHUTTER));
		}
	}

	/**
	 * Lower limits per timebase: T1 uses the native minimum, T2 and T3 start at 1 ms, T4 at 10 ms
	 * and long exposure at 100 ms.
	 */
	private int getShutterMin(Timebase tb) {
		switch (tb) {
		case T1:
			return shutterAbsToInt(libGetMin(SHUTTER));
		case T2:
			return shutterAbsToInt(1);
		case T3:
			return shutterAbsToInt(1);
		case T4:
			return shutterAbsToInt(10);
		case LONG_EXPOSURE:
			return shutterAbsToInt(100);
		default:
			return shutterAbsToInt(libGetMin(SHUTTER));
		}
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
	 * The rectangle is first passed through getValidROI, and the stored ROI is updated only after
	 * the native call returns 0; on failure the error is logged and thrown, leaving the previous
	 * ROI recorded.
	 */
	public void setClip(Rectangle clip) throws FireCamException {
		Rectangle newROI = getValidROI(clip);
		if (libSetClip(newROI.x, newROI.y, newROI.width, newROI.height) != 0) {
			logError("Failed to set ROI (" + newROI.x + "," + newROI.y + ","
					+ newROI.width + "," + newROI.height + ")");
			throw new FireCamException("Failed to set ROI (" + newROI.x + ","
					+ newROI.y + "," + newROI.width + "," + newROI.height + ")");
		}
		super.updateROI(newROI);
		LOG.log(Level.INFO, "ROI set to (" + newROI.x + "," + newROI.y + ","
				+ newROI.width + "," + newROI.height + ")");
	}

	@Override
	public void moveROI(Rectangle newROI) throws FireCamException {
		// If setClip throws, the exception propagates before startAcquisition, so acquisition
		// stays stopped.
		stopAcquisition();
		setClip(newROI);
		startAcquisition();
	}

	public void prepareAcquisition() throws  FireCamException {
	}


	@Override
	public void setMode(int mode) throws FireCamException {
		// Any mode other than MONO_8 is labelled MONO_16 in this message.
		LOG.log(Level.INFO, "Setting video mode to "
				+ (mode == MONO_8 ? "MONO_8" : "MONO_16") + "...");

		if (libSetVideoMode(mode) != 0) {
			logError("Unable to set video mode:");
			throw new FireCamException("Unable to set video mode");
		}
		// The base class records the mode only after the native call succeeded.
		super.setMode(mode);
	}


	public void setROI(Rectangle newROI) throws FireCamException {
		this.setClip(newROI);
	}

	@Override
	public void setShutter(int value) {
		Log.logTrace("Setting abs exposure...");
		logSetValue(Control.Shutter,value);
		// Converts back to whole milliseconds by integer division, so 1500 sets 1 ms; a failed
		// call is logged, not thrown.
		int rc = libSetValue(SHUTTER,value/SHUTTER_FACTOR);
		if (rc!=0) {
			Log.logInfo(String.format("Failed setting shutter to %d (Timebase: %s, Min: %d  Max: %d)",value,getTimebase().toString(),getShutterMin(),getShutterMax()));
		}
	}
	@Override
	public void setTimebase(Timebase tb) {
		setTimebasePrim(tb);
	}


	public void startAcquisition() throws FireCamException {
		// A second start while already running is logged and ignored rather than thrown.
		if (acquisitionStarted) {
			logError("Cannot start image acquisition -> acquisition already started");
			return;
		}
		// The flag follows the native return code, so a failed start leaves it false before the
		// exception.
		acquisitionStarted = libStartAcquisition() == 0;
		if (!acquisitionStarted) {
			logError("Failed to start image acquisition: ");
			throw new FireCamException("Could not start image acquisition");
		}
	}

	public void stopAcquisition() {
		// Calls the native stop only when started, so repeated calls are harmless.
		if (acquisitionStarted) {
			libStopAcquisition();
			acquisitionStarted = false;
		}
	}

	@Override
	protected String getErrorDesc() {
		return null;
	}



	public boolean supports16Bit() {
		// 16-bit output is offered only while debayering is off.
		return !getSystemSettings().isDebayer();
	}

	@Override
	public boolean supportsFixedFPS() {
		return false;
	}

	@Override
	public boolean supportsTimebase() {
		return true;
	}

	public void closeCam() throws FireCamException {
		stopAcquisition();
	}

	public boolean suportsSettingsDialog() {
		return false;
	}

	public String getCameraModel() {
		return libGetCameraModel();
	}

	@Override
	public float getShutterInMs(int absEx) {
		// Converts a scaled shutter value to milliseconds, e.g. 2500 gives 2.5.
		return absEx/(float)SHUTTER_FACTOR;
	}

	@Override
	public float getShutterInMs() {
		// The native value is already in milliseconds, so it is returned unscaled and always
		// whole.
		return libGetValue(SHUTTER);
	}

	/**
	 * Throws if the static library load failed or the native side reports fewer than one camera;
	 * otherwise returns the reported count.
	 */
	public int checkLink() throws FireCamException {
		if (!libraryLoaded) {
			throw new FireCamException("No cam available");
		}
		int count = 0;
		count = libNumberCams();
		if (libNumberCams() < 1) {
			throw new FireCamException("No cam available");
		}
		return count;
	}

	/**
	 * Auto shutter and gain are switched off right after opening so that values set from the
	 * interface hold. An UnsatisfiedLinkError from any native call is turned into a
	 * FireCamUnsatisfiedLinkException with an HTML message, with an extra hint when PATH does not
	 * contain the FlyCapture2 bin folder.
	 */
	public void init() throws FireCamException {		
		try {
			int camNr = 0;
			if (supportsPacketSize() )
				setPacketSize(getSystemSettings().getPackSize());
			initCam(camNr);
			libSetAuto(SHUTTER, false);
			libSetAuto(GAIN, false);
			setMode(MONO_8);
			logValues(1);
		} catch (UnsatisfiedLinkError e) {
			String msg = "";
			if (!SystemInfo.containsStringInPATH("FlyCapture2\\bin")) 
				msg +=  Resource.getString("FlyCam.errorMsg1");
			msg += Resource.getString("FlyCam.errorMsg2");
			throw new FireCamUnsatisfiedLinkException(Resource.getString("FlyCam.errorTitle"),GuiUtil.getToolTipText(CamInterfaceDialog.class.getResource("/resources/flycapture.png"),null,msg+"<br><br>"));
			
		}
	}

	/**
	 * Returns 0 on success; any native failure becomes a FireCamException.
	 */
	private int initCam(int camNr) throws FireCamException {
		LOG.log(Level.INFO, "Initialising camera...");
		if (libInitCam(camNr) != 0) {
			logError("Unable to init cam:");
			throw new FireCamException("FlyCam2 not available");
		}
		return 0;
	}

	/**
	 * prepareImageCapture and finishImageCapture bracket the native call, and the return code is
	 * passed to finishImageCapture even on failure; a nonzero code is logged and returned, not
	 * thrown.
	 */
	public int acquireImage(int[] pixelBuffer, byte[] byteBuffer) throws FireCamException {
		prepareImageCapture();
		int rc = libAcquireSingleFrame(pixelBuffer,byteBuffer, getSystemSettings().isMono16());
		finishImageCapture(rc);
		if (rc != 0) {
			logError("Image capture failed:");
		}
		return rc;
	}

	public int getHeight() {
		return libGetHeight();
	}

	public int getWidth() {
		return libGetWidth();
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
		return IFireCam.EMPTY_FPS_VALUS;
	}

	@Override
	public boolean supportsTemperature() {
		return libIsAvailable(TEMPERATURE);
	}
	@Override
	public void readTemperature() {
		if (libIsAvailable(TEMPERATURE)) {
			// native value is in tenths of Kelvin
			float temp = libGetValue(TEMPERATURE)/10.0f;
			// Kelvin to Celsius, e.g. a native 3131 gives 313.1 K and about 39.95 °C.
			setCcdTemp(temp-273.15f);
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


	public void showSettingsDialog() {
		libShowDialog();
		
	}
	
	@Override
	public void enableBinning(boolean apply) throws FireCamException {
		// The base class records the binning state only after the native call returns 0.
		if (libEnableBinning(apply) != 0) {
			logError("Unable to set binning");
			throw new FireCamException("Unable to set binning");
		}
		super.setBinning(apply);
	}

	@Override
	public boolean supportsBinning() {
		return true;
	}
	
	@Override
	public double getPixelSize() {
		return 4.0;
	}
	@Override
	public boolean supportsPacketSize() {
		return false;
	}
	@Override
	public boolean isColorCam() {
		return libIsColorCam();
	}

	/**
	 * Any color camera is reported as delivering raw Bayer data.
	 */
	public boolean isRawBayer() {
		return isColorCam();
	}

	@Override
	protected List<Control> initAdditionalControls() {
		List<Control> controls = new ArrayList<Control>();
		if (supportsAutoExposure())
			controls.add(Control.AutoExposure);
		controls.add(Control.Gamma);
		
		if (isAvailable(BRIGHTNESS)) {
			libSetAuto(BRIGHTNESS, false);
			controls.add(Control.Brightness);
		}
		if (isAvailable(AUTO_EXPOSURE)) {
			libSetAuto(AUTO_EXPOSURE, false);
			controls.add(Control.Exposure);
		}
		if (isAvailable(SHARPNESS)) {
			libSetAuto(SHARPNESS,false);
			libSetEnabled(SHARPNESS, false);
			controls.add(Control.Sharpness);
		}
		if (isAvailable(WHITE_BALANCE)) {
			libSetAuto(WHITE_BALANCE,false);
			controls.add(Control.WBlue);
			controls.add(Control.WRed);
		}
		if (isAvailable(HUE)) {
			libSetAuto(HUE,false);
			controls.add(Control.Hue);
		}
		if (isAvailable(SATURATION)) {
			libSetAuto(SATURATION,false);
			controls.add(Control.Saturation);
		}
		return controls;
	}
	
	/**
	 * Returns -1 for controls without a native ID, which callers use to defer to the superclass;
	 * AutoExposure is not mapped here but handled in setEnabled and isEnabled.
	 */
	private int getControl(Control control) {
		switch (control) {
		case Gain:
			return GAIN;
		case Shutter:
			return SHUTTER;
		case Gamma:
			return GAMMA;
		case Brightness:
			return BRIGHTNESS;
		case Exposure:
			return AUTO_EXPOSURE;
		case Hue:
			return HUE;
		case WBalance:
			return WHITE_BALANCE;
		case WRed:
			return W_RED;
		case WBlue:
			return W_BLUE;
		case Sharpness:
			return SHARPNESS;
		case Saturation:
			return SATURATION;
		default:
			return -1;
		}
	}
	
	@Override
	public int getMaxValue(Control control) {
		// Gain and shutter go through their own methods, so the shutter limit depends on the
		// timebase and is scaled, e.g. T4 with a 2000 ms native maximum gives 1000000.
		int c = getControl(control);
		if (c==GAIN)
			return this.getGainMax();
		if (c==SHUTTER)
			return this.getShutterMax();
		if (c<0)
			return super.getMaxValue(control);
		return libGetMax(c);
	}

	@Override
	public int getMinValue(Control control) {
		int c = getControl(control);
		if (c==GAIN)
			return this.getGainMin();
		if (c==SHUTTER)
			return this.getShutterMin();
		if (c<0)
			return super.getMinValue(control);
		return libGetMin(c);
	}
	
	@Override
	public int getValue(Control control) {
		// Shutter is returned scaled, the same units setValue expects.
		int c = getControl(control);
		if (c<0)
			return super.getValue(control);
		if (c==GAIN)
			return this.getGain();
		if (c==SHUTTER)
			return this.getShutter();
		return libGetValue(c);
	}

	@Override
	public void setValue(int value, Control control) {
		int c = getControl(control);
		if (c<0) {
			super.setValue(value, control);
			return;
		}
		if (c==GAIN) {
			this.setGain(value);
			return;
		}
		if (c==SHUTTER) {
			this.setShutter(value);
			return;
		}
		libSetValue(c, value);	
	}
	
	
	@Override
	public void setEnabled(Control control, boolean enable) {
		// Switching auto exposure on saves the current shutter, and switching it off restores that
		// value so manual exposure resumes where it was. autoExp caches the state that isEnabled
		// reports instead of asking the native side.
		if (control==Control.AutoExposure) {
			if (enable)
				oldShutter= getShutter();
			autoExp=enable;
			libSetAuto(SHUTTER, enable);
			if (!enable && oldShutter!=0)
				this.setShutter(oldShutter);
		} else {
			int c = getControl(control);
			if (c==-1) {
				super.setEnabled(control, enable);
			} else {
				libSetEnabled(c,enable);
			}
		}
	}
	
	@Override
	public boolean isEnabled(Control control) {
		if (control==Control.AutoExposure)
			return autoExp;
		int c = getControl(control);
		if (c==-1)
			return super.isEnabled(control);
		return libIsEnabled(c);		
	}
	
	public int getLostFrames() {
		return libGetLostFrames();
	}
	
	@Override
	protected void initTimebases(List<Timebase> tbs) {
		Timebase.T1.icon=Images.SUN_HALPHA_BIG;
		Timebase.T2.icon=Images.MOON_BIG;
		Timebase.T3.icon=Images.JUPITER_BIG;
		tbs.add(Timebase.T1);
		tbs.add(Timebase.T2);
		tbs.add(Timebase.T3);
		tbs.add(Timebase.T4);
		Timebase.T4.icon=Images.SATURN_BIG;
		tbs.add(Timebase.LONG_EXPOSURE);
	}
	@Override
	public short getScale16BitToShort() {
		return 16;
	}

	public CamInterface getInterface() {
		return CamInterface.PGR;
	}
	@Override
	public int getShutterStepSize() {
		// Step sizes are in scaled units: T1 steps 0.01 ms, T2 0.1 ms, T3 0.5 ms, T4 1 ms, and
		// long exposure 1 ms when the native maximum is at most 1000 ms, otherwise 10 ms.
		switch (getTimebase()) {
		case T1:
			return 10;
		case T2:
			return 100;
		case T3:
			return 500;
		case T4:
			return 1000;
		case LONG_EXPOSURE:
			return (libGetMax(SHUTTER)<=1000)?1000:10000;
		default:
			return 100;
		}
	}
	@Override
	public String getValueString(Control c, Integer val) {
		if (c==Control.FPS && val!=null) {
			// FPS values are held in tenths, so 305 is shown as "30.5".
			return String.valueOf(val.intValue()/10.0f);
		}
		return super.getValueString(c,val);
	}
	@Override
	public boolean stopCaptureOnTimebaseChange(Timebase newTimebase) {
		if (super.stopCaptureOnTimebaseChange(newTimebase))
			return true;
		// Beyond the superclass rule, capture must stop when switching into long exposure from
		// another timebase; leaving it does not trigger a stop here.
		if (newTimebase==Timebase.LONG_EXPOSURE && getTimebase()!=Timebase.LONG_EXPOSURE)
			return true;
		return false;
	}
	

	
}
