/*
 * Maps keyboard keys to application actions, with one Shortcut for each Key constant held in the
 * shared SHORTCUTS list. When the class loads, initShortcuts reads the saved "KEY=COMMAND" tokens
 * from the system settings, or sets defaults when none are stored. getPropertiesString writes the
 * mappings back in the same comma-separated form. At run time, processAction turns a KeyEvent into
 * a Key through findKey, looks up that key's Shortcut and runs its action.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.common.Action.Command;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JTextField;

public class Shortcut {

	public enum Key {
		F1(KeyEvent.VK_F1), F2(KeyEvent.VK_F2), F3(KeyEvent.VK_F3), F4(KeyEvent.VK_F4),
		F5(KeyEvent.VK_F5), F6(KeyEvent.VK_F6), F7(KeyEvent.VK_F7), F8(KeyEvent.VK_F8), F9(KeyEvent.VK_F9),
		F10(KeyEvent.VK_F10), F11(KeyEvent.VK_F11), F12(KeyEvent.VK_F12),
		ESC(KeyEvent.VK_ESCAPE), SPACE(KeyEvent.VK_SPACE), ENTER(KeyEvent.VK_ENTER),
		UP(KeyEvent.VK_UP), DOWN(KeyEvent.VK_DOWN), LEFT(KeyEvent.VK_LEFT), RIGHT(KeyEvent.VK_RIGHT),
		DEL(KeyEvent.VK_DELETE),
		PageUP(KeyEvent.VK_PAGE_UP), PageDown(KeyEvent.VK_PAGE_DOWN),
		CTRL_ARROWS, SHIFT_ARROWS, ALT_ARROWS,
		a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z;
		
		/**
		 * Stays 0 for the letters and the three arrow combos, so findKey's getKeyCode() > 0 test
		 * keeps them from ever matching on key code.
		 */
		int code;
		
		Key() {
		}
		
		Key(int keyCode) {
			code = keyCode;
		}
		
		public static Key findKey(KeyEvent ev) {
			// Modified arrows are resolved before the plain arrow keys are tried. Control wins
			// over shift, and shift over alt, so Ctrl+Shift+Left gives CTRL_ARROWS.
			if((ev.isControlDown() || ev.isShiftDown() || ev.isAltDown()) && isArrowKey(ev)) {
				return ev.isControlDown() ? CTRL_ARROWS : (ev.isShiftDown() ? SHIFT_ARROWS : ALT_ARROWS); 
			}
			// Constants are tried in declaration order and the first match wins.
			for(Key k : Key.values()) {
				if(ev.getKeyCode() > 0 && ev.getKeyCode() == k.code) return k;
				if(ev.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
					// The typed character is lowercased and compared with the constant name, so a
					// shifted 'H' still matches h. Character 127 is the delete character.
					if(Character.toString(ev.getKeyChar()).toLowerCase().equals(k.name())) return k;
					if(k == DEL && ev.getKeyChar() == 127) return k;
				}
			}
			
			
			// getShortcut(null) returns null, so an unmatched event is ignored by processAction.
			return null;
		}
	
		/**
		 * The modified arrow keys take only the commands that move or resize the ROI, every other
		 * key all actions but those.
		 */
		public List<Action> getSupportedActions() {
			boolean arrows = this == CTRL_ARROWS || this == SHIFT_ARROWS || this == ALT_ARROWS;
			List<Action> actions = new ArrayList<Action>();
			for(Action a : Action.getAllActions()) {
				// Comparing the two booleans keeps ROI commands only when this is a combo key, and
				// every other command only when it is not.
				if(arrows == (a.command == Command.MOVE_ROI || a.command == Command.RESIZE_ROI)) {
					actions.add(a);
				}
			}
			return actions;
		}
	
		public String toString() {
			switch(this) {
			case CTRL_ARROWS: return "CTRL + Arrows";
			case SHIFT_ARROWS: return "SHIFT + Arrows";
			case ALT_ARROWS: return "ALT + Arrows";
			default: return super.toString();
			}
		}
	}
	
	/**
	 * Holds one entry per Key in enum order; getAllShortcuts fills it the first time it finds the
	 * list empty.
	 */
	public static final List<Shortcut> SHORTCUTS = new ArrayList<Shortcut>();
	
	Key key;
	Action action;
	String filter;
	
	static {
		// Runs once at class load, so SystemSettings.getCurrent() must already be usable by then.
		initShortcuts();
	}

	public Shortcut(Key aKey) {
		key = aKey;
	}
	
	public static boolean isArrowKey(KeyEvent ev) {
		if(ev.getKeyCode() != KeyEvent.VK_LEFT &&
		   ev.getKeyCode() != KeyEvent.VK_RIGHT &&
		   ev.getKeyCode() != KeyEvent.VK_UP &&
		   ev.getKeyCode() != KeyEvent.VK_DOWN) {
			return false;
		}
		
		return true;
	}
	
	public static String getPropertiesString() {
		StringBuffer sb = new StringBuffer();
		for(Shortcut s : getAllShortcuts()) {
			if(s.action == null) continue;
			// A FILTER action has its filter appended straight after the command, so key r with
			// filter "R" writes "r=FILTERR,". The trailing comma is harmless because
			// StringTokenizer skips empty tokens.
			sb.append(s.key.name()).append("=")
			  .append(s.action.command.name())
			  .append((s.action.command == Command.FILTER) ?
					  s.action.filter :
					  "")
			  .append(",");
		}
		return sb.toString();
	}
	
	private static void initShortcuts() {
		String props = SystemSettings.getCurrent().getShortcutsString();
		// Only a null string selects the defaults; an empty string yields no tokens and leaves
		// every key unmapped.
		if(props != null) {
			StringTokenizer token = new StringTokenizer(props, ",");
			while(token.hasMoreTokens()) {
				String nextToken = token.nextToken();
				if(nextToken != null) {
					initShortcut(nextToken);
				}
			}
		} else {
			setDefaultShortcuts();
		}
	}
	
	private static void initShortcut(String prop) {
		try {
			String[] s = prop.split("=");
			// Tokens without exactly one '=' are skipped.
			if(s.length != 2) return;
			
			// Key.valueOf and Command.valueOf throw on unknown names. The catch logs and skips
			// only that token, so the remaining tokens still load.
			Shortcut c = getShortcut(Key.valueOf(s[0])); 
			if(c == null) return;
			
			if(s[1].startsWith(Command.FILTER.name())) {
				// A bare "FILTER" with no name leaves the key unmapped.
				if(s[1].length() > Command.FILTER.name().length()) {
					c.action = Action.getFilterAction(s[1].substring(Command.FILTER.name().length()));
				}
			} else {
				c.action = Action.getAction(Command.valueOf(s[1]));
			}
		} catch(Throwable t) {
			Log.logError("Could not init shortcut: "+prop, t);
		}
	}
	
	/**
	 * Reads an action back from Action.getPropertiesString(), e.g. "START", "FILTERRed" or
	 * "SETTINGSDebayer". Returns null for an unknown filter or setting; an unknown command throws.
	 */
	public static Action initAction(String prop) {
		// The length check sends a bare "FILTER" or "SETTINGS" on to Command.valueOf.
		if(prop.startsWith(Command.FILTER.name()) && prop.length() > Command.FILTER.name().length()) {
			return Action.getFilterAction(prop.substring(Command.FILTER.name().length()));
		}
		if(prop.startsWith(Command.SETTINGS.name()) && prop.length() > Command.SETTINGS.name().length()) {
			return Action.getSettingsAction(prop.substring(Command.SETTINGS.name().length()));
		}
		return Action.getAction(Command.valueOf(prop));
	}
	
	public static List<Shortcut> getAllShortcuts() {
		// The first call, made from the static initializer, creates the entries; later calls
		// return the same list, so mappings persist.
		if(SHORTCUTS.isEmpty()) {
			for(Key key : Key.values()) {
				SHORTCUTS.add(new Shortcut(key));
			}
		}
		return SHORTCUTS;
	}
	
	private static void setDefaultShortcuts() {
		// Every Key has an entry, so getShortcut never returns null here. Keys not listed stay
		// unmapped.
		getShortcut(Key.ESC).action = Action.getAction(Command.STOP);
		getShortcut(Key.F1).action = Action.getAction(Command.SNAPSHOT);
		getShortcut(Key.ENTER).action = Action.getAction(Command.START);
		getShortcut(Key.CTRL_ARROWS).action = Action.getAction(Command.MOVE_ROI);
		getShortcut(Key.SHIFT_ARROWS).action = Action.getAction(Command.RESIZE_ROI);
		
		getShortcut(Key.h).action = Action.getAction(Command.HISTO);
		getShortcut(Key.f).action = Action.getAction(Command.FOCUS);
		getShortcut(Key.c).action = Action.getAction(Command.RETICLE);
		getShortcut(Key.e).action = Action.getAction(Command.EPHEM);
		
		getShortcut(Key.DOWN).action = Action.getAction(Command.GAIN_MINUS);
		getShortcut(Key.UP).action = Action.getAction(Command.GAIN_PLUS);
		getShortcut(Key.DOWN).action = Action.getAction(Command.GAIN_MINUS);
		getShortcut(Key.LEFT).action = Action.getAction(Command.EXP_MINUS);
		getShortcut(Key.RIGHT).action = Action.getAction(Command.EXP_PLUS);
		
		getShortcut(Key.r).action = Action.getFilterAction("R");
		getShortcut(Key.b).action = Action.getFilterAction("B");
		getShortcut(Key.g).action = Action.getFilterAction("G");
		getShortcut(Key.u).action = Action.getFilterAction("UV");
		getShortcut(Key.i).action = Action.getFilterAction("IR");

	}
	
	public static Shortcut getShortcut(Key key) {
		if(key == null) return null;
		
		for(Shortcut s : getAllShortcuts()) {
			// Compares by identity, which is enough for enum constants.
			if(s.key == key) return s;
		}
		
		return null;
	}
	
	public static Shortcut getShortcut(Command command) {
		for(Shortcut s : getAllShortcuts()) {
			// With several keys bound to one command, the first in Key order is returned.
			if(s.action != null && s.action.command == command) return s;
		}
		
		return null;
	}
	
	public static boolean processAction(KeyEvent ev) {
		// Keys typed into a text field are left to the field.
		if(ev.getSource() instanceof JTextField) return false;

		Shortcut c = getShortcut(Key.findKey(ev)); 
		if(c != null && c.action != null) {
			c.action.process(ev);
			// True only when a mapped action was run.
			return true;
		} else {
			return false;
		}
	}

	public Key getKey() {
		return key;
	}

	public Action getAction() {
		return action;
	}
	
	public String getDescription() {
		// Null marks a key with no action.
		return (action != null) ? action.toString() : null; 
	}
	
	public void setAction(Action aValue) {
		action = aValue;
	}

	public void setKey(Key k) {
		key = k;
	}
}
