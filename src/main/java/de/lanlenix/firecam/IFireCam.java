package de.lanlenix.firecam;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.util.Debayer;

import java.awt.Rectangle;
import java.util.List;

/**
 * Contract every camera driver implements; the Control enum below is shared by all drivers.
 */
public interface IFireCam {
	/**
	 * Status codes returned by acquireImage; zero means a frame was read.
	 */
	public static final int CAM_SUCCESS = 0;
	public static final int CAM_ERROR_NO_CAM_AVAILABLE = 1;
	public static final int CAM_ERROR_NO_TRANSPORT_LAYER = 2;
	public static final int CAM_ERROR_GENERIC = 3;

	/**
	 * Mode values accepted by setMode.
	 */
	public static final int MONO_8 = 0;
	public static final int MONO_12 = 1;
	public static final int MONO_16 = 2;

	// factor for fps
	public static final float FPS_FACTOR = 10f;
	
	/**
	 * Matches the SoftwareGain pseudo control, whose default value 10 equals this factor and whose
	 * range runs 10 to 100.
	 */
	public static final float SOFTWARE_GAIN_FACTOR = 10f;

	/**
	 * Enum constants exist once per JVM, so the public enabled, min, max and value fields are
	 * shared by every camera and every caller; writing Control.AutoHisto.value changes it
	 * everywhere.
	 */
	public enum Control {
		Gain,Shutter,Gamma,BlackLevel,Brightness,Contrast,Exposure,Hue,WBalance, WRed, WGreenOffset,
		WBlue, WGreen,Sharpness,Saturation,BackLight,
		SubsVoltage, FPS, Temp, Rolling, PixelClock, HPC, RAW, SignalBoost, Gain2x, GainBoost, HighSpeed,
		LowNoise, HDR, USBTraffic, Speed, AutoWB, AutoExposure, AutoGain,
		/**
		 * Only these two use the four-argument constructor, so only they report isPseudoControl
		 * true; both start disabled, with defaults 10 and 75 inside 10..100.
		 */
		SoftwareGain(false, 10, 100, 10), AutoHisto(false, 10, 100, 75),
		Mode7, Mode8, Denoise, Overclock, HardwareBin, TargetTemp, Cooler, FixPattern, AntiDew, Fan, DDR;
		// if set to true it is no control implemented in the driver, a pseudo control instead
		private boolean pseudoControl = false;
		public boolean enabled;
		public int min;
		public int max;
		public int value;
		/**
		 * Driver-backed controls keep the field defaults here: enabled false and min, max and
		 * value all 0.
		 */
		Control() {}
		Control(boolean enabled, int min, int max, int value) {
			this.pseudoControl = true;
			this.enabled = enabled;
			this.min = min;
			this.max = max;
			this.value = value;
		}
		/**
		 * Controls that are plain toggles with no value range.
		 */
		public boolean isSwitchOnly() {
			switch(this) {
			case Rolling: 
			case HPC:
			case RAW:
			case SignalBoost:
			case Gain2x:
			case GainBoost:
			case HighSpeed:
			case LowNoise:
			case HDR:
			case AutoWB:
			case AutoExposure:
			case AutoGain:
			case Mode7:
			case Mode8:
			case HardwareBin:
			case AntiDew:
			case Fan:
			case DDR:
				return true;
			default: return false;
			}
		}
		public boolean isPseudoControl() {
			return pseudoControl;
		}
		/**
		 * Listed controls carry only a value with no on/off toggle; every unlisted one, including
		 * all switch-only controls and FPS, returns true.
		 */
		public boolean isOnOffSupported() {
			switch(this) {
			case Gain: 
			case Shutter: 
			case BlackLevel:
			case Brightness:
			case Contrast:
			case Hue: 
			case WBalance: 
			case WRed: 
			case WBlue:
			case WGreen: 
			case Saturation:
			case BackLight: 
			case SubsVoltage: 
			case Temp: 
			case PixelClock: 
			case USBTraffic:
			case Speed:	
			case Overclock:
			case FixPattern:
				return false;
			default: return true;
			}	
		}
		/**
		 * true if this control has the same value for ALL filters
		 * else it is filter specific
		 * @return
		 */
		public boolean isSameForAllFilter(IFireCam cam) {
			// FPS is stored per filter when the cam supports a fixed FPS and shared otherwise. For
			// FPS, cam must be non-null; for USBTraffic and HighSpeed it is never read.
			if(this == USBTraffic || this == HighSpeed || (this == FPS && !cam.supportsFixedFPS())) 
					return true;
			else
					return false;
		}
		
