package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanlenix.firecapture.WorkingDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The temperature pane with a camera that has a sensor: the program started with the Svbony
 * stand-in (camera17, make -C stubs/native), whose sensor starts at 20 °C and warms towards
 * 23 °C. Runs under a display.
 */
class TemperaturePaneTest {

	@Test
	void paneShowsTheSensorTemperatures(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "longTasksEverySeconds=1\n");
		Files.createDirectory(dir.resolve("profiles"));
		WorkingDir.copyLibraries(dir);
		assertEquals("SvbonyCam shown 2 in 20..23", WorkingDir.run(dir, User.class, "camera17"));
	}

	/** Starts the program and waits for the pane to hold two readings of the camera. */
	public static class User {
		public static void main(String[] args) throws Exception {
			WorkingDir.startProgram(args);
			long end = System.currentTimeMillis() + 60000;
			while (FireCapture.INSTANCE.getCam().getTemperatureValues().size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			List<Float> values = FireCapture.INSTANCE.getCam().getTemperatureValues();
			boolean inRange = values.size() >= 2 && values.stream().allMatch(t -> t >= 20 && t <= 23);
			System.out.println(FireCapture.INSTANCE.getCam().getClass().getSimpleName()
					+ (FireCapture.INSTANCE.getCamPanel().getTemperaturePanel().taskPane.isVisible() ? " shown " : " hidden ")
					+ Math.min(values.size(), 2) + (inRange ? " in 20..23" : " out of range " + values));
			System.exit(0);
		}
	}
}
