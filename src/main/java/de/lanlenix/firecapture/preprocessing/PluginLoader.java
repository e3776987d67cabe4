/*
 * Finds IFilter implementations in jar files and keeps those with interface version "1.1" in a
 * static list, filled when the class is initialized. The folder comes from the system settings, or
 * else a relative plugins folder, and then its x64 or x86 subfolder. Jars are taken from each
 * directory inside that subfolder. All jars share one class loader; every class entry that
 * implements IFilter is instantiated, and plugins with another version only set the outdated flag.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Static class which loads the IFilter plugins
 */
public class PluginLoader {

  /**
   * The folder in which the plugins are searched
   */
  public static final String PLUGIN_FOLDER = "plugins";

  private static List<IFilter> plugins = new ArrayList<IFilter>();

  /**
   * true if outdated plugins are found
   */
  private static boolean OUTDATED_PLUGINS = false;

  static {
    loadFilterPlugins();
  }

  /**
   * Load the filter plugins
   */
  public static void loadFilterPlugins() {
    // This method is public and appends to the static list without clearing it, so a second call
    // adds the found plugins again.
    File parentFolder = SystemSettings.getCurrent().getFile(PLUGIN_FOLDER);
    if (parentFolder == null || !parentFolder.exists()) {
      parentFolder = new File(PLUGIN_FOLDER);
    }
    // Only jars inside subdirectories of this folder are collected; jar files placed directly in
    // it are not.
    File pluginFolder = new File(parentFolder, (SystemInfo.is64Bit() ? "x64" : "x86"));
    if (pluginFolder != null && pluginFolder.exists()) {
      File[] folders = pluginFolder.listFiles();
      List<File> jarFiles = new ArrayList<File>();
      for (File folder : folders) {
        if (folder.isDirectory()) {
          jarFiles.addAll(Arrays.asList(folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
              return f.getName().toLowerCase().endsWith(".jar");
            }

          })));
        }
      }
      URL[] urls = new URL[jarFiles.size()];
      for (int i = 0; i < jarFiles.size(); i++) {
        try {
          urls[i] = jarFiles.get(i).toURI().toURL();
        } catch (Exception e) {
          Log.logError("Loading failed", e);
        }
      }
      // One loader over all jars lets a class in one jar resolve classes from another.
      ClassLoader loader = new URLClassLoader(urls);
      for (File jarFile : jarFiles) {
        // open jar and iterate through the entries
        JarInputStream jaris = null;
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(jarFile);
          jaris = new JarInputStream(fis);
          Log.logInfo("Processing plugin: " + jarFile.toString());
          JarEntry entry;
          while ((entry = jaris.getNextJarEntry()) != null) {
            if (entry.getName().toLowerCase().endsWith(".class")) {
              // Strips ".class" (six characters) and turns path separators into dots, so
              // "a/b/F.class" becomes "a.b.F".
              String className = entry.getName().substring(0, entry.getName().length() - 6).replace('/', '.');
              Class<?> cls = loader.loadClass(className);
              if (cls != IFilter.class && IFilter.class.isAssignableFrom(cls)) {
                // Needs an accessible no-argument constructor. A failure here or in loadClass
                // reaches the outer catch and ends processing of the rest of this jar.
                IFilter inst = (IFilter) cls.newInstance();
                try {
                  if (StringUtil.isEmpty(inst.getName())) {
                    Log.logError("You need to provide a name for your plugin: " + cls.getName());
                    // Skips only this class; the loop goes on with the next entry.
                    continue;
                  }
                  String pVersion = inst.getInterfaceVersion();
                  // Only the exact string "1.1" is accepted; any other or null version marks
                  // plugins as outdated.
                  if (StringUtil.equals(pVersion, "1.1")) {
                    plugins.add(inst);
                    Log.logInfo("Loaded IFilter plugin: " + inst.getName());
                  } else {
                    OUTDATED_PLUGINS = true;
                    Log.logInfo(String.format("Plugin %s as its interface version %s doesnt complies to current version %s",
                        inst.getName(), pVersion == null ? "NULL(!)" : pVersion, "1.1"));
                  }
                } catch (Throwable t) {
                  Log.logError("Plugin: " + inst.getName()
                      + " could not be loaded !", t);
                }
              }
            }
          }
        } catch (Throwable ex) {
          Log.logError("Could not load IFilter plugin ", ex);
        } finally {
          // Closing jaris closes fis too; fis needs its own close only when jaris was never built.
          FileUtil.close(jaris, fis);
        }
      }
    }
  }

  /**
   * Return all filter plugins
   */
  public static List<IFilter> getPlugins() {
    // Returns the list itself, so callers share any later changes to it.
    return plugins;
  }

  /**
   * Returns true if plugins with different interface versions than the current are found
   */
  public static boolean hasOutdatedPlugins() {
    return OUTDATED_PLUGINS;
  }
}
