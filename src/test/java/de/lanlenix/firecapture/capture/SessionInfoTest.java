/*
 * Checks that a session line written twice to session.dat is loaded as one session. The test
 * writes an empty ini and runs main through WorkingDir.run in the temp folder. main builds a
 * capture, writes its session string twice under the header, loads the file and prints the count,
 * camera, profile and frames.
 */
package de.lanlenix.firecapture.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanlenix.firecapture.WorkingDir;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionInfoTest {

	@TempDir
	Path dir;

	@Test
	void sessionLinesAreReadBackOncePerStart() throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "");

		assertEquals("1|ZWO ASI224MC|Jupiter|1200", WorkingDir.run(dir, SessionInfoTest.class));
	}

	/**
	 * Writes one session line twice, as the session browser's import once appended it, and loads
	 * session.dat.
	 */
	public static void main(String[] args) throws Exception {
		CaptureInfo c = new CaptureInfo();
		c.timespan = Timespan.start();
		c.cam = "ZWO ASI224MC";
		c.profile = "Jupiter";
		c.frames = 1200;
		String line = c.asSessionString();
		Files.writeString(SessionInfo.getSessionFile().toPath(), "### FireCapture session info ###\n" + line + "\n" + line + "\n");

		// The expected output is 1|ZWO ASI224MC|Jupiter|1200, so the duplicate line must not
		// become a second session.
		SessionInfo.loadSession();
		CaptureInfo read = SessionInfo.getSessions().get(0);
		System.out.println(SessionInfo.getSessions().size() + "|" + read.cam + "|" + read.profile + "|" + read.frames);
		System.exit(0);
	}
}
