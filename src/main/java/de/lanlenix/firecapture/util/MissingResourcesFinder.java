/*
 * Prints each key of the English FireCapture bundle that a supported language's bundle lacks. For
 * each language other than English, the output is a [lang] header followed by sorted key=English
 * text lines.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.bundle.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class MissingResourcesFinder {

	public static void main(String[] args) {

		// Setting the default locale to English stops bundle lookups from falling back to the
		// machine's own locale.
		Locale.setDefault(new Locale("en"));
		ResourceBundle refBundle = ResourceBundle.getBundle("FireCapture", new Locale("en"));
		refBundle.getKeys();

		for (String lang : Resource.SUPPORTED_LANGUAGES) {
			if (lang.equals("en")) {
				continue;
			}
			ResourceBundle bundle = ResourceBundle.getBundle("FireCapture_" + lang);
			System.out.println("[" + lang + "]");
			bundle.getKeys();
			List<String> keySet = new ArrayList<>(refBundle.keySet());
			Collections.sort(keySet);
			for(String key : keySet) {
				if (!bundle.keySet().contains(key)) {
					System.out.println(key + "=" + refBundle.getString(key));
				}
			}
		}
	}
}
