/*
 * Checks the file name check list in the settings dialog of the started program. The ini starts
 * with TIME and FILTER. The user thread clicks CAMERA, then TIME, then CAMERA again, and prints
 * the stored file name parts after the first and third clicks. The expected line means CAMERA is
 * appended after the existing parts, the TIME click changes nothing, and the second CAMERA click
 * removes it again.
 */
package de.lanlenix.firecapture.gui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.common.FileProperties;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.gui.FileDrop;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file name list of the settings dialog, a check list with TIME fixed, in the program started
 * with the dummy camera. Runs under a display.
 */
class JXCheckListTest {

	@Test
	void checkingAFileNamePartAddsItAndTimeStays(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "filenameProperties=TIME,FILTER\n");
		Files.createDirectory(dir.resolve("profiles"));
		WorkingDir.copyLibraries(dir);
		// The printed lists use the display names of the parts.
		assertEquals("[Time, Filter, Camera model] [Time, Filter]", WorkingDir.run(dir, User.class, "dummy"));
	}

	/** Opens the settings page, clicks the check boxes of CAMERA and TIME, then CAMERA again. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				// invokeLater, so this thread is free to poll until the dialog shows.
				SwingUtilities.invokeLater(() -> OptionsDialog.open(Settings.Settings));
				while (!OptionsDialog.getInstance().isShowing()) {
					Thread.sleep(50);
				}
				// The list is told apart from other lists in the dialog by its FileProperties
				// elements and its more than three entries.
				JXCheckList list = FileDrop.find(OptionsDialog.getInstance().getContentPane(), JXCheckList.class).stream()
						.filter(l -> l.getModel().getSize() > 3 && l.getModel().getElementAt(0) instanceof FileProperties).findFirst().get();
				String camera = clickCheckBox(list, "CAMERA");
				clickCheckBox(list, "TIME");
				System.out.println(camera + " " + clickCheckBox(list, "CAMERA"));
			} finally {
				System.exit(0);
			}
		}

		/**
		 * Clicks the cell of one part and returns the file name parts the settings hold
		 * afterwards.
		 */
		private static String clickCheckBox(JXCheckList list, String item) throws Exception {
			SwingUtilities.invokeAndWait(() -> {
				int index = 0;
				// Enum constants are singletons, so identity works; the scan has no bound and
				// relies on the part being listed.
				while (list.getModel().getElementAt(index) != FileProperties.valueOf(item)) {
					index++;
				}
				Rectangle cell = list.getCellBounds(index, index);
				// A press 4 pixels in from the cell's left edge, at half its height, targets the
				// check box side of the cell.
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						cell.x + 4, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
			});
			// Read after invokeAndWait has returned, so the click handler has already run.
			return SystemSettings.getCurrent().getFilenameProperties().toString();
		}
	}
}
