/*
 * Checks that SystemSettings saves changed values to FireCapture.ini and reads them back. main
 * runs as a separate process in the test's working directory. With "load" it only prints the
 * values. With "save" it first changes settings of several types and saves them. Because each run
 * is a new process, a "load" after a "save" must get its values from the file. Another test checks
 * that a profile key with an escaped space survives a save unchanged.
 */
package de.lanlenix.firecapture.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.common.FileType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemSettingsTest {

	@TempDir
	Path dir;

	@Test
	void changedSettingsAreReadBackAfterSave() throws Exception {
		// An empty ini, so the first load shows the defaults.
		Files.writeString(dir.resolve("FireCapture.ini"), "");
		Files.createDirectory(dir.resolve("profiles"));

		// Defaults are read before the save in the same directory, since save rewrites the ini.
		String defaults = WorkingDir.run(dir, SystemSettingsTest.class, "load");
		String saved = WorkingDir.run(dir, SystemSettingsTest.class, "save");

		// The values set in main, in print order: night mode, INDI use, port, host, latitude, file
		// type, extra controls, script.
		assertEquals("false|true|7625|indi.local|48.5|PNG|[BlackLevel]|jupiter.script", saved);
		assertEquals(saved, WorkingDir.run(dir, SystemSettingsTest.class, "load"));
		assertEquals("true|false|7624|localhost|0.0|AVI|[]|null", defaults);
	}

	@Test
	void settingsFileIsCreatedWhenThereIsNone() throws Exception {
		// Here no ini exists before the save, so the save must create it.
		String saved = WorkingDir.run(dir, SystemSettingsTest.class, "save");

		assertTrue(Files.exists(dir.resolve("FireCapture.ini")));
		assertEquals(saved, WorkingDir.run(dir, SystemSettingsTest.class, "load"));
	}

	@Test
	void filterValueOfAFilterNamedWithASpaceIsSavedUnchanged() throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "profile=Mars\n");
		Path profiles = Files.createDirectory(dir.resolve("profiles"));
		// The key carries an escaped space, Red\ 1. After the save the line must read the same,
		// escape included.
		Files.writeString(profiles.resolve("Mars.cap"), "name=Mars\nshortname=Mars\nfilter_DummyCam_Red\\ 1=Gain_off1500\n");

		WorkingDir.run(dir, SystemSettingsTest.class, "save");

		assertTrue(Files.readAllLines(profiles.resolve("Mars.cap")).contains("filter_DummyCam_Red\\ 1=Gain_off1500"));
	}

	/**
	 * Runs in the test's working directory: "save" changes settings of several kinds and saves
	 * them, "load" only loads. Prints the values.
	 */
	public static void main(String[] args) {
		SystemSettings s = SystemSettings.getCurrent();
		// args[0] is always given by the tests, either "save" or "load".
		if (args[0].equals("save")) {
			s.nightMode = false;
			s.useIndiServer = true;
			s.indiPort = 7625;
			s.indiHost = "indi.local";
			s.locationLatitude = 48.5;
			s.currentFileType = FileType.PNG;
			// Added through the method and printed as [BlackLevel] from getAdditionalControls.
			s.addAdditionalControl(IFireCam.Control.BlackLevel);
			s.autostartScript = "jupiter.script";
			s.save();
		}
		System.out.println(s.nightMode + "|" + s.useIndiServer + "|" + s.indiPort + "|" + s.indiHost + "|"
				+ s.locationLatitude + "|" + s.currentFileType.name() + "|" + s.getAdditionalControls() + "|"
				+ s.autostartScript);
		// Exits so run gets the printed line and a finished process.
		System.exit(0);
	}
}
