package de.lanlenix.firecapture;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the portal stand-in (stubs/portal/PortalServer.java) as a process of its own on a free
 * port; its output goes to portal.log in dir.
 */
public class Portal implements AutoCloseable {

	public final int port;
	private final Process process;
	private final Path log;

	public Portal(Path dir) throws Exception {
		log = dir.resolve("portal.log");
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				Path.of(System.getProperty("basedir"), "stubs", "portal", "PortalServer.java").toString(), "0")
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		Matcher m = waitFor("listening on 127.0.0.1:(\\d+)");
		port = Integer.parseInt(m.group(1));
	}

	/**
	 * Waits up to a minute for a line of the stand-in's output and returns its match.
	 */
	public Matcher waitFor(String regex) throws Exception {
		Pattern p = Pattern.compile(regex);
		for (int i = 0; i < 600 && process.isAlive(); i++) {
			Matcher m = p.matcher(Files.readString(log));
			if (m.find()) {
				return m;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("portal stand-in: no \"" + regex + "\" in\n" + Files.readString(log));
	}

	/**
	 * Asks the stand-in directly, not through the program.
	 */
	public String get(String pathAndQuery) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery)
				.openConnection(Proxy.NO_PROXY);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * The settings file of a working folder whose proxy setting points at the stand-in.
	 */
	public void writeSettings(Path dir, String moreLines) throws IOException {
		Files.writeString(dir.resolve("FireCapture.ini"), "proxy=127.0.0.1:" + port + "\n" + moreLines);
		Files.createDirectories(dir.resolve("profiles"));
	}

	@Override
	public void close() {
		process.destroy();
	}
}
