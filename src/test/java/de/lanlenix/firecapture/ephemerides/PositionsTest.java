/*
 * Checks Positions.calculateValues against fixed ephemeris values for an observer at 50 N, 8 E. It
 * also checks that the method returns null for a deep-sky target and for no target at all. Each
 * call takes the target, a UTC instant as epoch milliseconds, latitude and longitude. It returns
 * altitude, azimuth and illuminated fraction in that order.
 */
package de.lanlenix.firecapture.ephemerides;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.util.Ephemerides.PlanetType;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class PositionsTest {

	private static final double LAT = 50.0;
	private static final double LON = 8.0;

	/**
	 * Expected altitude, azimuth and illuminated fraction from a full-precision ephemeris for an
	 * observer at 50 N, 8 E (no refraction); the low-precision formulae hold to 0.3 degrees.
	 */
	private static void check(PlanetType planet, String utc, double alt, double az, double phase) {
		double[] v = Positions.calculateValues(planet, Instant.parse(utc).toEpochMilli(), LAT, LON);
		assertEquals(alt, v[0], 0.3, planet + " altitude");
		assertEquals(az, v[1], 0.3, planet + " azimuth");
		// The phase is a fraction of the disc, so its tolerance is 0.01, not the 0.3 degrees used
		// for the two angles.
		assertEquals(phase, v[2], 0.01, planet + " phase");
	}

	@Test
	void altitudeAzimuthAndPhaseMatchAWorkedEphemeris() {
		check(PlanetType.Jupiter, "2023-11-03T00:00:00Z", 52.46, 198.41, 1.0);
		check(PlanetType.Mars, "2022-12-08T04:00:00Z", 31.38, 272.47, 1.0);
		check(PlanetType.Sun, "2024-06-20T11:50:00Z", 63.14, 190.35, 1.0);
		check(PlanetType.Moon, "2024-03-15T20:00:00Z", 41.28, 261.19, 0.36);
		check(PlanetType.Saturn, "2023-08-27T22:00:00Z", 25.16, 155.58, 1.0);
		check(PlanetType.Venus, "2024-01-10T06:30:00Z", 11.58, 144.05, 0.80);
	}

	@Test
	void targetsWithoutPositionGiveNone() {
		assertNull(Positions.calculateValues(PlanetType.Deepsky, 0, LAT, LON));
		assertNull(Positions.calculateValues(null, 0, LAT, LON));
	}
}
