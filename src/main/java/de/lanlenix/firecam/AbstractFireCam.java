/*
 * Base class for camera drivers that keeps the state all cameras share and maps the generic
 * Control enum onto abstract getters and setters that each subclass implements. The shared state
 * covers timebase, ROI offset, binning, bit depth, temperature history, green offset and a
 * software "pseudo" fixed frame rate. Several values are built lazily on first use and then
 * cached: the timebase, the supported-timebase list, the additional-control list and the CamInfo.
 * After that, updateROI, setBinning, setMode and setCcdTemp write their changes into the cached
 * CamInfo. For pseudo FPS, a subclass wraps each frame grab in prepareImageCapture and
 * finishImageCapture, which busy-waits out the rest of the frame period. Camera selection splits a
 * name string on '!' characters and resolves the choice from a command-line name or a picker
 * dialog.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecam.IFireCam.Control;
import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.gui.CamMap;
import de.lanlenix.firecapture.gui.CamPickerDialog;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.ThreadPool;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractFireCam {

	protected static Logger LOG = Log.logger;
	protected static int[] EMPTY_FPS_VALUS = new int[0];
	/**
	 * Used as a StringTokenizer delimiter set, so each '!' on its own is a separator and runs of
	 * '!' are skipped, which means tokens are never empty.
	 */
	protected static final String CAM_SEP = "!!";
	
	/**
	 * Null until getAdditionalControls first builds it; the cached list is then handed out
	 * directly, so changes made by callers are seen by every later caller.
	 */
	private List<Control> additionalControls;
	/**
	 * Current timebase; getTimebase fills it lazily only when the camera supports timebases,
	 * otherwise it stays null unless set.
	 */
	protected Timebase timebase;
	protected List<Timebase> timebases;
	
	protected boolean acquisitionStarted = false;
	/**
	 * ROI offset on the sensor; updateROI also copies it into CamInfo.roiOffset.
	 */
	protected int x = 0, y = 0;
	protected int errorCount = 0;
	protected String name;
	protected boolean binningEnabled = false;
	/**
	 * Binning factor, kept at 1 or 2 together with binningEnabled by setBinning(boolean).
	 */
	protected int binning = 1;
	private float ccdTemp;
	/**
	 * Temperature history appended by setCcdTemp; clearTemperatureValues swaps in a new list, so a
	 * list obtained earlier keeps its old readings.
	 */
	private List<Float> ccdTempValues = new ArrayList<>();
	
	protected boolean autoExp = false;
	protected boolean autoGain = false;

	private CamInfo cameraInfo;
	protected boolean is16Bit;
	
	/**
	 * Switched through setEnabled(Control.FPS, ...); while true, finishImageCapture pads every
	 * frame to the pseudo frame period.
	 */
	private boolean fixedFPS = false;
	/**
	 * Frames per second in tenths: 100 means 10.0 fps, matching getValueString and the FPS range
	 * in getMinValue/getMaxValue.
	 */
	protected int fps = 100;

	/**
	 * For pseudo Fixed FPS
	 */
	private long startOfCapture;
	
	/** green related values */
	private int greenOffset;
	protected boolean greenEnabled;

	protected ThreadPool threadPool;
	/**
	 * Captured once when the object is built; getMaxValue and buildByteBuffer read
	 * SystemSettings.getCurrent() directly instead.
	 */
	protected SystemSettings systemSettings = SystemSettings.getCurrent();

	public abstract int getGainMin();

	public abstract int getGainMax();

	public abstract int getGain();

	public abstract void setGain(int gain);

	public abstract int getShutterMin();

	public abstract int getShutterMax();

	public abstract int getShutter();

	public abstract void setShutter(int shutter);

	public abstract int getGammaMax();

	public abstract int getGammaMin();

	public abstract int getGamma();

	public abstract void setGamma(int gamma);

	/**
	 * Note: must be called BEFORE gamma value is set
	 * 
	 * @param gammaEnabled
	 */
	public abstract void enableGamma(boolean gammaEnabled);

	public abstract boolean isGammaEnabled();

	/************************************************************************************************************
	 * Logger methods
	 ************************************************************************************************************/

	public void logFromNative(String text) {
		// Every overload adds the "Native: " prefix so these lines stand apart in the log.
		Log.logInfo("Native: " + text);
	}

	public void logFromNative(String text, int val) {
		Log.logInfo("Native: " + text + " " + val);
	}

	public void logFromNative(String text, double val) {
		Log.logInfo("Native: " + text + " " + val);
	}

	public void logFromNative(int val) {
		Log.logInfo("Native: " + val);
	}

	public void logFromNative(double val) {
		Log.logInfo("Native: " + val);
	}

	/************************************************************************************************************
	 * getValue, setValue methods
	 ************************************************************************************************************/
	
	protected void prepareImageCapture() {
		// Must be called right before the frame grab, because runFPSDelay measures elapsed time
		// from this stamp.
		startOfCapture =  System.nanoTime();
	}
	
	protected int finishImageCapture(int returnValue) {
		// The driver's return value passes through unchanged, so a subclass can wrap its native
		// return code in this call.
		if (fixedFPS) {
			runFPSDelay();
		}
		return returnValue;
	}

	/** Waits for the rest of the frame time of the pseudo FPS value (fps is stored as tenths) */
	private void runFPSDelay() {
		long nanos =  System.nanoTime() -  startOfCapture;
		// Frame period in ns from tenths of fps: fps 100 gives 10000/100 = 100 ms = 100,000,000
		// ns, so a grab that took 30 ms leads to a 70 ms wait.
		long nanoDelay = (long)(10000f / fps * 1000000);
		busySleep(nanoDelay - nanos);
	}

	/** Busy-waits for the given number of nanoseconds */
	private void busySleep(long nanoDelay) {
		// Zero or negative means the grab already took longer than the frame period, so no wait is
		// added.
		if (nanoDelay <= 0) {
			return;
		}
		// Spins the calling thread for the whole delay instead of sleeping, so that thread stays
		// busy until the frame period ends.
		long time = System.nanoTime();
		while ((System.nanoTime() - time) < nanoDelay) ;
	}

	public boolean isImageAcquisitionStarted() {
		return acquisitionStarted;
	}

	public boolean supportsGamma() {
		return true;
	}

	/*******************************************************************
	 * Timebase related, if supported
	 *******************************************************************/

	public Timebase getTimebase() {
		// When timebases are unsupported, this returns the field as it stands, which may be null.
		if (supportsTimebase() && timebase == null) {
			this.timebase = getInitialTimebase();
		}
		return timebase;
	}

	protected Timebase getInitialTimebase() {
		// Picks the first supported timebase, in list order, whose ms range holds the current
		// shutter; T2 is the fallback even when it is not in the supported list.
		float shutterValue = getShutterInMs();
		for (Timebase tb : this.supportedTimebases()) {
			if (getShutterInMsMin(tb) <= shutterValue && getShutterInMsMax(tb) >= shutterValue) {
				return tb;
			}
		}
		return Timebase.T2;
	}

	public List<Timebase> supportedTimebases() {
		// Built once through the subclass's initTimebases; returns null when timebases are
		// unsupported and the list was never set.
		if (supportsTimebase() && timebases == null) {
			timebases = new ArrayList<>();
			initTimebases(timebases);
		}
		return timebases;
	}

	public boolean isLUTEnabled() {
		return false;
	}

	protected abstract void initTimebases(List<Timebase> result);

	public Rectangle getMaxSize() {
		return new Rectangle(getMaxWidth(), getMaxHeight());
	}

	public Rectangle getMaxSize4ROIMoving() {
		return getMaxSize();
	}

	protected abstract int getMaxHeight();

	protected abstract int getMaxWidth();

	public int getMaxValue(Control c) {
		switch(c) {
			case Gain:return getGainMax();
			case Shutter:return getShutterMax();
			case Gamma: return getGammaMax();
			// Green offset is limited to -50..50; any control not listed gets 0 as both its min
			// and its max.
			case WGreenOffset: return 50;
			// Upper FPS bound is in tenths: a fixedFPSUpperLimit of 50 gives 500, which is 50.0
			// fps.
			case FPS: return SystemSettings.getCurrent().fixedFPSUpperLimit * 10;
			default: return 0;
		}
	}

	public int getMinValue(Control c) {
		switch(c) {
			case Gain:return getGainMin();
			case Shutter:return getShutterMin();
			case Gamma: return getGammaMin();
			case WGreenOffset: return -50;
			case FPS: return 1;
			default: return 0;
		}
	}

	/**
	 * Only Gain, Shutter, Gamma, green offset and FPS are known here; every other control reads 0
	 * unless a subclass overrides this.
	 */
	public int getValue(Control c) {
		switch(c) {
			case Gain:return getGain();
			case Shutter:return getShutter();
			case Gamma: return getGamma();
			case WGreenOffset: return greenOffset;
			case FPS: return fps;
			default: return 0;
		}
	}

	/**
	 * Only Gamma, FPS and green offset react here; for any other control this call does nothing.
	 */
	public void setEnabled(Control c, boolean enable) {
		if (c == Control.Gamma) {
			enableGamma(enable);
		}
		else if (c == Control.FPS) {
			fixedFPS = enable;
		}
		else if (c == Control.WGreenOffset) {
			greenEnabled = enable;
		}
	}
	
	public boolean isOnOffSupported(Control c) {
		return c.isOnOffSupported();
	}

	public boolean isEnabled(Control c) {
		switch (c) {
			case Gamma: return isGammaEnabled();
			case WGreenOffset:  return this.greenEnabled;
			case FPS: return fixedFPS;
			case AutoExposure: return autoExp;
			default: return false;
		}
	}
	
	protected abstract List<Control> initAdditionalControls();

	public List<Control> getAdditionalControls() {
		if (this.additionalControls == null) {
			// The list from initAdditionalControls must be mutable, because the next lines add to
			// it: SoftwareGain and AutoHisto always, and FPS only when the camera has no hardware
			// fixed FPS and pseudo FPS is allowed.
			this.additionalControls = this.initAdditionalControls();
			this.additionalControls.add(Control.SoftwareGain);
			this.additionalControls.add(Control.AutoHisto);
			if (!supportsFixedFPS() && usePseudoFPS()) {
				this.additionalControls.add(Control.FPS);
			}
		}
		return additionalControls;
	}

	protected boolean usePseudoFPS() {
		return true;
	}

	public List<Control> getControls() {
		// Builds a fresh list on every call, so supportsControl also rebuilds it each time it is
		// asked.
		List<Control> result = new ArrayList<>();
		result.add(Control.Gain);
		result.add(Control.Shutter);
		result.addAll(getAdditionalControls());
		return result;
	}

	public abstract boolean supportsFixedFPS();

	public boolean supportsControl(Control c) {
		return getControls().contains(c);
	}

	public boolean supportsTimebase() {
		return false;
	}
	
	public String getTimebaseString(Timebase timebase) {
		// LONG_EXPOSURE text is computed on every call; other timebases cache it on the enum
		// constant itself, so the first computed range is shared by all instances.
		if (timebase == Timebase.LONG_EXPOSURE) {
			return this.computeTimebaseString(timebase);
		}
		else {
			if (timebase.getRange() == null) {
				timebase.setRange(this.computeTimebaseString(timebase));
			}
			return timebase.getRange();
		}
	}

	private String computeTimebaseString(Timebase timebase) {
		// Long exposure ranges are shown in seconds, so their ms limits are divided by 1000.
		float factor = timebase == Timebase.LONG_EXPOSURE ? 1000f : 1f;
		float minInMs =  this.getShutterInMsMin(timebase);
		float maxInMs =  this.getShutterInMsMax(timebase);
		timebase.initMinMax(this.getShutterInMsMin(timebase), this.getShutterInMsMax(timebase));
		float min = timebase.getMsMin(minInMs / factor);
		float max = timebase.getMsMax(maxInMs / factor);
		// A min of 10 or more is cut to an integer, a min below 10 gets two decimals, and a min
		// below 1 gets three decimals (two for long exposure); a max at or above 10 is cut, so min
		// 12.7 and max 250.9 give "12 - 250 ms".
		String minStr = String.valueOf((int)min);
		if (min < 1) {
			minStr = timebase == Timebase.LONG_EXPOSURE ? GuiUtil.DEC_FORMAT_2D.format(min) : GuiUtil.DEC_FORMAT_3D.format(min);
		} else if (min < 10) {
			minStr = GuiUtil.DEC_FORMAT_2D.format(min);
		}
		String maxStr = max > 0 && max < 10 ? GuiUtil.DEC_FORMAT_2D.format(max) : String.valueOf((int)max);
		String result = minStr + " - " + maxStr + (timebase == Timebase.LONG_EXPOSURE ? " sec" : " ms");
		// Turns a locale decimal comma into a point so the range text looks the same in every
		// locale.
		result = result.replaceAll(",", "."); 
		return result;
	}

	public abstract void setTimebase(Timebase timebase);
	
	protected SystemSettings getSystemSettings() {
		return this.systemSettings;
	}

	protected boolean setTimebasePrim(Timebase timebase) {
		// Accepts only a supported timebase and also sets the global longExposureMode flag; on
		// false the current timebase stays as it was.
		if (supportsTimebase() && this.supportedTimebases().contains(timebase)) {
			this.timebase = timebase;
			LOG.log(Level.INFO, "Timebase set to: " + this.timebase);
			this.getSystemSettings().longExposureMode = this.timebase == Timebase.LONG_EXPOSURE;
			return true;
		}
		else {
			return false;
		}
	}

	public abstract float getShutterInMsMin(Timebase timebase);

	public abstract float getShutterInMsMax(Timebase timebase);

	public float getShutterInMsMin() {
		return this.getShutterInMsMin(this.getTimebase());
	}

	public float getShutterInMsMax() {
		return this.getShutterInMsMax(this.getTimebase());
	}

	public abstract float getShutterInMs(int shutterValue);

	public float getShutterInMs() {
		return this.getShutterInMs(this.getShutter());
	}

	public int getTimebaseValue(Timebase tb) {
		// The value is the enum ordinal, so reordering the Timebase constants changes what this
		// returns.
		return tb.ordinal();
	}

	public abstract double getPixelSize();

	protected void setValueSafe(Control c, Integer value) {
		// A pseudo control stores the value on the enum constant itself, with no range check, so
		// it is shared by every camera object.
		if (c.isPseudoControl()) {
			c.value = value;
		}
		else if (value == null || value < getMinValue(c) || value > getMaxValue(c)) {
			setValue(getDefaultValueIfOutOfRange(c), c);
			Log.logInfo(String.format("%s value %d out of range and not set (min: %d  max: %d )", c.toString(), value, getMinValue(c), getMaxValue(c)));
		}
		else {
			setValue(value, c);
		}
	}

	protected int getDefaultValueIfOutOfRange(Control c) {
		return getMinValue(c);
	}

	public void setValue(int value, Control c) {
		// Only FPS and green offset are stored here; for any other control this base version does
		// nothing.
		if (c == Control.FPS) {
			fps = value;
			return;
		}
		else if (c == Control.WGreenOffset) {
			greenOffset = value;
		}
	}

	/**
	 * Call from child classes
	 * 
	 * @param c
	 * @param value
	 */
	protected void logSetValue(Control c, Number value) {
		// Calls toString on getTimebase(), so a timebase must be set before this is used.
		Log.logTrace(String.format("Setting %s to: %s (Timebase: %s, Min: %d  Max: %d )", c.toString(), value.toString(), getTimebase().toString(), getMinValue(c), getMaxValue(c)));
	}
	
	public void logError(String methodName) { //which method cause error
		// The error description is appended directly after the method name, with no separator.
		StringBuffer buf = new StringBuffer(methodName);
		buf.append(getErrorDesc());
		Log.logError(buf.toString());
	}

	protected abstract String getErrorDesc();

	/************************************************************************************************************
	 * Other methods
	 ************************************************************************************************************/


	public void init(Filter filter) {
		//first timebase
		this.setTimebase(filter.getTimebase());
		
		// Gain is applied right after the timebase; the additional controls follow in their list
		// order.
		setValueSafe(Control.Gain, filter.getValue(Control.Gain));
		for (Control c : getAdditionalControls()) {
			// A switch-only control is touched only when the filter holds a stored state that
			// differs from the current one.
			if (c.isSwitchOnly()) {
				boolean oldValue = CamHelper.isEnabled((IFireCam) this, c);
				Boolean newValue = filter.getEnabled(c);
				if ((newValue != null) && newValue != oldValue) {
					CamHelper.setEnabled((IFireCam) this, c, newValue);
				}
			}
			else if (CamHelper.isOnOffSupported((IFireCam) this, c)) {
				// The control is switched on before its value is set and switched back to the
				// filter's state afterwards, which keeps the rule on enableGamma that enabling
				// comes before setting the value.
				CamHelper.setEnabled((IFireCam) this, c, true);
				setValueSafe(c, filter.getValue(c));
				CamHelper.setEnabled((IFireCam) this, c, filter.getEnabled(c));
			}
			else {
				setValueSafe(c, filter.getValue(c));
			}
		}
	}

	public byte[] buildByteBuffer() throws FireCamException {
		Rectangle clip = getROI();
		// Uses two bytes per pixel in mono16 mode, otherwise one: a 640x480 ROI in mono16 needs
		// 614,400 bytes.
		byte[] buf = new byte[clip.width * clip.height * (SystemSettings.getCurrent().isMono16() ? 2 : 1)];
		return buf;
	}

	public int[] buildRGBBuffer() throws FireCamException {
		Rectangle clip = getROI();
		// Holds one int per pixel of the current ROI.
		int[] imageData = new int[clip.width * clip.height]; //rgb buffer
		return imageData;
	}

	public abstract Rectangle getROI() throws FireCamException;

	public boolean isLongExposure() {
		if (supportsTimebase() && timebase == Timebase.LONG_EXPOSURE) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isBasler() {
		return false;
	}

	public boolean isQHY() {
		return false;
	}

	public boolean isNova() {
		return false;
	}

	public boolean isWebcam() {
		return false;
	}

	public boolean isASI() {
		return false;
	}

	public boolean isAscom() {
		return false;
	}
	
	public boolean isTIS() {
		return false;
	}
	
	public boolean isPGR() {
		return false;
	}
	
	public boolean isUEye() {
		return false;
	}
	
	
	/****************************************************************************
	 * For color and lut controls
	 ****************************************************************************/

	public void enableLUT(boolean enableLUT) {
	}

	/****************************************
	 * Overrides
	 ****************************************/

	protected void updateROI(Rectangle validROI) {
		// Keeps the CamInfo offset in step with the ROI; getCamInfo creates the CamInfo on first
		// use.
		this.x = validROI.x;
		this.y = validROI.y;
		this.getCamInfo().roiOffset.x = this.x;
		this.getCamInfo().roiOffset.y = this.y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
	
	public boolean isInExtendedGain() {
		return false;
	}
	
	public short getScale16BitToShort() {
		return 1;
	}

	public int getOffsetHStep() {
		return getSystemSettings().roiMoveStepSize;
	}

	public int getOffsetVStep() {
		return getSystemSettings().roiMoveStepSize;
	}

	public int getImageHStep() {
		return 4;
	}

	public int getImageVStep() {
		return 2;
	}

	public Rectangle getValidROI(Rectangle clip) {
		// Each part is snapped by ImageUtil.getValidROIPos: offsets with roiMoveStepSize, width
		// with step 4 and height with step 2, each against the sensor size.
		Rectangle clip2 = new Rectangle(
				getValidROIPos(clip.x,  getOffsetHStep(), getMaxWidth()),
				getValidROIPos(clip.y, getOffsetVStep(), getMaxHeight()),
				getValidROIPos(clip.width, getImageHStep(),  getMaxWidth()),
				getValidROIPos(clip.height, getImageVStep(), getMaxHeight()));
		//enxure that ROI has valid x and y offset
		clip2 = ensureValidXYOffset(clip2);
		return clip2;
	}
	
	protected Rectangle ensureValidXYOffset(Rectangle clip) {
		if (clip.x < 0) {
			clip.x = 0;
		}
		if (clip.y < 0) {
			clip.y = 0;
		}
		// A ROI that runs past the sensor edge is re-centred: with a max width of 1920, a width of
		// 800 and x of 1500, x becomes (1920-800)/2 = 560.
		if (clip.x + clip.width > this.getMaxWidth()) {
			clip.x = Math.max(0, (getMaxWidth() - clip.width) / 2);
		}
		if (clip.y + clip.height > this.getMaxHeight()) {
			clip.y = Math.max(0, (getMaxHeight() - clip.height) / 2);
		}
		// Odd offsets are raised by one so both offsets end up even, for example y 239 becomes
		// 240.
		if ((clip.x % 2) != 0) {
			clip.x +=1;
		}
		if ((clip.y % 2) != 0) {
			clip.y += 1;
		}
		return clip;
	}

	protected int getValidROIPos(int pos, int format7StepSize, int max) {
		return ImageUtil.getValidROIPos(pos, format7StepSize, max);
	}

	public void setBinning(boolean enableBinning) {
		this.binningEnabled = enableBinning;
		// Only the flags and CamInfo change here; the hardware change goes through the subclass's
		// enableBinning.
		binning = enableBinning ? 2 : 1;
		this.getCamInfo().isBin2 = binningEnabled;
	}

	public boolean isBinning() {
		return binningEnabled;
	}

	public boolean syncShutterOnFPSChange() {
		return false;
	}

	public int getShutterStepSize() {
		// Long exposure moves the shutter in steps of 1000, every other timebase in steps of 1.
		return isLongExposure() ? 1000 : 1;
	}

	public List<Rectangle> getDefaultROIs() {
		return CamHelper.getDefaultROIs(getMaxSize());
	}

	public String getValueString(Control c, Integer value) {
		// FPS is kept in tenths, so 125 shows as "12.5"; every other control needs a non-null
		// value here.
		if (value != null && c == Control.FPS) {
			return "" + value / 10f;
		}
		return value.toString();
	}
	
	protected List<Rectangle> createFormats(String[] formatTokens) {
		List<Rectangle> result = new ArrayList<>();
		for (String token : formatTokens) {
			String trimmed = token.trim();
			// Reads tokens like "640x480" or "640X480" as width and height; a token without an x
			// makes substring throw, and a non-number makes parseInt throw NumberFormatException.
			int posCross = trimmed.toLowerCase().indexOf("x");
			result.add(new Rectangle(
				Integer.parseInt(trimmed.substring(0, posCross)),
				Integer.parseInt(trimmed.substring(posCross + 1, trimmed.length()))));
		}
		return result;
	}

	public boolean supportsLUT() {
		return false;
	}

	protected TreeMap<String, Integer> getAvailableCams(String camString, int camCount) {
		// A TreeMap sorts the names alphabetically, and each maps to its token position; one
		// shared counter renames duplicates, so "A!!A!!B!!B" gives A=0, "A #2"=1, B=2 and "B
		// #3"=3.
		TreeMap<String, Integer> result = new TreeMap<>();
		StringTokenizer st = new StringTokenizer(camString, AbstractFireCam.CAM_SEP);
		int tokenCount = 0;
		int nameCount = 2;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (!token.isEmpty()) {
				String name = result.keySet().contains(token) ? token + " #" + nameCount++ : token;
				result.put(name, tokenCount);
			}
			tokenCount++;
		}
		return result;
	}

	/*****************************************************************************
	 * CAM PICKER
	 *****************************************************************************/
	protected int getCameraIndex(String camNames, int count) throws FireCamException {
		// A count below 1 throws; a single camera gives index 0 without parsing any names.
		if (count < 1) {
			throw new FireCamException("No cam available");
		}
		else if (count == 1) {
			return 0;
		}
		TreeMap<String, Integer> availableCams = this.getAvailableCams(camNames, count);
		//check if a cam name was provided via command line
		if (StringUtil.notEmpty(FireCapture.CMD_LINE_CAM_NAME)) {
			// The command-line name matches as a case-insensitive substring, and the first match
			// in alphabetical order wins; with no match the picker dialog is shown.
			Optional<String> foundCamName = availableCams.keySet().stream().filter(
				camName ->  camName.toLowerCase().indexOf(FireCapture.CMD_LINE_CAM_NAME.toLowerCase()) != -1).findFirst();
			if (foundCamName.isPresent()) {
				return availableCams.get(foundCamName.get());
			}
		}
		//show cam picker:
		CamMap camMap = new CamMap(availableCams);
		CamPickerDialog dlg = new CamPickerDialog((IFireCam) this, camMap);
		dlg.setVisible(true);
		// The selection is read from camMap after setVisible returns; a cancel or a negative index
		// throws.
		if (dlg.isCanceled() || camMap.getSelectionIndex() < 0) {
			throw new FireCamException("No cam available");
		}
		else {
			return camMap.getSelectionIndex();
		}
	}

	/** 
	 * Returns null if no Timebase fits the value
	 * 
	 * @param msValue
	 * @return
	 */
	public Timebase getTimebase(float msValue) {
		if (!supportsTimebase()) {
			return null;
		}
		//first we check if we can stay with current timebase
		if ((getShutterInMsMin(timebase) <= msValue) && (getShutterInMsMax(timebase) >= msValue)) {
			return timebase;
		}
		//else we check all ranges;
		List<Timebase> list = new ArrayList<>(supportedTimebases());
		// The list is searched in reverse when msValue is below the current minimum: with
		// [T1,T2,T3] and T3 current, T2 is checked before T1.
		if (msValue < getShutterInMsMin(timebase)) {
			Collections.reverse(list);
		}
		for (Timebase tb : list) {
			if (tb != timebase && getShutterInMsMin(tb) <= msValue && getShutterInMsMax(tb) >= msValue) {
				return tb;
			}
		}
		return null;
	}
	
	public boolean stopCaptureOnTimebaseChange(Timebase newTimebase) {
		// True only when moving from LONG_EXPOSURE to any other timebase.
		if (newTimebase != Timebase.LONG_EXPOSURE &&  getTimebase() == Timebase.LONG_EXPOSURE) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean supportsGuiding() {
		return false;
	}
	
	public void pulseGuide(IAutoguider.Direction guideDirection, int timeMS) {
	}
	
	public abstract boolean supportsTemperature();
	
	public void moveROI(Rectangle clip) throws FireCamException {
		return;
	}
	
	public float getSoftwareGainFactor() {
		// SoftwareGain is stored in tenths, so a value of 25 gives a factor of 2.5.
		return Control.SoftwareGain.value / 10f;
	}

	public final float getTemperature() {
		return ccdTemp;
	}

	public void readTemperature() {
	}
	
	protected void setCcdTemp(float newValue) {
		// Each reading is added to the history and copied into CamInfo.
		this.ccdTemp = newValue;
		this.ccdTempValues.add(this.ccdTemp);
		this.getCamInfo().sensorTempInCelsius = this.ccdTemp;
	}
	
	public List<Float> getTemperatureValues() {
		return ccdTempValues;
	}

	public void clearTemperatureValues() {
		this.ccdTempValues = new ArrayList<>();
	}
	
	public int getPacketSize() {
		return 0;
	}

	public void setPacketSize(int newValue) {
	}
	
	public boolean supportsPacketSize() {
		return false;
	}
	
	public int getMaxLostFramesCount() {
		return 100;
	}

	public int getLostFrames() {
		return 0;
	}
	
	public boolean isDummyCam() {
		return false;
	}
	
	public abstract String getName();
	
	public String getDetailedName(String detailedName) {
		return StringUtil.notEmpty(detailedName) ? this.getName() + " (T=" + detailedName + ")" : getName();
	}

	public Debayer.BayerPattern getBayerPattern() {
		return Debayer.BayerPattern.GR;
	}

	public boolean supportsColorBinning() {
		return false;
	}
	
	public CamInfo getCamInfo() {
		// Built once from the state at its first call; after that only updateROI, setBinning,
		// setMode and setCcdTemp update it, so the name, pixel size, max size and colour flag keep
		// their first values.
		if (cameraInfo == null) {
			this.cameraInfo = new CamInfo();
			this.cameraInfo.cameraName = this.getName();
			this.cameraInfo.pixelSize = this.getPixelSize();
			this.cameraInfo.maxImageSize = getMaxSize();
			this.cameraInfo.roiOffset = new Point(this.getX(), this.getY());
			this.cameraInfo.isBin2 = this.isBinning();
			this.cameraInfo.is16Bit = this.is16Bit ;
			this.cameraInfo.isColor = this.isColorCam();
			this.cameraInfo.sensorTempInCelsius = this.ccdTemp;
		}
		return this.cameraInfo;
	}
	
	public abstract boolean isColorCam();
	
	public void setMode(int mode) throws FireCamException {
		// Mode 2 means 16-bit and any other mode means 8-bit; getBitDepth follows this flag.
		this.is16Bit = mode == 2;
		this.getCamInfo().is16Bit = this.is16Bit;
	}
	
	public int getUnityGain() {
		return 0;
	}
	
	public boolean supportsFW() {
		return false;
	}

	public boolean supportsAutoGain() {
		return false;
	}
	
	public void moveFW(int position) {
	}

	public int getFWPosition() {
		return 0;
	}
	
	public int getFPS() {
		return this.fps;
	}
	
	public void setFPS(int value) {
		this.fps = value;
	}
	
	public boolean isFPSEnabled() {
		return fixedFPS;
	}
	
	public abstract boolean supportsBinning();
	
	public abstract void enableBinning(boolean enable) throws FireCamException;
	
	public int getMaxBinning() {
		return supportsBinning() ? 2 : 1;
	}
	
	/**
	 * @param newValue
	 * @return 0 for OK
	 */
	public int setBinning(int newValue) throws FireCamException {
		// Only 2 turns binning on and any other value turns it off; the result is always 0 unless
		// enableBinning throws.
		this.enableBinning(newValue == 2);
		return 0;
	}

	public int getBinning() {
		return binning;
	}
	
	public float getElectronsADU() {
		return 0;
	}
	
	public int getBitDepth() {
		return is16Bit ? 16 : 8;
	}
	
	public boolean isSpinnaker() {
		return false;
	}

	public boolean isLucam() {
		return false;
	}
	
	public String getTooltip(Control c) {
		switch (c) {
			case Gain: return Resource.getString("CamTooltip.Gain");
			// The shutter tooltip names its unit as sec or msec, depending on long exposure;
			// unlisted controls get null.
			case Shutter: return Resource.getString("CamTooltip.Shutter",
				this.isLongExposure() ? "sec" : "msec");
			case WRed: return Resource.getString("CamTooltip.WRed");
			case WBlue: return Resource.getString("CamTooltip.WBlue");
			case WGreen: return Resource.getString("CamTooltip.WGreen");
			case FPS: return Resource.getString("CamTooltip.FPS");
			case SoftwareGain: return Resource.getString("CamTooltip.SoftwareGain");
			case TargetTemp: return Resource.getString("CamTooltip.TargetTemp");
			default: return null;
		}
	}
	
	public boolean is16Bit() {
		return is16Bit;
	}
	
	public boolean isPlayerOne() {
		return false;
	}
	
	public boolean supportsResetColorValues() {
		return false;
	}
	
	public void resetColorValues() {
	}
	
	public boolean isHighSpeedEnabled() {
		return false;
	}

}
