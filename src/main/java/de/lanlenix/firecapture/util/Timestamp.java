/*
 * Renders time strings as pixel arrays cut from a bitmap strip holding one WIDTH-wide glyph per
 * character of CHARS, and converts local times to UT by shifting Date values. The glyph map and
 * HEIGHT are filled lazily on first use through getMap or convertToImage, and initMap can also
 * swap DF for a numeric pattern. getDigitsFromTime passes the text from getDateStringFromTime,
 * which chooses local or UT output from the current SystemSettings, through convert to get one
 * glyph array per character.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * @TODO: make threadsafe
 *
 */
public final class Timestamp {
	
	private static final String UT = "UT ";
	private static final String IMG_PATH = "/de/lanlenix/firecapture/util/timestamp.bmp";
	private static BufferedImage IMG;
	private static HashMap<Character, short[]> map;
	private static final String CHARS = "0123456789.:UT";
	// .NET ticks (100 ns units) at 1970-01-01
	public final static long TICKS_1970 = 621355968000000000L;
	public static int WIDTH = 10;
	public static int HEIGHT = 0;
	private static TimeZone TZ = TimeZone.getDefault();
	/**
	 * Built once at class load from the settings' day and time patterns plus milliseconds; initMap
	 * may replace it.
	 */
	private static SimpleDateFormat DF = new SimpleDateFormat(SystemSettings.getCurrent().dayPattern + " " + SystemSettings.getCurrent().timePattern + ".SSS"); 
	
	private static void initMap() {
		
		try {
			map = new HashMap<Character, short[]>();
			IMG = ImageIO.read(Timestamp.class.getResource(IMG_PATH));
			HEIGHT = IMG.getHeight();
			short[] raw = new short[IMG.getWidth()*HEIGHT]; 
			ImageUtil.convertToRaw(IMG, raw);
			// CHARS.charAt(i) maps to columns i*WIDTH up to (i+1)*WIDTH of the strip, so the order
			// of CHARS must match the image; on IOException IMG stays null and map stays empty.
			for (int i = 0; i < CHARS.length(); i++) {
				short[] s = ImageUtil.createSubArray(raw, new Rectangle(i*WIDTH, 0, WIDTH, IMG.getHeight()), IMG.getWidth());	
				map.put(CHARS.charAt(i), s);
			}	
			
			map.put(' ', new short[IMG.getWidth()*HEIGHT]);
			map.put('-', new short[IMG.getWidth()*HEIGHT]);
			map.put('_', new short[IMG.getWidth()*HEIGHT]);
			// MMM produces month names, which have no glyph, so in both listed cases a purely
			// numeric layout is used instead.
			if (DF.toPattern().indexOf("MMM") != -1 || DF.toPattern().indexOf("KK") != -1)
				DF = new SimpleDateFormat("yyyyMMdd HHmmss.SSS");
		} catch (IOException e) {
			Log.logError("Timestamp image not found", e);
			e.printStackTrace();
		}
	}
	
	private static HashMap<Character, short[]> getMap() {
		if (map == null)
			initMap();
		return map;
	}


	public static short[][] getDigits(String timestamp) {
		return convert(timestamp);
	}
	
	public static BufferedImage convertToImage(String timestamp) {
		if (map == null)
			initMap();
		
		if (IMG == null)
			return null;
		
		try {
			BufferedImage[] images = new BufferedImage[timestamp.length()];
			
			for (int i = 0; i < timestamp.length(); i++) {
				char c = timestamp.charAt(i);
				// Only digits can be drawn here; any other character, such as ':' or '.', makes
				// the whole result null, and so does an empty string.
				if (!Character.isDigit(c))
					return null;
				images[i] = IMG.getSubimage(Character.getNumericValue(c)*WIDTH, 0, WIDTH, IMG.getHeight());
			}
			
			if (images.length == 0)
				return null;
			
			BufferedImage finalImg = new BufferedImage(images.length*WIDTH, IMG.getHeight(), images[0].getType());
			Graphics2D g2 = finalImg.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			for (int i = 0; i < images.length; i++) {	
				g2.drawImage(images[i], i * WIDTH, 0, WIDTH, IMG.getHeight(), null);
			}
			return finalImg;
		} catch (Exception e) {
			return null;
		}
	}
	
