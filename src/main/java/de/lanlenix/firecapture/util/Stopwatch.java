package de.lanlenix.firecapture.util;

import java.util.HashMap;

/**
 * Simple stopwatch for debugging runtime.
 */
public class Stopwatch {
	/**
	 * Milliseconds per second, minute and hour, matched against durations taken from
	 * System.currentTimeMillis().
	 */
	static final long S = 1000;
	static final long M = 60*S;
	static final long H = 60*M; 

	// Note: profiling is not exactly thread safe, but we don't care
	// for this code
	private static class Measure {
		long time;
		long sum;
		long count;
	}
	public final static HashMap<String, Measure> PROFILE = new HashMap<String, Measure>();

	public static void profileStart(String string) {
		Measure m = PROFILE.get(string);
		if (m == null) {
			m = new Measure();
			PROFILE.put(string, m);
		}
		m.time = System.nanoTime();
		// Runs are counted at start, so a start that is never stopped still counts as a run.
		m.count++;
	}

	public static void profileStop(String string) {
		Measure m = PROFILE.get(string);
		if (m == null) {
			System.out.println("profiling failed: profileStart for " + string + " missing");
			return;
		}
		
		long time = System.nanoTime();
		m.sum += (time - m.time);

		// Prints progress only on every 1,000,000th run; sum is in nanoseconds, so dividing by
		// 1,000,000 gives ms.
		if ((m.count % 1000000) == 0) {
			System.out.println(string + ":\t" 
							   + "Runs: " + m.count 
							   + " Time: " + m.sum/1000000 + " ms");
		}
	}

	private long time = System.currentTimeMillis();

	public Stopwatch() {
	}
	
	/**
	 * Start new measure point.
	 */
	public void start() {
		time = System.currentTimeMillis();
	}
	
	/**
	 * Stop measure point and print measured duration to stdout
	 */
	public void stop() {
		print("Duration: ", System.currentTimeMillis() - time);
		time = System.currentTimeMillis();
	}
	
	/**
	 * Print formatted duration
	 * @param message
	 * @param duration
	 */
	private void print(String message, long duration) {
		String formattedTime = "";
		// For example 3,725,000 ms prints "1:02:05", 65,000 ms prints "1:05" and 5,042 ms prints
		// "5.042".
		if (duration >= H) 
			formattedTime = String.format("%d:%02d:%02d", duration / H, (duration % H) / M, (duration % M) / S);
		else if (duration >= M) 
			formattedTime = String.format("%d:%02d", duration / M, (duration % M) / S);
		else formattedTime = String.format("%d.%03d", duration / S, duration % S);
		System.out.println((message != null ? message : "") + " " + formattedTime);
	}
	
	
	public static void printProfiling() {
		Stopwatch.printProfiling(0);
	}
	
	/**
	 * Print all stored profiling data whith overall timings of more than minDurationInMS if any.
	 * 
	 * @param minDurationInMS
	 */
	public static void printProfiling(int minDurationInMS) {
		for (String id : PROFILE.keySet()) {
			Measure m = PROFILE.get(id);
			// Strictly greater, so the default of 0 still hides ids under 1 ms in total. Avg uses
			// integer division, so averages below 1 ms print as 0.
			if (m.sum / 1000000 > minDurationInMS)
				System.out.println(id + ":\t" 
						   + "Runs: " + m.count 
						   + " Time: " + m.sum/1000000 + " ms"
						   + " Avg: " + m.sum/(1000000*m.count) + " ms");
		}		
	}
	
	/**
	 * Reset profiling data
	 */
	public static void resetProfile() {
		PROFILE.clear();
	}


}
