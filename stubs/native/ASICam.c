/*
 * Device stand-in for the ZWO camera library (ASICam_x64.so, loaded from the working directory by
 * SystemInfo.loadLib("ASICam") in de.lanlenix.firecam.ASICam). No camera is attached: this
 * simulates one colour camera (see simcam.h).
 *
 * Control ids as in ASICam; exposure in microseconds; 16 bit samples left aligned (0..65535),
 * low byte first; temperature in tenths of a degree Celsius; Bayer codes 0 RG, 1 BG, 2 GR, 3 GB;
 * binning 1 to 4, sizes and clip in binned pixels.
 */
#include "simcam.h"

#define JNI(m) Java_de_lanlenix_firecam_ASICam_##m

enum {
	GAIN = 0, SHUTTER = 1, W_RED = 3, W_BLUE = 4, BRIGHTNESS = 5, USB_TRAFFIC = 6, OVERCLOCK = 7,
	HARDWAREBIN = 8, HIGHSPEED = 9, COOLERPOWERPERC = 10, TARGETTEMP = 11, COOLER_ON = 12,
	FIX_PATTERN = 13, ANTI_DEW = 14, FAN_ON = 15
};

static SimCam cam = {
	.model = "ZWO ASI462MC Sim", .vendor = "ZWO (stand-in)", .serial = "SIM-ASI-0001", .firmware = "1.0",
	.sensorW = 1936, .sensorH = 1096, .bayer = SIM_RGGB, .pixelSize = 2.9f, .adcBits = 12,
	.leftAligned = 1, .maxBin = 4, .binKeepsSize = 0,
	.gainId = GAIN, .exposureId = SHUTTER,
	.tempId = -1, .targetTempId = -1, .coolerOnId = -1, .coolerPowerId = -1,
	.ctl = {
		[GAIN] = { 1, 0, 600, 200 },
		[SHUTTER] = { 1, 32, 2000000000, 10000 },
		[W_RED] = { 1, 1, 99, 69 },
		[W_BLUE] = { 1, 1, 99, 86 },
		[BRIGHTNESS] = { 1, 0, 100, 8 },
		[USB_TRAFFIC] = { 1, 40, 100, 80 },
		[HARDWAREBIN] = { 1, 0, 1, 0 },
		[HIGHSPEED] = { 1, 0, 1, 0 },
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
	return (jfloat) (sim_temperature(&cam) * 10.0);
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
	return 3.6f;
}

/* ZWO codes are in the order of the SIM_ layouts */
JNIEXPORT jint JNICALL JNI(libBayerPattern)(JNIEnv *env, jobject obj)
{
	return cam.bayer;
}

JNIEXPORT jint JNICALL JNI(libGetBitDepth)(JNIEnv *env, jobject obj)
{
	return cam.adcBits;
}
