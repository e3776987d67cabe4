/*
 * Simulates a camera by replaying recorded video files instead of reading from hardware. At
 * construction each capture profile that has a matching test video gets a CachedFrameReader, and
 * the current profile's reader then decides the frame size, the bit depth and the pixel data.
 * acquireImage sleeps for the shutter value and copies the reader's next frame into the caller's
 * byte buffer. It can then scale alternate samples by a green offset before passing on to
 * finishImageCapture. Gain, shutter and gamma are held in fields here, while other controls go to
 * the base class; with no reader the frame is 300 by 300 and 8-bit.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.data.CachedFrameReader;
import de.lanlenix.firecapture.image.ImageInfo;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.StringUtil;

import ij.ImagePlus;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

public class FireDummyCam extends AbstractFireCam implements IFireCam {

    private static final Random RANDOM = new Random();
    public static final String TEST_IMAGES_DIR = "testImages";
    /**
     * Readers keyed by capture profile, filled by initTestImages and loadFile; getReader looks up
     * the current profile, so changing the profile switches the replayed video.
     */
    private HashMap<CaptureProfile, CachedFrameReader> testImages = new HashMap<CaptureProfile, CachedFrameReader>();

    private int shutter = 10;
    public static int counter = 0;
    private int gamma = 100;
    private boolean gammaEnabled = false;
    /**
     * Starts at getGainMax(), 3600, and init() resets it to the same value.
     */
    private int gain = getGainMax();
    private int packSize = 100;
    private boolean initialized = false;
    private int mode = 0;
    private ImagePlus ip;
    private boolean filled = false;
    private byte[] testPixels;
    private float temperature;

    private native int libAcquireSingleFrame(int[] intPixelsRGB, byte[] pixelsRaw, boolean continuous);

    private native int libGetHeight();

    private native int libGetWidth();

    private native int libGetMaxHeight();

    private native int libGetMaxWidth();

    private native void libSetExposure(int value);

    /**
     * Test readers are loaded before CamHelper.initCam, so size and bit-depth queries already see
     * the current profile's reader by then.
     */
    public FireDummyCam() {
        initTestImages();
        CamHelper.initCam(this);
    }

    /**
     * A profile gets no entry when it has no short name, no test file, or CachedFrameReader.create
     * returns null; such profiles use the 300 by 300 fallback size.
     */
    private void initTestImages() {
        for (CaptureProfile profile : SystemSettings.getCurrent().getCaptureProfiles()) {
            File file = getTestFile(profile);
            if (file != null) {
                CachedFrameReader reader = CachedFrameReader.create(file);
                if (reader != null) {
                    testImages.put(profile, reader);
                }
            }
        }
    }

    /**
     * For short name "Moon" the candidates are testImages/moon/moon.ser and then
     * testImages/moon/moon.avi, resolved against the working directory; returns null if the folder
     * or both files are missing.
     */
    public File getTestFile(CaptureProfile profile) {
        String sn = StringUtil.stringOrEmpty(profile.getShortName()).toLowerCase();
        if (sn.isEmpty()) return null;
        File dir = new File(TEST_IMAGES_DIR, sn);
        if (dir.exists()) {
            String filename = new File(dir, sn).toString();
            File[] videos = {new File(filename + ".ser"), new File(filename + ".avi")};
            // findFirst keeps array order, so the .ser file wins when both exist.
            return Stream.of(videos).filter(file -> file.exists()).findFirst().orElse(null);
        }
        return null;
    }

    /**
     * Replaces the current profile's reader only when creation succeeds; on null the previous
     * mapping stays and null is returned.
     */
    public CachedFrameReader loadFile(File file) {
        CachedFrameReader reader = CachedFrameReader.create(file);
        if (reader != null) {
            testImages.put(SystemSettings.getCurrent().getCurrentProfile(), reader);
        }
        return reader;
    }

    /**
     * The ROI always spans the whole frame of the current reader; setROI ignores its argument.
     */
    public Rectangle getROI() throws FireCamException {
        return new Rectangle(0, 0, getWidth(), getHeight());
    }

    @Override
    public Rectangle getMaxSize() {
        return new Rectangle(getWidth(), getHeight());
    }

    @Override
    public boolean isImageAcquisitionStarted() {
        return true;
    }

    synchronized void captureImage(int[] pixels, byte[] byteBuffer) {
        libAcquireSingleFrame(pixels, byteBuffer, false);
    }

    /**
     * A pixel depth above 8, such as 12-bit data, counts as 16-bit; with no reader this returns
     * false.
     */
    public boolean is16Bit() {
        if ((getReader() != null) &&
                (getReader().getReader().getPixelDepth() > 8)) {
            return true;
        }
        return false;
    }

    public byte[] buildByteBuffer()  throws FireCamException {
        Rectangle clip = getROI();
        // Two bytes per sample when 16-bit, so 640 by 480 at 16 bits gives 614400 bytes. fillData
        // copies only a frame of exactly this length.
        return new byte[clip.width * clip.height * (is16Bit() ? 2 : 1)];
    }

    public int acquireImage(int[] intBuffer, byte[] pixelBuffer) throws FireCamException {
        prepareImageCapture();
        try {
            // The shutter value is used directly as milliseconds of sleep; on interruption the
            // flag is set again and the capture still goes on.
            Thread.sleep(shutter);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        CachedFrameReader reader = getReader();
        if (reader != null) {
            fillData(reader, intBuffer, pixelBuffer);
            getCamInfo().is16Bit = (reader.getReader().getPixelDepth() > 8);
        }
        // The offset is a percentage added to 100, so an offset of 20 gives factor 1.2 and -50
        // gives 0.5; an offset of 0 skips the pass entirely.
        if (greenEnabled && (getValue(Control.WGreenOffset) != 0)) {
            applySoftwareGreen(pixelBuffer, ((float) getValue(Control.WGreenOffset) + 100)/100);
        }

        return finishImageCapture(0);
    }

    /**
     * Scales every second sample of each row. In the first row it starts at index 0 when the
     * debayer pattern begins with green, otherwise at index 1, and the start alternates on each
     * following row. This uses the is16Bit field, not is16Bit().
     */
    public void applySoftwareGreen(byte[] data, float factor) {
        boolean bayerStartsWithGreen = getSystemSettings().getDebayerPattern().startsWithG();
        int start = bayerStartsWithGreen ? 0 : 1;
        int width = getWidth();
        if (is16Bit) {
            int newValue;
            // Samples are two little-endian bytes, and the step of four bytes touches every second
            // sample. For width 4 and start 0, row 0 changes bytes 0 and 4, and row 1 starts at
            // byte 10.
            for (int row = 0; row * width * 2 < data.length; row++)
            for (int i = (row * width + (start + row) % 2) * 2; i < Math.min((row + 1) * width * 2, data.length - 1); i += 2 * 2) {
                newValue = (data[i] & 0x00FF) + ((data[i + 1] & 0x00FF) << 8);
                newValue *= factor;
                // Scaled 16-bit values are capped at 0xFFF0 before being split back into low and
                // high bytes.
                newValue = Math.min(0xFFF0, newValue);
                data[i] = (byte) (newValue & 0x00FF);
                data[i + 1] = (byte) ((newValue & 0xFF00) >> 8);
            }
        } else {
            int newValue;
            for (int row = 0; row * width < data.length; row++)
            for (int i = row * width + (start + row) % 2; i < Math.min((row + 1) * width, data.length); i += 2) {
                // 8-bit results are clamped to 255, so 200 at factor 1.2 becomes 240 but 230
                // becomes 255 instead of 276.
                newValue = (int) (factor * (data[i] & 0x00FF));
                data[i] = (byte) (newValue > 0xFF ? 0xFF: newValue);
            }
        }
    }

    private CachedFrameReader getReader() {
        return testImages.get(SystemSettings.getCurrent().getCurrentProfile());
    }

    private void fillTestData(int[] intBuffer, byte[] pixelBuffer){
        int count = 0;
        testPixels = new byte[ip.getHeight() * ip.getWidth()];
        try {
            for (int j = 0; j < ip.getHeight(); j++) {
                for (int i = 0; i < ip.getWidth(); i++) {
                    testPixels[count] = (byte) ImageUtil.rgbToShortR( intBuffer[count]);
                    count++;
                }
            }
            filled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies nothing when the frame length differs from the buffer, for example after a profile
     * switch, leaving the old pixels in place. Exceptions from reading or the byte[] cast are
     * printed and swallowed.
     */
    private void fillData(CachedFrameReader reader, int[] intBuffer, byte[] pixelBuffer) {
        try {
            byte[] pixels = (byte[]) reader.getNextData();
            if (pixels.length == pixelBuffer.length) {
                System.arraycopy(pixels, 0, pixelBuffer, 0, pixelBuffer.length);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both dimensions come from the reader's frame size, with 300 when the current profile has no
     * reader.
     */
    public int getWidth() {
        CachedFrameReader reader = getReader();
        return (reader != null) ? reader.getReader().getSize().width : 300;
    }

    public int getHeight() {
        CachedFrameReader reader = getReader();
        return (reader != null) ? reader.getReader().getSize().height : 300;
    }

    public boolean isGammaEnabled() {
        return gammaEnabled;
    }

    public void setGamma(int value) {
        gamma = value;
    }

    /**
     * Fills and returns the caller's array, which needs at least two elements.
     */
    public int[] getGainMinMax(int[] minMax) {
        minMax[0] = getGainMin();
        minMax[1] = getGainMax();
        return minMax;
    }

    public boolean suportsSettingsDialog() {
        return false;
    }

    @Override
    public boolean supportsFixedFPS() {
        return false;
    }

    private float shutterToMs(int shutter, Timebase tb) {
        return (float) shutter * tb.getValue(this);
    }

    /**
     * Shutter units are treated as milliseconds throughout: the sleep, getShutterValue and
     * getShutterMsString all use the raw value.
     */
    public float getShutterInMs(int shutter) {
        return shutter;
    }

    public boolean supportsTimebase() {
        return true;
    }

    @Override
    public boolean supportsAutoExposure() {
        return true;
    }

    public int getGain() {
        return gain;
    }

    public int getGainMax() {
        return 3600;
    }

    public int getGainMin() {
        return 200;
    }

    public void closeCam() throws FireCamException {

    }

    public void enableAutoExposure(boolean enable) {

    }

    public void enableGamma(boolean enable) {
        gammaEnabled = enable;
    }

    public int getGamma() {
        return gamma;
    }

    public int getGammaMax() {
        return 1000;
    }

    public int getGammaMin() {
        return 0;
    }

    public String getName() {
        return "DummyCam";
    }

    public int getShutter() {
        return shutter;
    }

    /**
     * The largest shutter value is whatever the current timebase reports for this camera.
     */
    public int getShutterMax() {
        return getTimebase().getValue(this);
    }

    public int getShutterMin() {
        return 1;
    }

    public void init() throws FireCamException {
        gain = getGainMax();
    }

    public boolean isAutoExposureEnabled() {
        return false;
    }

    public void prepareAcquisition() throws FireCamException {
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setMode(int mode) throws FireCamException {
        this.mode = mode;
        super.setMode(mode);
    }


    public void setROI(Rectangle roi) throws FireCamException {
    }

    public void setShutter(int shutterIn) {
        this.shutter = shutterIn;
    }


    /**
     * Runs the configured settings program, quoted, only if that file exists; an IOException is
     * logged and not rethrown.
     */
    public void showSettingsDialog() {
        synchronized (this) {
            if (FileUtil.exists(getSystemSettings().getDirectShowCamSettings())) {
                final char sep = '"';
                try {
                    Runtime.getRuntime().exec(
                            String.valueOf(sep) + getSystemSettings().getDirectShowCamSettings() + sep);
                } catch (IOException e) {
                    Log.logError("Webcam->showSettingsDialog", e);
                }
            }
        }
    }

    public void startAcquisition() throws FireCamException {
        // Only sets the base class flag; isImageAcquisitionStarted returns true either way.
        acquisitionStarted = true;
    }

    public void stopAcquisition() throws FireCamException {
        acquisitionStarted = false;
    }

    public boolean supports16Bit() {
        return is16Bit();
    }

    public int getShutterValue(float ms) {
        // Truncates toward zero, so 12.9 ms becomes shutter 12.
        return(int) ms;
    }

    public String getShutterMsString() {
        return CamHelper.getMsString(getShutter() / 1F);
    }

    public int[] getAvailableFPS() {
        return new int[] {5, 10, 15, 30, 60};
    }

    /**
     * A value of 0 counts as unset, so the first call reports 20.025 and each later call adds
     * 0.025, giving about 21.0 after 40 calls.
     */
    public void readTemperature() {
        if (temperature == 0) {
            temperature = 20;
        }
        temperature += 0.025F;
        setCcdTemp(temperature);
    }

    public void toggleY16Endianess(boolean enable) {}

    public void enableBinning(boolean enable) throws FireCamException {
        // Enabling binning fails, and the base class flag is stored only when the call succeeds.
        if (enable) {
            throw new FireCamException("Unable to set binning");
        }
        super.setBinning(enable);
    }

    public boolean supportsBinning() {
        return false;
    }

    public double getPixelSize() {
        return 5.6;
    }

    public int getPacketSize() {
        return packSize;
    }

    public void setPacketSize(int pMode) {
        packSize = pMode;
    }

    public boolean supportsPacketSize() {
        return true;
    }

    public boolean isBasler() {
        return false;
    }

    @Override
    public boolean isColorCam() {
        return true;
    }

    @Override
    public boolean isRawBayer() {
        return true;
    }

    @Override
    protected List<Control> initAdditionalControls() {
        List<Control> acs = new ArrayList<>();
        // These controls are offered on top of the base set; WGreenOffset among them drives the
        // green scaling in acquireImage.
        acs.addAll(Arrays.asList(Control.Gamma, Control.WBlue, Control.WGreenOffset, Control.WRed, Control.BlackLevel, Control.Brightness, Control.WBalance, Control.Hue, Control.TargetTemp));
        return acs;
    }

    @Override
    public int getMaxValue(Control control) {
        // Red spans 200 and blue 100 here; every other control, the listed cases included, takes
        // the base class limit.
        switch (control) {
        case Gain:
            return getGainMax();
        case Shutter:
            return getShutterMax();
        case Gamma:
            return getGammaMax();
        case WRed:
            return 200;
        case WBlue:
            return 100;
        case AutoHisto:
        case Brightness:
        case Hue:
        case Saturation:
        case SoftwareGain:
        case FPS:
            return super.getMaxValue(control);
        }
        return super.getMaxValue(control);
    }

    @Override
    public int getMinValue(Control control) {
        // With the maximum above, red runs from -200 to 200 and blue from 0 to 100.
        switch (control) {
        case Gain:
            return getGainMin();
        case Shutter:
            return getShutterMin();
        case Gamma:
            return getGammaMin();
        case WRed:
            return -200;
        case WBlue:
            return 0;
        case AutoHisto:
        case Brightness:
        case Hue:
        case Saturation:
            return super.getMinValue(control);
        }
        return super.getMinValue(control);
    }

    /**
     * Only gain, shutter and gamma are read from this class's fields; everything else,
     * WGreenOffset included, comes from the base class.
     */
    public int getValue(Control ctl) {
        switch (ctl) {
        case Gain:
            return getGain();
        case Shutter:
            return getShutter();
        case Gamma:
            return getGamma();
        }
        return super.getValue(ctl);
    }

    @Override
    public void setValue(int value, Control ctl) {
        switch (ctl) {
        case Gain:
            setGain(value);
            return;
        case Shutter:
            setShutter(value);
            return;
        case Gamma:
            setGamma(value);
            return;
        }
        super.setValue(value, ctl);
    }

    @Override
    public boolean isEnabled(Control ctl) {
        // Gamma's enabled state follows enableGamma; other controls ask the base class.
        return (ctl == Control.Gamma) ? gammaEnabled : super.isEnabled(ctl);
    }

    public int getLostFrames() {
        return 123;
    }

    @Override
    public int getTimebaseValue(Timebase tb) {
        // Timebases scale by ordinal, so the first gives 100, the second 200, and so on.
        return (tb.ordinal() + 1) * 100;
    }

    @Override
    public float getShutterInMsMax(Timebase tb) {
        // The millisecond range runs from getShutterMin(), 1, up to the timebase value.
        return (float) tb.getValue(this) / 1F;
    }

    @Override
    public float getShutterInMsMin(Timebase tb) {
        return getShutterMin() / 1F;
    }

    @Override
    protected void initTimebases(List<Timebase> cameraTimebases) {
        // Every Timebase constant is offered.
        cameraTimebases.addAll(Arrays.asList(Timebase.values()));
    }

    @Override
    public void setTimebase(Timebase tb) {
        setTimebasePrim(tb);
    }

    @Override
    protected String getErrorDesc() {
        return "";
    }

    @Override
    protected int getMaxHeight() {
        return 0;
    }

    @Override
    protected int getMaxWidth() {
        return 0;
    }

    @Override
    public CamInterface getInterface() {
        return CamInterface.DUMMY;
    }

    @Override
    public Rectangle getValidROI(Rectangle clip) {
        int stepSizeX = 4;
        int stepSizeY = 2;
        int maxWidth = 640;
        int maxHeight = 480;
        if ((clip.width == maxWidth) && (clip.height == maxHeight)) {
            return clip;
        }
        for (int x = clip.width - 20; x < Math.min(clip.width + 20, maxWidth); x++) {
            for (int y = clip.height - 20; y < Math.min(clip.height + 20, maxHeight); y++) {
                if (x % stepSizeX != 0) continue;
                if (y % stepSizeY != 0) continue;
                if (x * y % 1024 != 0) continue;
                Rectangle roi = new Rectangle(clip.x, clip.y, x, y);
                // The origin is aligned by getValidROIPos, then centred on that axis if the area
                // would cross the 640 or 480 limit.
                roi.x = getValidROIPos(clip.x, stepSizeX, maxWidth);
                roi.y = getValidROIPos(clip.y, stepSizeY, maxHeight);
                if ((roi.x + x) > maxWidth) {
                    roi.x = (maxWidth - x) / 2;
                }
                if ((roi.y + y) > maxHeight) {
                    roi.y = (maxHeight - y) / 2;
                }
                return roi;
            }
        }
        // When no pair qualifies, the result uses getMaxWidth() and getMaxHeight(), both 0 here.
        return new Rectangle(0, 0, getMaxWidth(), getMaxHeight());
    }

    @Override
    public boolean supportsGuiding() {
        return true;
    }

    /**
     * Guiding pulses are only printed to standard output with their direction and duration.
     */
    public void pulseGuide(IAutoguider.Direction dir, int timeMs) {
        System.out.println("guiding: " + dir.toString() + " with " + timeMs + " ms");
    }

    @Override
    public boolean supportsTemperature() {
        return true;
    }

    @Override
    public short getScale16BitToShort() {
        return 16;
    }

    @Override
    public boolean isDummyCam() {
        return true;
    }

    @Override
    public int getUnityGain() {
        return 0;
    }

    @Override
    public CamInfo getCamInfo() {
        CamInfo info = super.getCamInfo();
        info.maxImageSize = getMaxSize();
        info.is16Bit = this.is16Bit();
        return info;
    }

    public ImageInfo createImageInfo() {
        return new ImageInfo(false, false, is16Bit(), CamHelper.getClip(this, true));
    }

    @Override
    public Debayer.BayerPattern getBayerPattern() {
        // The reported pattern is fixed at RG, while applySoftwareGreen reads the pattern from the
        // system settings.
        return Debayer.BayerPattern.RG;
    }



}
