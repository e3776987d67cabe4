/*
 * Device stand-in for the Svbony camera library (SvbonyCam_x64.so, loaded from the working
 * directory by SystemInfo.loadLib("SvbonyCam") in de.lanlenix.firecam.SvbonyCam). No camera is
 * attached: this simulates one colour camera (see simcam.h).
 *
 * Control ids as in SvbonyCam; exposure in microseconds; gamma 100 is neutral; 16 bit samples
 * left aligned (0..65535), low byte first; temperature in degrees Celsius; Bayer codes 0 RG,
 * 1 BG, 2 GR, 3 GB; binning 1 or 2, sizes and clip in binned pixels.
 */
#include "simcam.h"

#define JNI(m) Java_de_lanlenix_firecam_SvbonyCam_##m

enum {
	GAIN = 0, SHUTTER = 1, GAMMA = 2, W_RED = 3, W_BLUE = 4, W_GREEN = 5, SPEED = 6
};

static SimCam cam = {
	.model = "SVBONY SV305 Sim", .vendor = "SVBONY (stand-in)", .serial = "SIM-SV-0001", .firmware = "1.0",
	.sensorW = 1920, .sensorH = 1080, .bayer = SIM_GRBG, .pixelSize = 2.9f, .adcBits = 12,
	.leftAligned = 1, .maxBin = 2, .binKeepsSize = 0,
	.gainId = GAIN, .exposureId = SHUTTER,
	.tempId = -1, .targetTempId = -1, .coolerOnId = -1, .coolerPowerId = -1,
	.ctl = {
		[GAIN] = { 1, 0, 720, 10 },
		[SHUTTER] = { 1, 30, 2000000000, 10000 },
		[GAMMA] = { 1, 1, 1000, 100 },
		[W_RED] = { 1, 0, 400, 100 },
		[W_BLUE] = { 1, 0, 400, 100 },
		[W_GREEN] = { 1, 0, 400, 100 },
		[SPEED] = { 1, 0, 2, 0 },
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

JNIEXPORT void JNICALL JNI(libCloseCam)(JNIEnv *env, jobject obj)
{
	sim_close(&cam);
}

/* Svbony codes are in the order of the SIM_ layouts */
JNIEXPORT jint JNICALL JNI(libBayerPattern)(JNIEnv *env, jobject obj)
{
	return cam.bayer;
}
