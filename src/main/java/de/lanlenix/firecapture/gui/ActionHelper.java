/*
 * Builds the Swing pieces used to bind shortcut keys to actions: a two-column key/action table and
 * a tree of actions grouped by category. Clicking a table row can open a modal picker,
 * openActionDialog, which wraps createActionsTree in an option pane. The picker returns the chosen
 * actions, or null when cancelled. Double-clicking a tree leaf presses the dialog's "OK" button,
 * so one double click both selects and confirms.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Shortcut;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTree;

public class ActionHelper {
	/**
	 * Column 0 holds the Shortcut.Key and column 1 its bound Action, or null; both the click and
	 * Delete handlers rely on that layout.
	 */
	public static JTable createShortcutTable() {
		final ShortcutTableModel tableModel = new ShortcutTableModel();
		final JTable table = new JTable(tableModel);
		final JTableHeader header = table.getTableHeader();
		header.setBackground(Color.lightGray);
		table.setFillsViewportHeight(true);
		table.setGridColor(Color.lightGray);
		table.setShowGrid(true);
		table.getColumnModel().getColumn(0).setPreferredWidth(120);
		table.getColumnModel().getColumn(1).setPreferredWidth(400);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					int row = table.rowAtPoint(e.getPoint());
					int col = table.columnAtPoint(e.getPoint());
					// rowAtPoint gives -1 for clicks below the last row, which fillsViewportHeight
					// makes possible.
					if (row == -1)
						return;
					Shortcut.Key key = (Shortcut.Key) tableModel.getValueAt(row, 0);
					if (tableModel.getValueAt(row, 1) != null){
						int n = JOptionPane.showOptionDialog(
								GuiUtil.getRoot(), 
								"Please select action", 
								Resource.getString("OptionsPanel.question"), 
								JOptionPane.YES_NO_CANCEL_OPTION, 
								JOptionPane.QUESTION_MESSAGE, 
								null, 
								new Object[] {"Remove this shortcut", "Select other shortcut", "Cancel"},
								null);
						// showOptionDialog returns 0..2 for the three labels or -1 when closed;
						// after the increment 1 is remove, 2 is select other, 3 is cancel, and a
						// closed dialog (0) falls through to the picker just like "Select other".
						++n;
						if (n == 3) 
							return;
						if (n == 1) {
							tableModel.setValueAt(null, table.getSelectedRow(), 1);
							return;
						}
					}
					// The picker offers only the actions this key supports; null means the user
					// cancelled it.
					Collection<Action> actions = openActionDialog("Please select action", key.getSupportedActions(), new Dimension(450, 600));
					if (actions == null)
						return;
					// OK with nothing selected clears the cell, and with several selections only
					// the first from the iterator is stored.
					tableModel.setValueAt(actions.isEmpty() ? null : actions.iterator().next(), row, col);
				}
			}});
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Delete clears the selected row's action; fireTableDataChanged makes the table
				// repaint the emptied cell.
				if (e.getKeyCode() == KeyEvent.VK_DELETE && table.getSelectedRow() != -1) {
					tableModel.setValueAt(null, table.getSelectedRow(), 1);
					tableModel.fireTableDataChanged();
				}
			}});
		table.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) 
						super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				setHorizontalAlignment(CENTER);
				// The renderer component is reused for every cell, so the icon must be reset to
				// null for non-action values or an empty cell would show a stale icon.
				setIcon(value instanceof Action ? ((Action) value).getIcon() : null);
				return renderer;
			}
		});
		// Centres the key column's renderer row by row; with an empty model the loop does nothing.
		for (int i = 0; i < table.getModel().getRowCount(); ++i)
			((DefaultTableCellRenderer) table.getCellRenderer(i, 0)).setHorizontalAlignment(SwingConstants.CENTER);
		return table;
	}
	
	/**
	 * Categories are added in enum order, each holding only those of its actions found in the
	 * given collection, and a category with no such action is left out.
	 */
	public static JXTree createActionsTree(Collection<Action> actions) {
		// This writes a global UIManager default, so it also affects trees created later
		// elsewhere.
		UIManager.getDefaults().put("Tree.rightChildIndent", 5);
		final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");
		for (Action.Category c : Action.Category.values()) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(c);
			for (Action a : c.getActions())
				if (actions.contains(a))
					node.add(new DefaultMutableTreeNode(a));
			if (node.getChildCount() > 0)
				rootNode.add(node);
		}
		final JXTree tree = new JXTree(new DefaultTreeModel(rootNode));
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree pTree, Object pValue, boolean pSelected, boolean pExpanded,
					boolean pLeaf, int pRow, boolean pHasFocus) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) pValue;
				JLabel res =  (JLabel) super.getTreeCellRendererComponent(pTree, pValue, pSelected, pExpanded, pLeaf, pRow, pHasFocus);
				// Category rows are upper-cased and bold, and action rows get their icon; the font
				// is set back to plain because the renderer label is reused between rows.
				if (node.getUserObject() instanceof Action.Category) {
					res.setText(res.getText().toUpperCase());
					res.setFont(res.getFont().deriveFont(Font.BOLD));
				} else if (node.getUserObject() instanceof Action) {
					res.setIcon(((Action) node.getUserObject()).getIcon());
					res.setFont(res.getFont().deriveFont(Font.PLAIN));
				}
				return res;
			}});
		// fire event for OK if double clicked on action
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				if(evt.getClickCount() == 2) {
					// Only acts inside a JDialog that has a button labelled "OK", which the option
					// pane built by openActionDialog supplies.
					Window dialog = SwingUtilities.getWindowAncestor((JXTree)evt.getSource());
					if (dialog instanceof JDialog) {
						JButton b = GuiUtil.findButton(dialog, "OK");
						if (b != null)
							b.doClick();
					}
				}
			}
		});
		tree.setVisibleRowCount(50);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.expandAll();
		return tree;
	}

	/**
	 * Returns a list (possibly empty) of the selected action leaves on OK, or null on Cancel or
	 * close; selected category nodes are skipped.
	 */
	public static Collection<Action> openActionDialog(String header, List<Action> actions, Dimension prefSize) {
		final JXTree tree = createActionsTree(actions);
		JPanel p = new JPanel();
		p.setPreferredSize(prefSize);
		p.setLayout(GuiUtil.createGrowingFormLayout());
		p.add(new JScrollPane(tree), new CellConstraints(1, 1));
		Object[] options = {"OK", "Cancel"};
		if (JOptionPane.showOptionDialog(GuiUtil.getRoot(), p, 
				header, JOptionPane.OK_CANCEL_OPTION, -1, null, options, options[0]) == JOptionPane.OK_OPTION) {
			List<Action> selActions = new ArrayList<>();
			TreePath[] paths = tree.getSelectionPaths();
			if (paths != null) {
				for (TreePath path : paths) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
					if (node != null && node.getUserObject() instanceof Action)
						selActions.add(((Action) node.getUserObject()));
				}
			}
			return selActions;
		} else {
			return null;
		}
	}

}
