/*
 * Presents the shortcuts from Shortcut.getAllShortcuts() as a two-column table of key and
 * description, one row per Shortcut. Only the second column is editable, and an edit reaches the
 * row's Shortcut only when the new value is an Action or null.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Shortcut;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ShortcutTableModel extends AbstractTableModel {

  /**
   * Headers are resolved through Resource once, when the class loads, and like the column classes
   * they are indexed by column number.
   */
  private final static String[] columnNames = {Resource.getString("ShortcutTableModel.key"), Resource.getString("ShortcutTableModel.action")}; //$NON-NLS-1$ //$NON-NLS-2$
  private final static Class<?>[] columnClasses= {String.class,String.class};
  protected List<Shortcut> dataList = new ArrayList<Shortcut>();


  /**
   * Create model
   */
  public ShortcutTableModel() {
    dataList = Shortcut.getAllShortcuts();
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  @Override
  public int getColumnCount() {
    return 2;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getRowCount()
   */
  @Override
  public int getRowCount() {
    return (dataList == null) ? 0 : dataList.size();
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.swing.table.AbstractTableModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int col) {
    return columnNames[col];
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  @Override
  public Object getValueAt(int row, int col) {
    Shortcut shortcut = dataList.get(row);

    // Column 0 yields the key and column 1 the description; any other index returns null.
    switch (col) {
    case 0:
      return shortcut.getKey();
    case 1:
      return shortcut.getDescription();
    }
    return null;
  }

  @Override
  public Class<?> getColumnClass(int col) {
    return columnClasses[col];
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.swing.table.TableModel#isCellEditable(int, int)
   */
  @Override
  public boolean isCellEditable(int row, int col) {
    // Null rows are read-only; otherwise only column 1 can be edited.
    if(dataList.get(row) == null) {
      return false;
    } else if(col == 1) {
      return true;
    }
    return false;
  }

  @Override
  public void setValueAt(Object aValue, int row, int col) {
    super.setValueAt(aValue, row, col);
    Shortcut data = dataList.get(row);
    if(data != null) {
      // Values of any other type are dropped without error, and null is passed on to setAction.
      // The inherited setValueAt does nothing itself, so the edit takes effect only here.
      if(col == 1 && (aValue == null || aValue instanceof Action)) {
        data.setAction((Action)aValue);
      }
    }
  }
}
