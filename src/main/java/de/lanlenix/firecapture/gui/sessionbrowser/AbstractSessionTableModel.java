package de.lanlenix.firecapture.gui.sessionbrowser;

import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.capture.SessionInfo;
import de.lanlenix.firecapture.log.Log;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractSessionTableModel extends AbstractTableModel {


	protected List<CaptureInfo> sessions;


	public List<CaptureInfo> getSessions() {
		return sessions;
	}


	/**
	 * Keeps the caller's list and sorts it in place. A failed sort is logged, not rethrown. The
	 * table is told that all rows changed.
	 */
	public void setSessions(List<CaptureInfo> sessions) {
		this.sessions = sessions;

		try {
			// always sort em
			Collections.sort(sessions);
		} catch (Exception e) {
			Log.logError("setSessions -> sort", e);
		}
		fireTableDataChanged();
	}

	/**
	 * Distinct values of field across all sessions from SessionInfo, not this model's list. An
	 * empty entry always comes first.
	 */
	public Vector<String> getComboItems(String field) {
		Vector<String> profiles = new Vector<String>();
		profiles.add("");

		for (CaptureInfo info : SessionInfo.getSessions()) {
			if (!profiles.contains((String)info.getValue(field))) {
				profiles.add((String)info.getValue(field));
			}
		}
		return profiles;
	}

}
