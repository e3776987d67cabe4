/*
 * Drives a camera through a native JNI library whose functions address camera settings by small
 * integer property ids. The static block loads the library once per class. checkLink and then init
 * must run before other calls; init applies defaults and caches gain and gamma. The IFireCam
 * Control values are turned into property ids by getControl and passed to the native get, set,
 * auto and enable calls. startAcquisition must precede acquireImage, and closeCam stops
 * acquisition. Gamma on/off is emulated in Java using the shared gammaEnabled and oldGamma fields.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class UEyeCam extends AbstractFireCam implements IFireCam {

	private static final String libraryName = "uEyeCam";
	/**
	 * Becomes true only when loadLibrary succeeds, and checkLink throws while it is false, so init
	 * stops before any native call when the library is missing.
	 */
	private static boolean libraryLoaded = false;
	/**
	 * Converts milliseconds to camera shutter units and back, e.g. 2.5 ms becomes 2500 units.
	 */
	private static final float SHUTTER_FACTOR=1000f;
	
	static {
		// Catching Throwable stops an UnsatisfiedLinkError from failing class initialization, so
		// the class still loads and checkLink reports the camera as unavailable.
		try {
			System.loadLibrary(libraryName);
			libraryLoaded = true;
			Log.logInfo(UEyeCam.class.getName()+"<init>: loaded library "+libraryName);
		} catch (Throwable e) {
			Log.logError("Could not load library uEyeCam.dll", e);
		}
	}

	private static final int SHUTTER_GLOBAL_ALTERNATE_TIMING=0; // 0 is the global shutter mode
	private static final int SHUTTER_ROLLING=1;
	
	/**
	 * Property ids passed as the prop argument of the native get, set and query methods;
	 * getControl maps Control values onto them and uses -1 for anything it does not map.
	 */
	private static final int SHUTTER=0;
	private static final int GAIN=1;
	private static final int GAMMA=2;
	private static final int BLACK=3;
	private static final int W_RED=4;
	private static final int W_BLUE=5;
	private static final int Framerate=6;
	private static final int ROLLING=7;
	private static final int Hpc=8;
	private static final int PixelClock=9;
	private static final int Raw=10;
	
	private native int libCheckLink();
	private native int libInitCam();
	private native int libSetVideoMode(int videoMode);
	private native int libEnableBinning(boolean b);
	private native int libStartAcquisition();
	private native void libStopAcquisition();
	private native int libAcquireSingleFrame(int[] pixels, byte[] bytePixels, boolean mono16);
	private native int libSetClip(int x, int y, int width, int height);
	private native int libGetHeight();
	private native int libGetWidth();
	private native int libGetMaxHeight();
	private native int libGetMaxWidth();
	private native int libGetValue(int prop);
	private native int libGetMin(int prop);
	private native int libGetMax(int prop);
	private native int libSetValue(int prop, int val);
	private native boolean libIsAvailable(int prop); // returns false if property is not available
	private native boolean libIsAutoSupported(int prop);
	private native boolean libIsOnOffSupported(int prop); // returns true if property can be turned off to disable its effect
	private native boolean libIsAutoEnabled(int prop);
	private native boolean libIsEnabled(int prop);
	private native boolean libSetAuto(int prop, boolean value);
	private native boolean libSetEnabled(int prop, boolean value);
	private native String libGetCameraModel();
	private native boolean libIsColorCam();
	private native int libGetPacketSize();
	private native int libGetLostFrames();
	private native String libGetErrorDesc();
	private native short libGetTemp();
	private native short libGetPixelSize();
	private native boolean libSupports16bit();
	private native int libSetShutterMode(int mode);
	private native int libGetShutterMode();
	private native boolean libIsShutterModeSupported(int mode);
	/**
	 * Holds the last gain read in init or written by setGain; getGain and isInExtendedGain use it
	 * without asking the camera.
	 */
	private int gain;
	/**
	 * Emulated gamma on/off state; it starts false whatever the camera reports and only setEnabled
	 * changes it.
	 */
	private boolean gammaEnabled=false;
	/**
	 * Gamma value restored when gamma is switched back on; init and setGamma update it, but
	 * disabling gamma does not.
	 */
	private int oldGamma;
	
	/**
	 * Builds a single multi-line report from live camera queries and writes it in one INFO record,
	 * so it is only meaningful after initCam has succeeded.
	 */
	public void logValues(int numRun) {
		
		String str="------------------------------------------------------------------------------------------------------";
		str+="Logging uEyeCam values - Run #"+numRun;
		str+="\r\n"+"Camera model: "+getCameraModel();
		str+="\r\n"+"Camera sensor size: "+getMaxWidth()+"x"+getMaxHeight();
		str+="\r\n"+"Camera pixel size: "+getPixelSize();
		str+="\r\n"+"Camera is color cam: "+libIsColorCam();

		str+="\r\n"+"Logging uEyeCam"+" Exposure values:";
		str+="\r\n"+"Exposure"+" -> min: "+getShutterMin()+
				" current: "+(getShutter())+
				" max: "+getShutterMax();
		str+="\r\n"+"";

		str+="\r\n"+"Logging uEyeCam"+" Gain values:";
		str+="\r\n"+"Gain"+" -> min: "+getGainMin()+
				" current: "+(getGain())+
				" max: "+getGainMax();
		str+="\r\n"+"";

		str+="\r\n"+"Logging uEyeCam"+" additional control values:";
		List<IFireCam.Control> addControls=getAdditionalControls();
		for (Control control : addControls) {
			str+="\r\n"+control.toString()+
					" -> min: "+getMinValue(control)+
					" current: "+(getValue(control))+
					" max: "+getMaxValue(control);
		}
		str+="\r\n"+"PixelClock"+": "+
				" -> min: "+libGetMin(PixelClock)+
				" current: "+(libGetValue(PixelClock))+
				" max: "+libGetMax(PixelClock);
		str+="\r\n"+"";

		
		str+="\r\n"+"Auto values:";
		str+="\r\n"+"Gain-Auto available: "+libIsAutoSupported(GAIN)+" current: "+(libIsAutoEnabled(GAIN)); 
		str+="\r\n"+"Exposure-Auto available: "+libIsAutoSupported(SHUTTER)+" current: "+(libIsAutoEnabled(SHUTTER)); 
		str+="\r\n"+"Gamma-Auto available: "+libIsAutoSupported(GAMMA)+" current: "+(libIsAutoEnabled(GAMMA)); 
		str+="\r\n"+"";

		str+="\r\n"+"Rolling shutter supported: "+libIsShutterModeSupported(SHUTTER_ROLLING);
		str+="\r\n"+"Global shutter supported: "+libIsShutterModeSupported(SHUTTER_GLOBAL_ALTERNATE_TIMING);
		str+="\r\n"+"";

		str+="\r\n"+"Temp: "+libGetTemp();
		
		LOG.log(Level.INFO,str);
		
	}
	
	/**
	 * Returns 0 only when the library loaded and the native link check returned 0; every other
	 * case throws.
	 */
	public int checkLink() throws FireCamException {
		if (libraryLoaded) {
			if (libCheckLink()==0) {
				return 0;
			}
		}
		throw new FireCamException("uEyeCam not available");
	}

	public UEyeCam() {
		
	}
	
	/**
	 * The order matters: checkLink guards against a missing library, initCam must succeed before
	 * any setting is written, and gain and gamma are cached after the defaults so the caches match
	 * the camera.
	 */
	public void init() throws FireCamException {
		checkLink();
		initCam();
		
		// now set some defaults
		libSetShutterMode(SHUTTER_GLOBAL_ALTERNATE_TIMING);
		libSetAuto(SHUTTER, false);
		libSetAuto(GAIN, false);
		libSetAuto(Framerate, false);
		libSetVideoMode(0);

		gain=libGetValue(GAIN);

		oldGamma=getGamma();

		logValues(1);
		
	}
	
	private int initCam() throws FireCamException {
		LOG.log(Level.INFO,"Initialising camera...");
		if (libInitCam()!=0) {
			logError("uEyeCam->initCam: ");
			throw new FireCamException("uEyeCam not available");
		}
		return 0;
	}


	/**
	 * A non-zero native result is logged and returned to the caller rather than thrown; the mono16
	 * flag from the system settings selects which sample format the native call fills.
	 */
	private int captureImage(int[] pixels, byte[] bytePixels) {
		int ret=libAcquireSingleFrame(pixels, bytePixels, getSystemSettings().isMono16());
		if (ret!=0) {
			logError("Image capture failed: ");
		}
		return ret;
	}
	
	public int acquireImage(int[] pixels, byte[] bytePixels) throws FireCamException {
		return captureImage(pixels, bytePixels);
	}

	@SuppressWarnings("unused")
	private void decreasePixelClock() {
		int val=libGetValue(PixelClock);
		if (val>libGetMin(PixelClock)) {
			val--;
			libSetValue(PixelClock, val);
			Log.logInfo("Pixel clock reduced to: "+val);
		}
	}
	
	@Override
	public short getScale16BitToShort() {
		return 16;
	}

	public int getHeight() {
		return libGetHeight();
	}

	public int getWidth() {
		return libGetWidth();
	}

	@Override
	public void enableGamma(boolean b) {
		libSetEnabled(GAMMA, b);
	}

	@Override
	public int getGain() {
		return gain;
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
	public void setGain(int g) {
		gain=g;
		libSetValue(GAIN, g);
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
	public void setGamma(int g) {
		// Also stored as oldGamma so that a later setEnabled(Gamma, true) restores this value
		// instead of an older one.
		oldGamma=g;
		libSetValue(GAMMA, g);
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

	private boolean isAvailable(int propId) {
		return libIsAvailable(propId);
	}

	@Override
	public Rectangle getROI() throws FireCamException {
		// The x and y offsets come from the stored state, while the width and height are read live
		// from the camera.
		return new Rectangle(getX(), getY(), getWidth(), getHeight());
	}

	public String getName() {
		// Asks the native library only on the first call and caches the model string in the
		// inherited name field.
		if (name==null) {
			name=getCameraModel();
		}
		return name;
	}

	@Override
	public int getShutter() {
		return libGetValue(SHUTTER);
	}

	/**
	 * The requested rectangle is first adjusted by getValidROI. On a native failure the exception
	 * carries the native error text and the stored ROI is left unchanged; only on success is the
	 * adjusted rectangle recorded through updateROI.
	 */
	private void setClip(Rectangle ROI) throws FireCamException {
		Rectangle r=getValidROI(ROI);
		int ret=libSetClip(r.x, r.y, r.width, r.height);
		if (ret!=0) {
			logError("Failed to set ROI ("+r.x+","+r.y+","+r.width+","+r.height+")");
			throw new FireCamException(libGetErrorDesc());
		}
		super.updateROI(r);
		LOG.log(Level.INFO, "ROI set to ("+r.x+","+r.y+","+r.width+","+r.height+", packsize="+libGetPacketSize()+")");
	}
	
	@Override
	public void moveROI(Rectangle ROI) throws FireCamException {
		setClip(ROI);
	}

	public void prepareAcquisition() throws FireCamException {
	}

	public void setMode(int mode) throws FireCamException {
		
		// The log text names every mode other than MONO_8 as MONO_16.
		if (libSetVideoMode(mode)!=0) {
			logError("Unable to set video mode "+(mode==MONO_8?"MONO_8":"MONO_16"));
			throw new FireCamException("Unable to set video mode");
		} else {
			LOG.log(Level.INFO, "Video mode set to "+((mode==MONO_8?"MONO_8":"MONO_16")));
		}
		
	}

	public void setROI(Rectangle ROI) throws FireCamException {
		setClip(ROI);
	}

	@Override
	public void setShutter(int val) {
		libSetValue(SHUTTER, val);
	}

	@Override
	public void setTimebase(Timebase tb) {
	}

	/**
	 * Calling this again while acquisition is running does nothing. After a successful start the
	 * frame rate is set to getMaxValue(FPS), which is 100 below the library maximum.
	 */
	public void startAcquisition() {
		if (acquisitionStarted) return;
		int ret=libStartAcquisition();
		acquisitionStarted=(ret==0);
		if (!acquisitionStarted) {
			logError("Failed to start image acquisition: ");
		}
		if (acquisitionStarted) {
			setValue(getMaxValue(IFireCam.Control.FPS),IFireCam.Control.FPS);
		}
	}

	/**
	 * The flag is cleared before the native stop, so a repeated call or the call from closeCam
	 * does not stop the camera twice.
	 */
	public void stopAcquisition() {
		if (acquisitionStarted) {
			acquisitionStarted=false;
			libStopAcquisition();
		}
	}

	public boolean supports16Bit() {
		return libSupports16bit();
	}

	public boolean supportsFixedFPS() {
		return false;
	}

	public boolean supportsAnyFPS() {
		return false;
	}
	
	@Override
	public boolean supportsTimebase() {
		return false;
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

	/**
	 * The cast truncates toward zero, e.g. 0.0015 ms times 1000 is 1.5, which becomes 1.
	 */
	public int getShutterValue(float ms) {
		return (int)(ms*SHUTTER_FACTOR);
	}

	@Override
	public float getShutterInMs(int v) {
		return ((float)v/SHUTTER_FACTOR);
	}

	public String getShutterMsString() {
		return CamHelper.getMsString(getShutterInMs(getShutter()));
	}

	@Override
	public float getShutterInMsMin(Timebase timebase) {
		return 0;
	}

	@Override
	public float getShutterInMsMax(Timebase timebase) {
		return 0;
	}
	
	@Override
	public int getShutterMax() {
		return libGetMax(SHUTTER);
	}
	
	@Override
	public int getShutterMin() {
		return libGetMin(SHUTTER);
	}

	@Override
	protected void initTimebases(List<Timebase> timebases) {
	}

	public boolean supportsAutoExposure() {
		return libIsAutoSupported(SHUTTER);
	}

	public void enableAutoExposure(boolean b) {
		libSetAuto(SHUTTER, b);
	}

	public boolean isAutoExposureEnabled() {
		return libIsAutoEnabled(SHUTTER);
	}
	
	public int[] getAvailableFPS() {
		return EMPTY_FPS_VALUS;
	}

	/**
	 * The raw short from the native call is passed on without scaling.
	 */
	@Override
	public void readTemperature() {
		setCcdTemp(libGetTemp());
	}

	@Override
	public boolean supportsTemperature() {
		return true;
	}
	
	/**
	 * The inherited binning flag is updated before the native call is made.
	 */
	public void enableBinning(boolean b) {
		super.setBinning(b);
		libEnableBinning(b);
	}
	
	public boolean supportsBinning() {
		return true;
	}

	/**
	 * The native value is divided by 100, e.g. 520 gives 5.2, and a reading of 0 is returned as 0.
	 */
	public double getPixelSize() {
		double val=(double)libGetPixelSize();
		if (val!=0) {
			val/=100;
		}
		return val;
	}

	public boolean supportsPacketSize() {
		return false;
	}

	public boolean isColorCam() {
		return libIsColorCam();
	}

	/**
	 * Every camera that reports colour is treated as delivering raw Bayer data.
	 */
	public boolean isRawBayer() {
		return isColorCam();
	}
	
	@Override
	protected List<IFireCam.Control> initAdditionalControls() {
		List<IFireCam.Control> res=new ArrayList<IFireCam.Control>();
		res.add(Control.Gamma);
		if (isAvailable(Framerate)) {
			libSetAuto(Framerate, false);
			res.add(Control.FPS);
		}
		if (isAvailable(BLACK)) {
			libSetAuto(BLACK, false);
			res.add(Control.BlackLevel);
		}
		if (isAvailable(W_RED)) {
			libSetAuto(W_RED, false);
			res.add(Control.WRed);
		}
		if (isAvailable(W_BLUE)) {
			libSetAuto(W_BLUE, false);
			res.add(Control.WBlue);
		}
		if (isAvailable(ROLLING)) {
			res.add(Control.Rolling);
		}
		if (isAvailable(Hpc)) {
			res.add(Control.HPC);
		}
		if (isAvailable(Raw)) {
			res.add(Control.RAW);
		}
		return res;
	}
	
	/**
	 * Every unmapped control gives -1, which getMaxValue, getMinValue and getValue answer with 0
	 * and setValue ignores.
	 */
	private int getControl(IFireCam.Control control) {
		switch (control) {
		case BlackLevel:
			return BLACK;
		case Gain:
			return GAIN;
		case Shutter:
			return SHUTTER;
		case Gamma:
			return GAMMA;
		case WBlue:
			return W_BLUE;
		case WRed:
			return W_RED;
		case FPS:
			return Framerate;
		case Rolling:
			return ROLLING;
		case PixelClock:
			return PixelClock;
		case HPC:
			return Hpc;
		case RAW:
			return Raw;
		default:
			return -1;
		}
	}

	@Override
	public int getMaxValue(IFireCam.Control control) {
		int ctrl=getControl(control);
		if (ctrl<0) return 0;
		
		int res=libGetMax(ctrl);

		if (ctrl==Framerate) {
			res-=100; // framerate maximum is kept 100 below the library maximum
		}
		
		return res;
	}

	@Override
	public int getMinValue(IFireCam.Control control) {
		int ctrl=getControl(control);
		if (ctrl<0) return 0;
		
		return libGetMin(ctrl);
	}

	@Override
	public int getValue(IFireCam.Control control) {
		int ctrl=getControl(control);
		if (ctrl<0) return 0;

		int res=libGetValue(ctrl);

		if (ctrl==Framerate) {
			res=Math.min(res, getMaxValue(control)); // clamp to the reduced framerate maximum
		}
		
		return res;
	}

	@Override
	public void setValue(int val, IFireCam.Control control) {
		int ctrl=getControl(control);
		if (ctrl<0) return;
		
		if (ctrl==GAIN) {
			setGain(val);
		} else 
		if (ctrl==GAMMA) {
			setGamma(val);
		} else {
			libSetValue(ctrl, val);
		}
	}

	@Override
	public boolean isUEye() {
		return true;
	}

	@Override
	public boolean isOnOffSupported(IFireCam.Control control) {
		if (control==Control.Gamma) return true; // switching gamma off is emulated in setEnabled
		if (control==Control.Rolling) return true;
		return libIsOnOffSupported(getControl(control));
	} 
	
	@Override
	public void setEnabled(IFireCam.Control control, boolean b) {
		if (control==Control.Rolling) {
			libSetShutterMode(b?SHUTTER_ROLLING:SHUTTER_GLOBAL_ALTERNATE_TIMING);
		} else
		if (control==Control.Gamma) {
			// uses an alternate solution for disabling gamma
			gammaEnabled=b;
			libSetValue(GAMMA,b?oldGamma:100);
		} else {
			libSetEnabled(getControl(control), b);
		}
	}

	@Override
	public boolean isEnabled(IFireCam.Control control) {
		if (control==Control.Rolling) {
			if (libGetShutterMode()==SHUTTER_ROLLING) return true;
			return false;
		} else
		if (control==Control.Gamma) {
			return gammaEnabled;
		} else {
			return libIsEnabled(getControl(control));
		}
	}

	public int getLostFrames() {
		return libGetLostFrames();
	}

	/**
	 * The frame rate and packet size accessors below are fixed values or empty; frame rate is
	 * handled through Control.FPS instead.
	 */
	public int getFPS() {
		return 0;
	}

	public int getPacketSize() {
		return 0;
	}

	public boolean isFPSEnabled() {
		return false;
	}

	public void setFPS(int fps) {
	}

	public void setPacketSize(int packetSize) {
	}

	public void showSettingsDialog() {
	}

	@Override
	protected String getErrorDesc() {
		return libGetErrorDesc();
	}

	public CamInterface getInterface() {
		return CamInterface.IDS;
	}

	@Override
	public boolean syncShutterOnFPSChange() {
		return true;
	}

	@Override
	public boolean isInExtendedGain() {
		if (getGain()>100) {
			return true;
		}
		return false;
	}

	@Override
	public int getShutterStepSize() {
		return 10;
	}
}
