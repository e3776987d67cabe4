/*
 * Callback through which a ScriptAction reports that it has finished.
 */
package de.lanlenix.firecapture.gui.script;

public interface IScriptActionListener {
	public void actionDone(ScriptAction action);
}
