/*
 * Adapts an ASCOM camera driver, reached over COM through JACOB, to the capture program's camera
 * interface. init must run first: it lets the user pick a driver, checks the driver's interface,
 * connects, and sizes the frame buffer to the full sensor. The buffer is resized whenever the
 * frame size changes, in setROI and enableBinning. acquireImage starts one exposure per call,
 * polls until the image is ready or a timeout passes, then copies the pixels into the caller's
 * byte array as 8 or 16 bit. Exposure is held in seconds and exposed to callers as integers scaled
 * by SHUTTER_FACTOR.
 */
package de.lanlenix.firecam;

import com.jacob.com.ComThread;
import com.jacob.com.SafeArray;

import de.lanlenix.firecapture.ascom.ASCOMChooser;
import de.lanlenix.firecapture.ascom.camera.ASCOMCamera;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ASCOMCam extends AbstractFireCam implements IFireCam {

	private enum SensorType {
		Mono, Colour, RGGB, CMYG, CMYG2, LRGB
	}

	/**
	 * Integer shutter values are seconds times this factor, so 10000 units is 1 s and the default
	 * 0.001 s reads back as 10.
	 */
	private static int SHUTTER_FACTOR = 10000;

	private ASCOMCamera camera;
	private String name;
	private double shutter = 0.001;
	/**
	 * Milliseconds acquireImage keeps polling for a ready image; setShutter recomputes it from the
	 * exposure.
	 */
	private int timeout = 1000;
	private int maxWidth;
	private int maxHeight;
	private int maxBinX;
	private int maxBinY;
	private int width;
	private int height;
	/**
	 * Starts from the system settings and changes through initBitDepth; getScale16BitToShort reads
	 * it.
	 */
	private int bitDepth = getSystemSettings().ascomBitDepth;

	/**
	 * Holds one frame of width * height pixel values, so every change to width or height must
	 * reallocate it.
	 */
	private int[] data;
	private SafeArray array;

	private SensorType sensorType = SensorType.Mono;

	public String getCameraModel() {
		return camera.description();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CamInterface getInterface() {
		return CamInterface.ASCOM;
	}

	@Override
	public void enableGamma(boolean enableGamma) {
	}

	@Override
	public boolean isGammaEnabled() {
		return false;
	}

	@Override
	public void setGamma(int value) {
	}

	@Override
	public void init() throws FireCamException {
		ASCOMChooser choose = new ASCOMChooser();
		choose.setDeviceType("Camera");
		String driverID = choose.choose();
		// An empty result from the chooser aborts init before any camera object is created.
		if (StringUtil.isEmpty(driverID))
			throw new FireCamException("No ASCOM camera selected");
		camera = new ASCOMCamera(driverID);
		// Runs before the try block, so a failed interface check throws its own exception after
		// showing its warning, rather than being logged as a generic init failure.
		testInterface(camera);
		try {
			if (!camera.connected())
				camera.setConnected(true);

			if (camera.hasFastReadout())
				camera.setFastReadout(true);

			name = camera.description();
			maxWidth = camera.cameraXSize();
			maxHeight = camera.cameraYSize();
			width = maxWidth;
			height = maxHeight;
			maxBinX = camera.maxBinX();
			maxBinY = camera.maxBinY();

			// Sized to the full sensor because width and height start at the maximum.
			data = new int[width * height];

			// A sensor reported as plain Colour is only logged, so init still succeeds.
			sensorType = getSensorType();

			if (sensorType == SensorType.Colour)
				Log.logError("Invalid ASCOM camera sensorType detected ! Color mode is not supported !!!!!!");
		} catch (Exception e) {
			Log.logError("ASCOM camera init", e);
			throw new FireCamException("Invalid ASCOM camera");
		}
	}

	private void testInterface(ASCOMCamera camera) throws FireCamException {
		// Calls a fixed set of driver methods, then reads the camera's last-command map and lists
		// each entry's key as PASSED in green or FAILED in red. Any false entry shows the HTML
		// list as a warning and throws.
		StringBuffer sb = new StringBuffer(
				"<html>This camera isn't connected or doesn't comply with ASCOM camera interface standard V2.<br>See failed methods below:<br><br>");

		boolean error = false;
		camera.connected();
		camera.setConnected(true);
		camera.description();
		camera.cameraXSize();
		camera.cameraYSize();
		camera.getNumX();
		camera.getNumY();
		camera.getBinX();
		camera.getBinY();
		camera.canSetCCDTemperature();

		HashMap<String, Boolean> map = camera.getLastCommandMap();

		for (Map.Entry<String, Boolean> e : map.entrySet()) {
			sb.append("<p style=\"color:" + (e.getValue() ? "green" : "red")
					+ "\">" + e.getKey() + " ->  "
					+ (e.getValue() ? "PASSED" : "FAILED") + "</p>");
			if (!e.getValue())
				error = true;
		}

		sb.append("</html>");

		if (error) {
			GuiUtil.showWarning(sb.toString());
			throw new FireCamException("Invalid ASCOM camera");
		}
	}

	@Override
	public void showSettingsDialog() {
		camera.setupDialog();
	}

	public void logValues(int run) {
		String s = "------------------------------------------------------------------------------------------------------";
		s += "Logging ASCOMCam values - Run #" + run;
		s += "\r\n" + "Camera model: " + getCameraModel();
		s += "\r\n" + "Color: " + isColorCam();
		s += "\r\n" + "Pixel size: " + getPixelSize();

		s += "\r\n" + "Logging ASCOMCam Exposure values:";
		s += "\r\n" + "Exposure -> min: " + getShutterMin() + " current: "
				+ getShutter() + " max: " + getShutterMax();
		s += "\r\n";

		s += "\r\n" + "Logging ASCOMCam Gain values:";
		s += "\r\n" + "Gain -> min: " + getGainMin() + " current: " + getGain()
				+ " max: " + getGainMax();
		s += "\r\n";
		LOG.log(Level.INFO, s);
	}

	@Override
	public int acquireImage(int[] rgbPixels, byte[] bytePixels)
			throws FireCamException {

		// Returns 3 when acquisition has not been started, when the exposure cannot be started,
		// when the returned array is too small, or when the timeout passes.
		prepareImageCapture();

		if (!acquisitionStarted) {
			return 3;
		}

		// Every return after this point calls ComThread.Release, so COM setup and teardown stay
		// paired on this thread.
		ComThread.InitMTA();

		if (!camera.startExposure(shutter, true)) {
			ComThread.Release();
			return 3;
		}

		boolean ready = false;
		long start = System.currentTimeMillis();
		// Busy-polls imageReady with no sleep until the image arrives or timeout milliseconds have
		// passed since the exposure started.
		do {
			if (ready || camera.imageReady()) {
				array = camera.imageArray();

				// The upper bounds plus one give the column and row counts; the frame is rejected
				// if it holds fewer values than the buffer.
				int camWidth = array.getUBound() + 1;
				int camHeight = array.getUBound(2) + 1;

				if (array.getNumDim() < 2 || camWidth * camHeight < data.length) {
					ComThread.Release();
					return 3;
				}

				array.getInts(0, data.length, data, 0);

				if (is16Bit) {
					// Each value is split low byte first, so 0x1234 becomes 0x34 then 0x12;
					// bytePixels must hold two bytes per pixel.
					for (int i = 0; i < data.length; i++) {
						bytePixels[i * 2] = (byte) (data[i] & 0xff);
						bytePixels[i * 2 + 1] = (byte) ((data[i] & 0xff00) >> 8);
					}
				} else {
					// 8-bit mode keeps only the low byte of each value, and the loop is bounded by
					// the length of bytePixels.
					for (int i = 0; i < bytePixels.length; i++) {
						bytePixels[i] = (byte) (data[i] & 0xff);
					}
				}
				ComThread.Release();
				return finishImageCapture(0);
			}

		} while (System.currentTimeMillis() - start <= timeout);
		ComThread.Release();
		return 3;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	protected int getMaxHeight() {
		// Binning halves the reported maximum, so a 1280-pixel-wide sensor gives 640.
		return maxHeight / (binningEnabled ? 2 : 1);
	}

	@Override
	protected int getMaxWidth() {
		return maxWidth / (binningEnabled ? 2 : 1);
	}

	@Override
	public Rectangle getROI() throws FireCamException {
		return new Rectangle(getWidth(), getHeight());
	}

	@Override
	public boolean supportsTimebase() {
		return true;
	}

	@Override
	public String getShutterMsString() {
		return CamHelper.getMsString(getShutter() / 10f);
	}

	@Override
	public int getShutterValue(float ms) {
		return (int) (ms * 10);
	}

	@Override
	public float getShutterInMs(int v) {
		return v / 10f;
	}

	@Override
	public float getShutterInMsMax(Timebase tb) {
		return getShutterMax(tb) / 10f;
	}

	@Override
	public float getShutterInMsMin(Timebase tb) {
		return getShutterMin(tb) / 10f;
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
	 * Minimum integer shutter per timebase; LONG_EXPOSURE gives 10000, which setShutter turns into
	 * 1 s. Any other timebase gives 0.
	 */
	protected int getShutterMin(Timebase tb) {
		switch (tb) {
		case T1:
			return 1;
		case T2:
			return 1;
		case T3:
			return 10;
		case T4:
			return 100;
		case LONG_EXPOSURE:
			return 1 * SHUTTER_FACTOR;
		default:
			return 0;

		}
	}

	/**
	 * Maximum integer shutter per timebase; LONG_EXPOSURE gives 20,000,000, which is 2000 s after
	 * dividing by SHUTTER_FACTOR.
	 */
	private int getShutterMax(Timebase tb) {
		switch (tb) {
		case T1:
			return 50;
		case T2:
			return 200;
		case T3:
			return 1000;
		case T4:
			return 10000;
		case LONG_EXPOSURE:
			return 2000 * SHUTTER_FACTOR;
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

		// Only the first four timebases get icons; LONG_EXPOSURE is listed but keeps whatever icon
		// it already has.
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
	public void enableAutoExposure(boolean enableAuto) {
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
		setCcdTemp((float) camera.ccdTemperature());
	}
 
	@Override
	public void enableBinning(boolean enableBinning) {
		// Stops any running exposure before changing the bin factors, then takes the frame size
		// from the driver's NumX and NumY, halved when binning.
		camera.stopExposure();
		camera.setBinX(enableBinning ? 2 : 1);
		camera.setBinY(enableBinning ? 2 : 1);
		width = camera.getNumX() / (enableBinning ? 2 : 1);
		height = camera.getNumY() / (enableBinning ? 2 : 1);
		data = new int[width * height];
		super.setBinning(enableBinning);

	}

	@Override
	public double getPixelSize() {
		return camera.pixelSizeX();
	}

	@Override
	public boolean isColorCam() {
		// Every sensor type other than Mono counts as colour, including the unsupported Colour
		// type. isRawBayer gives the same answer.
		if (getSensorType() != SensorType.Mono)
			return true;
		return false;
	}

	@Override
	public boolean isRawBayer() {
		return isColorCam();
	}

	private SensorType getSensorType() {
		// Maps the driver's sensor type codes 0 to 5 onto the enum; any other code is treated as
		// Mono.
		switch (camera.getSensorType()) {
		case (0):
			return SensorType.Mono;
		case (1):
			return SensorType.Colour;
		case (2):
			return SensorType.RGGB;
		case (3):
			return SensorType.CMYG;
		case (4):
			return SensorType.CMYG2;
		case (5):
			return SensorType.LRGB;
		default:
			return SensorType.Mono;
		}
	}

	@Override
	protected List<Control> initAdditionalControls() {
		List<Control> controls = new ArrayList<Control>();
		// The target temperature control is offered only when the driver can set the CCD
		// temperature.
		if (camera.canSetCCDTemperature())
			controls.add(Control.TargetTemp);
		return controls;
	}

	@Override
	public boolean isEnabled(Control c) {
		if (c == Control.TargetTemp)
			return camera.getCoolerOn();
		return super.isEnabled(c);
	}

	@Override
	public void setEnabled(Control c, boolean enable) {
		if (c == Control.TargetTemp) {
			try {
				camera.setCoolerOn(enable);
			} catch (Exception ex) {
				Log.logError("Enable target temp", ex);
			}
		} else
			super.setEnabled(c, enable);
	}

	@Override
	public void setValue(int value, Control c) {
		switch (c) {
		case Gain:
			camera.setGain(value);
			break;
		case Shutter:
			setShutter(value);
			break;
		case TargetTemp:
			try {
				camera.setSetCCDTemperature(value);
			} catch (Exception ex) {
				Log.logError("Set target temp", ex);
			}
			break;
		default:
			super.setValue(value, c);
		}

	}

	@Override
	public int getMinValue(Control c) {
		// The target temperature control has a range of -40 to 0; getMaxValue gives the upper end.
		if (c == Control.TargetTemp)
			return -40;
		return super.getMinValue(c);
	}

	@Override
	public int getMaxValue(Control c) {
		if (c == Control.TargetTemp)
			return 0;
		return super.getMaxValue(c);
	}

	@Override
	public int getValue(Control c) {
		if (c == Control.TargetTemp)
			return (int) camera.getSetCCDTemperature();
		return super.getValue(c);
	}

	@Override
	public short getScale16BitToShort() {
		// 12-bit data scales by 1, 14-bit by 4, and 16-bit or any other depth by 16.
		switch (bitDepth) {
		case 12:
			return 1;
		case 14:
			return 4;
		case 16:
			return 16;
		default:
			return 16;
		}
	}

	@Override
	public int getShutterStepSize() {
		// Step sizes equal the per-timebase minimums, except that an unlisted timebase gets 10.
		switch (getTimebase()) {
		case T1:
			return 1;
		case T2:
			return 1;
		case T3:
			return 10;
		case T4:
			return 100;
		case LONG_EXPOSURE:
			return 10000;
		default:
			return 10;
		}
	}

	@Override
	public void startAcquisition() {
		// Only sets the flag; the first exposure starts on the next acquireImage call.
		acquisitionStarted = true;
	}

	@Override
	public void stopAcquisition() {
		// Stops the exposure only when acquisition was started, so repeated calls are harmless.
		if (acquisitionStarted) {
			camera.stopExposure();
			acquisitionStarted = false;
		}
	}

	@Override
	public boolean supports16Bit() {
		return !getSystemSettings().isDebayer();
	}

	@Override
	public boolean supportsBinning() {
		if (maxBinX > 1 && maxBinY > 1)
			return true;
		return false;
	}

	@Override
	public boolean supportsFixedFPS() {
		return false;
	}

	@Override
	public void closeCam() throws FireCamException {
		// The acquisition is stopped before the camera is disconnected and released.
		stopAcquisition();
		camera.setConnected(false);
		camera.close();
	}

	@Override
	public void setROI(Rectangle roi) throws FireCamException {
		// The driver is given the rectangle after getValidROI has processed it, not the raw
		// request, and width, height and the buffer follow that rectangle.
		Rectangle clip = getValidROI(roi);

		camera.setStartX(clip.x);
		camera.setStartY(clip.y);
		camera.setNumX(clip.width);
		camera.setNumY(clip.height);

		width = clip.width;
		height = clip.height;
		data = new int[width * height];

		super.updateROI(clip);
		LOG.log(Level.INFO, "ROI set to (" + clip.x + "," + clip.y + ","
				+ clip.width + "," + clip.height + ")");
	}

	@Override
	public void prepareAcquisition() throws FireCamException {
	}

	@Override
	public boolean suportsSettingsDialog() {
		return true;
	}

	@Override
	public int getShutter() {
		return (int) (shutter * SHUTTER_FACTOR);
	}

	@Override
	public void setShutter(int value) {
		// Stores the exposure in seconds and sets the timeout to 1 s plus twice the exposure; a
		// value of 5000 gives 0.5 s and a 2000 ms timeout.
		this.shutter = (double) value / SHUTTER_FACTOR;
		timeout = (int) (1000 + shutter * 2 * 1000);
	}

	@Override
	public boolean supportsTemperature() {
		return camera.canSetCCDTemperature();
	}

	@Override
	public int getMaxLostFramesCount() {
		return 300;
	}

	@Override
	public boolean supportsColorBinning() {
		return true;
	}

	@Override
	public void setFPS(int value) {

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
	public int getGainMin() {
		return camera.getGainMin();
	}

	@Override
	public int getGainMax() {
		return camera.getGainMax();
	}

	@Override
	public int getGain() {
		return camera.getGain();
	}

	@Override
	public void setGain(int value) {
		camera.setGain(value);
	}

	@Override
	public int getGammaMax() {
		return 0;
	}

	@Override
	public int getGammaMin() {
		return 0;
	}

	@Override
	public int getGamma() {
		return 0;
	}

	@Override
	protected String getErrorDesc() {
		return null;
	}

	@Override
	public boolean isAscom() {
		return true;
	}

	public void setBitDepth(int adu) {
		initBitDepth(adu);
		// Values above 8 switch the camera panel's video mode on, and 8 or below switch it off.
		FireCapture.INSTANCE.getCamPanel().toggleVideoMode(adu > 8);
	}

	private void initBitDepth(int adu) {
		bitDepth = adu;
		// Both global scales are derived from the new depth; 14 bits gives SCALE_12BIT 4 and
		// SCALE_16BIT 64.
		SystemSettings.SCALE_12BIT = getScale16BitToShort();
		SystemSettings.SCALE_16BIT = (short) (SystemSettings.SCALE_12BIT * 16);
	}
}
