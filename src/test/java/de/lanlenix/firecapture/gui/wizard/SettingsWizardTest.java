package de.lanlenix.firecapture.gui.wizard;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.FileDrop;
import de.lanlenix.firecapture.profile.CaptureProfile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under a display (xvfb-run -a). */
class SettingsWizardTest {

	@TempDir
	Path dir;

	@Test
	void profilesAddedAndRemovedOnTheProfilesPageAreSavedAtFinish() throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "");
		Path profiles = Files.createDirectory(dir.resolve("profiles"));
		Files.writeString(profiles.resolve("Jup.cap"), "name=Jup\nshortname=Jup\n");
		Files.writeString(profiles.resolve("Old.cap"), "name=Old\nshortname=Old\n");

		WorkingDir.run(dir, SettingsWizardTest.class);
		assertEquals("name=Sat", Files.readAllLines(profiles.resolve("Sat.cap")).get(0));
		assertFalse(Files.exists(profiles.resolve("Old.cap")));
		assertTrue(Files.exists(profiles.resolve("Jup.cap")));
		assertTrue(Files.readString(dir.resolve("FireCapture.ini")).contains("profile="));
		assertFalse(Files.readString(dir.resolve("child.log")).contains("Exception"));
	}

	/**
	 * Starts the wizard as its main does, adds Sat and removes Old on the profiles page, removes
	 * the first action of the vertical toolbar and finishes; Finish saves and ends the JVM.
	 */
	public static void main(String[] args) throws Exception {
		// an exception here or on the event thread ends the JVM with a failure
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			System.exit(1);
		});
		SettingsWizardUI.main(args);
		Frame w = null;
		while (w == null) {
			Thread.sleep(50);
			for (Frame f : Frame.getFrames())
				w = f instanceof SettingsWizardUI && f.isShowing() ? f : w;
		}
		Frame wizard = w;
		SwingUtilities.invokeAndWait(() -> {
			button(wizard, Resource.getString("SettingsWizard.openWizard")).doClick();
			for (int i = 0; i < 3; i++)
				button(wizard, Resource.getString("SettingsWizard.next")).doClick();
			lists(wizard).get(0).setSelectedIndex(5);
		});
		// the right arrow asks for the name in a dialog of its own
		SwingUtilities.invokeLater(() -> arrows(wizard).get(0).doClick());
		JDialog d = null;
		while (d == null) {
			Thread.sleep(50);
			for (Window x : Window.getWindows())
				d = x instanceof JDialog && x.isShowing() ? (JDialog) x : d;
		}
		JDialog dialog = d;
		SwingUtilities.invokeAndWait(() -> {
			FileDrop.find(dialog.getContentPane(), JTextField.class).get(0).setText("Sat");
			button(dialog, UIManager.getString("OptionPane.okButtonText")).doClick();
		});
		SwingUtilities.invokeAndWait(() -> {
			JList<?> right = lists(wizard).get(1);
			for (int i = 0; i < right.getModel().getSize(); i++)
				if (((CaptureProfile) right.getModel().getElementAt(i)).getName().equals("Old"))
					right.setSelectedIndex(i);
			arrows(wizard).get(1).doClick();
			for (int i = 0; i < 3; i++)
				button(wizard, Resource.getString("SettingsWizard.next")).doClick();
			lists(wizard).get(1).setSelectedIndex(0);
			arrows(wizard).get(1).doClick();
			while (button(wizard, Resource.getString("SettingsWizard.next")) != null)
				button(wizard, Resource.getString("SettingsWizard.next")).doClick();
			button(wizard, Resource.getString("SettingsWizard.finish")).doClick();
		});
	}

	private static JButton button(Window w, String text) {
		return FileDrop.find(w, JButton.class).stream().filter(b -> b.isShowing() && text.equals(b.getText())).findFirst()
				.orElse(null);
	}

	/** the two lists of the page shown: candidates and current */
	private static List<JList> lists(Window w) {
		return FileDrop.find(w, JList.class).stream().filter(Component::isShowing).collect(Collectors.toList());
	}

	/** the right and the left arrow between the lists of the page shown */
	private static List<JButton> arrows(Window w) {
		Container page = SwingUtilities.getAncestorOfClass(JScrollPane.class, lists(w).get(0)).getParent();
		return List.of(page.getComponents()).stream().filter(c -> c instanceof JButton).map(c -> (JButton) c)
				.collect(Collectors.toList());
	}
}
