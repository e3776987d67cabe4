/*
 * Connects the BaslerCam capture primitives to a native library for Basler GigE cameras. A static
 * initializer loads the library once, when the class is loaded, and records success in a flag.
 * primLibCheckLink reads that flag and fails early instead of calling native code. Most prim
 * methods pass straight through to a native lib method. A few change the values: video mode 2
 * becomes 1 on Ace models, shutter limits are narrowed, and long-exposure frames are wrapped in a
 * line-inverter pulse. Shutter values are thousandths of a millisecond, except in long-exposure
 * mode, where they are whole milliseconds; the timebase limits and conversion methods are built on
 * that unit.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;

import java.util.List;
import java.util.logging.Level;

/**
 * Camera delegate class for Basler GigE cameras
 */
public class BaslerGigECam extends BaslerCam {

	/**
	 * The platform turns this name into a file name before loading, for example BaslerGigECam.dll
	 * on Windows.
	 */
	private static final String libraryName = "BaslerGigECam";
	/**
	 * Only the static initializer sets this. Calling a native method while it is false would throw
	 * UnsatisfiedLinkError.
	 */
	private static boolean libraryLoaded = false;
	
	static {
		// Catches Throwable because a load failure arrives as an Error such as
		// UnsatisfiedLinkError. The class still initializes, with libraryLoaded left false.
		try {
			System.loadLibrary(libraryName);
			libraryLoaded = true;
			Log.logInfo(BaslerCam.class.getName() + "<init>: loaded library " + libraryName);
		} catch (Throwable t) {
			Log.logError("Could not load library " + libraryName + ".dll", t);
		}
	}

	
	public BaslerGigECam() {
		super();
	}
	
	// native methods
	private native int  libCheckLink(); 
	/**
	 * Every lib method below is implemented in the native library. Each throws
	 * UnsatisfiedLinkError if that library did not load.
	 */
	private native int  libInitCam();
	private native void libCloseCam();
	private native void libSetVideoMode(int videoMode);
	private native int  libStartAcquisition(int bufferCount);
	private native void libStopAcquisition();
	private native int  libAcquireSingleFrame(int[] image, byte[] byteImage, boolean doNotReorder);
	private native int  libSetClip(int startx, int starty, int dx, int dy);
	private native int  libGetHeight();
	private native int  libGetWidth();
	private native int  libGetMaxHeight();
	private native int  libGetMaxWidth();
	private native int  libEnableBinning(boolean enableBinning);
	private native void libEnableAutoExposure(boolean enableAutoExposure);
	private native void libSetAutoExposureTargetValue(int value);
	private native float libGetExposureTimebase();
	private native int libSetExposureTimebase(float timebaseInMs);
	private native int  libGetAutoExposureEnabled();
	private native void libEnableLongExposureMode(boolean longExposure);
	private native void libToggleLineInverter(boolean on);
	private native int  libGetShutterRaw();
	private native int  libGetShutterMin();
	private native int  libGetShutterMax();
	private native int  libSetShutterRaw(int value);
	
	private native int  libGetGainRaw();
	private native int  libGetGainMin();
	private native int  libGetGainMax();
	private native int  libSetGainRaw(int value);
		
	private native int  libGetValue( int property );
	private native int  libGetMin( int property );
	private native int  libGetMax( int property );
	private native void libSetValue( int property, int value );
	private native boolean libIsAvailable( int property );
	private native boolean libIsOnOffSupported( int property );
	private native boolean libIsEnabled( int property );
	private native void libSetEnabled( int property, boolean value );
	private native float  libGetTemperature();
	private native int  libEnableLUT(boolean enable);
	private native int  libGetLUTEnabled();
	private native void libEnableFPS(boolean enable); 	
	private native void libSetFPS(float value);
	private native String libGetCameraModel();
	private native String libGetCameraVendor();
	private native String libGetCameraUniqueID();
	private native String libGetCameraFirmwareVersion();
	private native String libGetError();
	private native boolean libIsColorCam();
	private native int libGetLostFrames();
		
	
	@Override
	public void init() throws FireCamException {
		// The superclass setup runs first, then the timebase is forced to T2, the same value
		// getInitialTimebase returns.
		super.init();
		// set the default timebase
		setTimebase(Timebase.T2);
	}

	// java delegation methods
	@Override
	protected int primLibCheckLink() {
		// Returns 1 without touching native code when the library is missing. The native call
		// would throw rather than return a code.
		if (!libraryLoaded) { return 1; }
		return libCheckLink();
	}

	@Override
	protected int primLibInitCam() {
		return libInitCam();
	}

	@Override
	protected void primLibCloseCam() {
		libCloseCam();
	}

	@Override
	protected void primLibSetLUT(short[] LUT) {
		// not used
	}

