package de.lanlenix.firecapture.capture;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.profile.SystemSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The session browser's log import reads a capture's info file back into a session. */
class CaptureInfoLogImportTest {

	@Test
	void infoFileGivesStartAndAverageFps(@TempDir Path dir) throws Exception {
		SystemSettings.getCurrent();
		// as the program writes it (capture settings first, then the camera controls)
		Path log = Files.writeString(dir.resolve("031305_L.txt"), String.join("\n",
				"Camera=DummyCam", "Filter=L", "Profile=Jupiter", "Filename=031305_L.avi",
				"Date=171226", "Start=031303.303", "End=031307.345",
				"Start(UT)=021303.303", "End(UT)=021307.345", "Duration=4.042s",
				"Date_format=ddMMyy", "Time_format=HHmmss", "Frames captured=300",
				"FPS (avg.)=74", "Shutter=10.00ms", "Gain=3600 (100%)", "FPS=10.0 (off)", ""));

		CaptureInfo info = CaptureInfo.createFromLogfile(log.toFile());

		assertEquals(new SimpleDateFormat("ddMMyy HHmmss").parse("171226 031303"), info.timespan.start);
		assertEquals(74, info.fps);
		assertEquals(300, info.frames);
		assertEquals("AVI", info.filetype);
	}
}
