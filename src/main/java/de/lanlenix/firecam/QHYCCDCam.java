/*
 * Adapts a QHY camera, driven through JNI native methods in a library loaded by the static
 * initializer, to the application's camera interface. Controls are small integer ids passed
 * straight to the native get, set, range and availability calls, and getControl maps the
 * application's Control values onto them. Shutter values are raw native units, SHUTTER_FACTOR of
 * them per millisecond, with per-timebase limits defined here. The expected order is init, which
 * opens the camera, turns off auto exposure and gain, sets 8-bit mode and applies the clip, then
 * startAcquisition, repeated acquireImage calls, stopAcquisition and closeCam. The
 * acquisitionStarted flag keeps start and stop from reaching the native library twice.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class QHYCCDCam extends AbstractFireCam implements IFireCam {

    // controls
	private static final int GAIN = 0;
	/**
	 * Each id is passed unchanged as the control argument of the native calls; getControl turns a
	 * Control into one of these ids or -1, and -1 sends the call to the superclass.
	 */
	private static final int SHUTTER = 1;
	private static final int GAMMA = 2;
	private static final int BRIGHTNESS = 3;
	private static final int CONTRAST = 4;
	private static final int TARGETTEMP = 5;
	private static final int W_RED = 6;
	private static final int W_GREEN = 7;
	private static final int W_BLUE = 8;
	private static final int HIGH_SPEED = 9;
	private static final int LOW_NOISE = 10;
	private static final int TEMPERATURE = 11;
	private static final int USB_TRAFFIC = 12;
	private static final int CAM_16BIT = 13;
	private static final int CAM_BIN4 = 14;
	private static final int OFFSET = 15;
	private static final int DDR = 16;
	
    private static final String libraryName = "QHYCCDCam";
    /**
     * Holds the result of SystemInfo.loadLib; a failed load is not thrown here, and checkLink
     * reports it instead.
     */
    private static boolean libraryLoaded = false;

    private native String libCamNames();
    private native int libNumberCams();
    private native int libCheckLink();
    private native int libInitCam(int id);
    private native int libSetVideoMode(int videoMode);
    private native int libEnableBinning(boolean enable);
    private native int libStartAcquisition();
    private native void libStopAcquisition();
    private native int libCloseCam();
    
    /**
     * The native call fills whichever pixel array it uses; mono16 selects 16-bit data and longExp
     * marks the long-exposure timebase.
     */
    private native int libAcquireSingleFrame(int[] rgbPixels, byte[] grayPixels, boolean mono16, boolean longExp);
    
    private native int libSetClip(int x, int y, int w, int h);
    private native int libGetHeight();
    private native int libGetWidth();
    private native int libGetMaxHeight();
    private native int libGetMaxWidth();
    private native int libOffsetHStep();
    private native int libOffsetVStep();
    private native int libImageHStep();
    private native int libImageVStep();

    private native int libGetValue(int control);
    private native int libGetMin(int control);
    private native int libGetMax(int control);
    private native int libSetValue(int control, int value);
    private native boolean libIsAvailable(int control);
    private native boolean libIsAutoSupported(int control);
    private native boolean libIsOnOffSupported(int control);
    private native boolean libIsAutoEnabled(int control);
    private native boolean libIsEnabled(int control);
    private native boolean libSetAuto(int control, boolean enable);
    private native boolean libSetEnabled(int control, boolean enable);
    
    private native String libGetCameraModel();
    private native String libGetCameraVendor();
    private native String libGetCameraUniqueID();
    private native String libGetCameraFirmwareVersion();
    private native String libGetErrorDesc();
    
    private native boolean libIsColorCam();
    private native int libBayerPattern();
    private native int libGetPacketSize();
    private native int libGetLostFrames();
    private native boolean libSupportsGuiding();
    private native void libPulseGuide(int direction, int duration);
    private native float libGetPixelSize();
    private native boolean libSupportsFW();
    private native void libMoveFW(int pos);
    private native int libGetFWPos();
    
    /**
     * Raw shutter units per millisecond, so a raw 5000 is 5 ms and 2.5 ms becomes 2500.
     */
    private static final float SHUTTER_FACTOR = 1000;

    static {
        // On Windows the vendor DLL is loaded by absolute path from the working directory before
        // the wrapper; if the file is missing, System.load throws UnsatisfiedLinkError and the
        // class fails to initialise.
        if (SystemInfo.IS_OS_WINDOWS) {
        	File dllFile = new File("qhyccd.dll");
        	System.load(dllFile.getAbsolutePath());
        }
        QHYCCDCam.libraryLoaded = SystemInfo.loadLib(QHYCCDCam.libraryName);
    }
    
    /**
     * Builds one multi-line string and logs it once; every value is read from the native library,
     * so the camera must already be initialised.
     */
    public void logValues(int no) {
    	String log = "------------------------------------------------------------------------------------------------------";
    	log += "Logging QHYCam values - Run #" + no;
    	log += "\r\n" + "Camera model: " + getCameraModel();
    	log += "\r\n" + "Camera vendor: " + libGetCameraVendor();
    	log += "\r\n" + "Camera serial: " + libGetCameraUniqueID();
    	log += "\r\n" + "Camera firmware: " + libGetCameraFirmwareVersion();
    	log += "\r\n" + "Color: " + isColorCam();
    	log += "\r\n" + "Logging QHYCam Exposure values:";
    	log += "\r\n" + "Max width/height: " + libGetMaxWidth() + "/" + libGetMaxHeight(); 
    	log += "\r\n" + "Exposure -> min: " + getShutterMin() + " current: " + getShutter() + " max: " + getShutterMax();
    	log += "\r\n";
    	log += "\r\nLogging QHYCam Gain values:";
    	log += "\r\n" + "Gain -> min: " + getGainMin() + " current: " + getGain() + " max: " + getGainMax();
    	log += "\r\n";
    	log += "\r\nLogging QHYCam additional controls:";
    	for (Control control : getAdditionalControls()) {
    		log += "\r\n" + control.getShortName(this) + " -> min: " + getMinValue(control) + " current: " + getValue(control) + " max: " + getMaxValue(control);
    	}    	
    	LOG.log(Level.INFO, log);
    }

    public int checkLink() throws FireCamException {
    	// The short-circuit skips libCheckLink when the library did not load, since calling an
    	// unbound native method would throw UnsatisfiedLinkError.
    	if (!libraryLoaded || libCheckLink() != 0) {
    		throw new FireCamException("QHYCam not available"); 
    	}
        return 0;
    }

    @Override
    public void init() throws FireCamException {
    	// The superclass picks the index from the native name list and camera count.
    	initCam(getCameraIndex(libCamNames(), libNumberCams()));
    	// Auto shutter and auto gain are switched off so the manual values from setShutter and
    	// setGain apply.
    	libSetAuto(SHUTTER, false);
    	libSetAuto(GAIN, false);
    	// defaulting to 8 bit
    	setMode(MONO_8);
    	logValues(1);
    }
    
    /**
     * Returns only 0; any other native result is logged with the native error text and turned into
     * an exception.
     */
    private int initCam(int cameraIndex) throws FireCamException {
    	LOG.log(Level.INFO, "Initialising camera...");
    	int res = libInitCam(cameraIndex);
        if (res != 0) { // 0 means success
            this.logError("QHYCam->initCam: ");
            throw new FireCamException("QHYCam not available");
        }
        return res;
    }

    private int captureImage(int[] rgbPixels, byte[] grayPixels) {
    	// The 16-bit flag comes from system settings, and the long-exposure flag is true only
    	// under the LONG_EXPOSURE timebase.
    	int res = this.libAcquireSingleFrame(rgbPixels, grayPixels, getSystemSettings().isMono16(), timebase==Timebase.LONG_EXPOSURE);
        if (res != 0) {
        	logError("Image capture failed: ");
        }
    	return res;
    }

    @Override
    public int acquireImage(int[] rgbPixels, byte[] grayPixels) throws FireCamException {
    	// The native result code goes through the superclass's finishImageCapture, which decides
    	// what is returned; a capture failure is only logged here, not thrown.
    	prepareImageCapture();
    	int res = captureImage(rgbPixels, grayPixels);
    	return this.finishImageCapture(res);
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
    public void enableGamma(boolean enable) {
    	this.libSetEnabled(GAMMA, enable);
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
    
    private boolean isAvailable(int control) {
    	return libIsAvailable(control);
    }

	@Override
	public Rectangle getROI() throws FireCamException {
		// Position comes from the x and y fields kept by the superclass, while size is read live
		// from the native library.
		return new Rectangle(x, y, getWidth(), getHeight());
	}

	@Override
	public String getName() {
		// The model name is read once and cached in name for later calls.
		if (name == null) {
			name = this.getCameraModel();
		}
		return name;
	}

	@Override
	public int getShutter() {
		return libGetValue(SHUTTER);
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
	 * Upper shutter limit per timebase in raw units; for example, T2 allows up to 10000, which is
	 * 10 ms, and LONG_EXPOSURE uses the native maximum. Any other timebase gives 0.
	 */
	public int getShutterMax(Timebase timebase) {
		switch (timebase) {
		case T1 : return 5000;
		case T2 : return 10000;
		case T3 : return 100000;
		case T4 : return 1000000;
		case LONG_EXPOSURE : return libGetMax(SHUTTER); 
		}
		return 0;
	}

	/**
	 * Lower limits overlap the ranges above: T2 and T3 both start at 1000 (1 ms), T4 at 100000
	 * (100 ms) and LONG_EXPOSURE at 1000000 (1000 ms), while T1 uses the native minimum.
	 */
	public int getShutterMin(Timebase timebase) {
		switch (timebase) {
		case T1 : return libGetMin(SHUTTER);
		case T2 : return 1000;
		case T3 : return 1000;
		case T4 : return 100000;
		case LONG_EXPOSURE : return 1000000; 
		}
		return 0;
	}
	
	/**
	 * getValidROI adjusts the rectangle first; the superclass ROI is updated only after the native
	 * clip succeeds, and on failure the native error text becomes the exception message.
	 */
	private void setClip(Rectangle roi) throws FireCamException {
		roi = getValidROI(roi);
		int res = this.libSetClip(roi.x, roi.y, roi.width, roi.height);
		if (res != 0) {
			this.logError("Failed to set ROI (" + roi.x + "," + roi.y + "," + roi.width + "," + roi.height + ")");
			throw new FireCamException(this.libGetErrorDesc());
		}
		super.updateROI(roi);
		LOG.log(Level.INFO, "ROI set to (" + roi.x + "," + roi.y + "," + roi.width + "," + roi.height + ", packsize=" + this.libGetPacketSize() + ")");
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
	}

	@Override
	public void setMode(final int cameraMode) throws FireCamException {
		int res = libSetVideoMode(cameraMode);
		if (res != 0) {
			// Any mode other than MONO_8 is written to the log as MONO_16.
			this.logError("Unable to set video mode " + (cameraMode==MONO_8 ? "MONO_8" : "MONO_16"));
			throw new FireCamException("Unable to set video mode");
		}
		super.setMode(cameraMode);
		LOG.log(Level.INFO, "Video mode set to " + (cameraMode==MONO_8 ? "MONO_8" : "MONO_16"));
		// have to set mode first and then clip
		setClip(getROI());
	}

	@Override
	public void setROI(Rectangle roi) throws FireCamException {
		setClip(roi);
	}

	@Override
	public void moveROI(Rectangle roi) throws FireCamException {
		// Acquisition is stopped around the clip change and restarted afterwards; if setClip
		// throws, acquisition stays stopped. setROI changes the clip without this stop and
		// restart.
		stopAcquisition();
		setClip(roi);
		startAcquisition();
	}

	@Override
	public void setShutter(int value) {
		libSetValue(SHUTTER, value);
	}

	@Override
	protected Timebase getInitialTimebase() {
		return Timebase.T1;
	}
	
	@Override
	public void setTimebase(Timebase timebase) {
		setTimebasePrim(timebase);
	}
	
	@Override
	public void startAcquisition() {
		// A second call while running does nothing; the flag becomes true only when the native
		// start returns 0.
		if (this.acquisitionStarted == true) {
			return;
		}
		acquisitionStarted = libStartAcquisition() == 0;
		if (!acquisitionStarted) {
			logError("Failed to start image acquisition: ");
		}
	}

	@Override
	public void stopAcquisition() {
		if (acquisitionStarted) {
			// The flag is cleared before the native stop, so a later start always calls the native
			// start again.
			acquisitionStarted = false;
			libStopAcquisition();
		}
	}

	@Override
	public boolean supports16Bit() {
		return libIsAvailable(CAM_16BIT);
	}

	@Override
	public boolean supportsBinning() {
		// A colour camera reports binning support only while debayering is off; mono cameras
		// always report it.
		if (isColorCam()) {
			return !getSystemSettings().isDebayer();
		}
		return true;
	}
	
	@Override
	public boolean supportsFixedFPS() {
		return false;
	}

	@Override
	public boolean supportsGamma() {
		return isAvailable(GAMMA);
	}

	@Override
	public boolean supportsTimebase() {
		return true;
	}

	@Override
	public void closeCam() throws FireCamException {
		// Acquisition is stopped before the camera is closed; the native close result is ignored.
		this.stopAcquisition();
		libCloseCam();
	}

	@Override
	public boolean suportsSettingsDialog() {
		return false;
	}
	
	public String getCameraModel() {
		String model = this.libGetCameraModel();
		// Everything from the last hyphen onward is dropped, so "A-B-C" becomes "A-B"; a name
		// without a hyphen is returned unchanged.
		if (model.lastIndexOf("-") != -1) {
			return model.substring(0, model.lastIndexOf("-"));
		}
		return model;
	}

	@Override
	public int getShutterValue(float value) {
		// The cast truncates toward zero, so 0.0004 ms becomes 0 and 2.5 ms becomes 2500.
		return (int) (value * SHUTTER_FACTOR);
	}
	
	@Override
	public float getShutterInMs(int value) {
		return value / SHUTTER_FACTOR;
	}

	@Override
	public String getShutterMsString() {
		return CamHelper.getMsString(getShutterInMs(getShutter()));
	}
	
	@Override
	public float getShutterInMsMin(Timebase timebase) {
		return getShutterMin(timebase) / SHUTTER_FACTOR;
	}

	@Override
	public float getShutterInMsMax(Timebase timebase) {
		return getShutterMax(timebase) / SHUTTER_FACTOR;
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
    public boolean supportsAutoExposure() {
    	return libIsAutoSupported(SHUTTER);
    }

    @Override
    public void enableAutoExposure(boolean enable) {
        libSetAuto(SHUTTER, enable);
    }
    
    @Override
    public boolean isAutoExposureEnabled() {
    	return libIsAutoEnabled(SHUTTER);
    }
    
	@Override
	public int[] getAvailableFPS() {
		return EMPTY_FPS_VALUS;
	}

	@Override
	public boolean supportsTemperature() {
		return this.libIsAvailable(TEMPERATURE);
	}

	@Override
	public void enableBinning(boolean enable) {
		super.setBinning(enable);
		this.libEnableBinning(enable);
	}

	@Override
	public double getPixelSize() {
		return this.libGetPixelSize();
	}

	@Override
	public Debayer.BayerPattern getBayerPattern() {
		// Native pattern codes 1 to 4 map to GB, GR, BG and RG; any other code falls back to the
		// superclass default.
		switch (this.libBayerPattern()) {
		case 1 : return Debayer.BayerPattern.GB;
		case 2 : return Debayer.BayerPattern.GR;
		case 3 : return Debayer.BayerPattern.BG;
		case 4 : return Debayer.BayerPattern.RG;
		}
		return super.getBayerPattern();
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
    	List<Control> controls = new ArrayList<Control>();
		if (isAvailable(GAMMA)) {
			controls.add(Control.Gamma);
		}
		if (isAvailable(BRIGHTNESS)) {
			libSetAuto(BRIGHTNESS, false);
			controls.add(Control.Brightness);
		}
		if (isAvailable(OFFSET)) {
			controls.add(Control.BlackLevel);
		}
		if (isAvailable(CONTRAST)) {
			libSetAuto(CONTRAST, false);
			libSetEnabled(CONTRAST, false);
			controls.add(Control.Contrast);
		}
		if (isAvailable(TARGETTEMP)) {
			controls.add(Control.TargetTemp);
		}
		if (isAvailable(W_RED)) {
			controls.add(Control.WRed);
		}
		if (isAvailable(W_GREEN)) {
			controls.add(Control.WGreen);
		}
		if (isAvailable(W_BLUE)) {
			controls.add(Control.WBlue);
		}
		if (isAvailable(HIGH_SPEED)) {
			controls.add(Control.HighSpeed);
		}
		if (isAvailable(LOW_NOISE)) {
			controls.add(Control.LowNoise);
		}
		if (isAvailable(USB_TRAFFIC)) {
			controls.add(Control.USBTraffic);
		}
		if (isAvailable(DDR)) {
			controls.add(Control.DDR);
		}
		return controls;
    }
    
    private int getControl(Control control) {
    	// Returns -1 for any Control value not listed, which makes the callers below use the
    	// superclass.
    	switch (control) {
    		case Gain : return GAIN;
    		case Shutter : return SHUTTER;
    		case Gamma : return GAMMA;
    		case BlackLevel : return OFFSET;
    		case Brightness : return BRIGHTNESS;
    		case Contrast : return CONTRAST;
    		case WRed : return W_RED;
    		case WBlue : return W_BLUE;
    		case WGreen : return W_GREEN;
    		case Temp : return TEMPERATURE;
    		case HighSpeed : return HIGH_SPEED;
    		case LowNoise : return LOW_NOISE;
    		case USBTraffic : return USB_TRAFFIC;
    		case TargetTemp : return TARGETTEMP;
    		case DDR : return DDR;    		
    	}
    	return -1;
    }

	@Override
	public int getMaxValue(Control control) {
		int c = getControl(control);
		// Gain and shutter go through their own getters, so the shutter range follows the current
		// timebase rather than the native range. Unmapped controls fall to the superclass.
		if (c == GAIN) {
			return getGainMax();
		}
		if (c == SHUTTER) {
			return getShutterMax();
		}
		if (c < 0) {
			return super.getMaxValue(control);
		}
		return libGetMax(c);
	}

	@Override
	public int getMinValue(Control control) {
		int c = getControl(control);
		if (c == GAIN) {
			return getGainMin();
		}
		if (c == SHUTTER) {
			return getShutterMin();
		}
		if (c < 0) {
			return super.getMinValue(control);
		}
		return libGetMin(c);
	}

	@Override
	public int getValue(Control control) {
		// The c < 0 test comes first here, but the result is the same as in the range methods
		// because GAIN is 0 and SHUTTER is 1.
		int c = getControl(control);
		if (c < 0) {
			return super.getValue(control);
		}
		if (c == GAIN) {
			return getGain();
		}
		if (c == SHUTTER) {
			return getShutter();
		}
		return libGetValue(c);
	}

	@Override
	public void setValue(int value, Control control) {
		// Gain and shutter go through setGain and setShutter; other mapped ids are written
		// directly, and the native result is ignored.
		int c = getControl(control);
		if (c < 0) {
			super.setValue(value, control);
			return;
		}
		if (c == GAIN) {
			setGain(value);
			return;
		}
		if (c == SHUTTER) {
			setShutter(value);
			return;
		}
		libSetValue(c, value);
	}

	@Override
	public void setEnabled(Control control, boolean enable) {
		int c = getControl(control);
		// getControl returns -1 as its only negative value, so this test matches the c < 0 checks
		// used elsewhere.
		if (c == -1) {
			super.setEnabled(control, enable);
		}
		else {
			libSetEnabled(c, enable);
		}
	}

	@Override
	public boolean isEnabled(Control control) {
		int c = getControl(control);
		if (c == -1) {
			return super.isEnabled(control);
		}
		return libIsEnabled(c);
	}
	
	public int getLostFrames() {
		return libGetLostFrames();
	}

	@Override
	public int getFPS() {
		return 0;
	}

	@Override
	public boolean isFPSEnabled() {
		return false;
	}

	@Override
	public void setFPS(int fps) {
	}

	@Override
	public void showSettingsDialog() {
	}
	
	@Override
	protected String getErrorDesc() {
		return this.libGetErrorDesc();
	}

	@Override
	public CamInterface getInterface() {
		return CamInterface.QHY;
	}

	@Override
	public short getScale16BitToShort() {
		return 16;
	}
	
	@Override
	public boolean isQHY() {
		return true;
	}

	@Override
	public int getShutterStepSize() {
		// Raw step of 10000 (10 ms) in long exposure, otherwise 10 (0.01 ms).
		return this.isLongExposure() ? 10000 : 10;
	}

	@Override
	public boolean supportsGuiding() {
		return this.libSupportsGuiding();
	}

	@Override
	public void pulseGuide(final IAutoguider.Direction direction, final int duration) {
		Log.logInfo("QHYCam camera guiding to: " + direction.toString() + " with " + duration + " ms");
		// The native pulse runs on a new thread for each call, so this method returns without
		// waiting for the pulse to finish.
		new Thread(new Runnable() {
			@Override
			public void run() {
				IAutoguider.Direction dir = direction;
				// North and east are swapped before the call, and other directions pass through
				// unchanged; the native side receives the enum ordinal, so it depends on the
				// declaration order of Direction.
				if (dir == IAutoguider.Direction.NORTH) {
					dir = IAutoguider.Direction.EAST;
				}
				else if (dir == IAutoguider.Direction.EAST) {
					dir = IAutoguider.Direction.NORTH;
				}
				libPulseGuide(dir.ordinal(), duration);
			}			
		}).start();
	}

	@Override
	public void readTemperature() {
		// The raw native temperature value is passed on unchanged.
		setCcdTemp( libGetValue(TEMPERATURE));
	}

	@Override
	public int getMaxLostFramesCount() {
		return 100;
	}

	@Override
	public boolean stopCaptureOnTimebaseChange(Timebase newTimebase) {
		return false;
	}
	
	@Override
	public boolean supportsFW() {
		return libSupportsFW();
	}

	@Override
	public void moveFW(int pos) {
		libMoveFW(pos);
	}

	@Override
	public int getFWPosition() {
		return libGetFWPos();
	}
	
    /**
     * Standalone test run: it opens the camera, clips to the full sensor, captures 20 frames into
     * a byte buffer and prints each result code. System.exit is reached only when no
     * FireCamException is thrown.
     */
    public static void main(String[] args) {
    	QHYCCDCam cam = new QHYCCDCam();
    	try {
			cam.init();
			
	    	Rectangle roi = new Rectangle(cam.getMaxWidth(), cam.getMaxHeight());
	    	
	    	// One byte per pixel matches the MONO_8 mode set by init. The rgbPixels argument is
	    	// passed as null, so only the gray buffer is used.
	    	byte[] data = new byte[roi.width * roi.height];
	    	
	    	cam.setClip(roi);
	    	
	    	cam.setShutter(100);
			cam.setEnabled(Control.HighSpeed, false);
            cam.startAcquisition();

			for (int i=0; i<20; i++) {
				int res = cam.acquireImage(null, data);
				System.out.println(res);
			}
			cam.stopAcquisition();
			cam.closeCam();
			System.exit(0);
		} catch (FireCamException e1) {
			e1.printStackTrace();
		}
    }
 }
