/*
 * Holds a dark or flat calibration frame along with the camera settings it was taken with, and
 * saves or loads it with Java serialization in a folder chosen by the subclass. The constructors
 * read exposure, gain, temperature, binning and bit depth from the current camera and settings.
 * Those values are used to build the file name and to check later whether the frame still fits the
 * current setup. Because settings is transient, loadFile puts it back after reading; isValid,
 * store and checkFolder all depend on it.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.FitsReader;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public abstract class AbstractDarkFlat implements Serializable {

	private static final long serialVersionUID = -1519487978201863292L;
	private static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd_HHmmss");

	/**
	 * Not serialized; loadFile restores it after reading, otherwise isValid and store would
	 * dereference null.
	 */
	protected transient SystemSettings settings;

	Date date;
	String cam;
	String ms;
	String gain;
	String temp;
	Rectangle roi;
	int bitDepth;
	/**
	 * Stays 0 in this class and is written into the file name as the Frames count.
	 */
	int runs = 0;
	boolean binning;
	boolean isMaster;

	public abstract String getExtension();

	protected abstract String getFolder();

	public AbstractDarkFlat(ImageData data, boolean master) {
		this(CamHelper.getCurrentROI(data.box), data.geBitDepth(), master);
	}

	/**
	 * bitDepth counts bytes per pixel: 2 for 16-bit, 1 for 8-bit; frames built from FITS are never
	 * masters.
	 */
	public AbstractDarkFlat(FitsReader fits, boolean is16bit) {
		this(new Rectangle(fits.getWidth(), fits.getHeight()), is16bit ? 2 : 1, false);
	}

	private AbstractDarkFlat(Rectangle roi, int bitDepth, boolean master) {
		this.date = new Date();
		this.cam = CamWorker.getCam().getName().replace(" ", "");
		this.settings = SystemSettings.getCurrent();
		this.roi = roi;
		this.bitDepth = bitDepth;
		this.isMaster = master;
		this.binning = SystemSettings.getCurrent().binning;
		this.gain = "" + CamWorker.getCam().getGain();
		// Example: 250.5 gives the DEC_FORMAT_2D text plus "ms"; 2500 gives "2.5s".
		float millis = CamWorker.getCam().getShutterInMs();
		if (millis < 1000) {
			this.ms = GuiUtil.DEC_FORMAT_2D.format(millis) + "ms";
		} else {
			this.ms = (millis / 1000f) + "s";
		}
		// A reading of exactly 0 counts as no sensor and leaves temp empty; 12.7 gives "_T=12°C"
		// because the cast truncates.
		if (CamWorker.getCam().getTemperature() != 0) {
			this.temp = "_T=" + (int) CamWorker.getCam().getTemperature() + "°C";
		} else {
			this.temp = "";
		}
	}

	/**
	 * True only if the folder was just created or already exists and is writable; any exception is
	 * logged and gives false.
	 */
	private boolean checkFolder() {
		try {
			File folder = settings.getFile(getFolder());
			if (!folder.exists()) {
				return folder.mkdir();
			} else {
				return folder.canWrite();
			}
		} catch (Throwable t) {
			Log.logError("Could not access to dark/flat folder", t);
		}
		return false;
	}

	/**
	 * Example: cam "MyCam" with a 640x480 roi gives "MyCam_640x480_", which findMatchingFiles also
	 * uses for matching.
	 */
	private static String getPrefix(String cam, Rectangle roi) {
		return String.format("%s_%dx%d_", cam, roi.width, roi.height);
	}

	/**
	 * Bit depth and binning must match the current processor and settings; master frames skip the
	 * payload check.
	 */
	public boolean isValid() {
		if (this.bitDepth != settings.getProcessor().getBitDepth() || settings.binning != this.binning) {
			return false;
		}
		if (!isMaster && !isPayloadValid()) {
			return false;
		}
		return true;
	}

	protected abstract boolean isPayloadValid();

	public boolean isMaster() {
		return isMaster;
	}

	public String getFilename() {
		// The prefix already ends in "_", so the name has two underscores before the bit-depth
		// tag.
		return String.format("%s_%s_Exp=%s_Gain=%s%s_Frames=%d_%s%s", getPrefix(cam, roi), (bitDepth == 2) ? "16bit" : "8bit", ms, gain, temp, runs, DF.format(date),
				getExtension());
	}

	protected void store() {
		store(getFilename());
	}

	/**
	 * Returns quietly if the folder is unusable; write errors are logged, not thrown, so callers
	 * cannot tell if it succeeded.
	 */
	public void store(String file) {
		if (!checkFolder()) {
			return;
		}
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(settings.getFile(getFolder()) + File.separator + file);
			bos = new BufferedOutputStream(fos);
			oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
		} catch (Throwable t) {
			Log.logError("Could not store dark/flat", t);
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns null on a read failure or when the object is not an AbstractDarkFlat, since the
	 * failed cast is caught too.
	 */
	public static AbstractDarkFlat loadFile(File file) {
		AbstractDarkFlat o = null;
		FileInputStream fos = null;
		BufferedInputStream bos = null;
		ObjectInputStream oos = null;
		try {
			fos = new FileInputStream(file);
			bos = new BufferedInputStream(fos);
			oos = new ObjectInputStream(bos);
			o = (AbstractDarkFlat) oos.readObject();
		} catch (Throwable t) {
			Log.logError("Could not store dark/flat", t);
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		if (o != null) {
			o.settings = SystemSettings.getCurrent();
		}
		return o;
	}

	public static HashMap<String, File> findMatchingFiles(String folder) {
		HashMap<String, File> files = new HashMap<String, File>();
		try {
			SystemSettings ss = SystemSettings.getCurrent();
			
			// Matches both the current frame size and the full sensor size, so full-frame files
			// count as well.
			String prefix = getPrefix(ss.getCamName().replace(" ", ""), ss.getCurrentSize());
			String prefixMax = getPrefix(ss.getCamName().replace(" ", ""), CamWorker.getCam().getMaxSize());

			File[] allFiles = ss.getFiles(folder);
			if (allFiles == null) {
				return files;
			}

			// Sort by modification date
			Arrays.sort(allFiles, new Comparator<File>() {

				@Override
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				}
			});

			// Look for matching files
			for (File f : allFiles) {
				String name = f.getName();
				// Plain substring tests; any name containing "dragged" is accepted whatever its
				// camera or size.
				if (name.indexOf("dragged") != -1 || name.indexOf(prefix) != -1 || name.indexOf(prefixMax) != -1) {
					files.put(name, f);
				}
			}

		} catch (Throwable t) {
			Log.logError("Could not search dark/flat folder", t);
		}
		return files;
	}
}
