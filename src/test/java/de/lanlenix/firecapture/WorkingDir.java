package de.lanlenix.firecapture;

import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.gui.CameraPanel;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs a main class in a JVM of its own with the given working directory. The program reads and
 * writes its settings file, profiles and logs relative to the working directory, once per JVM.
 */
public class WorkingDir {

	/**
	 * Returns the last line the main class printed; stdout goes to child.out, stderr to child.log in dir.
	 */
	public static String run(Path dir, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("--add-exports");
		cmd.add("java.desktop/sun.awt.image=ALL-UNNAMED");
		cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
		cmd.add("-cp");
		cmd.add(classPath());
		cmd.add(main.getName());
		cmd.addAll(List.of(args));

		File log = dir.resolve("child.log").toFile();
		File stdout = dir.resolve("child.out").toFile();
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectOutput(stdout).redirectError(log).start();
		// a hung child would otherwise hold the test run until the fork timeout
		if (!p.waitFor(280, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError(main.getSimpleName() + " did not end:\n" + Files.readString(log.toPath()));
		}
		String out = Files.readString(stdout.toPath()).trim();
		if (p.exitValue() != 0) {
			throw new AssertionError(main.getSimpleName() + " failed:\n" + Files.readString(log.toPath()));
		}
		return out.isEmpty() ? "" : out.substring(out.lastIndexOf('\n') + 1);
	}

	/**
	 * In the child JVM: starts the program as main does and waits up to a minute for its main
	 * window.
	 */
	public static void startProgram(String... args) throws Exception {
		de.lanlenix.firecapture.gui.FireCapture.main(args);
		long end = System.currentTimeMillis() + 60000;
		while ((de.lanlenix.firecapture.gui.FireCapture.INSTANCE == null
				|| !de.lanlenix.firecapture.gui.FireCapture.INSTANCE.isShowing()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/**
	 * Copies the native libraries of the build (java.library.path) into dir, where the program
	 * loads the camera and ephemerides libraries from.
	 */
	public static void copyLibraries(Path dir) throws IOException {
		try (DirectoryStream<Path> libs = Files.newDirectoryStream(Path.of(System.getProperty("java.library.path")), "*.so")) {
			for (Path lib : libs) {
				Files.copy(lib, dir.resolve(lib.getFileName()));
			}
		}
	}

	/** The files below root whose names end with suffix, in name order. */
	public static List<Path> filesEndingWith(Path root, String suffix) throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			return files.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
		}
	}

	/** In the child JVM: waits until the camera has delivered its first frame. */
	public static void waitForFirstFrame() throws InterruptedException {
		while (Capture.getInstance().currentData == null) {
			Thread.sleep(50);
		}
	}

	/**
	 * In the child JVM: starts a capture as the Enter key does, once the start button is enabled
	 * again, and waits until it is written.
	 */
	public static CaptureInfo captureOnce(CameraPanel panel) throws Exception {
		Capture capture = Capture.getInstance();
		CaptureInfo last = capture.getLatestCapture();
		for (int t = 0; capture.getLatestCapture() == last; t++) {
			if (t == 600)
				throw new IllegalStateException("capture not started");
			EventQueue.invokeAndWait(panel::forceStartCapture);
			Thread.sleep(100);
		}
		for (int t = 0; capture.isCaptureStartedOrPending(); t++) {
			if (t == 600)
				throw new IllegalStateException("capture not written");
			Thread.sleep(100);
		}
		return capture.getLatestCapture();
	}

	private static String classPath() {
		StringBuilder sb = new StringBuilder(System.getProperty("java.class.path"));
		ClassLoader cl = WorkingDir.class.getClassLoader();
		if (cl instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) cl).getURLs()) {
				sb.append(File.pathSeparator).append(url.getPath());
			}
		}
		return sb.toString();
	}
}
