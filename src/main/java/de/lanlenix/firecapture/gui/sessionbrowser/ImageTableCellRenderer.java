/*
 * Shows a thumbnail of each capture's file in a session-table cell, found by row index in the
 * AbstractSessionTableModel's session list. A thumbnail is built once per filename and kept in a
 * static map shared by all instances. AVI and SER files give their first frame through
 * CachedFrameReader, and other files are read with ImageIO. A file that is missing or unreadable
 * maps to a fixed placeholder icon.
 */
package de.lanlenix.firecapture.gui.sessionbrowser;

import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.data.CachedFrameReader;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ImageTableCellRenderer extends DefaultTableCellRenderer {

	public static int ICON_SIZE = 80;
	/**
	 * Keyed by full filename. Placeholder results are stored too, so a failed file is not loaded
	 * again on later renders.
	 */
	private static HashMap<String, ImageIcon> IMAGES = new HashMap<String, ImageIcon>();
	private static final ImageIcon INVALID = Images.AUTORUN_BIG;

	public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		CaptureInfo info = getInfo(table, row);
		if (info != null) {
			c.setIcon(getImage(info.fullFilename));
		}

		return c;
	}

	// row num to info
	protected CaptureInfo getInfo(JTable table, int row) {
		if (row < ((AbstractSessionTableModel)table.getModel()).getSessions().size()) {
			return ((AbstractSessionTableModel)table.getModel()).getSessions().get(row);
		}
		return null;
	}

	private ImageIcon getImage(String filename) {
		if (IMAGES.get(filename) == null) {
			loadImage(filename);
		}
		return IMAGES.get(filename);
	}

	private void loadImage(String filename) {
		if (!FileUtil.exists(filename)) {
			IMAGES.put(filename, INVALID);
		} else {
			try {
				File file = new File(filename);
				BufferedImage img = null;
				// Only lower-case avi/ser endings take the video path. ImageIO.read returns null
				// when it has no reader for the format, which falls through to the placeholder
				// below.
				if (filename.endsWith("avi") || filename.endsWith("ser")) {
					img = loadVideo(file);
				}else {
					img = ImageIO.read(file);
				}

				if (img != null) {
					// Scaled to an 80x80 square whatever the source's aspect ratio.
					IMAGES.put(filename, new ImageIcon(img.getScaledInstance(ICON_SIZE, ICON_SIZE, Image.SCALE_FAST)));
				} else {
					IMAGES.put(filename, INVALID);
				}
			} catch (IOException e) {
				e.printStackTrace();
				IMAGES.put(filename, INVALID);
			}
		}
	}

	private BufferedImage loadVideo(File file) {
		long time = System.currentTimeMillis();
		CachedFrameReader reader = CachedFrameReader.create(file, 1);
		BufferedImage img = reader.getImage(0);
		// Prints how many milliseconds the first-frame read took, with the file.
		System.out.println((System.currentTimeMillis()-time) + " -> " + file);
		return img;
	}
}
