/*
 * Base for cameras driven through a set of abstract native-style hooks (the privLib methods),
 * which each subclass implements. It turns the generic IFireCam control model into integer
 * property codes. Those codes are read and written through privLibGetValue, privLibSetValue,
 * privLibGetMin and privLibGetMax, and getControl does the mapping from Control values. init must
 * run before other calls: it opens the camera, caches the bit depth and sets startup defaults.
 * Frames are taken with startAcquisition, then acquireImage, then stopAcquisition, with
 * acquisitionStarted as the shared flag. ROI changes and closeCam stop acquisition first, and
 * moveROI restarts it afterwards.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public abstract class AbstractTouptekCam extends AbstractFireCam implements IFireCam {

    /**
     * checkLink reports the camera as unavailable while this shared flag is false, whatever the
     * link hook returns.
     */
    protected static boolean libraryLoaded = false;

    /**
     * Property codes passed to the privLib value, min, max and availability hooks; getControl maps
     * Control values onto these same codes.
     */
    private static final int GAIN = 0x00;
    private static final int SHUTTER = 0x01;
    private static final int GAMMA = 0x02;
    private static final int W_RED = 0x03;
    private static final int W_BLUE = 0x04;
    private static final int BRIGHTNESS = 0x05;
    private static final int SPEED = 0x06;
    private static final int HARDWAREBIN = 0x08;
    private static final int HIGHSPEED = 0x09;
    private static final int TARGETTEMP = 0x0b;
    private static final int COOLER_ON = 0x0c;
    private static final int BITDEPTH = 0x0d;

    /**
     * Last gamma set through setGamma, kept so enableGamma(true) can restore it after gamma was
     * disabled.
     */
    private int gamma;

    private boolean gammaEnabled = true;

    /**
     * The auto white balance, hardware bin, cooler and high-speed flags mirror what was last sent
     * to the library, because isEnabled answers from these fields rather than querying the camera.
     */
    private boolean autoWB = false;

    private boolean useHardwareBin = false;
    private boolean useCooler = false;
    private boolean useHighspeed = false;
    /**
     * Label shown by getDetailedName; init replaces it only if the USB3 query succeeds.
     */
    private String usbHost = "USB2.0";

    /**
     * Read once in init from the BITDEPTH property; getScale16BitToShort chooses its scale from
     * it.
     */
    private int bitDepth;


    public String getCameraModel() {
        return privLibGetCameraModel();
    }


    @Override
    public String getName() {
        // Fills the inherited name lazily from the camera model on first call, then returns the
        // cached value.
        if (name == null)
            name = getCameraModel();
        return name;
    }


    @Override
    public CamInterface getInterface() {
        return CamInterface.TOUPTEK;
    }


    private void libSetValue(int property, int value) {
        // All plain control writes go through here with auto mode off; setShutter and setEnabled
        // call privLibSetValue directly when they need to pass an auto flag.
        privLibSetValue(property, value, false);
    }


    @Override
    public void enableGamma(boolean enableGamma) {
        this.gammaEnabled = enableGamma;
        // When gamma is disabled, 100 is written to the device while the stored gamma stays
        // unchanged, so re-enabling restores the previous value.
        libSetValue(GAMMA, enableGamma ? gamma : 100);
    }


    @Override
    public boolean isGammaEnabled() {
        return gammaEnabled;
    }


    @Override
    public void setGamma(int value) {
        gamma = value;
        libSetValue(GAMMA, value);
    }


    private int initCam(int index) throws FireCamException {
        log(Level.INFO, "Initialising camera...");
        // Any non-zero return from the init hook is treated as failure; the error is logged and
        // then thrown.
        if (privLibInitCam(index) != 0) {
            logError(this.getClass().getSimpleName() + "->initCam: ");
            throw new FireCamException("ToupCam not available");
        }
        return 0;
    }


    public int checkLink() throws FireCamException {
        if (!libraryLoaded || privLibCheckLink() != 0)
            throw new FireCamException(getClass().getSimpleName() + " not available");

        return 0;
    }


    @Override
    public void init() throws FireCamException {
        // The camera index is chosen from the name list and count reported by the library before
        // any property access, since every later call needs an open camera.
        initCam(getCameraIndex(privLibCamNames(), privLibNumberCams()));
        bitDepth = privLibGetValue(BITDEPTH);
        privLibSetVideoMode(0);
        // Logs run 1 here, after the video mode is set and before the shutter default, so the
        // logged shutter is the library's initial value.
        logValues(1);
        // Starts at the minimum exposure of the current timebase, for example 64 µs for T1.
        setShutter(getShutterMin(getTimebase()));
        if (isAvailable(HIGHSPEED))
            setEnabled(Control.HighSpeed, false);
        // Speed is set to its lowest supported value, taken from privLibGetMin.
        if (isAvailable(SPEED))
            libSetValue(SPEED, privLibGetMin(SPEED));
        try {
            // Wrapped because the USB3 query may throw; on failure usbHost keeps "USB2.0".
            usbHost = privLibIsUSB3() ? "USB3.0" : "USB2.0";
        } catch (Exception e) {
            // keep the default USB host description
        }
    }


    protected abstract String privLibCamNames();


    protected abstract int privLibNumberCams();


    /**
     * Returns 0 when the camera link is present, as checkLink requires.
     */
    protected abstract int privLibCheckLink();


    protected abstract int privLibInitCam(int cam);


    protected abstract int privLibSetVideoMode(int mode);


    protected abstract int privLibEnableBinning(boolean enable);


    protected abstract int privLibStartAcquisition();


    protected abstract void privLibStopAcquisition();


    /**
     * Fills either the RGB or the gray buffer; binary16 comes from the mono16 system setting, and
     * a return of 0 means a frame was delivered.
     */
    protected abstract int privLibAcquireSingleFrame(int[] rgbData, byte[] grayData, boolean binary16, boolean longExposure);


    /**
     * Returns 0 on success; setROI and moveROI read privLibGetErrorDesc otherwise.
     */
    protected abstract int privLibSetClip(int x, int y, int width, int height);


    protected abstract int privLibGetHeight();


    protected abstract int privLibGetWidth();


    protected abstract int privLibGetMaxHeight();


    protected abstract int privLibGetMaxWidth();


    protected abstract float privLibGetTemp();


    protected abstract int privLibGetValue(int property);


    protected abstract int privLibGetMin(int property);


    protected abstract int privLibGetMax(int property);


    protected abstract int privLibSetValue(int property, int value, boolean auto);


    protected abstract boolean privLibIsAvailable(int property);


    protected abstract String privLibGetCameraModel();


    protected abstract String privLibGetCameraVendor();


    protected abstract String privLibGetCameraUniqueID();


    protected abstract String privLibGetCameraFirmwareVersion();


    protected abstract String privLibGetErrorDesc();


    protected abstract boolean privLibIsColorCam();


    protected abstract boolean privLibIsUSB3();


    protected abstract boolean privLibIsUSB3Camera();


    protected abstract boolean privLibIsFrameReady();


    protected abstract void privLibCloseCam();


    protected abstract float privLibGetPixelSize();


    protected abstract int privLibGetLostFrames();


    protected abstract void privLibPulseGuide(int direction, int timeMS);


    /** @return 0 = GB, 1 = RG, 2 = BG, 3 = GR */
    protected abstract int privLibBayerPattern();


    /** Logs the camera's basic properties and control ranges. */
    public void logValues(int nr) {
        // Everything is concatenated into one string so the dump appears as a single log record.
        String msg = "------------------------------------------------------------------------------------------------------";
        msg += "Logging " + this.getClass().getSimpleName() + " values - Run #" + nr;
        msg += "\r\n" + "Camera model: " + getCameraModel();
        msg += "\r\n" + "Camera vendor: " + privLibGetCameraVendor();
        msg += "\r\n" + "Color: " + isColorCam();
        msg += "\r\n" + "Logging " + this.getClass().getSimpleName() + " Exposure values:";
        msg += "\r\n" + "Max width/height: " + privLibGetMaxWidth() + "/" + privLibGetMaxHeight();
        msg += "\r\n" + "Exposure -> min: " + getShutterMin() + " current: " + getShutter() + " max: " + getShutterMax();
        msg += "\r\n";
        msg += "\r\n" + "Logging " + this.getClass().getSimpleName() + " Gain values:";
        msg += "\r\n" + "Gain -> min: " + getGainMin() + " current: " + getGain() + " max: " + getGainMax();
        msg += "\r\n";
        msg += "\r\n" + "Logging " + this.getClass().getSimpleName() + " Gamma  values:";
        msg += "\r\n" + "Gamma -> min: " + getGammaMin() + " current: " + getGamma() + " max: " + getGammaMax();
        msg += "\r\n";
        msg += "\r\n" + "Bit-Depth: " + bitDepth;
        msg += "\r\n" + "Logging " + this.getClass().getSimpleName() + " additional controls:";
        // The additional controls come from initAdditionalControls, so only properties the camera
        // reports as available are listed.
        for (Control c : getAdditionalControls()) {
            msg += "\r\n" + c.toString() + " -> min: " + getMinValue(c) + " current: " + getValue(c) + " max: " + getMaxValue(c);
        }
        log(Level.INFO, msg);
    }


    private int captureImage(final int[] rgbPixels, final byte[] bytePixels) {
        // Long-exposure mode is signalled to the capture hook only when the active timebase is
        // LONG_EXPOSURE.
        int rc = privLibAcquireSingleFrame(rgbPixels, bytePixels, getSystemSettings().isMono16(), timebase == Timebase.LONG_EXPOSURE);
        if (rc != 0)
            logError("Image capture failed: ");
        return rc;
    }


    @Override
    public int acquireImage(final int[] rgbPixels, final byte[] bytePixels) throws FireCamException {
        prepareImageCapture();
        int rc = captureImage(rgbPixels, bytePixels);
        // The raw return code is handed to finishImageCapture, which decides the result reported
        // to the caller.
        return finishImageCapture(rc);
    }


    @Override
    public int getHeight() {
        // With binning on, the library height is halved, for example 1080 becomes 540; integer
        // division drops an odd remainder.
        return binningEnabled ? privLibGetHeight() / 2 : privLibGetHeight();
    }


    @Override
    public int getWidth() {
        return binningEnabled ? privLibGetWidth() / 2 : privLibGetWidth();
    }


    @Override
    public int getGain() {
        return privLibGetValue(GAIN);
    }


    @Override
    public int getGainMax() {
        return privLibGetMax(GAIN);
    }


    @Override
    public int getGainMin() {
        return privLibGetMin(GAIN);
    }


    @Override
    public void setGain(int gain) {
        libSetValue(GAIN, gain);
    }


    @Override
    public int getGamma() {
        // Reads the device value, so after enableGamma(false) this returns 100 rather than the
        // stored gamma.
        return privLibGetValue(GAMMA);
    }


    @Override
    public int getGammaMax() {
        return privLibGetMax(GAMMA);
    }


    @Override
    public int getGammaMin() {
        return privLibGetMin(GAMMA);
    }


    @Override
    protected int getMaxHeight() {
        return privLibGetMaxHeight();
    }


    @Override
    protected int getMaxWidth() {
        return privLibGetMaxWidth();
    }


    private boolean isAvailable(int property) {
        return privLibIsAvailable(property);
    }


    @Override
    public Rectangle getROI() throws FireCamException {
        // Origin comes from the inherited x and y, while width and height follow binning through
        // getWidth and getHeight.
        return new Rectangle(x, y, getWidth(), getHeight());
    }


    @Override
    public boolean supportsTimebase() {
        return true;
    }


    @Override
    public String getShutterMsString() {
        return CamHelper.getMsString(getShutter() / 1000f);
    }


    @Override
    public int getShutterValue(float ms) {
        // Shutter values are in microseconds: 2.5 ms becomes 2500, and getShutterInMs reverses
        // this.
        return (int) (ms * 1000f);
    }


    @Override
    public float getShutterInMs(int v) {
        return v / 1000f;
    }


    @Override
    public float getShutterInMsMax(Timebase tb) {
        return getShutterMax(tb) / 1000f;
    }


    @Override
    public float getShutterInMsMin(Timebase tb) {
        return getShutterMin(tb) / 1000f;
    }


    @Override
    public int getShutterMax() {
        return getShutterMax(getTimebase());
    }


    @Override
    public int getShutterMin() {
        return getShutterMin(getTimebase());
    }


    protected int getShutterMin(Timebase tb) {
        // Minimum exposure in microseconds for each timebase; an unlisted timebase gives 0.
        switch (tb) {
        case T1:
            return 64;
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


    private int getShutterMax(Timebase tb) {
        switch (tb) {
        case T1:
            return 5000;
        case T2:
            return 10000;
        case T3:
            return 100000;
        case T4:
            return 1000000;
        case LONG_EXPOSURE:
            // 10 × 60 × 1,000,000 = 600,000,000 µs, which is ten minutes and still fits in an int.
            return 10 * 60 * 1000000;
        default:
            return 0;
        }
    }


    @Override
    protected void initTimebases(java.util.List<Timebase> timebases) {
        timebases.add(Timebase.T1);
        timebases.add(Timebase.T2);
        timebases.add(Timebase.T3);
        timebases.add(Timebase.T4);
        timebases.add(Timebase.LONG_EXPOSURE);
        // Icons are stored on the shared enum constants, so the assignment is visible to every
        // user of Timebase; LONG_EXPOSURE keeps whatever icon it already has.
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
        // The temperature is polled only while acquisition runs; otherwise the last stored value
        // stays in place.
        if (acquisitionStarted) {
            float temp = privLibGetTemp();
            setCcdTemp(temp);
        }
    }


    @Override
    public void enableBinning(boolean enableBinning) {
        // The inherited state is updated before the library call, and the library's return code is
        // ignored.
        super.setBinning(enableBinning);
        privLibEnableBinning(enableBinning);
    }


    @Override
    public double getPixelSize() {
        return privLibGetPixelSize();
    }


    @Override
    public boolean isColorCam() {
        return privLibIsColorCam();
    }


    @Override
    public boolean isRawBayer() {
        return isColorCam();
    }


    @Override
    protected java.util.List<Control> initAdditionalControls() {
        java.util.List<Control> controls = new ArrayList<Control>();

        if (isAvailable(GAMMA))
            controls.add(Control.Gamma);

        // supportsAutoExposure always returns true here, so AutoExposure is always listed.
        if (supportsAutoExposure())
            controls.add(Control.AutoExposure);

        if (isAvailable(BRIGHTNESS))
            controls.add(Control.Brightness);

        // White balance controls are offered only on colour cameras that also report the property.
        if (isColorCam() && isAvailable(W_RED))
            controls.add(Control.WRed);
        if (isColorCam() && isAvailable(W_BLUE))
            controls.add(Control.WBlue);

        if (isAvailable(HARDWAREBIN))
            controls.add(Control.HardwareBin);

        if (isAvailable(HIGHSPEED))
            controls.add(Control.HighSpeed);

        if (isAvailable(SPEED))
            controls.add(Control.Speed);

        if (isAvailable(TARGETTEMP))
            controls.add(Control.TargetTemp);

        return controls;
    }


    @Override
    protected boolean usePseudoFPS() {
        return false;
    }


    private int getControl(Control c) {
        // Returns the library property code for a Control, or -1 for controls with no code;
        // callers then fall back to the superclass.
        switch (c) {
        case Gain:
            return GAIN;

        case Shutter:
            return SHUTTER;
        case Gamma:
            return GAMMA;
        case Brightness:
            return BRIGHTNESS;
        case WRed:
            return W_RED;
        case WBlue:
            return W_BLUE;
        case HighSpeed:
            return HIGHSPEED;
        case Speed:
            return SPEED;
        case HardwareBin:
            return HARDWAREBIN;
        case TargetTemp:
            return TARGETTEMP;
        case Cooler:
            return COOLER_ON;
        default:
            return -1;
        }
    }


    @Override
    public int getMaxValue(Control c) {
        int i = getControl(c);
        // Gain and shutter go through their own getters, so the shutter maximum follows the
        // timebase table rather than the library: in T2 this returns 10000.
        if (i == GAIN)
            return getGainMax();
        if (i == SHUTTER)
            return getShutterMax();
        return i < 0 ? super.getMaxValue(c) : privLibGetMax(i);
    }


    @Override
    public int getMinValue(Control c) {
        int i = getControl(c);
        if (i == GAIN)
            return getGainMin();
        if (i == SHUTTER)
            return getShutterMin();
        return i < 0 ? super.getMinValue(c) : privLibGetMin(i);
    }


    @Override
    public int getValue(Control c) {
        int i = getControl(c);
        if (i < 0)
            return super.getValue(c);

        // A negative code is handled before these checks, so only mapped controls reach
        // privLibGetValue.
        if (i == GAIN)
            return getGain();
        if (i == SHUTTER)
            return getShutter();

        return privLibGetValue(i);
    }


    @Override
    public void setValue(int value, Control c) {
        int i = getControl(c);
        if (i < 0) {
            super.setValue(value, c);
            return;
        }
        // Gamma goes through setGamma so the stored gamma stays in step with the device; all other
        // mapped controls are written directly with auto off.
        if (i == GAIN)
            setGain(value);
        else if (i == SHUTTER)
            setShutter(value);
        else if (i == GAMMA)
            setGamma(value);
        else
            libSetValue(i, value);
    }


    @Override
    public void setEnabled(Control c, boolean enable) {
        if (c == Control.Gamma)
            enableGamma(enable);
        else if (c == Control.Shutter) {
            // Shutter and AutoExposure share autoExp, and both rewrite the current exposure with
            // the new auto flag.
            autoExp = enable;
            privLibSetValue(SHUTTER, getShutter(), enable);
        } else if (c == Control.AutoWB) {
            autoWB = enable;
            // Both balance channels are rewritten with their current values, so toggling auto mode
            // does not change the colour settings.
            privLibSetValue(W_BLUE, getValue(Control.WBlue), enable);
            privLibSetValue(W_RED, getValue(Control.WRed), enable);
        } else if (c == Control.AutoExposure) {
            autoExp = enable;
            privLibSetValue(SHUTTER, getShutter(), enable);
        } else if (c == Control.HighSpeed) {
            useHighspeed = enable;
            privLibSetValue(HIGHSPEED, useHighspeed ? 1 : 0, false);
        } else if (c == Control.HardwareBin) {
            useHardwareBin = enable;
            privLibSetValue(HARDWAREBIN, useHardwareBin ? 1 : 0, false);
        } else if (c == Control.TargetTemp) {
            // TargetTemp's on/off state controls the separate COOLER_ON property, not the target
            // value itself.
            useCooler = enable;
            privLibSetValue(COOLER_ON, useCooler ? 1 : 0, false);
        } else
            super.setEnabled(c, enable);
    }


    @Override
    public boolean isEnabled(Control c) {
        if (c == IFireCam.Control.Gamma)
            return gammaEnabled;
        if (c == IFireCam.Control.AutoWB)
            return autoWB;
        if (c == IFireCam.Control.AutoExposure)
            return autoExp;
        if (c == IFireCam.Control.HardwareBin)
            return useHardwareBin;
        if (c == IFireCam.Control.HighSpeed)
            return useHighspeed;
        if (c == Control.TargetTemp)
            return useCooler;

        return super.isEnabled(c);
    }


    @Override
    public boolean suportsSettingsDialog() {
        return false;
    }


    @Override
    public int getShutter() {
        return privLibGetValue(SHUTTER);
    }


    @Override
    public void setShutter(int value) {
        // Passing autoExp keeps auto exposure on when a manual value is written while auto is
        // active.
        privLibSetValue(SHUTTER, value, autoExp);
    }


    @Override
    public boolean supportsGuiding() {
        return true;
    }


    @Override
    public boolean stopCaptureOnTimebaseChange(Timebase tb) {
        return false;
    }


    @Override
    public void pulseGuide(final IAutoguider.Direction direction, final int timeMS) {
        log(Level.INFO, getClass().getSimpleName() + " guiding to: " + direction.toString() + " with " + timeMS + " ms");
        // Each pulse runs on its own new thread so the caller is not blocked for timeMS. The
        // library receives the enum ordinal, so reordering IAutoguider.Direction changes the
        // direction sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                privLibPulseGuide(direction.ordinal(), timeMS);
            }
        }).start();
    }


    @Override
    public boolean supportsTemperature() {
        return true;
    }


    @Override
    public int getMaxLostFramesCount() {
        return 1000;
    }


    @Override
    public String getDetailedName(String temperature) {
        // For example, temperature "-10" gives "Model (T=-10) USB3.0"; an empty temperature gives
        // "Model (USB3.0)".
        if (StringUtil.isEmpty(temperature))
            return String.format("%s (%s)", getName(), usbHost);
        else
            return String.format("%s (T=%s) %s", getName(), temperature, usbHost);
    }


    @Override
    public Debayer.BayerPattern getBayerPattern() {
        // Maps the library codes 0 to 3 as listed on privLibBayerPattern; any other code falls
        // through to the superclass pattern.
        switch (privLibBayerPattern()) {
        case 0:
            return Debayer.BayerPattern.GB;
        case 1:
            return Debayer.BayerPattern.RG;
        case 2:
            return Debayer.BayerPattern.BG;
        case 3:
            return Debayer.BayerPattern.GR;
        default:
            // use default
        }
        return super.getBayerPattern();
    }


    @Override
    public void prepareAcquisition() throws FireCamException {
        // Noop
    }


    @Override
    public void resetColorValues() {
        // Both channels are reset through setValue, which writes 0 to W_RED and W_BLUE with auto
        // off.
        setValue(0, IFireCam.Control.WRed);
        setValue(0, IFireCam.Control.WBlue);
    }


    @Override
    public boolean supportsColorBinning() {
        return true;
    }


    public int getLostFrames() {
        return privLibGetLostFrames();
    }


    @Override
    public void showSettingsDialog() {
    }


    @Override
    protected String getErrorDesc() {
        return privLibGetErrorDesc();
    }


    @Override
    public short getScale16BitToShort() {
        // Bit depths 12 and 14 map to scales 1 and 4; 16 and any other depth give 16.
        switch (bitDepth) {
        case 12:
            return (short) 1;
        case 14:
            return (short) 4;
        case 16:
        default:
            return (short) 16;
        }
    }


    @Override
    public int getShutterStepSize() {
        // Step size grows with the timebase range, for example 50 µs in T1 and 100000 µs in
        // LONG_EXPOSURE; an unlisted timebase gives 100.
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
        // Repeated calls are ignored while running; the flag becomes true only when the start hook
        // returns 0.
        if (acquisitionStarted)
            return;
        acquisitionStarted = privLibStartAcquisition() == 0;
        if (!acquisitionStarted)
            logError("Failed to start image acquisition: ");
    }


    @Override
    public void stopAcquisition() {
        if (acquisitionStarted) {
            // The flag is cleared before the library stop, so readTemperature stops polling even
            // if the stop call fails.
            acquisitionStarted = false;
            privLibStopAcquisition();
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
    public void closeCam() throws FireCamException {
        // The cooler is switched off before acquisition stops and the camera is closed.
        if (isAvailable(TARGETTEMP))
            setEnabled(IFireCam.Control.TargetTemp, false);
        stopAcquisition();
        privLibCloseCam();
    }


    @Override
    public void moveROI(Rectangle roi) throws FireCamException {
        // ROI not adjusted
        stopAcquisition();
        // The rectangle is passed unchanged, unlike setROI, and acquisition has already been
        // stopped for the clip change.
        if (privLibSetClip(roi.x, roi.y, roi.width, roi.height) != 0) {
            logError("Failed to move ROI (" + roi.x + "," + roi.y + "," + roi.width + "," + roi.height + ")");
            // The error text is read before restarting, so the restart call cannot replace it.
            String err = privLibGetErrorDesc();
            startAcquisition();
            throw new FireCamException(err);
        }
        // Inherited ROI state changes only after the library accepts the clip.
        super.updateROI(roi);
        log(Level.INFO, "ROI moved to (" + roi.x + "," + roi.y + "," + roi.width + "," + roi.height + ")");

        startAcquisition();
    }


    @Override
    public void setROI(Rectangle roi) throws FireCamException {

        // Adjust ROI to camera restrictions
        Rectangle adjROI = getValidROI(roi);
        // Set ROI
        if (privLibSetClip(adjROI.x, adjROI.y, adjROI.width, adjROI.height) != 0) {
            logError("Failed to set ROI (" + adjROI.x + "," + adjROI.y + "," + adjROI.width + "," + adjROI.height + ")");
            throw new FireCamException(privLibGetErrorDesc());
        }
        super.updateROI(adjROI);
        log(Level.INFO, "ROI set to (" + adjROI.x + "," + adjROI.y + "," + adjROI.width + "," + adjROI.height + ")");
    }


    @Override
    public void setMode(int mode) throws FireCamException {
        if (privLibSetVideoMode(mode) != 0) {
            // The log label checks only for MONO_8, so any other mode is reported as MONO_16.
            logError("Unable to set video mode " + (mode == MONO_8 ? "MONO_8" : "MONO_16"));
            throw new FireCamException("Unable to set video mode");
        }
        // The inherited mode is updated only after the library accepts the video mode.
        super.setMode(mode);
        log(Level.INFO, "Video mode set to " + (mode == MONO_8 ? "MONO_8" : "MONO_16"));
    }


    public void log(Level level, String msg) {
        // Every message is prefixed with the concrete subclass name, so entries from different
        // camera types can be told apart.
        LOG.log(level, "(" + getClass().getSimpleName() + ") " + msg);
    }

}
