/*
 * Adapts the list of derotation workers to a six-column Swing table. Each row reads one worker's
 * reader for file name, frame size and bit depth, frame count, start time and duration. The status
 * column returns no value; a renderer looks the worker up by row instead. The list is the one the
 * owning window holds, so rows follow that list, and only a waiting worker's duration cell can be
 * edited, writing back into its reader.
 */
package de.lanlenix.firecapture.gui.derotate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DerotateTableModel extends AbstractTableModel {
	private static final String[] columnNames = { "Filename", "Format", "Frames", "Time",
			"Duration (s)", "Status" };
	private static final Class<?>[] columnClasses = { String.class, String.class, String.class,
			String.class, Double.class, Integer.class };
	protected List<DerotateWorker> dataList = new ArrayList<DerotateWorker>();
	protected DerotateUI owner;

	public DerotateTableModel(DerotateUI owner, List<DerotateWorker> dataList) {
		this.dataList = dataList;
		this.owner = owner;
	}

	public int getColumnCount() {
		return 6;
	}

	public int getRowCount() {
		// A null list shows as an empty table instead of failing.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	public Object getValueAt(int row, int col) {
		DerotateWorker data = dataList.get(row);
		switch (col) {
		case 0:
			return data.reader.file.getName();
		case 1:
			return data.reader.width + "x" + data.reader.height
					+ " / " + (data.reader.pixelDepth <= 8 ? "8Bit" : "16Bit");
		case 2:
			return data.reader.frameCount;
		case 3:
			return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(data.reader.getStartDate());
		case 4:
			// while working the column shows the current rotation angle instead of the duration
			return data.status == DerotateWorker.Status.WORKING ? data.angle : data.reader.durationInMS / 1000.0;
		default:
			return null;	
		}
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return columnClasses[col];
	}

	@Override

	public boolean isCellEditable(int row, int col) {
		DerotateWorker data = dataList.get(row);
		// Editing is limited to the duration column of WAITING rows, so a running or finished
		// video keeps the duration it was started with.
		if(data != null && col == 4 && data.status == DerotateWorker.Status.WAITING)
			return true;
		return false;
	}

	@Override
	public void setValueAt(Object aValue, int row, int col) {
		super.setValueAt(aValue, row, col);
		DerotateWorker data = dataList.get(row);
		if(aValue != null && data != null) {
			if (col == 4)
				data.reader.durationInMS = (long)((Double)aValue * 1000);
		}
	}
}
