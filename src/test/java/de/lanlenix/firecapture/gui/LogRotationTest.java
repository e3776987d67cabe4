package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.WorkingDir;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The logs of earlier sessions in log/, rotated at the program's start and kept over a restart
 * of the camera. Runs under a display.
 */
class LogRotationTest {

	@Test
	void aRestartOfTheCameraKeepsTheEarlierSessionsLogs(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("FireCapture.ini"));
		Files.createDirectory(dir.resolve("profiles"));
		Files.createDirectory(dir.resolve("log"));
		for (int i = 0; i < 3; i++) {
			Files.writeString(dir.resolve(i == 0 ? "log/log.txt" : "log/log" + i + ".txt"), "session " + (i + 1));
		}
		assertEquals("restarted", WorkingDir.run(dir, User.class, "dummy"));
		assertEquals("session 1", Files.readString(dir.resolve("log/log1.txt")));
		assertEquals("session 2", Files.readString(dir.resolve("log/log2.txt")));
		// this session's log, copied there at the restart
		assertTrue(Files.readString(dir.resolve("log/log.txt")).contains("Starting FireCapture"));
	}

	/** Starts the program and restarts the camera as the Restart camera action does for the same camera. */
	public static class User {
		public static void main(String[] args) throws Exception {
			WorkingDir.startProgram(args);
			FireCapture first = FireCapture.INSTANCE;
			SwingUtilities.invokeAndWait(() -> FireCapture.restart(false));
			long end = System.currentTimeMillis() + 60000;
			while ((FireCapture.INSTANCE == first || !FireCapture.INSTANCE.isShowing()) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			System.out.println(FireCapture.INSTANCE != first ? "restarted" : "not restarted");
			System.exit(0);
		}
	}
}
