/*
 * Adapts the list of DerotateWorker objects to a read-only six-column Swing table, one row per
 * worker. Each cell is read live from the worker's reader whenever the table asks, so rows track
 * whatever list the owner holds by reference. The status column yields null here and is painted by
 * a separate renderer that looks at the worker itself.
 */
package de.lanlenix.firecapture.derotate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Workers table model
 */
public class DerotateTableModel extends AbstractTableModel {
	private static final String[] columnNames = { "Filename", "Format", "Frames", "Time", "Duration (s)", "Status" };
	/**
	 * Index-aligned with columnNames; JTable uses these classes to pick a default renderer and
	 * alignment per column.
	 */
	private static final Class<?>[] columnClasses = { String.class, String.class, String.class, String.class, Double.class, Integer.class };

	protected List<DerotateWorker> dataList = new ArrayList<DerotateWorker>();
	
	public DerotateTableModel(List<DerotateWorker> dataList) {
		this.dataList = dataList;
	}
	
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		// A null list shows as an empty table rather than throwing.
		return dataList == null ? 0 : dataList.size();
	}
	
	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}
	
	public Object getValueAt(int row, int col) {
		DerotateWorker data = dataList.get(row);
		switch (col) {
		case 0: return data.reader.file.getName();
		// Built from the reader's frame size and bit depth, e.g. 640, 480 and depth 12 give
		// "640x480 / 16Bit"; any depth up to 8 is labelled 8Bit.
		case 1: return "" + data.reader.width + "x" + data.reader.height + " / " + (data.reader.pixelDepth <= 8 ? "8Bit" : "16Bit");
		case 2: return data.reader.frameCount;
		case 3: return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(data.reader.getStartDate());
		// Milliseconds to seconds, e.g. 90500 becomes 90.5.
		case 4: return data.reader.getDurationInMS() / 1000d;
		default: return null;
		}
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return columnClasses[col];
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}
}
