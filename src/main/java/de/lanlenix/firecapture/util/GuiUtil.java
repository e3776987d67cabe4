/*
 * Static Swing helpers for the capture GUI: they format camera control values and numbers for
 * display, build HTML tooltip strings, show message dialogs and set cursors on the event dispatch
 * thread, and create JGoodies form layouts and spinner models. The shared mutable state is a
 * night-mode flag, the chosen Substance look and feel, and a flag that suppresses overlapping
 * error dialogs. The colour getters and tooltip builders read the night-mode flag. setLookAndFeel
 * only replaces LOOK_AND_FEEL, and useNightMode(false) is what installs it here. Other helpers
 * read the current SystemSettings for live view size, saved bounds and window mode, or start
 * operating system processes to open files, run scripts or shut the machine down.
 */
package de.lanlenix.firecapture.util;

import com.apple.eawt.Application;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.WebCam;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.WebCamPickerDialog;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.pushingpixels.substance.api.skin.SubstanceGraphiteAquaLookAndFeel;
import org.pushingpixels.substance.api.skin.SubstanceOfficeSilver2007LookAndFeel;

public class GuiUtil {

    public static final int W = 6;

    public static final int H = 28;

    /**
     * Set while an error dialog is pending or open, so further showErrorDialog calls are dropped
     * instead of stacking dialogs. The dialog runnable clears it once the user closes the dialog.
     */
    private static boolean ErrorDialogShown = false;

    // true = use night mode
    private static boolean USE_NIGTHMODE = false;

    /**
     * Skin installed when night mode is switched off. setLookAndFeel replaces this field without
     * installing the new instance.
     */
    public static LookAndFeel LOOK_AND_FEEL = new SubstanceOfficeSilver2007LookAndFeel();

    public static final Color COLOR_NIGHT = new Color(153, 0, 0);

    public static final DecimalFormat DEC_FORMAT_3D = new DecimalFormat("0.000");

    public static final DecimalFormat DEC_FORMAT_2D = new DecimalFormat("0.00");

    public static final DecimalFormat DEC_FORMAT_1D = new DecimalFormat("0.0");

    /**
     * The pattern always shows one decimal, and a value below 1 gets no leading zero, so 0.5
     * formats as ".5".
     */
    public static final DecimalFormat DEC_FORMAT_1 = new DecimalFormat("###.0");

    // fonts
    public static final Font FONT_TITLE = new Font("Verdana", Font.BOLD, 10);

    public static final Font FONT_10_BOLD = new Font("Verdana", Font.BOLD, 10);

    public static final Font FONT_10_PLAIN = new Font("Verdana", Font.PLAIN, 10);

    public static final Font FONT_11_BOLD = new Font("Verdana", Font.BOLD, 11);

    public static final Font FONT_12_BOLD = new Font("Verdana", Font.BOLD, 12);

    public static final Font FONT_HUGE = new Font("SansSerif", Font.BOLD, 35);

    public static final Font FONT_LARGE = new Font("SansSerif", Font.BOLD, 20);

    public static final Font FONT_12 = new Font("Tahoma", Font.PLAIN, 12);

    public static final Font FONT_11 = new Font("Tahoma", Font.PLAIN, 11);

    public static final Font FONT_10 = new Font("Tahoma", Font.PLAIN, 10);

    public static final Font FONT_TAHOMA_10_B = new Font("Tahoma", Font.BOLD, 10);

    public static final Font FONT_9 = new Font("System", Font.BOLD, 10);

    public static final Font FONT_SYSTEM_12 = new Font("System", Font.PLAIN, 12);

    public static final Font FONT_SYSTEM_13 = new Font("System", Font.PLAIN, 13);

    public static final Font FONT_SYSTEM_13_BOLD = new Font("System", Font.BOLD, 13);

    /**
     * Opening font tag that fits the textColor argument of getToolTipText(title, text, textColor),
     * which inserts that string directly before the text.
     */
    public static final String TOOLTIP_RED = "<font color=\"red\">";

    public static final String DEGREE = "°";

    public static final String DEGREE_C = "°C";

    public static final String DEGREE_F = "°F";

    public static final String HELP_HTML_CAMERA = "camera.html";

    public static final String HELP_HTML_CONTROL = "control.html";

    public static final String HELP_HTML_CAPTURE = "capture.html";

    public static final String HELP_HTML_ROI = "roi.html";

