/*
 * Panel that puts a given JList in a scroll pane, with a title above, Add and Remove buttons
 * below, and Up and Down buttons in a narrow column on the right. Its own logic only enables
 * buttons from the list selection. Callers get the buttons through the getters and attach their
 * actions. Remove needs any selection; Up and Down need exactly one selected item in a list of at
 * least two.
 */
package de.lanlenix.firecapture.gui.widgets;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.util.Images;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PanelAddRemoveUpDown extends JPanel {
	
	private String title;
	private JList list;
	private JButton btnAdd;
	private JButton btnUp;
	private JButton btnRemove;
	private JButton btnDown;
	private JScrollPane scrollPane;
	
	public PanelAddRemoveUpDown(final String title, final JList list) {
		this.title = title;
		this.list = list;
		initLayout();
	}

	private void initLayout() {
		// Two equal growing columns hold the list and the bottom buttons, and a fixed 15dlu column
		// holds Up and Down. Rows: title, list top half, list bottom half, button row, with gaps
		// between.
		this.setLayout(new FormLayout(
				new ColumnSpec[] {
						ColumnSpec.decode("fill:default:grow(0.5)"),
						FormFactory.RELATED_GAP_COLSPEC,
						ColumnSpec.decode("fill:default:grow(0.5)"),
						FormFactory.RELATED_GAP_COLSPEC,
						ColumnSpec.decode("15dlu"),},
				new RowSpec[] {
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						RowSpec.decode("fill:default:grow(0.5)"),
						FormFactory.RELATED_GAP_ROWSPEC,
						RowSpec.decode("fill:default:grow(0.5)"),
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,}));
		
		// The listener below reads the button fields only when a selection event fires, after the
		// constructor has created them.
		scrollPane = new JScrollPane(list);
		
		/* Enable/Disable Remove, Up and Down Button depends on list selection */
		this.list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				btnRemove.setEnabled(list.getSelectedValues().length != 0);
				// A one-item list disables Up and Down, since there is nothing to swap with.
				btnUp.setEnabled(list.getSelectedValues().length == 1 && list.getModel().getSize() > 1);
				btnDown.setEnabled(list.getSelectedValues().length == 1 && list.getModel().getSize() > 1);
			}
		});
		
		btnAdd = new JButton(Resource.getString("OptionsDialog.add"), Images.ADD);
		btnRemove = new JButton(Resource.getString("OptionsDialog.remove"), Images.REMOVE);
		// Remove, Up and Down start disabled and are enabled only by the selection listener.
		btnRemove.setEnabled(false);
		btnUp = new JButton(Images.UP);
		btnUp.setToolTipText(Resource.getString("OptionsDialog.movePosUp"));
		btnUp.setEnabled(false);
		btnDown = new JButton(Images.DOWN);
		btnDown.setToolTipText(Resource.getString("OptionsDialog.movePosDown"));
		btnDown.setEnabled(false);
		
		add(new JLabel(title), new CellConstraints(1, 1, 5, 1));
		// The list spans columns 1 to 3 and rows 3 to 5, so it sits beside both Up and Down; the
		// title spans all five columns.
		add(scrollPane, new CellConstraints(1, 3, 3, 3));
		add(btnAdd, new CellConstraints(1, 7));
		add(btnRemove, new CellConstraints(3, 7));
		add(btnUp, new CellConstraints(5, 3));
		add(btnDown, new CellConstraints(5, 5));
	}
	
	public JButton getBtnAdd() {
		return btnAdd;
	}


	public JButton getBtnUp() {
		return btnUp;
	}


	public JButton getBtnRemove() {
		return btnRemove;
	}
	
	public JButton getBtnDown() {
		return btnDown;
	}
}
