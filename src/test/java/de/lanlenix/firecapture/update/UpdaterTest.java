package de.lanlenix.firecapture.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lanlenix.firecapture.Portal;
import de.lanlenix.firecapture.WorkingDir;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {

	@TempDir
	Path dir;

	@Test
	void newerVersionIsReportedAndItsZipUnpackedIntoUpdate() throws Exception {
		try (Portal portal = new Portal(dir)) {
			portal.writeSettings(dir, "");

			assertEquals("true|Version v2.6.15 is available.|true", WorkingDir.run(dir, UpdaterTest.class));
		}
		Path update = dir.resolve("update");
		assertEquals("update.txt v2.6.15\n", Files.readString(update.resolve("update.txt")));
		// the x64/ entry on a 64-bit JVM, without its folder; the x86/ one is skipped
		assertEquals("x64/native.txt v2.6.15\n", Files.readString(update.resolve("native.txt")));
		assertFalse(Files.exists(update.resolve("x86")));
	}

	/**
	 * Runs in the test's working directory: checks for updates as at start-up and installs one.
	 */
	public static void main(String[] args) {
		Updater.computeStatus(true);
		String found = Updater.needsUpdate() + "|" + Updater.getInfo();
		Updater.startUpdate();
		System.out.println(found + "|" + Updater.isUpdateOK());
		System.exit(0);
	}
}
