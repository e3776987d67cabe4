/*
 * Holds per-value pixel counts for one color channel and derives display statistics from them: the
 * lowest and highest occupied value, that maximum as a percent of the range, the number of
 * distinct values, and a log-scaled peak for drawing. Callers clear values with reset, fill it,
 * then call finish to snapshot it into finalValues, and call a compute method for the statistics.
 * A center of brightness builds up in cobSum and cobCount and becomes cob in finishCob. The
 * constructor index picks the channel color.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Color;
import java.awt.Point;

public class Histogram {
	
	/**
	 * The settings are read once, when the class loads, so the histogram alpha stays fixed from
	 * then on.
	 */
	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

	public static final Color RED = new Color(255, 0, 0, SETTINGS.getHistoColorAlpha());
	public static final Color GREEN = new Color(0, 255, 0, SETTINGS.getHistoColorAlpha());
	public static final Color BLUE = new Color(100, 140, 255, SETTINGS.getHistoColorAlpha());
	/**
	 * Ordered so that constructor index 0 is blue, 1 is green and 2 is red; any index above 2
	 * throws.
	 */
	public static final Color[] HISTO_COLORS = new Color[] {BLUE, GREEN, RED};
	
	public static final Color RED_FULL = new Color(255, 0, 0);
	public static final Color GREEN_FULL = new Color(0, 255, 0);
	public static final Color BLUE_FULL = new Color(100, 140, 255);
	public static final Color[] HISTO_COLORS_FULL = new Color[] {BLUE_FULL, GREEN_FULL, RED_FULL};
	
	private static final String HISTO_STRING = "%d/%d %d%%"; 
	private static final String HISTO_STRING_UNIQUE = "%d/%d %d%%  Unique: %d"; 
	private static final String HISTO_STRING_LONG = "%d/%d %d%%  Unique: %d   %d@%d/%d"; 
	private static final String STRING_UNIQUE = "Unique: %d"; 
	
	public double[][] data;
	public int min;
	public int max;
	public int ratio;
	public int unique;
	
	public final Threshold threshold;  
		
	public int[] values;
	public int[] finalValues;
	public double histoMax;
	
	public float dev = 0;
	public Point cob;
	public boolean cobFinished = false;
	public int averagedFrames;
	public int cobCount;
	public Point cobSum = new Point();  
		
	
	public Outline outline;
	public Outline mergedOutline;
	
	public Color color;
	public Color colorFull;
	
	
	public Histogram(int index) {
		// There is one slot for each possible raw value, from 0 up to the raw maximum inclusive.
		values = new int[ImageUtil.getRawMaxValue()+1];
		finalValues = new int[ImageUtil.getRawMaxValue()+1];
		threshold = new Threshold();
		
		color = HISTO_COLORS[index];		
		colorFull = HISTO_COLORS_FULL[index];
	}
	
	
	public void reset() {
		for (int i = 0; i < values.length; i++) {
			values[i] = 0;			
		}
	}
	
	
	
	public void finish() {
	    // The copy keeps finalValues stable while values is reset and refilled.
	    finalValues = values.clone();
	}
	
	
	/**
	 * Computes the center of brightness.
	 */
	public void finishCob() {		
		// cobSum holds summed coordinates and cobCount the number summed, e.g. (300,600) over 3
		// gives (100,200). cob is null when nothing was counted.
		cob = cobCount > 0 ? new Point(cobSum.x / cobCount, cobSum.y / cobCount) : null;
		cobFinished = true;
		averagedFrames = 0;		
		cobCount = 0;
		cobSum = new Point();
	}
	
	
	public String getValueString(boolean showUnique) {
		if (showUnique) {
			return String.format(HISTO_STRING_UNIQUE, min, max, ratio, unique);
		}
		return getValueString();
	}
	
	
	public String getValueString() {
		return String.format(HISTO_STRING, min, max, ratio);
	}
	
	public String getUniqueString() {
		return String.format(STRING_UNIQUE, unique);
	}

	
	public String getLongValueString(int brightness, Point brightestSpot) {
		return String.format(HISTO_STRING_LONG, min, max, ratio, unique, brightness, brightestSpot.x, brightestSpot.y);
	}

	
	public void computeMinMaxUnique() {
		// If every count is zero, min keeps its previous value.
		for (int i = 0; i < values.length; i++) {
			if (values[i] > 0) {
				min = i;
				break;
			}
		}
		
		int lastMax = 0;
		int maxUnique = 0;
		int maxVal = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] > 0) {
				maxUnique++;
				lastMax = i;
				if (values[i] > maxVal) {
					maxVal = values[i];
				}
			}
		}
		
		max = lastMax;
		unique = maxUnique;
		// Math.log10 returns negative infinity when no value was counted.
		histoMax = Math.log10(maxVal);
		// Example: with 4096 slots and a max of 2047, 2047/4095*100 truncates to 49.
		ratio = (int)((float) max / (values.length-1) * 100);
	}
	
	/**
	 * Determines the lowest and highest value in the value array.
	 */
	public void computeMinMax() {
		for (int i = 0; i < values.length; i++) {
			if (values[i] > 0) {
				min = i;
				break;
			}
		}
		
		max = 0;
		histoMax = 0;
		// Unlike computeMinMaxUnique, this resets max and histoMax first, so an empty histogram
		// yields 0 for both while min keeps its old value.
		for (int i = 0; i < values.length; i++) {
			if (values[i] > 0) {
				max = i;
				if (Math.log10(values[i]) > histoMax) {
					histoMax = Math.log10(values[i]);
				}
			}
		}
		
		ratio = (int)((float) max / (values.length-1) * 100);
		
		// The scaling happens after ratio is computed, so ratio still reflects the raw index.
		if (SETTINGS.isColorCam && SETTINGS.isMono16()) {
			min *= SystemSettings.SCALE_12BIT;
			max *= SystemSettings.SCALE_12BIT;			
		}
	}

	
	/**
	 * Find the highest value which represents the given number of
	 * pixels in the image.
	 * 
	 * @param pixels  Number of pixels.
	 * @return Value at which the count summed from the top exceeds the given
	 *         number of pixels, or 0.
	 */
	public int getMaxValue4Pixels(int pixels) {
		int count = 0;
		// Sums from the top down and stops before index 0, so 0 is returned if the sum never
		// exceeds the limit. Example: with count 5 at 255, count 10 at 254 and pixels 12, the
		// method returns 254.
		for (int i = values.length-1; i > 0; i--) {
			count += values[i];
			if (count > pixels) {
				return i;
			}
		}
		
		return 0;
	}

	
	public void addOutline(Outline o) {
		// The first outline becomes the merged outline itself; later ones are added into it.
		if (mergedOutline != null) {
			mergedOutline.add(o);
		}
		else {
			mergedOutline = o;
		}
	}
	
	
	public int getThreshold() {
		return threshold.getThreshold();
	}
	
	
	public double getStdDev() {
		return threshold.stdDev;
	}

	
	public static void computeAndSetUnique(Histogram h1, Histogram h2, Histogram h3) {
    	try {
    		int unique = 0;
    		// A value counts once if any of the three channels holds it, and all three histograms
    		// get the same total. An exception inside the loop is swallowed and leaves every
    		// unique field unchanged.
    		for (int i = 0; i < h1.values.length; i++) {
    			if (h1.values[i] > 0 || h2.values[i] > 0 || h3.values[i] > 0) {
    				unique++;
    			}
    		}
    		h1.unique = unique;
    		h2.unique = unique;
    		h3.unique = unique;
    	}
    	catch (Exception e) {}				
    }
	
}
