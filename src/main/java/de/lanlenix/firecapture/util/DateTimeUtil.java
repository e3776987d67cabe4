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

	/**
	 * The last millisecond of the date's day, 23:59:59.999 in the default time zone, so a range
	 * ending there takes in the whole end day; null stays null.
	 */
	public static Date endOfDay(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}
}
