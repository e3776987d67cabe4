/*
 * Checks the zoom split button of the live view's toolbar. The ini lists 300 among the zoom
 * presets. The user thread reads the preview scale, opens the button's popup, picks 300% and reads
 * the scale and the button text again. The expected line means the preview starts at 100%, shows
 * 300% after the pick, and the button shows the chosen preset.
 */
package de.lanlenix.firecapture.gui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.gui.Dialogs;
import de.lanlenix.firecapture.gui.FileDrop;
import de.lanlenix.firecapture.gui.FireCapture;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The zoom button of the preview's toolbar, a split button that always drops down, in the program
 * started with the dummy camera. Runs under a display.
 */
class JSplitButtonTest {

	@Test
	void zoomPresetPickedFromThePopupZoomsThePreview(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "zoomValues=50,100,300,400,500\n");
		Files.createDirectory(dir.resolve("profiles"));
		WorkingDir.copyLibraries(dir);
		// The line holds the scale before, the scale after, and the button's text.
		assertEquals("100 300 300 %", WorkingDir.run(dir, User.class, "dummy"));
	}

	/** Clicks the zoom button and the 300% preset of its popup. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				WorkingDir.waitForFirstFrame();
				// The button is matched by its tooltip, not by type alone.
				JSplitButton zoom = FileDrop.find(FireCapture.INSTANCE.getLiveView().getContentPane(), JSplitButton.class).stream()
						.filter(b -> Resource.getString("PreviewZoomPanel.zoom").equals(b.getToolTipText())).findFirst().get();
				StringBuilder out = new StringBuilder();
				// getScale is a factor, so 1.0 rounds to 100.
				out.append(Math.round(FireCapture.INSTANCE.getPanelLiveView().getScale() * 100));
				Dialogs.click(zoom, 3);
				// The popup item is looked up and clicked on the event thread.
				SwingUtilities.invokeAndWait(() -> Dialogs.popupItem("300%").doClick());
				out.append(' ').append(Math.round(FireCapture.INSTANCE.getPanelLiveView().getScale() * 100));
				out.append(' ').append(zoom.getText());
				System.out.println(out);
			} finally {
				System.exit(0);
			}
		}
	}
}
