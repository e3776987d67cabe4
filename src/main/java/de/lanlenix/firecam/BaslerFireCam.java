/*
 * Connects the camera framework's primitive hooks to a native library that is loaded once, when
 * the class initializes. Most prim methods pass their arguments straight to a matching native
 * method. The class adds its own handling of shutter and timebase. In long-exposure mode, raw
 * shutter values are plain milliseconds, and each frame grab first holds the line inverter on for
 * that long. Otherwise raw shutter values are converted through the active timebase's value.
 * Preset timebase values come from the native minimum and maximum of feature id 9, and the
 * starting timebase is the preset that matches the camera's current timebase.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;

import java.util.List;
import java.util.logging.Level;

public class BaslerFireCam extends BaslerCam {

	private static final String libraryName = "BaslerFireCam";
	
	/**
	 * Set only by the static initializer. While it is false, primLibCheckLink reports failure
	 * without any native call, because calling a native method whose library is not loaded throws
	 * UnsatisfiedLinkError.
	 */
	private static boolean libraryLoaded = false;
	
	static {
		libraryLoaded = SystemInfo.loadDLL(libraryName);
	}
	
	private native int libCheckLink();
	private native int libInitCam(); 
	private native void libCloseCam();
	private native void libSetVideoMode(int videoMode);
	private native int libStartAcquisition(int frameRate);
	private native void libStopAcquisition();

	/**
	 * Fills the caller's pixels and rawBytes arrays. A nonzero return is treated as an error by
	 * primLibAcquireSingleFrame.
	 */
	private native int libAcquireSingleFrame(int[] pixels, byte[] rawBytes, boolean requiresFullFrame);
	
	private native int libEnableBinning(boolean soft);

	private native int libSetClip(int x, int y, int w, int h);

	private native int libGetHeight();
	private native int libGetWidth();
	private native int libGetMaxHeight();
	private native int libGetMaxWidth();
	
	private native void libEnableAutoExposure(boolean enable);
	private native void libSetAutoExposureTargetValue(int targetValue);
	private native float libGetExposureTimebase();
	private native int libSetExposureTimebase(float value);
	private native int libGetAutoExposureEnabled();
	
	private native void libEnableLongExposureMode(boolean enable);
	
	private native void libToggleLineInverter(boolean invert);
	
	private native int libGetShutterRaw();
	private native int libGetShutterMin();
	private native int libGetShutterMax();

	private native int libSetShutterRaw(int value);
	
	private native int libGetGainRaw();
	private native int libGetGainMin();
	private native int libGetGainMax();

	private native int libSetGainRaw(int gain);
	
	
	private native int libGetValue(int feature);
	private native int libGetMin(int feature);
	private native int libGetMax(int feature);

	private native void libSetValue(int feature, int value);

	private native boolean libIsAvailable(int feature);
	private native boolean libIsOnOffSupported(int feature);
	private native boolean libIsEnabled(int feature);

	private native void libSetEnabled(int feature, boolean enabled);
	
	private native float libGetTemperature();

	private native int libEnableLUT(boolean lutEnabled);
	private native int libGetLUTEnabled();
	
	private native void libEnableFPS(boolean fpsEnabled);
	private native void libSetFPS(float fps);
	
	private native String libGetCameraModel();
	private native String libGetCameraVendor();
	private native String libGetCameraUniqueID();
	private native String libGetCameraFirmwareVersion();
	
	private native boolean libIsColorCam();
	
	private native int libGetLostFrames();
	
	@Override
	protected int primLibCheckLink() {
		// Returns 1 when loading failed, so the link check fails before any native method is
		// touched.
		if (!libraryLoaded)
			return 1;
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
	/**
	 * The table contents never reach native code; only switching the LUT on or off is forwarded,
	 * through primLibEnableLUT.
	 */
	@Override
	protected void primLibSetLUT(short[] lut) {
		// not supported
	}
	@Override
	protected void primLibSetVideoMode(int videoMode) {
		libSetVideoMode(videoMode);
		LOG.log(Level.INFO, "primLibSetVideoMode -> " + videoMode);
	}
	@Override
	protected int primLibStartAcquisition(int imgFps) {
		int err = libStartAcquisition(imgFps);
		if (err != 0) {
			logError("Could not start image acquisition -> ");
		}
		return err;
	}
	@Override
	protected void primLibStopAcquisition() {
		libStopAcquisition();
		
	}
	
	@Override
	protected int primLibAcquireSingleFrame(int[] pixels, byte[] rawBytes, boolean requiresFullFrame) {
		
		// In long exposure, getShutter() is read as milliseconds, the same unit getShutterInMs
		// returns unchanged in that mode, so a shutter of 5000 holds the inverter on for 5 seconds
		// before the frame is read.
		if (isLongExposure()) {
			
			libToggleLineInverter(true);
			
			try {
				// Blocks the calling thread for the whole exposure.
				Thread.sleep((long)getShutter());
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can see it. The inverter is still
				// switched back and the frame is still read.
				Thread.currentThread().interrupt();
			}
			
			libToggleLineInverter(false);
			
		}
		
		int err = libAcquireSingleFrame(pixels, rawBytes, requiresFullFrame);
		if (err != 0) {
			logError("primLibAcquireSingleFrame");
		}
		return err;
		
	}
	@Override
	protected int primLibSetClip(int x, int y, int w, int h) {
		return libSetClip(x, y, w, h);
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
	protected void primLibEnableAutoExposure(boolean enable) {
		libEnableAutoExposure(enable);		
	}
	@Override
	protected void primLibSetAutoExposureTargetValue(int targetValue) {
		libSetAutoExposureTargetValue(targetValue);		
	}
	@Override
	protected float primLibGetExposureTimebase() {
		return libGetExposureTimebase();
	}
	@Override
	protected int primLibSetExposureTimebase(float value) {
		return libSetExposureTimebase(value);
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
	protected int primLibGetShutterMin() {
		return libGetShutterMin();
	}
	@Override
	protected int primLibGetShutterMax() {
		return libGetShutterMax();
	}
	@Override
	protected int primLibSetShutterRaw(int value) {
		return libSetShutterRaw(value);
	}

	protected int primLibGetGainRaw() {
		return libGetGainRaw();
	}

	protected int primLibGetGainMin() {
		return libGetGainMin();
	}

	protected int primLibGetGainMax() {
		return libGetGainMax();
	}

	protected int primLibSetGainRaw(int gain) {
		return libSetGainRaw(gain);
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
	protected void primLibSetFPS(float fps) {
		libSetFPS(fps);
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
	protected boolean primIsColorCam() {
		return libIsColorCam();
	}

	@Override
	protected int primLibGetMax(int id) {
		return libGetMax(id);
	}

	@Override
	protected int primLibGetMin(int id) {
		return libGetMin(id);
	}

	@Override
	protected int primLibGetValue(int id) {
		return libGetValue(id);
	}

	@Override
	protected boolean primLibIsAvailable(int id) {
		return libIsAvailable(id);
	}

	@Override
	protected boolean primLibIsEnabled(int id) {
		return libIsEnabled(id);
	}

	@Override
	protected boolean primLibIsOnOffSupported(int id) {
		return libIsOnOffSupported(id);
	}

	@Override
	protected void primLibSetEnabled(int id, boolean value) {
		libSetEnabled(id, value);
	}

	@Override
	protected void primLibSetValue(int id, int value) {
		libSetValue(id, value);
	}
	
	@Override
	protected int primLibGetLostFrames() {
		return libGetLostFrames();
	}

	/**
	 * No native error text is queried; the fixed string "?" is returned.
	 */
	@Override
	protected String primLibGetError() {
		return "?";
	}
	
	@Override
	protected void primLibEnableLongExposureMode(boolean enable) {
		libEnableLongExposureMode(enable);
	}
	
	@Override
	protected void primLibToggleLineInverter(boolean invert) {
		libToggleLineInverter(invert);
	}
	
	@Override
	public int getShutterMax(Timebase timebase) {
		// In long exposure the raw units are milliseconds, so 60000 caps the exposure at 60
		// seconds. Other timebases use the native limit.
		int shutterMax = timebase == Timebase.LONG_EXPOSURE ? 60000 : primLibGetShutterMax();
		Log.logInfo("Shutter max for timebase: " + timebase.toString() + " is: " + shutterMax);
		return shutterMax;
	}

	@Override
	public int getShutterMin(Timebase timebase) {
		// The long-exposure minimum is 1000 raw units, which is one second.
		return timebase == Timebase.LONG_EXPOSURE ? 1000 : primLibGetShutterMin();
	}
	
	@Override
	public float getShutterInMs(int rawShutter) {
		if (isLongExposure())
			return (float)rawShutter;
		// Raw units times the timebase value give microseconds, so dividing by 1000 gives
		// milliseconds: raw 500 at value 20 gives 500 * 20 / 1000 = 10 ms.
		return ((float)rawShutter * getTimebase().getValue(this))/1000f;
	}
	
	@Override
	public int getShutterValue(float ms) {
		// Inverse of getShutterInMs: 10 ms with a timebase value of 20 gives 500.
		if (isLongExposure())
			return (int)ms;
		// The cast truncates. For example, 10.03 ms at value 20 gives 501.5, which becomes 501, so
		// a round trip through getShutterInMs can lose a fraction.
		return (int)((ms * 1000f) / getTimebase().getValue(this));
	}
	
	@Override
	public int getTimebaseValue(Timebase tb) {
		// Adds 1 to the native minimum. A native minimum of 0 gives tbMin 1, which selects the
		// fixed fallbacks 20, 40 and 60. A minimum of 19 gives T1 = 20, T2 = 30 and T3 = 50.
		int tbMin = libGetMin(9) + 1;
		int tbVal;
		switch (tb) {
		case T1:
			tbVal = tbMin > 1 ? tbMin : 20;
			break;
		case T2:
			tbVal = tbMin > 1 ? tbMin + 10 : 40;
			break;
		case T3:
			tbVal = tbMin > 1 ? tbMin + 30 : 60;
			break;
		case T4:
			// get tbMax
			int tbMax = libGetMax(9) - 1;
			// Uses one less than the native maximum. If that is not positive, 60 is used, which
			// equals T3's fallback.
			tbVal = tbMax > 0 ? tbMax : 60;
			break;
		case LONG_EXPOSURE:
			// This value is not used in the shutter conversions, because getShutterInMs and
			// getShutterValue bypass the timebase in long exposure.
			tbVal = 1; 
			break;
		default:
			// Any other constant gets the same value as T1.
			tbVal = tbMin > 1 ? tbMin : 20;
		}
		return tbVal;
	}

	@Override
	public boolean supportsTimebase() {
		return true;
	}


	@Override
	protected void initTimebases(List<Timebase> supTimebases) {
		// Sets icons on the shared Timebase constants, so the change is seen everywhere those
		// constants are used.
		Timebase.T1.icon = Images.SUN_HALPHA_BIG;
		Timebase.T2.icon = Images.MOON_BIG;
		Timebase.T3.icon = Images.JUPITER_BIG;
		Timebase.T4.icon = Images.SATURN_BIG;
		// The order of these adds is the order getInitialTimebase searches in.
		supTimebases.add(Timebase.T1);
		supTimebases.add(Timebase.T2);
		supTimebases.add(Timebase.T3);
		supTimebases.add(Timebase.T4);
		supTimebases.add(Timebase.LONG_EXPOSURE);

	}

	@Override
	protected Timebase getInitialTimebase() {
		// Truncates the camera's current timebase to an int, then returns the first supported
		// timebase whose computed value equals it. If two values coincide, list order decides. For
		// example, T3 and T4 can both be 60 on the fallback path, and T3 is then chosen.
		int curTBValue = (int)primLibGetExposureTimebase();
		for (Timebase tb : supportedTimebases()) {
			if (tb.getValue(this) == curTBValue)
				return tb;
		}
		// Used when no supported timebase value matches the camera's current setting.
		return super.getInitialTimebase();
	}

	@Override
	protected int primLibEnableBinning(boolean soft) {
		return libEnableBinning(soft);
	}

	@Override
	public CamInterface getInterface() {
		return CamInterface.BASLER_FIRE;
	}

}
