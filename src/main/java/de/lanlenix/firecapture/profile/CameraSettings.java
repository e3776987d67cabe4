/*
 * Saves and restores the filter values of every capture profile as plain text, one line per value
 * in the form profile=name=value. The save and load dialogs remember the last chosen directory in
 * LATEST_DIR, which getSettingFiles also scans. backupSettings and the no-argument restoreSettings
 * use a fixed backup file in the working directory; the save dialog refuses that name and the file
 * list hides it. Restoring merges the values read into matching profiles, and pushes them to the
 * camera only for the current profile.
 */
package de.lanlenix.firecapture.profile;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Class that handles saving and restoring of camera settings.
 *
 */
public class CameraSettings {

    public static final String EXT = ".set";
    private static final String BACKUP_FILE = "backup.set";
    /**
     * Directory shared by the dialogs and getSettingFiles; it starts at the working directory and
     * is replaced after each accepted save or load choice.
     */
    private static File LATEST_DIR = new File("").getAbsoluteFile();

    public static void saveSettings() {
        JFileChooser d = new JFileChooser(LATEST_DIR.toString());
        d.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Suggests the camera name, an underscore, the current profile name and the extension as
        // the file name.
        d.setSelectedFile(new File(SystemSettings.getCurrent().getCamName() + "_" + SystemSettings.getCurrent().getCurrentProfile().getName() + EXT));
        d.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Lists only files ending in .set; directories are rejected too, so they are not
                // shown in the chooser.
                if (f.isDirectory() || !f.getName().endsWith(EXT)) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public String getDescription() {
                return "Camera settings (*" + EXT + ")";
            }
        });

        int state = d.showSaveDialog(null);

        // Any result other than cancel, including an error result, continues as long as a file is
        // selected.
        if (state != JFileChooser.CANCEL_OPTION && d.getSelectedFile() != null) {
            String s = d.getSelectedFile().toString();
            // Strips and then re-adds the extension, so a typed name with or without it ends up
            // the same: both night and night.set become night.set.
            if (s.endsWith(EXT)) {
                s = s.substring(0, s.length() - EXT.length());
            }
            // The backup name is reserved regardless of case; after the notice the dialog is shown
            // again by recursion.
            if (d.getSelectedFile().getName().toLowerCase().equals(BACKUP_FILE)) {
                JOptionPane.showMessageDialog(null, Resource.getString("CameraSettings.fileReserved"), Resource.getString("CameraSettings.info"), 1);
                saveSettings();
                return;
            }

            File file = new File(s + EXT);
            if (file.exists()) {
                // Only a Yes answer (0) allows overwriting; No or closing the dialog abandons the
                // save.
                if (JOptionPane.showConfirmDialog(null, Resource.getString("CameraSettings.overwrite"), Resource.getString("CameraSettings.info"), JOptionPane.YES_NO_OPTION) != 0) {
                    return;
                }
            }

            LATEST_DIR = file.getParentFile();
            backup(file);
        }

    }

    public static void backupSettings() {
        backup(new File(BACKUP_FILE));
        JOptionPane.showMessageDialog(null, Resource.getString("CameraSettings.settingsBackup"), Resource.getString("CameraSettings.info"), 1);
    }

    /**
     * Writes the profile name, '=' and each string from getFilterValueStrings. restoreSettings can
     * read a line back only if that string holds exactly one '=' and the profile name holds none.
     * Opening truncates an existing file; if the file cannot be opened, the error is logged and
     * nothing is written.
     */
    private static void backup(File filename) {
        PrintStream p;
        CaptureProfile profile;

        try {
            p = new PrintStream(new FileOutputStream(filename));
        } catch (FileNotFoundException ex) {
            Log.logError("Unable to write camera settings", ex);
            return;
        }
        for (Iterator<CaptureProfile> iterator = SystemSettings.getCurrent().getCaptureProfiles().iterator(); iterator.hasNext();) {
            profile = iterator.next();
            for (String value : profile.getFilterValueStrings()) {
                p.println(profile.getName() + "=" + value);
            }
        }

        p.flush();
        p.close();
    }

    public static Collection<File> getSettingFiles() {
        File f;
        File[] allFiles;
        TreeSet<File> files = new TreeSet<File>();
        try {
            // Falls back to the working directory when the last directory is unset or no longer
            // exists.
            f = ((LATEST_DIR == null || !LATEST_DIR.exists()) ? new File("").getAbsoluteFile() : LATEST_DIR);

            if (f == null || !f.exists()) {
                return files;
            }

            // listFiles returns null when the path cannot be listed, which yields an empty result.
            allFiles = f.listFiles();

            if (allFiles == null) {
                return files;
            }

            for (File file : allFiles) {
                // Matches the extension case-sensitively but excludes the backup file
                // case-insensitively; the TreeSet keeps the results sorted by path.
                if (file.toString().endsWith(EXT) && !file.getName().toLowerCase().equals(BACKUP_FILE)) {
                    files.add(file);
                }
            }
        } catch (Exception ex) {
            Log.logError("getSettingFiles: -> ", ex);
        }
        return files;
    }

    public static void restoreSettings() {
        // Reads the fixed backup file relative to the working directory, the same file
        // backupSettings writes.
        restoreSettings(new File(BACKUP_FILE));
    }

    public static void loadSettings(File f) {
        // Loads the given file directly, with no dialog and no change to LATEST_DIR.
        restoreSettings(f);
    }

    public static void loadSettings() {

        JFileChooser d = new JFileChooser(LATEST_DIR.toString());
        d.setFileSelectionMode(JFileChooser.FILES_ONLY);
        d.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f.isDirectory() || !f.getName().endsWith(EXT)) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public String getDescription() {
                return "Camera settings (*" + EXT + ")";
            }
        });

        int state = d.showOpenDialog(null);
        File file = d.getSelectedFile();

        if (state != JFileChooser.CANCEL_OPTION && file != null) {

            // The chooser filter does not stop a typed name, so the extension is checked again
            // here.
            if (!file.toString().endsWith(EXT)) {
                Log.logInfo("No cam settings file: " + file.toString());
                return;
            }

            LATEST_DIR = file.getParentFile();

            restoreSettings(file);
        }
    }

    private static void restoreSettings(File f) {
        HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();
        HashMap<String, String> m;
        String line;
        CaptureProfile p;
        BufferedReader in = null;
        boolean invalidFile = false;
        try {
            List<String> lines = new ArrayList<String>();

            in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

            // All non-empty lines are read before any profile is touched.
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }

            for (String key : lines) {
                // Splits on '=': Default=Gain=300 gives profile Default, key Gain and value 300.
                // String.split drops trailing empty parts, so an empty value such as Default=Gain=
                // yields two parts and is flagged.
                String[] strings = key.split("\\=");
                if (strings.length != 3) {
                    invalidFile = true;
                    // Malformed lines are skipped, the remaining lines are still applied, and the
                    // user is warned after loading.
                    continue;
                }
                for (String s : strings) {
                    if (s != null && s.isEmpty());
                }

                m = map.get(strings[0]);
                if (m == null) {
                    m = new HashMap<String, String>();
                    map.put(strings[0], m);
                }

                // Escaped spaces in keys are unescaped; a later line for the same profile and key
                // overwrites an earlier one.
                m.put(strings[1].replace("\\ ", " "), strings[2]);
            }

            for (String profile : map.keySet()) {
                p = findProfile(profile);
                if (p != null) {
                    // Values are merged into the existing filter map, so filters absent from the
                    // file keep their current values; unknown profile names are ignored.
                    p.getFilterMap().putAll(map.get(profile));

                    if (p == SystemSettings.getCurrent().getCurrentProfile()) {
                        // Only the active profile is applied to the camera right away.
                        p.initFilterValues(CamWorker.getCam());
                    }
                }
            }

        } catch (Exception ex) {
            Log.logError("could not load camera settings " + f.toString(), ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The warning is shown even if reading later failed with a logged exception.
        if (invalidFile) {
            JOptionPane.showMessageDialog(null, Resource.getString("CameraSettings.noValidFile"), Resource.getString("CameraSettings.error"), 1);
        }
    }

    private static CaptureProfile findProfile(String profile) {
        // Exact, case-sensitive name match; the first match wins, and the result is null when
        // there is none.
        for (CaptureProfile pr : SystemSettings.getCurrent().getCaptureProfiles()) {
            if (pr.getName().equals(profile)) {
                return pr;
            }
        }
        return null;
    }

}
