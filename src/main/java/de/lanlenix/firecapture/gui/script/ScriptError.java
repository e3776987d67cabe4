/*
 * Holds a script error message and its position, -1 when none.
 */
package de.lanlenix.firecapture.gui.script;

public class ScriptError {
	public String msg;
	public int pos;

	ScriptError(String msg) {
		this(msg, -1);
	}

	ScriptError(String msg, int pos) {
		this.msg = msg;
		this.pos = pos;
	}
}
