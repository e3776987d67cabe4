package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.indi.INDIServer;
import de.lanlenix.firecapture.profile.FocuserSettings;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Focuser positions per filter with the INDI focuser simulator (indiserver -p 7624
 * indi_simulator_focus); skipped when no INDI server answers on 127.0.0.1:7624. Runs under a
 * display.
 */
class FocuserPositionsTest {

	@Test
	void filterChangeAndLoadedPositionsMoveTheFocuser(@TempDir Path dir) throws Exception {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 7624), 1000);
		} catch (IOException e) {
			assumeTrue(false, "no INDI server on 127.0.0.1:7624");
		}
		Files.writeString(dir.resolve("FireCapture.ini"), "filters=L,R,G\nfilter=L\ninitHardwareOnStartup=false\n"
				+ "useIndiServer=true\nuseFocuser=true\nfocuserInterface=Focuser Simulator\nfocuserFilters=R=30000,G=70000\n");
		Files.writeString(dir.resolve("positions.fst"), "R=20000\nG=80000\n");
		Files.createDirectory(dir.resolve("profiles"));
		try (DirectoryStream<Path> libs = Files.newDirectoryStream(Path.of(System.getProperty("java.library.path")), "*.so")) {
			for (Path lib : libs) {
				Files.copy(lib, dir.resolve(lib.getFileName()));
			}
		}
		assertEquals("30000 70000 30000 20000 80000", WorkingDir.run(dir, User.class, "dummy"));
	}

	/**
	 * Connects to the INDI server, initialises the hardware, changes filters, then loads the
	 * .fst file as the focuser menu and a drop onto the main window do.
	 */
	public static class User {
		public static void main(String[] args) throws Exception {
			WorkingDir.startProgram(args);
			INDIServer.init("127.0.0.1", 7624);
			SwingUtilities.invokeAndWait(() -> FireCapture.INSTANCE.initHardware());
			StringBuilder out = new StringBuilder();
			for (String f : new String[] { "R", "G", "R" }) {
				SwingUtilities.invokeAndWait(() -> FireCapture.INSTANCE.setFilter(Filter.find(f)));
				out.append(waitForPos(Filter.find(f).getFocusPos())).append(' ');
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

		private static long waitForPos(long pos) throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			while (SystemSettings.getCurrent().getFocuser().getPos() != pos && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			return SystemSettings.getCurrent().getFocuser().getPos();
		}
	}
}
