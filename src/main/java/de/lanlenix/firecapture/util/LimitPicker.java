/*
 * Shows a modal dialog for choosing a capture limit: a type from radio buttons, and a value from a
 * calculator keypad, eight preset buttons or the keyboard. pickLimit seeds the static currentLimit
 * and lazily builds the content and keypad panels once, then reuses them. It shows a JOptionPane
 * dialog near the mouse and installs a global key dispatcher while the dialog is open. Keypad,
 * preset, radio and key handlers all write currentLimit, and some also close the dialog.
 * Afterwards pickLimit returns NONE on cancel and otherwise returns currentLimit. Panel, dialog
 * and limit are static, so overlapping calls would share them.
 */
package de.lanlenix.firecapture.util;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Limit;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class LimitPicker {

	/**
	 * True only while pickLimit is running, from its first line until the dialog has closed.
	 */
	public static boolean HAS_FOCUS = false;
	/**
	 * Returned on cancel or window close; its value of -1 keeps it apart from null, which means
	 * the no-limit choice was made.
	 */
	public static final Limit NONE = new Limit(Limit.Type.SECONDS, -1);
	/**
	 * Used as the start value when pickLimit gets null, and replaced by a copy of each non-null
	 * confirmed result.
	 */
	public static Limit LATEST_LIMIT = new Limit(Limit.Type.FRAMES, 1000);

	static class LimitPanel extends JPanel {

		private static final int cols = 5;
		private static final int rows = 5;

		/**
		 * Value being edited; setLimit replaces this object with the one it is given.
		 */
		Limit limit = new Limit(Limit.Type.SECONDS, 0);
		final JTextField textField;
		final List<JButton> limitButtons = new ArrayList<>();
		/**
		 * Stays false until the first input after setLimit, so that input replaces the shown value
		 * instead of appending to it.
		 */
		private boolean keyTyped = false;

		private LimitPanel() {

			setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			FormLayout layout = GuiUtil.createFormLayout(cols, rows);
			layout.setColumnSpec(1, ColumnSpec.decode("50dlu"));	// Limit button left
			layout.setColumnSpec(9, ColumnSpec.decode("50dlu"));	// Limit button right
			layout.setColumnSpec(2, ColumnSpec.decode("25dlu"));
			layout.setColumnSpec(8, ColumnSpec.decode("25dlu"));
			layout.setRowSpec(1, RowSpec.decode("fill:25dlu"));
			layout.setRowSpec(2, RowSpec.decode("10dlu"));
			setLayout(layout);

			textField = new JTextField();
			textField.setEditable(false);
			textField.setFocusable(false);
			textField.setFont(new Font("SansSerif", Font.BOLD, 16));
			textField.setText(limit.getDisplayString());
			textField.setHorizontalAlignment(SwingConstants.CENTER);
			add(textField, new CellConstraints(3, 1, 5, 1));

			// Rows 3 to 9 and columns 3 to 7, both in steps of 2, give keys 1 to 12;
			// createCalcButton relabels 10, 11 and 12 as C, 0 and 000, giving a phone-style pad.
			int index = 1;
			for (int row = 3; row <= 9; row += 2) {
				for (int col = 3; col <= 7; col += 2) {
					layout.setColumnSpec(col, ColumnSpec.decode("30dlu"));
					JButton b = createCalcButton(index);
					b.addActionListener(event -> updateTextField(b.getText()));
					add(b, new CellConstraints(col, row));
					index++;
				}
			}

			// Presets 0 to 3 go down column 1 and presets 4 to 7 go down column 9, in rows 3, 5, 7
			// and 9.
			List<Limit> limits = Limit.getUserOrDefaultLimits(limit.getType(), 8);
			index = 0;
			for (int col : new int[]{1, 9}) {
				for (int row = 3; row <= 10; row += 2) {
					Limit l = limits.get(index);
					JButton b = new JButton(l.getValue() + "");
					b.setFont(b.getFont().deriveFont(Font.BOLD, 14));
					b.setToolTipText(Resource.getString("CameraPanel.setLimitTo", limit.getDisplayString()));
					b.addActionListener(event -> {
						// Builds a fresh limit from the panel's current type and the button's
						// number, then closes the dialog, which pickLimit returns.
						currentLimit = new Limit(limit.getType(), Integer.valueOf(b.getText()));
						dialog.dispose();
					});
					add(b, new CellConstraints(col, row));
					limitButtons.add(b);
					index++;
				}
			}

		}

		private JButton createCalcButton(final int index) {
			JButton b = new JButton(index + "");
			if (index == 10) {
				b.setText("C");
			} else if (index == 11) {
				b.setText("0");
			} else if (index == 12) {
				b.setText("000");
			}
			b.setBackground(b.getBackground().brighter());
			b.setFocusable(false);
			b.setFont(b.getFont().deriveFont(Font.BOLD, 14));
			return b;
		}

		/**
		 * Appends a key to the digits currently shown. Example: 1000 is shown after setLimit;
		 * pressing 5 clears it and gives 5, pressing 2 then gives 52, and 000 gives 52000.
		 * Integer.valueOf throws NumberFormatException once the digits exceed the int range.
		 */
		private void updateTextField(String text) {
			String s = textField.getText().replaceAll("\\D+", "");
			if (!keyTyped && !s.isEmpty()) {
				s = "";
				keyTyped = true;
				limit.setValue(0);
			}
			if (text.equals("C")) {
				limit.setValue(0);
			} else if (!text.equals("000") || limit.getValue() != 0) {
				// "000" is ignored while the value is still zero
				limit.setValue(Integer.valueOf(s + text));
			}

			textField.setText(limit.getDisplayString());
			// Shares the panel's limit object rather than copying it, so later edits also change
			// the result.
			currentLimit = limit;
		}

		/**
		 * Resets keyTyped and adopts newLimit itself, so edits mutate the caller's object. It also
		 * relabels the eight presets with the limits for the new type.
		 */
		private void setLimit(Limit newLimit) {
			keyTyped = false;
			limit = newLimit;
			textField.setText(limit.getDisplayString());
			List<Limit> limits = Limit.getUserOrDefaultLimits(newLimit.getType(), 8);
			limitButtons.forEach(b -> {
				// indexOf gives each button's creation position, matching its preset index.
				Limit l = limits.get(limitButtons.indexOf(b));
				b.setText(l.getValue() + "");
				b.setToolTipText(Resource.getString("CameraPanel.setLimitTo", l.getDisplayString()));
			});
		}
	}

	private static LimitPanel limitPanel;

	private static JPanel contentPanel;

	private static Limit currentLimit;
	private static JDialog dialog;
	private static KeyEventDispatcher keyDispatcher;

	/**
	 * Holds the no-limit radio plus one radio per type; pickLimit walks it to select and show or
	 * hide them.
	 */
	private static final ButtonGroup buttonGroup = new ButtonGroup();

	private LimitPicker() {

	}

	private static LimitPanel getLimitPanel() {
		if (limitPanel == null) {
			limitPanel = new LimitPanel();
		}
		return limitPanel;
	}

	/**
	 * Built once: row 1 holds the radios, row 3 the keypad and row 5 the optional checkbox.
	 */
	private static JPanel getContentPanel() {

		if (contentPanel == null) {
			FormLayout layout = GuiUtil.createFormLayout(1, 3);
			layout.setRowSpec(3, RowSpec.decode("fill:default:grow"));
			layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow"));
			contentPanel = new JPanel(layout);

			int index = 1;
			// One column for the no-limit radio plus one per type; the buttons sit at odd columns
			// 1, 3, 5 and so on.
			JPanel radioPanel = new JPanel(GuiUtil.createFormLayout(Limit.Type.values().length + 1, 1));
			JRadioButton rbNone = new JRadioButton(Resource.getString("CameraPanel.noLimit") + "     ", Images.LIMIT_NONE_SMALL);
			rbNone.setFont(new Font("SansSerif", Font.BOLD, 14));
			rbNone.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			buttonGroup.add(rbNone);
			// A null currentLimit means "no limit"; pickLimit returns it as null.
			rbNone.addActionListener(event -> {
				currentLimit = null;
				dialog.dispose();
			});
			radioPanel.add(rbNone, new CellConstraints(index, 1));
			index += 2;
			for (Limit.Type type : Limit.Type.values()) {
				JRadioButton rb = new JRadioButton(type.toString());
				rb.setFont(new Font("SansSerif", Font.PLAIN, 14));
				buttonGroup.add(rb);
				radioPanel.add(rb, new CellConstraints(index, 1));
				rb.addActionListener(event -> {
					// Changing type keeps the typed number and swaps the presets to those for the
					// new type.
					limitPanel.setLimit(new Limit(type, limitPanel.limit.getValue()));
					currentLimit = limitPanel.limit;
				});
				index += 2;
			}
			contentPanel.add(radioPanel, new CellConstraints(1, 1));
			contentPanel.add(getLimitPanel(), new CellConstraints(1, 3));
		}
		return contentPanel;
	}

	public static Limit pickLimit(Limit limit, boolean showAll) {
		return pickLimit(limit, showAll, null);
	}

	public static Limit pickLimit(Limit limit, boolean showAll, JCheckBox optionalCheckbox) {
		return pickLimit(Resource.getString("CameraPanel.chooseLimit"), limit, showAll, optionalCheckbox);
	}

	public static Limit pickLimit(String title, Limit limit, boolean showAll, JCheckBox optionalCheckbox) {

		HAS_FOCUS = true;
		// Copies the argument so that keypad edits never change the caller's limit.
		currentLimit = limit != null ? limit.copy() : LATEST_LIMIT.copy();

		// The checkbox sits in row 5 only for this call; it is removed after the dialog closes.
		if (optionalCheckbox != null) {
			getContentPanel().add(optionalCheckbox, new CellConstraints(1, 5));
		}

		JOptionPane optionPane = new JOptionPane(getContentPanel(), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// Hands the currentLimit object itself to the panel, so panel edits also update
		// currentLimit.
		getLimitPanel().setLimit(currentLimit);

		// Selects the radio whose label equals the type name; showAll false hides every radio,
		// including no-limit.
		Collections.list(buttonGroup.getElements()).forEach(b -> {
			b.setVisible(showAll);
			b.setSelected(b.getText().equals(currentLimit.getType().toString()));
		});

		dialog = optionPane.createDialog(title);
		dialog.setIconImage(Images.FIRECAPTURE.getImage());

		// Registered before setVisible, which blocks until the modal dialog closes, and removed
		// right after, so keys are captured only while the dialog is open.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(getKeyDispatcher());

		// Opens the dialog at the pointer, moved back so it stays at least 30 pixels inside the
		// right and bottom edges. Example: screen width 1920, dialog width 400, pointer x 1800
		// gives min(1800, 1490) = 1490.
		final Point p = MouseInfo.getPointerInfo() != null ? MouseInfo.getPointerInfo().getLocation() : null;
		if (p != null) {
			Dimension dialogSize = dialog.getSize();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			int x = Math.min(p.x, screenSize.width - dialogSize.width - 30);
			int y = Math.min(p.y, screenSize.height - dialogSize.height - 30);
			dialog.setLocation(x, y);
		}

		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		dialog.dispose();

		if (optionalCheckbox != null) {
			getContentPanel().remove(optionalCheckbox);
		}
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(getKeyDispatcher());

		HAS_FOCUS = false;
		// A null value means the window was closed, and CANCEL_OPTION means Cancel was pressed;
		// both return NONE.
		if (optionPane.getValue() == null || optionPane.getValue().equals(JOptionPane.CANCEL_OPTION)) {
			return NONE;
		}
		// A null result from the no-limit radio leaves LATEST_LIMIT as it was.
		if (currentLimit != null) {
			LATEST_LIMIT = currentLimit.copy();
		}
		return currentLimit;
	}

	/**
	 * Kept as one instance so removeKeyEventDispatcher gets the same object that was added.
	 */
	private static KeyEventDispatcher getKeyDispatcher() {
		if (keyDispatcher == null) {
			keyDispatcher = new KeyEventDispatcher() {

				@Override
				public boolean dispatchKeyEvent(KeyEvent e) {
					if (e.getID() == KeyEvent.KEY_TYPED) {
						char c = e.getKeyChar();
						if (Character.isDigit(c)) {
							limitPanel.updateTextField(c + "");
						} else if (c == 127) {	// DEL clears the value
							limitPanel.updateTextField("C");
						} else if (c == KeyEvent.VK_BACK_SPACE) {
							// Drops the last digit, for example 1234 to 123; a single digit or
							// none gives 0. This does not set keyTyped.
							String s = limitPanel.textField.getText().replaceAll("\\D+", "");
							limitPanel.limit.setValue(s.length() > 1 ? Integer.valueOf(s.substring(0, s.length() - 1)) : 0);
							limitPanel.textField.setText(limitPanel.limit.getDisplayString());
						} else if (c == KeyEvent.VK_ENTER) {
							currentLimit = limitPanel.limit;
							dialog.dispose();
						}
					}
					// Returning true consumes every key event, so no component receives keys while
					// the dialog is open.
					return true;
				}
			};
		}
		return keyDispatcher;
	}

	/**
	 * Shows the picker in night mode with a 60-second limit and the type radios hidden, then exits
	 * once the picker returns.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				GuiUtil.useNightMode(true);
				LimitPicker.pickLimit(new Limit(Limit.Type.SECONDS, 60), false);
				System.exit(0);
			}
		});
	}
}
