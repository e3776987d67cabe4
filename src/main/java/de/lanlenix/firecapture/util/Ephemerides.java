/*
 * Tracks one observing target. For Mercury through Pluto (except Earth) a native library supplies
 * the diameter, magnitude and central meridians, and Positions supplies altitude, azimuth and
 * phase for any target. The measured disk size in pixels is turned into image scale and focal
 * length, and for Jupiter four moons are placed as pixel columns across the frame. calculate runs
 * these steps for one frame in a fixed order. captureStarted and captureStoped open and close the
 * window in which estimateDiameter collects per-frame diameters for the trimmed averages behind
 * getAvgResolution and getAvgFocalLength.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecam.ICaptureListener;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.ephemerides.Positions;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;

public class Ephemerides implements ICaptureListener {
	
	public static enum PlanetType {
		Sun,
		Sun_Halpha,
		Moon,
		Mercury,
		Venus,
		Earth,
		Mars,
		Jupiter,
		Saturn,
		Uranus,
		Neptune,
		Pluto,
		Deepsky,
		Star,
		DoubleStar,
		Test,
		ISS,
		Sun_CaK,
		;
		
		/**
		 * The codes do not follow declaration order: Sun is 0, Mercury to Pluto are 1 to 9, and
		 * Moon is 10. This code is what the native routine receives, and every current constant
		 * has its own case.
		 */
		public int getIndex() {
			switch (this) {
				case Sun: return 0;
				case Sun_Halpha: return 11;
				case Moon: return 10;
				case Mercury: return 1;
				case Venus: return 2;
				case Earth: return 3;
				case Mars: return 4;
				case Jupiter: return 5;
				case Saturn: return 6;
				case Uranus: return 7;
				case Neptune: return 8;
				case Pluto: return 9;
				case Deepsky: return 12;
				case Star: return 13;
				case DoubleStar: return 14;
				case Test: return 15;
				case ISS: return 16;
				case Sun_CaK: return 17;
				default: return -1;
			}
		}
		
		/**
		 * Only these eight targets are passed to the native routine; Sun, Moon, Earth and the
		 * non-planet targets get no diameter or meridian data.
		 */
		public boolean isValidForEhems() {
			switch (this) {
				case Mercury:
				case Venus:
				case Mars:
				case Jupiter:
				case Saturn:
				case Uranus:
				case Neptune:
				case Pluto:
					return true;
				default:
					return false;
			}
		}
		
		/**
		 * Earth has no case here and falls through to the unknown icon.
		 */
		public ImageIcon getIcon() {
			switch (this) {
				case Mercury:
					return Images.MERCURY;
				case Venus:
					return Images.VENUS;
				case Sun:
					return Images.SUN;
				case Sun_Halpha:
					return Images.SUN_HALPHA;
				case Moon:
					return Images.MOON;
				case Mars:
					return Images.MARS;
				case Jupiter:
					return Images.JUPITER;
				case Neptune:
					return Images.NEPTUNE;
				case Pluto:
					return Images.PLUTO;
				case Saturn:
					return Images.SATURN;
				case Uranus:
					return Images.URANUS;
				case Deepsky:
					return Images.DEEPSKY;
				case Star:
					return Images.STAR;
				case DoubleStar:
					return Images.DOUBLE_STAR;
				case Test:
					return Images.TEST;
				case ISS:
					return Images.ISS;
				case Sun_CaK:
					return Images.SUN_CAK;
				default:
					return Images.UNKNOWN;
			}
		}
		
		public boolean isSelectable() {
			if (this != Earth) return true;
			return false;
		}
		
		/**
		 * This is a linear scan that inverts getIndex, and an unmatched code falls back to Sun.
		 * For example, 11 gives Sun_Halpha and 99 gives Sun.
		 */
		public static PlanetType getPlanet(int index) {
			for (PlanetType planet : PlanetType.values()) {
				if (planet.getIndex() == index) return planet;
			}
			return Sun;	
		}
	}
	
	/**
	 * Multiplying by elapsed milliseconds gives degrees: one hour, 3,600,000 ms, gives about 36.27
	 * degrees.
	 */
	public static double JUP_DEG_PER_MS = 1.0075566750629723e-05;
	private static final String libraryName = "Ephemerides";
	/**
	 * The fixed 14-digit pattern lets getYear, getMonth, getDay and getHour slice fields by
	 * position.
	 */
	private static final SimpleDateFormat DF = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * This is also false when loadLib reports failure. It gates isPlanet and with it every native
	 * call.
	 */
	private static boolean LIBRARY_LOADED = false;
	
	static {
		// Catching Throwable keeps a link error from failing class initialization; the class then
		// works without native data.
		try {
			LIBRARY_LOADED = SystemInfo.loadLib(libraryName);
			Log.logInfo(Ephemerides.class.getName() + "<init>: loaded library " + libraryName);
		} catch (Throwable t) {
			LIBRARY_LOADED = false;
			Log.logError("Could not load library " + libraryName + ".dll", t);
		}
	}
	
	/**
	 * The native routine fills these five slots in place. They read 0 until the first successful
	 * call.
	 */
	private double[] ephems = new double[5];
	/**
	 * Slot 0 is altitude, 1 is azimuth and 2 is phase. The field stays null before
	 * estimateEphemerides, and the getters then return 0.
	 */
	private double[] ephems2;
	private String displayString = "";
	private PlanetType planet = null;
	/**
	 * Both values change only when a five-sample average completes or an estimate is abandoned; 0
	 * means unknown.
	 */
	private int focalLength;
	private double resolution;
	/**
	 * Per-capture pixel diameters, replaced by a fresh list at each captureStarted.
	 */
	private List<Integer> diameters = new ArrayList<>();
	/**
	 * Running sums and a sample count for the five-frame average in estimateResolution.
	 */
	private int focalLengthSum;
	private double resolutionSum;
	private int count = 0;
	public boolean needsCalculation = false;
	private int diameterInPixels;
	private Date dateUT = null;
	private Orbits orbits;
	/**
	 * This decides, for the whole capture, whether estimateDiameter records samples.
	 */
	private boolean calculate;
	
	private native void libGetEphemerides(double[] ephems, int planet, int year, int month, int day, double hour);
	
	public Ephemerides(PlanetType planet) {
		this.planet = planet;
	}
	
	public boolean isPlanet() {
		if (LIBRARY_LOADED && this.planet != null && this.planet.isValidForEhems()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The order matters: estimateResolution divides by the diameter that estimateEphemerides just
	 * loaded, and calculateOrbits reads the dateUT set here. An exception is logged, not rethrown,
	 * and it skips the remaining steps for that frame.
	 */
	public void calculate(ImageData data, int width) {
		try {
			dateUT = Timestamp.getDateUT();
			estimateEphemerides(dateUT);
			estimateResolution(data);
			calculateOrbits(width);
		} catch (Exception e) {
			Log.logError("Ephems calculate", e);
		}
	}
	
	public void estimateEphemerides(Date dateUT) {
		// the native routine delivers diameter[0], magnitude[1], CMI[2], CMII[3] and CMIII[4]
		ephems2 = Positions.calculateValues(this.planet);
		// Targets without native data show a single space, so the text is never empty.
		if (!isPlanet() || ephems == null) {
			displayString = " ";
		} else if (LIBRARY_LOADED) {
			String date = DF.format(dateUT);
			this.libGetEphemerides(ephems, this.planet.getIndex(), getYear(date), getMonth(date), getDay(date), getHour(date));
			this.displayString = computeString();
		}
	}
	
	public double getAzimut() {
		return ephems2 == null ? 0 : ephems2[1];
	}
	
	public double getAltitude() {
		return ephems2 == null ? 0 : ephems2[0];
	}
	
	public double getPhase() {
		return ephems2 == null ? 0 : ephems2[2];
	}
	
	/**
	 * This uses 1/sin(altitude), so 30 degrees gives 2.0. At or below the horizon it returns 0,
	 * which computeString treats as "omit".
	 */
	public double getAirmass() {
		return getAltitude() > 0 ? 1 / Math.sin(Math.toRadians(getAltitude())) : 0;
	}
	
	private String getDiameterString() {
		return "Dia=" + format(getDiameter()) + "\"";
	}
	
	private String getMagnitudeString() {
		return "Mag=" + format(getMagnitude());
	}
	
	public String getCMString() {
		if (this.planet == PlanetType.Mars) {
			return "CM=" + format(getCMI()) + "\u00B0";
		} else if (this.planet == PlanetType.Jupiter) {
			return "CMI=" + format(getCMI()) + "\u00B0 CMII=" + format(getCMII()) + "\u00B0 CMIII=" + format(getCMIII()) + "\u00B0";
		} else if (this.planet == PlanetType.Saturn) {
			return "CMI=" + format(getCMI()) + "\u00B0 CMIII=" + format(getCMIII()) + "\u00B0";
		}
		return "";
	}
	
	/**
	 * An altitude of exactly 0 drops the altitude field. The final replace turns any comma the
	 * formatter produced into a dot.
	 */
	public String computeString() {
		return (getDiameterString() + "  " + getMagnitudeString() + "  " +
				(getAltitude() != 0 ? ("Alt=" + format(getAltitude()) + "\u00B0") : "") +
				(getAirmass() != 0 ? "  Airmass=" + format(getAirmass()) : "") + "  " + 
				getCMString()).replace(",", ".");
	}
	
	public double getDiameter() {
		return ephems[0];
	}
	
	public double getMagnitude() {
		return ephems[1];
	}
	
	public double getCMI() {
		return ephems[2];
	}
	
	public double getCMII() {
		return ephems[3];
	}
	
	public double getCMIII() {
		return ephems[4];
	}
	
	/**
	 * Values above 360 are wrapped only once: 370 gives 10, but 730 gives 370.
	 */
	private double correctCM(double d) {
		return d > 360 ? (d - 360) : d;
	}
	
	private int getYear(final String date) {
		return Integer.parseInt(date.substring(0, 4));
	}
	
	private int getMonth(final String date) {
		return Integer.parseInt(date.substring(4, 6));
	}
	
	private int getDay(final String date) {
		return Integer.parseInt(date.substring(6, 8));
	}
	
	private double getHour(final String date) {
		final int hh = Integer.parseInt(date.substring(8, 10));
		final int min = Integer.parseInt(date.substring(10, 12));
		final int sec = Integer.parseInt(date.substring(12, 14));
		// The sum includes a fixed 60 seconds, so 21:30:00 gives 21 + (1800 + 60) / 3600 = 21.5167
		// hours.
		return hh + (min * 60 + sec + 60) / 3600.0;
	}
	
	public String getEphemString() {
		return this.displayString;
	}
	
	/**
	 * A single space is returned until the first five-sample average has set both values.
	 */
	public String getResolutionString() {
		if (hasResolutionData()) {
			return (getFLString() + "   " + getFRatioString() + getArcSecString()).replace(",", ".");
		} else {
			return " ";
		}
	}
	
	/**
	 * This needs native planet data and a non-zero pixel size in the current settings.
	 */
	private boolean canEstimateResolution() {
		if (isPlanet() && getSettings().getPixelSize() != 0) return true;
		return false;
	}
	
	/**
	 * This is a trimmed mean that sorts the list in place. With 25 samples the cutoff is 2, so
	 * indices 2 to 22 (21 values) are averaged. Below 10 samples the cutoff is 0 and all are used.
	 * At least one sample always remains, so the division cannot be by zero, and it truncates.
	 */
	private int getAvgDiameter() {
		if (diameters.isEmpty()) return 0;
		int diam = 0;
		int count = 0;
		// drop the smallest and largest 10% of the samples
		final int cutoff = (int)(diameters.size() * 0.1);
		Collections.sort(diameters);
		for (int i = cutoff; i < diameters.size() - cutoff; i++) {
			diam += diameters.get(i);
			count++;
		}
		return diam / count;
	}
	
	/**
	 * Samples under 5 pixels are dropped. For Saturn, 100 measured pixels become 44.
	 */
	public void estimateDiameter(final ImageData data) {
		if (!calculate) return;
		int diam = ImageUtil.getMaxDiameter(data);
		// scale down the measured Saturn diameter
		if (isSaturn()) {
			diam = (int)(0.4418 * diam);
		}
		if (diam >= 5) {
			diameters.add(diam);
		}
	}
	
	/**
	 * This returns the target's arcsecond diameter per pixel: a 40" disk averaging 200 pixels
	 * gives 0.2.
	 */
	public double getAvgResolution() {
		if (canEstimateResolution()) {
			final int avgDia = getAvgDiameter();
			return avgDia != 0 ? (getDiameter() / avgDia) : 0;
		} else {
			return 0;
		}
	}
	
	/**
	 * Example: a pixel size of 3.75 and a resolution of 0.2 give 3867, whose remainder of 17
	 * rounds down to 3850. A remainder of 25 or more rounds up, so 3875 becomes 3900.
	 */
	public int getAvgFocalLength() {
		final double avgRes = getAvgResolution();
		if (avgRes == 0) {
			return 0;
		} else {
			int fl = (int)(206.265 * getSettings().getPixelSize() / avgRes);
			// round to 50
			final int mod = fl % 50;
			fl = mod == 0 ? fl : (mod < 25 ? fl - mod : fl + 50 - mod);
			return fl;
		}
	}
	
	/**
	 * This is called once per frame through calculate. The early exits zero the published values
	 * but keep the running sums and count, so samples from before a failure still count toward the
	 * next average.
	 */
	private void estimateResolution(final ImageData data) {
		if (!canEstimateResolution()) {
			focalLength = 0;
			resolution = 0;
			needsCalculation = false;
			return;
		}
		int diam = ImageUtil.getMaxDiameter(data);
		// scale down the measured Saturn diameter
		if (isSaturn()) {
			diam = (int)(0.4418 * diam);
		}
		diameterInPixels = diam;
		if (diameterInPixels < 5) {
			focalLength = 0;
			resolution = 0;
			needsCalculation = false;
			Log.logInfo("FL estimation failed due too small diameter");
			return;
		}
		
		count++;
		final double res = getDiameter() / diameterInPixels;
		resolutionSum += res;
		// Each sample is rounded to 50 before summing, but the average of the rounded values is
		// not rounded again. For example, 3850, 3850, 3900, 3850 and 3900 publish 3870.
		final int num = (int)(206.265 * getSettings().getPixelSize() / res);
		// round to 50
		final int mod = num % 50;
		final int fl = mod == 0 ? num : (mod < 25 ? num - mod : num + 50 - mod);
		focalLengthSum += fl;
		
		// average over 5 measurements
		if (count >= 5) {
			resolution = resolutionSum / count;
			focalLength = focalLengthSum / count;
			count = 0;
			focalLengthSum = 0;
			resolutionSum = 0;			
			needsCalculation = false;
		}
	}
	

	/**
	 * The settings are fetched fresh on every call, so pixel size and scope diameter changes take
	 * effect at once.
	 */
	private SystemSettings getSettings() {
		return SystemSettings.getCurrent();
	}
	
	public String getFLString() {
		return focalLength != 0 ? ("FL=" + String.valueOf(this.focalLength) + "mm") : "";
	}
	
	public String getFRatioString() {
		// This stays empty unless both focal length and scope diameter are known.
		return focalLength != 0 && getSettings().scopeDiameter > 0 ? ("F/" + (this.focalLength / getSettings().scopeDiameter) + "   ") : "";
	}
	
	public String getArcSecString() {
		return resolution != 0 ? ("Resolution=" + GuiUtil.DEC_FORMAT_2D.format(resolution) + "\"") : "";
	}
	
	private String format(final double number) {
		return GuiUtil.DEC_FORMAT_1D.format(number);
	}
	
	public boolean hasResolutionData() {
		if (this.focalLength != 0 && this.resolution != 0) return true;
		return false;
	}
	
	public boolean isSaturn() {
		if (this.planet != null && this.planet == PlanetType.Saturn) return true;
		return false;
	}
	
	public boolean isJupiter() {
		if (this.planet != null && this.planet == PlanetType.Jupiter) return true;
		return false;
	}

	public Date getDateUT() {
		return dateUT;
	}
	
	/**
	 * Sampling is enabled only if resolution can be estimated with the settings in force when
	 * capture starts.
	 */
	@Override
	public void captureStarted(IFireCam cam, Worker worker) {
		diameters = new ArrayList<>();
		dateUT = Timestamp.getDateUT();
		calculate = canEstimateResolution();
	}

	/**
	 * The collected diameters are kept, so the average getters still work after capture ends.
	 */
	@Override
	public void captureStoped(IFireCam cam, Worker worker, boolean failed) {
		calculate = false;
	}

	@Override
	public void captureContinued(IFireCam cam, Worker worker) {
	}

	@Override
	public void capturePaused(IFireCam cam, Worker worker) {
	}

	/**
	 * Any target other than Jupiter clears the orbits. The date fields are read from dateUT
	 * through a Calendar in the default time zone.
	 */
	public void calculateOrbits(int width) {
		if (!isJupiter()) {
			orbits = null;
			return;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateUT);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		
		// The outermost semi-major axis maps to half the image width, in kilometres per pixel,
		// using integer division: a width of 640 gives 5875. A width of 0 or 1 throws
		// ArithmeticException, which calculate logs.
		double scale = 1880000 / (width / 2);
		// Multiplying by this converts degrees to radians.
		double P = 0.017453292519943295;
		double U[] = {0,0,0,0};
		double T[] = {0,0,0,0};
		double SMA[] = {421600.0, 670900.0, 1070000.0, 1880000.0};
		double E[] = {0,0,0.001,0.01};
		String N[] = {"I", "E", "G", "C"};
		double X[] = {0,0,0,0};
		double Y[] = {0,0,0,0};
		// Every moon gets the same fixed radius of 3.
		double orbitRadius[] = {3, 3, 3, 3};
		int gregorian;
		gregorian = 1;
		// Years up to 1585 are treated as Julian, so the century correction below is multiplied by
		// 0.
		if (year <= 1585) gregorian = 0; // pre Gregorian
		// Subtracting 0.5 day makes the day count start at noon, as Julian day numbers do.
		double F = hour/24.0 + minute/1440.0 - 0.5;
		double JD = -1.0 * Math.floor((7.0 * (Math.floor((month + 9.0) / 12.0) + year)) / 4.0);
		int S = 0;
		// S is the sign of month - 9, and it feeds the year adjustment in J1.
		if ((month - 9.0) > 0.0) S  = 1; // determine sign
		else if ((month - 9.0) == 0.0) S = 0;
		else S = -1;
		final int A = Math.abs(month - 9);
		double J1 = Math.floor(year + S * Math.floor(A / 7.0));
		J1 = -1.0 * Math.floor((Math.floor(J1 / 100.0) + 1.0) * 3.0 / 4.0);
		JD = JD + Math.floor((275 * month) / 9.0) + day + (gregorian * J1);
		JD = JD + 1721027.0 + 2 * gregorian + 367 * year;
		// NN counts days, including the fraction, since JD 2415020.
		final double NN = JD - 2415020.0 + F;
		// mean anomalies of sun and Jupiter, mean longitude of Jupiter
		final double MT = (358.476 + 0.9856003 * NN) * P;
		final double MJ = (225.328 + 0.0830853 * NN) * P;
		final double J = 221.647 + 0.9025179 * NN;
		// equations of center
		final double VT = 1.9200 * Math.sin(MT) + 0.0200 * Math.sin(2.0 * MT);
		final double VJ = 5.5500 * Math.sin(MJ) + 0.1700 * Math.sin(2.0 * MJ);
		final double K = (J + VT-VJ) * P;
		// distance of Jupiter in AU
		final double DT = Math.sqrt(28.07 - 10.4060 * Math.cos(K));
		final double Z = Math.sin(K) / DT;
		// atan(z / sqrt(1 - z*z)) equals asin(z), giving an angle that is converted back to
		// degrees on the next line.
		double II = MathUtil.atan(Z / Math.sqrt(1 - (Z * Z)));
		II = II / P;
		// correct the time for light travel
		F = NN - DT / 173.0;
		final double F1 = II - VJ;
		// Each moon's angle is a base value plus a mean daily motion times days, shifted by the
		// shared term F1.
		U[0] =  84.5506 + 203.405863 * F + F1;
		U[1] =  41.5015 + 101.2916323* F + F1;
		U[2] = 109.9770 +  50.2345169* F + F1;
		U[3] = 176.3586 +  21.4879802* F + F1;
		boolean southUp = getSettings().ephemsSouthUp;
		for(int i = 0; i < 4; i++) {
			// This normalises each angle to the range 0 to 360: 725 becomes 5 and -10 becomes 350.
			U[i] = (U[i]/360.0-Math.floor(U[i]/360.0)) * 360;
			// Adding pi shifts the angle by half a turn. With U at 0, sin is 0 and the moon sits
			// on the centre column. With U at 90 and south-up off, the offset is +R/scale pixels.
			T[i] = U[i] *P + Math.PI;
			// This is the ellipse radius a(1 - e^2) / (1 + e cos T). With an eccentricity of 0 it
			// equals the semi-major axis.
			final double R = SMA[i] * (1 - E[i] * E[i]) / (1 + E[i] * Math.cos(T[i]));
			// horizontal pixel offset of the moon from the image center
			double xOffset = R * Math.sin(T[i]) / scale * (southUp ? 1 : -1);
			// width / 2 is an integer, so the centre column truncates for odd widths. Y is never
			// filled and stays 0.
			X[i] = width / 2 + xOffset;
		}
		orbits = new Orbits();
		orbits.X = X;
		orbits.Y = Y;
		orbits.Radius = orbitRadius;
		orbits.Names = N;
	}

	/**
	 * A plain holder whose four arrays line up by index with the names. X holds pixel columns.
	 */
	public class Orbits {
		public double[] X;
		public double[] Y;
		public double[] Radius;
		public String[] Names;
	}
	
	/**
	 * This is null before the first calculateOrbits and whenever the last call was for a target
	 * other than Jupiter.
	 */
	public Orbits getOrbits() {
		return orbits;
	}
	
}
