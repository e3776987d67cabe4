package de.lanlenix.firecapture.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.Dialogs;
import de.lanlenix.firecapture.gui.FileDrop;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saves the camera settings to a .set file and loads them back through the popup of the camera
 * controls' "more" button, in the program started with the dummy camera. Runs under a display.
 */
class CameraSettingsTest {

	@Test
	void savedGainComesBackWhenTheFileIsLoaded(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("FireCapture.ini"));
		Files.createDirectory(dir.resolve("profiles"));
		WorkingDir.copyLibraries(dir);

		assertEquals("1500 500 1500", WorkingDir.run(dir, User.class, "dummy"));
		assertTrue(Files.readString(dir.resolve("mine.set")).startsWith("NewProfile=filter_DummyCam_L=Gain_off1500,"));
	}

	/** Sets the gain, saves it as mine.set, changes it and loads mine.set from the popup. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				WorkingDir.waitForFirstFrame();
				JSplitButton more = FileDrop.find(FireCapture.INSTANCE.getContentPane(), JSplitButton.class).stream()
						.filter(b -> Resource.getString("CameraPanel.more").equals(b.getText())).findFirst().get();
				StringBuilder out = new StringBuilder();
				out.append(setGain(1500));

				// the drop-down part opens the popup; the file chooser is answered as a user does
				Dialogs.click(more, more.getWidth() - 3);
				Dialogs.answer(JFileChooser.class, c -> {
					c.setSelectedFile(new File("mine").getAbsoluteFile());
					c.approveSelection();
				});
				SwingUtilities.invokeAndWait(() -> Dialogs.popupItem(Resource.getString("CameraPanel.saveSettingsAs")).doClick());

				out.append(' ').append(setGain(500));
				Dialogs.click(more, more.getWidth() - 3);
				SwingUtilities.invokeAndWait(() -> Dialogs.popupItem("mine.set").doClick());
				out.append(' ').append(CamWorker.getCam().getGain());
				System.out.println(out);
			} finally {
				System.exit(0);
			}
		}

		private static int setGain(int gain) throws Exception {
			SwingUtilities.invokeAndWait(() -> FireCapture.INSTANCE.getCamPanel().getPanelGain().getSlider().setValue(gain));
			for (int i = 0; i < 100 && CamWorker.getCam().getGain() != gain; i++) {
				Thread.sleep(100);
			}
			return CamWorker.getCam().getGain();
		}
	}
}
