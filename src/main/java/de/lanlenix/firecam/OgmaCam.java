/*
 * Binds the camera operations declared by AbstractTouptekCam to the native library loaded under
 * the name "OgmaCam". Each protected privLib* override passes its arguments unchanged to the
 * private native lib* method with the same suffix and returns the native result as is. Any logic
 * therefore lives in the base class or in the native code, not here. The static block must load
 * the library before any native resolves, and Java class initialization runs it before the first
 * instance exists. ToupCam has the same shape and differs only in library name and interface tag.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.util.SystemInfo;

public class OgmaCam extends AbstractTouptekCam implements IFireCam {

    /**
     * Reports OGMA so code holding an IFireCam can tell this backend from ToupCam, which shares
     * the same base class and method set.
     */
    @Override
    public CamInterface getInterface() {
        return CamInterface.OGMA;
    }

    static {
        libraryLoaded = SystemInfo.loadLib("OgmaCam");
    }



    /**
     * The natives are private and declared in this class because JNI looks each one up by a symbol
     * built from the declaring class's fully qualified name and the method name. These
     * declarations therefore bind to this library's exports and not to ToupCam's.
     */
    private native String libCamNames();
    private native int libNumberCams();
    private native int libCheckLink();
    private native int libInitCam(int camID);
    private native int libSetVideoMode(int videoMode);
    private native int libEnableBinning(boolean binning);
    private native int libStartAcquisition();
    private native void libStopAcquisition();
    /**
     * Results come back through the caller-supplied arrays and the int return; the Java side
     * neither allocates nor checks them.
     */
    private native int libAcquireSingleFrame(int[] pixels, byte[] grayPixels, boolean isAuto, boolean rgb);
    private native int libSetClip(int left, int top, int width, int height);
    private native int libGetHeight();
    private native int libGetWidth();
    private native int libGetMaxHeight();
    private native int libGetMaxWidth();
    private native float libGetTemp();
    private native int libGetValue(int type);
    private native int libGetMin(int type);
    private native int libGetMax(int type);
    private native int libSetValue(int type, int value, boolean manual);
    private native boolean libIsAvailable(int type);
    private native String libGetCameraModel();
    private native String libGetCameraVendor();
    private native String libGetCameraUniqueID();
    private native String libGetCameraFirmwareVersion();
    private native String libGetErrorDesc();
    private native boolean libIsColorCam();
    private native boolean libIsUSB3();
    private native boolean libIsUSB3Camera();
    private native boolean libIsFrameReady();
    private native void libCloseCam();
    private native float libGetPixelSize();
    private native int libGetLostFrames();
    private native void libPulseGuide(int direction, int duration);
    private native int libBayerPattern();


    @Override
    protected String privLibCamNames() {
        return libCamNames();
    }

    @Override
    protected int privLibNumberCams() {
        return libNumberCams();
    }

    @Override
    protected int privLibCheckLink() {
        return libCheckLink();
    }

    @Override
    protected int privLibInitCam(int nCamID) {
        return libInitCam(nCamID);
    }

    @Override
    protected int privLibSetVideoMode(int nMode) {
        return libSetVideoMode(nMode);
    }

    @Override
    protected int privLibEnableBinning(boolean bBinning) {
        return libEnableBinning(bBinning);
    }

    @Override
    protected int privLibStartAcquisition() {
        return libStartAcquisition();
    }

    @Override
    protected void privLibStopAcquisition() {
        libStopAcquisition();
    }

    /**
     * The fourth argument, named bRAW here, lands in the native parameter declared as rgb; only
     * its position matters to the call.
     */
    @Override
    protected int privLibAcquireSingleFrame(int[] pixels, byte[] grayPixels, boolean isAuto, boolean bRAW) {
        return libAcquireSingleFrame(pixels, grayPixels,  isAuto,  bRAW);
    }

    /**
     * Arguments keep the left, top, width, height order the native declares; nothing here checks
     * them against privLibGetMaxWidth or privLibGetMaxHeight.
     */
    @Override
    protected int privLibSetClip(int left, int top, int width, int height) {
        return libSetClip( left,  top,  width,  height);
    }

    @Override
    protected int privLibGetHeight() {
        return libGetHeight();
    }

    @Override
    protected int privLibGetWidth() {
        return libGetWidth();
    }

    @Override
    protected int privLibGetMaxHeight() {
        return libGetMaxHeight();
    }

    @Override
    protected int privLibGetMaxWidth() {
        return libGetMaxWidth();
    }

    @Override
    protected float privLibGetTemp() {
        return libGetTemp();
    }

    @Override
    protected int privLibGetValue(int type) {
        return libGetValue( type);
    }

    @Override
    protected int privLibGetMin(int type) {
        return libGetMin( type);
    }

    @Override
    protected int privLibGetMax(int type) {
        return libGetMax( type);
    }

    /**
     * The int type selects the control, and privLibGetValue, privLibGetMin, privLibGetMax and
     * privLibIsAvailable take the same code, so a caller can check availability and range before
     * setting a value.
     */
    @Override
    protected int privLibSetValue(int type, int value, boolean manual) {
        return libSetValue( type,  value,  manual);
    }

    @Override
    protected boolean privLibIsAvailable(int type) {
        return libIsAvailable( type);
    }

    @Override
    protected String privLibGetCameraModel() {
        return libGetCameraModel();
    }

    @Override
    protected String privLibGetCameraVendor() {
        return libGetCameraVendor();
    }

    @Override
    protected String privLibGetCameraUniqueID() {
        return libGetCameraUniqueID();
    }

    @Override
    protected String privLibGetCameraFirmwareVersion() {
        return libGetCameraFirmwareVersion();
    }

    @Override
    protected String privLibGetErrorDesc() {
        return libGetErrorDesc();
    }

    @Override
    protected boolean privLibIsColorCam() {
        return libIsColorCam();
    }

    @Override
    protected boolean privLibIsUSB3() {
        return libIsUSB3();
    }

    @Override
    protected boolean privLibIsUSB3Camera() {
        return libIsUSB3Camera();
    }

    @Override
    protected boolean privLibIsFrameReady() {
        return libIsFrameReady();
    }

    /**
     * This class declares no fields, so closing leaves no Java-side handle here to reset; any
     * remaining state belongs to the base class.
     */
    @Override
    protected void privLibCloseCam() {
        libCloseCam();
    }

    @Override
    protected float privLibGetPixelSize() {
        return libGetPixelSize();
    }

    @Override
    protected int privLibGetLostFrames() {
        return libGetLostFrames();
    }

    /**
     * Returns nothing, so a failed pulse cannot be detected through this method; direction and
     * duration pass through unchanged.
     */
    @Override
    protected void privLibPulseGuide(int direction, int duration) {
        libPulseGuide(direction, duration);
    }

    @Override
    protected int privLibBayerPattern() {
        return libBayerPattern();
    }
}
