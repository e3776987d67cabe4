/*
 * Table model for the session browser that exposes every loaded capture session as a row of text
 * cells. Column keys in COLUMNS decide the order of the columns and, through COL_MAP, their
 * localized headers. Each cell is produced by getValueAt: date and time are formatted here from
 * the start of the session's timespan, seeing is shown as a score out of 5, and every other key is
 * passed to CaptureInfo.getValueString. The constructor fills the header map and loads the session
 * list through setSessions.
 */
package de.lanlenix.firecapture.gui.sessionbrowser;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.capture.SessionInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SessionTableModel extends AbstractSessionTableModel
{

	/**
	 * Day pattern gives a two-digit day and month and a four-digit year, separated by dots; the
	 * TIME pattern gives 24-hour hours, minutes and seconds.
	 */
	private static final DateFormat			DAY					= new SimpleDateFormat("dd.MM.yyyy");
	private static final DateFormat			TIME				= new SimpleDateFormat("HH:mm:ss");
	/**
	 * Column keys in display order; the same key is used for the header lookup and for
	 * getValueString, so renaming a key changes both.
	 */
	public static final String[]			COLUMNS				= new String[] { "profile", "date", "time", "cam", "fullFilename", "filter", "duration", "frames", "fps", "width", "height", "gain", "shutter", "gamma", "binning",
			"histoMin", "histoMax", "histoRatio", "snRatio", "dia", "mag", "alt", "phase", "fl", "res", "cm", "seeing", "comment" };
	
	/**
	 * Index-aligned with COLUMNS, with 28 entries each, so a column added to one array must also
	 * be added to the other at the same position.
	 */
	public static final int[]				WIDTHS				= new int[] { 50, 80, 50, 130, 130, 40, 30, 40, 30, 40, 40, 40, 50, 50, 40, 65, 65, 60, 45, 40, 40, 40, 40, 40, 40, 200, 40, 300 };
	/**
	 * Static, so it is shared by all instances and every constructor call puts the same keys
	 * again, overwriting earlier entries.
	 */
	private static final HashMap<String, String>	COL_MAP				= new HashMap<>();

	public SessionTableModel()
	{
		COL_MAP.put("profile", Resource.getString("SessionTableModel.profile"));
		COL_MAP.put("date", Resource.getString("SessionTableModel.date"));
		COL_MAP.put("time", Resource.getString("SessionTableModel.time"));
		COL_MAP.put("cam", Resource.getString("SessionTableModel.camera"));
		COL_MAP.put("fullFilename", Resource.getString("SessionTableModel.file"));
		COL_MAP.put("filetype", Resource.getString("SessionTableModel.type"));
		COL_MAP.put("filter", Resource.getString("SessionTableModel.filter"));
		COL_MAP.put("duration", Resource.getString("SessionTableModel.duration"));
		COL_MAP.put("frames", Resource.getString("SessionTableModel.frames"));
		COL_MAP.put("fps", Resource.getString("SessionTableModel.fps"));
		COL_MAP.put("width", Resource.getString("SessionTableModel.width"));
		COL_MAP.put("height", Resource.getString("SessionTableModel.height"));
		COL_MAP.put("gain", Resource.getString("SessionTableModel.gain"));
		COL_MAP.put("shutter", Resource.getString("SessionTableModel.shutter"));
		COL_MAP.put("gamma", Resource.getString("SessionTableModel.gamma"));
		COL_MAP.put("dia", Resource.getString("SessionTableModel.dia"));
		COL_MAP.put("mag", Resource.getString("SessionTableModel.mag"));
		COL_MAP.put("fl", Resource.getString("SessionTableModel.focalLength"));
		COL_MAP.put("res", Resource.getString("SessionTableModel.res"));
		COL_MAP.put("cm", Resource.getString("SessionTableModel.cm")); //$NON-NLS-$
		COL_MAP.put("comment", Resource.getString("SessionTableModel.comment")); //$NON-NLS-$
		COL_MAP.put("histoMin", Resource.getString("SessionTableModel.histoMin")); //$NON-NLS-$
		COL_MAP.put("histoMax", Resource.getString("SessionTableModel.histoMax")); //$NON-NLS-$
		COL_MAP.put("histoRatio", Resource.getString("SessionTableModel.histoRatio")); //$NON-NLS-$
		COL_MAP.put("snRatio", Resource.getString("SessionTableModel.noise")); //$NON-NLS-$
		COL_MAP.put("binning", Resource.getString("SessionTableModel.bin")); //$NON-NLS-$
		// These four headers are fixed text and are not read from the resource bundle.
		COL_MAP.put("phase", "Phase"); //$NON-NLS-$
		COL_MAP.put("alt", "Alt"); //$NON-NLS-$
		COL_MAP.put("az", "Az"); //$NON-NLS-$
		COL_MAP.put("seeing", "Seeing"); //$NON-NLS-$

		// Fills the inherited sessions list, which backs getRowCount and getValueAt.
		setSessions(SessionInfo.getSessions());
	}

	@Override
	public int getColumnCount()
	{
		return COLUMNS.length;
	}

	@Override
	public int getRowCount()
	{
		return sessions.size();
	}

	@Override
	public String getColumnName(int column)
	{
		// Every key in COLUMNS has an entry once the constructor has run, so each column gets a
		// header.
		return COL_MAP.get(COLUMNS[column]);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// A row index past the end of the list returns null instead of throwing.
		if (rowIndex >= sessions.size())
			return null;
		
		String key = COLUMNS[columnIndex];
		CaptureInfo info = sessions.get(rowIndex);
		
		if (key.equals("date") || key.equals("time"))
		{
			// Null is returned when either the timespan or its start is missing, so the cell stays
			// empty.
			Date start = info.timespan != null ? info.timespan.start : null;
			return start != null ? (key.equals("date") ? DAY.format(start) : TIME.format(start)) : null; //$NON-NLS-$
		}
		else if (key.equals("seeing"))
		{
			// A seeing value of -1 means no rating and shows as blank; a value of 3 shows as
			// "3/5".
			return info.seeing != -1 ? info.seeing + "/5" : ""; //$NON-NLS-$
		}
		else
		{			
			return info.getValueString(COLUMNS[columnIndex]);
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		try
		{
			// Every column is reported as String, matching the text that getValueAt returns.
			return String.class;
		}
		catch (Exception e)
		{
			return null;
		}

	}
}
