/*
 * Lists the commands a script line may use and turns each command's argument text into the object
 * ScriptAction.process expects. Each constant holds a regular expression that validates its
 * argument. A null pattern means either no argument or, for SetProfile and RunScript, an argument
 * checked another way. getArgument returns null for any text it cannot accept. toString,
 * getGUIString and getExampleString build sample lines from a per-command example value.
 */
package de.lanlenix.firecapture.gui.script;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.CollectionHelper;

import java.util.Iterator;

public enum ScriptCommand {
	/**
	 * SetFilter's pattern is built once, when the enum loads, from the filter names available
	 * then, joined with "|".
	 */
	AutoAlign("[oO]n|[oO]ff"), Autoguide("[oO]n|[oO]ff"), Loop(
			ScriptConstants.REGEXP_NUMBER), Guide(ScriptConstants.REGEXP_GUIDE), StartCapture(
			ScriptConstants.REGEXP_LIMIT), SetGain(
			ScriptConstants.REGEXP_NUMBER), SetExposure(
			ScriptConstants.REGEXP_DOUBLE), SetFilter(CollectionHelper
			.separatedList(Filter.getAvailableFilterNames(), "|")), SetProfile(
			null), SetFiletype(ScriptConstants.REGEXP_FILETYPE), SetTimelapseDelay(
			ScriptConstants.REGEXP_NUMBER_ALLOW_ZERO), SetDark(
			ScriptConstants.REGEXP_ONOFF), Wait(ScriptConstants.REGEXP_NUMBER), WaitTime(
			ScriptConstants.REGEXP_TIME), RunScript(null), ParkScope(null), EndLoop(
			null), DoBeep(null), ExitFC(null), Commment(null);

	private String regExp;

	private ScriptCommand(String regExp) {
		this.regExp = regExp;
	}

	/**
	 * Gives a sample line, for example "Wait 200", "ParkScope" with no argument, or "// some
	 * comment".
	 */
	public String toString() {
		if (this == ScriptCommand.Commment) {
			return new StringBuilder(ScriptConstants.COMMENT).append(" ")
					.append(getExampleString()).toString();
		} else {
			return new StringBuilder(name())
					.append((getExampleString() != null) ? " "
							+ getExampleString() : "").toString();
		}
	}

	public String getGUIString() {
		String s = getExampleString();
		if (this == ScriptCommand.Commment) {
			return new StringBuilder(ScriptConstants.COMMENT).append(" ")
					.append(s).toString();
		} else {
			// For example, Guide yields <html><b>Guide</b> West500</html> for Swing rendering.
			return String.format("<html><b>%s</b> %s</html>", new Object[] {
					name(), s != null ? s : "" });
		}
	}

	public String getExampleString() {
		switch (this) {
		case Guide: {
			return "West500";
		}
		case StartCapture: {
			return "60s";
		}
		case SetFilter: {
			// Null when no filters exist; otherwise the first name in iteration order.
			return Filter.getAvailableFilterNames().isEmpty() ? null : Filter.getAvailableFilterNames().iterator().next();
		}
		case SetProfile: {
			Iterator iterator = SystemSettings.getCurrent().getCaptureProfiles().iterator();
			if (iterator.hasNext()) {
		         CaptureProfile profile = (CaptureProfile)iterator.next();
		         return profile.getName();
		      } else {
		         return null;
		      }
		}         
		case SetFiletype: {
			return "AVI";
		}
		case WaitTime: {
			return "22:30:00";
		}
		case RunScript: {
			return "myScript.bat";
		}
		case Commment: {
			return "some comment";
		}
		// Commands that share a pattern get the same example: the on/off ones (AutoAlign,
		// Autoguide, SetDark) show On, the REGEXP_NUMBER ones (Loop, SetGain, Wait) show 200, and
		// the rest, such as SetExposure, have none.
		default: {
			if (this.regExp == null) {
				return null;
			} else if (this.regExp.equals("[oO]n|[oO]ff")) {
				return "On";			    
			} else if(this.regExp.equals(ScriptConstants.REGEXP_NUMBER)) {
				return "200";
			} else {
				return null;
			}
		}
		}
	}

