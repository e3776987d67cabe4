/*
 * Connects the abstract camera hooks of AbstractTouptekCam to the native library loaded under the
 * name "ToupCam". Every privLib* override is a one-line forwarder to a private native lib* method
 * of matching name, passing arguments and results through without conversion or checks. The
 * library is loaded in a static block, which class initialization runs before any instance can
 * call a native. Apart from the library name and the TOUPTEK interface tag, the members mirror
 * OgmaCam one for one.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.util.SystemInfo;

public class ToupCam extends AbstractTouptekCam  implements IFireCam {


    /**
     * Returns TOUPTEK, the only value that distinguishes this class's identity from OgmaCam
     * through the IFireCam interface.
     */
    @Override
    public CamInterface getInterface() {
        return CamInterface.TOUPTEK;
    }

    static {
        libraryLoaded = SystemInfo.loadLib("ToupCam");
    }


    /**
     * Kept private and declared in this class because JNI derives each native symbol from the
     * declaring class's full name plus the method name, so these resolve to exports of the ToupCam
     * library.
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
     * Frame data is written into the two arrays the caller passes in, and an int status is
     * returned; no buffer sizing happens on the Java side.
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
     * The value named bRAW here is passed in the position the native declares as rgb; the native
     * sees only the position.
     */
    @Override
    protected int privLibAcquireSingleFrame(int[] pixels, byte[] grayPixels, boolean isAuto, boolean bRAW) {
        return libAcquireSingleFrame(pixels, grayPixels,  isAuto,  bRAW);
    }

    /**
     * Passed straight through in left, top, width, height order without comparing against the
     * maximum width or height.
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
     * The int type picks the control; the same code is used with privLibGetValue, privLibGetMin,
     * privLibGetMax and privLibIsAvailable, so availability and range can be queried first.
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
     * No fields exist in this class, so closing leaves nothing on the Java side here to clear.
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
     * Has no return value, so a caller cannot learn from this method whether the guide pulse
     * succeeded.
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
