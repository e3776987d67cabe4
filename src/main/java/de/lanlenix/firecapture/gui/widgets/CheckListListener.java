/*
 * Callback for a change to one entry of a JXCheckList, given as an index and an int value.
 */
package de.lanlenix.firecapture.gui.widgets;

import java.util.EventListener;

public interface CheckListListener extends EventListener{

	public void checkListChanged(JXCheckList source, int index, int value);
}
