/*
 * Pairs a map from camera name to camera index with the user's pick, which stays -1 until
 * setSelectionIndex is called.
 */
package de.lanlenix.firecapture.gui;

import java.util.TreeMap;

public class CamMap {
	TreeMap<String, Integer> map;
	int selectionIndex = -1;
	
	public CamMap(TreeMap<String, Integer> camMap) {
		map = camMap;
	}
	
	public int getSelectionIndex() {
		return selectionIndex;
	}
	
	public void setSelectionIndex(int selectionIndex) {
		this.selectionIndex = selectionIndex;
	}
	
	public TreeMap<String, Integer> getMap() {
		return map;
	}
}
