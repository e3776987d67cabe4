/*
 * Shows a country's flag on one listed day of the year. getFlag looks up the default locale's
 * country in a table of day.month strings and compares it with today's date formatted the same
 * way. Only on a match does load read that country's GIF from a zip on the classpath. Any error is
 * logged, and the result is then null.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;

public class Flags {

	private static final String FILE = "resources/flags.zip";
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd.MM");
	/**
	 * The keys are two-letter country codes and the values use the dd.MM form of FORMAT; IN and AU
	 * share 26.01.
	 */
	private static final HashMap<String,String> MAP = new HashMap<>();
	
	static {
		MAP.put("DE", "03.10");
		MAP.put("AT", "26.10");
		MAP.put("CH", "01.08");
		MAP.put("FR", "14.07");
		MAP.put("ES", "12.10");
		MAP.put("PT", "10.06");
		MAP.put("GR", "28.10");
		MAP.put("US", "04.07");
		MAP.put("CA", "01.07");
		MAP.put("BR", "07.09");
		MAP.put("CN", "01.10");
		MAP.put("IT", "02.06");
		MAP.put("IN", "26.01");
		MAP.put("JP", "11.02");
		MAP.put("NZ", "06.02");
		MAP.put("RU", "12.06");
		MAP.put("SE", "06.06");
		MAP.put("NO", "17.05");
		MAP.put("FI", "06.12");
		MAP.put("PL", "11.11");
		MAP.put("AU", "26.01");
		MAP.put("IE", "17.03");
	}
	
	/**
	 * This returns null when the country has no entry, the date differs or loading throws. "Today"
	 * is taken in the default time zone.
	 */
	public static ImageIcon getFlag() {
		try {
			final String date = MAP.get(Locale.getDefault().getCountry());
			System.out.println("Date: " + date);
			if (date != null && FORMAT.format(new Date()).equals(date)) {
				System.out.println("Load: flag");
				return load(Locale.getDefault().getCountry());
			}
			return null;
		} catch (Throwable e) {
			Log.logError("flag", e);
		}			
		return null;
	}

	/**
	 * Entries are scanned in order until the name exactly matches the country code plus ".gif".
	 * readAllBytes reads only the current entry's data, and null is returned when no entry
	 * matches.
	 */
	private static ImageIcon load(String country) throws URISyntaxException, ZipException, IOException {
		ImageIcon gif = null;
		InputStream zipIn = Flags.class.getClassLoader().getResourceAsStream(FILE);
		ZipInputStream zip = new ZipInputStream(zipIn);
		ZipEntry entry;
		while ( (entry = zip.getNextEntry()) != null) {
			System.out.println("entry: " + entry.getName() + ", " + entry.getSize());
			if (entry.getName().equals(country + ".gif")) {
				gif = new ImageIcon(zip.readAllBytes());
				FileUtil.close(zipIn, zip);
				break;
			}
		}
		// The streams are closed on both the found and not-found paths.
		FileUtil.close(zipIn, zip);
		return gif;
	}
	
}
