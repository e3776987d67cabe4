package de.lanlenix.firecapture.util;

import java.util.Random;

public class MathUtil {

	private static final Random RANDOM = new Random();

	/**
	 * Random number from min to max, both included: nextRandom(10, 25) gives 10..25.
	 */
	public static int nextRandom(int min, int max) {
		return min + RANDOM.nextInt(max - min + 1);
	}

	/**
	 * Arc tangent in radians.
	 */
	public static double atan(double d) {
		return Math.atan(d);
	}

	/**
	 * The number in s, or def when s is empty or no number.
	 */
	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Limits the size of value to max and keeps its sign: (-30, 20) gives -20, (5, 20) gives 5.
	 */
	public static int minSigned(int value, int max) {
		return value < 0 ? -Math.min(-value, max) : Math.min(value, max);
	}
}