		/**
		 * Only these five return true; every other control, including pseudo controls like
		 * AutoHisto, returns false.
		 */
		public boolean allowsManualControl() {
			if(this == Shutter || this == FPS || this == SoftwareGain
					|| this == Cooler || this == TargetTemp) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Display label, not the enum name; cam is dereferenced only for BlackLevel, so other
		 * controls tolerate a null cam.
		 */
		public String getShortName(IFireCam cam) {
			switch(this) {
				case BlackLevel: return cam.isASI() || cam.isQHY() ? "Offset" : "BlackLevel";
				case Brightness: return "Brightness";
				// Shares the label of WGreen, so short names are not unique and cannot be used to
				// tell the two apart.
				case WGreenOffset: return "WGreen";
				case AutoExposure: return "AutoExp";
				case SoftwareGain: return "SoftwGain";                
                case HardwareBin: return "HardwBin";
				default: return this.name();
			}
		}

		/**
		 * Expects the exact, case-sensitive enum name, not a short name such as "AutoExp". Unknown
		 * names and null, whose NullPointerException is also caught, yield Gamma instead of an
		 * exception.
		 */
		public static Control fromString(String property) {
			try {
				return Control.valueOf(property);
			}
			catch(Exception ex) {
				return Gamma;
			}
		}
		
		/**
		 * Callers must handle null, which every control except HighSpeed returns.
		 */
		public String getTooltip() {
			if(this == HighSpeed)
				return "HighSpeed (force 10bit ADU)";
			else
				return null;
		}
	}
	
	/**
	 * acquire an image and put content in given buffer
	 * @param timeout
	 * @param buffer
	 * @return CAM_SUCCESS, or CAM_ERROR_CODE
	 * @throws FireCamException
	 */
	public int acquireImage(int[] timeout, byte[] buffer) throws FireCamException;
	
	/**
	 * stop the image aquisition
	 * @throws FireCamException
	 */
	public void stopAcquisition() throws FireCamException;
	
	/**
	 * start the image acquisition
	 * @throws FireCamException
	 */
	public void startAcquisition() throws FireCamException;
	
	/**
	 * close the cam and reset
	 * @throws FireCamException
	 */
	public void closeCam() throws FireCamException;
	
	/**
	 * check if image acquisition has been started
	 * @return
	 */
	public boolean isImageAcquisitionStarted();
	
	/**
	 * build the byte buffer
	 * @throws FireCamException
	 * @return
	 */
	public byte[] buildByteBuffer() throws FireCamException;

	/**
	 * build the RGB buffer
	 * @throws FireCamException
	 */
	public int[] buildRGBBuffer() throws FireCamException;
	
	
	/**
	 * get name of cam
	 * @return
	 */
	public String getName();

	/**
	 * get more detailed name of cam
	 * @return
	 */
	public String getDetailedName(String ID);
	
	/**
	 * get current roi
	 * @return
	 */
	public Rectangle getROI() throws FireCamException;

	/**
	 * get roi x
	 * @return
	 */
	public int getX();
	
	/**
	 * get roi y
	 * @return
	 */
	public int getY();
	
	/**
	 * set new roi
	 * @param newRoi
	 */
	public void setROI(Rectangle newRoi) throws FireCamException;
	
	/**
	 * get the width
	 * @return
	 * @throws FireCamException
	 */
	public int getWidth() throws FireCamException;

	/**
	 * get the height
	 * @return
	 * @throws FireCamException
	 */
	public int getHeight() throws FireCamException;
	
	/**
	 * get horizontal roi step
	 * @return
	 */
	public int getImageHStep();
	
	/**
	 * get vertical roi step
	 * @return
	 */
	public int getImageVStep();

	/**
	 * get horizontal offset step
	 * @return
	 */
	public int getOffsetHStep();
	
	/**
	 * get vertical offset step
	 * @return
	 */
	public int getOffsetVStep();
	
	/**
	 * get max roi size of cam
	 * @return
	 */
	public Rectangle getMaxSize();
	
	/**
	 * get max roi size for moving the roi
	 * @return
	 */
	public Rectangle getMaxSize4ROIMoving();
	
	/**
	 * get min gain setting
	 * @return
	 */
	public int getGainMin();

	/**
	 * get max gain setting 
	 * @return
	 */
	public int getGainMax();

	/**
	 * get current gain setting
	 * @return
	 */
	public int getGain();
	
	/**
	 * set new gain setting
	 * @param newGain
	 */
	public void setGain(int newGain);
	
	/**
	 * get gain value for unity gain 
	 * @return
	 */
	public int getUnityGain();
	
	/**
	 * get min shutter value (in native cam shutter values)
	 * @return
	 */
	public int getShutterMin();

	/**
	 * get max shutter value (in native cam shutter values)
	 * @return
	 */
	public int getShutterMax();

	/**
	 * get current shutter value
	 * @return
	 */
	public int getShutter();

	/**
	 * get shutter time in ms
	 * @param step
	 * @return
	 */
	public float getShutterInMs(int step);

