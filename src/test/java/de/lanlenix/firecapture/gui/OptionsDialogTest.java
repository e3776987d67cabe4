/*
 * Builds and shows the options dialog once for all tests, with a CamWorker over the dummy camera
 * created first. The tests then drive the dialog by selecting tree nodes. Each Settings value must
 * show exactly one page of its own and put its name in the title. The hot pixel box must follow
 * SystemSettings.useHPC when the dialog is shown again, and search must filter the tree's leaves.
 * The dialog and tree are shared static state, so each test leaves the dialog showing and the
 * search empty.
 */
package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs under a display (xvfb-run -a), from run/. */
class OptionsDialogTest {

	private static OptionsDialog dialog;
	private static JTree tree;

	@BeforeAll
	static void showDialog() throws Exception {
		new CamWorker(new FireDummyCam());
		SwingUtilities.invokeAndWait(() -> OptionsDialog.initInstance(null));
		dialog = OptionsDialog.getInstance();
		tree = find(dialog.getContentPane(), JTree.class);
		// invokeLater lets the test thread continue even if setVisible blocks, as it does for a
		// modal dialog; the thread polls isShowing for up to 10 s instead.
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		long end = System.currentTimeMillis() + 10000;
		while (!dialog.isShowing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(dialog.isShowing());
	}

	@AfterAll
	static void closeDialog() throws Exception {
		SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
	}

	@Test
	void eachSettingShowsItsOwnPage() throws Exception {
		Set<JPanel> shown = new HashSet<>();
		for (Settings s : Settings.values()) {
			SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(pathTo(s)));
			// the search row comes first in the content pane and the tree is a scroll pane; the
			// rest are the pages
			List<JPanel> showing = new ArrayList<>();
			Component[] cs = dialog.getContentPane().getComponents();
			for (int i = 1; i < cs.length; i++) {
				if (cs[i] instanceof JPanel && cs[i].isShowing()) {
					showing.add((JPanel) cs[i]);
				}
			}
			// Exactly one page may be visible per selection, with the settings value named in the
			// failure message.
			assertEquals(1, showing.size(), s.name());
			assertTrue(dialog.getTitle().endsWith(": " + s), dialog.getTitle());
			shown.add(showing.get(0));
		}
		// The number of distinct pages equals the number of enum values, so no two settings share
		// a page.
		assertEquals(Settings.values().length, shown.size());
	}

	@Test
	void hotPixelBoxShowsTheCorrectionADetectionTurnedOn() throws Exception {
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(pathTo(Settings.Hotpixel)));
		Component[] cs = dialog.getContentPane().getComponents();
		JCheckBox box = null;
		for (int i = 1; i < cs.length; i++) {
			if (box == null && cs[i].isShowing()) {
				// A showing component without a check box, such as the tree's scroll pane, leaves
				// box null, so the next showing component is searched.
				box = find((Container) cs[i], JCheckBox.class);
			}
		}
		assertFalse(box.isSelected());
		// as the detection's OK button does: the dialog hidden, the correction on, the dialog shown
		SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
		SystemSettings.getCurrent().useHPC = true;
		try {
			SwingUtilities.invokeLater(() -> dialog.setVisible(true));
			for (int i = 0; i < 500 && !dialog.isShowing(); i++) {
				Thread.sleep(20);
			}
			// Waits until the events queued while showing the dialog have run, so the box reflects
			// useHPC before the assertion.
			SwingUtilities.invokeAndWait(() -> {});
			assertTrue(box.isSelected());
		} finally {
			// Resets the flag so later tests start with the correction off.
			SystemSettings.getCurrent().useHPC = false;
		}
	}

	@Test
	void searchKeepsOnlyMatchingPagesInTheTree() throws Exception {
		JTextField field = find(dialog.getContentPane(), JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			field.setText("focuser");
			dialog.updateSearch();
		});
		// pathTo sees only the leaves left in the current model, so a filtered-out page gives
		// null.
		assertNotNull(pathTo(Settings.Focuser));
		assertNull(pathTo(Settings.Histogram));
		SwingUtilities.invokeAndWait(() -> {
			// Clearing the field restores the full tree for the other tests.
			field.setText("");
			dialog.updateSearch();
		});
	}

	/**
	 * Compares leaves by identity with the enum constant and walks only leaves; returns null when
	 * no leaf holds s.
	 */
	private static TreePath pathTo(Settings s) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (DefaultMutableTreeNode n = root.getFirstLeaf(); n != null; n = n.getNextLeaf()) {
			if (n.getUserObject() == s) {
				return new TreePath(n.getPath());
			}
		}
		return null;
	}

	/**
	 * Returns the first match depth first, checking a component before its children, or null when
	 * there is none.
	 */
	private static <T> T find(Container parent, Class<T> type) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T t = find((Container) c, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
