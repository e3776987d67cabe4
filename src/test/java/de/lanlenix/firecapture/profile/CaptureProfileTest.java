package de.lanlenix.firecapture.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureProfileTest {

	@TempDir
	Path dir;

	@Test
	void sizeAndOffsetAreStoredInTheCapFile() {
		File file = dir.resolve("Mars.cap").toFile();
		CaptureProfile profile = new CaptureProfile(file);
		profile.setSize(new Rectangle(800, 600));
		profile.updateXY(120, 64);
		profile.setHeight(480);
		profile.save();

		CaptureProfile loaded = new CaptureProfile(file);
		assertEquals(new Rectangle(120, 64, 800, 480), loaded.getSize());
		assertEquals(120, loaded.getX());
	}

	@Test
	void settingTheSizeKeepsTheOffset() {
		CaptureProfile profile = new CaptureProfile();
		profile.updateXY(32, 16);
		profile.setSize(new Rectangle(10, 10, 320, 240));
		assertEquals(new Rectangle(32, 16, 320, 240), profile.getSize());
	}
}
