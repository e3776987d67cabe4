/*
 * Native side of de.lanlenix.firecapture.util.Ephemerides (Ephemerides_x64.so, loaded from the
 * working directory by SystemInfo.loadLib).
 *
 * libGetEphemerides fills ephems[0..4] with the apparent equatorial diameter (arc seconds), the
 * visual magnitude and the central meridian longitudes CM I, CM II, CM III of a planet at the given
 * date. The time is taken as dynamical time (the caller adds about a minute to UT for that).
 * Planet index as in Ephemerides.PlanetType.getIndex(): 1 Mercury, 2 Venus, 4 Mars, 5 Jupiter,
 * 6 Saturn, 7 Uranus, 8 Neptune, 9 Pluto; other indices give zeros.
 *
 * Low-precision formulae:
 * - heliocentric positions from the mean Keplerian elements of E. M. Standish (JPL, "Approximate
 *   Positions of the Planets", table for 1800-2050, J2000 ecliptic), Earth from the Earth-Moon
 *   barycentre;
 * - light time iterated (tau = 0.0057755183 * distance days), phase angle from the triangle
 *   Sun-planet-Earth;
 * - magnitudes of the Astronomical Almanac as given by Meeus, Astronomical Algorithms, ch. 41;
 * - semidiameters at unit distance from Meeus ch. 55;
 * - central meridians from rotation elements (pole alpha0/delta0 in the J2000 equator, prime
 *   meridian W = W0 + rate * d, d in days from J2000 less the light time): the sub-Earth point's
 *   west longitude is W minus the angle from the node of the planet's equator to the direction of
 *   the Earth. Mars (IAU 2000), Jupiter Systems I, II, III and Saturn Systems I and III.
 *   CM values are geometric (no phase correction).
 */
#include <jni.h>
#include <math.h>

#define DEG (M_PI / 180.0)
#define J2000 2451545.0
#define EARTH 3

/* a, e, I, L, long. perihelion, long. ascending node (AU, degrees) and their rates per century */
static const double ELEMENTS[10][12] = {
	{0},
	{0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593,
		0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081},
	{0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255,
		0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418},
	{1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
		0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0},
	{1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
		0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343},
	{5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
		-0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106},
	{9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
		-0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794},
	{19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503,
		-0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589},
	{30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574,
		0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664},
	{39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684,
		-0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482},
};

/* equatorial semidiameter at 1 AU in arc seconds (Venus: cloud tops, Saturn: globe) */
static const double SEMIDIAMETER[10] = {0, 3.36, 8.41, 0, 4.68, 98.44, 82.73, 35.02, 33.50, 2.07};

static double norm360(double a)
{
	a = fmod(a, 360.0);
	return a < 0 ? a + 360.0 : a;
}

/* Julian day of a Gregorian calendar date with decimal hours (Meeus ch. 7) */
static double julianDay(int year, int month, int day, double hour)
{
	int a, b;
	if (month <= 2) {
		year--;
		month += 12;
	}
	a = year / 100;
	b = 2 - a + a / 4;
	return floor(365.25 * (year + 4716)) + floor(30.6001 * (month + 1)) + day + b - 1524.5 + hour / 24.0;
}

/* heliocentric position of planet p in AU, J2000 equatorial axes */
static void heliocentric(int p, double jde, double *v)
{
	const double *el = ELEMENTS[p];
	const double t = (jde - J2000) / 36525.0;
	const double a = el[0] + el[6] * t;
	const double e = el[1] + el[7] * t;
	const double incl = (el[2] + el[8] * t) * DEG;
	const double meanLong = el[3] + el[9] * t;
	const double peri = el[4] + el[10] * t;
	const double node = (el[5] + el[11] * t) * DEG;
	const double omega = peri * DEG - node;
	const double m = norm360(meanLong - peri) * DEG;
	const double eps = 23.43928 * DEG;
	double ea = m + e * sin(m);
	double xo, yo, x, y, z;
	int i;

	/* Kepler's equation M = E - e sin E by Newton's method */
	for (i = 0; i < 20; i++) {
		double d = (ea - e * sin(ea) - m) / (1.0 - e * cos(ea));
		ea -= d;
		if (fabs(d) < 1e-12) break;
	}
	xo = a * (cos(ea) - e);
	yo = a * sqrt(1.0 - e * e) * sin(ea);

	x = (cos(omega) * cos(node) - sin(omega) * sin(node) * cos(incl)) * xo
		+ (-sin(omega) * cos(node) - cos(omega) * sin(node) * cos(incl)) * yo;
	y = (cos(omega) * sin(node) + sin(omega) * cos(node) * cos(incl)) * xo
		+ (-sin(omega) * sin(node) + cos(omega) * cos(node) * cos(incl)) * yo;
	z = sin(omega) * sin(incl) * xo + cos(omega) * sin(incl) * yo;

	/* ecliptic to equator */
	v[0] = x;
	v[1] = y * cos(eps) - z * sin(eps);
	v[2] = y * sin(eps) + z * cos(eps);
}

static double length(const double *v)
{
	return sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
}

