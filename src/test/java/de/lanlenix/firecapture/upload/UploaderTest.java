package de.lanlenix.firecapture.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanlenix.firecapture.Portal;
import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.capture.SessionInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploaderTest {

	@TempDir
	Path dir;

	@Test
	void registeredUserUploadsASession() throws Exception {
		try (Portal portal = new Portal(dir)) {
			portal.writeSettings(dir, "email=jo@example.org\npassword=secret\nregisterAndUploadData=true\n");

			assertEquals("NOT_REGISTERED|PENDING|PENDING", WorkingDir.run(dir, UploaderTest.class, "register"));
			// the link that stands for the confirmation mail
			portal.get(portal.waitFor("http://127\\.0\\.0\\.1:\\d+(/user\\.php\\?action=confirm&token=\\w+)").group(1));

			// one session uploaded at capture end, then both sent by "Upload sessions"
			assertEquals("REGISTERED|1|2", WorkingDir.run(dir, UploaderTest.class, "upload"));
			String held = portal.get("/uploads.php?user=1");
			assertTrue(held.contains("&CAMERA=ZWO ASI224MC"), held);
			assertTrue(held.endsWith("Camera=ZWO ASI224MC"), held);
		}
	}

	@Test
	void registrationSendsPasswordAndLocationWhole() throws Exception {
		try (Portal portal = new Portal(dir)) {
			portal.writeSettings(dir, "");

			// a '#' would start the URL's fragment and cut off the rest
			assertEquals("pa#ss|Berlin Mitte", WorkingDir.run(dir, UploaderTest.class, "fields", "pa#ss", "Berlin Mitte"));
		}
	}

	/**
	 * Runs in the test's working directory: "register" checks the user of the settings and
	 * registers it, "upload" checks it, uploads one session as a capture's end does and then the
	 * recorded sessions; "fields" registers with the password and location given and prints the
	 * ones the portal holds.
	 */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("fields")) {
			Uploader.register("jo@example.org", args[1], "Jo", args[2], true, true);
			System.out.println(Uploader.getUser().password + "|" + Uploader.getUser().location);
			System.exit(0);
		}
		Uploader.computeStatus(false);
		String s = Uploader.getStatus().name();
		if (args[0].equals("register")) {
			s += "|" + Uploader.register("jo@example.org", "secret", "Jo", "Berlin", true, true);
			Uploader.computeStatus(false);
			s += "|" + Uploader.getStatus();
		} else {
			// sessions as captures record them: their lines in session.dat and their info files
			String lines = "";
			for (String name : new String[] { "jup", "sat" }) {
				CaptureInfo info = new CaptureInfo();
				info.cam = "ZWO ASI224MC";
				info.fullFilename = new File(name + ".ser").getAbsolutePath();
				lines += info.asSessionString() + "\n";
				Files.writeString(Path.of(name + ".txt"), "Camera=ZWO ASI224MC");
				if (name.equals("jup"))
					Uploader.uploadFile(info, new StringBuffer("Camera=ZWO ASI224MC"), false);
			}
			Files.writeString(Path.of(SessionInfo.SESSION_FILE), lines);
			Uploader.computeStatus(false);
			s += "|" + Uploader.getUser().count;
			// as the Upload page does; the button shows again when the upload has finished
			JButton upload = new JButton();
			upload.setVisible(false);
			Uploader.synchronizeSessions(new JProgressBar(), upload, new JLabel());
			for (int i = 0; i < 300 && !upload.isVisible(); i++) {
				Thread.sleep(100);
			}
			s += "|" + Uploader.getUser().count;
		}
		System.out.println(s);
		System.exit(0);
	}
}