    public static final String HELP_HTML_FILTER = "filter.html";

    public static final String HELP_HTML_OPTIONS = "options.html";

    public static final String HELP_HTML_DATA = "data.html";

    public static final String HELP_HTML_SETTINGS = "settings.html";

    public static final String HELP_HTML_ERROR = "error.html";

    public static final String HELP_HTML_CONFIG = "configuration.html";

    public static final String HELP_HTML_ZOOM = "zoom.html";

    public static final String HELP_HTML_FOCUSER = "focuser.html";

    /**
     * Opens a right-aligned bold key cell. The tooltip builders append their text after it and
     * close the cell with the same tags written inline.
     */
    private static final String CELL_KEY_START =
        "<td align=\"right\" valign=\"top\"><font size=\"-1\"><b>";

    private static final String CELL_KEY_START_LEFT =
        "<td align=\"left\" valign=\"top\"><font size=\"-1\"><b>";

    private static final String CELL_KEY_END = "</b><font></td>";

    private static final String CELL_VALUE_START = "<td><font size=\"-2\">";

    private static final String CELL_VALUE_END = "<font></td>";

    /**
     * Twenty-four date patterns: three field orders (day-month-year, month-day-year,
     * year-month-day), each with or without underscores, numeric or abbreviated month, and two- or
     * four-digit year.
     */
    public static final String[] DATE_FORMATS = new String[]{"ddMMyy", "ddMMyyyy", "ddMMMyy", "ddMMMyyyy",
        "dd_MM_yy", "dd_MM_yyyy", "dd_MMM_yy", "dd_MMM_yyyy",
        "MMddyy", "MMddyyyy", "MMMddyy", "MMMddyyyy",
        "MM_dd_yy", "MM_dd_yyyy", "MMM_dd_yy", "MMM_dd_yyyy",
        "yyMMdd", "yyyyMMdd", "yyMMMdd", "yyyyMMMdd",
        "yy_MM_dd", "yyyy_MM_dd", "yy_MMM_dd", "yyyy_MMM_dd"};

    /**
     * Time patterns with and without underscores, in 24-hour (HH) and 12-hour (KK) hour fields;
     * two of the 12-hour patterns add an am/pm marker (a).
     */
    public static final String[] TIME_FORMATS = new String[]{"HHmmss", "HH_mm_ss", "KKmmss", "KKmmss a", "KK_mm_ss", "KK_mm_ss a"};

    public static boolean useNightMode() {
        return USE_NIGTHMODE;
    }

    /**
     * A null camera gives an empty string. Shutter ignores value and uses the camera's own string.
     * FPS and SoftwareGain are held in tenths, so FPS 125 gives "12.5" and gain 15 gives "1.50x".
     * TargetTemp appends °C or °F according to the settings without converting the number, Cooler
     * appends "%", and every other control prints the raw integer.
     */
    public static String getValueString(IFireCam cam, IFireCam.Control c, int value) {
        if (cam == null) {
            return "";
        }

        switch (c) {
            case Shutter:
                return cam.getShutterMsString();
            case FPS:
                return DEC_FORMAT_1D.format(value / 10f);
            case SoftwareGain:
                return DEC_FORMAT_2D.format(value / 10f) + "x";
            case TargetTemp:
                return value + (SystemSettings.getCurrent().tempInCelsius ? DEGREE_C : DEGREE_F);
            case Cooler:
                return value + "%";
            default:
                return value + "";
        }
    }

    /**
     * Returns the current live view width
     */
    public static int width() {
        return SystemSettings.getCurrent().getCurrentSize().width;
    }

    /**
     * Returns the current live view height
     */
    public static int height() {
        return SystemSettings.getCurrent().getCurrentSize().height;
    }

    /**
     * Returns the current live view size
     */
    public static Rectangle size() {
        return SystemSettings.getCurrent().getCurrentSize();
    }

