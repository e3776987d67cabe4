/*
 * Presents the list of recorded capture sessions to a Swing table, one CaptureInfo per row and one
 * entry of COLUMNS per column. Cell text comes from each session's getValueString, except date and
 * time, which are formatted here from the session's start. Header text is looked up through
 * COL_MAP, and WIDTHS lines up with COLUMNS by index. The constructor loads the sessions from
 * SessionInfo and sorts them; getComboItems collects the distinct values of one field across all
 * known sessions.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.capture.SessionInfo;
import de.lanlenix.firecapture.log.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class SessionTableModel extends AbstractTableModel {

	/**
	 * These shared formatters give day.month.year and 24-hour hours:minutes:seconds.
	 */
	private static final DateFormat DAY  = new SimpleDateFormat("dd.MM.yyyy");
	private static final DateFormat TIME = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * The position in this array is the table's column index. Its keys are passed to
	 * CaptureInfo.getValueString and looked up in COL_MAP, and WIDTHS must hold a width at the
	 * same position; both arrays have 25 entries.
	 */
	public static final String[] COLUMNS = {
		"profile",
		"date",
		"time",
		"cam",
		"file",
		"filter",
        "duration",
        "frames",
        "fps",
        "width",
        "height",
        "gain",
        "shutter",
        "gamma",
        "binning",
        "histoMin",
        "histoMax",
        "histoRatio",
        "snRatio",
        "dia",
        "mag",
        "fl",
        "res",
        "cm",
        "comment"
	};
	
	public static final int[] WIDTHS = {
		50,
		80,
		50,
		130,
		130,
		40,
        30,
        40,
        30,
        40,
        40,
        40,
        50,
        50,
        40,
        65,
        65,
        60,
        45,
        40,
        40,
        40,
        40,
        200,
        300
	};
	
	/**
	 * The map is static but filled in the constructor, so each new model puts the same entries
	 * again. getColumnName returns null for any key missing here.
	 */
	private static final HashMap<String, String> COL_MAP = new HashMap<String, String>();
	
	private List<CaptureInfo> sessions;
	
	public SessionTableModel() {
		COL_MAP.put("profile", "Profile");
		COL_MAP.put("date", "Date");
		COL_MAP.put("time", "Time");
		COL_MAP.put("cam", "Camera");
		COL_MAP.put("file", "File");
		COL_MAP.put("filetype", "Type");
		COL_MAP.put("filter", "Filter");
        COL_MAP.put("duration", "sec.");
        COL_MAP.put("frames", "Frames");
        COL_MAP.put("fps", "FPS");
        COL_MAP.put("width", "Width");
        COL_MAP.put("height", "Height");
        COL_MAP.put("gain", "Gain");
        COL_MAP.put("shutter", "Shutter");
        COL_MAP.put("gamma", "Gamma");
        COL_MAP.put("dia", "Dia");
        COL_MAP.put("mag", "Mag");
        COL_MAP.put("fl", "FL");
        COL_MAP.put("res", "Res");
        COL_MAP.put("cm", "Central meridian");
        COL_MAP.put("comment", "Comment");
        COL_MAP.put("histoMin", "Histo(min)");
        COL_MAP.put("histoMax", "Histo(max)");
        COL_MAP.put("histoRatio", "Histo(%)");
        COL_MAP.put("snRatio", "Noise");     
        COL_MAP.put("binning", "Bin");     
		// The session list is taken from SessionInfo, and setSessions sorts it in place.
		setSessions(SessionInfo.getSessions());
	}
	
	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public int getRowCount() {
		return sessions.size();
	}
	
	@Override
	public String getColumnName(int column) {
		return COL_MAP.get(COLUMNS[column]);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		String s = COLUMNS[columnIndex];
		// A row index past the end of the list gives an empty cell instead of an index error.
		if( sessions.size() <= rowIndex) return null;
		
		CaptureInfo info = sessions.get(rowIndex);

		// Date and time are split from the single start timestamp; when the timespan or its start
		// is null, the cell is empty.
		if( s.equals("date") || s.equals("time")) {
			Date start = info.timespan != null ? info.timespan.start : null;
			return start != null ? (s.equals("date") ? DAY.format(start) : TIME.format(start)) : null;
		}
		
		return info.getValueString(COLUMNS[columnIndex]);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		try {
			// Every column reports String as its class, so the table treats each cell as text.
			return "".getClass();
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Always starts the result with an empty string, then adds each value of the given field in
	 * the order first seen across all sessions from SessionInfo, not this model's current list.
	 * For example, profiles Jupiter, Mars, Jupiter give "", "Jupiter", "Mars".
	 */
	public Vector<String> getComboItems(String field) {
		Vector<String> profiles = new Vector<String>();
		profiles.add("");
		
		for( CaptureInfo info : SessionInfo.getSessions()) {
			if( ! profiles.contains((String)info.getValue(field))) 
				profiles.add((String)info.getValue(field));
		}
		return profiles;
	}

	public List<CaptureInfo> getSessions() {
		return sessions;
	}

	/**
	 * Keeps a reference to the given list rather than a copy and sorts it in place by
	 * CaptureInfo's natural ordering. If the sort throws, the error is logged and the list stays
	 * in whatever order the sort left it.
	 */
	public void setSessions(List<CaptureInfo> sessions) {
		this.sessions = sessions;
		try {
			Collections.sort(sessions);
		} catch(Exception e) {
			Log.logError("setSessions -> sort", e);
		}
	}
}