	@Override
	protected void primLibSetVideoMode(int videoMode) {
		int effectiveVideomode = videoMode;
		// Example: requesting mode 2 on an Ace model sends 1 to the library and logs
		// "primLibSetVideoMode -> 1". Every other mode and model is passed through unchanged.
		if (videoMode == 2 && isAce()) {
			// Ace cameras: mode 2 is replaced by mode 1
			effectiveVideomode = 1;
		}
		libSetVideoMode(effectiveVideomode);
		LOG.log(Level.INFO, "primLibSetVideoMode -> " + effectiveVideomode);
	}

	@Override
	protected int primLibStartAcquisition(int bufferCount) {
		final int retval = libStartAcquisition(bufferCount);
		// Only a nonzero code is logged. The code is still returned so the caller decides how to
		// handle the failure.
		if (retval != 0) {
			logError("Could not start image acquisition -> ");
		}
		return retval;
	}

	@Override
	protected void primLibStopAcquisition() {
		libStopAcquisition();
	}

	@Override
	protected int primLibAcquireSingleFrame(int[] image, byte[] byteImage, boolean doNotReorder) {
		// long exposure: hold the line inverter on for the shutter duration
		if (isLongExposure()) {
			// The sleep is in milliseconds, which matches getShutterInMs returning the raw value
			// unchanged in this mode. A raw shutter of 5000 keeps the inverter on for 5 seconds
			// before the frame is read.
			libToggleLineInverter(true);
			try {
				Thread.sleep(getShutter());
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The inverter is still switched off and the frame
				// still read, so an interrupt shortens the exposure but does not skip the capture.
				Thread.currentThread().interrupt();
			}
			libToggleLineInverter(false);
		}

		final int retval = libAcquireSingleFrame(image, byteImage, doNotReorder);
		if (retval != 0) {
			logError("primLibAcquireSingleFrame");
		}
		return retval;
	}
	

	@Override
	protected String getErrorDesc() {
		final StringBuffer sb = new StringBuffer();
		// The CRLF and tab prefix place the native error text on its own indented line when it is
		// appended to a message.
		sb.append("\r\n\tError: " + libGetError());
		return sb.toString();
	}

	@Override
	protected int primLibSetClip(int startx, int starty, int dx, int dy) {
		return libSetClip(startx, starty, dx, dy);
	}

	@Override
	protected int primLibGetHeight() {
		return libGetHeight();
	}

	@Override
	protected int primLibGetWidth() {
		return libGetWidth();
	}

	@Override
	protected int primLibGetMaxHeight() {
		return libGetMaxHeight();
	}

	@Override
	protected int primLibGetMaxWidth() {
		return libGetMaxWidth();
	}

	@Override
	protected void primLibEnableAutoExposure(boolean enableAutoExposure) {
		libEnableAutoExposure(enableAutoExposure);
	}
	
	@Override
	protected void primLibSetAutoExposureTargetValue(int value) {
		libSetAutoExposureTargetValue(value);
	}

	@Override
	protected float primLibGetExposureTimebase() {
		return libGetExposureTimebase();
	}

	@Override
	protected int primLibSetExposureTimebase(float timebase) {
		return libSetExposureTimebase(timebase);
	}

	@Override
	protected int primLibGetAutoExposureEnabled() {
		return libGetAutoExposureEnabled();
	}

	@Override
	protected int primLibGetShutterRaw() {
		return libGetShutterRaw();
	}

	@Override
	protected int primLibGetShutterMin()
	{
		// Moves the minimum one step inside the native range. With the max below, a native range
		// of 10..1000 is reported as 11..999.
		return libGetShutterMin() + 1;
	}

	@Override
	protected int primLibGetShutterMax()
	{
		return libGetShutterMax() - 1;
	}

	@Override
	protected int primLibSetShutterRaw(int rawShutter)
	{
		return libSetShutterRaw(rawShutter);
	}

	protected int primLibGetGainRaw()
	{
		return libGetGainRaw();
	}

	protected int primLibGetGainMin()
	{
		return libGetGainMin();
	}

	protected int primLibGetGainMax()
	{
		return libGetGainMax();
	}

	protected int primLibSetGainRaw(int rawGain)
	{
		return libSetGainRaw(rawGain);
	}

	@Override
	protected float primLibGetTemperature() {
		return libGetTemperature();
	}

	@Override
	protected int primLibEnableLUT(boolean enable) {
		return libEnableLUT(enable);
	}

	@Override
	protected int primLibGetLUTEnabled() {
		return libGetLUTEnabled();
	}

	@Override
	protected void primLibEnableFPS(boolean enable) {
		libEnableFPS(enable);
	}

	@Override
	protected void primLibSetFPS(float value) {
		libSetFPS(value);
		
	}

	@Override
	protected String primLibGetCameraModel() {
		return libGetCameraModel();
	}

	@Override
	protected String primLibGetCameraVendor() {
		return libGetCameraVendor();
	}
	
	@Override
	protected String primLibGetCameraUniqueID() {
		return libGetCameraUniqueID();
	}

