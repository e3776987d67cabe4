package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.gui.FileDrop;
import de.lanlenix.firecapture.gui.derotate.DerotateUI;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The native ImageUtil library (libImageUtil.so on java.library.path) through ImageUtil's methods,
 * and its derotation through the standalone derotation program (in a JVM of its own, under a
 * display).
 */
class ImageUtilNativeTest {

	private static final int W = 200, H = 160;

	private static byte[] disc(int cx, int cy, int r, int value) {
		byte[] p = new byte[W * H];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r)
					p[y * W + x] = (byte) value;
		return p;
	}

	private static int brightest(byte[] p) {
		int best = 0;
		for (int i = 1; i < p.length; i++)
			if ((p[i] & 0xff) > (p[best] & 0xff))
				best = i;
		return best;
	}

	@Test
	void centreOfADisc() {
		Point c = ImageUtil.getBarycentreNative(disc(88, 72, 40, 120), new Rectangle(W, H), 20);
		assertEquals(new Point(88, 72), c);
		assertNull(ImageUtil.getBarycentreNative(new byte[W * H], new Rectangle(W, H), 20));
	}

	@Test
	void alignImageShiftsByTheOffset() {
		byte[] p = new byte[W * H];
		java.util.Arrays.fill(p, (byte) 1);
		p[10 * W + 20] = 7;
		assertEquals(1, ImageUtil.alignImage(p, W, H, 5, -3));
		// the pixel at (x + 5, y - 3) lands at (x, y); what comes from outside the frame is 0
		assertEquals(7, p[13 * W + 15]);
		assertEquals(1, p[10 * W + 20]);
		assertEquals(0, p[1 * W + 50]);
		assertEquals(0, p[50 * W + W - 1]);
		assertEquals(1, p[50 * W + W - 6]);
	}

	@Test
	void derotateWindowTurnsEachFrameOfASerByItsTime(@TempDir Path dir) throws Exception {
		// disc of radius 50 around (90, 70); the marked pixel sits at longitude 30 degrees
		// (x = 90 + 50 sin 30). Two frames 40 degrees of Jupiter's rotation apart: the window
		// turns the first back by 20 degrees, to 90 + 50 sin 10 = 98.7, and keeps the second,
		// which the worker places at the middle of the video
		byte[] p = disc(90, 70, 50, 100);
		p[70 * W + 115] = (byte) 250;
		long ms = Math.round(40 / Ephemerides.JUP_DEG_PER_MS);
		SERWriter ser = new SERWriter(dir.resolve("jup.ser").toString(), new Rectangle(W, H), false);
		ser.saveData(new Date(0), p);
		ser.saveData(new Date(ms), p);
		ser.finish();
		// the program's working folder: its settings file and native libraries
		Files.createFile(dir.resolve("FireCapture.ini"));
		WorkingDir.copyLibraries(dir);

		assertEquals("Done", WorkingDir.run(dir, User.class));

		SERReader out = new SERReader(dir.resolve("jup_derotated.ser").toFile());
		assertEquals(2, out.getFrameCount());
		// each frame keeps the time it was taken at
		assertEquals(ms, out.getDurationInMS());
		int i = brightest(out.getBytes(0));
		assertEquals(70, i / W);
		assertEquals(99, i % W, 1);
		// the strip turned in from behind the eastern limb (x = 140) gets the border value 0
		assertEquals(0, out.getBytes(0)[70 * W + 139]);
		assertEquals(70 * W + 115, brightest(out.getBytes(1)));
	}

	/** Starts the derotation program, drops the video on its table and presses start. */
	public static class User {
		public static void main(String[] args) throws Exception {
			try {
				// MouseEvent's class set up here: first set up on the event thread (DerotateUI.main)
				// while the X thread takes a crossing event, the JDK can deadlock
				Class.forName(java.awt.event.MouseEvent.class.getName());
				DerotateUI.main(args);
				DerotateUI ui = null;
				while (ui == null) {
					Thread.sleep(50);
					for (Window w : Window.getWindows()) {
						ui = w instanceof DerotateUI && w.isShowing() ? (DerotateUI) w : ui;
					}
				}
				JTable table = FileDrop.find(ui.getContentPane(), JTable.class).get(0);
				FileDrop.drop(table, new File("jup.ser"));
				JButton start = FileDrop.find(ui.getContentPane(), JButton.class).stream()
						.filter(b -> "Start derotation".equals(b.getText())).findFirst().get();
				SwingUtilities.invokeAndWait(start::doClick);
				// the status column as shown: a progress bar while working, then a label
				String[] status = new String[1];
				for (int i = 0; i < 600 && !"Done".equals(status[0]); i++) {
					Thread.sleep(100);
					SwingUtilities.invokeAndWait(() -> {
						Component c = table.getCellRenderer(0, 5).getTableCellRendererComponent(table, null, false, false, 0, 5);
						status[0] = c instanceof JLabel ? ((JLabel) c).getText().trim() : null;
					});
				}
				System.out.println(status[0]);
			} finally {
				System.exit(0);
			}
		}
	}

	@Test
	void derotationOfAnEmptyFrameIsReported() {
		byte[] p = new byte[W * H];
		ImageUtil.deRotate(p, new Rectangle(W, H), null, W, H, 20, 5.0, 0);
		assertTrue(ImageUtil.DEROTATE_ERROR);
	}
}
