package de.lanlenix.firecapture.ephemerides;

import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Ephemerides.PlanetType;

/**
 * Where the target stands in the observer's sky, by low-precision formulae: the Sun and the Moon
 * after the Astronomical Almanac's short series, the planets from mean Keplerian elements (JPL,
 * 1800-2050) with light time. Good to some tenths of a degree.
 */
public class Positions {

	/**
	 * J2000 elements and their change per Julian century: semi-major axis [au], eccentricity,
	 * inclination, mean longitude, longitude of perihelion, longitude of the ascending node
	 * [degrees]. Rows: Mercury, Venus, Earth-Moon barycentre, Mars, Jupiter, Saturn, Uranus,
	 * Neptune, Pluto.
	 */
	private static final double[][] ELEMENTS = {
		{ 0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593 },
		{ 0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255 },
		{ 1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0 },
		{ 1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891 },
		{ 5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909 },
		{ 9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448 },
		{ 19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503 },
		{ 30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574 },
		{ 39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684 } };

	private static final double[][] RATES = {
		{ 0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081 },
		{ 0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418 },
		{ 0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0 },
		{ 0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343 },
		{ -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106 },
		{ -0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794 },
		{ -0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589 },
		{ 0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664 },
		{ -0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482 } };

	private static final int EARTH = 2;

	/**
	 * Light needs 1 / 173.1446 days per au.
	 */
	private static final double LIGHT_DAYS_PER_AU = 1 / 173.1446;

	/**
	 * Altitude [0] and azimuth [1] (degrees, from north over east) for now at the location of
	 * the settings (longitude east positive), and the illuminated fraction [2] (0..1). Null for
	 * targets without a position (Earth, deep sky, stars, test, ISS).
	 */
	public static double[] calculateValues(PlanetType planet) {
		SystemSettings settings = SystemSettings.getCurrent();
		return calculateValues(planet, System.currentTimeMillis(), settings.locationLatitude, settings.locationLongitude);
	}

	/**
	 * As calculateValues(PlanetType) for the given instant (ms since 1970 UTC) and place.
	 */
	public static double[] calculateValues(PlanetType planet, long timeMillis, double latitude, double longitude) {
		if (planet == null) {
			return null;
		}
		double d = timeMillis / 86400000.0 + 2440587.5 - 2451545.0;
		// right ascension, declination, illuminated fraction, horizontal parallax
		double[] equ;
		switch (planet) {
			case Sun:
			case Sun_Halpha:
			case Sun_CaK:
				equ = sun(d);
				break;
			case Moon:
				equ = moon(d);
				break;
			case Mercury:
				equ = planet(0, d);
				break;
			case Venus:
				equ = planet(1, d);
				break;
			case Mars:
				equ = planet(3, d);
				break;
			case Jupiter:
				equ = planet(4, d);
				break;
			case Saturn:
				equ = planet(5, d);
				break;
			case Uranus:
				equ = planet(6, d);
				break;
			case Neptune:
				equ = planet(7, d);
				break;
			case Pluto:
				equ = planet(8, d);
				break;
			default:
				return null;
		}
		double hourAngle = norm(280.46061837 + 360.98564736629 * d + longitude - equ[0]);
		double alt = Utils.asin(Utils.sin(latitude) * Utils.sin(equ[1])
				+ Utils.cos(latitude) * Utils.cos(equ[1]) * Utils.cos(hourAngle));
		// parallax lowers the Moon by up to a degree
		alt -= Utils.asin(Utils.sin(equ[3]) * Utils.cos(alt));
		double az = norm(Utils.atan2(-Utils.cos(equ[1]) * Utils.sin(hourAngle),
				Utils.sin(equ[1]) * Utils.cos(latitude) - Utils.cos(equ[1]) * Utils.cos(hourAngle) * Utils.sin(latitude)));
		return new double[] { alt, az, equ[2] };
	}

	/**
	 * Sun: {RA, Dec, 1, parallax} for d days after J2000.0.
	 */
	private static double[] sun(double d) {
		double[] ecl = sunEcliptic(d);
		double[] equ = toEquatorial(ecl[0], 0, obliquity(d));
		return new double[] { equ[0], equ[1], 1, 8.794 / 3600 / ecl[1] };
	}

	/**
	 * Apparent ecliptic longitude of the Sun [deg] and its distance [au].
	 */
	private static double[] sunEcliptic(double d) {
		double g = 357.528 + 0.9856003 * d;
		double lon = 280.460 + 0.9856474 * d + 1.915 * Utils.sin(g) + 0.020 * Utils.sin(2 * g);
		double r = 1.00014 - 0.01671 * Utils.cos(g) - 0.00014 * Utils.cos(2 * g);
		return new double[] { norm(lon), r };
	}

