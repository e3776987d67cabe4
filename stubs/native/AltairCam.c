/*
 * Device stand-in for the Altair camera library (libaltaircamsdk.so, loaded through
 * java.library.path by System.loadLibrary("altaircamsdk") in de.lanlenix.firecam.AltairCam; the
 * second library that class names is only loaded on Windows). No camera is attached: this
 * simulates one colour camera (see simcam.h).
 *
 * Control ids as in AltairCam; exposure in microseconds; 16 bit samples right aligned, 12 bit
 * (0..4095), low byte first; temperature and target temperature in degrees Celsius; Bayer codes
 * 0 GB, 1 RG, 2 BG, 3 GR; binning on/off halves the sizes and the clip.
 */
#include "simcam.h"

#define JNI(m) Java_de_lanlenix_firecam_AltairCam_##m

enum {
	GAIN = 0, SHUTTER = 1, GAMMA = 2, W_RED = 3, W_BLUE = 4, BRIGHTNESS = 5, SPEED = 6,
	HARDWAREBIN = 8, HIGHSPEED = 9, TARGETTEMP = 11, COOLER_ON = 12
};

static SimCam cam = {
	.model = "Altair GPCAM3 224C Sim", .vendor = "Altair (stand-in)", .serial = "SIM-ALT-0001", .firmware = "1.0",
	.sensorW = 1304, .sensorH = 976, .bayer = SIM_RGGB, .pixelSize = 3.75f, .adcBits = 12,
	.leftAligned = 0, .maxBin = 2, .binKeepsSize = 0,
	.gainId = GAIN, .exposureId = SHUTTER,
	.tempId = -1, .targetTempId = -1, .coolerOnId = -1, .coolerPowerId = -1,
	.ctl = {
		[GAIN] = { 1, 100, 5000, 100 },
		[SHUTTER] = { 1, 64, 600000000, 10000 },
		[GAMMA] = { 1, 20, 180, 100 },
		[W_RED] = { 1, -100, 100, 0 },
		[W_BLUE] = { 1, -100, 100, 0 },
		[BRIGHTNESS] = { 1, -64, 64, 0 },
		[SPEED] = { 1, 0, 2, 0 },
		[HIGHSPEED] = { 1, 0, 1, 0 },
	},
};

#include "simcam_jni.inc"

JNIEXPORT jint JNICALL JNI(libSetValue)(JNIEnv *env, jobject obj, jint id, jint value, jboolean automatic)
{
	return sim_set_value(&cam, id, value, automatic);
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
