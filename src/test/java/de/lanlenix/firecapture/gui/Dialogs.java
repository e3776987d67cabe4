package de.lanlenix.firecapture.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Answers a modal dialog of the program as a user does: waits, on a thread of its own, up to 30 s
 * for a shown dialog holding a component of the given type and hands that component to answer on
 * the event thread. Also clicks a component as the mouse does and finds the items of a shown popup.
 */
public class Dialogs {

	public static <T extends Component> void answer(Class<T> type, Consumer<T> answer) {
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 300; i++) {
					for (Window w : Window.getWindows()) {
						List<T> found = w instanceof Dialog && w.isShowing() ? FileDrop.find((Container) w, type) : List.of();
						if (!found.isEmpty()) {
							SwingUtilities.invokeLater(() -> answer.accept(found.get(0)));
							return;
						}
					}
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Presses and releases the left mouse button x pixels from the left edge of c, on the event thread. */
	public static void click(JComponent c, int x) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			int y = c.getHeight() / 2;
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
					MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** The button or menu item of the given text in a shown popup menu, or null. */
	public static AbstractButton popupItem(String text) {
		for (Window w : Window.getWindows()) {
			for (JPopupMenu menu : FileDrop.find(w, JPopupMenu.class)) {
				for (AbstractButton b : FileDrop.find(menu, AbstractButton.class)) {
					if (menu.isShowing() && text.equals(b.getText())) {
						return b;
					}
				}
			}
		}
		return null;
	}
}
