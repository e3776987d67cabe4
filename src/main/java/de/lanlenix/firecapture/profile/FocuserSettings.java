/*
 * Saves and restores each filter's focus position as a plain text file of name=position lines with
 * the .fst extension. saveSettings and loadSettings() ask the user for a file through Swing
 * choosers, then hand off to store and loadSettings(File). Both update the shared static
 * LATEST_DIR, which also sets the choosers' starting folder and is the folder getSettingFiles
 * scans. Loading changes only filters whose names Filter.find resolves, and leaves all others as
 * they are.
 */
package de.lanlenix.firecapture.profile;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class FocuserSettings {

	/** file extension */
	public static final String EXT = ".fst";

	/**
	 * description shown in the file chooser
	 */
	private static final String FILE_INFO = "Focuser settings (*.fst)";

	/** last visited directory */
	private static File LATEST_DIR = new File("").getAbsoluteFile();

	/**
	 * 
	 * Saves focuser settings
	 * 
	 */
	public static void saveSettings() {

		JFileChooser fileChooser = new JFileChooser(LATEST_DIR.toString());
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The suggested name is built from the current profile, e.g. profile "Jupiter" gives
		// "FocusPositions_Jupiter.fst".
		fileChooser.setSelectedFile(new File("FocusPositions_" + SystemSettings.getCurrent().getCurrentProfile().getName() + EXT));
		fileChooser.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				if (!f.isDirectory() && f.getName().endsWith(EXT)) {
					return true;
				} else {
					return false;
				}
			}

			public String getDescription() {
				return FILE_INFO;
			}
		});

		int state = fileChooser.showSaveDialog(null);
		// Any result other than cancel goes ahead, as long as a file was selected.
		if (state != JFileChooser.CANCEL_OPTION && fileChooser.getSelectedFile() != null) {

			String s = fileChooser.getSelectedFile().toString();
			// Stripping and then re-adding the extension leaves it on the name exactly once:
			// "a.fst" and "a" both become "a.fst".
			if (s.endsWith(EXT)) {
				s = s.substring(0, s.length() - EXT.length());
			}

			File file = new File(s + EXT);

			if (file.exists()) {
				int overwrite = JOptionPane.showConfirmDialog(null, Resource.getString("CameraSettings.overwrite"), Resource.getString("CameraSettings.info"),
						JOptionPane.YES_NO_OPTION);

				// Any answer other than Yes aborts, and LATEST_DIR keeps its old value.
				if (overwrite != JOptionPane.YES_OPTION) {
					return;
				}
			}

			// The folder is remembered only when a write actually goes ahead.
			LATEST_DIR = file.getParentFile();
			store(file);
		}
	}

	/**
	 * 
	 * store current setting -> file
	 * 
	 * @param filename
	 */
	private static void store(File filename) {

		PrintStream out;

		try {
			out = new PrintStream(new FileOutputStream(filename));

		} catch (FileNotFoundException e) {
			Log.logError("Unable to write focuser settings", e);
			return;
		}

		// Writes one line per available filter, e.g. "Red=12345", in the order getAvailableFilters
		// returns them.
		for (Filter f : Filter.getAvailableFilters()) {
			out.println(f.getName() + "=" + f.getFocusPos());
		}

		out.flush();
		out.close();
		// PrintStream never throws on write errors, so checkError after close is the only way to
		// learn that the output failed.
		if (out.checkError()) {
			Log.logError("Unable to write focuser settings", new IOException("write error: " + filename));
		}
	}

	/**
	 * 
	 * Lists all current focuser settings files
	 * 
	 * @return Collection<File>
	 */
	public static Collection<File> getSettingFiles() {
		// A TreeSet returns the files sorted by path, without duplicates.
		TreeSet<File> files = new TreeSet<File>();

		try {
			// try to get last location
			File f = (LATEST_DIR != null && LATEST_DIR.exists()) ? LATEST_DIR : new File("").getAbsoluteFile();

			if (f != null && f.exists()) {
				File[] allFiles = f.listFiles();
				// listFiles gives null when the path is not a readable directory, so the caller
				// gets an empty set.
				if (allFiles == null)
					return files;

				for (File file : allFiles) {
					if (file.toString().endsWith(EXT)) {
						files.add(file);
					}
				}
			}
		} catch (Exception e) {
			Log.logError("getSettingFiles: -> ", e);
		}

		return files;
	}

	/**
	 * 
	 * loads focuser settings
	 * 
	 */
	public static boolean loadSettings() {
		JFileChooser fileChooser = new JFileChooser(LATEST_DIR.toString());
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				if (!f.isDirectory() && f.getName().endsWith(EXT)) {
					return true;
				} else {
					return false;
				}
			}

			public String getDescription() {
				return FILE_INFO;
			}
		});

		int state = fileChooser.showOpenDialog(null);
		File file = fileChooser.getSelectedFile();
		if (state != JFileChooser.CANCEL_OPTION && file != null) {
			// A file without the extension is refused before LATEST_DIR is changed.
			if (!file.toString().endsWith(EXT)) {

				Log.logInfo("No focuser settings file: " + file.toString());
				return false;
			}
			LATEST_DIR = file.getParentFile();
			return loadSettings(file);
		}

		return false;
	}

	/**
	 * 
	 * open 1 file
	 * 
	 * @param f
	 * @return boolean
	 */
	public static boolean loadSettings(File f) {
		FileInputStream in = null;
		BufferedReader reader = null;

		try {
			in = new FileInputStream(f);

			// All non-empty lines are read first; parsing happens afterwards, from this list.
			List<String> lines = new ArrayList<>();

			reader = new BufferedReader(new InputStreamReader(in));

			String line = null;
			while ((line = reader.readLine()) != null) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}

			for (String key : lines) {
				// split in 2 parts

				String[] strings = key.split("\\=");
				// Lines without exactly one "=" are skipped: "Red=100" splits to ["Red","100"],
				// while "Red=" splits to ["Red"] because trailing empty parts are dropped.
				if (strings.length == 2) {

					// check that both parts are not empty
					if (!StringUtil.isEmpty(strings[0]) && !StringUtil.isEmpty(strings[1])) {

						// Names that match no filter are ignored without a message.
						Filter filter = Filter.find(strings[0]);
						if (filter != null) {
							try {
								// A bad number is logged and skipped, so one broken line does not
								// fail the whole load.
								filter.setFocusPos(Long.parseLong(strings[1]));
							} catch (NumberFormatException ex) {
								Log.logInfo("invalid focuser pos while reading focuser settings file");
							}
						}
					}
				}
			}

			// Returns true once the file was read, even if no line matched a filter.
			return true;
		} catch (Exception ex) {
			Log.logError("could not load focuser settings " + f.toString(), ex);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
