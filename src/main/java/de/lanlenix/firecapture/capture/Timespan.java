/*
 * Records one interval in three clocks: Timestamp.now(), the local system clock and UT. start()
 * stamps all three, stop() stamps the end, and the getters derive midpoints and duration. Before
 * stop() the span is open: each midpoint equals its start and the duration is 0.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.util.Timestamp;

import java.util.Calendar;
import java.util.Date;

public class Timespan implements Comparable<Timespan> {

	public Date start;
	public Date startLocal;
	public Date startUT;
	public Date end;
	public Date endLocal;
	public Date endUT;

	public static Timespan start() {
		Timespan t = new Timespan();
		t.start = Timestamp.now();
		t.startLocal = new Date();
		t.startUT = Timestamp.getDateUT();
		return t;
	}

	public void stop() {
		end = Timestamp.now();
		endLocal = new Date();
		endUT = Timestamp.getDateUT();
	}

	public Date getMidDate() {
		// Half the span in milliseconds added to the start; e.g. a 10,000 ms span gives a midpoint
		// 5,000 ms after start.
		int diff = end != null ? (int) ((end.getTime() - start.getTime()) / 2) : 0;

		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		cal.add(Calendar.MILLISECOND, diff);
		return cal.getTime();
	}

	public Date getMidDateLocal() {
		int diff = endLocal != null ? (int) ((endLocal.getTime() - startLocal.getTime()) / 2) : 0;

		Calendar cal = Calendar.getInstance();
		cal.setTime(startLocal);
		cal.add(Calendar.MILLISECOND, diff);
		return cal.getTime();
	}

	public Date getMidDateUT() {
		int diff = endUT != null ? (int) ((endUT.getTime() - startUT.getTime()) / 2) : 0;

		Calendar cal = Calendar.getInstance();
		cal.setTime(startUT);
		cal.add(Calendar.MILLISECOND, diff);
		return cal.getTime();
	}

	public double getDurationInSec() {
		// Milliseconds divided by 1000.0 give fractional seconds, e.g. 2,500 ms gives 2.5.
		return end == null ? 0 : (end.getTime() - start.getTime()) / 1000.0;
	}

	@Override
	public int compareTo(Timespan o) {
		if (start != null && o.start != null)
			return start.compareTo(o.start);

		// Returned whenever either start is missing, whatever the order of the comparison.
		return -1;
	}
}
