/*
 * Device stand-in: shared part of the stand-ins for the vendor camera libraries in this folder
 * (ZWO, QHY, Altair, Touptek, PlayerOne, Svbony). No camera is attached here; each library built
 * from this folder simulates one camera with the JNI functions its Java class declares.
 *
 * A SimCam is one simulated camera: a fixed description (model, sensor, Bayer layout, bit depth,
 * controls with their ranges) and its state (open, acquiring, binning, clip, temperature).
 * Controls are kept in a table indexed by the vendor's control id; values are clamped to min..max.
 * Frames show a lit disc with limb darkening and two bands that circles slowly about the sensor
 * centre; it gets brighter with gain and exposure (exposure in microseconds). Each frame waits for
 * the exposure time, at least 5 ms and at most one second (a longer exposure only brightens).
 */
#ifndef SIMCAM_H
#define SIMCAM_H

#include <jni.h>

#define SIM_MAX_CONTROLS 20

/* Bayer layouts by the colours of the top-left 2x2 cell; SIM_MONO for a mono sensor */
enum { SIM_MONO = -1, SIM_RGGB, SIM_BGGR, SIM_GRBG, SIM_GBRG };

typedef struct {
	int available;
	int min, max, value;
	int isAuto;
	int enabled;
} SimControl;

typedef struct {
	/* description */
	const char *model, *vendor, *serial, *firmware;
	int sensorW, sensorH;
	int bayer;
	float pixelSize;		/* micrometres */
	int adcBits;			/* significant bits of a 16 bit sample */
	int leftAligned;		/* 16 bit samples fill the top bits (0..65535), else 0..2^adcBits-1 */
	int maxBin;
	int binKeepsSize;		/* clip and max size stay in sensor pixels when binned, the frame shrinks */
	int gainId, exposureId;	/* control ids the frames depend on */
	int tempId, targetTempId, coolerOnId, coolerPowerId;	/* -1 where the camera has none */
	SimControl ctl[SIM_MAX_CONTROLS];

	/* state */
	int open;
	volatile int started;
	int bin;
	int x, y, w, h;
	double temp, tempTime, openTime;
	unsigned int seed;
	char error[200];
} SimCam;

int sim_open(SimCam *c, int index);
void sim_close(SimCam *c);
int sim_start(SimCam *c);
void sim_stop(SimCam *c);
int sim_max_width(SimCam *c);
int sim_max_height(SimCam *c);
int sim_set_clip(SimCam *c, int x, int y, int w, int h);
int sim_set_bin(SimCam *c, int bin);
int sim_available(SimCam *c, int id);
int sim_min(SimCam *c, int id);
int sim_max(SimCam *c, int id);
int sim_get_value(SimCam *c, int id);
int sim_set_value(SimCam *c, int id, int value, int isAuto);
double sim_temperature(SimCam *c);
int sim_acquire(JNIEnv *env, SimCam *c, jbyteArray buf, jboolean is16);
void sim_pulse_guide(SimCam *c, int direction, int ms);
void sim_error(SimCam *c, const char *msg);
const char *sim_error_desc(SimCam *c);

#endif
