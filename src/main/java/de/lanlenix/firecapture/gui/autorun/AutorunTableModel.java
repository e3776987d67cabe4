package de.lanlenix.firecapture.gui.autorun;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Filter;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the autorun rows: run number, filter, limit, delay in seconds and the row's progress.
 * The rows are the AutorunUI's own list, so changes there show after fireTableDataChanged. The
 * filter and the delay of a row can be edited until its capture starts.
 */
public class AutorunTableModel extends AbstractTableModel {

	private static final int COL_RUN = 0;
	private static final int COL_FILTER = 1;
	private static final int COL_LIMIT = 2;
	private static final int COL_DELAY = 3;
	private static final int COL_PROGRESS = 4;

	final List<AutorunWorker> dataList;
	private final AutorunUI owner;

	public AutorunTableModel(AutorunUI owner, List<AutorunWorker> dataList) {
		this.owner = owner;
		this.dataList = dataList;
	}

	@Override
	public int getRowCount() {
		return dataList.size();
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case COL_RUN:
			return "Run";
		case COL_FILTER:
			return Resource.getString("FileProperties.Filter");
		case COL_LIMIT:
			return Resource.getString("AutorunTableModel.limit");
		case COL_DELAY:
			return "Delay (s)";
		case COL_PROGRESS:
			return "Status";
		default:
			return "";
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		AutorunWorker w = dataList.get(row);
		switch (column) {
		case COL_RUN:
			return w.run;
		case COL_FILTER:
			return w.filter;
		case COL_LIMIT:
			return w.limit == null ? "" : w.limit.getDisplayString();
		case COL_DELAY:
			return w.delay;
		case COL_PROGRESS:
			return w.status;
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		AutorunWorker w = dataList.get(row);
		return (column == COL_FILTER || column == COL_DELAY) && !w.status.isPending() && w.status != AutorunWorker.Status.DONE;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		AutorunWorker w = dataList.get(row);
		if (column == COL_FILTER && value instanceof Filter) {
			w.filter = (Filter) value;
		} else if (column == COL_DELAY && value != null) {
			try {
				w.delay = Math.max(0, Integer.parseInt(value.toString().trim()));
			} catch (NumberFormatException e) {
				// keeps the old delay
			}
		}
		fireTableRowsUpdated(row, row);
	}
}
