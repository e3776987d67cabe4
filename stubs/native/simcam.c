/*
 * Device stand-in: the simulated camera shared by the stand-ins for the vendor camera libraries
 * (see simcam.h). Compiled into each of the libraries built from this folder.
 */
#include "simcam.h"

#include <math.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define AMBIENT 20.0		/* degrees Celsius */
#define MAX_WAIT_US 1000000	/* a long exposure waits at most this long per frame */
#define MIN_WAIT_US 5000	/* at most 200 frames per second */

static double now(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

void sim_error(SimCam *c, const char *msg)
{
	snprintf(c->error, sizeof(c->error), "%s", msg);
}

const char *sim_error_desc(SimCam *c)
{
	return c->error[0] ? c->error : "no error";
}

int sim_open(SimCam *c, int index)
{
	if (index != 0) {
		sim_error(c, "no camera with this index");
		return -1;
	}
	c->open = 1;
	c->started = 0;
	c->bin = 1;
	c->x = c->y = 0;
	c->w = c->sensorW;
	c->h = c->sensorH;
	c->openTime = c->tempTime = now();
	c->temp = AMBIENT;
	c->seed = 2463534242u;
	c->error[0] = 0;
	return 0;
}

void sim_close(SimCam *c)
{
	c->started = 0;
	c->open = 0;
}

int sim_start(SimCam *c)
{
	if (!c->open) {
		sim_error(c, "camera not open");
		return -1;
	}
	c->started = 1;
	return 0;
}

void sim_stop(SimCam *c)
{
	c->started = 0;
}

int sim_max_width(SimCam *c)
{
	return c->binKeepsSize ? c->sensorW : c->sensorW / c->bin;
}

int sim_max_height(SimCam *c)
{
	return c->binKeepsSize ? c->sensorH : c->sensorH / c->bin;
}

int sim_set_clip(SimCam *c, int x, int y, int w, int h)
{
	if (x < 0 || y < 0 || w < 1 || h < 1 || x + w > sim_max_width(c) || y + h > sim_max_height(c)) {
		char msg[200];
		snprintf(msg, sizeof(msg), "clip %d,%d %dx%d outside the sensor (%dx%d)", x, y, w, h,
				sim_max_width(c), sim_max_height(c));
		sim_error(c, msg);
		return -1;
	}
	c->x = x;
	c->y = y;
	c->w = w;
	c->h = h;
	return 0;
}

/* A new binning scales the clip with it, so it covers the same part of the sensor */
int sim_set_bin(SimCam *c, int bin)
{
	if (bin < 1 || bin > c->maxBin) {
		sim_error(c, "binning not supported");
		return -1;
	}
	if (!c->binKeepsSize) {
		c->x = c->x * c->bin / bin;
		c->y = c->y * c->bin / bin;
		c->w = c->w * c->bin / bin;
		c->h = c->h * c->bin / bin;
	}
	c->bin = bin;
	return 0;
}

static SimControl *control(SimCam *c, int id)
{
	if (id < 0 || id >= SIM_MAX_CONTROLS || !c->ctl[id].available) {
		sim_error(c, "control not available");
		return NULL;
	}
	return &c->ctl[id];
}

int sim_available(SimCam *c, int id)
{
	return id >= 0 && id < SIM_MAX_CONTROLS && c->ctl[id].available;
}

int sim_min(SimCam *c, int id)
{
	SimControl *k = control(c, id);
	return k ? k->min : 0;
}

int sim_max(SimCam *c, int id)
{
	SimControl *k = control(c, id);
	return k ? k->max : 0;
}

/* Sensor temperature: settles towards the cooler's target when the cooler is on, else a little
 * above ambient, with a time constant of 20 s */
double sim_temperature(SimCam *c)
{
	double t = now();
	double goal = AMBIENT + 3.0;
	if (c->coolerOnId >= 0 && c->ctl[c->coolerOnId].value && c->targetTempId >= 0) {
		goal = c->ctl[c->targetTempId].value;
		if (goal < AMBIENT - 35.0) {
			goal = AMBIENT - 35.0;
		}
	}
	c->temp += (goal - c->temp) * (1.0 - exp(-(t - c->tempTime) / 20.0));
	c->tempTime = t;
	return c->temp;
}

int sim_get_value(SimCam *c, int id)
{
	SimControl *k = control(c, id);
	if (!k) {
		return 0;
	}
	if (id == c->tempId) {
		return (int) lround(sim_temperature(c));
	}
	if (id == c->coolerPowerId) {
		double p = 0;
		if (c->coolerOnId >= 0 && c->ctl[c->coolerOnId].value) {
			p = (AMBIENT + 3.0 - sim_temperature(c)) * 100.0 / 38.0;
		}
		return p < 0 ? 0 : p > 100 ? 100 : (int) p;
	}
	return k->value;
}

int sim_set_value(SimCam *c, int id, int value, int isAuto)
{
	SimControl *k = control(c, id);
	if (!k) {
		return -1;
	}
	k->value = value < k->min ? k->min : value > k->max ? k->max : value;
	k->isAuto = isAuto;
	return 0;
}

static unsigned int next_random(SimCam *c)
{
	unsigned int s = c->seed;
	s ^= s << 13;
	s ^= s >> 17;
	s ^= s << 5;
	return c->seed = s;
}

/* Relative colour of the disc seen through the Bayer filter at frame pixel (px, py) */
static double filter_factor(SimCam *c, int px, int py)
{
	static const double rgb[3] = { 1.0, 0.8, 0.55 };
	int rx, ry;
	if (c->bayer == SIM_MONO) {
		return 1.0;
	}
	rx = (c->bayer == SIM_GRBG || c->bayer == SIM_BGGR) ? 1 : 0;
	ry = (c->bayer == SIM_GBRG || c->bayer == SIM_BGGR) ? 1 : 0;
	px &= 1;
	py &= 1;
	if (px == rx && py == ry) {
		return rgb[0];
	}
	if (px != rx && py != ry) {
		return rgb[2];
	}
	return rgb[1];
}

static double sq(double v)
{
	return v * v;
}

static void render(SimCam *c, unsigned char *dst, int fw, int fh, int is16)
{
	double t = now() - c->openTime;
	int scale = c->binKeepsSize ? 1 : c->bin;	/* sensor pixels per clip unit */
	double size = c->sensorW < c->sensorH ? c->sensorW : c->sensorH;
	double r = size / 6.0, a = size / 10.0;
	double cx = c->sensorW / 2.0 + a * cos(2 * M_PI * t / 120.0);
	double cy = c->sensorH / 2.0 + a * sin(2 * M_PI * t / 170.0);
	SimControl *gain = &c->ctl[c->gainId];
	double g = gain->max > gain->min ? (double) (gain->value - gain->min) / (gain->max - gain->min) : 0;
	double gainFactor = pow(10.0, 1.5 * g);	/* up to 30 dB */
	double level = 0.6 * gainFactor * c->ctl[c->exposureId].value / 10000.0;
	double noise = 0.008 * gainFactor;
	int maxCode = is16 ? (1 << c->adcBits) - 1 : 255;
	int shift = is16 && c->leftAligned ? 16 - c->adcBits : 0;
	int fx, fy;

	for (fy = 0; fy < fh; fy++) {
		double dy = (c->y * scale + (fy + 0.5) * c->bin - cy) / r;
		double band = 1.0 - 0.3 * exp(-sq((dy - 0.3) / 0.1)) - 0.2 * exp(-sq((dy + 0.25) / 0.07));
		for (fx = 0; fx < fw; fx++) {
			double dx = (c->x * scale + (fx + 0.5) * c->bin - cx) / r;
			double d2 = dx * dx + dy * dy;
			double v = 0.01;
			int code;
			if (d2 < 1.0) {
				v += (0.3 + 0.7 * sqrt(sqrt(1.0 - d2))) * band * level * filter_factor(c, c->x + fx, c->y + fy);
			}
			v += noise * ((next_random(c) & 0xffff) / 65535.0 - 0.5);
			v = v < 0 ? 0 : v > 1 ? 1 : v;
			code = ((int) (v * maxCode + 0.5)) << shift;
			if (is16) {
				dst[2 * (fy * fw + fx)] = code & 0xff;
				dst[2 * (fy * fw + fx) + 1] = (code >> 8) & 0xff;
			} else {
				dst[fy * fw + fx] = code;
			}
		}
	}
}

/* Waits for the exposure (at most MAX_WAIT_US) and writes one frame of the clip into buf: one byte
 * per pixel, or two, low byte first, when is16 is set. */
int sim_acquire(JNIEnv *env, SimCam *c, jbyteArray buf, jboolean is16)
{
	int fw = c->binKeepsSize ? c->w / c->bin : c->w;
	int fh = c->binKeepsSize ? c->h / c->bin : c->h;
	long need = (long) fw * fh * (is16 ? 2 : 1);
	long wait;
	double end;
	unsigned char *p;

	if (!c->started) {
		sim_error(c, "acquisition not started");
		return -1;
	}
	if (buf == NULL || (*env)->GetArrayLength(env, buf) < need) {
		sim_error(c, "image buffer too small");
		return -2;
	}
	wait = c->ctl[c->exposureId].value;
	wait = wait < MIN_WAIT_US ? MIN_WAIT_US : wait > MAX_WAIT_US ? MAX_WAIT_US : wait;
	end = now() + wait / 1e6;
	while ((wait = (long) ((end - now()) * 1e6)) > 0) {
		if (!c->started) {
			sim_error(c, "acquisition stopped");
			return -3;
		}
		usleep(wait < 50000 ? wait : 50000);
	}
	p = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
	if (p == NULL) {
		sim_error(c, "image buffer not accessible");
		return -4;
	}
	render(c, p, fw, fh, is16);
	(*env)->ReleasePrimitiveArrayCritical(env, buf, p, 0);
	return 0;
}

void sim_pulse_guide(SimCam *c, int direction, int ms)
{
	(void) c;
	(void) direction;
	if (ms > 0) {
		usleep(ms * 1000L);
	}
}
