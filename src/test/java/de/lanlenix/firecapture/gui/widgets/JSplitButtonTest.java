package de.lanlenix.firecapture.gui.widgets;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs under a display (xvfb-run -a). */
class JSplitButtonTest {

	private JFrame frame;
	private JSplitButton button;
	private final AtomicInteger mainClicks = new AtomicInteger();
	private final AtomicInteger popupItemClicks = new AtomicInteger();
	private final AtomicReference<JPopupMenu> popup = new AtomicReference<>();

	@BeforeEach
	void showButton() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			button = new JSplitButton("Go", null);
			button.addActionListener(e -> mainClicks.incrementAndGet());
			button.setPopupCallback(menu -> {
				JMenuItem item = new JMenuItem("Item");
				item.addActionListener(e -> popupItemClicks.incrementAndGet());
				menu.add(item);
				popup.set(menu);
			});
			frame = new JFrame();
			frame.add(button);
			frame.pack();
			frame.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private void clickAt(int x) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			int y = button.getHeight() / 2;
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
					0, x, y, 1, false, MouseEvent.BUTTON1));
		});
	}

	@Test
	void mainPartRunsTheActionAndArrowPartOpensThePopup() throws Exception {
		clickAt(3);
		assertEquals(1, mainClicks.get());
		assertNull(popup.get());

		clickAt(button.getWidth() - 3);
		assertEquals(1, mainClicks.get());
		assertNotNull(popup.get());
		assertTrue(popup.get().isVisible());

		SwingUtilities.invokeAndWait(() -> ((JMenuItem) popup.get().getComponent(0)).doClick());
		assertEquals(1, popupItemClicks.get());
	}

	@Test
	void alwaysDropDownOpensThePopupFromTheMainPart() throws Exception {
		SwingUtilities.invokeAndWait(() -> button.setAlwaysDropDown(true));
		clickAt(3);
		assertEquals(0, mainClicks.get());
		assertNotNull(popup.get());
	}
}