	/**
	 * True when the command has a pattern or is one of the four listed; for example, ParkScope,
	 * DoBeep and ExitFC take no argument, while Wait does.
	 */
	public boolean needsArgument() {
		if (this.regExp == null) {
			if (this != SetFilter && this != SetProfile && this != StartCapture
					&& this != RunScript) {
				return false;
			}
		}

		return true;
	}

	public Object getArgument(String arg) {
		switch (this) {
		case StartCapture: {
			// REGEXP_LIMIT checks the text before parseLimit converts it.
			if (!arg.toLowerCase().matches(this.regExp)) {
				return null;
			}
			return parseLimit(arg.toLowerCase());
		}
		case SetFilter: {
			// Case-insensitive linear search: the first filter whose name matches wins, and null
			// is returned when none does.
			Iterator iterator = Filter.getAvailableFilters().iterator();
		      Filter filter;
		      do {
		         if (!iterator.hasNext()) {
		            return null;
		         }

		          filter = (Filter)iterator.next();
		      } while(!filter.getName().toLowerCase().equals(arg.toLowerCase()));

		      return filter;
		}
		case SetProfile: {
			// Same search over capture profiles: the first name match, ignoring case, wins.
			Iterator iterator = SystemSettings.getCurrent().getCaptureProfiles().iterator();
		      CaptureProfile profile;
		      do {
		         if (!iterator.hasNext()) {
		            return null;
		         }

		          profile = (CaptureProfile)iterator.next();
		      } while(!profile.getName().toLowerCase().equals(arg.toLowerCase()));

		      return profile;
		}
		case SetFiletype: {
			return parseFileType(arg);
		}
		case RunScript: {
			return arg;
		}
		default: {
			 // String.matches needs the whole text to match.
			 if (!arg.matches(this.regExp)) {
				 return null;
		     } else {
		    	 return getArgumentFromRegExp(arg);
		     }
		}
		}
	}

	/**
	 * Picks the conversion by comparing this command's pattern to the constants, so commands
	 * sharing a pattern convert alike. Any exception yields null; for example, "99999999999"
	 * passes REGEXP_NUMBER but overflows parseInt.
	 */
	private Object getArgumentFromRegExp(String arg) {
		try {
			if (this.regExp.equals(ScriptConstants.REGEXP_NUMBER)
					|| this.regExp.equals(ScriptConstants.REGEXP_NUMBER_ALLOW_ZERO)) {
				return Integer.parseInt(arg);
			} else if (this.regExp.equals(ScriptConstants.REGEXP_DOUBLE)) {
				return Float.parseFloat(arg);
			} else if (this.regExp.equals(ScriptConstants.REGEXP_TIME)) {		
				return arg;
			} else if (this.regExp.equals("[oO]n|[oO]ff")) {
				// "On" or "on" gives true and "Off" gives false; the pattern allows nothing else.
				return new Boolean(arg.toLowerCase().equals("on"));
			} else if (this.regExp.equals(ScriptConstants.REGEXP_GUIDE)) {
				// For example, "West500": stripping non-digits gives 500, and stripping digits
				// gives "West", uppercased to WEST for Direction.valueOf.
				int slewTime = Integer.parseInt(arg.replaceAll("[^0-9]", ""));
				IAutoguider.Direction dir = IAutoguider.Direction.valueOf(arg.replaceAll("\\d", "")
						.toUpperCase());
				return new IAutoguider.GuideCommand(dir, slewTime);
			}
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	private Limit parseLimit(String arg) {
		try {
			// Everything except the last character is the count, so "45m" becomes 45 minutes; the
			// caller's pattern check guarantees digits followed by a unit letter.
			Integer v = Integer.parseInt(arg.substring(0, arg.length() - 1));
		      if (arg.endsWith("s")) {
		         return new Limit(Limit.Type.SECONDS, v);
		      } else if (arg.endsWith("m")) {
		         return new Limit(Limit.Type.MINUTES, v);
		      } else if (arg.endsWith("f")) {
		         return new Limit(Limit.Type.FRAMES, v);
		      }
		      return null;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private FileType parseFileType(String arg) {
		try {
			// For example, "ser" becomes SER; an unknown name throws inside valueOf and yields
			// null.
			return FileType.valueOf(arg.toUpperCase());
		} catch (Exception ex) {
			return null;
		}
	}
}