	/**
	 * get absolute shutter time
	 * @return
	 */
	public float getShutterInMs();
	
	/**
	 * get shutter time string in ms ("xx.xxx"), or "Auto" in case of auto exposure
	 * @return
	 */
	public String getShutterMsString();
	/**
	 * Takes native cam units in getShutterMin..getShutterMax, not milliseconds.
	 */
	public void setShutter(int newShutter);
	
	/**
	 * some cams support auto exposure
	 * @return
	 */
	public boolean supportsAutoExposure();

	/**
	 * some cams support auto gain
	 * @return
	 */
	public boolean supportsAutoGain();

	
	/**
	 * enable/disable auto exposure
	 * @param enabled
	 */
	public void enableAutoExposure(boolean enabled);
	
	/**
	 * check if auto exposure is enabled
	 * @return
	 */
	public boolean isAutoExposureEnabled();
	
	
	/**
	 * get max gamma setting
	 * @return
	 */
	public int getGammaMax();

	/**
	 * get min gamma setting
	 * @return
	 */
	public int getGammaMin();
	
	/**
	 * get current gamma setting
	 * @return
	 */
	public int getGamma();
	
	/**
	 * set new gamma value (if gamma is supported)
	 * @param gamma
	 */
	public void setGamma(int gamma);

	/**
	 * enable/disable gamma if supported
	 * @param enabled
	 */
	public void enableGamma(boolean enabled);
	
	/**
	 * check if gamma is enabled
	 * @return
	 */
	public boolean isGammaEnabled();
	
	
	/**
	 * check if high speed mode is enabled
	 * @return
	 */
	public boolean isHighSpeedEnabled();

	
	/**
	 * init the cam
	 * @throws FireCamException
	 */
	public void init() throws FireCamException;
	
	/**
	 * prepare the cam for acquisition 
	 * (e.g. free resources if necessary)
	 * @throws FireCamException
	 */
	public void prepareAcquisition() throws FireCamException;

	/**
	 * set mode MONO8/MONO12/MONO16
	 * @param mode
	 * @throws FireCamException
	 */
	public void setMode(int mode) throws FireCamException;

	/**
	 * enable LUT
	 * @param newState
	 */
	public void enableLUT(boolean newState);

	/**
	 * check if LUT is enabled
	 * @return
	 */
	public boolean isLUTEnabled();
	
	/**
	 * if multiple timebases are supported
	 */
	public boolean supportsTimebase();
	
	/**
	 * giving the list of supported timebases if multiple timebases are supported 
	 */
	public List<Timebase> supportedTimebases();
	
	
	/**
	 * Timebase currently in use; see supportedTimebases for the choices.
	 */
	public Timebase getTimebase();
	
	public void setTimebase(Timebase timebase);
	
	/**
	 * if user can enable a fixed FPS in case the cam supports rolling shutter
	 * @return
	 */
	public boolean supportsFixedFPS();
		
	/**
	 * if supported then FPS*10 can be set (e.g. 1/FPS = 0.001=1ms minimal gap between two consecutive frames
	 * @param fps
	 */
	public void setFPS(int fps);
	
	/**
	 * current framerate
	 * @return
	 */
	public int getFPS();

	/**
	 * get available FPS (FPS*10)
	 * @return
	 */
	public int[] getAvailableFPS();

	public boolean isLongExposure();
	
	public boolean supports16Bit();
	
	public boolean supportsLUT();

	public boolean supportsGamma();
	
	/**
	 * Some cams may support color binning (= binning without losing color information)
	 * @return
	 */
	public boolean supportsColorBinning();
	
	
	public float getTemperature();
	
	public void readTemperature();
	
	public List<Float> getTemperatureValues();
	
	public void clearTemperatureValues();
	
	public boolean supportsTemperature();

	public boolean suportsSettingsDialog();
	
	public void showSettingsDialog();
	
	

	/**
	 * some cams support binning
	 * @param enable
	 */
	public void enableBinning(boolean enable) throws FireCamException;	
	
	/**
	 * set binning (returns the new binning on cam)
	 * @param binning
	 * @return
	 */
	public int setBinning(int binning)  throws FireCamException;	

	/**
	 * check if cam supports binning
	 * @return
	 */
	public boolean supportsBinning();
	
	/**
	 * get the max supported binning of cam
	 * @return
	 */
	public int getMaxBinning();
	
	/**
	 * get native pixel size of cam 
	 * @return
	 */
	public double getPixelSize();

	public int getBitDepth();
	
	public boolean supportsPacketSize();
	
	public int getPacketSize();
	
	public void setPacketSize(int size);
	
	public boolean isColorCam();
	
	public boolean isRawBayer();
	
	/**
	 * get all available controls of the cam (applies gain,shutter,gamma etc.)
	 * @return
	 */
	public List<Control> getControls();
	
