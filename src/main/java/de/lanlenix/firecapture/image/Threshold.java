/*
 * Builds a histogram of integer sample values, with 65520 bins in mono16 mode and 256 otherwise,
 * through repeated consider calls. From that histogram it derives a threshold at the bin where the
 * running count first passes 90% of all values, plus a fixed offset. It also derives the mean, the
 * sample variance and the standard deviation. reset clears the counts and the cached results so a
 * new set of values can be gathered.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecapture.profile.SystemSettings;

public class Threshold {

	final int[] values;
	int total = 0;
	int threshold = 0;
	double stdDev;
	
	public Threshold() {
		values = new int[SystemSettings.getCurrent().isMono16() ? 65520 : 256];	
	}
	
	public void consider(int value) {
		// Values at or above the bin count are dropped silently and are not counted in total.
		if(value < values.length) {
			values[value]++;
			total++;
		}
	}
	
	public void reset() {
		total = 0;
		threshold = 0;
		stdDev = 0;
		for(int i = 0; i < values.length; i++) {
			values[i] = 0;
		}
	}
	
	public int computeThreshold() {
		int t = 0;
		int sum = 0;
		for(int i = 0; i < values.length; i++) {
			sum += values[i];
			// With total 10, the sum must exceed 9, so the bin holding the tenth value is chosen.
			// With an empty histogram the sum never exceeds 0, so the result is 0.
			if(sum > total * 0.9) {
				t = i;
				break;
			}
		}
		threshold = t;
		return threshold;
	}
	
	public int getThreshold() {
		// A stored 0 counts as not yet computed, so it is recomputed on each call. The offset is
		// 200 for 65520 bins and 15 otherwise.
		return (threshold != 0 ? threshold : computeThreshold()) + getThresholdOffset();
	}
	
	private int getThresholdOffset() {
		return values.length == 65520 ? 200 : 15;
	}
	
	public double computeVariance() {
		double mean =computeAvg();
		double temp = 0;
		int size = 0;
		for(int i = 0; i < values.length; i++) {
			// Runs once per counted value, so the cost grows with the total count.
			for(int j = 0; j < values[i]; j++) {
				temp += (i-mean)*(i-mean);
				size++;
			}
		}
		// Divides by n-1. With exactly one value this is 0/0, which gives NaN.
		return temp / (size - 1);
	}
	
	public double computeStdDev() {
		stdDev = Math.sqrt(computeVariance());
		return stdDev;
	}
	
	public double getStdDev() {
		return stdDev;
	}
	
	public float computeAvg() {
		long sum = 0;
		int count = 0;
		for(int i = 0; i < values.length; i++) {
			sum += (long) i * values[i];
			count += values[i];
		}
		
		// With no values this is 0f/0f, which gives NaN.
		float avg = (float) sum / (float)count;
		
		return avg;
	}
	
	public static void main(String[] args) {
		int[] values = new int[] { 17, 15, 23, 7, 9, 13 };
		Threshold t = new Threshold();
		for(int value : values) {
			t.consider(value);
		}
		System.out.println(t.computeVariance());
		System.out.println(t.computeStdDev());
	}
}