	@Override
	protected String primLibGetCameraFirmwareVersion() {
		return libGetCameraFirmwareVersion();
	}

	@Override
	public boolean supportsTimebase() {
		// Only Ace and Scout models get per-timebase shutter ranges. Other models fall back to the
		// native limits in getShutterMax and getShutterMin.
		if (!isAce() && !isScout()) {
			return false;
		} else {
			return true;
		}
		
	}
	
	@Override
	public float getShutterInMs(int rawShutter) {
		if (isLongExposure()) {
			// The long-exposure raw unit is already milliseconds. Otherwise the raw unit is
			// thousandths of a millisecond, so 2500 gives 2.5 ms normally and 2500 ms in long
			// exposure.
			return rawShutter;
		} else {
			return rawShutter / 1000.0f;
		}
	}

	/**
	 * Inverse of getShutterInMs, truncating toward zero. For example, 2.5004 ms becomes 2500, and
	 * in long exposure 2.9 becomes 2.
	 */
	public int getShutterValue(float ms) {
		if (isLongExposure()) {
			return (int) ms;
		}
		return (int) (ms * 1000);
	}

	@Override
	protected void initTimebases(List<Timebase> timebases) {
		// All four timebases are added whatever the model. supportsTimebase decides separately
		// whether their specific limits apply.
		timebases.add(Timebase.T1);
		timebases.add(Timebase.T2);
		timebases.add(Timebase.T3);
		timebases.add(Timebase.LONG_EXPOSURE);
		
	}
	
	@Override
	public int getShutterMax(Timebase tb) {
		if (!supportsTimebase()) {
			return primLibGetShutterMax();
		}
		// In raw units, T1 tops out at 10000 (10 ms) and T2 at 100000 (100 ms). T3 reaches the
		// native maximum, and LONG_EXPOSURE caps at 60000, read as milliseconds, so 60 s.
		switch (tb) {
		case T1 : return 10000;
		case T2 : return 100000;
		case T3 : return primLibGetShutterMax();
		case LONG_EXPOSURE : return 60000;
		default : return primLibGetShutterMax();
		}
	}

	@Override
	public int getShutterMin(Timebase tb) {
		if (!supportsTimebase()) {
			return primLibGetShutterMin();
		}
		// Paired with the maxima above: T2 spans 5000..100000 and overlaps the top of T1. T3
		// starts exactly where T2 ends. LONG_EXPOSURE starts at 1000 ms.
		switch (tb) {
		case T1 : return primLibGetShutterMin();
		case T2 : return 5000;
		case T3 : return 100000;
		case LONG_EXPOSURE : return 1000;
		default : return primLibGetShutterMin();
		}
	}

	@Override
	public int getTimebaseValue(Timebase timebase) {
		// Returns 1 for every timebase. In this class, scaling between raw and millisecond values
		// comes from getShutterInMs and getShutterValue.
		return 1;
	}

	@Override
	public void enableBinning(boolean enable) throws FireCamException {
		// The native call runs first, and the superclass state is updated only when it returns 0.
		// On failure the recorded binning state stays unchanged and the exception is thrown.
		if (libEnableBinning(enable) != 0) {
			throw new FireCamException("Unable to set binning");
		} else {
			super.setBinning(enable);
		}
	}

	@Override
	protected boolean primIsColorCam() {
		return libIsColorCam();
	}
	
	@Override
	protected int primLibGetMax(int property) {
		return libGetMax(property);
	}

	@Override
	protected int primLibGetMin(int property) {
		return libGetMin(property);
	}
	
	@Override
	protected int primLibGetValue(int property) {
		return libGetValue(property);
	}

	@Override
	protected boolean primLibIsAvailable(int property) {
		return libIsAvailable(property);
	}

	@Override
	protected boolean primLibIsEnabled(int property) {
		return libIsEnabled( property );
	}

	@Override
	protected boolean primLibIsOnOffSupported(int property) {
		return libIsOnOffSupported(property);
	}

	@Override
	protected void primLibSetEnabled(int property, boolean value) {
		libSetEnabled(property, value);
	}

	@Override
	protected void primLibSetValue(int property, int value) {
		libSetValue( property, value );
	}
	
	@Override
	protected int primLibGetLostFrames() {
		return libGetLostFrames();
	}
	
	@Override
	protected String primLibGetError() {
		return libGetError();
	}

	@Override
	protected void primLibEnableLongExposureMode(boolean enable) {
		libEnableLongExposureMode(enable);
	}

	@Override
	protected void primLibToggleLineInverter(boolean on) {
		libToggleLineInverter(on);		
	}

	@Override
	protected Timebase getInitialTimebase() {
		return Timebase.T2;
	}

	@Override
	protected int primLibEnableBinning(boolean enable) {
		// Returns the native code directly, without throwing or updating the superclass binning
		// state the way enableBinning does.
		return libEnableBinning(enable);
	}

	public CamInterface getInterface() {
		return CamInterface.BASLER_GIGE;
	}

}
