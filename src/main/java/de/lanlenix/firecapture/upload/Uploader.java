/*
 * Talks to a remote user service over HTTP to check or register an account and to upload capture
 * data, keeping the outcome in shared static state. Each reply is classified by
 * getUserStatusFromResult, which stores both the parsed User and a Status that the display methods
 * turn into text and an icon. uploadFile sends nothing unless that stored status is REGISTERED
 * with a user id, so computeStatus or register must succeed first. synchronizeSessions walks the
 * saved sessions on a worker thread, uploading flagged ones, stopping at the quota and refreshing
 * status afterwards. Every request goes through post, which uses getUrl for proxy settings and
 * timeouts.
 */
package de.lanlenix.firecapture.upload;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.capture.SessionInfo;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class Uploader {

	/**
	 * Format templates filled with encoded values; the upload template gets the capture's database
	 * string appended after it.
	 */
	private static final String URL_CHECK_USER = "http://data.capture-portal.example/user.php?action=check&email=%s&pwd=%s";
	private static final String URL_REGISTER_USER = "http://data.capture-portal.example/user.php?action=register&email=%s&pwd=%s&name=%s&location=%s&shareSession=%s&shareLog=%s";
	private static final String URL_UPLOAD = "http://data.capture-portal.example/upload.php?&user=%s";
	
	private static String USER_ID;
	
	/**
	 * Null until the first check completes; the display methods treat null like NOT_REGISTERED,
	 * and worker threads write it.
	 */
	private static Status STATUS;
	
	/**
	 * Replaced by each server reply that parses into a User; the sync loop increments its count
	 * locally.
	 */
	static User USER; 

	/**
	 * Drops the first key.length() characters without checking that s starts with key, e.g.
	 * ("ID=", "ID=42") gives "42".
	 */
	protected static String parse(String key, String s) {
		return StringUtil.isEmpty(s) ? null : s.substring(key.length(), s.length());
		
	}
	
	public static String checkInput(String email, String password) {
		if(StringUtil.isEmpty(email) || email.indexOf('@') == -1 || email.indexOf('.') == -1 || email.indexOf('%') != -1) {
			return "Please provide a valid email";
		}
		
		if(StringUtil.isEmpty(password)) {
			return "Please provide a password";
		}
		
		return null;
	}
	
	/**
	 * Checks in order: an empty or "Error" reply, then a reply that does not parse, then the
	 * registered flag, then a non-empty token meaning pending. Every branch also stores the result
	 * in STATUS.
	 */
	private static Status getUserStatusFromResult(String result) {
		if(StringUtil.isEmpty(result) || result.startsWith("Error")) {
			return setStatus(Status.NOT_REGISTERED);
		}

		USER = User.parse(result);
		
		if(USER == null) {
			return setStatus(Status.NOT_REGISTERED);
		}
		
		if(USER.registered) {
			return setStatus(Status.REGISTERED);
		}
		
		// The token cannot be null here, since User.findValue returns "" for a missing key.
		if(!USER.token.isEmpty()) {
			return setStatus(Status.PENDING);
		}
		
		return setStatus(Status.NOT_REGISTERED);
	}
	
	/**
	 * A null name or location is sent as empty, and the flags are sent as "1" or "0". Failure
	 * statuses are returned but not stored in STATUS.
	 */
	public static Status register(String email, String password, String name, String loc, boolean shareSession, boolean shareLog) {
		try {
			String result = post(String.format(URL_REGISTER_USER, encode(email), encode(password), encode(StringUtil.stringOrEmpty(name)), encode(StringUtil.stringOrEmpty(loc)),
					shareSession ? "1" : "0", shareLog ? "1" : "0"), null);
			return getUserStatusFromResult(result);
		}
		catch (IOException e) {
			// A timeout from getUrl's 5 second limits counts as no connection; any other I/O
			// failure is ERROR.
			return e instanceof SocketTimeoutException ? Status.NO_INTERNET : Status.ERROR;
		}
		
	}
	
	/**
	 * computeStatus stores this method's result, including the failure statuses.
	 */
	private static Status getStatus(final String email, final String password) {

			try {
				String result = post(String.format(URL_CHECK_USER, encode(email), encode(password)), null);
				
				return getUserStatusFromResult(result);
			}
			catch (IOException e) {
				return e instanceof SocketTimeoutException ? Status.NO_INTERNET : Status.ERROR;
			}
			
	}
	
	/**
	 * The returned buffer is filled by post; in threaded mode it is still empty when returned and
	 * fills later. It stays empty if the user is not registered or the upload fails.
	 */
	public static StringBuffer uploadFile(CaptureInfo info, StringBuffer sb, boolean runThreaded) {
		final StringBuffer result = new StringBuffer();
		
		if(STATUS != Status.REGISTERED || USER == null || StringUtil.isEmpty(USER.id)) {
			return result;
		}
		
		final String args = String.format(URL_UPLOAD, USER.id) + info.asDatabaseString();
		
		if(runThreaded) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						result.append(post(args, sb));
					} catch (IOException e) {
						Log.logError("Data upload failed", e);
					}				
				}
			});
			t.start();
		}
		else {
			try {
				result.append(post(args, sb));
			} catch (IOException e) {
				Log.logError("Data upload failed", e);
			}	
		}
		
		return result;
	}



	
	/**
	 * URLEncoder writes spaces as '+', so they are swapped for %20, e.g. "a b" becomes "a%20b".
	 */
	private static String encode(String value) throws IOException {
		return value == null ? null : URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}
	
	private static Status setStatus(Status status) {
		STATUS = status;
		
		return STATUS;
	}
	
	public static Status getStatus() {
		return STATUS;
	}
	
	/**
	 * Credentials are read from the settings at call time; in threaded mode the method returns
	 * before STATUS changes.
	 */
	public static void computeStatus(boolean threaded) {
		final String email = SystemSettings.getCurrent().email;
		final String pass = SystemSettings.getCurrent().password;
		
		if(threaded) {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					STATUS = getStatus(email, pass);
				}
			});
			
			t.start();
		}
		else {
			STATUS = getStatus(email, pass);
		}
	}
	
	public static String getStatusString() {
		if(STATUS == null) {
			return Resource.getString("OptionsDialog.uploadStatusNotRegistered");
		}
		
		switch (STATUS) {
		case NOT_REGISTERED:
			return Resource.getString("OptionsDialog.uploadStatusNotRegistered");
		case REGISTERED:
			// Without a user the registered text shows 0 of 0.
			int count = (USER != null) ? USER.count : 0;
			int maxCount = (USER != null) ? USER.maxCount : 0;
			return Resource.getString("OptionsDialog.uploadStatusRegistered", count, maxCount);
		case NO_INTERNET:
			return Resource.getString("OptionsDialog.uploadStatusNoInternet");
		case ERROR:
			return Resource.getString("OptionsDialog.uploadStatusNoInternet");
		case PENDING:
			return Resource.getString("OptionsDialog.uploadPending");

		default:
			break;
		}
		
		return null;
	}
	
	/**
	 * Green only when registered, yellow when pending, red for every other state including null.
	 */
	public static ImageIcon getStatusIcon() {
		if(STATUS == null) {
			return Images.STATUS_RED;
		}
		
		switch (STATUS) {
		case REGISTERED:
			return Images.STATUS_GREEN;
		case PENDING:
			return Images.STATUS_YELLOW;
		default:
			break;
		};
		
		return Images.STATUS_RED;
		
	}
	
	/**
	 * Spaces left in the URL are escaped first. A body is written only when content is non-null,
	 * and the response lines are joined without separators, so a reply of "1\n" becomes "1". The
	 * connection is closed in finally even when the request throws.
	 */
	private static String post(String url, StringBuffer content) throws IOException {
		StringBuffer sb = new StringBuffer();
        // Open connection
        HttpURLConnection conn = getUrl(url.replaceAll(" ", "%20"));

        conn.setDoOutput(true);
		conn.setRequestMethod("POST");
        
		
		try {
			if(content != null) {
				// Send data
				try (OutputStream os = conn.getOutputStream()) {
					os.write(content.toString().getBytes());
				}
			}

			// Get the response
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				String s = null;

				while ((s = in.readLine()) != null) {
					sb.append(s);
				}
			}
		} finally {
			conn.disconnect();
		}

        return sb.toString();
	}

	/**
	 * A proxy of the form "host:port" is split at the first colon, e.g. "proxy:8080" gives host
	 * "proxy" and port "8080". It is set as JVM-wide system properties, so it also affects later
	 * HTTP connections in the process.
	 */
	private static HttpURLConnection getUrl(String s)
			throws MalformedURLException, IOException {
		String proxy = SystemSettings.getCurrent().getProxy();
		if(proxy != null && !proxy.isEmpty()) {
			int index = proxy.indexOf(":");
			if(index != -1) {
				System.setProperty("http.proxyHost", proxy.substring(0, index));
				System.setProperty("http.proxyPort", proxy.substring(index+1));
			}
			
		}
		
		URL url = new URL(s);
		URLConnection urlConn = url.openConnection();
		
		// Connect and read each time out after 5 seconds; callers map the resulting
		// SocketTimeoutException to NO_INTERNET.
		urlConn.setConnectTimeout(5000);
		urlConn.setReadTimeout(5000);
		
		return (HttpURLConnection)urlConn;
	}
	
	public static User getUser() {
		return USER;
	}
	
	/*
	 * Upload missing sessions to the server
	 */
	public static void synchronizeSessions(final JProgressBar progressBar, final JButton uploadButton, final JLabel uploadStatus) {
		
		// Sessions are loaded and the progress bar is reset on the calling thread, and the uploads
		// run on a new thread.
		SessionInfo.loadSession();
		final List<CaptureInfo> sessions = SessionInfo.getSessions();
		final List<CaptureInfo> processed = new ArrayList<>();
		
		progressBar.setMaximum(sessions.size());
		progressBar.setMinimum(0);
		progressBar.setValue(0);
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The quota is read once here, and a maxCount of 0 means no limit.
				int maxCount = (USER != null) ? USER.maxCount : 0;
				
				for (CaptureInfo ci : sessions) {
					// Added before the upload check, so skipped sessions also advance the
					// progress.
					processed.add(ci);
		
					// check if we need to upload
					if(ci.uploadData()) {
						// read session data
						String s = FileUtil.getTextContent(new File(FileUtil.replaceExtension(ci.fullFilename, ".txt")));
						// A missing text file gives a null body, and post then sends no body. Only
						// a reply of exactly "1" counts as an upload.
						if(uploadFile(ci, s == null ? null :new StringBuffer(s), false).toString().equals("1")) {
							if(USER != null) {
								USER.count++;
							}
						}
					}
					
					// Swing widgets are touched only on the EDT; the bar replaces the button while
					// the loop runs.
					GuiUtil.runOnEDT(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisible(true);
							uploadButton.setVisible(false);
							
							progressBar.setValue(processed.size());
							progressBar.setString(String.format("%d/%d", processed.size(), sessions.size()));
							uploadStatus.setText(Uploader.getStatusString());
						}
					});
					
					// stop uploading if upload limit has reached
					if(maxCount > 0 && USER.count >= maxCount) {
						break;
					}
				}
				
				// update user status
				computeStatus(false);
				
				GuiUtil.runOnEDT(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisible(false);
						uploadButton.setVisible(true);
						uploadStatus.setText(Uploader.getStatusString());
						uploadStatus.setIcon(Uploader.getStatusIcon());
					}
				});
			}
		});
		
		t.start();
	}
	
	/*
	 * Check if the current user has reached its upload limit
	 */
	public static boolean hasUploadLimitReached() {
		// A maxCount of 0 or less means unlimited; with a count of 5 and a maxCount of 5 this
		// returns true.
		if(USER != null) {
			if(USER.maxCount > 0) {
				if(USER.count >= USER.maxCount) {
					return true;
				}
			}
		}
		
		return false;
	}

}
