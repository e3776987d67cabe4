package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The session record: every finished capture appends one line to session.dat (see
 * CaptureInfo.asSessionString). loadSession reads the file back for the session browser and the
 * uploader.
 */
public class SessionInfo {

	public static final String SESSION_FILE = "session.dat";

	/**
	 * Captures finished since the program started.
	 */
	public static final List<CaptureInfo> CURRENT_SESSIONS = new ArrayList<CaptureInfo>();

	private static final List<CaptureInfo> SESSIONS = new ArrayList<CaptureInfo>();

	public static File getSessionFile() {
		return SystemSettings.getCurrent().getFile(SESSION_FILE);
	}

	/**
	 * The sessions read by the last loadSession; callers may sort and extend this list.
	 */
	public static List<CaptureInfo> getSessions() {
		return SESSIONS;
	}

	/**
	 * Replaces the loaded sessions with the lines of session.dat. Comment lines ("#") and empty
	 * lines are skipped, and a line whose start time is already loaded is read only once.
	 */
	public static void loadSession() {
		SESSIONS.clear();

		File f = getSessionFile();
		if (!f.exists()) {
			return;
		}

		try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				CaptureInfo c = new CaptureInfo(line);
				if (c.timespan.start == null || findSessionWithDate(c.timespan.start) == null) {
					SESSIONS.add(c);
				}
			}
		} catch (IOException e) {
			Log.logError("Unable reading session info", e);
		}
	}

	/**
	 * The loaded session that started at this time, or null.
	 */
	public static CaptureInfo findSessionWithDate(Date start) {
		for (CaptureInfo c : SESSIONS) {
			if (c.timespan.start != null && c.timespan.start.equals(start)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Sends session.dat to the FTP server of the settings ("user:password@host[/folder]").
	 * Returns false if there is nothing to send or the transfer fails.
	 */
	public static boolean uploadSessionToFTP() {
		File f = getSessionFile();
		if (!SystemSettings.getCurrent().uploadSession() || !f.exists()) {
			return false;
		}

		try {
			URL url = new URL("ftp://" + SystemSettings.getCurrent().getFtp() + "/" + SESSION_FILE + ";type=i");
			try (OutputStream out = url.openConnection().getOutputStream()) {
				Files.copy(f.toPath(), out);
			}
			Log.logInfo("Session info uploaded");
			return true;
		} catch (Exception e) {
			Log.logError("Unable uploading session info", e);
			return false;
		}
	}
}
