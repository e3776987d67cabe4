/*
 * Checks that choosing a filter moves the INDI focuser simulator to that filter's position and the
 * wheel simulator to its slot, and that loading a .fst file replaces the positions. The ini holds
 * R=30000 and G=70000, and positions.fst holds R=20000 and G=80000. User runs in a JVM of its own
 * and prints each position reached, with the wheel slot after a slash for the filter changes. The
 * test compares that whole line.
 */
package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.profile.FocuserSettings;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Focuser positions per filter with the INDI focuser and wheel simulators (indiserver -p 7624
 * indi_simulator_wheel indi_simulator_focus); skipped when no INDI server answers on
 * 127.0.0.1:7624. Runs under a display.
 */
class FocuserPositionsTest {

	@Test
	void filterChangeAndLoadedPositionsMoveTheFocuser(@TempDir Path dir) throws Exception {
		// A 1 s connect probe; on failure assumeTrue(false) aborts the test as skipped rather than
		// failed.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 7624), 1000);
		} catch (IOException e) {
			assumeTrue(false, "no INDI server on 127.0.0.1:7624");
		}
		Files.writeString(dir.resolve("FireCapture.ini"), "filters=L,R,G\nfilter=L\ninitHardwareOnStartup=false\n"
				+ "useIndiServer=true\nindiHost=127.0.0.1\nuseFocuser=true\nfocuserInterface=Focuser Simulator\nfocuserFilters=R=30000,G=70000\n"
				+ "useFilterWheel=true\nfilterWheelInterface=Filter Simulator\nfilterWheelSequence=L,R,G\n");
		Files.writeString(dir.resolve("positions.fst"), "R=20000\nG=80000\n");
		Files.createDirectory(dir.resolve("profiles"));
		WorkingDir.copyLibraries(dir);
		// Trace: R gives 30000 at slot 1, G gives 70000 at slot 2, and R again gives 30000.
		// Loading the .fst while R is still current gives 20000, then G gives 80000.
		assertEquals("30000/1 70000/2 30000/1 20000 80000", WorkingDir.run(dir, User.class, "dummy"));
	}

	/**
	 * Initialises the hardware from the saved settings as "Init hardware" does (it connects the
	 * INDI server), changes filters, then loads the .fst file as the focuser menu and a drop onto
	 * the main window do.
	 */
	public static class User {
		public static void main(String[] args) throws Exception {
			WorkingDir.startProgram(args);
			SwingUtilities.invokeAndWait(() -> FireCapture.INSTANCE.initHardware());
			StringBuilder out = new StringBuilder();
			for (String f : new String[] { "R", "G", "R" }) {
				SwingUtilities.invokeAndWait(() -> FireCapture.INSTANCE.setFilter(Filter.find(f)));
				// Each wait returns the value actually reached after at most 30 s, so a wrong
				// position shows up in the printed line instead of hanging the run.
				out.append(waitForPos(Filter.find(f).getFocusPos())).append('/').append(waitForSlot(Filter.getWheelPosition(Filter.find(f)))).append(' ');
			}
			SwingUtilities.invokeAndWait(() -> {
				FocuserSettings.loadSettings(new File("positions.fst"));
				FireCapture.INSTANCE.getCamPanel().updateFocuserSettings();
			});
			out.append(waitForPos(20000)).append(' ');
			SwingUtilities.invokeAndWait(() -> FireCapture.INSTANCE.setFilter(Filter.find("G")));
			out.append(waitForPos(80000));
			System.out.println(out);
			System.exit(0);
		}

		/**
		 * Polls every 200 ms until the focuser reports pos, disappears, or 30 s pass. The result
		 * is -1 when no focuser is set.
		 */
		private static long waitForPos(long pos) throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			while (SystemSettings.getCurrent().getFocuser() != null && SystemSettings.getCurrent().getFocuser().getPos() != pos
					&& System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			return SystemSettings.getCurrent().getFocuser() == null ? -1 : SystemSettings.getCurrent().getFocuser().getPos();
		}

		/**
		 * The slot is read again after the loop even when no wheel is available, so the caller
		 * sees whatever position() reports then.
		 */
		private static int waitForSlot(int slot) throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			while (FilterWheelHelper.isAvailable() && FilterWheelHelper.position() != slot && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			return FilterWheelHelper.position();
		}
	}
}
