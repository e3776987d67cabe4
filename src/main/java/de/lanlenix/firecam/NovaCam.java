/*
 * Drives one camera model through a native library loaded once per class, and maps the host
 * application's camera interface (shutter, gain, controls, region of interest, acquisition,
 * guiding, temperature) onto integer property ids and native calls. Setup runs init, which opens
 * the camera, picks 8-bit mode, logs its ranges and sets the maximum shutter for the current
 * timebase. Shutter values are plain milliseconds whose range depends on the timebase. The pixel
 * clock level and the current image height together select a row of horizontal blanking, vertical
 * blanking and clock values from a static table, which is re-applied whenever the level, binning
 * or region of interest changes.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class NovaCam extends AbstractFireCam implements IFireCam
{
	private static final String libraryName="NovaCam";
	private native String libCamNames();
	private native int libNumberCams();
	private native int libCheckLink();
	private native int libInitCam(int camIndex);
	private native int libSetVideoMode(int mode);
	private native void libSetClock(int hb, int vb,int pixClock);
	private native int libEnableBinning(boolean enable);
	private native int libStartAcquisition();
	private native void libStopAcquisition();
	private native int libAcquireSingleFrame(int[] r, byte[] b,boolean mono16);
	private native int libSetClip(int x, int y, int width, int height);
	private native int libGetHeight();
	private native int libGetWidth();
	private native int libGetMaxHeight();
	private native int libGetMaxWidth();
	private native float libGetTemp();
	private native int libGetValue(int property);
	private native int libGetMin(int property);
	private native int libGetMax(int property);
	private native int libSetValue(int property,int value,boolean auto);
	private native boolean libIsAvailable(int property);
	private native String libGetCameraModel();
	private native String libGetCameraVendor();
	private native String libGetCameraUniqueID();
	private native String libGetCameraFirmwareVersion();
	private native String libGetErrorDesc();
	private native boolean libIsColorCam();
	private native boolean libSupportsGuiding();
	private native float libGetPixelSize();
	private native void libPulseGuide(int direction,int timeMS);
	private native int libRunTest();

	/**
	 * Holds the result of loading the native library, and checkLink consults it before calling
	 * into the library.
	 */
	private static boolean libraryLoaded=false;

	/**
	 * Keyed by pixel clock level 1 to 3, the range getMinValue and getMaxValue report for the
	 * PixelClock control; each list is in ascending width order, which updatePixClock relies on.
	 */
	private static final HashMap<Integer,Collection<PixCLock>> CLOCK_MAP=new HashMap<Integer,Collection<PixCLock>>();

	/**
	 * Property ids passed to the native get, set, min, max and availability calls; getControl maps
	 * Control values onto them.
	 */
	private static final int GAIN=0;
	private static final int SHUTTER=1;
	private static final int BLACK=2;
	private static final int W_RED=3;
	private static final int W_BLUE=4;
	private static final int HIGHSPEED=5;
	private static final int PIXCLOCK=6;

	private static final int Guide_North=0;
	private static final int Guide_South=1;
	private static final int Guide_West=2;
	private static final int Guide_East=3;

	protected List<Rectangle> defaultROIs;

	/**
	 * Current pixel clock level, used as the CLOCK_MAP key; it starts at 1 and changes only
	 * through setValue.
	 */
	private int pixClock=1;
	/**
	 * Last value given to setShutter; getShutter reads the native value instead of this field.
	 */
	private int shutter;

	/**
	 * Loads the native library and records the outcome, then fills the clock table with five rows
	 * per level, each row giving hb, vb, pixClock and a size limit.
	 */
	static
	{
		SystemInfo.loadDLL(libraryName);
		libraryLoaded=SystemInfo.loadDLL(libraryName);
		// per pixel clock level: hb, vb, pixClock, size limit (ascending)
		CLOCK_MAP.put(1, new ArrayList<PixCLock>());
		CLOCK_MAP.get(1).add(new PixCLock(100, 40, 48,300));
		CLOCK_MAP.get(1).add(new PixCLock(200, 15, 48,400));
		
		CLOCK_MAP.get(1).add(new PixCLock(104, 45, 47,480));
		CLOCK_MAP.get(1).add(new PixCLock(200, 50, 46,600));
		CLOCK_MAP.get(1).add(new PixCLock(200, 48, 47,960));
		
		CLOCK_MAP.put(2, new ArrayList<PixCLock>());
		CLOCK_MAP.get(2).add(new PixCLock(40, 40, 48,300));
		CLOCK_MAP.get(2).add(new PixCLock(45, 15, 48,400));
		CLOCK_MAP.get(2).add(new PixCLock(104, 45, 48,480));
		CLOCK_MAP.get(2).add(new PixCLock(200, 50, 47,600));
		CLOCK_MAP.get(2).add(new PixCLock(200, 48, 47,960));
		
		CLOCK_MAP.put(3, new ArrayList<PixCLock>());
		CLOCK_MAP.get(3).add(new PixCLock(40, 40, 48,300));
		CLOCK_MAP.get(3).add(new PixCLock(50, 15, 48,400));
		CLOCK_MAP.get(3).add(new PixCLock(200, 45, 48,480));
		CLOCK_MAP.get(3).add(new PixCLock(200, 48, 47,600));
		CLOCK_MAP.get(3).add(new PixCLock(200, 48, 47,960));

	}

	public String getCameraModel()
	{
		return libGetCameraModel();
	}

	@Override
	public String getName()
	{
		// Fetches the model from the library on first call and caches it in name, so isPLCM and
		// isCMOS pay the native call once.
		if (name==null)
		{
			name=getCameraModel();
		}
		return name;
	}

	@Override
	public CamInterface getInterface()
	{
		return CamInterface.NOVA;
	}
	
	/**
	 * Sets a property with auto mode off; only the shutter passes the autoExp flag through.
	 */
	private void libSetValue(int property,int value)
	{
		libSetValue(property, value,false);
	}

	@Override
	public void enableGamma(boolean enableGamma)
	{
	}

	@Override
	public boolean isGammaEnabled()
	{
		return false;
	}

	@Override
	public void setGamma(int value)
	{
	}

	/**
	 * Converts the zero-based index to the one-based number the native init takes, so index 0
	 * opens camera 1; any non-zero native result is logged and turned into an exception.
	 */
	private int initCam(int index) throws FireCamException
	{
		LOG.log(Level.INFO, "Initialising camera...");
		int cams=index+1;
		if (libInitCam(cams)!=0)
		{
			logError("NovaCam->initCam: ");
			throw new FireCamException("NovaCam not available");
		}
		return 0;
	}

	public int checkLink() throws FireCamException
	{
		// Reports a link only when the library loaded and the native check returns 0; otherwise
		// throws.
		if (libraryLoaded && libCheckLink()==0)
		{
			return 0;
		}
		throw new FireCamException("NovaCam not available");
	}

	@Override
	public void init() throws FireCamException
	{
		// The camera index is derived from the native name list and count, so the library must
		// list cameras before initCam runs; the mode, logging and shutter steps then act on the
		// opened camera.
		initCam(getCameraIndex(libCamNames(),libNumberCams()));
		libSetVideoMode(0);
		logValues(1);
		setShutter(getShutterMax(getTimebase()));
		if (isAvailable(HIGHSPEED))
		{
			setEnabled(Control.HighSpeed, false);
		}
	}

	public void logValues(int i)
	{
		String s="------------------------------------------------------------------------------------------------------";
		s+="Logging NovaCam values - Run #"+i;
		s+="\r\n"+"Camera model: "+getCameraModel();
		s+="\r\n"+"Camera vendor: "+libGetCameraVendor();
		s+="\r\n"+"Color: "+isColorCam();
		s+="\r\nLogging NovaCam Exposure values:";
		s+="\r\n"+"Max width/height: "+libGetMaxWidth()+"/"+libGetMaxHeight();
		s+="\r\n"+"Exposure -> min: "+getShutterMin()+" current: "+getShutter()+" max: "+getShutterMax();
		s+="\r\n";
		s+="\r\nLogging NovaCam Gain values:";
		s+="\r\n"+"Gain -> min: "+getGainMin()+" current: "+getGain()+" max: "+getGainMax();
		s+="\r\n";
		s+="\r\nLogging NovaCam Gamma  values:";
		s+="\r\n"+"Gamma -> min: "+getGammaMin()+" current: "+getGamma()+" max: "+getGammaMax();
		s+="\r\n";
		s+="\r\nLogging NovaCam additional controls:";
		for (Control c : getAdditionalControls())
		{
			s+="\r\n"+c.toString()+" -> min: "+getMinValue(c)+" current: "+getValue(c)+" max: "+getMaxValue(c);
		}
		LOG.log(Level.INFO, s);
	}

	/**
	 * Passes the mono16 system setting so the library knows which output format to fill; a
	 * non-zero result is logged but still returned to the caller.
	 */
	private int captureImage(int[] rgbPixels, byte[] bytePixels)
	{
		int result=libAcquireSingleFrame(rgbPixels, bytePixels,getSystemSettings().isMono16());
		if (result!=0)
		{
			logError("Image capture failed: ");
		}
		return result;
	}

	@Override
	public int acquireImage(int[] rgbPixels, byte[] bytePixels) throws FireCamException
	{
		// Bracketed by the superclass prepare and finish steps, which receive the native result to
		// decide the final outcome.
		prepareImageCapture();
		int result=captureImage(rgbPixels, bytePixels);
		return finishImageCapture(result);
	}

	@Override
	public int getHeight()
	{
		return libGetHeight();
	}

	@Override
	public int getWidth()
	{
		return libGetWidth();
	}

	@Override
	public int getGain()
	{
		return libGetValue(GAIN);
	}

	@Override
	public int getGainMax()
	{
		return libGetMax(GAIN);
	}

	@Override
	public int getGainMin()
	{
		return libGetMin(GAIN);
	}

	@Override
	public void setGain(int gain)
	{
		libSetValue(GAIN,gain);
	}

	@Override
	protected int getMaxHeight()
	{
		return libGetMaxHeight();
	}

	@Override
	protected int getMaxWidth()
	{
		return libGetMaxWidth();
	}

	private boolean isAvailable(int property)
	{
		return libIsAvailable(property);
	}

	@Override
	public Rectangle getROI() throws FireCamException
	{
		// Builds the region from the library's current width and height with origin 0,0, so the
		// offset set by setClip is not reported here.
		Rectangle roi=new Rectangle(getWidth(),getHeight());
		return roi;
	}

	@Override
	public boolean supportsTimebase()
	{
		return true;
	}

	@Override
	public String getShutterMsString()
	{
		return CamHelper.getMsString(getShutter());
	}

	@Override
	public int getShutterValue(float ms)
	{
		// Shutter units are milliseconds, so conversion is a cast that truncates fractions, for
		// example 2.7 ms becomes 2.
		return (int) ms;
	}

	@Override
	public float getShutterInMs(int value)
	{
		return value;
	}

	@Override
	public float getShutterInMsMax(Timebase tb)
	{
		return getShutterMax(tb);
	}

	@Override
	public float getShutterInMsMin(Timebase tb)
	{
		return getShutterMin(tb);
	}

	@Override
	public int getShutterMax()
	{
		return getShutterMax(getTimebase());
	}

	@Override
	public int getShutterMin()
	{
		return getShutterMin(getTimebase());
	}

	protected int getShutterMin(Timebase tb)
	{
		// Minimum shutter per timebase in ms: 1 for T1 to T3, 10 for T4, 1000 for LONG_EXPOSURE.
		switch (tb)
		{
		case T1:
		case T2:
		case T3:
			return 1;
		case T4:
			return 10;
		case LONG_EXPOSURE:
			return 1000;
		default:
			return 00;
		}
	}

	private int getShutterMax(Timebase tb)
	{
		// Maximum shutter per timebase in ms, so T2 spans 1 to 30 and LONG_EXPOSURE spans 1000 to
		// 600000.
		switch (tb)
		{
		case T1:
			return 10;
		case T2:
			return 30;
		case T3:
			return 100;
		case T4:
			return 1000;
		case LONG_EXPOSURE:
			return 600000;
		default:
			return 00;
		}
	}

	@Override
	protected void initTimebases(List<Timebase> timebases)
	{
		timebases.add(Timebase.T1);
		timebases.add(Timebase.T2);
		timebases.add(Timebase.T3);
		timebases.add(Timebase.T4);
		timebases.add(Timebase.LONG_EXPOSURE);
		Timebase.T1.icon=Images.SUN_HALPHA_BIG;
		Timebase.T2.icon=Images.MOON_BIG;
		Timebase.T3.icon=Images.JUPITER_BIG;
		Timebase.T4.icon=Images.SATURN_BIG;
	}

	@Override
	public void setTimebase(Timebase timebase)
	{
		setTimebasePrim(timebase);
	}

	@Override
	public boolean supportsAutoExposure()
	{
		return true;
	}

	@Override
	public void enableAutoExposure(boolean enableAuto)
	{
	}

	@Override
	public boolean isAutoExposureEnabled()
	{
		return autoExp;
	}

	@Override
	public int[] getAvailableFPS()
	{
		return EMPTY_FPS_VALUS;
	}

	@Override
	public void readTemperature()
	{
		float temp=libGetTemp();
		setCcdTemp(temp);
	}

	@Override
	public void enableBinning(boolean enableBinning)
	{
		// The superclass flag is updated first, then the library, then the clock row is reselected
		// against the height the library reports afterwards.
		super.setBinning(enableBinning);
		libEnableBinning(enableBinning);
		updatePixClock();
	}

	/**
	 * Walks the rows for the current level and keeps the last row whose width does not exceed the
	 * image height, but always keeps the first row. Example: level 2 with height 450 keeps the 300
	 * row, then the 400 row, stops at 480 because 480 > 450, and applies hb 45, vb 15, clock 48. A
	 * level missing from the map changes nothing.
	 */
	private void updatePixClock()
	{
		if (CLOCK_MAP.get(pixClock)==null)
		{
			return;
		}
		PixCLock clock=null;
		for (PixCLock pc : CLOCK_MAP.get(pixClock))
		{
			if (clock!=null && pc.width>getHeight())
			{
				break;
			}
			clock=pc;
		}
		Log.logInfo(String.format("Setting clock values: HB[%s] VB[%s] PixClock[%s]", clock.hb,clock.vb,clock.pixClock));
		libSetClock(clock.hb,clock.vb,clock.pixClock);
	}
	
	@Override
	public double getPixelSize()
	{
		return libGetPixelSize();
	}

	@Override
	public boolean isColorCam()
	{
		return libIsColorCam();
	}

	@Override
	public boolean isRawBayer()
	{
		return isColorCam();
	}

	@Override
	protected List<Control> initAdditionalControls()
	{
		ArrayList<Control> controls=new ArrayList<Control>();
		// Controls are offered only when the library reports the property available; PixelClock
		// depends instead on the model name via isCMOS.
		if (isAvailable(BLACK))
			controls.add(Control.BlackLevel);
		if (isAvailable(HIGHSPEED))
			controls.add(Control.HighSpeed);
		if (isCMOS())
		{
			controls.add(Control.PixelClock);
		}
		return controls;
	}

	/**
	 * Returns -1 for controls without a native property, which the value methods below forward to
	 * the superclass.
	 */
	private int getControl(Control c)
	{
		switch (c)
		{
		case Gain:
			return GAIN;
		case Shutter:
			return SHUTTER;
		case BlackLevel:
			return BLACK;
		case WRed:
			return W_RED;
		case WBlue:
			return W_BLUE;
		case PixelClock:
			return PIXCLOCK;
		case HighSpeed:
			return HIGHSPEED;
		default:
			return -1;
		}
	}

	@Override
	public int getMaxValue(Control c)
	{
		int i=getControl(c);
		// Gain and shutter go through their own getters so shutter limits follow the timebase
		// rather than the library; PixelClock is fixed at 3, the highest CLOCK_MAP level.
		if (i==GAIN)
		{
			return getGainMax();
		}
		if (i==SHUTTER)
		{
			return getShutterMax();
		}
		if (i==PIXCLOCK)
		{
			return 3;
		}
		if (i<0)
		{
			return super.getMaxValue(c);
		}
		return libGetMax(i);
	}

	@Override
	public int getMinValue(Control c)
	{
		int i=getControl(c);
		if (i==GAIN)
		{
			return getGainMin();
		}
		if (i==SHUTTER)
		{
			return getShutterMin();
		}
		if (i==PIXCLOCK)
		{
			return 1;
		}
		if (i<0)
		{
			return super.getMinValue(c);
		}
		return libGetMin(i);
	}

	@Override
	public int getValue(Control c)
	{
		int i=getControl(c);
		// The -1 check comes first so unmapped controls never reach the native getter.
		if (i<0)
		{
			return super.getValue(c);
		}
		if (i==GAIN)
		{
			return getGain();
		}
		if (i==SHUTTER)
		{
			return getShutter();
		}
		if (i==PIXCLOCK)
		{
			return pixClock;
		}
		return libGetValue(i);
	}

	@Override
	public void setValue(int value, Control c)
	{
		int i=getControl(c);
		if (i<0)
		{
			super.setValue(value,c);
			return;
		}
		if (i==GAIN)
		{
			setGain(value);
			return;
		}
		if (i==SHUTTER)
		{
			setShutter(value);
			return;
		}
		if (i==PIXCLOCK)
		{
			// Reselects the clock row only when the level actually changes; the value is then also
			// passed to the native setter.
			if (pixClock!=value)
			{
				pixClock=value;
				updatePixClock();
			}
		}
		libSetValue(i, value);
	}

	@Override
	public void showSettingsDialog()
	{
		// n/a
	}

	@Override
	protected String getErrorDesc()
	{
		return libGetErrorDesc();
	}

	@Override
	public short getScale16BitToShort()
	{
		return 16;
	}

	@Override
	public int getShutterStepSize()
	{
		// Long exposures step by 100 ms, all shorter timebases by 1 ms.
		switch (getTimebase())
		{
		case LONG_EXPOSURE:
			return 100;
		default:
			return 1;
		}
	}

	@Override
	public void startAcquisition()
	{
		// Idempotent: a second call does nothing, and the flag becomes true only when the native
		// start returns 0, so a failed start can be retried.
		if (acquisitionStarted)
		{
			return;
		}
		acquisitionStarted=(libStartAcquisition()==0);
		if (!acquisitionStarted)
		{
			logError("Failed to start image acquisition: ");
		}
	}

	@Override
	public void stopAcquisition()
	{
		if (acquisitionStarted)
		{
			// The flag is cleared before the native stop, so stopping twice calls the library
			// once.
			acquisitionStarted=false;
			libStopAcquisition();
		}
	}

	@Override
	public boolean supports16Bit()
	{
		// 16-bit output is offered only while debayering is off.
		return !getSystemSettings().isDebayer();
	}

	@Override
	public boolean supportsBinning()
	{
		// Binning is refused only for colour cameras while debayering is on; monochrome cameras
		// always allow it.
		if (isColorCam() && getSystemSettings().isDebayer())
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean supportsFixedFPS()
	{
		return false;
	}

	private boolean isPLCM()
	{
		if (getName().indexOf("PLC-M")!=-1)
		{
			return true;
		}
		return false;

	}

	private boolean isCMOS()
	{
		// A model counts as CMOS when its name contains PLC-M or ends in -Cx or -Mx2, which
		// decides whether PixelClock is offered.
		if (isPLCM() || getName().endsWith("-Cx") || getName().endsWith("-Mx2"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void closeCam() throws FireCamException
	{
		stopAcquisition();
	}

	@Override
	public void moveROI(Rectangle roi) throws FireCamException
	{
		// Acquisition is stopped around the clip change and restarted only on success; a failure
		// throws with acquisition left stopped, and the clock row is not recomputed here.
		stopAcquisition();
		if (libSetClip(roi.x, roi.y, roi.width, roi.height)!=0)
		{
			logError("Failed to move ROI ("+roi.x+","+roi.y+","+roi.width+","+roi.height+")");
			throw new FireCamException(libGetErrorDesc());
		}
		super.updateROI(roi);
		LOG.log(Level.INFO, "ROI moved to ("+roi.x+","+roi.y+","+roi.width+","+roi.height+")");
		startAcquisition();
	}

	@Override
	public void setROI(Rectangle roi) throws FireCamException
	{
		// The region is first adjusted by getValidROI; after a successful clip the clock row is
		// recomputed for the new height before the superclass records the region.
		roi=getValidROI(roi);
		if (libSetClip(roi.x, roi.y, roi.width, roi.height)!=0)
		{
			logError("Failed to set ROI ("+roi.x+","+roi.y+","+roi.width+","+roi.height+")");
			throw new FireCamException(libGetErrorDesc());
		}
		updatePixClock();
		super.updateROI(roi);
		LOG.log(Level.INFO, "ROI set to ("+roi.x+","+roi.y+","+roi.width+","+roi.height+")");
	}

	@Override
	public void prepareAcquisition() throws FireCamException
	{
	}

	@Override
	public void setMode(int mode) throws FireCamException
	{
		// On PLC-M models MONO_16 is sent as native mode 1; every other case passes the mode
		// number unchanged, and the log labels any mode other than MONO_8 as MONO_16.
		if (libSetVideoMode(mode==MONO_16 && isPLCM()?1:mode)!=0)
		{
			logError("Unable to set video mode "+(mode==MONO_8?"MONO_8":"MONO_16"));
			throw new FireCamException("Unable to set video mode");
		}
		super.setMode(mode);
		LOG.log(Level.INFO, "Video mode set to "+(mode==MONO_8?"MONO_8":"MONO_16"));
	}

	@Override
	public boolean suportsSettingsDialog()
	{
		return false;
	}

	@Override
	public int getShutter()
	{
		return libGetValue(SHUTTER);
	}
	

	@Override
	public void setShutter(int value)
	{
		shutter=value;
		// The autoExp flag travels with the value, so the library's auto mode follows the
		// inherited setting on every shutter change.
		libSetValue(SHUTTER, value,autoExp);
	}

	@Override
	public boolean supportsGuiding()
	{
		return libSupportsGuiding();
	}

	@Override
	public boolean stopCaptureOnTimebaseChange(Timebase tb)
	{
		return false;
	}

	@Override
	public void pulseGuide(final IAutoguider.Direction direction, final int timeMS)
	{
		Log.logInfo("iNova camera guiding to: "+direction.toString()+" with "+timeMS+" ms");
		// The native call runs on a new thread so the caller is not held for the pulse duration;
		// the enum ordinal is sent as the direction number, and overlapping calls run
		// concurrently.
		Thread t=new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					libPulseGuide(direction.ordinal(), timeMS);
				}
			});
		t.start();
	}

	@Override
	public boolean supportsTemperature()
	{
		return true;
	}

	@Override
	public int getMaxLostFramesCount()
	{
		return 1000;
	}

	@Override
	public int getGammaMax()
	{
		return 0;
	}
	
	@Override
	public int getGammaMin()
	{
		return 0;
	}
	
	@Override
	public int getGamma()
	{
		return 0;
	}
	
	@Override
	public boolean isNova()
	{
		return true;
	}

	/**
	 * One clock table row; width is the size limit that updatePixClock compares against the image
	 * height.
	 */
	private static class PixCLock
	{
		int hb,vb;
		int pixClock;
		int width;

		private PixCLock(int hb, int vb, int pixClock,int width)
		{
			this.hb=hb;
			this.vb=vb;
			this.pixClock=pixClock;
			this.width=width;
		}
	}
}
