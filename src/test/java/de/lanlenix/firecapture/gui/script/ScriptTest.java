/*
 * Tests the script feature in two ways. A full script runs in the script window of the program
 * started with the dummy camera. It must make two R SER captures that carry the gain and exposure
 * in their info files, then an L AVI timelapse spaced by its delay, and it must run a shell step
 * once per loop pass. Parser-only tests check the row of a bad line and that every shipped example
 * parses.
 */
package de.lanlenix.firecapture.gui.script;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.data.avi.AviReader2;
import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under a display (xvfb-run -a). */
class ScriptTest {

	@TempDir
	Path dir;

	/**
	 * Runs once for the class, before the parser tests as well, none of which start the program.
	 */
	@BeforeAll
	static void settingsFirst() {
		// as in the program, the settings load before the filters
		SystemSettings.getCurrent();
	}

	@Test
	void scriptCarriesOutItsCommandsInOrder() throws Exception {
		Path captures = Files.createDirectory(dir.resolve("captures"));
		Files.writeString(dir.resolve("FireCapture.ini"), "captureRootDir=" + captures + "\nfilters=L,R\n");
		Files.createDirectory(dir.resolve("scripts"));
		WorkingDir.copyLibraries(dir);
		// Each run of step.sh appends one line to steps.txt in the working folder, so two loop
		// passes leave two lines.
		Files.writeString(dir.resolve("step.sh"), "echo step >> steps.txt\n");

		assertEquals("done", WorkingDir.run(dir, User.class, "dummy"));

		List<Path> files;
		try (Stream<Path> walk = Files.walk(captures)) {
			// Info .txt files are left out; the asserts expect path order to put both R captures
			// before the L capture.
			files = walk.filter(p -> !p.toString().endsWith(".txt") && Files.isRegularFile(p)).sorted().collect(Collectors.toList());
		}
		assertEquals(3, files.size(), files.toString());
		for (int i = 0; i < 2; i++) {
			assertTrue(files.get(i).toString().endsWith("_R.ser"), files.toString());
			assertEquals(5, new SERReader(files.get(i).toFile()).getFrameCount());
			String info = Files.readString(Path.of(files.get(i).toString().replace(".ser", ".txt")));
			// The space after Gain=200 keeps a value such as 2000 from matching; 5.000ms comes
			// from SetExposure 5.
			assertTrue(info.contains("Gain=200 ") && info.contains("Shutter=5.000ms"), info);
		}
		assertTrue(files.get(2).toString().endsWith("_L.avi"), files.toString());
		assertEquals(3, new AviReader2(files.get(2).toFile()).getFrameCount());
		// the timelapse delay of 1 s spaces the three frames
		String info = Files.readString(Path.of(files.get(2).toString().replace(".avi", ".txt")));
		// (?s) lets .* span lines; if Duration= is missing, replaceAll returns the whole text and
		// parseDouble throws.
		double seconds = Double.parseDouble(info.replaceAll("(?s).*Duration=([0-9.]+)s.*", "$1"));
		// Three frames one second apart have two gaps, hence at least 2 s.
		assertTrue(seconds >= 2, info);
		// The step may finish after the script, so the test waits up to 50 × 100 ms for both
		// lines.
		for (int i = 0; i < 50 && Files.readAllLines(dir.resolve("steps.txt")).size() < 2; i++)
			Thread.sleep(100);
		assertEquals(List.of("step", "step"), Files.readAllLines(dir.resolve("steps.txt")));
	}

	/** Starts the program and runs a script in its script window. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				WorkingDir.startProgram(args);
				ScriptUI[] ui = new ScriptUI[1];
				SwingUtilities.invokeAndWait(() -> {
					FireCapture.INSTANCE.getCamPanel().openAutorunTimelapse(SystemSettings.MODE.SCRIPT);
					for (Window w : Window.getWindows()) {
						if (w instanceof ScriptUI && w.isShowing()) {
							ui[0] = (ScriptUI) w;
						}
					}
					// The loop runs twice: five frames with R, gain 200, 5 ms, then step.sh, then
					// a 1000 ms wait; an L timelapse of three AVI frames follows.
					ui[0].getTextArea().setText(String.join("\n", "// two captures with R, then a timelapse with L",
							"SetFilter R", "SetGain 200", "SetExposure 5", "Loop 2", "StartCapture 5f", "RunScript step.sh",
							"Wait 1000", "EndLoop", "SetFilter L", "SetFiletype AVI", "SetTimelapseDelay 1", "StartCapture 3f"));
					ui[0].doStartStop();
				});
				// the script area is read-only while the script runs
				long end = System.currentTimeMillis() + 60000;
				// The area turning editable again marks the end of the script; the wait gives up
				// after 60 seconds.
				while (!ui[0].getTextArea().isEditable() && System.currentTimeMillis() < end) {
					Thread.sleep(100);
				}
				System.out.println(ui[0].getTextArea().isEditable() ? "done" : "still running");
			} finally {
				System.exit(0);
			}
		}
	}

	@Test
	void badLineIsReportedWithItsRow() {
		// parse returns null on success or the first error; pos counts rows from 0, so the third
		// line gives 2.
		ScriptError e = ScriptParser.parse(new ArrayList<>(), "SetGain 100\nWait 200\nSetGain x\n");
		assertEquals("Argument invalid", e.msg);
		assertEquals(2, e.pos);
	}

	@Test
	void shippedExamplesParse() {
		assertFalse(ScriptConstants.EXAMPLE_SCRIPTS.isEmpty());
		// The example's name is the assert message, so a failure names the script that did not
		// parse.
		ScriptConstants.EXAMPLE_SCRIPTS.forEach((name, text) -> assertNull(ScriptParser.parse(new ArrayList<>(), text), name));
	}
}
