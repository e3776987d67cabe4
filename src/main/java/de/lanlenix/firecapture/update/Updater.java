/*
 * Keeps one static update Status that the GUI reads as a colour and a localized message, and moves
 * it from a server version check to a download. computeStatus fetches the versions file through
 * getUrlConnection, stores the parsed version lines in the static version fields and lets
 * initStatus turn the build number into OK, UPDATE or ERROR. startUpdate, or main, downloads the
 * update archive and unpacks the entries for this architecture into the update folder, ending in
 * UPDATE_DONE or UPDATE_ERROR. All state is static and unsynchronised, so every caller in the
 * process shares one status.
 */
package de.lanlenix.firecapture.update;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Updater {

	private static final String UPDATE_SERVER = "http://downloads.example/";

	private static String VERSIONS_FILE = "versions.txt";

	private static String KEY_VERSION = "version";
	private static String KEY_VERSION_BETA = "versionBeta";

	private static String UPDATE_FOLDER = "update";
	private static String UPDATE_FILE = "update.zip";
	private static String UPDATE_FILE_BETA = "updateBeta.zip";
	private static String INFO_FILE = "history.txt";
	private static String INFO_FILE_BETA = "historyBeta.txt";

	private enum Status {
		OK, UPDATE, UPDATE_RUNNING, UPDATE_ERROR, ERROR, UPDATE_DONE
	};

	/**
	 * Null until the first check; getColor then returns null and getInfo the connecting message.
	 */
	private static Status status;
	private static String version;
	private static String versionBeta;

	/**
	 * 
	 * return color of result (green->nothing/yellow->changes available/red->error)
	 * 
	 * @return Color
	 */
	public static Color getColor() {
		if (status == null)
			return null;
		switch (status) {
		case OK:
			return Color.green;
		case UPDATE:
			return Color.yellow;
		case UPDATE_ERROR:
			return Color.red;
		case ERROR:
			return Color.red;
		case UPDATE_DONE:
			return Color.green;

		case UPDATE_RUNNING:
			return Color.yellow;
		}

		return null;
	}

	/**
	 * 
	 * return updater info (localized)
	 * 
	 * @return String
	 */
	public static String getInfo() {
		if (status == null)
			return Resource.getString("Updater.connectServer");
		switch (status) {
		case OK:
			return Resource.getString("Updater.noUpdatesAvailable");
		case UPDATE:
			return String.format(Resource.getString("Updater.updateValue", ((isBeta()) ? versionBeta + "beta" : version)));
		case UPDATE_RUNNING:
			return String.format(Resource.getString("Updater.updateRunning"));
		case UPDATE_ERROR:
			return String.format(Resource.getString("Updater.updateError"));
		case ERROR:
			return Resource.getString("Updater.couldNotConnect");
		case UPDATE_DONE:
			return String.format(Resource.getString("Updater.updateFinished"));
		}

		return null;
	}

	/**
	 * 
	 * @return true if testversion reached
	 */
	private static boolean isBeta() {
		// Always false, so every beta branch uses the non-beta file names and the version field.
		return false;
	}

	/**
	 * 
	 * @param force
	 */
	public static void computeStatus(boolean force) {
		try {
			// Without force the server is contacted only once and later calls keep the earlier
			// result. Any Throwable, including a missing or unparsable version line that makes
			// initStatus fail, becomes ERROR.
			if (force || status == null) {
				status = readStatusFromServer();
			}
		} catch (Throwable ex) {
			status = Status.ERROR;
		}
	}

	/**
	 * 
	 * read and return history
	 * 
	 * @return String
	 */
	public static String getHistory() {
		try {
			URLConnection urlConn = getUrlConnection((isBeta()) ? INFO_FILE_BETA : INFO_FILE);

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()))) {

				StringBuffer sb = new StringBuffer();

				String line;
				while ((line = reader.readLine()) != null) {
					// Every line gets a trailing newline, whatever line endings the server sent.
					sb.append(line + "\n");
				}

				return sb.toString();
			}
		} catch (Exception ex) {
			// Any failure, from connecting to reading, gives null rather than an exception.
			return null;
		}
	}

	/**
	 * 
	 * get update status from server
	 * 
	 * @return Status
	 * @throws IOException
	 */
	public static Status readStatusFromServer() throws IOException {

		URLConnection urlConn = getUrlConnection(VERSIONS_FILE);

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The beta key is tested first because every versionBeta line also contains
				// version and would otherwise overwrite the release version. The substring skips
				// the key plus one separator character, so the key must start the line:
				// "version=v3.0.20" gives "v3.0.20".
				if (line.indexOf(KEY_VERSION_BETA) != -1) {
					versionBeta = line.substring(KEY_VERSION_BETA.length() + 1);
				} else if (line.indexOf(KEY_VERSION) != -1) {
					version = line.substring(KEY_VERSION.length() + 1);
				}
			}
		}

		initStatus();
		return status;
	}

	/**
	 * 
	 * @param file
	 * @return URLConnection
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private static URLConnection getUrlConnection(String file) throws MalformedURLException, IOException {
		String proxy = SystemSettings.getCurrent().getProxy();
		// A proxy of the form host:port is split at the first colon into the JVM-wide
		// http.proxyHost and http.proxyPort properties, which then apply to every HTTP connection
		// in the process. A value without a colon is ignored, and properties set earlier stay in
		// place.
		if (proxy != null && !proxy.isEmpty()) {
			int index = proxy.indexOf(":");
			if (index != -1) {
				System.setProperty("http.proxyHost", proxy.substring(0, index));
				System.setProperty("http.proxyPort", proxy.substring(index + 1));
			}
		}

		URL url = new URL(UPDATE_SERVER + file);
		URLConnection urlConn = url.openConnection();
		// Only connecting is limited to 1000 ms; no read timeout is set, so a stalled transfer can
		// block the caller.
		urlConn.setConnectTimeout(1000);
		return urlConn;
	}

	/**
	 * 
	 * init updater status
	 * 
	 */
	private static void initStatus() {
		// check version
		String s = isBeta() ? versionBeta : version;

		// cut build number
		String v = s.substring(0, s.lastIndexOf("."));

		// s is split at its last dot: "v2.8.15" gives v "v2.8" and build "15". An exact match with
		// "v2.7" maps to ERROR without looking at the build.
		if (v.equals("v2.7")) {
			status = Status.ERROR;
		} else {
			String build = s.substring(s.lastIndexOf(".") + 1);
			// Only the build part is compared: 15 is above 14 and gives UPDATE, while 14 or below
			// gives OK. A non-numeric build throws NumberFormatException.
			status = Integer.parseInt(build.trim()) > 14 ? Status.UPDATE : Status.OK;

		}
	}

	/**
	 * true if update required
	 * 
	 * @return boolean
	 */
	public static boolean needsUpdate() {
		if (status != null && status == Status.UPDATE)
			return true;
		return false;
	}

	/**
	 * true if status == UPDATE_DONE
	 * 
	 * @return boolean
	 */
	public static boolean isUpdateOK() {
		if (status != null && status == Status.UPDATE_DONE)
			return true;
		return false;
	}

	/**
	 * true if status == AN ERROR
	 * 
	 * @return boolean
	 */
	public static boolean isUpdateError() {
		if (status != null && (status == Status.UPDATE_ERROR || status == Status.ERROR)) {
			return true;
		}
		return false;
	}

	/**
	 * entry
	 * 
	 * @param args
	 * @throws IOException
	 * 
	 */
	public static void main(String[] args) throws IOException {
		// Downloads and unpacks at once, without a prior status check; IOExceptions are only
		// logged and set UPDATE_ERROR.
		unzipFromServer();
	}

	/**
	 * 
	 * download and install update from server
	 * 
	 */
	private static void unzipFromServer() {
		byte[] buffer = new byte[8192];

		try {
			Log.logInfo("Starting update from server");

			File folder = new File(UPDATE_FOLDER);

			if (folder.exists()) {
				Log.logInfo("Deleting old update folder content");
				// Only the folder's direct entries are deleted; File.delete fails quietly on a
				// non-empty subdirectory, which then stays.
				for (File f : folder.listFiles()) {
					f.delete();
				}
			} else {
				Log.logInfo("Creating update folder");
				folder.mkdir();
			}

			String updateFile = (isBeta()) ? UPDATE_FILE_BETA : UPDATE_FILE;

			Log.logInfo("Downloading update file: " + updateFile);

			URLConnection urlConn = getUrlConnection(updateFile);

			// set user/pass
			String userpass = "UPDATE_USER:UPDATE_PASSWORD";
			// The credentials go into an HTTP Basic Authorization header as their Base64 encoding.
			String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes());
			urlConn.setRequestProperty("Authorization", basicAuth);

			try (ZipInputStream zis = new ZipInputStream(urlConn.getInputStream())) {
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {
				if (!isValidEntry(ze)) {
					ze = zis.getNextEntry();
					continue;
				}

				// getFilename drops an x86/ or x64/ prefix, so both architectures unpack to the
				// same place in the update folder.
				String fileName = getFilename(ze);
				File newFile = new File(UPDATE_FOLDER + File.separator + fileName);

				// skip entries that would be written outside the update folder
				if (!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					ze = zis.getNextEntry();
					continue;
				}

				Log.logInfo("Extracting : " + newFile.getAbsoluteFile());

				try (FileOutputStream fos = new FileOutputStream(newFile)) {
					int len;
					// One buffer is reused for every entry. read returns -1 at the end of the
					// entry, which ends the copy, and a file of the same name is overwritten.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				}

				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			}

			Log.logInfo("Downloading done");

			// Reached only when every entry was handled without an IOException.
			status = Status.UPDATE_DONE;

		} catch (IOException ex) {
			Log.logError("Update failed", ex);
			status = Status.UPDATE_ERROR;
		}
	}

	/**
	 * 
	 * start update download
	 * 
	 */
	public static void startUpdate() {
		status = Status.UPDATE_RUNNING;

		try {
			// Runtime exceptions, which unzipFromServer does not catch itself, are caught here and
			// also give UPDATE_ERROR.
			unzipFromServer();
		} catch (Exception ex) {
			Log.logError("Update failed", ex);
			status = Status.UPDATE_ERROR;
		}
	}

	public static void prepareUpdate() {
		// Only the status changes, so getColor and getInfo report a running update while no
		// download has started.
		status = Status.UPDATE_RUNNING;
	}

	/**
	 * @param ze
	 * @return boolean
	 */
	private static boolean isValidEntry(ZipEntry ze) {
		if (ze != null && !ze.isDirectory()) {
			// On 64-bit systems the x86/ entries are dropped, and on 32-bit ones the x64/ entries.
			// Entries with neither prefix always pass.
			if (ze.getName().startsWith("x86/") && SystemInfo.is64Bit()) {
				return false;
			}
			if (ze.getName().startsWith("x64/") && !SystemInfo.is64Bit()) {
				return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * removes path x86 or x64 from zip entry
	 * 
	 * @param ze
	 * @return String
	 */
	private static String getFilename(ZipEntry ze) {
		if (!ze.getName().startsWith("x86/") && !ze.getName().startsWith("x64/")) {
			return ze.getName();
		}

		// Both prefixes are four characters long: "x64/lib.dll" gives "lib.dll".
		return ze.getName().substring(4);
	}
}
