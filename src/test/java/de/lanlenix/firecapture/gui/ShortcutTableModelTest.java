/*
 * Checks that choosing an action in a row of the shortcut table model rewrites the shared shortcut
 * table, so a matching key event then runs the new action and queues a command on the camera
 * worker. The old action is put back afterwards because the mapping is static and outlives the
 * test.
 */
package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Shortcut;

import java.awt.Label;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class ShortcutTableModelTest {

	@Test
	void aKeyAssignedOnTheShortcutsPageRunsItsAction() {
		CamWorker worker = new CamWorker(new FireDummyCam());
		ShortcutTableModel model = new ShortcutTableModel();
		int row = 0;
		while (model.getValueAt(row, 0) != Shortcut.Key.SHIFT_ARROWS) row++;
		Action old = Shortcut.getShortcut(Shortcut.Key.SHIFT_ARROWS).getAction();

		// SHIFT + arrows resize the ROI by default; the page assigns them to moving it
		model.setValueAt(Action.getAction(Action.Command.MOVE_ROI), row, 1);
		try {
			// The change shows in the saved properties form, where each entry ends with a comma.
			assertTrue(Shortcut.getPropertiesString().contains("SHIFT_ARROWS=MOVE_ROI,"));
			assertFalse(worker.isCommandRunning());
			// SHIFT_DOWN_MASK with VK_LEFT is the combination the SHIFT_ARROWS row covers;
			// processAction returns true once it handled the key.
			assertTrue(Shortcut.processAction(new KeyEvent(new Label(), KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED)));
			// the camera thread got the ROI move queued
			assertTrue(worker.isCommandRunning());
		} finally {
			model.setValueAt(old, row, 1);
		}
	}
}
