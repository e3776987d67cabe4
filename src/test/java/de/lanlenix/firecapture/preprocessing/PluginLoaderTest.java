/*
 * Checks that the plug-in loader keeps plug-ins of the current interface version and skips
 * outdated ones. Before all tests it compiles two filter sources against the program's classes
 * with the system Java compiler. It packs both into one jar under the plugin folder for this
 * architecture. The test then loads the plug-ins, checks which names appear and runs the loaded
 * filter on two bytes. Afterwards the jar and its folders are removed.
 */
package de.lanlenix.firecapture.preprocessing;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.util.SystemInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Builds a plug-in jar with a current (1.1) and an outdated (1.0) filter and puts it where the
 * loader looks: plugins/x64/<name>/ below the working directory.
 */
class PluginLoaderTest {

	/**
	 * The process id makes the folder name unique, so concurrent runs do not share a plug-in
	 * folder.
	 */
	private static final String PLUGIN_DIR = "testplugin-" + ProcessHandle.current().pid();
	private static Path pluginDir;

	/**
	 * Inverts every byte and calls done(). It does not override getInterfaceVersion, so its
	 * version comes from AbstractFilter.
	 */
	private static final String SOURCE_CURRENT = "package testplugin;\n"
			+ "import de.lanlenix.firecapture.plugin.*;\n"
			+ "import java.awt.Rectangle;\n"
			+ "public class Invert extends de.lanlenix.firecapture.preprocessing.AbstractFilter {\n"
			+ "  public String getName() { return \"Test invert\"; }\n"
			+ "  public String getDescription() { return \"inverts\"; }\n"
			+ "  public void computeMono(byte[] p, Rectangle r, CamInfo c) { for (int i = 0; i < p.length; i++) p[i] = (byte) ~p[i]; done(); }\n"
			+ "  public void computeColor(int[] p, Rectangle r, CamInfo c) { }\n"
			+ "  public boolean capture() { return true; }\n"
			+ "  public void reset() { }\n"
			+ "  public void imageSizeChanged() { }\n"
			+ "  public int getInitialSliderValue() { return 0; }\n"
			+ "  public void sliderValueChanged(int v) { }\n"
			+ "  public String getStringUsage(int p) { return \"\"; }\n"
			+ "  public int getMax() { return 0; }\n"
			+ "  public int getActualValue() { return 0; }\n"
			+ "}\n";

	/**
	 * Extends Invert and overrides only the name and the interface version, so version 1.0 is the
	 * only reason for the loader to skip it.
	 */
	private static final String SOURCE_OUTDATED = "package testplugin;\n"
			+ "public class Outdated extends Invert {\n"
			+ "  public String getName() { return \"Test outdated\"; }\n"
			+ "  public String getInterfaceVersion() { return \"1.0\"; }\n"
			+ "}\n";

	@BeforeAll
	static void buildPluginJar() throws Exception {
		Path src = Files.createTempDirectory("plugin-src");
		Path pkg = Files.createDirectories(src.resolve("testplugin"));
		Files.writeString(pkg.resolve("Invert.java"), SOURCE_CURRENT);
		Files.writeString(pkg.resolve("Outdated.java"), SOURCE_OUTDATED);

		// the program's classes are where IFilter was loaded from
		String classes = new File(IFilter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Needs a JDK, since the compiler is taken from the running Java installation.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// The null streams send compiler messages to the standard streams. -d src puts the class
		// files next to the sources under testplugin/.
		int rc = compiler.run(null, null, null, "-cp", classes, "-d", src.toString(),
				pkg.resolve("Invert.java").toString(), pkg.resolve("Outdated.java").toString());
		assertEquals(0, rc, "plug-in sources compile against the plug-in API");

		// Created relative to the working directory, below the x64 or x86 folder that matches the
		// running JVM.
		pluginDir = Files.createDirectories(Path.of(PluginLoader.PLUGIN_FOLDER, SystemInfo.is64Bit() ? "x64" : "x86", PLUGIN_DIR));
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(pluginDir.resolve("test.jar").toFile()))) {
			for (String name : new String[] { "Invert", "Outdated" }) {
				// Entry names follow the package path, so the classes load as testplugin.Invert
				// and testplugin.Outdated.
				jar.putNextEntry(new JarEntry("testplugin/" + name + ".class"));
				jar.write(Files.readAllBytes(pkg.resolve(name + ".class")));
				jar.closeEntry();
			}
		}
	}

	@AfterAll
	static void removePluginJar() throws IOException {
		try (Stream<Path> s = Files.walk(pluginDir)) {
			// Reverse order deletes files before the folders that hold them.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// the folders above go only when they are empty
		pluginDir.getParent().toFile().delete();
		pluginDir.getParent().getParent().toFile().delete();
	}

	@Test
	void loadsCurrentPluginAndSkipsOutdatedOne() {
		PluginLoader.loadFilterPlugins();
		// Other plug-ins may also be installed, so the checks test membership only.
		List<String> names = PluginLoader.getPlugins().stream().map(IFilter::getName).collect(Collectors.toList());
		assertTrue(names.contains("Test invert"), names.toString());
		assertFalse(names.contains("Test outdated"), names.toString());
		assertTrue(PluginLoader.hasOutdatedPlugins());

		IFilter plugin = PluginLoader.getPlugins().stream().filter(f -> f.getName().equals("Test invert")).findFirst().get();
		// Invert gives ~0x00 = 0xFF and ~0xF0 = 0x0F. Invert never reads the CamInfo, so null is
		// passed.
		byte[] frame = { 0, (byte) 0xF0 };
		plugin.computeMono(frame, new java.awt.Rectangle(2, 1), null);
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x0F }, frame);
	}
}
