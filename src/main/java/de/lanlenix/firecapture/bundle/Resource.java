package de.lanlenix.firecapture.bundle;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's texts, from the bundle FireCapture.properties at the classpath root.
 * A missing key gives "!key!" and never throws, since texts are read in static initialisers.
 */
public final class Resource {

	public static final String[] SUPPORTED_LANGUAGES = { "en" };

	private static final String BUNDLE_NAME = "FireCapture";

	private static ResourceBundle bundle;

	private Resource() {
	}

	private static synchronized ResourceBundle getBundle() {
		if (bundle == null) {
			bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		}
		return bundle;
	}

	public static String getString(String key) {
		try {
			return getBundle().getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getString(String key, Object... args) {
		String pattern = getString(key);
		if (args == null || args.length == 0) {
			return pattern;
		}
		return MessageFormat.format(pattern, args);
	}
}
