package de.lanlenix.firecam;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class AltairCam extends AbstractFireCam implements IFireCam {

	private static final String libraryName="AltairGPCam";
	private static boolean libraryLoaded=false;

	/**
	 * These ids are passed straight to the native control calls, so they must match the native
	 * numbering. COOLER_ON has no list entry of its own and is switched through
	 * Control.TargetTemp.
	 */
	private static final int GAIN=0;
	private static final int SHUTTER=1;
	private static final int GAMMA=2;
	private static final int W_RED=3;
	private static final int W_BLUE=4;
	private static final int BRIGHTNESS=5;
	private static final int SPEED=6;
	private static final int HARDWAREBIN=8;
	private static final int HIGHSPEED=9;
	private static final int TARGETTEMP=11;
	private static final int COOLER_ON=12;
	
	private int gamma;
	private boolean gammaEnabled=true;
	private boolean autoWB=false;
	private boolean useHardwareBin=false;
	private boolean useCooler=false;
	private boolean useHighspeed=false;
	
	private String usbHost="USB2.0";
	private int shutter;
	
	static {
		// If this library cannot be loaded, UnsatisfiedLinkError leaves the static initialiser and
		// the class cannot be used. The libraryLoaded flag records only the second load, and
		// checkLink depends on it.
		System.loadLibrary("altaircamsdk");
		libraryLoaded = SystemInfo.loadDLL(libraryName);
	}
	
	/**
	 * Returns a comma separated list of cam name(s) as String
	 * @return comma separated list of cam name(s)
	 */
	private native String libCamNames();

	/**
	 * Returns how many cameras are in the comma separated list from libCamNames
	 * @return the number of cameras
	 */
	private native int libNumberCams();

	/**
	 * Checks if the camera is really linked up.
	 * @return 0 if connected
	 */
	private native int libCheckLink();

	/**
	 * Initialize the camera for use
	 * @param index Index of the camera (in case you have two cameras)
	 * @return 0 for success... anything else is an error
	 */
	private native int libInitCam(int index);

	/**
	 * Allows to set the video mode.
	 * @param mode 0=8bit, otherwise 16bit
	 * @return 0 for success
	 */
	private native int libSetVideoMode(int mode);

	/**
	 * Allows to enable/disable binning on the cam
	 * @param doBin true enables binning
	 * @return 0 for success
	 */
	private native int libEnableBinning(boolean doBin);

	/**
	 * Turn on data acquisition
	 * @return 0 for success
	 */
	private native int libStartAcquisition();

	/**
	 * Turn off data acquisition
	 */
	private native void libStopAcquisition();
	
	/**
	 * Reads a single frame into the given buffers
	 * @param pixels
	 * @param pixelsBinary
	 * @param mono16
	 * @param longExp
	 * @return 0 for success
	 */
	private native int libAcquireSingleFrame(int[] pixels, byte[] pixelsBinary, boolean mono16, boolean longExp);
	
	/**
	 * Sets the clip (or ROI) for the camera
	 * @param x 
	 * @param y
	 * @param w
	 * @param h
	 * @return 0 for success... a different number otherwise
	 */
	private native int libSetClip(int x, int y, int w, int h);
	
	/**
	 * Gets the height of the image as known by the system
	 * @return integer height
	 */
	private native int libGetHeight();
	
	/**
	 * Gets the width of the image as known by the system
	 * @return integer width
	 */
	private native int libGetWidth();
	
	/**
	 * returns the maximum height for the camera (used in ROI calculations)
	 * @return
	 */
	private native int libGetMaxHeight();
	
	/**
	 * returns the maximum width for the camera (used in ROI calculations)
	 * @return
	 */
	private native int libGetMaxWidth();

	/**
	 * Returns the temperature of the sensor
	 * @return
	 */
	private native float libGetTemp();

	/**
	 * Gets the current value of a control
	 * @param control
	 * @return int value for that setting
	 */
	private native int libGetValue(int control);

	/**
	 * Gets the minimum setting possible for a control
	 * @param control
	 * @return
	 */
	private native int libGetMin(int control);

	/**
	 * Gets the maximum setting possible for a control
	 * @param control
	 * @return
	 */
	private native int libGetMax(int control);

	/**
	 * Sets a control to a given value (or puts it in "auto" mode)
	 * @param control
	 * @param val
	 * @param automatic
	 * @return 0 for success...
	 */
	private native int libSetValue(int control, int val, boolean automatic);
	
	/**
	 * returns true if a given control setting is available for this camera
	 * @param control
	 * @return
	 */
	private native boolean libIsAvailable(int control);

	/**
	 * Returns the camera model
	 * @return
	 */
	private native String libGetCameraModel();
	
	/**
	 * Returns the camera vendor
	 * @return
	 */
	private native String libGetCameraVendor();

	/**
	 * Returns the unique ID of a camera
	 * @return
	 */
	private native String libGetCameraUniqueID();
	
	/**
	 * Returns the firmware version
	 * @return
	 */
	private native String libGetCameraFirmwareVersion();
	
	/**
	 * If an error occured, this will return a description of the error
	 * @return
	 */
	private native String libGetErrorDesc();

	/**
	 * Returns true if the cam is built like a color cam, false otherwise
	 * @return
	 */
	private native boolean libIsColorCam();

	/**
	 * Returns true if the camera is connected to a USB3 host, false if connected to USB2
	 * @return
	 */
	private native boolean libIsUSB3();

	/**
	 * Returns true if the camera is a USB3 camera, false if it is a USB2 camera.
	 * @return
	 */
	private native boolean libIsUSB3Camera();

	/**
	 * Returns true if a frame is ready
	 * @return
	 */
	private native boolean libIsFrameReady();

	/**
	 * Get the camera off 
	 */
	private native void libCloseCam();

	/**
	 * Returns the pixelsize as reported by the camera
	 * @return
	 */
	private native float libGetPixelSize();

	/**
	 * Returns lost frames count
	 * @return lost frames count
	 */
	private native int libGetLostFrames();

	/**
	 * Here we tell the camera to pulse in a direction
	 * @param direction ordinal of the guiding direction
	 * @param ms amount of ms to pulse
	 */
	private native void libPulseGuide(int direction, int ms);
	
	private native int libBayerPattern();

	public String getCameraModel() {
		return libGetCameraModel();
	}

	@Override
	public String getName() {
		// The model name is fetched once and cached.
		if (name==null)
			name=getCameraModel();
		
		return name;
	}
	
	public CamInterface getInterface() {
		return CamInterface.ALTAIR;
	}

	private void libSetValue(int control, int value) {
		libSetValue(control, value, false);
	}
	
	
	public void enableGamma(boolean enableGamma) {
		this.gammaEnabled=enableGamma;
		// While disabled, 100 is sent instead of the stored gamma. The field is kept, so enabling
		// again restores it. Until setGamma is called that stored value is 0.
		libSetValue(GAMMA, enableGamma ? gamma : 100);
	}
	
	public boolean isGammaEnabled() {
		return gammaEnabled;
	}
	
	public void setGamma(int gamma) {
		this.gamma = gamma;
		libSetValue(GAMMA, gamma);	
	}

	/**
	 * Initialises the camera for capturing
	 * @throws FireCamException
	 */
	private int initCam(int index) throws FireCamException {
		LOG.log(Level.INFO,"Initialising camera...");
		int ret=libInitCam(index);
		// Any non-zero result throws, so this method only ever returns 0.
		if (ret!=0) {
			logError("AltairCam->initCam: ");
			throw new FireCamException("AltairCam not available");
		}
		return ret;
	}
	
	/**
	 * Checks that the library is loaded and the camera is linked up
	 * @throws FireCamException
	 */
	public int checkLink() throws FireCamException {
		if (libraryLoaded) {
			// Returns 0 only if the library loaded and the link check reports 0; otherwise it
			// throws.
			if (libCheckLink()==0)
				return 0;
		}
		
		throw new FireCamException("AltairCam not available");
	}
	
	public void init() throws FireCamException  {
		// Steps run in order: open the camera, force 8-bit mode, set the shortest exposure of the
		// current timebase, switch high speed off, then drop speed to its minimum.
		initCam(this.getCameraIndex(libCamNames(), libNumberCams()));

		libSetVideoMode(0);
		logValues(1);
		setShutter(getShutterMin(getTimebase()));
		
		if (isAvailable(HIGHSPEED))
			setEnabled(Control.HighSpeed,false);
		
		if (isAvailable(SPEED)) {
			libSetValue(SPEED, libGetMin(SPEED));
		}
		try {
			// If detecting USB3 fails, the error is ignored and usbHost keeps its USB2.0 default.
			usbHost=libIsUSB3()?"USB3.0":"USB2.0";
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Logs all AltairCam related values
	 */
	public void logValues(int run) {
		// The whole report is built into one string so it is logged as a single entry. Every value
		// is read from the native side, so the camera must already be open.
		String log="------------------------------------------------------------------------------------------------------";
		log+="Logging AltairCam values - Run #"+run;
		log+="\r\nCamera model: "+getCameraModel();
		log+="\r\nCamera vendor: "+libGetCameraVendor();
		log+="\r\nColor: "+isColorCam();
		
		log+="\r\nLogging AltairCam Exposure values:";
		log+="\r\nMax width/height: "+libGetMaxWidth()+"/"+libGetMaxHeight();
		log+="\r\nExposure -> min: "+getShutterMin()+" current: "+getShutter() + " max: "+getShutterMax();
		
		log+="\r\n";
		log+="\r\nLogging AltairCam Gain values:";
		log+="\r\nGain -> min: "+getGainMin()+" current: "+getGain()+" max: "+getGainMax();
		
		log+="\r\n";
		log+="\r\nLogging AltairCam Gamma  values:";
		log+="\r\nGamma -> min: "+getGammaMin()+" current: "+getGamma()+" max: "+getGammaMax();
		
		log+="\r\n";
		log+="\r\nLogging AltairCam additional controls:";
		List<Control> controls=getAdditionalControls();
		for (Control c: controls) {
			log+="\r\n"+c.toString()+" -> min: "+getMinValue(c)+" current: "+getValue(c)+" max: "+getMaxValue(c);	
		}

		LOG.log(Level.INFO,log);
	}

	private int captureImage(int[] pixels, byte[] pixelsBinary) {
		// The long exposure flag is set only for the LONG_EXPOSURE timebase. The bit depth follows
		// the mono16 setting.
		return libAcquireSingleFrame(pixels, pixelsBinary,getSystemSettings().isMono16(), timebase==Timebase.LONG_EXPOSURE);
	}
	
	public int acquireImage(int[] pixels, byte[] pixelsBinary) throws FireCamException {
		prepareImageCapture();
		return finishImageCapture(captureImage(pixels, pixelsBinary));
	}
	

	public int getHeight() {
		return libGetHeight();
	}

	public int getWidth() {
		return libGetWidth();
	}

	public int getGain() {
		// Control id 0 is GAIN.
		return libGetValue(0);	}

	public int getGainMax() {
		return libGetMax(GAIN);
	}

	public int getGainMin() {
		return libGetMin(GAIN);
	}

	public void setGain(int gain) {
		libSetValue(GAIN, gain);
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
		// Only the size comes from the camera; the rectangle is always placed at 0,0.
		return new Rectangle(getWidth(),getHeight());
	}
	
	@Override
	public boolean supportsTimebase() {
		return true;
	}

	@Override
	public String getShutterMsString() {
		return CamHelper.getMsString(((float)getShutter())/1000f);
	}
	
	@Override
	public int getShutterValue(float ms) {
		// Takes milliseconds and returns shutter units, so 2.5 ms gives 2500. The cast truncates,
		// so 0.0649 ms gives 64.
		return (int)(ms * 1000f);
	}

	@Override
	public float getShutterInMs(int v) {
		return ((float)v)/1000f;
	}	
	
	@Override
	public float getShutterInMsMax(Timebase tb) {
		return getShutterMax(tb)/1000f;
	}
	
	@Override
	public float getShutterInMsMin(Timebase tb) {
		return getShutterMin(tb)/1000f;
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
	 * Shutter values are in microseconds of exposure, one thousandth of a millisecond. T1 spans 64
	 * to 5000 (0.064 to 5 ms). Timebases not listed here get 0.
	 */
	protected int getShutterMin(Timebase tb) {
		switch (tb) {
			case T1:return 64;
			case T2:return 1000;
			case T3:return 1000;
			case T4:return 100000;
			case LONG_EXPOSURE:return 1000000;
		}

		return 0;
	}
	
	private int getShutterMax(Timebase tb) {
		switch (tb) {
			case T1:return 5000;
			case T2:return 10000;
			case T3:return 100000;
			case T4:return 1000000;
			// 600000000 microseconds is 600 s; the long exposure range starts at 1 s.
			case LONG_EXPOSURE:return 600000000;
		}

		return 0;
	}
	
	@Override
	protected void initTimebases(List<Timebase> timebases) {
		timebases.add(Timebase.T1);
		timebases.add(Timebase.T2);
		timebases.add(Timebase.T3);
		timebases.add(Timebase.T4);
		timebases.add(Timebase.LONG_EXPOSURE);
		
		// Icons are set on the shared enum constants, so every user of Timebase sees them.
		// LONG_EXPOSURE keeps its existing icon.
		Timebase.T1.icon=Images.SUN_HALPHA_BIG;
		Timebase.T2.icon=Images.MOON_BIG;
		Timebase.T3.icon=Images.JUPITER_BIG;
		Timebase.T4.icon=Images.SATURN_BIG;
	}
	
	public void setTimebase(Timebase tb) {
		setTimebasePrim(tb);
	}
	
	@Override
	public boolean supportsAutoExposure() {
		return true;
	}
	
	@Override
	public void enableAutoExposure(boolean enable) { 
	}
	@Override
	public boolean isAutoExposureEnabled() { 
		return autoExp;
	}

	@Override
	public int[] getAvailableFPS() {
		return EMPTY_FPS_VALUS;
	}

	public void readTemperature() {
		// The temperature is read only while acquiring; otherwise the last stored value stays.
		if (acquisitionStarted) {
			setCcdTemp(libGetTemp());
		}
	}

	@Override
	public void enableBinning(boolean enableBinning) {
		// The base binning state is updated before the camera is told.
		super.setBinning(enableBinning);
		libEnableBinning(enableBinning);
	}

	@Override
	public double getPixelSize() {
		return libGetPixelSize();
	}

	public boolean isColorCam() {
		return libIsColorCam();
	}
	
	@Override
	public boolean isRawBayer() {
		return isColorCam();
	}

	protected List<Control> initAdditionalControls() {
		List<Control> controls=new ArrayList<Control>();
	
		if (isAvailable(GAMMA))
			controls.add(Control.Gamma);
		
		// supportsAutoExposure always returns true, so AutoExposure is always listed. White
		// balance is listed only for colour cameras.
		if (supportsAutoExposure())
			controls.add(Control.AutoExposure);
		
		if (isAvailable(BRIGHTNESS))
			controls.add(Control.Brightness);
		
		if (isColorCam() && isAvailable(W_RED))
			controls.add(Control.WRed);
		
		if (isColorCam() && isAvailable(W_BLUE))
			controls.add(Control.WBlue);
		
		if (isAvailable(HARDWAREBIN))
			controls.add(Control.HardwareBin);
		
		if (isAvailable(HIGHSPEED))
			controls.add(Control.HighSpeed);
		
		if (isAvailable(SPEED))
			controls.add(Control.Speed);
		
		if (isAvailable(TARGETTEMP))
			controls.add(Control.TargetTemp);
		
		return controls;
	}

	@Override
	protected boolean usePseudoFPS() {
		return false;
	}
	
	private int getControl(Control control) {
		switch (control) {
			case Gain:return GAIN;
			case Shutter:return SHUTTER;
			case Gamma:return GAMMA;
			case Brightness:return BRIGHTNESS;
			case WRed:return W_RED;
			case WBlue:return W_BLUE;
			case HighSpeed:return HIGHSPEED;
			case Speed:return SPEED;
			case HardwareBin:return HARDWAREBIN;
			case TargetTemp:return TARGETTEMP;
			case Cooler:return COOLER_ON;
		}
		
		// Controls without a native id return -1, and the get and set methods hand those to the
		// superclass.
		return -1;
	}
	
	@Override
	public int getMaxValue(Control control) {
		int c=getControl(control);
		// Gain and shutter go through their own methods, so shutter limits come from the timebase
		// table, not from the camera.
		if (c==GAIN)
			return getGainMax();
		if (c==SHUTTER)
			return getShutterMax();
		if (c==TARGETTEMP)
			return convertTemperature(libGetMax(c));
		
		return c<0 ? super.getMaxValue(control) : libGetMax(c);
	}
	
	@Override
	public int getMinValue(Control control) {
		int c=getControl(control);
		if (c==GAIN)
			return getGainMin();
		if (c==SHUTTER)
			return getShutterMin();
		if (c==TARGETTEMP)
			return convertTemperature(libGetMin(c));
		
		return c<0 ? super.getMinValue(control) : libGetMin(c);
	}
	
	@Override
	public int getValue(Control control) {
		int c=getControl(control);;
		if (c<0)
			return super.getValue(control);
		if (c==GAIN) 
			return getGain();
		if (c==SHUTTER) 
			return getShutter();
		if (c==TARGETTEMP) 
			return convertTemperature(libGetValue(c));
		
		return libGetValue(c);
	}
	
	@Override
	public void setValue(int value, Control control) {
		int c=getControl(control);;
		if (c<0) {
			super.setValue(value,control);
			return;
		}
		if (c==GAIN) {
			setGain(value);
			return;
		}
		if (c==SHUTTER) {
			setShutter(value);
			return;
		}
		if (c==GAMMA) {
			setGamma(value);
			return;
		}
		if (c==TARGETTEMP && !SystemSettings.getCurrent().tempInCelsius) {
			// Fahrenheit input is converted to Celsius with integer division, which truncates
			// toward zero: 50 becomes 10, 33 becomes 0, and 0 becomes -17.
			int celsius = ((value-32) * 5) / 9;
			libSetValue(c, celsius);
		}
		else
			libSetValue(c, value);
	}
	
	private int convertTemperature(int v) {
		// The camera reports Celsius. Converting to Fahrenheit also truncates: 10 becomes 50 and
		// -18 becomes 0. A round trip can drift, since 33 °F is sent as 0 °C and read back as 32
		// °F.
		return SystemSettings.getCurrent().tempInCelsius ? v : (v * 9)/5 + 32;
	}

	@Override
	public void setEnabled(Control control, boolean enable) {
		if (control==Control.Gamma)
			enableGamma(enable);
		else if (control==Control.Shutter) {
			autoExp=enable;
			// Passes the current shutter value with the automatic flag, so switching auto off
			// keeps the last exposure.
			libSetValue(SHUTTER, getShutter(), enable);
		}
		else if (control==Control.AutoWB) {
			autoWB=enable;
			// The current balance values go along with the automatic flag so they survive when
			// auto white balance is switched off.
			libSetValue(W_BLUE, getValue(Control.WBlue), enable);
			libSetValue(W_RED, getValue(Control.WRed), enable);
		}
		else if (control==Control.AutoExposure) {
			autoExp=enable;
			libSetValue(SHUTTER, getShutter(), enable);
		}
		else if (control==Control.HighSpeed) {
			useHighspeed=enable;
			libSetValue(HIGHSPEED, useHighspeed ? 1 : 0, false);
		}
		else if (control==Control.HardwareBin) {
			useHardwareBin=enable;
			libSetValue(HARDWAREBIN, useHardwareBin ? 1 : 0, false);
		}
		else if (control==Control.TargetTemp) {
			// Enabling TargetTemp switches the cooler control, not the target temperature value.
			useCooler=enable;
			libSetValue(COOLER_ON, useCooler ? 1 : 0, false);
		}
		else 
			super.setEnabled(control, enable);
	}	
	
	@Override
	public boolean isEnabled(Control control) { 
		if (control==Control.Gamma) 
			return gammaEnabled;
		
		if (control==Control.AutoWB) 
			return autoWB;
		
		if (control==Control.AutoExposure) 
			return autoExp;
		
		if (control==Control.HardwareBin)
			return useHardwareBin;
		
		if (control==Control.HighSpeed)
			return useHighspeed;
		
		if (control==Control.TargetTemp)
			return useCooler;

		return super.isEnabled(control);

	}

	public int getLostFrames() {
		return libGetLostFrames();
	}

	public void showSettingsDialog() {
		// Nothing to do here
	}
	@Override
	protected String getErrorDesc() {
		return libGetErrorDesc();
	}	
	
	@Override
	public short getScale16BitToShort() { 
		return 1;
	}

	@Override
	public int getShutterStepSize() {
		// Steps use the same microsecond units: T1 moves in 0.05 ms steps, LONG_EXPOSURE in 0.1 s
		// steps.
		switch (getTimebase()) {
			case T1:return 50;
			case T2:return 100;
			case T3:return 500;
			case T4:return 1000;
			case LONG_EXPOSURE:return 100000;
		}
		return 100;
	}
	
	public void startAcquisition() {
		if (acquisitionStarted)
			return;
		
		// The flag is set only when the native start returns 0, so a failed start can be retried.
		acquisitionStarted=libStartAcquisition()==0;
		if (!acquisitionStarted)
			logError("Failed to start image acquisition: ");
	}
	public void stopAcquisition() {
		if (acquisitionStarted) {
			// The flag is cleared before the native stop, so a second call does nothing.
			acquisitionStarted=false;
			libStopAcquisition();
		}
	}
	
	@Override
	public boolean supports16Bit() {
		// 16-bit is offered only when debayering is off.
		return !getSystemSettings().isDebayer();
	}

	public boolean supportsBinning() {
		return false;
	}
	
	@Override
	public boolean supportsFixedFPS() {
		return false;
	}
	
	public void closeCam() throws FireCamException {
		// The cooler is switched off before acquisition stops and the camera closes, and only on
		// cameras that offer a target temperature.
		if (isAvailable(TARGETTEMP))
			setEnabled(Control.TargetTemp, false);

		stopAcquisition();
		libCloseCam();
	}

	@Override
	public void moveROI(Rectangle roi) throws FireCamException {
		// Acquisition is stopped while the clip changes. If setting the clip fails, the exception
		// is thrown and acquisition stays stopped.
		stopAcquisition();
		if (libSetClip(roi.x,roi.y,roi.width,roi.height)!=0) {
			logError("Failed to move ROI ("+roi.x+","+roi.y+","+roi.width+","+ roi.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}
		
		super.updateROI(roi);
		LOG.log(Level.INFO,"ROI moved to ("+roi.x+","+roi.y+","+roi.width+","+ roi.height + ")");
		startAcquisition();
	}
	
	/**
	 * Unlike moveROI, this corrects the rectangle with getValidROI and leaves acquisition running.
	 */
	public void setROI(Rectangle roi) throws FireCamException {
		Rectangle corected=getValidROI(roi);
		if (libSetClip(corected.x,corected.y,corected.width,corected.height)!=0) {
			logError("Failed to set ROI ("+corected.x+","+corected.y+","+corected.width+","+ corected.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}

		super.updateROI(corected);
		LOG.log(Level.INFO,"ROI set to ("+corected.x+","+corected.y+","+corected.width+","+ corected.height + ")");
	}
	
	@Override
	public void prepareAcquisition() throws FireCamException {
	}
	
	@Override
	public void setMode(int mode) throws FireCamException {
		// Base mode state changes only after the camera accepts the mode. Mode 0 is 8-bit; any
		// other value is 16-bit.
		if (libSetVideoMode(mode)!=0) {
			logError("Unable to set video mode "+(mode==MONO_8 ? "MONO_8" : "MONO_16"));
			throw new FireCamException("Unable to set video mode");
		}
		super.setMode(mode);
		LOG.log(Level.INFO,"Video mode set to "+(mode==MONO_8 ? "MONO_8" : "MONO_16"));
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
	public void setShutter(int shutterDuration) {
		this.shutter=shutterDuration;
		// Passes the current autoExp flag, so setting a shutter value does not switch auto
		// exposure off. getShutter reads the camera, not this field.
		libSetValue(SHUTTER, shutterDuration, autoExp);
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
	public void pulseGuide(final IAutoguider.Direction direction, final int timeMS) {
		Log.logInfo("AltairCam guiding to: "+direction.toString()+" with "+timeMS+" ms");
		// Each pulse runs on its own thread so the caller does not block for timeMS. Calls are not
		// ordered against each other.
		Thread T=new Thread(new Runnable() {
			public void run() {
				libPulseGuide(direction.ordinal(),timeMS);
			}
		});
		T.start();
	}
	
	@Override
	public boolean supportsTemperature() {
		return true;
	}
	
	@Override
	public int getMaxLostFramesCount() {
		return 10000000;
	}
	
	@Override
	public String getDetailedName(String temp) {
		// With no temperature, the "T=" part is left out.
		if (StringUtil.isEmpty(temp))
			return String.format("%s (%s)", getName(),usbHost);
		else
			return String.format("%s (T=%s) %s", getName(), temp,usbHost);
	}
	
	@Override
	public Debayer.BayerPattern getBayerPattern() {
		int bayer = libBayerPattern();
		switch (bayer) {
			// Other native codes fall back to the superclass pattern.
			case 0:return Debayer.BayerPattern.GB;
			case 1:return Debayer.BayerPattern.RG;
			case 2:return Debayer.BayerPattern.BG;
			case 3:return Debayer.BayerPattern.GR;
			default: return super.getBayerPattern();
		}
	}
	@Override
	public void resetColorValues() {
		// This goes through setValue, so both balance controls are sent 0 directly.
		setValue(0,Control.WRed);
		setValue(0,Control.WBlue);
	}

	@Override
	public boolean supportsColorBinning() {
		return true;
	}
}
