package loci.formats.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Stand-in for Bio-Formats' loci.formats.gui.ExtensionFileFilter (not served): a file chooser
 * filter showing folders and the files with one extension.
 */
public class ExtensionFileFilter extends FileFilter {

	private final String extension;
	private final String description;

	public ExtensionFileFilter(String extension, String description) {
		this.extension = extension.toLowerCase();
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension);
	}

	@Override
	public String getDescription() {
		return description;
	}
}
