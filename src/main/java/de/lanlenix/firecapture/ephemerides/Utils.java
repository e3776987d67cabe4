/*
 * Degree-based wrappers over Math's trig functions: the inverse functions return degrees, and the
 * forward functions take degrees.
 */
package de.lanlenix.firecapture.ephemerides;

public class Utils {

	public static double acos(double d) {
		return 360. / 2 / Math.PI * Math.acos(d);
	}

	public static double asin(double d) {
		return 360. / 2 / Math.PI * Math.asin(d);
	}

	public static double atan(double d) {
		return 360. / 2 / Math.PI * Math.atan(d);
	}
	
	/**
	 * Returns the angle of (x, y) in degrees. For x > 0 the result is in [0, 360). For x < 0 it
	 * adds 180, so y=-1, x=-1 gives 45+180=225. For x = 0 it gives ±90 by the sign of y, or 0 when
	 * y is 0.
	 */
	public static double atan2(double y, double x) {
		double v = atan(y/x);
		if (x < 0) {
			v += 180;
		} else if(x==0) {
			v = Math.signum(y)*90.;
		} else {
			for (;v < 0;){
				v += 360.;
			}
		}
		return v;
	}
	
	public static double cos(double d) {
		return Math.cos(d / 180. * Math.PI);
	}
	
	public static double sin(double d) {
		return Math.sin(d / 180. * Math.PI);
	}
	
	public static double tan(double d) {
		return Math.tan(d / 180. * Math.PI);
	}
}
