/*
 * Connects a camera reached through a JNI library to the IFireCam interface, converting between
 * the generic Control enum and the library's integer property numbers. The static initializer
 * loads the library once; checkLink and then init must succeed before frames can be grabbed. init
 * opens the camera, selects 8-bit mode (which builds the gamma table) and sets the shutter to the
 * current timebase's minimum. acquireImage wraps one native frame grab in the inherited
 * prepare/finish hooks and then remaps every pixel in place through the shared gamma lookup table,
 * on the thread pool when multicore support is on.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.SystemInfo;
import de.lanlenix.firecapture.util.ThreadPool;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class PlayerOneCam extends AbstractFireCam implements IFireCam {
	private static final String libraryName = "PlayerOneCam";

	/**
	 * Set by the static initializer; checkLink throws while this is false, so libCheckLink is
	 * never reached without a loaded library.
	 */
	private static boolean libraryLoaded = false;

	/**
	 * Property numbers passed unchanged to the native get/set/min/max/availability calls;
	 * getControl maps Control values onto them.
	 */
	private final static int GAIN = 0;
	private final static int SHUTTER = 1;
	private final static int W_RED = 2;
	private final static int W_GREEN = 3;
	private final static int W_BLUE = 4;
	private final static int BRIGHTNESS = 5;
	private final static int HARDWAREBIN = 6;
	private final static int COOLERPOWERPERC = 7;
	private final static int TARGETTEMP = 8;
	private final static int COOLER_ON = 9;
	private final static int ANTI_DEW= 10;
	private final static int USB_TRAFFIC= 11;

	private final static int Guide_North = 0;
	private final static int Guide_South = 1;
	private final static int Guide_West = 2;
	private final static int Guide_East = 3;

	/* lookup table for gamma */
	private static volatile int[] LUT = new int[256];

	/* current gamma */
	private int gamma;
	/* gamma enabled? */
	private boolean gammaEnabled = true;
	/**
	 * Cached flags recorded by setEnabled and read back by isEnabled without querying the camera.
	 */
	private boolean autoWB = false;
	private boolean useHardwareBin = false;
	private boolean useCooler = false;
	private boolean hasCooler = false;
	private boolean useHighspeed = false;
	private boolean useAntiDew = false;															
	/**
	 * Stays "USB2.0" unless init learns otherwise from libIsUSB3; getDetailedName appends it to
	 * the name.
	 */
	private String usbHost = "USB2.0";
	/**
	 * Last shutter value requested through setShutter, kept so startAcquisition can send it again
	 * in long-exposure mode; getShutter reads the camera instead.
	 */
	private int shutter;

	static {
		/* load jni library */
		libraryLoaded = SystemInfo.loadLib(libraryName);
	}

	/* native methods */

	private native String libCamNames();

	private native int libNumberCams();

	private native int libCheckLink();

	private native int libInitCam(int camNum);

	private native int libSetVideoMode(int mode);

	private native int libSetBinning(int binning);

	private native int libGetMaxBinning();

	private native int libStartAcquisition();

	private native void libStopAcquisition();

	private native int libAcquireSingleFrame(int[] pixelsInt, byte[] pixelsBytes, boolean is16bit, boolean isLongExp);

	private native int libSetClip(int x, int y, int width, int height);

	private native int libGetHeight();

	private native int libGetWidth();

	private native int libGetMaxHeight();

	private native int libGetMaxWidth();

	private native float libGetTemp();

	private native int libGetValue(int property);

	private native int libGetMin(int property);

	private native int libGetMax(int property);

	private native int libSetValue(int property, int value, boolean isAutoValue);

	private native boolean libIsAvailable(int property);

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

	private native void libPulseGuide(int direction, int time_ms);

	private native int libBayerPattern();

	private native int libGetBitDepth();

	/**
	 * Sizes the table by bit depth (65536 entries in 16-bit mode, 256 in 8-bit), so it must be
	 * rebuilt whenever the mode or gamma changes.
	 */
	private void updateLUT() {
		/* update the LUT */
		int[] lut = new int[(int)Math.pow(2, is16Bit ? 16 : 8)];
		// The exponent falls as gamma rises: if the maximum is 100, gamma 50 gives 1.0 (identity),
		// gamma 25 gives 1.5 (darker) and gamma 75 gives 0.5 (brighter).
		double gammaDouble = (getMaxValue(Control.Gamma) - gamma) / 50.0;
		double length = lut.length - 1;
		for (int i = 0; i < lut.length; i++) {
			// Worked 8-bit example with exponent 1.5: i = 128 gives 255 * (128/255)^1.5 ≈ 90.7,
			// and the int cast truncates this to 90.
			lut[i] = (int) (length * Math.pow((i / length), gammaDouble));
		}
		// LUT is static, so every instance shares one table; the new array is fully built before
		// this single volatile write publishes it to the worker threads.
		LUT = lut;
	}

	public String getCameraModel() {
		return libGetCameraModel();
	}

	@Override
	public String getName() {
		// The model name is fetched from the camera on the first call only and kept in the
		// inherited field.
		if (name == null) {
			name = getCameraModel();
		}
		return name;
	}

	@Override
	public CamInterface getInterface() {
		return CamInterface.PLAYERONE;
	}

	/**
	 * Overload for properties that have no auto mode; the auto flag is always false.
	 */
	private void libSetValue(int property, int value) {
		libSetValue(property, value, false);
	}

	@Override
	public void enableGamma(boolean enableGamma) {
		this.gammaEnabled = enableGamma;
	}

	@Override
	public boolean isGammaEnabled() {
		return gammaEnabled;
	}

	@Override
	public void setGamma(int gamma) {
		this.gamma = gamma;
		// Rebuilding right away means the next captured frame already uses the new gamma.
		updateLUT();
	}

	/**
	 * Init method
	 */
	private int initCam(int camNum) throws FireCamException {
		/* camera ok? */
		LOG.log(Level.INFO, "Initialising camera...");
		// Any nonzero native result counts as failure; the error is logged before the exception
		// ends initialisation.
		if (libInitCam(camNum) != 0) {
			logError("PlayerOneCam->initCam: ");
			throw new FireCamException("PlayerOneCam not available");
		}
		// The pool is created only after the camera opens, and applyGammaThreaded relies on it.
		threadPool = new ThreadPool();

		return 0;
	}

	public int checkLink() throws FireCamException {
		// Short-circuit evaluation keeps libCheckLink from running when the library failed to
		// load.
		if (!libraryLoaded
			|| libCheckLink() != 0) {	
				throw new FireCamException("PlayerOneCam not available");
		}
		return 0;
	}

	@Override
	public void init() throws FireCamException {
		// The native name list and camera count go to the inherited getCameraIndex, which picks
		// the index to open.
		initCam(getCameraIndex(libCamNames(), libNumberCams()));
		// Selecting 8-bit mode here also builds the first gamma table, through setMode.
		setMode(MONO_8);
		logValues(1);
		// The starting exposure is the smallest allowed for whatever timebase is active.
		setShutter(getShutterMin(getTimebase()));

		// A failure in either query is ignored, leaving the defaults of "USB2.0" and no cooler.
		try {
			usbHost = libIsUSB3() ? "USB3.0" : "USB2.0";			
			hasCooler = libIsAvailable(COOLERPOWERPERC);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Builds one multi-line string and logs it once; every part queries the open camera, so it
	 * belongs after initCam.
	 */
	public void logValues(int runNr) {
		String msg = "------------------------------------------------------------------------------------------------------";
		msg += "Logging PlayerOneCam values - Run #" + runNr;
		msg += "\r\n" + "Camera model: " + getCameraModel();
		msg += "\r\n" + "Camera vendor: " + libGetCameraVendor();	
		msg += "\r\n" + "Color: " + isColorCam();
		msg += "\r\n" + "Pixel size: " + getPixelSize();
		msg += "\r\n" + "Logging PlayerOneCam Exposure values:";
		msg += "\r\n" + "Max width/height: " + libGetMaxWidth() + "/" + libGetMaxHeight();
		msg += "\r\n" + "Max bin: " + libGetMaxBinning();
		msg += "\r\n" + "Exposure -> min: " + getShutterMin() + " current: " + getShutter() + " max: " + getShutterMax();
		msg += "\r\n";
		msg += "\r\n" + "Logging PlayerOneCam Gain values:";
		msg += "\r\n" + "Gain -> min: " + getGainMin() + " current: " + getGain() + " max: " + getGainMax();
		msg += "\r\n";
		msg += "\r\n" + "Logging PlayerOneCam Gamma  values:";
		msg += "\r\n" + "Gamma -> min: " + getGammaMin() + " current: " + getGamma() + " max: " + getGammaMax();
		msg += "\r\n";
		msg += "\r\n" + "Logging PlayerOneCam additional controls:";
		for (Control control : getAdditionalControls()) {
			msg += "\r\n" + control.toString() + " -> min: " + getMinValue(control) + " current: " + getValue(control) + " max: " + getMaxValue(control);
		}	
		msg += "\r\n" + "e/ADU: "	+ libGetElectronsPerADU();
		msg += "\r\n" + "BitDepth: " + libGetBitDepth();
		LOG.log(Level.INFO, msg);
	}

	/**
	 * Returns the native error code unchanged; on failure the buffer is left without gamma. The
	 * 16-bit flag comes from system settings, and the long-exposure flag is set only in the
	 * LONG_EXPOSURE timebase.
	 */
	private int captureImage(int[] bufferInt, byte[] bufferByte) {
		/* get the data */
		int error = libAcquireSingleFrame(bufferInt, bufferByte, getSystemSettings().isMono16(), timebase == Timebase.LONG_EXPOSURE);
		if (error != 0) {
			logError("Image capture failed: ");
			return error;
		}
		
		// use gamma
		if (gammaEnabled && gamma != 50) {
			if (getSystemSettings().multicoreSupport) {
				applyGammaThreaded(bufferByte);
			} else {
				applyGamma(bufferByte);
			}
		}
		return error;
	}

	private void applyGamma(byte[] bufferByte) {
		// In 16-bit mode each pixel spans two bytes, so the index moves by two per sample.
		if (is16Bit) {
			for (int i = 0; i < bufferByte.length; i = i + 2) {
				int value = ImageUtil.byteToInt(bufferByte, i);
				// Samples beyond the end of the table are left unchanged.
				if (value < LUT.length) {
					byte[] l = ImageUtil.intToByte(LUT[value]);
					bufferByte[i] = l[0]; 
					bufferByte[i + 1] = l[1];
				}
			}			
		}
		else {
			for (int i = 0; i < bufferByte.length; i++) {
				// Masking with 0xff turns the signed byte into an index from 0 to 255, so byte -1
				// reads entry 255.
				bufferByte[i] = (byte)LUT[bufferByte[i] & 0xff];
			}
		}
	}
	
	/**
	 * Gives each slice from the pool to its own task, and each task rewrites only its range of the
	 * shared buffer in place; the final wait makes the whole buffer ready when the method returns.
	 */
	private void applyGammaThreaded(final byte[] bufferByte) {
		if (is16Bit) {
			// The table length is read once, before the tasks start.
			final int lutLength = LUT.length;
			for(final Integer[] slice : threadPool.getSlices(bufferByte.length)) {
				threadPool.submit(new Runnable() {
					@Override
					public void run() {
						int val;
						for (int i = slice[0]; i < slice[1]; i = i + 2) {
							// Low byte first: bytes 0x34, 0x12 give 0x1234 = 4660.
							val = (((bufferByte[i] & 0xff)  + ((bufferByte[i + 1] & 0xff) << 8)));
							if (val < lutLength) {
								// The new value is written back in the same order, low byte at i
								// and high byte at i + 1.
								bufferByte[i] = (byte) (LUT[val] & 0xff);
								bufferByte[i + 1] = (byte) ((LUT[val] & 0xff00) >> 8);
							}
						}
					}
				});
			}	
		}
		else {
			for(final Integer[] slice : threadPool.getSlices(bufferByte.length)) {
				threadPool.submit(new Runnable() {
					@Override
					public void run() {
						for (int i = slice[0]; i < slice[1]; i++) {
							bufferByte[i] = (byte)LUT[bufferByte[i] & 0xff];
						}
					}
				});
			}	
		}
		threadPool.waitUntilFinished();
	}

	
	@Override
	public int acquireImage(int[] bufferInt, byte[] bufferByte) throws FireCamException {
		prepareImageCapture();

		return finishImageCapture(captureImage(bufferInt, bufferByte));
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
		// Sends the current autoGain flag with the value, so the auto mode is set again on every
		// gain change.
		libSetValue(GAIN, gain, autoGain);
	}

	@Override
	public int getGamma() {
		return gamma;
	}

	@Override
	public int getGammaMax() {
		return 100;
	}

	@Override
	public int getGammaMin() {
		return 1;
	}

	@Override
	protected int getMaxHeight() {
		return libGetMaxHeight();
	}

	@Override
	protected int getMaxWidth() {
		return libGetMaxWidth();
	}

	private boolean isAvailable(int property) {
		return libIsAvailable(property);
	}

	@Override
	public Rectangle getROI() throws FireCamException {
		// The origin comes from the inherited x and y; the size is read from the camera.
		return new Rectangle(x, y, getWidth(), getHeight());
	}

	//---------------------------------------------------------
	// Shutter
	//---------------------------------------------------------

	@Override
	public boolean supportsTimebase() {
		return true;
	}

	@Override
	public String getShutterMsString() {
		// Shutter values count thousandths of a millisecond, so 2500 shows as 2.5 ms.
		return CamHelper.getMsString(getShutter() / 1000f);
	}

	@Override
	public int getShutterValue(float value) {
		// Converts milliseconds back to shutter units: 2.5 ms becomes 2500, and anything finer
		// than one unit is dropped by the cast.
		return (int)(value * 1000);
	}

	@Override
	public float getShutterInMs(int value) {
		return value / 1000f;
	}

	@Override
	public float getShutterInMsMax(Timebase timebase) {
		return getShutterMax(timebase) / 1000f;
	}

	@Override
	public float getShutterInMsMin(Timebase timebase) {
		return getShutterMin(timebase) / 1000f;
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
	 * T1 asks the camera for its minimum; the other timebases use fixed floors, e.g. LONG_EXPOSURE
	 * starts at 1,000,000 units = 1000 ms. Unlisted timebases give 0.
	 */
	protected int getShutterMin(Timebase timebase) {
		switch (timebase) {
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

	/**
	 * Upper limits in the same units: T1 stops at 5000 (5 ms), and LONG_EXPOSURE allows
	 * 2,000,000,000 (2,000,000 ms).
	 */
	private int getShutterMax(Timebase timebase) {
		switch (timebase) {
		case T1:
			return 5000;
		case T2:
			return 10000;
		case T3:
			return 100000;
		case T4:
			return 1000000;
		case LONG_EXPOSURE:
			return 2000000000;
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
	public void setTimebase(Timebase timebase) {
		setTimebasePrim(timebase);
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
	public void enableAutoExposure(boolean enableAutoExposure) {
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
		// The temperature is read only while acquisition runs; otherwise the last stored value
		// remains.
		if (acquisitionStarted) {
			setCcdTemp(libGetTemp());
		}
	}

	@Override
	public void enableBinning(boolean binning) {
		// Records the flag in the base class, then asks the camera for 2x2 binning or none.
		super.setBinning(binning);
		libSetBinning(binning ? 2 : 1);
	}

	/**
	 * Pixel size as reported by the camera library.
	 */		
	@Override
	public double getPixelSize() {
		return libGetPixelSize();
	}

	@Override
	public boolean isColorCam() {
		return libIsColorCam();
	}

	/**
	 * True if the camera supplies raw bayer data
	 * instead of one rgb value per pixel
	 */
	@Override
	public boolean isRawBayer() {
		// A color camera is assumed to always deliver undebayered Bayer data.
		return isColorCam();
	}

	/**
	 * Additional supported controls
	 */
	@Override
	protected List<Control> initAdditionalControls() {
		List<Control> controls = new ArrayList<IFireCam.Control>();
		if (supportsAutoExposure()) {
			controls.add(Control.AutoExposure);
		}
		if (supportsAutoGain()) {
			controls.add(Control.AutoGain);
		}
		controls.add(Control.Gamma);
		if (isAvailable(BRIGHTNESS)) {
			controls.add(Control.Brightness);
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
		if (isAvailable(TARGETTEMP)) {
			controls.add(Control.TargetTemp);
		}			
		if (isAvailable(HARDWAREBIN)) {
			controls.add(Control.HardwareBin);
		}
		if (isAvailable(ANTI_DEW)) {
			controls.add(Control.AntiDew);
		}
		if (isAvailable(USB_TRAFFIC)) {
			controls.add(Control.USBTraffic);
		}
		return controls;
	}

	/**
	 * Returns -1 for controls without a native property (Gamma, AutoExposure and others), and
	 * callers send those to the superclass. Cooler maps to the on/off switch property.
	 */
	private int getControl(Control control) {
		switch (control) {
		case Gain:
			return GAIN;
		case Shutter:
			return SHUTTER;
		case Brightness:
			return BRIGHTNESS;
		case WRed:
			return W_RED;
		case WBlue:
			return W_BLUE;
		case WGreen:
			return W_GREEN;
		case USBTraffic:
			return USB_TRAFFIC;
		case HardwareBin:
			return HARDWAREBIN;
		case TargetTemp:
			return TARGETTEMP;
		case Cooler:
			return COOLER_ON;
		case AntiDew:
			return ANTI_DEW;
		}
		return -1;
	}

	@Override
	public int getMaxValue(Control control) {
		int c = getControl(control);
		if (c == GAIN) {
			return getGainMax();
		}
		else if (c == SHUTTER) {
			return getShutterMax();
		}
		else if (c == COOLER_ON) {
			return libGetMax(COOLERPOWERPERC);
		}
		return c < 0 ? super.getMaxValue(control) : libGetMax(c);
	}

	@Override
	public int getMinValue(Control control) {
		int c = getControl(control);
		if (c == GAIN) {
			return getGainMin();
		}
		else if (c == SHUTTER) {
			return getShutterMin();
		}
		return c < 0 ? super.getMinValue(control) : libGetMin(c);
	}

	@Override
	public int getValue(Control control) {
		int c = getControl(control);
		if (c < 0) {
			return super.getValue(control);
		}
		if (c == GAIN) {
			return getGain();
		} else if (c == SHUTTER) {
			return getShutter();
		} else {
			return libGetValue(c);
		}
	}

	@Override
	public void setValue(int value, Control control) {
		// Gamma is checked first because getControl gives -1 for it, which would otherwise send it
		// to the superclass.
		if (control == Control.Gamma) {
			setGamma(value);
			return;
		}
		int c = getControl(control);
		if (c < 0) {
			super.setValue(value, control);
			return;
		}
		if (c == GAIN) {
			setGain(value);
		} else if (c == SHUTTER) {
			setShutter(value);
		} else {
			libSetValue(c, value);
		}
	}

	@Override
	public void setEnabled(Control control, boolean enabled) {
		if (control == Control.Gamma) {
			enableGamma(enabled);
		} else if (control == Control.Shutter) {
			autoExp = enabled;
			libSetValue(SHUTTER, getShutter(), enabled);
		} else if (control == Control.AutoWB) {
			autoWB = enabled;
			// Only blue and red are sent with the auto flag; green is left alone.
			libSetValue(W_BLUE, getValue(Control.WBlue), enabled);
			libSetValue(W_RED, getValue(Control.WRed), enabled);
		} else if (control == Control.AutoExposure) {
			autoExp = enabled;
			libSetValue(SHUTTER, getShutter(), enabled);
		} else if (control == Control.AutoGain) {
			autoGain = enabled;
			libSetValue(GAIN, getGain(), enabled);
		} else if (control == Control.HardwareBin) {
			useHardwareBin = enabled;
			// Booleans are sent to the camera as 1 or 0.
			libSetValue(HARDWAREBIN, useHardwareBin ? 1 : 0);
		} else if (control == Control.TargetTemp) {
			// Enabling TargetTemp turns the cooler switch on, not the target value.
			useCooler = enabled;
			libSetValue(COOLER_ON, useCooler ? 1 : 0);
		} else if (control == Control.AntiDew) {
			useAntiDew = enabled;
			libSetValue(ANTI_DEW, useAntiDew ? 1 : 0);
		} else {
			super.setEnabled(control, enabled);
		}
	}

	@Override
	public boolean isEnabled(Control control) {
		if (control == Control.Gamma) {
			return gammaEnabled;
		} else if (control == Control.AutoWB) {
			return autoWB;
		} else if (control == Control.AutoExposure) {
			return autoExp;
		} else if (control == Control.AutoGain) {
			return autoGain;
		} else if (control == Control.HardwareBin) {
			return useHardwareBin;
		} else if (control == Control.HighSpeed) {
			return useHighspeed;
		} else if (control == Control.TargetTemp) {
			return useCooler;
		} else if (control == Control.AntiDew) {
			return useAntiDew;
		}
		return super.isEnabled(control);
	}

	@Override
	public boolean isHighSpeedEnabled() {
		return useHighspeed;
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

	@Override
	public int getShutterStepSize() {
		// Slider steps grow with the timebase, e.g. T3 steps by 500 units = 0.5 ms.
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
		// Calling this again while running does nothing; the flag becomes true only when the
		// native start returns 0.
		if (acquisitionStarted) return;

		acquisitionStarted = libStartAcquisition() == 0;
		if (!acquisitionStarted) {
			logError("Failed to start image acquisition: ");
		}	else {
			// In long-exposure mode the last requested shutter is sent again once acquisition has
			// started.
			if (isLongExposure() && shutter > 0) {
				setShutter(shutter);
			}
		}
	}

	@Override
	public void stopAcquisition() {
		if (acquisitionStarted) {
			// The flag is cleared before the native stop, so readTemperature stops reading
			// immediately.
			acquisitionStarted = false;
			libStopAcquisition();
		}
	}
	
	/**
	 * Is 16 bit supported by the camera?
	 * @return True if it is
	 */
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

	private Rectangle getFormatNextTo(Rectangle rect) {
		for (Rectangle test : getDefaultROIs()) {
			if (test.contains(rect)) {
				return test;
			}
		}
		return new Rectangle(getMaxWidth(), getMaxHeight());
	}

	@Override
	public void moveROI(Rectangle roi) throws FireCamException {
		// Acquisition is stopped around the clip change and restarted afterwards; if the clip
		// fails, the exception comes before startAcquisition, so acquisition stays stopped.
		stopAcquisition();
		int error = libSetClip(roi.x, roi.y, roi.width, roi.height);
		if (error != 0) {	
			logError("Failed to move ROI (" + roi.x + "," + roi.y + "," + roi.width + "," + roi.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}
		super.updateROI(roi);
		LOG.log(Level.INFO, "ROI moved to (" + roi.x + "," + roi.y + "," + roi.width + "," + roi.height + ")");
		startAcquisition();
	}

	@Override
	public void setROI(Rectangle roi) throws FireCamException {
		// The request is adjusted through getValidROI first; unlike moveROI, this leaves
		// acquisition running.
		roi = getValidROI(roi);
		int error = libSetClip(roi.x, roi.y, roi.width, roi.height);
		if (error != 0) {	
			logError("Failed to set ROI (" + roi.x + "," + roi.y + "," + roi.width + "," + roi.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}
		super.updateROI(roi);
		LOG.log(Level.INFO, "ROI set to (" + roi.x + "," + roi.y + "," + roi.width + "," + roi.height + ")");
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
	}

	/**
	 * Sets the video mode of the camera.
	 * 
	 * @param mode							Mode identifier, 0 for 8 bit, otherwise 16 bit.
	 * @throws FireCamException
	 */
	@Override
	public void setMode(int mode) throws FireCamException {
		// The base mode and the table change only after the camera accepts the mode; updateLUT
		// runs after super.setMode because the table size depends on the recorded bit depth.
		if (libSetVideoMode(mode) != 0) {
			logError("Unable to set video mode " + (mode == MONO_8 ? "MONO_8" : "MONO_16"));
			throw new FireCamException("Unable to set video mode");
		}
		super.setMode(mode);
		updateLUT();
		LOG.log(Level.INFO, "Video mode set to " + (mode == MONO_8 ? "MONO_8" : "MONO_16"));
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
	public boolean supportsGuiding() {
		return true;
	}

	@Override
	public boolean stopCaptureOnTimebaseChange(Timebase timebase) {
		return false;
	}

	@Override
	public void pulseGuide(final IAutoguider.Direction direction, final int pulseMS) {
		Log.logInfo("PlayerOne camera guiding to: " + direction.toString() + " with " + pulseMS + " ms");
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				libPulseGuide(direction.ordinal(), pulseMS);
			}
		});
		th.start();
	}

	@Override
	public boolean supportsTemperature() {
		return true;
	}

	@Override
	public int getMaxLostFramesCount() {
		return 80;
	}

	@Override
	public String getDetailedName(String temp) {
		// An empty temperature gives the bare name; cooler power is added only when a cooler
		// exists and is switched on, e.g. "Model (T=-10.0  Cooler=45%) USB3.0".
		if (StringUtil.isEmpty(temp)) {
			return getName();
		} else {
			if (hasCooler && useCooler) {
				return String.format("%s (T=%s  Cooler=%s%%) %s", getName(), temp, libGetValue(COOLERPOWERPERC), usbHost);
			}
			else {
				return String.format("%s (T=%s) %s", getName(), temp, usbHost);
			}
		}
	}

	@Override
	public boolean isPlayerOne() {
		return true;
	}

	@Override
	public Debayer.BayerPattern getBayerPattern() {
			// Native pattern codes 0 to 3 are mapped here; any other code uses the inherited
			// default.
			switch(libBayerPattern()) {
			case 0:
				return Debayer.BayerPattern.RG;
			case 1:
				return Debayer.BayerPattern.BG;
			case 2:
				return Debayer.BayerPattern.GR;
			case 3:
				return Debayer.BayerPattern.GB;
			default:
				return super.getBayerPattern();
			}	
	}
	
	@Override
	public boolean supportsResetColorValues() {
		return true;
	}

	@Override
	public void resetColorValues() {
		// Each channel goes through setValue and is sent to the camera as 0.
		setValue(0, Control.WRed);
		setValue(0, Control.WBlue);
		setValue(0, Control.WGreen);
	}

	/**
	 * True if binning is supported for colour images
	 */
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
		// Binning counts as enabled only above 1, so bin 1 clears the flag; the native result code
		// is returned to the caller.
		binning = bin;
		binningEnabled = bin > 1;
		getCamInfo().isBin2 = binningEnabled;
		return libSetBinning(bin);
 	}

	@Override
	protected int getDefaultValueIfOutOfRange(Control control) {
		if (control == Control.Gamma) {
			// An out-of-range gamma falls back to 50, the value captureImage treats as neutral.
			return 50;
		}
		return super.getDefaultValueIfOutOfRange(control);
	}

	@Override
	public float getElectronsADU() {
		return libGetElectronsPerADU();
	}

	@Override
	public int getBitDepth() {
		// In 8-bit mode the depth is always reported as 8, whatever the sensor delivers.
		return is16Bit ? libGetBitDepth() : 8;
	}
	
	@Override
	public String getTooltip(Control control) {
		switch (control) {
		// Gamma and Brightness tooltips come from shared resource keys; other controls use the
		// inherited text.
		case Gamma : return Resource.getString("CamTooltipAsi.Gamma");
		case Brightness : return Resource.getString("CamTooltipAsi.Brightness");
		}
		
		return super.getTooltip(control);
	}
}
