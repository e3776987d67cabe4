package de.lanlenix.firecapture.capture;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.SessionBrowser;
import de.lanlenix.firecapture.gui.SessionBrowserNew;
import de.lanlenix.firecapture.gui.sessionbrowser.AbstractSessionTableModel;
import de.lanlenix.firecapture.gui.sessionbrowser.SessionTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The session browsers' log import reads the info files the program wrote at capture end back
 * into sessions and session.dat.
 */
class CaptureInfoLogImportTest {

	@Test
	void logsImportedTwiceGiveOneSessionEachAndKeepCapturesMadeMeanwhile(@TempDir Path dir) throws Exception {
		// numbered names: a SER file takes the name of its mid time, which the next capture may start at
		Files.writeString(dir.resolve("FireCapture.ini"), "captureRootDir=" + dir.resolve("out")
				+ "\ncreateSubDirs=true\nfilenameProperties=TIME,CAPTURECOUNT,FILTER\n");
		Files.createDirectories(dir.resolve("out"));
		Files.createDirectories(dir.resolve("profiles"));

		// for each browser: imported and captured while it was open | its rows; then lines of session.dat after each
		String[] out = WorkingDir.run(dir, CaptureInfoLogImportTest.class, "dummy").split(" \\| ");
		assertEquals(3, out[0].split(";").length, out[0]);
		assertEquals(out[0], out[1]);
		assertEquals(out[2], out[3]);
		assertEquals("4 4", out[4]);
	}

	private static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	/**
	 * Runs in the test's working folder: captures two SER files with the dummy camera and copies
	 * their logs to a folder of their own. Then, in each session browser: forgets session.dat,
	 * captures once more while the browser is open and imports the logs twice.
	 */
	public static void main(String[] args) {
		try {
			WorkingDir.startProgram(args);
			CameraPanel panel = FireCapture.INSTANCE.getCamPanel();
			TreeSet<String> imported = new TreeSet<>();
			File logs = new File("logs");
			logs.mkdir();
			for (int i = 0; i < 2; i++) {
				CaptureInfo c = capture(panel);
				File ser = new File(c.fullFilename);
				String log = ser.getName().substring(0, ser.getName().lastIndexOf('.')) + ".txt";
				Files.copy(new File(ser.getParentFile(), log).toPath(), new File(logs, log).toPath());
				// an imported log names the file in the folder it was found in
				imported.add(describe(new File(logs, ser.getName()).getPath(), c));
			}

			StringBuilder s = new StringBuilder();
			String lines = "";
			for (boolean newBrowser : new boolean[] { false, true }) {
				Files.delete(SessionInfo.getSessionFile().toPath());
				JFrame[] browser = new JFrame[1];
				// as the tools menu opens it, and the standalone one as its main does
				EventQueue.invokeAndWait(() -> browser[0] = newBrowser ? new SessionBrowserNew(true) : new SessionBrowser(false));
				EventQueue.invokeAndWait(() -> browser[0].setVisible(true));
				TreeSet<String> expected = new TreeSet<>(imported);
				CaptureInfo meanwhile = capture(panel);
				expected.add(describe(meanwhile.fullFilename, meanwhile));
				importFolder(browser[0], logs);
				importFolder(browser[0], logs);
				lines += " " + Files.readAllLines(SessionInfo.getSessionFile().toPath()).size();

				TreeSet<String> rows = new TreeSet<>();
				EventQueue.invokeAndWait(() -> {
					JTable table = find(browser[0], JTable.class);
					for (int r = 0; r < table.getRowCount(); r++) {
						if (newBrowser) {
							CaptureInfo c = ((AbstractSessionTableModel) table.getModel()).getSessions().get(r);
							String text = ((JLabel) table.prepareRenderer(table.getCellRenderer(r, 0), r, 0)).getText();
							rows.add((text.contains(new File(c.fullFilename).getName()) ? c.fullFilename : "not shown") + " " + c.width + "x" + c.height + " " + c.frames + " "
									+ DATE.format(c.timespan.start));
						} else {
							rows.add(cell(table, r, "fullFilename") + " " + cell(table, r, "width") + "x" + cell(table, r, "height") + " "
									+ cell(table, r, "frames") + " " + cell(table, r, "date") + " " + cell(table, r, "time"));
						}
					}
				});
				s.append(String.join(";", expected)).append(" | ").append(String.join(";", rows)).append(" | ");
				EventQueue.invokeAndWait(() -> browser[0].setVisible(false));
			}
			System.out.println(s + lines.trim());
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Captures a second with the dummy camera, so that each capture has a start of its own.
	 */
	private static CaptureInfo capture(CameraPanel panel) throws Exception {
		EventQueue.invokeAndWait(() -> panel.setLimit(new Limit(Limit.Type.SECONDS, 1)));
		return WorkingDir.captureOnce(panel);
	}

	private static String describe(String file, CaptureInfo c) {
		return file + " " + c.width + "x" + c.height + " " + c.frames + " " + DATE.format(c.timespan.start);
	}

	private static Object cell(JTable table, int row, String column) {
		return table.getValueAt(row, List.of(SessionTableModel.COLUMNS).indexOf(column));
	}

	/**
	 * Presses "Import log files" and picks the folder in the file chooser it opens.
	 */
	private static void importFolder(JFrame browser, File folder) throws Exception {
		AbstractButton button = find(browser, AbstractButton.class, Resource.getString("SessionBrowser.importLog"));
		boolean[] done = new boolean[1];
		EventQueue.invokeLater(() -> {
			button.doClick();
			done[0] = true;
		});
		JFileChooser chooser = null;
		for (int t = 0; chooser == null && t < 600; t++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != browser)
					chooser = find(w, JFileChooser.class);
		}
		JFileChooser c = chooser;
		EventQueue.invokeAndWait(() -> {
			c.setSelectedFile(folder);
			c.approveSelection();
		});
		// the import runs once the chooser has closed
		for (int t = 0; !done[0] && t < 600; t++)
			Thread.sleep(100);
	}

	private static <T extends Component> T find(Container root, Class<T> type) {
		return find(root, type, null);
	}

	private static <T extends Component> T find(Container root, Class<T> type, String text) {
		List<Component> todo = new ArrayList<>(List.of(root.getComponents()));
		while (!todo.isEmpty()) {
			Component c = todo.remove(0);
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container)
				todo.addAll(List.of(((Container) c).getComponents()));
		}
		return null;
	}
}
