/*
 * Drives a native camera library through JNI and adapts it to the program's generic camera
 * interface. Calls go from the Java methods to the native lib* functions, which take small integer
 * control IDs; getControl turns the interface's Control enum into those IDs. acquireImage fills
 * the caller's buffers through captureImage, which can then apply a software gamma lookup table
 * and a green-channel gain to the raw bytes, using a thread pool when multicore support is on.
 * init must run before the other camera calls, because it opens the camera, creates the thread
 * pool and caches eMax, the USB host string and whether a cooler exists.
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

public class ASICam extends AbstractFireCam implements IFireCam {

	final private static String libraryName = "ASICam";

	/**
	 * Set once by the static initializer; checkLink reports the camera as unavailable while this
	 * is false, so no native call is attempted before the library is present.
	 */
	private static boolean libraryLoaded = false;

	// control values
	private static final int GAIN = 0;
	private static final int SHUTTER = 1;
	private static final int W_RED = 3;
	private static final int W_BLUE = 4;
	private static final int BRIGHTNESS = 5;
	private static final int USB_TRAFFIC = 6;
	private static final int OVERCLOCK = 7;
	private static final int HARDWAREBIN = 8;
	private static final int HIGHSPEED = 9;
	private static final int COOLERPOWERPERC = 10;
	private static final int TARGETTEMP = 11;
	private static final int COOLER_ON = 12;
	private static final int FIX_PATTERN = 13;
	private static final int ANTI_DEW = 14;
	private static final int FAN_ON = 15;

	// guiding directions
	private static final int Guide_North = 0;
	private static final int Guide_South = 1;
	private static final int Guide_West = 2;
	private static final int Guide_East = 3;

	private boolean gammaEnabled = true;

	// LUT for applying Gamma in 8 and 16Bit
	private static volatile int[] LUT = new int[256];

	private int gamma;
	private boolean autoWB = false;

	private boolean autoUSBTraffic = false;
	private boolean useHardwareBin = false;
	private boolean useCooler = false;
	private boolean hasCooler = false;
	private boolean useHighspeed = false;
	private boolean useAntiDew = false;
	private boolean useFan = false;
	/**
	 * Shown in getDetailedName; init overwrites it with "USB3.0" when the native call reports a
	 * USB3 host.
	 */
	private String usbHost = "USB2.0";

	/**
	 * Last shutter value passed to setShutter; startAcquisition sends it to the camera again in
	 * long-exposure mode.
	 */
	private int shutter;
	/**
	 * Full-well estimate taken once in init from the gain at that moment, 10^(gain/200) times
	 * electrons per ADU; getUnityGain derives its result from it.
	 */
	private double eMax;

	static {// use the libname without the 'lib' prefix and '.dll'/'.so'
			// postfix

		libraryLoaded = SystemInfo.loadLib(libraryName);
	}

	/**
	 * The native calls below return 0 for success where they return an int status; getErrorDesc
	 * and logError read the text of the last failure.
	 */
	private native String libCamNames();

	private native int libNumberCams();

	private native int libCheckLink();

	private native int libInitCam(int camID);

	private native int libSetVideoMode(int videoMode);

	private native int libSetBinning(int bin);

	private native int libGetMaxBinning();

	private native int libStartAcquisition();

	private native void libStopAcquisition();

	private native int libAcquireSingleFrame(int[] img, byte[] img2, boolean videoMode, boolean longExposure);

	private native int libSetClip(int x, int y, int width, int height);

	private native int libGetHeight();

	private native int libGetWidth();

	private native int libGetMaxHeight();

	private native int libGetMaxWidth();

	// reads the temperature
	private native float libGetTemp();

	// get values for gain, brightness and white balance
	private native int libGetValue(int control);

	private native int libGetMin(int control);

	private native int libGetMax(int control);

	// pass the new value to the native library. The Boolean
	// specifies whether the control
	// should set automatically or manually
	private native int libSetValue(int control, int value, boolean valueIsAuto);

	private native boolean libIsAvailable(int control);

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

	private native void libPulseGuide(int direction, int duraion);

	private native int libBayerPattern();

	private native int libGetBitDepth();

	/**
	 * Builds a fresh table so that entry i equals lutMax times (i/lutMax) raised to (gammaMax -
	 * gamma)/50. With a maximum of 100 and gamma 50 the exponent is 1 and the table is the
	 * identity; gamma 25 gives exponent 1.5, which darkens mid-tones (8-bit input 128 becomes
	 * about 90). The reference is swapped only after every entry is filled.
	 */
	private void updateLUT() {

		int[] lut = new int[(int) Math.pow(2, is16Bit ? 16 : 8)];
		final double gammaDouble = ((double) (getMaxValue(Control.Gamma) - gamma)) / 50d;
		final double lutMax = lut.length - 1;
		for (int i = 0; i < lut.length; i++) {
			lut[i] = (int) (lutMax * Math.pow(((double) i) / lutMax,gammaDouble));
		}
		LUT = lut;
	}

	public String getCameraModel() {
		return libGetCameraModel();
	}

	@Override
	public String getName() {
		// The model string is asked from the library only once, then reused from the name field.
		if (name == null) {
			// we cache the name of the camera for faster access
			name = getCameraModel();
		}
		return name;
	}

	@SuppressWarnings("unused")
	private boolean isASI174Camera() {
		// Model checks match on a substring of the cached name, so any model string containing the
		// tag matches.
		if (getName().indexOf("ASI174") != -1) {
			return true;
		}
		return false;
	}

	private boolean isASI224Camera() {
		if (getName().indexOf("ASI224") != -1) {
			return true;
		}
		return false;
	}

	private boolean isASI462Camera() {
		if (getName().indexOf("ASI462") != -1) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	private boolean isASI120Camera() {
		if (getName().indexOf("ASI120") != -1) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	private boolean isASI030Camera() {
		if (getName().indexOf("ASI030") != -1) {
			return true;
		}
		return false;
	}

	private boolean isASI130Camera() {
		if (getName().indexOf("ASI130") != -1) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	private boolean isASI1035Camera() {
		if (getName().indexOf("ASI1035") != -1) {
			return true;
		}
		return false;
	}


	@Override
	public CamInterface getInterface() {
		return CamInterface.ASI;
	}

	/**
	 * Shorthand for a manual (non-auto) setting.
	 */
	private void libSetValue(int control, int value) {
		libSetValue(control, value, false);
	}

	@Override
	public void enableGamma(boolean gammaEnabled) {
		this.gammaEnabled = gammaEnabled;
	}

	@Override
	public boolean isGammaEnabled() {
		return gammaEnabled;
	}

	@Override
	public void setGamma(int gamma) {
		this.gamma = gamma;
		updateLUT();
	}

	@Override
	public boolean isHighSpeedEnabled() {
		return useHighspeed;
	}

	/**
	 * Opens the camera at the given index; a non-zero native status is logged and turned into an
	 * exception, and the thread pool used by the threaded image filters is only created on
	 * success.
	 */
	private int initCam(int camId) throws FireCamException {
		LOG.log(Level.INFO, "Initialising camera...");

		int returnValue = 0;
		returnValue = libInitCam(camId);

		if (returnValue != 0) {
			logError("ASICam->initCam: ");
			throw new FireCamException("ASICam not available");
		}

		threadPool = new ThreadPool();

		return 0;
	}

	/**
	 * Returns 0 when the native link check succeeds; if the library failed to load, the status
	 * stays -1 and the same exception is thrown.
	 */
	public int checkLink() throws FireCamException {
		int returnValue = -1;

		if (libraryLoaded) {
			returnValue = libCheckLink();
		}

		if (returnValue != 0) {
			throw new FireCamException("ASICam not available");
		}
		return returnValue;
	}

	@Override
	public void init() throws FireCamException {

		// The index is chosen by the base class from the native list of names and the camera
		// count.
		initCam(getCameraIndex(libCamNames(), libNumberCams()));

		setMode(MONO_8);

		logValues(1);

		// Starts at the shortest exposure allowed in the current timebase.
		setShutter(getShutterMin(getTimebase()));

		if (isAvailable(HIGHSPEED)) {
			setEnabled(Control.HighSpeed, false);
		}

		/*
		 * Used for calculating the unity gain
		 */
		try {
			// Any of these three may throw when the driver lacks the value; the catch keeps init
			// from failing, leaving defaults such as "USB2.0" and no cooler.
			eMax = Math.pow(10d, ((double) getGain()) / 200d) * libGetElectronsPerADU();
			usbHost = libIsUSB3() ? "USB3.0" : "USB2.0";
			hasCooler = libIsAvailable(COOLERPOWERPERC);
		} catch (Exception e) {
			// values not provided by the driver are ignored
		}
	}

	/**
	 * Writes one log record with model, sensor limits, exposure, gain, gamma and every additional
	 * control with its min, current and max, plus e/ADU and bit depth; the run number only labels
	 * the record.
	 */
	public void logValues(int run) {
		String msg = "------------------------------------------------------------------------------------------------------";
		msg += "Logging ASICam values - Run #" + run;
		msg += "\r\n" + "Camera model: " + getCameraModel();
		msg += "\r\n" + "Camera vendor: " + libGetCameraVendor();
		msg += "\r\n" + "Color: " + isColorCam();
		msg += "\r\n" + "Pixel size: " + getPixelSize();

		msg += "\r\n" + "Logging ASICam Exposure values:";
		msg += "\r\n" + "Max width/height: " + libGetMaxWidth() + "/" + libGetMaxHeight();
		msg += "\r\n" + "Max bin: " + libGetMaxBinning();
		msg += "\r\n" + "Exposure -> min: " + getShutterMin() + " current: " + getShutter() + " max: " + getShutterMax();
		msg += "\r\n";

		msg += "\r\n" + "Logging ASICam Gain values:";
		msg += "\r\n" + "Gain -> min: " + getGainMin() + " current: " + getGain() + " max: " + getGainMax();
		msg += "\r\n";

		msg += "\r\n" + "Logging ASICam Gamma  values:";
		msg += "\r\n" + "Gamma -> min: " + getGammaMin() + " current: " + getGamma() + " max: " + getGammaMax();
		msg += "\r\n";

		msg += "\r\n" + "Logging ASICam additional controls:";
		for (Control c : getAdditionalControls()) {
			msg += "\r\n" + c.toString() + " -> min: " + getMinValue(c) + " current: " + getValue(c) + " max: "
					+ getMaxValue(c);
		}
		msg += "\r\n" + "e/ADU: " + libGetElectronsPerADU();
		msg += "\r\n" + "BitDepth: " + libGetBitDepth();

		LOG.log(Level.INFO, msg);
	}

	/**
	 * Returns the native status. On failure the frame is returned untouched; on success gamma is
	 * applied first and the green gain second, both writing into img2 in place.
	 */
	private int captureImage(int[] img1, byte[] img2) {

		// mode 2 requests video mode from the library
		final int rc = libAcquireSingleFrame(img1, img2, this.systemSettings.currentMode == MONO_16,
				timebase == Timebase.LONG_EXPOSURE);

		if (rc != 0) {
			logError("Image capture failed: ");
			return rc;
		}

		// 50 is the neutral gamma used as default, so the lookup is skipped there.
		if (gammaEnabled && gamma != 50) {
			if (this.getSystemSettings().multicoreSupport) {
				applyGammaThreaded(img2);
			} else {
				applyGamma(img2);
			}
		}

		// The factor is (offset + 100) / 100, so an offset of 20 multiplies green pixels by 1.2
		// and an offset of -50 halves them.
		if (greenEnabled && getValue(IFireCam.Control.WGreenOffset) != 0) {
			if (this.getSystemSettings().multicoreSupport) {
				applySoftwareGreenThreaded(img2, (getValue(IFireCam.Control.WGreenOffset) + 100) / 100f);
			} else {
				applySoftwareGreen(img2, (getValue(IFireCam.Control.WGreenOffset) + 100) / 100f);
			}
		}

		return rc;
	}

	/**
	 * In 16-bit mode each pixel is two bytes and values at or above the table length are left as
	 * they are; in 8-bit mode every byte is looked up.
	 */
	private void applyGamma(byte[] imgData) {

		if (is16Bit) {

			for (int i = 0; i < imgData.length; i += 2) {

				final int value = ImageUtil.byteToInt(imgData, i);
				if (value < LUT.length) {
					byte[] b = ImageUtil.intToByte(LUT[value]);
					imgData[i] = b[0];
					imgData[i + 1] = b[1];
				}
			}

		} else {

			for (int i = 0; i < imgData.length; i++) {
				imgData[i] = (byte) LUT[imgData[i] & 0xFF];
			}
		}

	}

	/**
	 * Same lookup as applyGamma, but each slice of the buffer is handed to the pool, and
	 * waitUntilFinished blocks until all slices are done, so the buffer is complete when this
	 * method returns.
	 */
	private void applyGammaThreaded(byte[] imgData) {

		if (is16Bit) {

			final int lutLength = LUT.length;
			for (final Integer[] slice : threadPool.getSlices(imgData.length)) {

				threadPool.submit(new Runnable() {

					@Override
					public void run() {
						for (int i = slice[0]; i < slice[1]; i += 2) {
							// Pixels are read low byte first, then high byte, and written back in
							// the same order.
							int value = (imgData[i] & 0x00FF) + ((imgData[i + 1] & 0x00FF) << 8);

							if (value < lutLength) {
								imgData[i] = (byte) (LUT[value] & 0x00FF);
								imgData[i + 1] = (byte) (((LUT[value] & 0xFF00) >> 8));
							}
						}
					}
				});
			}
			threadPool.waitUntilFinished();

		} else {

			for (final Integer[] slice : threadPool.getSlices(imgData.length)) {

				threadPool.submit(new Runnable() {

					@Override
					public void run() {

						for (int i = slice[0]; i < slice[1]; i++) {
							imgData[i] = (byte) LUT[imgData[i] & 0xFF];
						}
					}
				});
			}
			threadPool.waitUntilFinished();
		}
	}

	/**
	 * Multiplies only the green sites of a Bayer mosaic. When the pattern starts with G, even rows
	 * have green at even x and odd rows at odd x; otherwise even rows start at x = 1 and odd rows
	 * at x = 0. Every second pixel from that start is scaled.
	 */
	public void applySoftwareGreen(byte[] img2, float factor) {

		final int width = getWidth();
		final int height = getHeight();
		boolean bayerStartsWithG = getSystemSettings().getDebayerPattern().startsWithG();
		int startX = 0;

		for (int y = 0; y < height; y++) {

			if (bayerStartsWithG) {
				startX = y % 2 == 0 ? 0 : 1;
			} else {
				startX = y % 2 != 0 ? 0 : 1;
			}

			if (is16Bit) {

				for (int x = startX; x < width; x += 2) {

					// calculate the 2 dimensional postion in the array
					final int i = (y * width + x) * 2;
					// 16-bit pixels are two bytes, low byte first, at byte offset (y * width + x)
					// * 2.
					int val = (img2[i] & 0x00FF) + ((img2[i + 1] & 0x00FF) << 8);

					// multiply the pixel
					val = Math.min(65520, (int) ((val) * factor));

					img2[i] = (byte) (val & 0x00FF);
					img2[i + 1] = (byte) ((val & 0xFF00) >> 8);
				}

			} else {

				for (int x = startX; x < width; x += 2) {

					int i = y * width + x;
					// For 8-bit data a value of 200 times 1.2 gives 240, while 220 gives 264 and
					// is clamped to 255.
					int val = (int) (factor * (img2[i] & 0x00FF));
					img2[i] = (byte) (val > 0xFF ? 0xFF : val);
				}
			}
		}
	}

	/**
	 * Threaded form of applySoftwareGreen: the pool gets bands of rows from getYSlices, each band
	 * uses the same start-column rule per row, and the method returns only after all bands finish.
	 */
	public void applySoftwareGreenThreaded(final byte[] img2, final float factor) {

		final int width = getWidth();
		final int height = getHeight();
		boolean bayerStartsWithG = getSystemSettings().getDebayerPattern().startsWithG();

		for (final Integer[] slice : threadPool.getYSlices(height)) {

			threadPool.submit(new Runnable() {

				@Override
				public void run() {

					int startX = 0;

					for (int y = slice[0]; y < slice[1]; y++) {

						if (bayerStartsWithG) {
							startX = y % 2 == 0 ? 0 : 1;
						} else {
							startX = y % 2 != 0 ? 0 : 1;
						}

						if (is16Bit) {

							for (int x = startX; x < width; x += 2) {

								// calculate the 2 dimensional postion in the
								// array
								final int i = (y * width + x) * 2;
								int val = (img2[i] & 0x00FF) + ((img2[i + 1] & 0x00FF) << 8);

								// multiply the pixel
								val = Math.min(65520, (int) ((val) * factor));

								img2[i] = (byte) (val & 0x00FF);
								img2[i + 1] = (byte) ((val & 0xFF00) >> 8);
							}

						} else {

							for (int x = startX; x < width; x += 2) {

								int i = y * width + x;
								int val = (int) (factor * (img2[i] & 0x00FF));
								img2[i] = (byte) (val > 0xFF ? 0xFF : val);
							}
						}
					}
				}
			});
		}
		threadPool.waitUntilFinished();
	}

	@SuppressWarnings("unused")
	private void autoAdjustUSBTraffic(boolean adjust) {

		if (adjust) {
			int currentUsbTraffic = getValue(Control.USBTraffic);
			if (currentUsbTraffic - 2 >= getMinValue(Control.USBTraffic)) {
				setValue(currentUsbTraffic - 2, Control.USBTraffic);
			}

		}

	}

	@Override
	public int acquireImage(int[] imgData1, byte[] imgData2) throws FireCamException {

		prepareImageCapture();
		int rc = captureImage(imgData1, imgData2);

		return finishImageCapture(rc);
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
	public int getUnityGain() {
		// Unity gain in the camera's gain units: 200 * log10(factor * eMax), where the factor is
		// 16 in 8-bit mode and 1 in 16-bit mode. With eMax 0.5 this gives 180 in 8-bit mode (200 *
		// log10 8) and -60 in 16-bit mode.
		return (int) (200d * Math.log10((is16Bit ? 1 : 16) * eMax));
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
		// The current autoGain flag is sent with every manual gain change, so gain set while auto
		// is on stays in auto mode.
		libSetValue(GAIN, gain, autoGain);
	}

	@Override
	public int getGamma() {
		return gamma;
	}

	@Override
	public int getGammaMax() {
		// Gamma is handled in software through the lookup table, so its range is fixed here rather
		// than asked from the library.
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

	/**
	 * Overclock and fix pattern are offered only when their maximum is above 1, so a control the
	 * driver lists but cannot vary stays hidden; other controls follow the library's answer.
	 */
	private boolean isAvailable(int control) {

		if (control == OVERCLOCK) {
			if (libIsAvailable(control) && getMaxValue(Control.Overclock) > 1) {
				// only offer the control if it has more than one setting
				return true;
			}
			return false;
		} else if (control == FIX_PATTERN) {
			if (libIsAvailable(control) && getMaxValue(Control.FixPattern) > 1) {
				// only offer the control if it has more than one setting
				return true;
			}
			return false;
		} else {
			return libIsAvailable(control);
		}
	}

	@Override
	public Rectangle getROI() throws FireCamException {

			// The offset comes from fields kept by the base class, while width and height are read
			// live from the library.
			return new Rectangle(x, y, getWidth(), getHeight());
	}

	@Override
	public boolean supportsTimebase() {
		// this camera supports different timebasemodes
		return true;
	}

	@Override
	public String getShutterMsString() {
		// returns the current exposure as a string, differing between ms and us
		return CamHelper.getMsString(((float) getShutter()) / 1000f);
	}

	/**
	 * Shutter values are in microseconds: 2.5 ms becomes 2500 and 2500 becomes 2.5 ms.
	 */
	@Override
	public int getShutterValue(float ms) {
		return (int) (ms * 1000f);
	}

	@Override
	public float getShutterInMs(int v) {
		return ((float) v) / 1000f;
	}

	@Override
	public float getShutterInMsMax(Timebase tb) {
		return ((float) getShutterMax(tb)) / 1000f;
	}

	@Override
	public float getShutterInMsMin(Timebase tb) {
		return ((float) getShutterMin(tb)) / 1000f;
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
	 * Lower exposure limits per timebase in microseconds; T1 uses the driver's own minimum, T2 and
	 * T3 start at 1 ms, T4 at 100 ms and long exposure at 1 s. Any other timebase gives 0.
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

		}
		return 0;

	}

	/**
	 * Upper limits per timebase: 5 ms, 10 ms, 100 ms, 1 s and 2000 s for long exposure; any other
	 * timebase gives 0.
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
		// for this camera: normally auto exposure should be supported
		return true;
	}

	/**
	 * returns whether this camera can adjust gain automatically
	 */
	@Override
	public boolean supportsAutoGain() {
		// for this camera: normally auto gain should be supported
		return true;
	}

	@Override
	public void enableAutoExposure(boolean autoExposure) {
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
		// Only read while acquiring; the native value is in tenths of a degree, so 253 becomes
		// 25.3.
		if (acquisitionStarted) {
			setCcdTemp(libGetTemp() / 10.0f);
		}
	}

	@Override
	public void enableBinning(boolean enableBinning) {
		// Binning on means 2x2 in the library, off means 1x1.
		super.setBinning(enableBinning);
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
		// ZWO cams output raw bayer data;
		return isColorCam();
	}

	@Override
	protected List<Control> initAdditionalControls() {

		ArrayList<Control> additionalControls = new ArrayList<Control>();

		if (supportsAutoExposure()) {
			additionalControls.add(Control.AutoExposure);
		}
		if (supportsAutoGain()) {
			additionalControls.add(Control.AutoGain);
		}

		additionalControls.add(Control.Gamma);

		if (isAvailable(BRIGHTNESS)) {
			additionalControls.add(Control.Brightness);
		}

		if (isAvailable(W_RED)) {
			additionalControls.add(Control.WRed);
		}

		if (isAvailable(W_BLUE)) {
			additionalControls.add(Control.WBlue);
		}

		if (isColorCam()) {
			additionalControls.add(Control.WGreenOffset);
		}

		if (isAvailable(USB_TRAFFIC)) {
			additionalControls.add(Control.USBTraffic);
		}

		if (isAvailable(TARGETTEMP)) {
			additionalControls.add(Control.TargetTemp);
		}

		if (isAvailable(OVERCLOCK)) {
			additionalControls.add(Control.Overclock);
		}

		if (isAvailable(HARDWAREBIN)) {
			additionalControls.add(Control.HardwareBin);
		}

		if (isAvailable(HIGHSPEED)) {
			additionalControls.add(Control.HighSpeed);
		}

		if (isAvailable(FIX_PATTERN)) {
			additionalControls.add(Control.FixPattern);
		}

		if (isAvailable(ANTI_DEW)) {
			additionalControls.add(Control.AntiDew);
		}
		if (isAvailable(FAN_ON)) {
			additionalControls.add(Control.Fan);
		}
		return additionalControls;
	}

	/**
	 * Returns -1 for controls with no native ID, such as Gamma and WGreenOffset, which the callers
	 * then hand to the superclass.
	 */
	private int getControl(Control control) {

		switch (control) {
		case Gain:
			return 0;
		case Shutter:
			return 1;
		case Brightness:
			return 5;
		case WRed:
			return W_RED;
		case WBlue:
			return W_BLUE;
		case HighSpeed:
			return HIGHSPEED;
		case USBTraffic:
			return USB_TRAFFIC;
		case Overclock:
			return OVERCLOCK;
		case HardwareBin:
			return HARDWAREBIN;
		case TargetTemp:
			return TARGETTEMP;
		case Cooler:
			return COOLER_ON;
		case FixPattern:
			return FIX_PATTERN;
		case AntiDew:
			return ANTI_DEW;
		case Fan:
			return FAN_ON;
		default:
			return -1;
		}
	}

	@Override
	public int getMaxValue(IFireCam.Control control) {

		int i = getControl(control);

		if (i == 0) {
			return getGainMax();
		} else if (i == 1) {
			return getShutterMax();
		} else if (i == COOLER_ON) {
			// the cooler uses the maximum of the cooler power
			return libGetMax(COOLERPOWERPERC);
		} else {

			return i < 0 ? super.getMaxValue(control) : libGetMax(i);
		}

	}

	@Override
	public int getMinValue(IFireCam.Control control) {

		int i = getControl(control);

		if (i == 0) {
			return getGainMin();
		} else if (i == 1) {
			return getShutterMin();
		} else {

			return i < 0 ? super.getMinValue(control) : libGetMin(i);
		}

	}

	@Override
	public int getValue(IFireCam.Control control) {

		int i = getControl(control);

		if (i < 0) {
			return super.getValue(control);

		} else if (i == 0) {
			return getGain();
		} else if (i == 1) {
			return getShutter();

		} else {

			return libGetValue(i);
		}

	}

	@Override
	public void setValue(int value, IFireCam.Control control) {

		if (control == Control.Gamma) {
			setGamma(value);
			return;
		}

		int i = getControl(control);

		if (i < 0) {
			super.setValue(value, control);
		} else if (i == 0) {

			setGain(value);
		} else if (i == 1) {

			setShutter(value);
		} else {

			if (control == IFireCam.Control.WRed && value == 1) {
				System.out.println();
			}
			libSetValue(i, value);
		}

	}

	@Override
	public void setEnabled(IFireCam.Control control, boolean enable) {

		if (control == Control.Gamma) {
			enableGamma(enable);

		} else if (control == Control.Shutter) {

			// Control.Shutter is treated exactly like Control.AutoExposure.
			autoExp = enable;
			libSetValue(SHUTTER, getShutter(), enable);

		} else if (control == Control.AutoWB) {

			autoWB = enable;
			libSetValue(W_BLUE, getValue(Control.WBlue), enable);
			libSetValue(W_RED, getValue(Control.WRed), enable);

		} else if (control == Control.AutoExposure) {

			autoExp = enable;

			libSetValue(SHUTTER, getShutter(), enable);

		} else if (control == Control.AutoGain) {

			autoGain = enable;
			libSetValue(GAIN, getGain(), enable);

		} else if (control == Control.HighSpeed) {
			useHighspeed = enable;
			libSetValue(HIGHSPEED, useHighspeed ? 1 : 0);
		} else if (control == Control.HardwareBin) {
			useHardwareBin = enable;
			libSetValue(HARDWAREBIN, useHardwareBin ? 1 : 0);
		} else if (control == Control.TargetTemp) {
			useCooler = enable;
			libSetValue(COOLER_ON, useCooler ? 1 : 0);
		} else if (control == Control.USBTraffic) {
			// Enabled means manual traffic, so autoUSBTraffic holds the opposite of the switch.
			autoUSBTraffic = !enable;
		} else if (control == Control.AntiDew) {
			useAntiDew = enable;
			libSetValue(ANTI_DEW, useAntiDew ? 1 : 0);
		} else if (control == Control.Fan) {
			useFan = enable;
			libSetValue(FAN_ON, useFan ? 1 : 0);
		} else {
			super.setEnabled(control, enable);
		}

	}

	@Override
	public boolean isEnabled(IFireCam.Control control) {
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
		} else if (control == Control.USBTraffic) {
			return !autoUSBTraffic;
		} else if (control == Control.AntiDew) {
			return useAntiDew;
		} else if (control == Control.Fan) {
			return useFan;
		} else {
			return super.isEnabled(control);
		}
	}

	public int getLostFrames() {
		return libGetLostFrames();
	}

	@Override
	public void showSettingsDialog() {
		// nothing to do here
	}

	@Override
	protected String getErrorDesc() {
		return libGetErrorDesc();
	}

	@Override
	public short getScale16BitToShort() {
		// scale factor for converting 16 bit data
		return 16;
	}

	@Override
	public int getShutterStepSize() {

		switch (getTimebase()) {
		case T1:
			return 50;
		case T4:
			return 1000;
		case T3:
			return 500;
		case T2:
			return 100;
		case LONG_EXPOSURE:
			return 100000;
		default:
			return 100;
		}

	}

	@Override
	public void startAcquisition() {
		if (acquisitionStarted) {
			return;
		}
		// The started flag is set only when the native call returns 0.
		acquisitionStarted = libStartAcquisition() == 0;

		if (!acquisitionStarted) {
			logError("Failed to start image acquisition: ");
		} else {

			// In long exposure mode the shutter value is applied again
			// after acquisition was started
			if (isLongExposure() && shutter > 0) {
				setShutter(shutter);
			}

		}
	}

	@Override
	public void stopAcquisition() {
		// The flag is cleared before the native stop, and nothing is called when acquisition is
		// not running.
		if (acquisitionStarted) {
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
	public boolean isASI() {
		return true;
	}

	@Override
	public void closeCam() throws FireCamException {

		stopAcquisition();
		libCloseCam();
	}

	/**
	 * returns the first default format containing the given ROI, or the full
	 * sensor size if none does
	 */
	private Rectangle getFormatNextTo(Rectangle roi) {

		for (Rectangle defaultFormat : getDefaultROIs()) {
			if (defaultFormat.contains(roi)) {
				return defaultFormat;
			}
		}

		return new Rectangle(getMaxWidth(), getMaxHeight());

	}

	@Override
	public Rectangle getValidROI(Rectangle newROI) {

		if (libIsUSB3Camera()) {
			return super.getValidROI(newROI);
		}

		int maxWidth = getMaxWidth();
		int maxHeight = getMaxHeight();
		if (newROI.width * newROI.height % 1024 == 0) {
			return ensureValidXYOffset(newROI);
		}

		for (int width = newROI.width - 20; width < Math.min(newROI.width + 20, maxWidth); width++) {
			for (int height = newROI.height - 20; height < Math.min(newROI.height + 20, maxHeight); height++) {
				if (width % 4 == 0 && height % 2 == 0 && width * height % 1024 == 0) {
					return ensureValidXYOffset(new Rectangle(newROI.x, newROI.y, width, height));
				}
			}
		}
		return new Rectangle(0, 0, getMaxWidth(), getMaxHeight());
	}

	@Override
	public int getImageHStep() {
		
		if (libIsUSB3Camera()) {
			return 8;
		}

		for (int step = 4; step <= getMaxWidth(); step += 4) {
			if ((getWidth() + step) * getHeight() % 1024 == 0) {
				return step;
			}
		}
		return 0;
	}

	@Override
	public int getImageVStep() {

		if (libIsUSB3Camera()) {
			return 2;
		}
			
		for (int step = 2; step <= getMaxHeight(); step += 2) {
			if ((getHeight() + step) * getWidth() % 1024 == 0) {
				return step;
			}
		}
		return 0;
	}

	@Override
	public void moveROI(Rectangle newROI) throws FireCamException {
		
		stopAcquisition();

		final int rc = libSetClip(newROI.x, newROI.y, newROI.width, newROI.height);
		if (rc != 0) {
			logError("Failed to move ROI (" + newROI.x + "," + newROI.y + "," + newROI.width + "," + newROI.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}

		super.updateROI(newROI);

		LOG.log(Level.INFO, "ROI moved to (" + newROI.x + "," + newROI.y + "," + newROI.width + "," + newROI.height + ")");

		startAcquisition();
	}

	@Override
	public void setROI(Rectangle newROI) throws FireCamException {
		
		// Unlike moveROI, the rectangle is first adjusted by getValidROI and acquisition is
		// neither stopped nor restarted here.
		newROI = getValidROI(newROI);

		final int rc = libSetClip(newROI.x, newROI.y, newROI.width, newROI.height);
		if (rc != 0) {
			logError("Failed to set ROI (" + newROI.x + "," + newROI.y + "," + newROI.width + "," + newROI.height + ")");
			throw new FireCamException(libGetErrorDesc());
		}

		super.updateROI(newROI);

		LOG.log(Level.INFO, "ROI set to (" + newROI.x + "," + newROI.y + "," + newROI.width + "," + newROI.height + ")");
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
		// no preparation needed
	}

	@Override
	public void setMode(int mode) throws FireCamException {
		int rc = 0;

		rc = libSetVideoMode(mode);
		if (rc != 0) {
			logError("Unable to set video mode " + (mode == MONO_8 ? "MONO_8" : "MONO_16"));
			throw new FireCamException("Unable to set video mode");
		}

		super.setMode(mode);

		// The table is rebuilt because its size depends on the bit depth.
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
		// The value is cached before sending, so startAcquisition can apply it again later.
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
	public void pulseGuide(final IAutoguider.Direction direction, final int timeMS) {

		// libPulseGuide call will take time. So we call it asynchronously
		Log.logInfo("ASI camera guiding to: " + direction.toString() + " with " + timeMS + " ms");
		new Thread(new Runnable() {
			@Override
			public void run() {
				libPulseGuide(direction.ordinal(), timeMS);
			}
		}).start();


	}

	@Override
	public boolean supportsTemperature() {
		return !isASI130Camera();
	}

	@Override
	public int getMaxLostFramesCount() {
		return 80;
	}

	@Override
	public String getDetailedName(String additionalInfo) {
		if(StringUtil.isEmpty(additionalInfo)){
			return getName();
		}else{
			if(hasCooler && useCooler){
				return String.format("%s (T=%s  Cooler=%s%%) %s", getName(), additionalInfo, libGetValue(COOLERPOWERPERC), this.usbHost);
			}else{
				return String.format("%s (T=%s) %s", getName(), additionalInfo, this.usbHost);
			}
		}
	}

	@Override
	public Debayer.BayerPattern getBayerPattern() {
		// Native codes 0 to 3 map to RG, BG, GR and GB; -1 or any other code falls back to the
		// base class pattern.
		switch(libBayerPattern()){
		case 0: return Debayer.BayerPattern.RG;
		case 1: return Debayer.BayerPattern.BG;
		case 2: return Debayer.BayerPattern.GR;
		case 3: return Debayer.BayerPattern.GB;
		case -1:
		default:
			return super.getBayerPattern();
		}
	}

	@Override
	public void resetColorValues() {

		if(isASI224Camera()){
			setValue(52, Control.WRed);
			setValue(95, Control.WBlue);
		}else if(isASI462Camera()){
			setValue(69, Control.WRed);
			setValue(86, Control.WBlue);
		}else{
			setValue(50, Control.WRed);
			setValue(90, Control.WBlue);
		}
		setValue(0, Control.WGreenOffset);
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
		binning = bin;
		binningEnabled = bin>1;
		getCamInfo().isBin2 = binningEnabled;
		return libSetBinning(bin);
	}

	@Override
	protected int getDefaultValueIfOutOfRange(Control c) {
		// Out-of-range gamma resets to 50, the neutral value that captureImage skips.
		if(c == Control.Gamma){
			return 50;
		}else{
			return super.getDefaultValueIfOutOfRange(c);
		}
	}

	@Override
	public float getElectronsADU() {
		return libGetElectronsPerADU();
	}

	@Override
	public int getBitDepth() {
		// In 8-bit mode the depth is always 8; only 16-bit mode reports the sensor's native depth.
		return this.is16Bit ? libGetBitDepth()  : 8;
	}

	@Override
	public String getTooltip(Control c) {
		
		// Controls listed here get tooltips from the resource bundle; others use the base class
		// text.
		switch (c) {
		case Gain: return Resource.getString("CamTooltipAsi.Gain");
		case Gamma: return Resource.getString("CamTooltipAsi.Gamma");
		case Brightness: return Resource.getString("CamTooltipAsi.Brightness");
		case WGreenOffset: return Resource.getString("CamTooltipAsi.WGreenOffset");
		case HighSpeed: return Resource.getString("CamTooltipAsi.HighSpeed");
		case USBTraffic: return Resource.getString("CamTooltipAsi.USBTraffic");
		case HardwareBin: return Resource.getString("CamTooltipAsi.HardwareBin");
		case FixPattern: return Resource.getString("CamTooltipAsi.FixPattern");
		case AntiDew: return Resource.getString("CamTooltipAsi.AntiDew");
		default: return super.getTooltip(c);
		}
	}

	@Override
	public boolean supportsResetColorValues() {
		return true;
	}
}
