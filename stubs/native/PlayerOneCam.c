/*
 * Device stand-in for the PlayerOne camera library (PlayerOneCam_x64.so, loaded from the working
 * directory by SystemInfo.loadLib("PlayerOneCam") in de.lanlenix.firecam.PlayerOneCam). No camera
 * is attached: this simulates one cooled colour camera (see simcam.h).
 *
 * Control ids as in PlayerOneCam; exposure in microseconds; 16 bit samples left aligned
 * (0..65535), low byte first; temperature and target temperature in degrees Celsius, cooler power
 * in percent; Bayer codes 0 RG, 1 BG, 2 GR, 3 GB; binning 1 to 4, sizes and clip in binned pixels.
 */
#include "simcam.h"

#define JNI(m) Java_de_lanlenix_firecam_PlayerOneCam_##m

enum {
	GAIN = 0, SHUTTER = 1, W_RED = 2, W_GREEN = 3, W_BLUE = 4, BRIGHTNESS = 5, HARDWAREBIN = 6,
	COOLERPOWERPERC = 7, TARGETTEMP = 8, COOLER_ON = 9, ANTI_DEW = 10, USB_TRAFFIC = 11
};

static SimCam cam = {
	.model = "PlayerOne Neptune-C Pro Sim", .vendor = "Player One Astronomy (stand-in)", .serial = "SIM-PO-0001",
	.firmware = "1.0",
	.sensorW = 1944, .sensorH = 1096, .bayer = SIM_RGGB, .pixelSize = 2.9f, .adcBits = 12,
	.leftAligned = 1, .maxBin = 4, .binKeepsSize = 0,
	.gainId = GAIN, .exposureId = SHUTTER,
	.tempId = -1, .targetTempId = TARGETTEMP, .coolerOnId = COOLER_ON, .coolerPowerId = COOLERPOWERPERC,
	.ctl = {
		[GAIN] = { 1, 0, 600, 100 },
		[SHUTTER] = { 1, 32, 2000000000, 10000 },
		[W_RED] = { 1, -100, 100, 0 },
		[W_GREEN] = { 1, -100, 100, 0 },
		[W_BLUE] = { 1, -100, 100, 0 },
		[BRIGHTNESS] = { 1, 0, 100, 10 },
		[HARDWAREBIN] = { 1, 0, 1, 0 },
		[COOLERPOWERPERC] = { 1, 0, 100, 0 },
		[TARGETTEMP] = { 1, -40, 30, -10 },
		[COOLER_ON] = { 1, 0, 1, 0 },
		[ANTI_DEW] = { 1, 0, 1, 0 },
		[USB_TRAFFIC] = { 1, 0, 100, 50 },
	},
};

#include "simcam_jni.inc"

JNIEXPORT jint JNICALL JNI(libSetValue)(JNIEnv *env, jobject obj, jint id, jint value, jboolean isAuto)
{
	return sim_set_value(&cam, id, value, isAuto);
}

JNIEXPORT jint JNICALL JNI(libSetBinning)(JNIEnv *env, jobject obj, jint bin)
{
	return sim_set_bin(&cam, bin);
}

JNIEXPORT jint JNICALL JNI(libGetMaxBinning)(JNIEnv *env, jobject obj)
{
	return cam.maxBin;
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

JNIEXPORT void JNICALL JNI(libCloseCam)(JNIEnv *env, jobject obj)
{
	sim_close(&cam);
}

JNIEXPORT jfloat JNICALL JNI(libGetElectronsPerADU)(JNIEnv *env, jobject obj)
{
	return 3.2f;
}

/* PlayerOne codes are in the order of the SIM_ layouts */
JNIEXPORT jint JNICALL JNI(libBayerPattern)(JNIEnv *env, jobject obj)
{
	return cam.bayer;
}

JNIEXPORT jint JNICALL JNI(libGetBitDepth)(JNIEnv *env, jobject obj)
{
	return cam.adcBits;
}
