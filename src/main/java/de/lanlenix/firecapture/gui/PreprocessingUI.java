/*
 * Shows a window with one table row for every filter the capture singleton knows, where the user
 * switches filters on or off and picks which selected filter is visible. The table model and both
 * cell renderers read state from Capture on every call, so a repaint shows the current selection
 * without firing model events. Clicks on the first two columns change Capture's selection and then
 * call filterChanged on the owning PreProcessingPanel. The window's bounds are restored from
 * SystemSettings when it opens and saved when it is closed.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class PreprocessingUI extends JFrame {
  /**
   * SystemSettings key for the window bounds, read in the constructor and written back when the
   * window closes.
   */
  private static String KEY_BOUNDS = "boundsPreProcessing";
  
  /**
   * Used with origin 100,100 when no stored bounds are found.
   */
  private static final Dimension PREF_SIZE = new Dimension(900, 600);
  
  
  PreProcessingPanel prePanel;
  /**
   * Fetched once when the window is built, and row n of the table is always allFilters.get(n), so
   * getFilter, the model and the renderers all share these indices.
   */
  List<IFilter> allFilters = Capture.getInstance().getAllFilters();
  private PreprocessingTableModel tableModel;
  private JTable table;

  public PreprocessingUI(PreProcessingPanel panel) {
    prePanel = panel;
    // Closing does nothing by default, so the listener below can save the bounds before it
    // disposes the window.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        SystemSettings.getCurrent().setBounds(KEY_BOUNDS, PreprocessingUI.this.getBounds());
        PreprocessingUI.this.dispose();
      }
    });

    // Null means nothing usable is stored, so the default size is used.
    Rectangle bounds = GuiUtil.getValidBounds(KEY_BOUNDS);
    if (bounds == null) {
      bounds = new Rectangle(100, 100, PREF_SIZE.width, PREF_SIZE.height);
    }
    setBounds(bounds);

    setTitle("PreProcessing & Plugins");
    setIconImage(Images.SETTINGS.getImage());

    getContentPane().setBackground(GuiUtil.getBackgroundColor());
    // Columns are a 5dlu margin, a default column, a gap, a growing fill column, a gap, a default
    // column and a margin. The rows are a 10dlu top margin, the reset-button row, a 20dlu spacer,
    // then two fill rows that share extra height evenly. The scroll pane spans columns 2 to 6 and
    // rows 4 to 6.
    getContentPane().setLayout(new FormLayout(
        new ColumnSpec[] { ColumnSpec.decode("5dlu"), FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC,
            ColumnSpec.decode("fill:default:grow(1.0)"), FormFactory.RELATED_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC,
            ColumnSpec.decode("5dlu"), }, new RowSpec[] { RowSpec.decode("10dlu"), FormFactory.DEFAULT_ROWSPEC,
            RowSpec.decode("20dlu"), RowSpec.decode("fill:default:grow(0.5)"), FormFactory.RELATED_GAP_ROWSPEC,
            RowSpec.decode("fill:default:grow(0.5)"), RowSpec.decode("5dlu"), }));

    JButton resetAllButton = new JButton(Resource.getString("NoPreProcessingFilter.resetAll"), Images.LIMIT_NONE);
    resetAllButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Clears every selected filter and tells the panel about it. The window is then only
        // hidden, which does not run windowClosing, so its bounds are not saved on this path.
        getCapture().resetSelectedFilters();
        prePanel.filterChanged();
        PreprocessingUI.this.setVisible(false);
      }
    });

    JButton btnUp = new JButton(Images.UP);
    btnUp.setToolTipText(Resource.getString("OptionsDialog.movePosUp"));
    btnUp.setEnabled(false);
    btnUp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Swaps the filter in the selected table row with the one before it in Capture's selected
        // list, then repaints so the order is shown.
        List<IFilter> selectedFilters = getCapture().getSelectedFilters();
        IFilter filter = getFilter(getJTable().getSelectedRow());
        if (filter == null || selectedFilters.indexOf(filter) > 0) {
          Collections.swap(selectedFilters, selectedFilters.indexOf(filter), selectedFilters.indexOf(filter) - 1);
        }
        getJTable().updateUI();
      }
    });

    JButton btnDown = new JButton(Images.DOWN);
    btnDown.setToolTipText(Resource.getString("OptionsDialog.movePosDown"));
    btnDown.setEnabled(false);

    getContentPane().add(resetAllButton, new CellConstraints(2, 2));

    JScrollPane pane = new JScrollPane(getJTable());
    getContentPane().add(pane, new CellConstraints(2, 4, 5, 3));
  }

  /**
   * The table is built once on first use, together with its model, renderers and click handling.
   * Later calls return the same instance.
   */
  protected JTable getJTable() {
    if (this.table == null) {
      tableModel = getTableModel();
      this.table = new JTable(tableModel);

      table.setFillsViewportHeight(true);
      table.setShowGrid(true);

      // Row height follows the icon scale. For example, a factor of 1.5 gives 45 pixel rows.
      table.setRowHeight((int) (30.0 * SystemSettings.getCurrent().iconSizeFactor));

      table.getColumnModel().getColumn(0).setMaxWidth(80);
      table.getColumnModel().getColumn(1).setMaxWidth(80);
      table.getColumnModel().getColumn(2).setWidth(200);

      // Columns 0 and 1 share a renderer that branches on the column index. Column 2 uses the
      // default renderer and shows the filter name.
      table.getColumnModel().getColumn(0).setCellRenderer(new OnOffRenderer());
      table.getColumnModel().getColumn(1).setCellRenderer(new OnOffRenderer());
      table.getColumnModel().getColumn(3).setCellRenderer(new DescriptionRenderer());

      table.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          int col = table.columnAtPoint(e.getPoint());
          // Both lookups return -1 when the point is outside any row or column, and the check
          // below rejects that case.
          int row = table.rowAtPoint(e.getPoint());

          if (row != -1 && col >= 0 && col <= 1 && getFilter(row) != null) {
            IFilter filter = getFilter(row);

            // Clicks on an unavailable filter are ignored, which matches the disabled button the
            // renderer draws for it.
            if (filter == null || !getCapture().isFilterAvailable(filter)) {
              return;
            }

            // Column 0 toggles whether the filter is in the selected list, and updateUI repaints
            // the new state.
            if (col == 0) {
              if (getCapture().getSelectedFilters().contains(filter)) {
                getCapture().removeSelectedFilter(filter);
              } else {
                getCapture().addSelectedFilter(filter);
              }
              prePanel.filterChanged();
              table.updateUI();
            } else if (col == 1) {
              // Only a filter that is already selected can become the visible one. The renderer
              // enables column 1 on the same condition.
              if (getCapture().getSelectedFilters().contains(filter)) {
                getCapture().setVisibleFilter(filter);
                prePanel.filterChanged();
              }
            }
          }
        }
      });
    }
    return this.table;
  }

  public PreprocessingTableModel getTableModel() {
    if (this.tableModel == null) {
      this.tableModel = new PreprocessingTableModel();
    }

    return this.tableModel;
  }

  /**
   * Each call reads allFilters and Capture directly and stores no copy, so the row count always
   * equals the current size of allFilters.
   */
  private class PreprocessingTableModel extends AbstractTableModel {
    public int getColumnCount() {
      return 4;
    }

    public int getRowCount() {
      return allFilters.size();
    }

    public String getColumnName(int col) {
      switch (col) {
      case 0:
        return "ON / OFF";
      case 1:
        return "Visible";
      case 2:
        return "Filter / Plugin";
      case 3:
        return "Description";
      default:
        return "";
      }
    }

    public Object getValueAt(int row, int col) {
      IFilter filter = allFilters.get(row);
      switch (col) {
      case 0:
        // Boolean cell value. OnOffRenderer does not use it and checks the selection again itself.
        return getCapture().getSelectedFilters().contains(filter);
      case 1:
        return new JRadioButton();
      case 2:
        return filter.getName();
      case 3:
        return filter.getDescription();
      default:
        return null;
      }
    }

    /**
     * No cell can be edited, so every change goes through the mouse listener.
     */
    public boolean isCellEditable(int row, int col) {
      return false;
    }
  }

  private class OnOffRenderer extends DefaultTableCellRenderer {

    /**
     * One button is reused for every cell the renderer draws. That is why each branch below sets
     * its icon, text and enabled state every time.
     */
    private JButton button = new JButton();

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {

      JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      boolean on = false;

      IFilter filter = getFilter(row);
      if (column == 0) {
        on = getCapture().getSelectedFilters().contains(filter);
        button.setText("");
        // Column 0 shows a tick for a selected filter and a remove icon otherwise. The button is
        // enabled only when Capture reports the filter as available.
        button.setIcon(on ? Images.TICK_SMALL : Images.REMOVE);
        button.setEnabled(getCapture().isFilterAvailable(filter));
        button.setToolTipText("Click to " + (on ? "disable" : "enable"));
      } else if (column == 1) {
        // The visible filter is found by identity with Capture.visibleFilter, so at most one row
        // shows a tick here.
        boolean visible = getCapture().visibleFilter == filter;
        button.setIcon(visible ? Images.TICK_SMALL : null);
        button.setText("");
        button.setEnabled(getCapture().getSelectedFilters().contains(filter));
      }
      c.setHorizontalAlignment(SwingConstants.CENTER);
      return button;
    }
  }

  private class DescriptionRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {

      JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      IFilter filter = getFilter(row);
      if (filter != null) {
        String desc = filter.getDescription();

        // The cell shows the description on one line, with newlines turned into spaces. The
        // tooltip keeps the line breaks by using HTML br tags, so "a\nb" appears as "a b" in the
        // cell and as two lines in the tooltip.
        c.setText(desc.replaceAll("\\n", " "));
        c.setToolTipText("<html>" + desc.replaceAll("\\n", "<br>") + "</html>");
      }
      return c;
    }
  }

  /**
   * Returns null for -1, which JTable reports when there is no selection, and for any row at or
   * past the end of allFilters.
   */
  public IFilter getFilter(int row) {
    return row >= 0 && allFilters.size() > row
        ? allFilters.get(row)
        : null;
  }

  /**
   * The singleton is looked up on every call instead of being kept in a field.
   */
  protected Capture getCapture() {
    return Capture.getInstance();
  }
}
