package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.util.Ephemerides.PlanetType;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The native Ephemerides library (Ephemerides_x64.so, loaded from the working directory run/).
 *
 * Worked example, 2024-01-15 20:00:00; Ephemerides adds 60 s, so the library gets hour 20.016667,
 * JDE 2460325.334028. Calculated once, independently of the C code (numpy, rotation matrices),
 * from the same formulae: Standish mean elements 1800-2050 (J2000 ecliptic, obliquity 23.43928),
 * light time 0.0057755 d/AU, Astronomical Almanac magnitudes, semidiameters at 1 AU (Jupiter
 * 98.44", Mars 4.68"), prime meridians W = W0 + rate (JDE - tau - 2451545) counted from the node of
 * the planet's equator on the J2000 equator, CM = W - longitude of the Earth direction.
 *
 * Jupiter: r 4.986208 AU, R 0.983645 AU, distance 4.707838 AU, light time 0.027190 d, phase angle
 * 11.1745 deg; diameter 2 * 98.44 / 4.707838 = 41.820"; magnitude -9.40 + 5 log10(r * distance)
 * + 0.005 * 11.1745 = -2.491; pole 268.056595/64.495303 (IAU), Earth direction at -142.6693 deg
 * from the node: CM I (67.1 + 877.900 d) 121.142, CM II (43.3 + 870.270 d) 63.601, CM III
 * (284.95 + 870.536 d) 120.812. Meeus' low-accuracy Jupiter method gives CM I 121.06 and CM II 63.57
 * for the same instant.
 *
 * Mars: r 1.462136 AU, distance 2.375960 AU, phase angle 11.2069 deg; diameter 3.939",
 * magnitude -1.52 + 5 log10(r * distance) + 0.016 * 11.2069 = 1.363; pole 317.68143/52.88650 (IAU
 * 2000), Earth direction at 54.7713 deg, CM (176.630 + 350.89198226 d) 185.856.
 */
class EphemeridesTest {

	private static Ephemerides at(PlanetType planet) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.JANUARY, 15, 20, 0, 0);
		Date date = c.getTime();
		Ephemerides e = new Ephemerides(planet);
		assertTrue(e.isPlanet(), "Ephemerides library not loaded");
		e.estimateEphemerides(date);
		return e;
	}

	@Test
	void jupiterMatchesTheWorkedExample() {
		Ephemerides e = at(PlanetType.Jupiter);
		assertEquals(41.820, e.getDiameter(), 0.001);
		assertEquals(-2.491, e.getMagnitude(), 0.001);
		assertEquals(121.142, e.getCMI(), 0.01);
		assertEquals(63.601, e.getCMII(), 0.01);
		assertEquals(120.812, e.getCMIII(), 0.01);
	}

	@Test
	void marsMatchesTheWorkedExample() {
		Ephemerides e = at(PlanetType.Mars);
		assertEquals(3.939, e.getDiameter(), 0.001);
		assertEquals(1.363, e.getMagnitude(), 0.001);
		assertEquals(185.856, e.getCMI(), 0.01);
	}
}
