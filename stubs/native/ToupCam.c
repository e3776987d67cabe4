/*
 * Device stand-in for the Touptek / Omegon camera library (ToupCam_x64.so, loaded from the
 * working directory by SystemInfo.loadLib("ToupCam") in de.lanlenix.firecam.ToupCam). No camera
 * is attached: this simulates one cooled mono camera (see simcam.h).
 *
 * Control ids as in AbstractTouptekCam; exposure in microseconds; BITDEPTH reads 12, so 16 bit
 * samples are right aligned (0..4095), low byte first; temperature and target temperature in
 * degrees Celsius; Bayer codes 0 GB, 1 RG, 2 BG, 3 GR. With binning on, the sizes and the clip
 * stay in sensor pixels and the frame is half as wide and high (the Java side halves the size).
 */
#include "simcam.h"

#define JNI(m) Java_de_lanlenix_firecam_ToupCam_##m

enum {
	GAIN = 0x00, SHUTTER = 0x01, GAMMA = 0x02, W_RED = 0x03, W_BLUE = 0x04, BRIGHTNESS = 0x05,
	SPEED = 0x06, HARDWAREBIN = 0x08, HIGHSPEED = 0x09, TARGETTEMP = 0x0b, COOLER_ON = 0x0c,
	BITDEPTH = 0x0d
};

static SimCam cam = {
	.model = "ToupTek G3M462M Cooled Sim", .vendor = "ToupTek (stand-in)", .serial = "SIM-TP-0001", .firmware = "1.0",
	.sensorW = 1920, .sensorH = 1080, .bayer = SIM_MONO, .pixelSize = 2.9f, .adcBits = 12,
	.leftAligned = 0, .maxBin = 2, .binKeepsSize = 1,
	.gainId = GAIN, .exposureId = SHUTTER,
	.tempId = -1, .targetTempId = TARGETTEMP, .coolerOnId = COOLER_ON, .coolerPowerId = -1,
	.ctl = {
		[GAIN] = { 1, 100, 5000, 100 },
		[SHUTTER] = { 1, 64, 600000000, 10000 },
		[GAMMA] = { 1, 20, 180, 100 },
		[BRIGHTNESS] = { 1, -64, 64, 0 },
		[SPEED] = { 1, 0, 2, 0 },
		[HIGHSPEED] = { 1, 0, 1, 0 },
		[TARGETTEMP] = { 1, -30, 30, 0 },
		[COOLER_ON] = { 1, 0, 1, 0 },
		[BITDEPTH] = { 1, 8, 12, 12 },
	},
};

#include "simcam_jni.inc"

JNIEXPORT jint JNICALL JNI(libSetValue)(JNIEnv *env, jobject obj, jint id, jint value, jboolean isAuto)
{
	return sim_set_value(&cam, id, value, isAuto);
}

JNIEXPORT jint JNICALL JNI(libEnableBinning)(JNIEnv *env, jobject obj, jboolean enable)
{
	return sim_set_bin(&cam, enable ? 2 : 1);
}

JNIEXPORT jfloat JNICALL JNI(libGetTemp)(JNIEnv *env, jobject obj)
{
	return (jfloat) sim_temperature(&cam);
}

JNIEXPORT jboolean JNICALL JNI(libIsUSB3)(JNIEnv *env, jobject obj)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(libIsUSB3Camera)(JNIEnv *env, jobject obj)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(libIsFrameReady)(JNIEnv *env, jobject obj)
{
	return cam.started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI(libCloseCam)(JNIEnv *env, jobject obj)
{
	sim_close(&cam);
}

JNIEXPORT jint JNICALL JNI(libBayerPattern)(JNIEnv *env, jobject obj)
{
	static const int codes[] = { 1, 2, 3, 0 };	/* RGGB, BGGR, GRBG, GBRG */
	return cam.bayer == SIM_MONO ? -1 : codes[cam.bayer];
}
