/*
 * Base class for capture writers. It builds output directory and file names from the current
 * SystemSettings, optionally opens a zip archive for the frames, and records session details
 * through CaptureInfo. init must run before finish, because init creates the info object that
 * finish uses. Subclasses supply the stream that wraps the zip through getOutStream. A subclass
 * can also report single-file output, so that finishFilename renames the result and its .txt and
 * .jpg companions to the mid-capture time. getPrefix picks one of three naming schemes: WinJUPOS,
 * PVOL, or a list of configured filename properties.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.common.CameraValue;
import de.lanlenix.firecapture.common.FileProperties;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.CollectionHelper;
import de.lanlenix.firecapture.util.DateTimeUtil;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.Timestamp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class DataConverter {
	private static final String ZIP = ".zip";
	/**
	 * Builds the pattern %04d, so index 7 becomes 0007.
	 */
	private static final String FILE_FORMAT = String.format("%%0%dd", 4);
	private static final SimpleDateFormat WINJUPOS_FORMATTER = new SimpleDateFormat("yyyy-MM-dd-HHmm"); // 2016-09-21-2323
	private static final SimpleDateFormat PVOL_FORMATTER = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	Worker worker;
	Timespan timespan;
	String filename;
	boolean zipData;
	ZipOutputStream zipOut;
	OutputStream out;
	CaptureInfo info;
	int width = 0;
	int height = 0;
	String datePrefix;
	private String fullFilename;

	public DataConverter(boolean zipData) {
		this.zipData = zipData;
	}

	/**
	 * Copies the name, date prefix and frame size from the capture and starts the timespan. The
	 * zip name built below is derived from that timespan's start through getDir and getPrefix, so
	 * the timespan must exist first.
	 */
	public void init(Capture capture) throws FileNotFoundException {
		filename = capture.filename;
		datePrefix = capture.datePrefix;
		this.timespan = Timespan.start();
		this.width = capture.dimensions.width;
		this.height = capture.dimensions.height;
		info = new CaptureInfo(this);
		this.fullFilename = info.fullFilename;
		if (zipData) {
			zipOut = new ZipOutputStream(new FileOutputStream(getFilename()));
			// Level 1 is the fastest deflate setting. When zipData is false neither stream is
			// opened here, and out stays null unless a subclass sets it.
			zipOut.setLevel(1);
			out = this.getOutStream(zipOut);
		}
	}

	/**
	 * Produces dir/base_0007.ext for index 7, using the extension of the current file type.
	 */
	public String computeFilename(int index) {
		final StringBuffer sb = new StringBuffer();
		sb.append(getFilenameWithoutExtension());
		sb.append("_");
		sb.append(String.format(FILE_FORMAT, index));
		sb.append(".");
		sb.append(getSettings().currentFileType.getExtension());
		return sb.toString();
	}

	public String getFilename() {
		return getFilenameWithoutExtension() + getFileExtension();
	}

	public String getFileExtension() {
		return ZIP;
	}


	/**
	 * Only the first selected filter that supplies an appendix contributes. If none does, the
	 * result is an empty string.
	 */
	private String getFilterAppendix() {
		List<IFilter> selectedFilters = Capture.getInstance().getSelectedFilters();
		for(IFilter filter : selectedFilters) {
			if (filter.getFilenameAppendix() != null)
				return FileUtil.replaceUglyChars(filter.getFilenameAppendix());
		}
		return "";		
	}
	
	/**
	 * A null name falls back to the generated prefix. getDir(true) may create the directory as a
	 * side effect.
	 */
	private String getFilenameWithoutExtension(String file) {
		return getDir(true) + File.separator + (file==null?getPrefix():file) + getFilterAppendix();
	}

	private String getFilenameWithoutExtension() {
		return getFilenameWithoutExtension(this.filename);
	}

	/**
	 * get prefix for file
	 */
	protected String getPrefix() {
		return getPrefix(getTimespan().start);
	}
	
	/**
	 * Uses the mid-capture time and never creates the directory.
	 */
	public static String getCurrentFilename() {
		Date now = Timestamp.midCapture(CamWorker.getCam());
		return getDir(now, false) + File.separator + getPrefix(now) + "." + getSettings().currentFileType.getExtension();
	}

	public static String getWinJUPOSPrefix(Date pDate) {
		// A null date means the current UT. The prefix is the date prefix, then the observer
		// initials (or the first letter of each whitespace-separated word of the observer name),
		// then the filter. If a file with that name already exists, the filter run is added. The
		// remaining filename properties follow, except time, date and filter.
		Date date = pDate==null?Timestamp.getDateUT() : pDate;
		String prefix = getWinJUPOSDatePrefix(date);
		if (StringUtil.notEmpty(getSettings().observerInitials)) {
			prefix += "-" + getSettings().observerInitials.trim();
		} else if (StringUtil.notEmpty(getSettings().observer)) {
			String[] names = getSettings().observer.split("\\s+");
			if (names.length > 0 && !names[0].isEmpty()) {
				prefix += "-";
				for(String s : names)
					prefix += s.isEmpty() ? "" : s.charAt(0);
			}
		}
		prefix += "-" + getSettings().currentFilter.toString();
		File destFile = new File(getDir(date, false) + File.separator + prefix + "." + getSettings().currentFileType.getExtension());
		if (destFile.exists()) {
			prefix += "-" + getSettings().currentFilter.getRun();
		}
		
		// append values of other filename properties
		String postfix = getPrefixIgnoring(date, FileProperties.TIME, FileProperties.DATE, FileProperties.FILTER);
		if (!postfix.isEmpty()) {
			prefix += "-" + postfix;
		}
		return prefix;
	}
	
	public static String getPVOLPrefix(Date pDate) {
		Date date = pDate==null?Timestamp.getDateUT() : pDate;
		
		String filter = getSettings().currentFilter.getName().toLowerCase(); // todo lang?
		
		// first letter of the profile's planet
		String planet = getSettings().getCurrentProfile().getPlanet().name().toLowerCase().substring(0, 1);
		String obs = "";
		if (StringUtil.notEmpty(getSettings().observerInitials)) {
			obs += "_" + getSettings().observerInitials.trim();
		} else if (StringUtil.notEmpty(getSettings().observer)) {
			String[] names = getSettings().observer.split("\\s+");
			if (names.length > 0 && !names[0].isEmpty()) {
				obs = obs + "_";
				for(String s : names)
					obs += s.isEmpty() ? "" : s.charAt(0);
			}
		}
			
		// Planet letter and date are joined directly, then _filter and the lowercased observer
		// part follow.
		String prefix = String.format("%s%s_%s%s", planet, getPVOLDatePrefix(date), filter, obs.toLowerCase());
		File destFile = new File(getDir(date, false) + File.separator +prefix + "." + getSettings().currentFileType.getExtension());
		if (destFile.exists()) {
			prefix += "-" + getSettings().currentFilter.getRun();
		}
		return prefix;
	}
	
	public static String getWinJUPOSDatePrefix(Date date) {
		// Seconds become tenths of a minute, truncated: 42 s gives 7.
		return WINJUPOS_FORMATTER.format(date) + "_" + (int)(DateTimeUtil.getSeconds(date) / 60.0 * 10.0);
	}

	public static String getPVOLDatePrefix(Date date) {
		return PVOL_FORMATTER.format(date);
	}

	public static String getPrefix(Date date) {
		// WinJUPOS naming wins when both naming flags are set.
		if (getSettings().winJUPOSNaming) {
			return getWinJUPOSPrefix(date);
		} else if (getSettings().pvolNaming) {
			return getPVOLPrefix(date);
		} else {
			return getPrefixIgnoring(date);
		}
	}
	
	/**
	 * Properties are visited in the configured order. Null or empty values and ignored properties
	 * are dropped, and the rest are joined with underscores.
	 */
	private static String getPrefixIgnoring(Date date, FileProperties... ignoreProperties) {
		List<String> parts = new ArrayList<String>();
		for(FileProperties p : getSettings().getFilenameProperties()) {
			String s = getPrefix(p, date);
			if (StringUtil.notEmpty(s) && !Arrays.asList(ignoreProperties).contains(p)) {
				parts.add(s);
			}
		}
		return CollectionHelper.separatedList(parts, "_");
	}
	
	private static String getPrefix(FileProperties p, Date date) {
		switch (p) {
		case PROFILE:
			return getSettings().getCurrentProfile().getShortName(); 
		case FILTER:
			return getSettings().currentFilter.toString().replaceAll(" ", "_");
		case DATE:
			return getSettings().getDayFormatter().format(date==null?Timestamp.now():date);
		case TIME:
			// A null date yields the literal TIME, whereas DATE falls back to now.
			return date==null?"TIME":getSettings().getTimeFormatter().format(date);
		case RGBCOUNT:
			// Present only when an RGB sequence is in use and the current filter is RGB.
			if (getSettings().useRgbSequence() && getSettings().currentFilter.isRGB())
				return "RGB_" + String.valueOf(Capture.getInstance().rgbSequenceCounter);
			return null;
		case CAPTURECOUNT:
			return String.valueOf(Capture.getInstance().captureCounter);
		case CAMERA:
			return getSettings().getCamName().replaceAll("\\.", "").trim();
		case GAIN:
			return getCameraValue(IFireCam.Control.Gain);
		case EXPOSURE:
			return getCameraValue(IFireCam.Control.Shutter);
		case GAMMA:
			return getCameraValue(IFireCam.Control.Gamma);
		case DEBAYER:
			return getSettings().isDebayer() && getSettings().alwaysCaptureColor ? getSettings().debayerMode.name() : null;
		default:
			return null;
		}
	}
	
	private static String getCameraValue(IFireCam.Control c) {
		CameraValue cameraValue = getSettings().currentFilter.getCameraValue(c);
		return cameraValue!=null?cameraValue.toFilenameString():null;
	}

	public static String getDir(Date date, boolean create) {
		String dir = getSettings().getCaptureRootDir();
		// With autoDir the path becomes root/profile/[profile_]day, then a filter folder and/or an
		// RGB_n subfolder. Only when neither subfolder is added and the file type isn't a stream
		// is _time appended to the day folder.
		if (getSettings().autoDir) {
			dir = dir + (dir.endsWith(File.separator)?"":  File.separator) + getSettings().getCurrentProfile().getShortName() + File.separator;
			List<FileProperties> properties = getSettings().getFolderProperties();
			if (properties.contains(FileProperties.PROFILE)) {
				dir += getSettings().getCurrentProfile().getShortName() + "_";
			}
			boolean subDir = false;
			dir += getSettings().getDayFormatter().format(date);
			if (properties.contains(FileProperties.FILTERCOUNT)) {
				subDir=true;
				dir += File.separator + getSettings().currentFilter.getFolderName();
			}
			if (properties.contains(FileProperties.RGBCOUNT)) {
				subDir=true;
				dir += File.separator + "RGB_" + Capture.getInstance().rgbSequenceCounter;
			}			

			if (!subDir && !getSettings().currentFileType.isStream())
				dir += "_" + getSettings().getTimeFormatter().format(date);

		}
		// with auto dir, only create when a date is given
		if (create && (!getSettings().autoDir || (date != null)))
				checkAndCreate(dir);
		return dir;
	}

	protected String getDir(boolean createSubDirs) {
		return getDir(getTimespan().start, createSubDirs);
	}

	private static void checkAndCreate(String s) {
		File f = new File(s);
		if (!f.exists())
			f.mkdirs();
	}

	protected static SystemSettings getSettings() {
		return SystemSettings.getCurrent();
	}

	public void stop() {
		if (this.timespan != null)
			timespan.stop();
	}

	public void finish() throws IOException {
		if (out != null) {
			// The subclass stream is closed before the zip stream it wraps. A failure while
			// writing session info is logged, not thrown.
			out.close();
		}
		if (zipOut != null) {
			zipOut.close();
		}
		try {
			info.finish(this);
		} catch (Exception ex) {
			Log.logError("DataConverter->could not write session info", ex);
		}
	}
	
	protected void finishFilename() {
		// Only single-file converters with a known full name are renamed. isSingleFile returns
		// false here, so a subclass has to override it for this to run.
		if (!this.isSingleFile() ||
				this.fullFilename == null)
			return;
		try {
			// Strips the extension, for example .zip, to get the base name shared by the video,
			// .txt and .jpg files.
			String targetFile = this.fullFilename.substring(0, this.fullFilename.length() - this.getFileExtension().length());
			Date midDate = this.getTimespan().getMidDate();
			String[] extensions = new String[] {this.getFileExtension(), ".txt", ".jpg"};
			// Runs only when the start-time prefix appears in the name. That prefix is then
			// replaced by one for the mid-capture date in the active naming scheme.
			if (datePrefix!=null && midDate != null && targetFile.indexOf(datePrefix) != -1) {
				String midPrefix = null;
				if (getSettings().winJUPOSNaming) {
					midPrefix = getWinJUPOSDatePrefix(midDate);
				} else if (getSettings().pvolNaming) {
					midPrefix = getPVOLDatePrefix(midDate);
				} else {
					midPrefix = getSettings().getTimeFormatter().format(midDate);
				}

				String renamed = targetFile.replaceAll(datePrefix, midPrefix);
				// rename video and session info
				for (String ext : extensions) {
					File file = new File(targetFile + ext);
					if (file.exists()) {
						File renamedFile = new File(renamed + ext);
						boolean b = file.renameTo(renamedFile);
						// Only a successful rename of the main file updates the session info's
						// filename. Missing companion files are skipped.
						if (b && ext.equals(this.getFileExtension()))
							info.setFilename(renamedFile.toString());
					}
				}
			}
		} catch (Exception ex) {
			Log.logError("DataConverter->renaming filename for midcapture time failed ", ex);
		}
	}
	
	protected void putNextZipEntry(String filename) throws IOException {
		// The entry name is the part after the last separator, so the archive holds names without
		// directories.
		zipOut.putNextEntry(new ZipEntry(filename.substring(filename.lastIndexOf(File.separator) + 1, filename.length())));			
	}

	protected abstract OutputStream getOutStream(ZipOutputStream zip);

	protected OutputStream getOut() {
		return out;
	}

	public Timespan getTimespan() {
		// Created lazily so naming works even before init has run.
		if (this.timespan == null)
			this.timespan = Timespan.start();
		return timespan;
	}

	public CaptureInfo getInfo() {
		return info;
	}

	public boolean isSingleFile() {
		return false;
	}

	public void setWorker(Worker worker) {
		this.worker = worker;
	}
}