    /**
     * Sets night mode (e.g no white colors)
     */
    public static void useNightMode(boolean selected) {
        // The flag is written both to the static field read by the colour getters and to the
        // current settings. Swing applies the newly installed look and feel to components created
        // afterwards; existing ones keep their UI delegates until their UI is updated.
        USE_NIGTHMODE = selected;
        SystemSettings.getCurrent().nightMode = selected;
        try {
            UIManager.setLookAndFeel(selected
                ? new SubstanceGraphiteAquaLookAndFeel() : LOOK_AND_FEEL);
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
    }

    public static void setLookAndFeel(final String shortLookAndFeel) {
        // Builds the class name from the short name, for example "GraphiteAqua" becomes
        // "SubstanceGraphiteAquaLookAndFeel". It then tries each package prefix in order and keeps
        // the first class that loads and instantiates. Any failure moves on to the next prefix,
        // and if every prefix fails LOOK_AND_FEEL keeps its previous value.
        final String lookAndFeel = new StringBuilder("Substance").append(shortLookAndFeel).append("LookAndFeel").toString();

        String[] packages = new String[]{"org.pushingpixels.substance", "org.pushingpixels.substance.skin.",
            "org.pushingpixels.substance.api.skin."};

        for (String pkg : packages) {
            try {
                LOOK_AND_FEEL = (LookAndFeel) Class.forName(new StringBuilder(pkg).append(lookAndFeel).toString()).newInstance();
            } catch (Exception e) {
                continue;
            }
            break;
        }

    }

    public static Color getBackgroundColor() {
        // In night mode the background comes from the settings, text is white on it, and text
        // fields are light gray. In day mode the background is white with black text.
        return useNightMode() ? SystemSettings.getCurrent().nightModeColor : Color.WHITE;
    }

    public static Color getTextForegroundColor() {
        return useNightMode() ? Color.WHITE : SystemColor.BLACK;
    }

    public static Color getTextBackgroundColor() {
        return useNightMode() ? SystemColor.LIGHT_GRAY : Color.WHITE;
    }

    /**
     * Opens the web cam picker dialog
     */
    public static void openCamPickerDialog(WebCam cam, HashMap<String, Integer> camMap) {
        WebCamPickerDialog dialog = new WebCamPickerDialog(cam, camMap);
        dialog.setVisible(true);
    }

    /**
     * Returns true if user want's color settings
     */
    public static boolean useColor() {
        return SystemSettings.getCurrent().useColor();
    }

    /**
     * Returns a graphics string with font and color
     */
    public static AttributedCharacterIterator getGraphicsString(String s, Font font, Color c) {
        // The font and colour span the whole string, and a null argument leaves that attribute
        // unset. An empty s makes addAttribute throw IllegalArgumentException when a font or
        // colour is given.
        AttributedString as = new AttributedString(s);

        if (font != null) {
            as.addAttribute(TextAttribute.FONT, font);
        }

        if (c != null) {
            as.addAttribute(TextAttribute.FOREGROUND, c);
        }
        return as.getIterator();
    }

    /**
     * Returns a graphics string with font and default color
     */
    public static AttributedCharacterIterator getGraphicsString(String s) {
        // White Tahoma 10 point text, used for overlay strings.
        return getGraphicsString(s, GuiUtil.FONT_10, Color.WHITE);
    }

    /**
     * Returns a graphics string with font and color
     */
    public static AttributedCharacterIterator getGraphicsString(String s, Color c) {
        return getGraphicsString(s, GuiUtil.FONT_11, c);
    }

    /**
     * Returns a tooltip text for the given title and text
     */
    public static String getToolTipText(String title, String text, String textColor) {
        // Passing null for title2 and text2 leaves out the second section.
        return getToolTipText(title, text, null, null, textColor);
    }

    /**
     * Returns a tooltip text for the given title and text
     */
    public static String getToolTipText(String title,
                                        String text,
                                        String title2,
                                        String text2,
                                        String textColor) {
        StringBuffer buf = new StringBuffer();

        // Sets the global ToolTip.background on every call, so the colour applies to every tooltip
        // shown afterwards, not only this one.
        UIManager.put("ToolTip.background", GuiUtil.useNightMode() ? Color.GRAY : Color.LIGHT_GRAY);
        buf.append("<html>");
        buf.append("<table cellpadding=\"1\">");

        // title
        buf.append("<td colspan=\"2\"><font size=\"-1\"><b><font color=\"white\">");
        buf.append(title);
        buf.append("</font></b><font></td>");

        // The caller's textColor wins. Without one, night mode inserts a black font tag before the
        // text and day mode inserts nothing.
        String color = textColor == null ? (GuiUtil.useNightMode() ? "<font color=\"black\">" : "") : textColor;

        // row/column1
        buf.append("<tr>");
        // The text goes into the right-aligned key cell, and the second column stays empty. title
        // and text are inserted unescaped, so any HTML in them is rendered.
        buf.append(CELL_KEY_START).append(color).
            append(text).append("</b><font></td>");

        // row/column2
        buf.append("<td><font size=\"-2\">");
        buf.append("<font></td>");
        buf.append("</tr>");

        // Both title2 and text2 must be non-null; if either is null the second section is dropped
        // without notice.
        if (title2 != null && text2 != null) {

            buf.append("<tr>");
            buf.append("</tr>");

            // title2
            buf.append("<td colspan=\"2\"><font size=\"-1\"><b><font color=\"white\">");
            buf.append(title2);
            buf.append("</font></b><font></td>");

            color = textColor == null ? (GuiUtil.useNightMode() ? "<font color=\"black\">" : "") : textColor;

            // row/column1
            buf.append("<tr>");
            buf.append(CELL_KEY_START).append(color).
                append(text2).append("</b><font></td>");

            // row/column2
            buf.append("<td><font size=\"-2\">");
            buf.append("<font></td>");
            buf.append("</tr>");

        }

        buf.append("</table>");
        buf.append("<font></html>");

        return buf.toString();
    }

    /**
     * Returns a tooltip text for the given title and text
     */
    public static String getToolTipText(URL imgResource, String title, String text) {
        StringBuffer buf = new StringBuffer();

        // The title is white only in night mode; in day mode it takes the default tooltip colour.
        String titleColor = GuiUtil.useNightMode() ? "<font color=\"white\">" : "";

        UIManager.put("ToolTip.background", GuiUtil.useNightMode() ? Color.GRAY : Color.LIGHT_GRAY);
        buf.append("<html>");
        buf.append("<table cellpadding=\"1\">");

        // title
        if (!StringUtil.isEmpty(title)) {
            buf.append("<td colspan=\"2\"><font size=\"-1\"><b>").append(titleColor);
            buf.append(title);
            buf.append("</font></b><font></td>");
        }

        // row/column1
        buf.append("<tr>");
        buf.append(CELL_KEY_START_LEFT).
            append(text).append("</b><font></td>");

        // row/column2
        buf.append("<td><font size=\"-2\">");
        buf.append("<font></td>");
        buf.append("</tr>");

        // 2. row
        buf.append("<tr>");
        // The image row uses the URL's string form as src, so a null imgResource yields
        // src="null".
        buf.append(CELL_KEY_START_LEFT).
            append("<img src=\"").append(imgResource).append("\"> ").
            append("</b><font></td>");

        // row/column2
        buf.append("<td><font size=\"-2\">");
        buf.append("<font></td>");
        buf.append("</tr>");

        buf.append("</table>");
        buf.append("<font></html>");

        return buf.toString();
    }

    /**
     * Returns a tooltip text for the given title and text
     */
    public static String getToolTipText(String title, String text) {
        StringBuffer buf = new StringBuffer();

        // Fixed background and title row colours that ignore night mode, unlike the other tooltip
        // builders.
        UIManager.put("ToolTip.background", new Color(225, 240, 255));
        buf.append("<html>");
        buf.append("<table cellpadding=\"1\">");

        // title
        buf.append("<tr bgcolor=\"#6699FF\">");
        buf.append("<td colspan=\"2\"><font size=\"-1\"><b><font color=\"white\">");
        buf.append(title);
        buf.append("</font></b><font></td>");

        // row/column1
        buf.append("<tr>");
        buf.append(CELL_KEY_START_LEFT).
            append(text).append("</b><font></td>");

        // row/column2
        buf.append("<td><font size=\"-2\">");
        buf.append("<font></td>");
        buf.append("</tr>");

        buf.append("</table>");
        buf.append("<font></html>");

        return buf.toString();
    }

    /**
     * Opens a new error message dialog
     */
    public static void showErrorDialog(Throwable e) {
        // A null message makes showErrorDialog build its default text from e.
        showErrorDialog(e, null);
    }

    /**
     * Opens a new error message dialog
     */
    public static void showErrorDialog(Throwable e, String message) {
        // Calls that arrive while a dialog is pending are discarded, not queued, so only the first
        // error of a burst is shown.
        if (ErrorDialogShown) {
            return;
        }

        ErrorDialogShown = true;

        // With no message, builds the text from e.getMessage() (printed as "null" when the
        // exception has none) plus a request to send the log file, so e must then be non-null. A
        // given message is shown unchanged and e is ignored.
        final String msg = message == null ? (new StringBuilder("ERROR: ").append(e.getMessage())
            .append("\nPlease close FireCapture and send log.txt to:  support@mail.example"
                    + "\n\nThanks for helping, \nAlex").toString()) : message;

        // Called off the EDT, this blocks until the user closes the dialog. Called on the EDT, the
        // dialog is queued and the method returns at once.
        runOnEDT(new Runnable() {
            public void run() {

                JOptionPane.showMessageDialog(GuiUtil.getRoot(),
                                              msg,
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                ErrorDialogShown = false;
            }
        });
    }

    /**
     * Shows a warning message
     */
    public static void showWarning(String s) {
        // getRoot may return null before the main window exists; JOptionPane then uses a default
        // frame as parent.
        showDialog(GuiUtil.getRoot(), s, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Shows an informational message
     */
    public static void showInformation(String s) {
        showDialog(GuiUtil.getRoot(), s, "Info", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows an informational message
     */
    public static void showInformation(Component c, String s) {
        showDialog(c, s, "Info", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens a message dialog
     */
    public static void showDialog(final Component c, final String msg, final String title, final int type) {
        // Goes through runOnEDT, so the same blocking rule holds: called off the EDT, the caller
        // waits until the dialog is closed.
        try {
            runOnEDT(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(c, msg, title, type);
                }
            });
        } catch (Exception e) {
            Log.logError("showDialog", e);
        }
    }

    public static String[] getLookAndFeels() {
        // Short names accepted by setLookAndFeel, each completed to Substance<name>LookAndFeel.
        return new String[]{"Autumn", "Business", "BusinessBlackSteel",
            "BusinessBlueSteel", "ChallengerDeep", "Creme",
            "CremeCoffee", "Dust", "DustCoffee", "EmeraldDusk", "Gemini",
            "GraphiteAqua", "LegacyDefault", "Magellan",
            "MistAqua", "MistSilver", "Moderate",
            "Nebula", "NebulaBrick",
            "OfficeBlue2007", "OfficeSilver2007",
            "Raven", "RavenGraphite", "RavenGraphiteGlass", "Sahara",
            "Twilight"};
    }

    /**
     * Starts wait cursor for the given component
     */
    public static void startWaitCursor(final FireCapture c) {
        // invokeAndWait throws when called on the EDT, so the cursor is set directly there.
        // Elsewhere it waits, so the cursor is already set when the method returns. Failures and
        // interruptions are only logged.
        if (EventQueue.isDispatchThread()) {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else {

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    }
                });
            } catch (Exception e) {
                Log.logError("stopWaitCursor", e);
            }

        }
    }

    /**
     * Starts wait cursor for the given component
     */
    public static void startWaitCursor(final Component c) {
        // Same rule as the FireCapture overload. Java picks an overload by static type, so a
        // FireCapture held in a Component variable lands here.
        if (EventQueue.isDispatchThread()) {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else {

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    }
                });
            } catch (Exception e) {
                Log.logError("stopWaitCursor", e);
            }

        }
    }

