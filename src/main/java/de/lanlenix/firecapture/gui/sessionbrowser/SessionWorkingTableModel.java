/*
 * Table model with five fixed, non-localized columns over the same loaded session list; each row
 * is one session, and getValueAt returns null for every cell.
 */
package de.lanlenix.firecapture.gui.sessionbrowser;

import de.lanlenix.firecapture.capture.SessionInfo;

public class SessionWorkingTableModel extends AbstractSessionTableModel
{
	/**
	 * Column widths that match COL_HEADERS by index: 200 for Details, then 80, 80, 80 and 150.
	 */
	public static final int[] 				WIDTHS 		= new int[]{200,80,80,80,150};
	private static final String[] 			COL_HEADERS = new String[]{"Details","Raw","Stacked","Processed","Tools"};
	
	public SessionWorkingTableModel()
	{
		setSessions(SessionInfo.getSessions());
	}
	
	@Override
	public int getColumnCount()
	{
		return COL_HEADERS.length;
	}

	@Override
	public int getRowCount()
	{
		return sessions.size();
	}

	@Override
	public String getColumnName(int columnIndex) // TODO i18n
	{
		return COL_HEADERS[columnIndex];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		
		return null;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return super.getColumnClass(columnIndex);
	}

}
