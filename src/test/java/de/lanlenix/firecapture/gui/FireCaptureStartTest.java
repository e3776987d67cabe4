package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecam.IFrameListener;
import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.CaptureStatistics;
import de.lanlenix.firecapture.capture.Worker;

import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program with the dummy camera the way a user does, in a working folder laid out like
 * run/ on a first start, and closes it through its main window. Runs under a display.
 */
class FireCaptureStartTest {

	@Test
	void startsShowsFramesAndSavesSettingsOnClose(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("FireCapture.ini"));
		Files.createDirectory(dir.resolve("profiles"));
		Files.createDirectory(dir.resolve("scripts"));
		Files.writeString(dir.resolve("onExit.sh"), "touch exited\n");
		// the native libraries are loaded from the working folder
		WorkingDir.copyLibraries(dir);

		// the close path ends the JVM with System.exit, so the program runs in a JVM of its own
		assertEquals("frames", WorkingDir.run(dir, User.class, "dummy"));

		Properties ini = new Properties();
		try (FileInputStream in = new FileInputStream(dir.resolve("FireCapture.ini").toFile())) {
			ini.load(in);
		}
		assertTrue(ini.getProperty("boundsMain", "").startsWith("123,45,"), ini.getProperty("boundsMain"));
		assertTrue(Files.exists(dir.resolve("profiles/NewProfile.cap")));
		for (int i = 0; i < 50 && !Files.exists(dir.resolve("exited")); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(dir.resolve("exited")), "onExit.sh ran");
		assertFalse(Files.readString(dir.resolve("log.txt")).contains("SEVERE"), Files.readString(dir.resolve("log.txt")));
	}

	/** Starts the program, waits for frames, moves the main window and closes it. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				long end = System.currentTimeMillis() + 30000;
				while (!FireCapture.INSTANCE.getLiveView().isShowing() && System.currentTimeMillis() < end) {
					Thread.sleep(50);
				}
				CountDownLatch frames = new CountDownLatch(20);
				Capture.getInstance().addFrameListener(new IFrameListener() {
					public void frameCaptured(CaptureStatistics stats, Worker worker) {
						frames.countDown();
					}
					public void framesSaved() {
					}
					public void captureFinished(Worker worker) {
					}
					public void captureFailed(Worker worker) {
					}
				});
				System.out.println(frames.await(20, TimeUnit.SECONDS) ? "frames" : "no frames");
				SwingUtilities.invokeAndWait(() -> {
					FireCapture.INSTANCE.setLocation(123, 45);
					FireCapture.INSTANCE.dispatchEvent(new WindowEvent(FireCapture.INSTANCE, WindowEvent.WINDOW_CLOSING));
				});
				Thread.sleep(20000);
			} finally {
				// reached only when closing did not end the JVM
				System.exit(3);
			}
		}
	}
}