	/**
	 * get additional controls of the cam except standard controls like gain/shutter etc., e.g. temperature
	 * @return
	 */
	public List<Control> getAdditionalControls();

	/**
	 * checks if cam supports this control
	 * @param control
	 * @return
	 */
	public boolean supportsControl(Control control);
	
	/**
	 * get min value of control
	 * @param control
	 * @return
	 */
	public int getMinValue(Control control);
	
	/**
	 * get max value of control
	 * @param control
	 * @return
	 */
	public int getMaxValue(Control control);
	
	/**
	 * get current value of control
	 * @param control
	 * @return
	 */
	public int getValue(Control control);

	/**
	 * Overload of init() that receives the filter; controls for which isSameForAllFilter is false
	 * keep per-filter values.
	 */
	public void init(Filter filter);
	
	/**
	 * set value of control
	 * @param value
	 * @param control
	 */
	public void setValue(int value, Control control);	
	
	/**
	 * check if control is enabled
	 * @param control
	 * @return
	 */
	public boolean isEnabled(Control control);	
	
	/**
	 * enable/disable control
	 * @param control
	 * @param enable
	 */
	public void setEnabled(Control control, boolean enable);	

	/**
	 * check if control can be switched on and off
	 */
	public boolean isOnOffSupported(Control control);
	
	public boolean isFPSEnabled();

	/**
	 * check if cam is in extended gain mode
	 * @return
	 */
	public boolean isInExtendedGain();

	/**
	 * Label and numeric value of the given timebase, which may differ from the current one.
	 */
	public String getTimebaseString(Timebase timebase);

	public int getTimebaseValue(Timebase timebase);

	/**
	 * returns true if cam is a Basler
	 * @return
	 */
	public boolean isBasler();
	
	/**
	 * returns true if cam is a uEye
	 * @return
	 */
	public boolean isUEye();

	/**
	 * returns true if cam is a PGR cam
	 * @return
	 */
	public boolean isPGR();

	public boolean isTIS();

	/**
	 * checks if cam is a webcam (using VFW or DS)
	 * @return
	 */
	public boolean isWebcam();

	/**
	 * checks if cam is an ZWO ASI cam
	 * @return
	 */
	public boolean isASI();
	
	/**
	 * checks if cam is an Ascom cam
	 * @return
	 */
	public boolean isAscom();

	/**
	 * checks if cam is a spinnaker cam
	 * @return
	 */
	public boolean isSpinnaker();

	/**
	 * checks if cam is a Lucam
	 * @return
	 */
	public boolean isLucam();

	/**
	 * checks if cam is a QHY cam
	 * @return
	 */
	public boolean isQHY();
	
	/**
	 * checks if cam is a Nova video cam
	 * @return
	 */
	public boolean isNova();

	public short getScale16BitToShort();
	
	public boolean isBinning();
	
	public boolean is16Bit();
	
	/**
	 * 
	 * returns true if cam uses vsc with common timebase, e.g. Nova video cams
	 * @return
	 */
	public boolean syncShutterOnFPSChange();
	
	public CamInterface getInterface();
	
	public int getShutterStepSize();
	
	public int getBinning();
	
	public List<Rectangle> getDefaultROIs();
		
	public String getValueString(Control control, Integer value);
	
	public Rectangle getValidROI(Rectangle newRoi);

	/**
	 * Converts milliseconds into the native shutter units that setShutter expects.
	 */
	public int getShutterValue(float shutterInMs);
	
    public Timebase getTimebase(float shutterInMs);

    public float getShutterInMsMin(Timebase timebase);

    public float getShutterInMsMax(Timebase timebase);
	
	public float getShutterInMsMin();
	
	public float getShutterInMsMax();
	
	/**
	 * True when switching to the given timebase requires capture to stop first.
	 */
	public boolean stopCaptureOnTimebaseChange(Timebase value);
	
	public boolean supportsGuiding();
	
	public void pulseGuide(IAutoguider.Direction direction, int duration);

	/**
	 * move the roi
	 * @param newRoi
	 */
	public void moveROI(Rectangle newRoi) throws FireCamException;
	
	/**
	 * Interface methods are implicitly public, so the missing modifier changes nothing.
	 */
	float getSoftwareGainFactor();
	
	public int getMaxLostFramesCount();

	public int getLostFrames();
	
	public boolean isDummyCam();

	public Debayer.BayerPattern getBayerPattern();
	
	public CamInfo getCamInfo();
	
	public boolean supportsFW();
	public void moveFW(int position);
	public int getFWPosition();
	
	public float getElectronsADU();
	
	public String getTooltip(Control control);

	public boolean isPlayerOne();
	
	public void resetColorValues();
	
	public boolean supportsResetColorValues();
}