	/**
	 * Moon: {RA, Dec, illuminated fraction, horizontal parallax}.
	 */
	private static double[] moon(double d) {
		double t = d / 36525;
		double lon = 218.32 + 481267.881 * t
				+ 6.29 * Utils.sin(135.0 + 477198.87 * t) - 1.27 * Utils.sin(259.3 - 413335.36 * t)
				+ 0.66 * Utils.sin(235.7 + 890534.22 * t) + 0.21 * Utils.sin(269.9 + 954397.74 * t)
				- 0.19 * Utils.sin(357.5 + 35999.05 * t) - 0.11 * Utils.sin(186.5 + 966404.03 * t);
		double lat = 5.13 * Utils.sin(93.3 + 483202.02 * t) + 0.28 * Utils.sin(228.2 + 960400.89 * t)
				- 0.28 * Utils.sin(318.3 + 6003.15 * t) - 0.17 * Utils.sin(217.6 - 407332.21 * t);
		double parallax = 0.9508 + 0.0518 * Utils.cos(135.0 + 477198.87 * t)
				+ 0.0095 * Utils.cos(259.3 - 413335.36 * t) + 0.0078 * Utils.cos(235.7 + 890534.22 * t)
				+ 0.0028 * Utils.cos(269.9 + 954397.74 * t);
		// elongation from the Sun; the phase angle is nearly its supplement
		double elongation = Utils.acos(Utils.cos(lat) * Utils.cos(lon - sunEcliptic(d)[0]));
		double[] equ = toEquatorial(norm(lon), lat, obliquity(d));
		return new double[] { equ[0], equ[1], (1 - Utils.cos(elongation)) / 2, parallax };
	}

	/**
	 * Planet of ELEMENTS row i: {RA, Dec, illuminated fraction, parallax}, corrected for light
	 * time.
	 */
	private static double[] planet(int i, double d) {
		double[] earth = heliocentric(EARTH, d);
		double[] p = heliocentric(i, d);
		double[] geo = minus(p, earth);
		// position at the time the light left the planet
		p = heliocentric(i, d - length(geo) * LIGHT_DAYS_PER_AU);
		geo = minus(p, earth);
		double r = length(p);
		double delta = length(geo);
		double rEarth = length(earth);
		double cosPhase = (r * r + delta * delta - rEarth * rEarth) / (2 * r * delta);
		// J2000 ecliptic to the ecliptic of date by the general precession in longitude
		double lon = norm(Utils.atan2(geo[1], geo[0]) + 1.396971 * d / 36525);
		double lat = Utils.asin(geo[2] / delta);
		double[] equ = toEquatorial(lon, lat, obliquity(d));
		return new double[] { equ[0], equ[1], (1 + cosPhase) / 2, 8.794 / 3600 / delta };
	}

	/**
	 * Heliocentric ecliptic (J2000) x, y, z [au] of ELEMENTS row i.
	 */
	private static double[] heliocentric(int i, double d) {
		double t = d / 36525;
		double[] el = new double[6];
		for (int k = 0; k < 6; k++) {
			el[k] = ELEMENTS[i][k] + RATES[i][k] * t;
		}
		double a = el[0], e = el[1], inc = el[2], node = el[5];
		double peri = el[4] - node;
		double m = norm(el[3] - el[4]);
		// Kepler's equation in degrees
		double eDeg = Math.toDegrees(e);
		double ecc = m + eDeg * Utils.sin(m);
		for (int n = 0; n < 20; n++) {
			double step = (m - (ecc - eDeg * Utils.sin(ecc))) / (1 - e * Utils.cos(ecc));
			ecc += step;
			if (Math.abs(step) < 1e-8) {
				break;
			}
		}
		double xs = a * (Utils.cos(ecc) - e);
		double ys = a * Math.sqrt(1 - e * e) * Utils.sin(ecc);
		double cw = Utils.cos(peri), sw = Utils.sin(peri);
		double cn = Utils.cos(node), sn = Utils.sin(node);
		double ci = Utils.cos(inc), si = Utils.sin(inc);
		return new double[] {
			(cw * cn - sw * sn * ci) * xs + (-sw * cn - cw * sn * ci) * ys,
			(cw * sn + sw * cn * ci) * xs + (-sw * sn + cw * cn * ci) * ys,
			sw * si * xs + cw * si * ys };
	}

	/**
	 * Right ascension and declination [deg] of ecliptic longitude and latitude.
	 */
	private static double[] toEquatorial(double lon, double lat, double eps) {
		double ra = Utils.atan2(Utils.sin(lon) * Utils.cos(eps) - Utils.tan(lat) * Utils.sin(eps), Utils.cos(lon));
		double dec = Utils.asin(Utils.sin(lat) * Utils.cos(eps) + Utils.cos(lat) * Utils.sin(eps) * Utils.sin(lon));
		return new double[] { norm(ra), dec };
	}

	private static double obliquity(double d) {
		return 23.439291 - 0.0000003563 * d;
	}

	private static double[] minus(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static double length(double[] v) {
		return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	private static double norm(double deg) {
		double v = deg % 360;
		return v < 0 ? v + 360 : v;
	}
}
