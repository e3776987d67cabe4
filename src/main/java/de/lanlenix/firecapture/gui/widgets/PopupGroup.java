/*
 * Collects buttons and other components under a group name and lays them out as a labelled,
 * scrollable grid added to a popup menu. Buttons fill each row left to right, at most maxCols per
 * row. A non-button component goes on the row below the current one and spans all columns. Buttons
 * added through addButton hide whichever menu is stored when they are clicked, and addToMenu
 * replaces that menu. The grid is built from the list when addToMenu runs, so components have to
 * be added before it.
 */
package de.lanlenix.firecapture.gui.widgets;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class PopupGroup extends JPanel {
	
	String groupName; 
	List<JComponent> buttons = new ArrayList<JComponent>(); 
	int maxCols = 6; 
	private JPopupMenu menu;
	
	public PopupGroup(final String groupName, final JPopupMenu menu) {
		this(groupName, menu, 6);
	}
	
	public PopupGroup(final String groupName, final JPopupMenu menu, final int maxCols) {
		this.groupName = groupName;
		this.menu = menu;
		this.maxCols = maxCols;
	}	
	
	public void addComponent(final JComponent c) {
		buttons.add(c);
	}
	
	public void addButton(final JButton b) {
		addButton(b, SwingConstants.BOTTOM, SwingConstants.CENTER);
	}

	public void addButton(final JButton b, final int verticalAlignment, final int horizontalAlignemnt) {
		b.setVerticalTextPosition(verticalAlignment);
		b.setHorizontalTextPosition(horizontalAlignemnt);
		b.setBorderPainted(false);
		b.setRolloverEnabled(true);	
		// Clicking a button closes the popup; with no menu set, the click changes nothing here.
		b.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(final MouseEvent ev) {
				if (menu != null)
					menu.setVisible(false);
			}
		
		});
		buttons.add(b);
	}
	
	public void addComponet(final JComponent b) {
		buttons.add(b);
	}
	
	/**
	 * Stores the menu so buttons added earlier close this menu when clicked.
	 */
	public JPanel addToMenu(final JPopupMenu menu) {
		final JPanel panel = createPanel(menu);
		menu.add(panel);
		this.menu = menu;
		return panel;
	}
	
	private JLabel groupLabel;
	
	/**
	 * Created once on first use and reused by every later createPanel call.
	 */
	public JLabel getGroupLabel() {
		if (groupLabel==null) {
			groupLabel =  new JLabel(groupName);
			groupLabel.setFont(groupLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC));
		}
		return groupLabel;
	}
	
	private JPanel createPanel(final JPopupMenu popupMenu) {
		final JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 20, 10));
		mainPanel.setOpaque(false);
		mainPanel.setLayout(new FormLayout(new ColumnSpec[] {
										ColumnSpec.decode("fill:default:grow(1.0)"),},
									 	new RowSpec[] {
										FormFactory.DEFAULT_ROWSPEC,
										FormFactory.RELATED_GAP_ROWSPEC,
										RowSpec.decode("fill:default:grow(1.0)"),}));
		mainPanel.add(getGroupLabel(), new CellConstraints(1, 1, CellConstraints.LEFT, CellConstraints.TOP));
		
		final JPanel p = new JPanel();
		p.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
		// The inner grid takes the popup's background so it matches the menu.
		p.setBackground(popupMenu.getBackground());
		
		final ColumnSpec [] cols = new ColumnSpec[maxCols];
		for (int i=0; i<cols.length; i++)
			cols[i] = FormFactory.DEFAULT_COLSPEC;
				
		// One row per full set of maxCols entries plus two spare rows; e.g. seven entries with
		// maxCols 6 give three rows, leaving room below for a spanning component.
		final RowSpec [] rows = new RowSpec[buttons.size() / maxCols + 2]; 
		for (int i=0; i<rows.length; i++)
			rows[i] = FormFactory.DEFAULT_ROWSPEC;

		p.setLayout(new FormLayout(cols, rows));
		
		int x = 1;
		int y = 1;
		for (final JComponent b: buttons) {
			// Buttons take the next column. Other components go to row y+1 across all columns
			// without moving x or y, so later buttons continue on row y. Example with maxCols 6:
			// two buttons, then a slider, then a button put the buttons at columns 1, 2 and 3 of
			// row 1 and the slider on row 2.
			if (b instanceof JButton)
				p.add(b, new CellConstraints(x++, y));
			else
				p.add(b, new CellConstraints(1, y+1, maxCols, 1));		
			if (x>maxCols) {
				x = 1;
				y++;
			}
		}
		
		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(p);
		scrollPane.setBorder(null);
		
		mainPanel.add(scrollPane,
				new CellConstraints(1, 3));
		
		
		return mainPanel;
	}
}
