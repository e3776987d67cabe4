/*
 * Device stand-in for the QHY camera library (QHYCCDCam_x64.so, loaded from the working directory
 * by SystemInfo.loadLib("QHYCCDCam") in de.lanlenix.firecam.QHYCCDCam). No camera is attached:
 * this simulates one mono camera with a five-position filter wheel (see simcam.h).
 *
 * Control ids as in QHYCCDCam; exposure in microseconds; 16 bit samples left aligned
 * (0..65535), low byte first; the TEMPERATURE control reads whole degrees Celsius; Bayer codes
 * 1 GB, 2 GR, 3 BG, 4 RG (0 for mono); binning on/off halves the sizes and the clip.
 */
#include "simcam.h"

#define JNI(m) Java_de_lanlenix_firecam_QHYCCDCam_##m

enum {
	GAIN = 0, SHUTTER = 1, GAMMA = 2, BRIGHTNESS = 3, CONTRAST = 4, TARGETTEMP = 5, W_RED = 6,
	W_GREEN = 7, W_BLUE = 8, HIGH_SPEED = 9, LOW_NOISE = 10, TEMPERATURE = 11, USB_TRAFFIC = 12,
	CAM_16BIT = 13, CAM_BIN4 = 14, OFFSET = 15, DDR = 16
};

#define FW_POSITIONS 5

static SimCam cam = {
	.model = "QHY5III178M-SIM0001", .vendor = "QHYCCD (stand-in)", .serial = "SIM0001", .firmware = "1.0",
	.sensorW = 3072, .sensorH = 2048, .bayer = SIM_MONO, .pixelSize = 2.4f, .adcBits = 14,
	.leftAligned = 1, .maxBin = 2, .binKeepsSize = 0,
	.gainId = GAIN, .exposureId = SHUTTER,
	.tempId = TEMPERATURE, .targetTempId = -1, .coolerOnId = -1, .coolerPowerId = -1,
	.ctl = {
		/* available, min, max, value, isAuto, enabled */
		[GAIN] = { 1, 0, 100, 10, 0, 1 },
		[SHUTTER] = { 1, 10, 1800000000, 10000, 0, 1 },
		[GAMMA] = { 1, 1, 200, 100, 0, 1 },
		[BRIGHTNESS] = { 1, 0, 100, 0, 0, 1 },
		[CONTRAST] = { 1, 0, 200, 100, 0, 1 },
		[HIGH_SPEED] = { 1, 0, 1, 0, 0, 0 },
		[TEMPERATURE] = { 1, -50, 50, 0, 0, 1 },
		[USB_TRAFFIC] = { 1, 0, 255, 30, 0, 1 },
		[CAM_16BIT] = { 1, 0, 1, 1, 0, 1 },
		[OFFSET] = { 1, 0, 255, 30, 0, 1 },
		[DDR] = { 1, 0, 1, 1, 0, 1 },
	},
};

static int fwPos = 0;

#include "simcam_jni.inc"

JNIEXPORT jint JNICALL JNI(libSetValue)(JNIEnv *env, jobject obj, jint id, jint value)
{
	return sim_set_value(&cam, id, value, sim_available(&cam, id) && cam.ctl[id].isAuto);
}

JNIEXPORT jint JNICALL JNI(libEnableBinning)(JNIEnv *env, jobject obj, jboolean enable)
{
	return sim_set_bin(&cam, enable ? 2 : 1);
}

JNIEXPORT jint JNICALL JNI(libCloseCam)(JNIEnv *env, jobject obj)
{
	sim_close(&cam);
	return 0;
}

JNIEXPORT jint JNICALL JNI(libOffsetHStep)(JNIEnv *env, jobject obj)
{
	return 2;
}

JNIEXPORT jint JNICALL JNI(libOffsetVStep)(JNIEnv *env, jobject obj)
{
	return 2;
}

JNIEXPORT jint JNICALL JNI(libImageHStep)(JNIEnv *env, jobject obj)
{
	return 4;
}

JNIEXPORT jint JNICALL JNI(libImageVStep)(JNIEnv *env, jobject obj)
{
	return 2;
}

JNIEXPORT jboolean JNICALL JNI(libIsAutoSupported)(JNIEnv *env, jobject obj, jint id)
{
	return id == GAIN || id == SHUTTER ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(libIsOnOffSupported)(JNIEnv *env, jobject obj, jint id)
{
	return sim_available(&cam, id) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(libIsAutoEnabled)(JNIEnv *env, jobject obj, jint id)
{
	return sim_available(&cam, id) && cam.ctl[id].isAuto ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(libIsEnabled)(JNIEnv *env, jobject obj, jint id)
{
	return sim_available(&cam, id) && cam.ctl[id].enabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(libSetAuto)(JNIEnv *env, jobject obj, jint id, jboolean enable)
{
	if (!sim_available(&cam, id)) {
		sim_error(&cam, "control not available");
		return JNI_FALSE;
	}
	cam.ctl[id].isAuto = enable;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(libSetEnabled)(JNIEnv *env, jobject obj, jint id, jboolean enable)
{
	if (!sim_available(&cam, id)) {
		sim_error(&cam, "control not available");
		return JNI_FALSE;
	}
	cam.ctl[id].enabled = enable;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL JNI(libBayerPattern)(JNIEnv *env, jobject obj)
{
	static const int codes[] = { 4, 3, 2, 1 };	/* RGGB, BGGR, GRBG, GBRG */
	return cam.bayer == SIM_MONO ? 0 : codes[cam.bayer];
}

JNIEXPORT jint JNICALL JNI(libGetPacketSize)(JNIEnv *env, jobject obj)
{
	return 0;
}

JNIEXPORT jboolean JNICALL JNI(libSupportsGuiding)(JNIEnv *env, jobject obj)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(libSupportsFW)(JNIEnv *env, jobject obj)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI(libMoveFW)(JNIEnv *env, jobject obj, jint pos)
{
	if (pos >= 0 && pos < FW_POSITIONS) {
		fwPos = pos;
	}
}

JNIEXPORT jint JNICALL JNI(libGetFWPos)(JNIEnv *env, jobject obj)
{
	return fwPos;
}
