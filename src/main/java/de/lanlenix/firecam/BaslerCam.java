/*
 * Adapts a camera family to the capture application's IFireCam contract by routing each high-level
 * call to an abstract primitive hook that a concrete subclass implements against a native camera
 * library. Settings such as gain, gamma, black level, white balance and substrate voltage are
 * addressed by small integer control codes that getControl derives from the Control enum. Shutter
 * is handled apart: under the long-exposure timebase the exposure lives in the delay field instead
 * of on the camera. init must run first and calls checkLink, initCam, the 8-bit mode switch and a
 * value dump in that order, while the inherited acquisitionStarted flag keeps stop and close from
 * calling the stop primitive twice.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public abstract class BaslerCam extends AbstractFireCam implements IFireCam {
	public static final int ACQUISITION_MODE_SINGLE = 0;
	public static final int ACQUISITION_MODE_CONTINUOUS = 2;
	
	/**
	 * Mode passed to primLibStartAcquisition by the no-argument startAcquisition; being static and
	 * non-final, changing it affects every instance at its next start.
	 */
	public static int ACQUISITION_MODE = ACQUISITION_MODE_CONTINUOUS;
	
	/**
	 * Codes handed to the primLibGetValue, primLibGetMin, primLibGetMax, primLibSetValue and
	 * enable primitives to select a camera setting; getControl translates Control values into
	 * them.
	 */
	private static final int GAIN = 0;
	private static final int SHUTTER = 1;
	private static final int GAMMA = 2;
	private static final int BLACK_LEVEL = 3;
	private static final int W_RED = 4;
	private static final int W_BLUE = 5;
	private static final int W_GREEN = 6;
	private static final int SUBSTRATE_VOLTAGE = 8;
	protected static final int TIMEBASE = 9;
	
	/**
	 * 4096-entry table, one entry per 12-bit input value, filled once by the static block below.
	 */
	private static final short[] LUT = new short[4096];
	
	private static final int LUT_BORDER = 400;
	
	protected static final int LONG_EXP_MIN = 1000;
	protected static final int LONG_EXP_MAX = 60000;
	
	
	static {
		// Inputs from LUT_BORDER upward map to themselves, e.g. 1000 stays 1000.
		for(int i = LUT_BORDER; i < LUT.length; i++) {
			LUT[i] = (short)i;
		}
		
		// Inputs below LUT_BORDER are inverted against 4095, so 0 becomes 4095 and 399 becomes
		// 3696.
		for(int i = 0; i < LUT_BORDER; i++) {
			LUT[i] = (short) ((4095 - (i)));
		}
	}
	
	protected abstract int primLibCheckLink();
	protected abstract int primLibInitCam();
	protected abstract void primLibCloseCam();
	
	protected abstract void primLibSetLUT(short[] lut);
	
	protected abstract String primLibGetError();
	
	protected abstract void primLibSetVideoMode(int mode);
	
	protected abstract int primLibStartAcquisition(int mode);
	protected abstract void primLibStopAcquisition();
	
	protected abstract int primLibAcquireSingleFrame(int[] pixelBuffer, byte[] pixels, boolean mono16);
	
	protected abstract void primLibEnableLongExposureMode(boolean enable);
	protected abstract void primLibToggleLineInverter(boolean enable);
	
	protected abstract int primLibSetClip(int x, int y, int width, int height);
	protected abstract int primLibGetHeight();
	protected abstract int primLibGetWidth();
	protected abstract int primLibGetMaxHeight();
	protected abstract int primLibGetMaxWidth();
	
	protected abstract void primLibEnableAutoExposure(boolean enable);
	protected abstract void primLibSetAutoExposureTargetValue(int value);
	
	//Exposure control
	protected abstract float primLibGetExposureTimebase();
	protected abstract int primLibSetExposureTimebase(float timebase);
	protected abstract int primLibGetAutoExposureEnabled();
	protected abstract int primLibGetShutterRaw();
	protected abstract int primLibGetShutterMin();
	protected abstract int primLibGetShutterMax();
	protected abstract int primLibSetShutterRaw(int rawShutter);
	
	//Control
	protected abstract int primLibGetValue(int control);
	protected abstract int primLibGetMin(int control);
	protected abstract int primLibGetMax (int control);
	protected abstract void primLibSetValue(int control, int value);
	
	protected abstract boolean primLibIsAvailable(int control);
	protected abstract boolean primLibIsOnOffSupported(int control);
	protected abstract boolean primLibIsEnabled(int control);
	protected abstract void primLibSetEnabled(int control, boolean enable);
	
	protected abstract float primLibGetTemperature();
	
	protected abstract int primLibEnableLUT(boolean enable);
	protected abstract int primLibGetLUTEnabled();
	
	protected abstract void primLibEnableFPS(boolean enable);
	protected abstract void primLibSetFPS(float fps);
	
	//cam info
	protected abstract String primLibGetCameraModel();
	protected abstract String primLibGetCameraVendor();
	protected abstract String primLibGetCameraUniqueID();
	protected abstract String primLibGetCameraFirmwareVersion();
	
	protected abstract boolean primIsColorCam();
	
	
	
	/**
	 * Exposure value used only while the long-exposure timebase is active; getShutter, getValue
	 * and setShutter read or write it instead of the camera, and setTimebase resets it to 1000.
	 */
	protected int delay = 1000;
	
		
	protected String getErrorDesc() {
		return "Error: " + primLibGetError();
	}
	
	
	/**
	 * Returns 0 only on success; any nonzero primitive result becomes an exception, e.g. result 2
	 * gives "<class> not available: CAM_ERROR_NO_TRANSPORT_LAYER" and any code other than 1 or 2
	 * gives UNKNOWN.
	 */
	public int checkLink() throws FireCamException { //checks if the grabber and camera is available
		int res = primLibCheckLink();
		if (res != 0) { //error check
			String err = "";
			switch(res) { //convert error type to string
				case 1:
					err = "CAM_ERROR_NO_CAM_AVAILABLE";
					break;
				case 2:
					err = "CAM_ERROR_NO_TRANSPORT_LAYER";
					break;
				default:
					err = "UNKNOWN";
					break;
			}
			
			throw new FireCamException(getClass().getSimpleName() + " not available: " + err);
		}
		
		return 0;
	}
	
	public int initCam() {
		LOG.log(Level.INFO, "Initialising camera...");
		return primLibInitCam();
	}
	
	/**
	 * Builds the whole report as one string and logs it as a single INFO entry; each additional
	 * control is read through getValue, so in long exposure the shutter line shows delay rather
	 * than the camera value.
	 */
	public void logValues(int run) {
		String s = "------------------------------------------------------------------------------------------------------";
		s += "Logging BaslerCam values - Run #" + run;
		s += "\r\nCamera model: " + getCameraModel();
		s += "\r\nFirmware version: " + getCameraFirmwareVersion();
		s += "\r\nCamera ID: " + getCameraUniqueID();
		
		s += "\r\nLogging BaslerCam Exposure values:";
		s += "\r\nExposure (range) -> min: " + primLibGetMin(SHUTTER) + " current: " + getShutter() + " max: " + primLibGetMax(SHUTTER);
		s += "\r\n";
		s += "\r\nLogging BaslerCam Gain values:";
		s += "\r\nGain (range) -> min: " + getGainMin() + " current: " + getGain() + " max: " + getGainMax();
		s += "\r\n";
		
		s += "\r\nLogging BaslerCam additional controls:";
		for(Control c : getAdditionalControls()) {
			s += "\r\n" + c.toString() + " -> min: " + getMinValue(c) + " current: " + getValue(c) + 
					" max: " + getMaxValue(c);
		}
		
		s += "\r\n";
		s += "\r\nSupport temperature: " + supportsTemperature();
		s += "\r\nSupport binning: " + supportsBinning();
		
		LOG.log(Level.INFO, s);
	}
	
	public int startAcquisition(int mode) {
		// The flag is set only when the primitive returns 0; any failure is reported to callers as
		// 3, which the no-argument overload turns into an exception.
		acquisitionStarted = (primLibStartAcquisition(mode) == 0);
		return acquisitionStarted ? 0 : 3;
	}
	
	public int captureImage(int[] pixels, byte[] pixels8Bit) {
		// The mono16 flag from system settings tells the primitive which of the two buffers to
		// fill.
		return primLibAcquireSingleFrame(pixels, pixels8Bit, getSystemSettings().isMono16());
	}
	
	@Override
	public void stopAcquisition() {
		// The flag is cleared before the primitive is called, so a repeated call or closeCam after
		// a stop does nothing.
		if(acquisitionStarted) {
			acquisitionStarted = false;
			primLibStopAcquisition();
		}
	}
	
	@Override
	public int getHeight() {
		return primLibGetHeight();
		
	}
	
	@Override
	public int getWidth() {
		return primLibGetWidth();
	}
	
	@Override
	protected int getMaxHeight() {
		return primLibGetMaxHeight();
	}
	
	//recalculates the maximum image width
	@Override
	protected int getMaxWidth() {
		int w = primLibGetMaxWidth();
		
		//round down to the next possible value divideable by 4
		if(w % 4 != 0) {
			w = ImageUtil.getValidROIPos(w, 4, w);
		}
		
		return w;
	}
	
	@Override
	public void enableAutoExposure(boolean enable) {
		primLibEnableAutoExposure(enable);
	}
	
	public void setAutoExposureTargetValue(int value) {
		primLibSetAutoExposureTargetValue(value);
	}
	
	@Override
	public boolean isAutoExposureEnabled() {
		int i = primLibGetAutoExposureEnabled();
		// Only an exact 1 counts as enabled; any other return value, including error codes, reads
		// as false.
		if(i == 1) return true;
		return false;
	}
	
	@Override
	public void readTemperature() {
		setCcdTemp(primLibGetTemperature());
	}
	
	
	
	@Override
	public int getShutter() {
		// In long exposure the camera is not queried; the stored delay is returned.
		return isLongExposure() ? delay : primLibGetShutterRaw();
	}
	
	//TODO: Need timebase for this?
	@Override
	public int getShutterValue(float value) {
		// Long exposure passes the value through truncated; otherwise it is scaled by 1000, e.g.
		// 2.5 becomes 2500.
		return (int) (isLongExposure() ? value : value * 1000);
	}
	
	public abstract int getShutterMax(Timebase timebase);
	public abstract int getShutterMin(Timebase timebase);
	
	@Override
	public int getShutterMin() {
		// With timebase support the subclass supplies limits for the current timebase; otherwise
		// the raw SHUTTER control range is used.
		return supportsTimebase() ? getShutterMin(getTimebase()) : primLibGetMin(SHUTTER);
	}
	
	@Override
	public int getShutterMax() {
		return supportsTimebase() ? getShutterMax(getTimebase()) : primLibGetMax(SHUTTER);
	}
	
	
	@Override
	public float getShutterInMsMin(Timebase timebase) {
		// Long-exposure limits are returned unscaled; other timebases multiply the raw limit by
		// the timebase value and divide by 1000, e.g. a raw minimum 20 with timebase value 20
		// gives 0.4.
		float s = getShutterMin(timebase);
		if(timebase == Timebase.LONG_EXPOSURE) return s;
		
		return s * timebase.getValue(this) / 1000.0f;
		
	}
	
	@Override
	public float getShutterInMsMax(Timebase timebase) {
		float s = getShutterMax(timebase);
		if(timebase == Timebase.LONG_EXPOSURE) return s;
		
		return s * timebase.getValue(this) / 1000.0f;
	}
	
	@Override
	public void setShutter(int shutter) {
		// In long exposure any value is stored without a range check; otherwise values outside the
		// dedicated shutter primitive's range are silently ignored.
		if(isLongExposure()) {
			delay = shutter;
		} else {
			if(shutter >= primLibGetShutterMin() && shutter <= primLibGetShutterMax()) {
				primLibSetShutterRaw(shutter);
			}
		}
	}
	
	@Override
	public int getGain() {
		return primLibGetValue(GAIN);
	}
	
	@Override
	public int getGainMin() {
		return primLibGetMin(GAIN);
	}
	
	@Override
	public int getGainMax() {
		return primLibGetMax(GAIN);
	}
	
	@Override
	public void setGain(int gain) {
		primLibSetValue(GAIN, gain);
	}
	
	
	@Override
	public int getGamma() {
		return primLibGetValue(GAMMA);
	}
	
	@Override
	public int getGammaMax() {
		return primLibGetMax(GAMMA);
	}
	
	@Override
	public int getGammaMin() {
		return primLibGetMin(GAMMA);
	}

	@Override
	public void setGamma(int gamma) {
		primLibSetValue(GAMMA, gamma);
	}
	
	@Override
	public void enableGamma(boolean enable) {
		primLibSetEnabled(GAMMA, enable);
	}
	
	@Override
	public boolean isGammaEnabled() {
		return primLibIsEnabled(GAMMA);
	}
	
	public String getCameraModel() {
		return primLibGetCameraModel();
	}
	
	public String getCameraVendor() {
		return primLibGetCameraVendor();
	}
	
	public String getCameraFirmwareVersion() {
		return primLibGetCameraFirmwareVersion();
	}
	
	public String getCameraUniqueID() {
		return primLibGetCameraUniqueID();
	}
	
	
	public Dimension getDimensions() {
		return new Dimension(getWidth(), getHeight());
	}
	
	
	
	@Override
	public int acquireImage(int[] pixels, byte[] pixels8Bit) throws FireCamException {
		// prepareImageCapture must run before the frame grab, and the grab's return code is handed
		// to finishImageCapture.
		prepareImageCapture();
		return finishImageCapture(captureImage(pixels, pixels8Bit));
	}
	
	
	public void setLUT(short[] lut) throws FireCamException {
		primLibSetLUT(lut);
	}

	@Override
	public int getImageHStep() {
		return 8;
	}
	
	@Override
	public String getName() {
		// The name is built once from unique ID and model and then cached; isA100 and isScout1600
		// match against this cached string.
		if(name == null) {
			name = getCameraUniqueID() + " " + getCameraModel();
		}
		
		return name;
	}
	
	//Gets the actual current region of interest
	@Override
	public Rectangle getROI() throws FireCamException {
		// Position comes from the inherited x and y fields, while width and height are read live
		// from the camera.
		return new Rectangle(x, y, primLibGetWidth(), primLibGetHeight());
	}
	
	
	@Override
	public void init() throws FireCamException {
		// checkLink throws before any initialisation when no camera is reachable; the mode switch
		// happens before logging so the dump reflects 8-bit mode.
		checkLink();
		
		initCam();
		
		setMode(MONO_8); //set 8 bit mode
		logValues(1);
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
		//no preperations neccessary
	}

	@Override
	public void setROI(Rectangle roi) throws FireCamException {
		// The ROI is first adjusted by getValidROI; the superclass is updated only after the clip
		// succeeds, so a failure leaves the stored ROI unchanged.
		roi = getValidROI(roi);
		if(primLibSetClip(roi.x, roi.y, roi.width, roi.height) != 0) {
			//error in setting ROI
			Log.logError("Failed to set ROI (" + roi.x + "," +roi.y + "," + roi.width + "," + roi.height + ")");
			throw new FireCamException("Failed to set ROI");
		}
		super.updateROI(roi);
	}

	
	@Override
	public void moveROI(Rectangle roi) throws FireCamException {
		//restart the acquisition around the ROI change
		stopAcquisition();
		// If setROI throws, startAcquisition is not reached and acquisition remains stopped.
		setROI(roi);
		startAcquisition();
	}

	@Override
	public void startAcquisition() throws FireCamException {
		// Starts with the shared ACQUISITION_MODE and puts the native error text into the
		// exception.
		if(startAcquisition(ACQUISITION_MODE) != 0) throw new FireCamException(getErrorDesc());
	}
	
	@Override
	public void setMode(int mode) throws FireCamException {
		// Any mode other than MONO_8 is logged as MONO_16.
		LOG.log(Level.INFO, "Setting video mode to " + (mode == MONO_8 ? "MONO_8" : "MONO_16") + "...");
		primLibSetVideoMode(mode);
		super.setMode(mode);
	}
	
	@Override
	public void enableLUT(boolean enable) {
		primLibEnableLUT(enable);
	}
	
	@Override
	public boolean isLUTEnabled() {
		// Same rule as isAutoExposureEnabled: only an exact 1 means enabled.
		int i = primLibGetLUTEnabled();
		if(i == 1) return true;
		return false;
	}
	
	
	public int getLostFrames() {
		return primLibGetLostFrames();
	}
	protected abstract int primLibGetLostFrames();

	@Override
	public void setTimebase(Timebase tb) {
		// Only acts when the superclass accepts the new timebase; long-exposure mode is switched
		// on the camera for LONG_EXPOSURE and off otherwise, other timebases also send their value
		// as the native exposure timebase, and delay returns to 1000 in every accepted case.
		if(super.setTimebasePrim(tb)) { //base timebase setting
			primLibEnableLongExposureMode(tb == Timebase.LONG_EXPOSURE);
			
			if(tb != Timebase.LONG_EXPOSURE) {
				int tbVal = tb.getValue(this);
				Log.logInfo("Setting exposure timebase for timebase: " + tb.toString() + " to: " + tbVal);
				primLibSetExposureTimebase(tbVal);
			}
			
			delay = 1000;
		}
	}
	
	@Override
	public boolean supportsFixedFPS() {
		return false; 
	}


	@Override
	public boolean supports16Bit() {
		return true;
	}


	@Override
	public boolean supportsLUT() {
		return true;
	}
	
	@Override
	public void closeCam() throws FireCamException {
		// Stops a running acquisition before closing so the stop primitive runs while the camera
		// is still open.
		if(acquisitionStarted) stopAcquisition();
		
		primLibCloseCam();
	}
	
	@Override
	public void showSettingsDialog() {
		//DUMMY funciton
	}

	@Override
	public boolean suportsSettingsDialog() {
		return false;
	}


	@Override
	public String getShutterMsString() {
		// Uses getShutter, so under long exposure the string is derived from delay.
		return CamHelper.getMsString(getShutterInMs(getShutter()));
	}
	
	
	@Override
	public boolean supportsAutoExposure() {
		return false;
	}
	
	@Override
	public int[] getAvailableFPS() {
		return EMPTY_FPS_VALUS;
	}
	
	@Override
	public boolean supportsBinning() {
		// Cameras whose name contains "a102" in any letter case report no binning support.
		return !isA100();
	}
	
	
	@Override
	public double getPixelSize() {
		// Model substrings are checked in order, so a model containing both "1300" and "1400" gets
		// 3.75; unmatched models fall back to 5.6, and each check makes a fresh model query.
		if(getCameraModel().indexOf("1300") != -1) {
			return 3.75;
		} else if(getCameraModel().indexOf("1400") != -1) { 
			return 6.45;
		}
		
		return 5.6;
	}
	
	protected boolean isA100() {
		// Matching lowercases the name, unlike isScout1600 and the model checks, which are
		// case-sensitive.
		if(getName().toLowerCase().indexOf("a102") != -1) return true;
		return false;
	}
	
	protected boolean isAce() {
		if(getCameraModel().indexOf("acA") != -1) return true;
		return false;
	}
	
	protected boolean isScout1600() {
		if(getName().indexOf("scA1600-14") != -1) return true;
		return false;
	}
	
	protected boolean isScout() {
		if(getCameraModel().indexOf("scA") != -1) return true;
		return false;
	}
	
	@Override
	public boolean isColorCam() {
		return primIsColorCam();
	}
	
	
	@Override
	public boolean isRawBayer() {
		return isColorCam();
	}
	
	@Override
	protected List<Control> initAdditionalControls() {
		// Gamma, black level and substrate voltage are added only if the camera reports them
		// available, whereas the three white-balance controls are added for any color camera
		// without an availability check.
		ArrayList<Control> controls = new ArrayList<Control>();
		
		if(primLibIsAvailable(GAMMA)) {
			controls.add(Control.Gamma);
		}
		
		if(primLibIsAvailable(BLACK_LEVEL)) {
			controls.add(Control.BlackLevel);
		}
		
		if(isColorCam()) {
			controls.add(Control.WRed);
			controls.add(Control.WBlue);
			controls.add(Control.WGreen);
		}
		
		if(primLibIsAvailable(SUBSTRATE_VOLTAGE)) {
			controls.add(Control.SubsVoltage);
		}
		
		
		
		return controls;
	}
	
	@Override
	public void enableBinning(boolean enableBinning) throws FireCamException {
		// The superclass binning state changes only when the primitive returns 0.
		if(primLibEnableBinning(enableBinning) != 0) throw new FireCamException("Unable to set binning");
		super.setBinning(enableBinning);
	}
	protected abstract int primLibEnableBinning(boolean enableBinning);
	
	@Override
	public boolean isInExtendedGain() {
		// Any raw gain above 800 counts as extended gain.
		if(getGain() > 800) return true;
		return false;
	}
	
	/**
	 * Returns -1 for Control values with no camera code, e.g. FPS; every caller then delegates to
	 * the superclass.
	 */
	private int getControl(Control c) {
		switch(c) {
		case BlackLevel:
			return BLACK_LEVEL;
		case Gain:
			return GAIN;
		case Gamma:
			return GAMMA;
		case Shutter:
			return SHUTTER;
		case SubsVoltage:
			return SUBSTRATE_VOLTAGE;
		case WBlue:
			return W_BLUE;
		case WGreen:
			return W_GREEN;
		case WRed:
			return W_RED;
		default:
			return -1;
			
		}
	}
	
	@Override
	public int getMaxValue(Control c) {
		int i = getControl(c);
		if(i < 0) return super.getMaxValue(c);
		// Shutter limits come from the dedicated shutter primitives, not from the
		// timebase-specific limits used by getShutterMin.
		if(i == SHUTTER) return primLibGetShutterMax();
		
		return primLibGetMax(i);
	}
	
	@Override
	public int getMinValue(Control c) {
		int i = getControl(c);
		if(i < 0) return super.getMinValue(c);
		if(i == SHUTTER) return primLibGetShutterMin();
		return primLibGetMin(i);
	}
	
	@Override
	public int getValue(Control c) {
		int i = getControl(c);
		if(i < 0) return super.getValue(c);
		// Mirrors getShutter: long exposure reports delay; other controls, including shutter
		// outside long exposure, are read from the camera.
		if(i == SHUTTER && isLongExposure()) return delay;
		
		return primLibGetValue(i);
	}
	
	@Override
	public void setValue(int value, Control c) {
		int i = getControl(c);
		if(i < 0) {
			super.setValue(value, c);
			return;
		}
		
		// Shutter goes through setShutter so the long-exposure delay and the range check apply.
		if(i == SHUTTER) {
			setShutter(value);
		} else {
			primLibSetValue(i, value);
		}
	}
	
	
	@Override
	public void setEnabled(Control c, boolean enabled) {
		int i = getControl(c);
		
		// Controls without a camera code keep their enabled state in the superclass.
		if(i == -1) {
			super.setEnabled(c, enabled);
		} else {
			primLibSetEnabled(i, enabled);
		}
	}
	
	@Override
	public boolean isEnabled(Control c) {
		int i = getControl(c);
		
		if(i == -1) {
			return super.isEnabled(c);
		} else {
			// Controls with a camera code report their state directly from the camera.
			return primLibIsEnabled(getControl(c));
		}
	}
	
	@Override
	public boolean isBasler() {
		return true;
	}
	
	@Override
	public String getValueString(Control c, Integer i) {
		if(c == Control.FPS) {
			if(i == null) return super.getValueString(c, i);
			
			// FPS values are held in tenths, e.g. 125 is shown as "12.5"; a null value falls back
			// to the superclass.
			return String.valueOf(i / 10.0f);
		}
		
		return super.getValueString(c, i);
	}

	@Override
	public boolean stopCaptureOnTimebaseChange(Timebase newTb) {
		// Every timebase change requires capture to stop, since setTimebase reconfigures exposure
		// on the camera.
		return true;
	}
	
	@Override
	public boolean supportsTemperature() {
		// Same a102 name test as supportsBinning, so those cameras also report no temperature
		// support.
		return !isA100();
	}
}
