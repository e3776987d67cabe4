/*
 * List model that keeps a checked flag for each entry, sets it over an index range, and lets
 * CheckListListener objects subscribe.
 */
package de.lanlenix.firecapture.gui.widgets;

import javax.swing.ListModel;

public interface CheckListModel extends ListModel {

	public boolean isChecked(int index);
	
	public boolean [] getChecked();
	
	void setChecked(int index0, int index1, boolean checked);
	
	public void addCheckListListener(CheckListListener l);
	
	void removeCheckListListener(CheckListListener l);
	
}
