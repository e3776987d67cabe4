package de.lanlenix.firecapture.util;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {

	/**
	 * Seconds within the minute of the date, with the milliseconds as fraction: 12:30:45.500
	 * gives 45.5.
	 */
	public static double getSeconds(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.SECOND) + cal.get(Calendar.MILLISECOND) / 1000.0;
	}
}
