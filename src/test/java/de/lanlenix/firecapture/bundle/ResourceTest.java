package de.lanlenix.firecapture.bundle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ResourceTest {

	private static final Pattern CALL = Pattern.compile("Resource\\s*\\.\\s*getString\\s*\\(");
	private static final Pattern LITERAL = Pattern.compile("\"([^\"]*)\"");

	/**
	 * Every key the sources pass to Resource.getString: literal keys (also both sides of a
	 * conditional), keys built as "Prefix." + name() from the constants of the file's enum, and
	 * keys handed through a wrapper method whose String parameter is passed on.
	 */
	private static Set<String> usedKeys() throws IOException {
		Set<String> keys = new TreeSet<>();
		List<Path> files;
		try (Stream<Path> s = Files.walk(Path.of(System.getProperty("basedir", "."), "src/main/java"))) {
			files = s.filter(p -> p.toString().endsWith(".java")).toList();
		}
		for (Path file : files) {
			String src = Files.readString(file);
			Matcher call = CALL.matcher(src);
			while (call.find()) {
				String arg = firstArgument(src, call.end());
				List<String> literals = new ArrayList<>();
				LITERAL.matcher(arg).results().forEach(r -> literals.add(r.group(1)));
				if (arg.matches("\"[^\"]*\"\\s*\\+\\s*name\\(\\)")) {
					Matcher e = Pattern.compile("enum\\s+\\w+\\s*\\{([^;]*);").matcher(src);
					assertTrue(e.find(), file + ": no enum for " + arg);
					for (String constant : e.group(1).split(","))
						keys.add(literals.get(0) + constant.trim());
				} else if (!literals.isEmpty()) {
					keys.addAll(literals);
				} else {
					Matcher w = Pattern.compile("(\\w+)\\s*\\(\\s*String\\s+" + Pattern.quote(arg) + "\\s*\\)").matcher(src);
					assertTrue(w.find(), file + ": key not traceable: " + arg);
					Pattern.compile("(?<![\\w.])" + w.group(1) + "\\s*\\(\\s*\"([^\"]+)\"").matcher(src).results()
							.forEach(r -> keys.add(r.group(1)));
				}
			}
		}
		return keys;
	}

	/** The text of the first argument of a call whose '(' ends just before start. */
	private static String firstArgument(String src, int start) {
		int depth = 0;
		for (int i = start;; i++) {
			char c = src.charAt(i);
			if (c == '"' || c == '\'') {
				while (src.charAt(++i) != c)
					if (src.charAt(i) == '\\') i++;
			} else if (c == '(') {
				depth++;
			} else if ((c == ')' && depth-- == 0) || (c == ',' && depth == 0)) {
				return src.substring(start, i).trim();
			}
		}
	}

	@Test
	void everyKeyTheCodeUsesHasAValue() throws IOException {
		Set<String> keys = usedKeys();
		// one key of each kind: literal, conditional, enum name, wrapper method
		assertTrue(keys.containsAll(List.of("HPC.ok", "Autoguider.disabledWarningSurface", "Settings.AVI",
				"SettingsCategory.Misc", "TimelapseUI.title", "SessionBrowser.sessions")), keys.toString());
		List<String> missing = keys.stream().filter(k -> Resource.getString(k).equals("!" + k + "!")).toList();
		assertEquals(List.of(), missing);
		assertEquals("!no.such.key!", Resource.getString("no.such.key"));
	}

	@Test
	void argumentsAreFormattedOnlyWhenGiven() {
		assertEquals("Max ({0}x{1})", Resource.getString("CameraPanel.maxWidthHeight"));
		assertEquals("Max (640x480)", Resource.getString("CameraPanel.maxWidthHeight", "640", "480"));
		// without arguments an apostrophe is left as it is; MessageFormat would drop it
		assertEquals("Don't show this message again", Resource.getString("SkipDialog.dontShowAgain"));
	}

	@Test
	void valuesUsedAsDataKeepTheirForm() {
		assertEquals(".txt", Resource.getString("SessionBrowser.15"));
		assertTrue(Resource.getString("OptionsDialog.debayerAlgorithm").contains(":"));
		assertTrue(Resource.getString("OptionsDialog.bayerPattern").contains(":"));
		assertTrue(String.format(Resource.getString("DeBayer.freeDiskSpace"), 300L, 20L).matches("\\D*300\\D+20\\D*"));
	}
}