/*
 * Planet's equatorial frame from its pole (alpha0, delta0 in degrees): q points to the ascending
 * node of the planet's equator on the J2000 equator, n is 90 degrees further east in the planet's
 * equator, pole is the north pole.
 */
typedef struct {
	double q[3], n[3], pole[3];
} Frame;

static void frame(double alpha0, double delta0, Frame *f)
{
	const double a = alpha0 * DEG, d = delta0 * DEG;
	f->pole[0] = cos(d) * cos(a);
	f->pole[1] = cos(d) * sin(a);
	f->pole[2] = sin(d);
	f->q[0] = -sin(a);
	f->q[1] = cos(a);
	f->q[2] = 0;
	f->n[0] = -sin(d) * cos(a);
	f->n[1] = -sin(d) * sin(a);
	f->n[2] = cos(d);
}

static double dot(const double *a, const double *b)
{
	return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
}

/* east longitude in degrees of direction u, counted in the planet's equator from the node */
static double longitudeFromNode(const Frame *f, const double *u)
{
	return atan2(dot(u, f->n), dot(u, f->q)) / DEG;
}

/* west longitude of the central meridian for the prime meridian W0 + rate * d */
static double centralMeridian(const Frame *f, const double *toEarth, double w0, double rate, double d)
{
	return norm360(w0 + rate * d - longitudeFromNode(f, toEarth));
}

JNIEXPORT void JNICALL Java_de_lanlenix_firecapture_util_Ephemerides_libGetEphemerides(JNIEnv *env, jobject self,
	jdoubleArray ephems, jint planet, jint year, jint month, jint day, jdouble hour)
{
	double out[5] = {0, 0, 0, 0, 0};
	jsize n;

	if (ephems == NULL) return;
	n = (*env)->GetArrayLength(env, ephems);
	if (n > 5) n = 5;

	if (planet >= 1 && planet <= 9 && planet != EARTH) {
		const double jde = julianDay(year, month, day, hour);
		const double t = (jde - J2000) / 36525.0;
		double earth[3], pos[3], geo[3], toEarth[3], toSun[3];
		double r, bigR, delta = 0, tau = 0, d, phase, lg;
		Frame f;
		int i, k;

		heliocentric(EARTH, jde, earth);
		/* light time: the planet is seen where it was tau days earlier */
		for (k = 0; k < 4; k++) {
			heliocentric(planet, jde - tau, pos);
			for (i = 0; i < 3; i++) geo[i] = pos[i] - earth[i];
			delta = length(geo);
			tau = 0.0057755183 * delta;
		}
		r = length(pos);
		bigR = length(earth);
		phase = acos((r * r + delta * delta - bigR * bigR) / (2 * r * delta)) / DEG;
		lg = 5 * log10(r * delta);
		d = jde - tau - J2000;
		for (i = 0; i < 3; i++) {
			toEarth[i] = -geo[i] / delta;
			toSun[i] = -pos[i] / r;
		}

		out[0] = 2 * SEMIDIAMETER[planet] / delta;

		switch (planet) {
			case 1:
				out[1] = -0.42 + lg + 0.0380 * phase - 0.000273 * phase * phase + 0.000002 * phase * phase * phase;
				break;
			case 2:
				out[1] = -4.40 + lg + 0.0009 * phase + 0.000239 * phase * phase - 0.00000065 * phase * phase * phase;
				break;
			case 4:
				out[1] = -1.52 + lg + 0.016 * phase;
				frame(317.68143 - 0.1061 * t, 52.88650 - 0.0609 * t, &f);
				out[2] = centralMeridian(&f, toEarth, 176.630, 350.89198226, d);
				break;
			case 5:
				out[1] = -9.40 + lg + 0.005 * phase;
				frame(268.056595 - 0.006499 * t, 64.495303 + 0.002413 * t, &f);
				out[2] = centralMeridian(&f, toEarth, 67.1, 877.900, d);
				out[3] = centralMeridian(&f, toEarth, 43.3, 870.270, d);
				out[4] = centralMeridian(&f, toEarth, 284.95, 870.536, d);
				break;
			case 6: {
				/* ring plane = equator: B is the Earth's latitude above it, dU the difference of
				 * the longitudes of Sun and Earth measured in it */
				double b, du;
				frame(40.589 - 0.036 * t, 83.537 - 0.004 * t, &f);
				b = asin(dot(toEarth, f.pole));
				du = fabs(norm360(longitudeFromNode(&f, toSun) - longitudeFromNode(&f, toEarth) + 180.0) - 180.0);
				out[1] = -8.88 + lg + 0.044 * du - 2.60 * sin(fabs(b)) + 1.25 * sin(b) * sin(b);
				out[2] = centralMeridian(&f, toEarth, 227.2037, 844.3, d);
				out[4] = centralMeridian(&f, toEarth, 38.90, 810.7939024, d);
				break;
			}
			case 7:
				out[1] = -7.19 + lg;
				break;
			case 8:
				out[1] = -6.87 + lg;
				break;
			case 9:
				out[1] = -1.00 + lg;
				break;
		}
	}
	(*env)->SetDoubleArrayRegion(env, ephems, 0, n, out);
}
