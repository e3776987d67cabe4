package de.lanlenix.firecapture.gui.widgets;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs under a display (xvfb-run -a). */
class JXCheckListTest {

	private JFrame frame;

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private JXCheckList show(JXCheckList list) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			frame.add(list);
			frame.pack();
			frame.setVisible(true);
		});
		return list;
	}

	private void clickCheckBox(JXCheckList list, int index) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Rectangle cell = list.getCellBounds(index, index);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, cell.x + 4, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	@Test
	void checkingAnItemReachesTheListener() throws Exception {
		JXCheckList list = show(new JXCheckList(new Object[] { "a", "b", "c" }));
		List<String> heard = new ArrayList<>();
		list.addCheckListListener((source, start, end) -> heard.add(source.getModel().getElementAt(start) + "=" + source.isChecked(start)));

		clickCheckBox(list, 1);
		assertEquals(List.of("b=true"), heard);

		clickCheckBox(list, 1);
		assertEquals(List.of("b=true", "b=false"), heard);
	}

	@Test
	void disabledItemsCannotBeToggledAndChecksFollowTheirItems() throws Exception {
		DefaultListModel<String> model = new DefaultListModel<>();
		model.addElement("a");
		model.addElement("b");
		JXCheckList list = show(new JXCheckList(model));
		list.setDisabledItems(Arrays.asList("a"));

		clickCheckBox(list, 0);
		assertFalse(list.isChecked(0));

		SwingUtilities.invokeAndWait(() -> {
			list.setChecked(1, true);
			model.add(0, "new");
		});
		assertFalse(list.isChecked(0));
		assertTrue(list.isChecked(2));
	}
}
