/*
 * Holds the argument patterns ScriptCommand validates against, the script file naming constants,
 * and a table of example scripts. The table is read from disk once, when the class is first
 * initialized.
 */
package de.lanlenix.firecapture.gui.script;

import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.StringUtil;

import java.io.File;
import java.util.TreeMap;

public final class ScriptConstants {
	/**
	 * Positive integers only: "0" and "000" fail, while "007" passes and parses as 7.
	 */
	public static final String REGEXP_NUMBER = "^[0-9]*[1-9][0-9]*$";
	public static final String REGEXP_NUMBER_ALLOW_ZERO = "[0-9]+";
	/**
	 * Accepts "10", "10." and "10.5", but not ".5".
	 */
	public static final String REGEXP_DOUBLE = "\\d+\\.?(\\d+)?";
	public static final String REGEXP_ONOFF = "[oO]n|[oO]ff";
	public static final String REGEXP_LIMIT = "^[0-9]*[1-9][0-9]*[smfSMF]$";
	public static final String REGEXP_GUIDE = "([wW]est|[nN]orth|[eE]ast|[sS]outh)([0-9]+$)";
	public static final String REGEXP_FILETYPE = "(AVI|SER|BMP|TIF|FIT)";
	/**
	 * Hours run 0–23, and minutes and seconds 00–59; digits may be X, as in "XX:30:00", which
	 * computeWaitTime treats as a repeating period.
	 */
	public static final String REGEXP_TIME = "([X01]?[X0-9]|2[0-3]):[X0-5][X0-9]:[X0-5][X0-9]";
	
	public static final String COMMENT = "//";
	public static final String SCRIPT_FOLDER = "scripts";
	public static final String SCRIPT_EXTENSION = ".script";
	/**
	 * Maps each example name, without its extension, to the file's text, kept sorted by name.
	 */
	public static final TreeMap<String, String> EXAMPLE_SCRIPTS = new TreeMap<String, String>();

	static {
		// The path is relative, so it resolves against the working directory. A file is loaded
		// only if it ends in .script, has "example" in its name in any case, and has non-empty
		// text.
		File scriptFolder = new File(SCRIPT_FOLDER);
		if (scriptFolder != null && scriptFolder.exists()) {
			File[] files;
			int length = (files = scriptFolder.listFiles()).length;

			for (int i = 0; i < length; ++i) {
				File file = files[i];
				if (file.toString().endsWith(".script")
						&& file.getName().toLowerCase().indexOf("example") != -1) {
					String content = FileUtil.getTextContent(file);
					if (StringUtil.notEmpty(content)) {
						EXAMPLE_SCRIPTS.put(
								file.getName().replace(".script", ""),
								content);
					}
				}
			}
		}

	}
}