    /**
     * Stops wait cursor for the given component
     */
    public static void stopWaitCursor(final FireCapture c) {
        // Resets both the frame and its live view, so a cursor set on either one is cleared.
        if (EventQueue.isDispatchThread()) {
            c.setCursor(Cursor.getDefaultCursor());
            c.getLiveView().setCursor(Cursor.getDefaultCursor());
        } else {

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        c.setCursor(Cursor.getDefaultCursor());
                        c.getLiveView().setCursor(Cursor.getDefaultCursor());
                    }
                });
            } catch (Exception e) {
                Log.logError("stopWaitCursor", e);
            }

        }
    }

    /**
     * Stops wait cursor for the given component
     */
    public static void stopWaitCursor(final Component c) {
        // Resets only c itself, not any of its children.
        if (EventQueue.isDispatchThread()) {
            c.setCursor(Cursor.getDefaultCursor());
        } else {

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        c.setCursor(Cursor.getDefaultCursor());
                    }
                });
            } catch (Exception e) {
                Log.logError("stopWaitCursor", e);
            }

        }
    }

    /**
     * Runs a runnable on EDT
     */
    public static void runOnEDT(Runnable r) {
        // On the EDT, r is queued with invokeLater and runs after this method returns. Off the EDT
        // the caller blocks until r finishes, and an exception thrown by r arrives wrapped in
        // InvocationTargetException and is logged, not rethrown.
        if (EventQueue.isDispatchThread()) {
            SwingUtilities.invokeLater(r);
        } else {

            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
                Log.logError("runOnEDT", e);
            }

        }

    }

    /**
     * Opens a file in default windows program
     */
    public static void execOpenFile(String filename) {
        // A null or nonexistent path returns without any message.
        if (filename == null || !new File(filename).exists()) {
            return;
        }

        try {
            // Opens the file with its associated program through the Windows rundll32 shell call,
            // a command that exists only on Windows. The path is quoted so spaces survive, and the
            // working directory is the file's parent folder.
            Process p = Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL \""
                                                      + filename + "\"", null, new File(filename).getAbsoluteFile().getParentFile());

            // Blocks the calling thread until the rundll32 process exits.
            p.waitFor();
        } catch (Exception error) {
            Log.logError("Could not open file: " + filename, error);
        }
    }

    /**
     * Shuts down the computer
     */
    public static void shutDownComputer() {
        // Sleeps on the calling thread for the delay, starts the Windows shutdown command with
        // zero timeout, then exits the JVM at once without waiting for the command. Any failure is
        // logged and the JVM keeps running.
        try {
            int delay = 3;
            Log.logInfo("Shutting down system in " + delay + "s...");
            Thread.sleep(delay * 1000);
            Runtime.getRuntime().exec("shutdown -s -t 0");
            System.exit(0);
        } catch (Exception e) {
            Log.logError("shutDownComputer ->" + e);
        }
    }

    /**
     * A progress bar that paints its string.
     */
    public static JProgressBar createProgressBar() {
        JProgressBar bar = new JProgressBar();
        bar.setStringPainted(true);
        return bar;
    }

    /**
     * Gives the bar the background of the component holding it.
     */
    public static void updateBackground(JProgressBar bar, Component owner) {
        // Copies the owner's background at the time of the call, so it must be called again after
        // the owner's background changes.
        bar.setBackground(owner.getBackground());
        bar.repaint();
    }

    /**
     * A label showing the html text; a click on it opens the url in the browser.
     */
    public static JLabel createHtmlLabel(String html, final String url) {
        // The html is wrapped unless it already starts with "<html>", a case-sensitive check. A
        // null html throws before the label is created.
        JLabel label = new JLabel(html.startsWith("<html>") ? html : "<html>" + html + "</html>");
        label.setVerticalAlignment(SwingConstants.TOP);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Any click count opens the URL. A malformed URI, or a platform without browse
                    // support, ends in the logged exception.
                    Desktop.getDesktop().browse(new URI(url));
                } catch (Exception ex) {
                    Log.logError("Could not open " + url, ex);
                }
            }
        });
        return label;
    }

    /**
     * One decimal: 12.345 gives "12.3".
     */
    public static String getDisplayString(double value) {
        return getDisplayString(value, 1d, 0.1d);
    }

    /**
     * The value rounded to steps of divisor / multiplier: (12.345, 1, 0.1) gives "12.3", (3.14159,
     * 1000, 10) gives "3.14".
     */
    public static String getDisplayString(double value, double multiplier, double divisor) {
        // Example (12.345, 1, 0.1): factor 10, round(123.45) is 123, and 123 / 10 gives "12.3". A
        // zero divisor makes the factor infinite and the result 0.0 or -0.0. String.valueOf
        // switches to exponent notation from 10^7 upward.
        double factor = multiplier / divisor;
        return String.valueOf(Math.round(value * factor) / factor);
    }

    /**
     * Time since startMillis as h:mm:ss.
     */
    public static String getElapsedSecondsFormatted(long startMillis) {
        // Integer division drops partial seconds, so 1999 ms gives "0:00:01".
        return getSecondsFormatted((System.currentTimeMillis() - startMillis) / 1000);
    }

    /**
     * 3725 gives "1:02:05".
     */
    public static String getSecondsFormatted(long seconds) {
        // Hours are not wrapped at 24, so 90000 seconds gives "25:00:00".
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Hue runs from 0 (red) when free is 0 up to one third (green) once free reaches max, and
     * brightness falls as hue rises. Example: free 50, max 100 gives hue about 0.167 at brightness
     * about 0.833.
     */
    public static Color createColor(float free, float max) {
        float f = Math.min((free / max) * 0.33333f, 0.33333f);
        return Color.getHSBColor(f, 1.0f, (1.0f - f));
    }

    public static FormLayout createGrowingFormLayout() {
        // One column and one row, both growing to fill the container. addPopupInfo places its
        // label in cell (1, 1).
        return new FormLayout(new ColumnSpec[]{ColumnSpec.decode("fill:default:grow(1.0)")},
                              new RowSpec[]{RowSpec.decode("fill:default:grow(1.0)")});
    }

    /**
     * Creates a forms layout with specific number of columns and rows
     */
    public static FormLayout createFormLayout(int columns, int rows) {
        // For n other than 1, allocates 2n specs that alternate content and related gap, ending in
        // a gap. Content cells sit at odd 1-based positions: 3 columns gives six specs, with
        // components in columns 1, 3 and 5. n equal to 1 gives a single spec with no gap, 0 gives
        // an empty array, and a negative n throws NegativeArraySizeException.
        ColumnSpec[] colSpecs = null;

        if (columns != 1) {
            colSpecs = new ColumnSpec[columns * 2];
            for (int i = 0; i < colSpecs.length; i += 2) {
                colSpecs[i] = FormFactory.DEFAULT_COLSPEC;
                colSpecs[i + 1] = FormFactory.RELATED_GAP_COLSPEC;
            }
        } else {
            colSpecs = new ColumnSpec[]{FormFactory.DEFAULT_COLSPEC};
        }

        RowSpec[] rowSpecs = null;

        if (rows != 1) {
            rowSpecs = new RowSpec[rows * 2];
            for (int i = 0; i < rowSpecs.length; i += 2) {
                rowSpecs[i] = FormFactory.DEFAULT_ROWSPEC;
                rowSpecs[i + 1] = FormFactory.RELATED_GAP_ROWSPEC;
            }
        } else {
            rowSpecs = new RowSpec[]{FormFactory.DEFAULT_ROWSPEC};
        }

        return new FormLayout(colSpecs, rowSpecs);
    }

    /**
     * Returns all components recursively
     */
    public static List<Component> getAllComponents(final Container c) {
        // Depth-first preorder: each child comes before its descendants. Every Swing JComponent is
        // a Container, so the walk descends into all of them.
        Component[] comps = c.getComponents();
        List<Component> compList = new ArrayList<Component>();
        for (Component comp : comps) {
            compList.add(comp);
            if (comp instanceof Container) {
                compList.addAll(getAllComponents((Container) comp));
            }
        }
        return compList;
    }

    public static Color colorFromString(String color) {
        try {
            // Color.decode accepts decimal, "#" and "0x" forms. A null or unparsable string falls
            // back to a fixed colour.
            return Color.decode(color);
        } catch (Exception ex) {
            return new Color(170, 0, 0);
        }
    }

    public static boolean confirmDialog(Component c, String message) {
        // JOptionPane.YES_OPTION and OK_OPTION have the same value, so only OK returns true.
        // Cancel or closing the dialog returns false.
        if (JOptionPane.showConfirmDialog(c,
                                          message,
                                          UIManager.getString("OptionPane.titleText"),
                                          JOptionPane.OK_CANCEL_OPTION)
                == JOptionPane.YES_OPTION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the stored bounds for the given key, moved to the origin
     * if their location lies on no screen
     */
    public static Rectangle getValidBounds(String key) {
        // A null value means no bounds are stored under the key, and the method returns null.
        Rectangle bounds = SystemSettings.getCurrent().getBounds(key);
        if (bounds == null) {
            return null;
        }

        // Is screen even present?
        GraphicsEnvironment localGE = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Checks every configuration of every screen and keeps the stored bounds when their
        // top-left point lies inside any of them. Only that corner is tested, so a window partly
        // off-screen is kept as is.
        for (GraphicsDevice gd : localGE.getScreenDevices()) {
            for (GraphicsConfiguration graphicsConfiguration : gd.getConfigurations()) {
                Rectangle bounds1 = graphicsConfiguration.getBounds();
                Point location = bounds.getLocation();
                if (bounds1.contains(location)) {
                    // location is on a screen -> return the old bounds
                    return bounds;
                }
            }
        }

        // Moves to the origin and keeps width and height. Example: x = 2500 with a single
        // 1920-pixel-wide screen becomes x = 0, y = 0.
        bounds.x = 0;
        bounds.y = 0;
        return bounds;
    }

    public static Component getRoot() {
        if (FireCapture.INSTANCE == null) {
            return null;
        }
        // Returns null until the main window exists. In single-window mode the live view is the
        // parent, so dialogs open over it.
        return SystemSettings.getCurrent().useSingleWindow ? FireCapture.INSTANCE.getLiveView() : FireCapture.INSTANCE;
    }

    public static boolean unclickIfSelected(JCheckBox box) {
        if (box != null && box.isSelected()) {
            // doClick deselects the box through a simulated click, so its action listeners run as
            // they would for a user click. Returns true only when the box was selected.
            box.doClick();
            return true;
        }

        return false;
    }

    public static void addPopupInfo(JPopupMenu menu, String msg) {
        JPanel p = new JPanel();
        p.setLayout(GuiUtil.createGrowingFormLayout());
        // The 15-pixel top inset separates the note from the menu items above. The panel is
        // appended as the last menu entry.
        p.setBorder(BorderFactory.createEmptyBorder(15, 5, 5, 0));

        JLabel info = new JLabel(msg);
        info.setHorizontalAlignment(SwingConstants.LEFT);
        info.setIcon(Images.INFO_SMALL);
        // Derives italic from the label's current font, keeping its family and size.
        info.setFont(info.getFont().deriveFont(Font.ITALIC));
        p.add(info, new CellConstraints(1, 1, CellConstraints.LEFT, CellConstraints.CENTER));
        menu.add(p);
    }

    public static void setMacDockIcon(Image image) {
        // Throwable is caught so that linkage errors from the Apple class, as well as ordinary
        // exceptions, are only logged.
        try {

            if (SystemInfo.IS_OS_MAC) {
                Application.getApplication().setDockIconImage(image);
            }

        } catch (Throwable t) {
            Log.logError("Could not set dock icon", t);
        }
    }

    /**
     * Adds into the caller's collection, so its type decides duplicate handling and iteration
     * order.
     */
    public static void collectComponentsDeep(Container c, Collection<Component> coll) {
        for (Component component : c.getComponents()) {
            coll.add(component);

            if (component instanceof Container) {
                collectComponentsDeep((Container) component, coll);
            }
        }
    }

    public static JButton findButton(Container container, String text) {
        // A HashSet has no defined order, so when several buttons share the same text, which one
        // is returned is unspecified. Returns null when no button matches.
        Collection<Component> coll = new HashSet<Component>();

        collectComponentsDeep(container, coll);

        for (Component c : coll) {
            if (c instanceof JButton && StringUtil.equals(((JButton) c).getText(), text)) {
                return (JButton) c;
            }
        }

        return null;
    }

    public static SpinnerNumberModel createSpinnerModel(double v, double min, double max, double step) {
        double value = v;
        // When min > max the range collapses to min for value, minimum and maximum. Otherwise
        // value is clamped, for example (15, 0, 10, 1) becomes 10, because SpinnerNumberModel
        // throws IllegalArgumentException for a value outside its range.
        if (min > max) {
            return new SpinnerNumberModel(min, min, min, step);
        }
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return new SpinnerNumberModel(value, min, max, step);
    }

    public static SpinnerNumberModel createSpinnerModel(int v, int min, int max, int step) {
        int value = v;
        // Same rule as the double version; (-3, 0, 10, 1) becomes 0. Values are boxed as Integer,
        // so the model returns Integer values.
        if (min > max) {
            return new SpinnerNumberModel(min, min, min, step);
        }
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return new SpinnerNumberModel(value, min, max, step);

    }

    public static void runScript(String script, boolean fillExtension) {
        if (StringUtil.isEmpty(script)) {
            return;
        }

        // With fillExtension, appends ".bat" on Windows and ".sh" elsewhere. A missing file
        // returns without any message.
        String file = script + (fillExtension ? (SystemInfo.IS_OS_WINDOWS ? ".bat" : ".sh") : "");
        if (!new File(file).exists()) {
            return;
        }

        try {

            if (SystemInfo.IS_OS_WINDOWS) {
                // start treats its first quoted argument as a window title, so the empty title
                // keeps a quoted path from being taken as one. The process is neither awaited nor
                // read.
                Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start", "\"\"", file});
            } else {
                Runtime.getRuntime().exec(new String[]{"sh", file});
            }

        } catch (Throwable t) {
            Log.logError(file + " could not be executed", t);
        }
    }
}
