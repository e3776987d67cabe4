/*
 * Turns script text into ScriptAction entries and validates them. Each newline-separated line goes
 * to the single-line parse with its zero-based index, and the first ParseException ends parsing as
 * a ScriptError carrying that row. A script of only comments is rejected, and Loop and EndLoop
 * must then form ordered, non-nested pairs. Null means valid, and the caller's list is filled
 * either way.
 */
package de.lanlenix.firecapture.gui.script;

import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ScriptParser {

	/**
	 * Returns null for an empty line; otherwise returns the matched command, its converted
	 * argument and the row. The ParseException offset is always 0.
	 */
	private static ScriptAction parse(String cmd, int row) throws ParseException {
		if (StringUtil.isEmpty(cmd)) return null;

		// space shrinking
		cmd = cmd.replaceAll("\\s+", " ").trim();

		// split
		String[] lines = cmd.split(" ");
		if (lines.length == 0) {
			throw new ParseException("Command missing", 0);
		}

		ScriptCommand sc = null;
		Object argument = null;
		for (ScriptCommand c : ScriptCommand.values()) {

			String line = lines[0].toLowerCase();
			// A first token beginning with // makes the whole line a comment, whatever follows it.
			if (line.startsWith("//")) {
				sc=ScriptCommand.Commment;
				break;
			}

			if (c.name().toLowerCase().equals(line)) {
				sc = c;
				break;
			}
		}

		if (sc == null) {
			throw new ParseException("Command invalid", 0);
		}
		if (sc.needsArgument()) {
			if (lines.length < 2) {
				throw new ParseException("Argument missing", 0);
			}

			// The argument is the rest of the collapsed line, so "runscript  my   job.sh" passes
			// "my job.sh" with single spaces.
			argument = sc.getArgument(cmd.substring(lines[0].length()).trim());
			if (argument == null) {
				throw new ParseException("Argument invalid", 0);
			}

			if (sc == ScriptCommand.RunScript) {
				String script = (String)argument;
				if (!new File(script).exists()) {
					throw new ParseException("Script file: "+script+" doesn't exists (needs to sit in FC main folder)", 0);
				}

				// The file must exist, resolved against the working directory, and must end in
				// .bat on Windows or .sh elsewhere, compared case-insensitively.
				String allowed = SystemInfo.IS_OS_WINDOWS ? ".bat" : ".sh";
				if (!script.toLowerCase().endsWith(allowed)) {
					throw new ParseException("Only "+allowed+" types are allowed as script files", 0);
				}
			}
		}
		return new ScriptAction(sc, argument, row);
	}

	public static ScriptError parse(List<ScriptAction> actions, String script) {

		// split into lines
		int row = 0;
		for (String s : script.split("\\n")) {
			try {
				ScriptAction sc = parse(s, row);
				if (sc != null) actions.add(sc);
			} catch (ParseException e) {
				return new ScriptError(e.getMessage(), row);
			}
			// Empty lines still advance row, so reported rows match the script's lines counted
			// from 0.
			row++;

		}

		// check if any real commands
		if (actions.isEmpty() || actions.size() == positions(actions, ScriptCommand.Commment).size())
			return new ScriptError("No commands provided");

		positions(actions, ScriptCommand.Loop);
		ScriptError error = null;
		error = checkPair(actions, ScriptCommand.Loop, ScriptCommand.EndLoop, true);
		if (error != null) return error;

		return null;
	}

	public static int nextPosition(List<ScriptAction> actions, ScriptCommand sc, int start) {
		for (int i=start; i<actions.size();i++) {
			if (actions.get(i).command == sc) {
				return i;
			}
		}
		return -1;
	}

	private static List<Integer> positions(List<ScriptAction> actions, ScriptCommand sc) {
		List<Integer> positions = new ArrayList<Integer>();
		for (int i=0; i<actions.size(); i++) {
			if (actions.get(i).command == sc) {
				positions.add(i);
			}
		}
		return positions;
	}

	/**
	 * Compares the ascending index lists of a and b position by position. Loop at 0,3 with EndLoop
	 * at 2,5 passes. Loop at 0,1 with EndLoop at 2,3 fails at the second Loop, because 1 lies
	 * before the previous end at 2, and the error row is the action index 1. With unequal counts
	 * and sameSize set, the command with fewer occurrences is reported missing.
	 */
	private static ScriptError checkPair(List<ScriptAction> actions, ScriptCommand a, ScriptCommand b, boolean sameSize) {

		List<Integer> aPositions = positions(actions, a);
		List<Integer> bPositions = positions(actions, b);

		if (aPositions.isEmpty() && bPositions.isEmpty()) return null;

		if (aPositions.size() != bPositions.size() && sameSize) {
			return new ScriptError(String.format("%s missing", aPositions.size() > bPositions.size() ? b.name() : a.name()));
		}

		if (!aPositions.isEmpty() && aPositions.size() == bPositions.size()) {
			int end = -1;
			for (int i=0; i<aPositions.size(); i++) {
				if (aPositions.get(i) > bPositions.get(i)) {
					return new ScriptError(String.format("%s needs to be before %s", a.name(), b.name()));
				}

				if (end != -1 && aPositions.get(i) < end) {
					return new ScriptError("No nested loops allowed !", aPositions.get(i));
				}
				end = bPositions.get(i);
			}
		}

		return null;
	}
}
