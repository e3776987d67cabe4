/*
 * Checks that switching profiles restores each profile's image size and last filter, and that the
 * dummy camera follows the profile's test video. The test writes an ini and two profiles, plus a
 * 40x30 16-bit SER in the Moon folder only. It then runs main in a separate process. main selects
 * Moon and then Mars and prints one description for each, and the test compares the joined line.
 */
package de.lanlenix.firecapture.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.data.ser.SERWriter;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileSwitchTest {

	@TempDir
	Path dir;

	@Test
	void eachProfileKeepsItsSizeFilterAndTestFile() throws Exception {
		// Defines the filter list L, R, G, B; each profile then names its own lastFilter from it.
		Files.writeString(dir.resolve("FireCapture.ini"), "filters=L,R,G,B\nfilter=L\nprofile=Mars\n");
		Path profiles = Files.createDirectory(dir.resolve("profiles"));
		Files.writeString(profiles.resolve("Mars.cap"), "name=Mars\nshortname=Mars\nwidth=320\nheight=240\nlastFilter=R\n");
		Files.writeString(profiles.resolve("Moon.cap"), "name=Moon\nshortname=Moon\nwidth=640\nheight=480\nlastFilter=B\n");
		Path moon = Files.createDirectories(dir.resolve("testImages/moon"));

		// a 16 bit test video of 40x30 pixels for the Moon profile only
		SERWriter ser = new SERWriter(moon.resolve("moon.ser").toString(), new Rectangle(40, 30), true);
		ser.saveData(new Date(), new byte[40 * 30 * 2]);
		ser.finish();

		// Only Moon has a test video, so the camera reports 40x30 16 bit for Moon and 300x300 8
		// bit for Mars.
		assertEquals("Moon 640x480 B 40x30 16 | Mars 320x240 R 300x300 8",
				WorkingDir.run(dir, ProfileSwitchTest.class));
	}

	/**
	 * Loads the settings and profiles of the working directory, then switches to Moon and back.
	 */
	public static void main(String[] args) throws Exception {
		// Runs in the working directory of the test, where the settings load the ini and profiles
		// written above.
		SystemSettings s = SystemSettings.getCurrent();
		FireDummyCam cam = new FireDummyCam();
		List<String> out = new ArrayList<>();
		// Moon first and Mars second, so the switch back from the video profile is checked as
		// well.
		for (String name : new String[] { "Moon", "Mars" }) {
			// get() throws if the profile was not loaded.
			s.setCurrentProfile(s.getCaptureProfiles().stream().filter(p -> p.getName().equals(name)).findFirst().get());
			out.add(describe(s, cam));
		}
		System.out.println(String.join(" | ", out));
		// Exits so run gets the printed line and a finished process.
		System.exit(0);
	}

	private static String describe(SystemSettings s, FireDummyCam cam) {
		Rectangle r = s.getCurrentSize();
		// The size is the profile's requested size, and the camera's width, height and bit depth
		// follow the chosen profile.
		return s.getCurrentProfile().getName() + " " + r.width + "x" + r.height + " " + s.getCurrentProfile().getLastFilter().getName()
				+ " " + cam.getWidth() + "x" + cam.getHeight() + " " + (cam.is16Bit() ? 16 : 8);
	}
}
