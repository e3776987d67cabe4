package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.log.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileUtil {

	/**
	 * Characters a file name may not hold on any of the supported systems.
	 */
	private static final String UGLY_CHARS = "\\/:*?\"<>|";

	/**
	 * The whole content of the file, or null if it can't be read.
	 */
	public static String getTextContent(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes s to the file, replacing its content unless append is set.
	 */
	public static void write(File file, String s, boolean append) {
		FileWriter w = null;
		try {
			w = new FileWriter(file, append);
			w.write(s);
		} catch (IOException e) {
			Log.logError("Could not write " + file, e);
		} finally {
			close(w);
		}
	}

	/**
	 * Closes each of the given, skipping nulls and ignoring errors.
	 */
	public static void close(Closeable... closeables) {
		for (Closeable c : closeables) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static boolean isUglyChar(char c) {
		return UGLY_CHARS.indexOf(c) != -1;
	}

	/**
	 * Replaces each character a file name may not hold with "_": "a/b:c" gives "a_b_c".
	 */
	public static String replaceUglyChars(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			sb.append(isUglyChar(c) ? '_' : c);
		}
		return sb.toString();
	}

	public static boolean exists(String filename) {
		return filename != null && new File(filename).exists();
	}

	/**
	 * "/a/b/cap.ser" gives "cap.ser".
	 */
	public static String getFilenameWithoutPath(String filename) {
		return new File(filename).getName();
	}

	/**
	 * "/a/b/cap.ser" gives "cap".
	 */
	public static String getFilenameWithoutExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * "/a/b/cap.ser" gives "/a/b/cap".
	 */
	public static String getPathWithoutExtension(File file) {
		return new File(file.getParentFile(), getFilenameWithoutExtension(file)).getPath();
	}

	/**
	 * The extension with its dot: "/a/b/cap.ser" gives ".ser", a name without one gives "".
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot) : "";
	}

	/**
	 * Swaps the extension: ("/a/cap.ser", ".txt") gives "/a/cap.txt".
	 */
	public static String replaceExtension(String filename, String ext) {
		return getPathWithoutExtension(new File(filename)) + ext;
	}

	/**
	 * Appends ext (".run") to the file name unless it already ends with it.
	 */
	public static File makeExtension(File file, String ext) {
		return file.getName().toLowerCase().endsWith(ext.toLowerCase()) ? file : new File(file.getPath() + ext);
	}

	/**
	 * A chooser filter taking folders and files ending with ext (".script").
	 */
	public static FileFilter createFileFilter(final String ext, final String description) {
		return new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory() || f.getName().toLowerCase().endsWith(ext.toLowerCase());
			}

			@Override
			public String getDescription() {
				return description + " (*" + ext + ")";
			}
		};
	}

	/**
	 * Reads the file, letting the user pick one in folder first when file is null. Returns null
	 * when the choice is cancelled; the content is null when the file can't be read.
	 */
	public static Pair<File, String> loadFileContent(File file, FileFilter filter, File folder) {
		File f = file;
		if (f == null) {
			JFileChooser d = new JFileChooser(folder);
			d.setFileSelectionMode(JFileChooser.FILES_ONLY);
			d.setFileFilter(filter);
			if (d.showOpenDialog(GuiUtil.getRoot()) != JFileChooser.APPROVE_OPTION || d.getSelectedFile() == null) {
				return null;
			}
			f = d.getSelectedFile();
		}
		return new Pair<File, String>(f, getTextContent(f));
	}

	/**
	 * Writes the text to the file. With confirmOverwrite an existing file is only replaced once
	 * the user agrees.
	 */
	public static void saveTextContent(File file, String text, boolean confirmOverwrite) {
		if (confirmOverwrite && file.exists()
				&& !GuiUtil.confirmDialog(GuiUtil.getRoot(), file.getName() + " exists. Overwrite it?")) {
			return;
		}
		try {
			Files.write(file.toPath(), text.getBytes(Charset.defaultCharset()));
			Log.logInfo("Saved " + file);
		} catch (IOException e) {
			Log.logError("Could not save " + file, e);
			GuiUtil.showErrorDialog(e);
		}
	}

	/**
	 * Deletes the file if there is one; returns false only when it stays.
	 */
	public static boolean safeDelete(File file) {
		try {
			return !file.exists() || file.delete();
		} catch (Exception e) {
			Log.logError("Could not delete " + file, e);
			return false;
		}
	}

	/**
	 * Moves from to to, replacing to. A missing from is no error.
	 */
	public static boolean rename(File from, File to) {
		if (!from.exists()) {
			return false;
		}
		try {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			Log.logError("Could not rename " + from + " to " + to, e);
			return false;
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
