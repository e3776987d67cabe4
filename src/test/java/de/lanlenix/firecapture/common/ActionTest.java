package de.lanlenix.firecapture.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionTest {

	@TempDir
	Path dir;

	/**
	 * Toolbar actions are stored by their properties string and read back by Shortcut.initAction.
	 */
	@Test
	void everyActionIsReadBackFromItsPropertiesString() {
		// The settings are loaded first, as at the program's start; loading them builds the actions.
		SystemSettings.getCurrent();
		for (Action a : Action.getAllActions()) {
			assertSame(a, Shortcut.initAction(a.getPropertiesString()), a.getPropertiesString());
		}
		assertNotNull(Action.getSettingsAction(Settings.Debayer.name()));
	}

	@Test
	void shortcutAndActionChangeTheSettings() throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "filters=L,R,G,B\nfilter=L\ncaptureRootDir=" + dir + "\n");
		for (String lib : new String[] { "libImageUtil.so", "Ephemerides_x64.so" }) {
			Path so = Path.of(lib).toAbsolutePath();
			if (Files.exists(so)) {
				Files.createSymbolicLink(dir.resolve(lib), so);
			}
		}

		assertEquals("FILTERL,FILTERR,FILTERG,FILTERB|L|false|R|true", WorkingDir.run(dir, ActionTest.class));
	}

	/**
	 * Starts the program with the dummy camera in the test's working directory, presses 'r' (the
	 * default shortcut of filter R) and runs the flip-X action. Prints the filter actions and the
	 * settings before and after.
	 */
	public static void main(String[] args) throws Exception {
		FireCapture.main(new String[] { "dummy" });
		long deadline = System.currentTimeMillis() + 60000;
		while (FireCapture.INSTANCE == null || FireCapture.INSTANCE.getCamPanel() == null) {
			if (System.currentTimeMillis() > deadline) {
				System.exit(2);
			}
			Thread.sleep(200);
		}

		StringBuilder sb = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> {
			FireCapture fc = FireCapture.INSTANCE;
			SystemSettings s = SystemSettings.getCurrent();
			StringBuilder filters = new StringBuilder();
			for (Action a : Action.getAllActions()) {
				if (a.isFilterAction()) {
					filters.append(filters.length() == 0 ? "" : ",").append(a.getPropertiesString());
				}
			}
			sb.append(filters).append('|').append(s.currentFilter.getName()).append('|').append(s.flipX);

			Shortcut.processAction(new KeyEvent(fc, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_R, 'r'));
			Action.getAction(Action.Command.FLIPX).process(new KeyEvent(fc, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_X, 'x'));
			sb.append('|').append(s.currentFilter.getName()).append('|').append(s.flipX);
		});
		System.out.println(sb);
		System.exit(0);
	}
}
