/*
 * Drives a camera through a native library that is loaded once when the class initialises, and
 * adapts its calls to the AbstractFireCam/IFireCam contract. init must run first: it confirms that
 * the library loaded and the link answers, initialises the camera and logs its current values.
 * Integer control ids go to generic native get/set calls; the Control-based methods map enum
 * values onto those ids and pass anything unmapped to the superclass. Exposure is held as a raw
 * step value on a piecewise scale, and each listed Timebase selects a window of those steps.
 * Acquisition start and stop run on the Swing event thread and are tracked in the inherited
 * acquisitionStarted flag.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class FoculusCam extends AbstractFireCam implements IFireCam
{
	private static final String libraryName = "FoculusCam";
	/**
	 * Set once by the static initialiser; checkLink refuses to touch any native method while it is
	 * false.
	 */
	private static boolean libraryLoaded = false;

	static {
		libraryLoaded = SystemInfo.loadDLL(libraryName);
	}

	/**
	 * Native control ids passed as the int argument of the lib*(int control) calls; getControl
	 * maps Control enum values onto these.
	 */
	private static final int BRIGHTNESS = 0;
	private static final int SHARPNESS = 1; 
	private static final int GAMMA = 2; 
	private static final int SATURATION = 3; 
	private static final int W_BLUE = 4; 
	private static final int W_RED = 5; 
	private static final int HUE = 6;
	private static final int SHUTTER = 8;
	private static final int GAIN = 9;

	/**
	 * Caches the camera model on the first getName call, so later calls do not query the library
	 * again.
	 */
	private String name; 
	
	private native int libCheckLink();
	private native int libInitCam();
	private native int libSetVideoMode(int mode);
	private native int libEnableBinning(boolean enable);

	private native int libStartAcquisition();
	private native int libStopAcquisition();
	
	private native int libAcquireSingleFrame(int[] RGBImageData, byte[] byteImageData, boolean is16Bit);

	private native int libSetClip(int xOffset, int yOffset, int width, int height);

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
	
	private native int libGetPacketSize();
	private native int libGetLostFrames();
	
	private native int libGetPayload();
	private native int libGetMaxValue();
	
	private native void libSetShutterInMS(int ms);
	
	/**
	 * Builds one multi-line report of identity, exposure, gain, additional controls and auto-mode
	 * support, then writes it in a single INFO log entry; runCount only labels the run.
	 */
	public void logValues(int runCount)
	{
		String sLog = "------------------------------------------------------------------------------------------------------"; 
		sLog += "Logging FoculusCam values - Run #" + runCount;		
		sLog += "\r\n" + "Camera model: " + getCameraModel();		
		sLog += "\r\n" + "Camera vendor: " + libGetCameraVendor();		
		sLog += "\r\n" + "Camera serial: " + libGetCameraUniqueID();		
		sLog += "\r\n" + "Camera firmware: " + libGetCameraFirmwareVersion();
		sLog += "\r\nLogging FoculusCam Exposure values:";
		sLog += "\r\n" + "Exposure -> min: " + getShutterMin()+ " current: " + getShutter() + " max: " + getShutterMax(); 
		sLog += "\r\n";
		sLog += "\r\nLogging FoculusCam Gain values:";
		sLog += "\r\n" + "Gain -> min: " + getGainMin()+ " current: " + getGain() + " max: " + getGainMax(); 
		sLog += "\r\n";
		sLog += "\r\nLogging FoculusCam additional controls:";
		for(Control c: getAdditionalControls())
		{
			sLog += "\r\n" + c.toString() + " -> min: " + getMinValue(c)+ " current: " + getValue(c) + " max: " + getMaxValue(c); 
		}
		sLog += "\r\nAuto values:";
		sLog += "\r\n" + "Gain-Auto available: " + libIsAutoSupported(GAIN) + " current: " + libIsAutoEnabled(GAIN);
		sLog += "\r\n" + "Exposure-Auto available: " + libIsAutoSupported(SHUTTER) + " current: " + libIsAutoEnabled(SHUTTER);
		sLog += "\r\n" + "Gamma-Auto available: " + libIsAutoSupported(GAMMA) + " current: " + libIsAutoEnabled(GAMMA);
		
		LOG.log(Level.INFO, sLog);
		
	}
	
	/**
	 * Returns 0 only when the library loaded and the native link check returned 0; every other
	 * case throws.
	 */
	public int checkLink() throws FireCamException
	{
		
		if (libraryLoaded)
		{
			if (libCheckLink() == 0)
			{
				return 0;
			}
			
		}
		throw new FireCamException("FoculusCam not available");
	}
	
	/**
	 * The order matters: the link check guards against calling native code that did not load, and
	 * the values can only be logged after libInitCam succeeds.
	 */
	public void init() throws FireCamException
	{
		checkLink();

		initCam();
		logValues(1);
	}
	
	private int initCam() throws FireCamException
	{
		LOG.log(Level.INFO, "Initialising camera...");
		int result = libInitCam();
		if (result != 0)
		{
			logError("FoculusCam->initCam: ");
			throw new FireCamException("FoculusCam not available");
		}
		
		return 0;
	}

	/**
	 * A nonzero native result is returned unchanged, after the error, lost-frame count, payload
	 * and max value are written out.
	 */
	private int captureImage(int[] RGBImageData, byte[] byteImageData)
	{
		
		int result = libAcquireSingleFrame(RGBImageData, byteImageData, getSystemSettings().isMono16());
		
		if (result != 0)
		{
			logError("Image capture failed: ");
			System.out.println(String.format("Lost:%s\tPayload:%s\tMax:%s", libGetLostFrames(), libGetPayload(), libGetMaxValue()));
		}
		
		return result;
	}
	
	/**
	 * The native result passes through the inherited finishImageCapture, which decides what the
	 * caller finally receives.
	 */
	public int acquireImage(int[] RGBImageData, byte[] byteImageData) throws FireCamException
	{
		int result = -1;
		
		prepareImageCapture();		
		
		result = captureImage(RGBImageData, byteImageData);
			
		return finishImageCapture(result);		
		
		
	}
	
	public int getHeight()
	{
		return libGetHeight();
	}
	
	public int getWidth()
	{
		return libGetWidth();
	}
	
	public void enableGamma(boolean enable)
	{
		libSetEnabled(GAMMA, enable);
	}
	
	
	public int getGain()
	{
		return libGetValue(GAIN);
	}
	
	public int getGainMax()
	{
		return libGetMax(GAIN);
	}
	
	public int getGainMin()
	{
		return libGetMin(GAIN);
	}
	
	public void setGain(int gain)
	{
		libSetValue(GAIN, gain);
		
	}
	
	public int getGamma()
	{
		return libGetValue(GAMMA);
	}
	
	public int getGammaMax()
	{
		return libGetMax(GAMMA);
	}
	
	public int getGammaMin()
	{
		return libGetMin(GAMMA);
	}
	
	public void setGamma(int gamma)
	{
		libSetValue(GAMMA, gamma);
	}
	
	public boolean isGammaEnabled()
	{
		return libIsEnabled(GAMMA);
	}
	
	
	protected int getMaxHeight()
	{
		return libGetMaxHeight();
	}

	protected int getMaxWidth()
	{
		return libGetMaxWidth();
	}
	
	private boolean isAvailable(int FeatureAdr)
	{
		return libIsAvailable(FeatureAdr);
	}
	
	/**
	 * Builds the rectangle from the width and height alone, so its x and y are always 0 whatever
	 * clip offset was set.
	 */
	public Rectangle getROI() throws FireCamException
	{
		Rectangle rect  = new Rectangle(getWidth(), getHeight());
		
		return rect;
		
	}
	
	/**
	 * Falls back to the model string reported by the library; a null model would be queried again
	 * on the next call.
	 */
	public String getName()
	{
		if (name == null)
		{
			name = getCameraModel();
		}
		return name;
	}
	
	public int getShutter()
	{
		return libGetValue(SHUTTER);
	}

	/**
	 * The limits come from the current timebase's raw-step window, not from the library's range
	 * for SHUTTER.
	 */
	public int getShutterMax()
	{
		return getMax(this.getTimebase());
	}
	
	public int getShutterMin()
	{
		return getMin(this.getTimebase());
	}
	
	/**
	 * The requested region is first adjusted by the inherited getValidROI; the cached ROI is
	 * updated only after the native clip succeeds, so a failure leaves it unchanged and throws
	 * with the library's error text.
	 */
	private void setClip(Rectangle roi) throws FireCamException
	{
		
		Rectangle validROI = getValidROI(roi);
		
		int error = libSetClip(validROI.x, validROI.y, validROI.width, validROI.height);
		
		if (error != 0)
		{
			logError("Failed to set ROI ("+validROI.x+","+validROI.y+","+validROI.width+","+validROI.height+")");
			throw new FireCamException(libGetErrorDesc());
		}
		
		updateROI(validROI);
		LOG.log(Level.INFO, "ROI set to ("+validROI.x+","+validROI.y+","+validROI.width+","+validROI.height+", packsize=" + libGetPacketSize()+")");		
	}

	public void prepareAcquisition() throws FireCamException
	{
	}

	/**
	 * The superclass mode is changed only after the camera accepts it; the log text calls any mode
	 * other than MONO_8 "MONO_16".
	 */
	public void setMode(int mode) throws FireCamException
	{
		int error = libSetVideoMode(mode);
		if (error != 0)
		{
			logError("Unable to set video mode " + ((mode==MONO_8) ? "MONO_8" : "MONO_16"));
			throw new FireCamException("Unable to set video mode");
		}
		
		super.setMode(mode);
		
		LOG.log(Level.INFO, "Video mode set to " + ((mode==MONO_8) ? "MONO_8" : "MONO_16"));
		
	}

	public void setROI(Rectangle roi) throws FireCamException
	{
	
		setClip(roi);
				
		
	}

	/**
	 * Writes the raw step, then also passes the inherited millisecond value; the int cast
	 * truncates it, e.g. 2.5 ms becomes 2.
	 */
	public void setShutter(int value)
	{
		libSetValue(SHUTTER, value);
		libSetShutterInMS((int)getShutterInMs());
	}
	
	@Override
	protected Timebase getInitialTimebase() {
		return Timebase.T3;
	}

	public void setTimebase(Timebase timebase) {
		setTimebasePrim(timebase);
	}
	
	@Override
	public void startAcquisition() {
		if(acquisitionStarted) {
			return;
		}
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					if (libStartAcquisition() == 0) {
						acquisitionStarted = true;
					}
				}
						
					}
			);
		}catch(InterruptedException  e) {
			e.printStackTrace();
		}
		catch(InvocationTargetException  e) {
			e.printStackTrace();
		}
		if(!acquisitionStarted) {
			logError("Failed to start image acquisition: ");
		}
	}
	
	@Override
	public void stopAcquisition() {
		if(acquisitionStarted) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						if (libStopAcquisition() == 0) {
							acquisitionStarted = false;
						}
					}
							
						}
				);
			} catch(InterruptedException  e) {
				e.printStackTrace();
			}
			catch(InvocationTargetException  e) {
				e.printStackTrace();
			}
			if(acquisitionStarted) {
				logError("Failed to stop image acquisition: ");
			}
		}
	}

	public boolean supports16Bit()
	{
		return !isColorCam();
	}

	public boolean supportsFixedFPS()
	{
		return false;
	}

	public boolean supportsGamma()
	{
		return isAvailable(GAMMA);
	}

	public boolean supportsTimebase()
	{
		return true;
	}

	/**
	 * Calls the native stop directly, without the event-thread handoff or flag update used by
	 * stopAcquisition.
	 */
	public void closeCam() throws FireCamException
	{
		libStopAcquisition();
	}

	public boolean suportsSettingsDialog()
	{
		return false;
	}

	public String getCameraModel()
	{
		return libGetCameraModel();	
	}

	public float getShutterInMs(int v)
	{
		return shutterToMs(v, getTimebase());
	}

	public String getShutterMsString()
	{
		return CamHelper.getMsString(getShutterInMs(getShutter()));
	}

	/**
	 * The inverse of shutterToMs, rounded to the nearest raw step, e.g. 2.5 ms -> 700.
	 */
	public int getShutterValue(float ms)
	{
		// Each band repeats shutterToMs's step size, in microseconds, and starts from the raw
		// value that ends the band below it.
		float us = ms*1000;
		if (us <= 500)
		{
			return Math.round(us);
		}
		if (us <= 5500)
		{
			return 500 + Math.round((us-500)/10);
		}
		if (us <= 76000)
		{
			return 1000 + Math.round((us-5500)/100);
		}
		if (us <= 770000)
		{
			return 1705 + Math.round((us-76000)/1000);
		}
		if (us <= 5800000)
		{
			return 2399 + Math.round((us-770000)/10000);
		}
		if (us <= 46000000)
		{
			return 2902 + Math.round((us-5800000)/100000);
		}
		// This last band works in ms, e.g. 47000 ms gives 3304 + round(1000/1000) = 3305.
		return 3304 + Math.round((ms-46000)/1000);
	}

	/**
	 * The raw scale has seven bands with growing steps: 1 µs up to 500, 10 µs up to 1000 (5.5 ms),
	 * 100 µs up to 1705 (76 ms), 1 ms up to 2399 (770 ms), 10 ms up to 2902 (5800 ms), 100 ms up
	 * to 3304 (46000 ms), then 1 s per step.
	 */
	private float shutterToMs(int v, Timebase timebase)
	{
		// division through 1000 : convert from micro to milli
		if (v <= 500)
		{
			// range of 0.001 - 0.5 ms
			return ((float)v)/1000;
		}
		if (v <= 1000)
		{
			return ((float)500 + ((v-500) * 10)) / 1000;
		}
		else
		{
			if (v <= 1705)
			{
				return ((float)5500 + ((v-1000) * 100)) / 1000;
			}
			else
			{
				if (v <= 2399)
				{
					return ((float)76000 + ((v-1705)* 1000)) / 1000;
				}
				else
				{
					// Comparing v < 2903 is the same as v <= 2902; e.g. 2400 gives (770000 +
					// 10000)/1000 = 780 ms.
					if (v < 2903)
					{
						return ((float)770000 + ((v-2399) * 10000)) / 1000;
					}
					else
					{
						if (v < 3305)
						{
							return ((float)5800000 + ((v-2902) * 100000)) / 1000;
						}
						else
						{
							// This band's terms are already in ms, so there is no division; e.g.
							// 3323 gives 46000 + 19*1000 = 65000 ms.
							return (float)(46000 + ((v-3304) * 1000));							
						}
					}
				}
			}
		}
	}
	
	/**
	 * The raw windows of the listed timebases adjoin: T1 is 1 to 1000 (0.001 to 5.5 ms), T2 is
	 * 1001 to 1500 (up to 55.5 ms), T3 is 1501 to 2000 (up to 371 ms), T4 is 2001 to 2399 (up to
	 * 770 ms), and LONG_EXPOSURE is 2400 to 3323 (780 ms to 65 s). Any other timebase gives 0 for
	 * both limits.
	 */
	private int getMin(Timebase timebase)
	{
		switch (timebase)
		{
			case T1: return 1;
			case T2: return 500*2+1;
			case T3: return 500*3+1;
			case T4: return 500*4+1;
			case LONG_EXPOSURE: return 1200*2;
			default: return 0;
		}
	}

	private int getMax(Timebase timebase)
	{
		switch (timebase)
		{
			case T1: return 1000;
			case T2: return 1500;
			case T3: return 2000;
			case T4: return 2399;
			case LONG_EXPOSURE: return 3323;
			default: return 0;
		}
	}

	public float getShutterInMsMin(Timebase timebase)
	{
		return shutterToMs(getMin(timebase), timebase);
	}

	public float getShutterInMsMax(Timebase timebase)
	{
		return shutterToMs(getMax(timebase), timebase);
	}
	
	/**
	 * Adds the five timebases that getMin and getMax cover, shortest first.
	 */
	protected void initTimebases(List<Timebase> list)
	{
		list.add(Timebase.T1);
		list.add(Timebase.T2);
		list.add(Timebase.T3);
		list.add(Timebase.T4);
		list.add(Timebase.LONG_EXPOSURE);
	}

	public boolean supportsAutoExposure()
	{
		return libIsAutoSupported(SHUTTER);
	}

	public void enableAutoExposure(boolean enable)
	{
		libSetAuto(SHUTTER, enable);
	}

	public boolean isAutoExposureEnabled()
	{
		return libIsAutoEnabled(SHUTTER);
	}

	/**
	 * Frame-rate control is not offered: getFPS reports 0, getAvailableFPS returns the shared
	 * empty array, and setFPS ignores its argument.
	 */
	public int getFPS()
	{
		return 0;
	}

	public int[] getAvailableFPS()
	{
		return EMPTY_FPS_VALUS;
	}

	public boolean isFPSEnabled()
	{
		return false;
	}

	public boolean supportsTemperature()
	{
		return false;
	}

	public void setFPS(int fps)
	{
	}

	public void showSettingsDialog()
	{
	}

	/**
	 * The superclass is updated before the native call, whose result is not checked.
	 */
	public void enableBinning(boolean binning)
	{
		super.setBinning(binning);
		libEnableBinning(binning);
	}

	public boolean supportsBinning()
	{
		return !isColorCam();
	}

	/**
	 * Substring tests run in order, so the first match wins, e.g. a model name containing both
	 * "442" and "124" yields 6.45; a name that matches none yields 0.
	 */
	public double getPixelSize()
	{
		String modelName = libGetCameraModel();
		
		
		if (modelName.indexOf("442") != -1)
		{
			return 6.45;
		}
		else if ((modelName.indexOf("432") != -1) || (modelName.indexOf("323") != -1))
		{
			return 4.65;
		}		
		else if (modelName.indexOf("531") != -1)
		{
			return 4.4;
		}
		else if (modelName.indexOf("134") != -1)
		{
			return 9.9; 
		}
		else if (modelName.indexOf("124") != -1)
		{
			return 7.4;
		}
		
		return 0;
	}
	
	protected String getErrorDesc()
	{
		return libGetErrorDesc();
	}
	
	public boolean isColorCam()
	{
		return libIsColorCam();
	}
	
	public boolean isRawBayer()
	{
		return isColorCam();
	}
	
	/**
	 * Gamma is always listed; every other control is listed only when the library reports it
	 * available. Each listed control has its automatic mode switched off, and sharpness is also
	 * disabled. White balance, hue and saturation are considered only on colour cameras.
	 */
	protected List<Control> initAdditionalControls()
	{
		List<Control> controls = new ArrayList<Control>();
		controls.add(Control.Gamma);
		if (isAvailable(BRIGHTNESS))
		{
			libSetAuto(BRIGHTNESS, false);
			controls.add(Control.Brightness);
		}
		if (isAvailable(SHARPNESS))
		{
			libSetAuto(SHARPNESS, false);
			libSetEnabled(SHARPNESS, false);
			controls.add(Control.Sharpness);
		}
		if (isColorCam())
		{
			if (isAvailable(W_RED))
			{
				libSetAuto(W_RED, false);
				controls.add(Control.WRed);
			}
			if (isAvailable(W_BLUE))
			{				
				libSetAuto(W_BLUE, false);
				controls.add(Control.WBlue);
			}
			if (isAvailable(HUE))
			{
				libSetAuto(HUE, false);
				controls.add(Control.Hue);
			}
			if (isAvailable(SATURATION))
			{
				libSetAuto(SATURATION, false);
				controls.add(Control.Saturation);
			}
		}
		return controls;
	}

	/**
	 * Returns -1 for any Control without a native id; callers use it to defer to the superclass.
	 */
	private int getControl(Control c)
	{
		switch(c)
		{
		case Brightness:
			return BRIGHTNESS;
		case Sharpness:
			return SHARPNESS;
		case Gamma:
			return GAMMA;
		case WBlue:
			return W_BLUE;
		case WRed:
			return W_RED;
		case Saturation:
			return SATURATION;
		case Hue:
			return HUE;
		case Shutter:
			return SHUTTER;
		case Gain:
			return GAIN;
			default: 
				return -1;
		}
	}
	
	/**
	 * Gain and shutter are routed through their dedicated getters, so the shutter limits follow
	 * the current timebase.
	 */
	public int getMaxValue(Control c)
	{
		int control = getControl(c);
		if(control == GAIN)
		{
			return getGainMax();
		}
		if(control == SHUTTER)
		{
			return getShutterMax();
		}
		return (control < 0) ? super.getMaxValue(c) : libGetMax(control);
	}
	
	public int getMinValue(Control c)
	{
		int control = getControl(c);
		if(control == GAIN)
		{
			return getGainMin();
		}
		if(control == SHUTTER)
		{
			return getShutterMin();
		}
		return (control < 0) ? super.getMinValue(c) : libGetMin(control);
	}
	
	/**
	 * The unmapped check comes first here, so only known ids reach the native calls.
	 */
	public int getValue(Control c)
	{
		int control = getControl(c);
		if(control < 0)
		{
			return super.getValue(c);
		}
		if(control == GAIN)
		{
			return getGain();
		}
		if(control == SHUTTER)
		{
			return getShutter();
		}
		return libGetValue(control);
	}
	
	/**
	 * Shutter values go through setShutter, so the millisecond value is also pushed to the
	 * library.
	 */
	public void setValue(int value, Control c)
	{
		int control = getControl(c);
		if(control < 0)
		{
			super.setValue(value, c);
			return;
		}
		if(control == GAIN)
		{
			setGain(value);
			return;
		}
		if(control == SHUTTER)
		{
			setShutter(value);
			return;
		}
		libSetValue(control, value);
	}
	
	/**
	 * Only -1 counts as unmapped; every id from getControl, including GAIN and SHUTTER, goes
	 * straight to the native enable call.
	 */
	public void setEnabled(Control c, boolean enabled)
	{
		int control = getControl(c);
		if(control == -1)
		{
			super.setEnabled(c, enabled);
			return;
		}
		libSetEnabled(control, enabled);
	}
	
	public boolean isEnabled(Control c)
	{
		int control = getControl(c);
		if(control == -1)
		{
			return super.isEnabled(c);
		}
		return libIsEnabled(control);
	}
	
	@Override
	public CamInterface getInterface() {
		return CamInterface.FOCULUS;
	}

	public int getLostFrames()
	{
		return libGetLostFrames();
	}

}