	private static short[][] convert(String timestamp) {
		short[][] digits = new short[timestamp.length()][];
			
		for (int i = 0; i < timestamp.length(); i++) {
			Character c = timestamp.charAt(i);
			// Characters without a glyph, such as letters, are drawn as the '0' glyph rather than
			// failing.
			digits[i] = getMap().get(c) == null ? getMap().get('0') : getMap().get(c);
		}
		
		return digits;
	}
	
	public static Date getDateFromMSNano(long nanoTicks) {
		// Ticks are 100 ns units, so dividing the distance from TICKS_1970 by 10000 gives epoch
		// milliseconds; TICKS_1970 + 20000 yields 2 ms after the epoch.
		return new Date((nanoTicks - TICKS_1970) / 10000);
	}


	public static Date getDateUT() {
		try
		{
			// Shifts the instant so that formatting it in the local zone shows the UT clock; with
			// a +1h zone and 1h DST savings, a summer 14:00 becomes 13:00 and then 12:00. The
			// second check skips the extra hour when the shifted time has already left daylight
			// time.
			Date ret = new Date(new Date().getTime() - TZ.getRawOffset());
			if (TZ.inDaylightTime(ret)) {
				Date dstDate = new Date(ret.getTime() - TZ.getDSTSavings());
				if (TZ.inDaylightTime(dstDate)) {
					ret = dstDate;
				}
			}
			
			return ret;
		} catch (Throwable e)
		{
			
		}
		return new Date();
	}
	
	public static String getLocalTimeDiffString() {
		if (SystemSettings.getCurrent().isUseTimeUT())
			return UT;
		// Whole hours truncated toward zero: an offset of +5:30 gives "UT +5h", -3:00 gives "UT
		// -3h", and zero gives plain "UT ".
		int offset = TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000;
		if (offset == 0)
			return UT;
		return UT + (offset > 0 ? "+" : "") + offset + "h";
	}

	/**
	 * @param timeMS local time in ms 
	 * @return UT
	 */
	public static Date getUT(long timeMS) {
		
		// Zero means no time was given, so the current UT is used.
		if (timeMS == 0)
			return getDateUT();
		
		try
		{
			Date ret = new Date(timeMS - TZ.getRawOffset());
			if (TZ.inDaylightTime(ret)) {
				Date dstDate = new Date(ret.getTime() - TZ.getDSTSavings());
				if (TZ.inDaylightTime(dstDate)) {
					ret = dstDate;
				}
			}
			
			return ret;
		} catch (Throwable e)
		{
			Log.logError("Timestamp->getDateUT", e);
			return getDateUT();
		}
	}
	
	public static String getDateStringFromTime(Date date) {
		
		if (!SystemSettings.getCurrent().isUseTimeUT())
			return DF.format(date);
		
		try
		{
			// Uses the current default zone, not the TZ captured at class load.
			TimeZone tz = TimeZone.getDefault();
			Date ret = new Date(date.getTime() - tz.getRawOffset());
			if (tz.inDaylightTime(ret)) {
				Date dstDate = new Date(ret.getTime() - tz.getDSTSavings());
				if (tz.inDaylightTime(dstDate)) {
					ret = dstDate;
				}
			}
			
			return UT + DF.format(ret);
		} catch (Throwable e)
		{
			Log.logError("Timestamp->getDateUT", e);
			return "";
		}
	}
	
	/**
	 * The current time as getDateStringFromTime prints it, to the millisecond.
	 */
	public static String getDateStringFromNano() {
		return getDateStringFromTime(new Date());
	}

	/**
	 * Adds half the configured capture limit to now, so a 60000 ms limit gives now plus 30000 ms;
	 * with no limit or a zero duration, now is returned unchanged.
	 */
	public static Date midCapture(IFireCam cam) {
		
		Date date =  now();
		Limit l = SystemSettings.getCurrent().currentFilter.getLimit();
		if (l == null)
			return date;
		int duration = l.getDurationInMS(cam);
		if (duration == 0)
			return date;
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MILLISECOND, duration / 2);
		
		return cal.getTime();
		
	}

	public static Date now() {
		// UT time or WinJUPOS naming
		if (SystemSettings.getCurrent().isUseTimeUT() || SystemSettings.getCurrent().winJUPOSNaming)
			return getDateUT();
		else {
		
			return new Date();
		}

	}

	public static short[][] getDigitsFromTime(Date d) {
		return getDigits(getDateStringFromTime(d));
		
	}

}
