/*
 * Keeps check flags beside the entries instead of in them. CheckModel wraps the caller's model,
 * holds a parallel list of flags and passes on the wrapped model's events after adjusting that
 * list; the list shows CheckModel. Mouse presses on the box area and the space key go through
 * toggle to setChecked, which updates the flags, fires a contents change and calls the
 * CheckListListeners. CheckBoxRenderer paints from the same flags and from disabledItems.
 */
package de.lanlenix.firecapture.gui.widgets;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdesktop.swingx.JXList;

/**
 * List that shows a check box in front of each entry. A click on the check box, or the space key
 * on the selected entries, toggles the check; every change of a check is reported to the
 * CheckListListeners. A click on the text only selects the entry. Entries given to
 * setDisabledItems are shown disabled and cannot be toggled by the user.
 */
public class JXCheckList extends JXList {

	private final CheckModel checkModel;
	/**
	 * Matched with equals, so an entry is disabled when any equal object is listed here.
	 */
	private final List<Object> disabledItems = new ArrayList<Object>();

	public JXCheckList(Object[] items) {
		this(createModel(items));
	}

	public JXCheckList(ListModel model) {
		super();
		checkModel = new CheckModel(model);
		// getModel returns the wrapper from here on; entries are still added to and removed from
		// the wrapped model.
		setModel(checkModel);
		setCellRenderer(new CheckBoxRenderer());

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e) || !isEnabled()) {
					return;
				}
				int index = locationToIndex(e.getPoint());
				if (index < 0) {
					return;
				}
				// locationToIndex can give the nearest entry for a point below the last one, so
				// the contains check keeps such presses from toggling.
				Rectangle cell = getCellBounds(index, index);
				// Only the check box part of the entry toggles it.
				if (cell != null && cell.contains(e.getPoint()) && e.getX() - cell.x < getCheckBoxWidth()) {
					toggle(index);
				}
			}
		});

		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE && isEnabled()) {
					// Each selected entry flips on its own, so one checked and one unchecked entry
					// swap states rather than becoming equal.
					for (int index : getSelectedIndices()) {
						toggle(index);
					}
				}
			}
		});
	}

	private static ListModel createModel(Object[] items) {
		DefaultListModel model = new DefaultListModel();
		for (Object item : items) {
			model.addElement(item);
		}
		return model;
	}

	private void toggle(int index) {
		// Only user toggles check disabledItems; the public setChecked still changes a disabled
		// entry.
		if (isDisabled(checkModel.getElementAt(index))) {
			return;
		}
		setChecked(index, !isChecked(index));
	}

	private int getCheckBoxWidth() {
		// Width of a check box without text: its icon plus insets.
		return new JCheckBox().getPreferredSize().width;
	}

	public boolean isChecked(int index) {
		return checkModel.isChecked(index);
	}

	/**
	 * Nothing fires when the flag already has this value.
	 */
	public void setChecked(int index, boolean checked) {
		checkModel.setChecked(index, index, checked);
	}

	public void addCheckListListener(CheckListListener l) {
		checkModel.addCheckListListener(l);
	}

	public void setDisabledItems(Collection<?> items) {
		disabledItems.clear();
		if (items != null) {
			disabledItems.addAll(items);
		}
		repaint();
	}

	private boolean isDisabled(Object item) {
		return disabledItems.contains(item);
	}

	/**
	 * Wraps the caller's model and keeps one check flag per entry. Entries added to or removed
	 * from the wrapped model take their flags with them; new entries start unchecked.
	 */
	private class CheckModel extends AbstractListModel implements CheckListModel, ListDataListener {

		private final ListModel delegate;
		/**
		 * One flag per entry of the wrapped model, at the same index; the data listener methods
		 * keep both sizes equal.
		 */
		private final List<Boolean> checked = new ArrayList<Boolean>();

		CheckModel(ListModel delegate) {
			this.delegate = delegate;
			for (int i = 0; i < delegate.getSize(); i++) {
				checked.add(Boolean.FALSE);
			}
			delegate.addListDataListener(this);
		}

		@Override
		public int getSize() {
			return delegate.getSize();
		}

		@Override
		public Object getElementAt(int index) {
			return delegate.getElementAt(index);
		}

		@Override
		public boolean isChecked(int index) {
			// An index out of range reads as unchecked instead of throwing.
			return index >= 0 && index < checked.size() && checked.get(index);
		}

		@Override
		public boolean[] getChecked() {
			boolean[] result = new boolean[checked.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = checked.get(i);
			}
			return result;
		}

		@Override
		public void setChecked(int index0, int index1, boolean value) {
			// The bounds are ordered and clipped: with four entries, setChecked(5, 2, true) covers
			// 2 to 3. An empty list gives to = -1 and the loop does not run.
			int from = Math.max(0, Math.min(index0, index1));
			int to = Math.min(checked.size() - 1, Math.max(index0, index1));
			boolean changed = false;
			for (int i = from; i <= to; i++) {
				if (checked.get(i) != value) {
					checked.set(i, value);
					changed = true;
				}
			}
			if (!changed) {
				return;
			}
			// Fired only when a flag changed. The CheckListListeners get the outer list as source.
			fireContentsChanged(this, from, to);
			for (CheckListListener l : listenerList.getListeners(CheckListListener.class)) {
				l.checkListChanged(JXCheckList.this, from, to);
			}
		}

		@Override
		public void addCheckListListener(CheckListListener l) {
			listenerList.add(CheckListListener.class, l);
		}

		@Override
		public void removeCheckListListener(CheckListListener l) {
			listenerList.remove(CheckListListener.class, l);
		}

		@Override
		public void intervalAdded(ListDataEvent e) {
			for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
				// Each new entry gets an unchecked flag at its index, pushing later flags up;
				// Math.min keeps the index inside the flags list.
				checked.add(Math.min(i, checked.size()), Boolean.FALSE);
			}
			fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
		}

		@Override
		public void intervalRemoved(ListDataEvent e) {
			// Runs from the top index down so a removal does not shift flags still to be removed.
			for (int i = e.getIndex1(); i >= e.getIndex0(); i--) {
				if (i < checked.size()) {
					checked.remove(i);
				}
			}
			fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
		}

		@Override
		public void contentsChanged(ListDataEvent e) {
			// The event gives no moves, so the flags are only padded or trimmed at the end and
			// keep their positions.
			while (checked.size() < delegate.getSize()) {
				checked.add(Boolean.FALSE);
			}
			while (checked.size() > delegate.getSize()) {
				checked.remove(checked.size() - 1);
			}
			fireContentsChanged(this, e.getIndex0(), e.getIndex1());
		}
	}

	private class CheckBoxRenderer extends JCheckBox implements ListCellRenderer {

		CheckBoxRenderer() {
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// One renderer is reused for every cell, so each property is set on every call.
			setText(value == null ? "" : value.toString());
			setSelected(checkModel.isChecked(index));
			setEnabled(list.isEnabled() && !isDisabled(value));
			setFont(list.getFont());
			setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			return this;
		}
	}
}
