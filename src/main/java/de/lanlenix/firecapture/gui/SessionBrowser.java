/*
 * Shows recorded capture sessions in a sortable table that can be filtered by profile, camera and
 * a start/end date range. SessionInfo keeps the session list. Each filter control calls
 * filterChanged, which copies the matching sessions into the shared table model and installs a
 * fresh row sorter. Selecting a row enables the image and details actions, and getSelectedInfo
 * maps the selected view row back to the model. Importing reads .txt log files, adds sessions
 * whose start date is new, rewrites the session file and reapplies the filter. Closing the window
 * stores its bounds and, when exitOnClose is set, saves settings and ends the JVM.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.toedter.calendar.JDateChooser;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.capture.SessionInfo;
import de.lanlenix.firecapture.gui.sessionbrowser.AbstractSessionTableModel;
import de.lanlenix.firecapture.gui.sessionbrowser.CaptureDetailsCellRenderer;
import de.lanlenix.firecapture.gui.sessionbrowser.ImageTableCellRenderer;
import de.lanlenix.firecapture.gui.sessionbrowser.SessionInfoDialog;
import de.lanlenix.firecapture.gui.sessionbrowser.SessionTableModel;
import de.lanlenix.firecapture.gui.sessionbrowser.SessionWorkingTableModel;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.DateTimeUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

public class SessionBrowser extends JFrame {

    /**
     * Settings key used both to restore the window bounds in the constructor and to store them
     * again when the window closes.
     */
    private static String KEY_BOUNDS_SETTINGS = "boundsSessionBrowser";

    /**
     * Default window size used when no valid bounds were saved; the window is then placed at (10,
     * 10).
     */
    private static final Dimension PREF_SIZE = new Dimension(1024, 768);

    private JTable tableFull;
    private JDateChooser start;
    private JDateChooser end;
    /**
     * Single model that backs tableFull; filterChanged replaces its session list and
     * getSelectedInfo reads rows back from it.
     */
    private AbstractSessionTableModel model;
    private JPanel filterPanel;
    private JPanel sessionPanel;
    private JComboBox profileCombo;
    private JComboBox camCombo;
    /**
     * When true, closing the window saves the settings and calls dispose, which exits the process;
     * when false, the bounds are still recorded but nothing is saved.
     */
    private boolean exitOnClose = true;

    private JButton btnCreate;
    private JButton btnShowDetais;
    /**
     * Path last picked in the web image chooser, reused as that chooser's start location; while
     * null, getDir falls back to the capture root directory.
     */
    private String dir;
    private JTable tableShort;


    public SessionBrowser(boolean pExitOnClose) {
        exitOnClose = pExitOnClose;
        model = new SessionTableModel();
        // Fills the session list that filterChanged, importSession and writeSessions all read and
        // change.
        SessionInfo.loadSession();

        Calendar calendar = new GregorianCalendar();

        setIconImage(Images.FIRECAPTURE.getImage());
        this.setTitle("FireCapture SessionBrowser");
        // A null result means no usable bounds are stored, so the default rectangle below is used.
        Rectangle boundsSettings = GuiUtil.getValidBounds(KEY_BOUNDS_SETTINGS);
        if (boundsSettings == null) {
            boundsSettings = new Rectangle(10, 10, PREF_SIZE.width, PREF_SIZE.height);
        }
        this.setBounds(boundsSettings);

        FormLayout layout = GuiUtil.createFormLayout(3, 2);
        // Row 3 holds the session table and takes all extra height, while row 2 is a fixed 10dlu
        // gap under the filter and option panels.
        layout.setRowSpec(3, RowSpec.decode("fill:default:grow(1)")); //$NON-NLS-1$ //$NON-NLS-2$
        layout.setRowSpec(2, RowSpec.decode("10dlu")); //$NON-NLS-1$
        layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(1)")); //$NON-NLS-1$
        layout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1)")); //$NON-NLS-1$
        getContentPane().setLayout(layout);

        filterPanel = new JPanel();
        FormLayout filterLayout = GuiUtil.createFormLayout(6, 2);
        filterLayout.setColumnSpec(3, ColumnSpec.decode("100dlu")); //$NON-NLS-1$
        filterLayout.setColumnSpec(7, ColumnSpec.decode("fill:default:grow(0.5)")); //$NON-NLS-1$
        filterLayout.setColumnSpec(11, ColumnSpec.decode("fill:default:grow(0.5)")); //$NON-NLS-1$
        filterLayout.setColumnSpec(4, ColumnSpec.decode("20dlu")); //$NON-NLS-1$
        filterLayout.setColumnSpec(8, ColumnSpec.decode("20dlu")); //$NON-NLS-1$
        filterPanel.setLayout(filterLayout);
        filterPanel.setBorder(createBorder("SessionBrowser.filter")); //$NON-NLS-1$
        getContentPane().add(filterPanel, "1, 1"); //$NON-NLS-1$


        JLabel lblStart = new JLabel(Resource.getString("SessionBrowser.start")); //$NON-NLS-1$
        filterPanel.add(lblStart, "5, 1"); //$NON-NLS-1$

        // The date range starts as the whole current year, 1 January through 31 December.
        start = new JDateChooser(new GregorianCalendar(calendar.get(Calendar.YEAR),
                                 Calendar.JANUARY, 1).getTime());
        // The listener is registered for every property, not only the date, so any change on the
        // chooser reruns the filter; filterChanged returns early if the combos do not exist yet.
        start.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                filterChanged();
            }
        });
        filterPanel.add(start, "7, 1"); //$NON-NLS-1$

        JLabel lblEnd = new JLabel(Resource.getString("SessionBrowser.end")); //$NON-NLS-1$
        filterPanel.add(lblEnd, "9, 1"); //$NON-NLS-1$

        end = new JDateChooser(new GregorianCalendar(
                calendar.get(Calendar.YEAR),
                Calendar.DECEMBER, 31).getTime());
        end.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                filterChanged();
            }
        });
        filterPanel.add(end, "11, 1"); //$NON-NLS-1$

        // Day offsets for the quick-range buttons, labelled "0d", "-1d" and so on up to "-30d".
        int days[] = new int[] {0, -1, -2, -3, -7, -30};
        JPanel daysPanel = new JPanel();
        daysPanel.setLayout(GuiUtil.createFormLayout(days.length, 1));
        int column = 1;
        for (final int offset : days) {
            JButton dayButton = new JButton(offset + "d"); //$NON-NLS-1$
            dayButton.setMinimumSize(new Dimension(25, 20));
            dayButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // Start is midnight of today plus the offset, and end is the current moment.
                    // For example, clicking -3d at 14:00 on the 10th shows the 7th 00:00 through
                    // the end of the 10th. The 0d button covers today only.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.add(Calendar.DATE, offset);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    start.setDate(calendar.getTime());
                    end.setDate(new Date());
                    filterChanged();
                }
            });
            // Buttons go into columns 1, 3, 5, 7, 9 and 11 because column grows by 2, so the even
            // columns between them stay empty.
            daysPanel.add(dayButton, new CellConstraints(column, 1));
            column += 2;
        }
        // The quick-range panel starts at column 5 of row 3 and spans 7 columns, which places it
        // under the start and end date choosers.
        filterPanel.add(daysPanel, "5,3,7,1"); //$NON-NLS-1$

        filterPanel.setBorder(createBorder("SessionBrowser.filter")); //$NON-NLS-1$
        getContentPane().add(filterPanel, "1, 1"); //$NON-NLS-1$

        JLabel lblProfile = new JLabel(Resource.getString("SessionBrowser.profile")); //$NON-NLS-1$
        filterPanel.add(lblProfile, "1, 1");

        profileCombo = new JComboBox<>(model.getComboItems("profile")); //$NON-NLS-1$
        profileCombo.setMaximumRowCount(20);
        // An ItemListener gets a deselect and a select event for one change of choice, so
        // filterChanged runs twice per new selection, both times with the same final result.
        profileCombo.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                filterChanged();

            }
        });
        filterPanel.add(profileCombo, "3, 1"); //$NON-NLS-1$

        JLabel lblCamera = new JLabel(Resource.getString("SessionBrowser.camera")); //$NON-NLS-1$
        filterPanel.add(lblCamera, "1, 3"); //$NON-NLS-1$

        camCombo = new JComboBox<>(model.getComboItems("cam")); //$NON-NLS-1$
        camCombo.setMaximumRowCount(20);
        camCombo.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                filterChanged();
            }
        });
        filterPanel.add(camCombo, "3, 3"); //$NON-NLS-1$

        sessionPanel = new JPanel();
        sessionPanel.setBorder(createBorder("SessionBrowser.sessions")); //$NON-NLS-1$

        getTableFull();
        JScrollPane scrollPane = new JScrollPane(tableFull);

        sessionPanel.setLayout(GuiUtil.createGrowingFormLayout());
        sessionPanel.add(scrollPane, "1,1");
        // The session panel starts at column 1 of row 3 and spans 5 columns, so it runs the full
        // width under the filter and option panels.
        getContentPane().add(sessionPanel, "1, 3, 5, 1"); //$NON-NLS-1$

        JPanel buttonPanel = new JPanel();
        FormLayout buttonLayout = GuiUtil.createFormLayout(2, 2);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.setBorder(createBorder("OptionsPanel.options"));
        getContentPane().add(buttonPanel, "3,1");

        btnCreate = new JButton(Resource.getString("SessionBrowser.createWebImage"));
        // Disabled until a table row is selected; updateButtons turns it on and off.
        btnCreate.setEnabled(false);

        btnCreate.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(getDir());
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                chooser.addChoosableFileFilter(new FileFilter() {

                    @Override
                    public boolean accept(File f) {
                        if (f.isDirectory()) {
                            return true;
                        }
                        // Besides .jpg, a second suffix taken from the resource bundle is
                        // accepted.
                        if (f.getName().endsWith(".jpg") || f.getName().endsWith(Resource.getString("SessionBrowser.15"))) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public String getDescription() {
                        return Resource.getString("SessionBrowser.jpgFiles");
                    }
                });

                // Without a selected session nothing happens, and the chooser is never shown.
                CaptureInfo info = getSelectedInfo();
                if (info == null) {
                    return;
                }

                if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                if (chooser.getSelectedFile() == null) {
                    return;
                }
                // Remembers the absolute path of the chosen entry, which can be a file or a
                // directory, so the next chooser opens there.
                dir = chooser.getSelectedFile().getAbsolutePath();
                // Hands the chosen path, the selected session and the full session list, not only
                // the filtered rows, to ImageMagic.
                new ImageMagic(chooser.getSelectedFile().getPath(), info, SessionInfo.getSessions());
            }
        });
        buttonPanel.add(btnCreate, "1, 1");

        btnShowDetais = new JButton(Resource.getString("SessionBrowser.showDetails"));
        btnShowDetais.setEnabled(false);

        btnShowDetais.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                CaptureInfo info = getSelectedInfo();
                if (info != null) {
                    SessionInfoDialog dialog = new SessionInfoDialog(info);
                    dialog.setVisible(true);
                }
            }
        });
        buttonPanel.add(btnShowDetais, "3, 1");

        JButton btnImport = new JButton(Resource.getString("SessionBrowser.importLog"));
        btnImport.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // The log chooser always opens in the capture root directory and does not use the
                // remembered dir.
                JFileChooser chooser = new JFileChooser(SystemSettings.getCurrent().getCaptureRootDir());
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                chooser.setFileFilter(new FileFilter() {

                    @Override
                    public boolean accept(File f) {
                        if (f.isDirectory()) {
                            return true;
                        }
                        // The suffix is checked without regard to case, so LOG.TXT is accepted as
                        // well as log.txt.
                        if (f.getName().toLowerCase().endsWith(".txt")) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public String getDescription() {
                        return Resource.getString("SessionBrowser.logFiles");
                    }
                });

                chooser.setCurrentDirectory(new File(SystemSettings.getCurrent().getCaptureRootDir()));
                int state = chooser.showOpenDialog(SessionBrowser.this);
                // Cancelling, or closing the dialog with no selection, leaves the sessions and the
                // session file untouched.
                if (state == JFileChooser.CANCEL_OPTION || chooser.getSelectedFile() == null) {
                    return;
                }
                importSessions(chooser.getSelectedFile());
            }
        });
        buttonPanel.add(btnImport, "1,3");

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // The bounds are recorded on every close; they are written to disk only by the
                // save call below.
                SystemSettings.getCurrent().setBounds(KEY_BOUNDS_SETTINGS, getBounds());
                if (exitOnClose) {
                    SystemSettings.getCurrent().save();
                    dispose();
                }
            }
        });

    }

    private JTable getTableFull() {
        // Built once on the first call; later calls return the same table with its listeners.
        if (tableFull == null) {

            tableFull = new JTable(model);
            // Auto-resize is off, so the preferred widths below are kept and a horizontal
            // scrollbar appears when the columns are wider than the view.
            tableFull.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            tableFull.setAutoCreateRowSorter(true);

            // SessionTableModel.COLUMNS and SessionTableModel.WIDTHS are read with the same index,
            // so WIDTHS needs at least as many entries as COLUMNS.
            for (int i = 0; i < SessionTableModel.COLUMNS.length; i++) {
                TableColumn col = tableFull.getColumnModel().getColumn(i);
                // Each column gets its own centered renderer, and it draws both the header and the
                // cells.
                DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
                renderer.setHorizontalAlignment(SwingConstants.CENTER);
                col.setHeaderRenderer(renderer);
                col.setCellRenderer(renderer);
                col.setPreferredWidth(SessionTableModel.WIDTHS[i]);
            }

            tableFull.addMouseListener(new MouseListener() {

                @Override
                public void mouseReleased(MouseEvent e) {
                    // The action buttons are refreshed on each mouse release, after the click has
                    // changed the selection.
                    updateButtons();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // Only the press of a double click continues; the first click has already
                    // selected the row, so getSelectedInfo finds it.
                    if (e.getClickCount() != 2) {
                        return;
                    }
                    CaptureInfo info = getSelectedInfo();
                    if (info != null) {
                        SessionInfoDialog dialog = new SessionInfoDialog(info);
                        dialog.setVisible(true);
                    }

                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // nothing to do
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    // nothing to do
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // nothing to do
                }
            });
        }
        return tableFull;
    }

    /**
     * Sets up a second table on the same model, with a details renderer in column 0 and an image
     * renderer in column 1.
     */
    private JTable getTableShort() {
        if (tableShort == null) {
            tableShort = new JTable(model);
            tableShort.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            tableShort.setAutoCreateRowSorter(true);
            tableShort.getColumnModel().getColumn(0).setCellRenderer(new CaptureDetailsCellRenderer());
            tableShort.getColumnModel().getColumn(0).setPreferredWidth(SessionWorkingTableModel.WIDTHS[0]);
            tableShort.getColumnModel().getColumn(1).setCellRenderer(new ImageTableCellRenderer());
            tableShort.addMouseListener(new MouseListener() {

                @Override
                public void mouseReleased(MouseEvent e) {
                    updateButtons();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.getClickCount() != 2) {
                        return;
                    }
                    CaptureInfo info = getSelectedInfo();
                    if (info != null) {
                        SessionInfoDialog dialog = new SessionInfoDialog(info);
                        dialog.setVisible(true);
                    }

                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // nothing to do
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    // nothing to do
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // nothing to do
                }
            });
        }
        return tableShort;
    }

    /**
     * Builds the raised, etched, black-titled border used by each panel; the title text is looked
     * up in the resource bundle by key.
     */
    private TitledBorder createBorder(String title) {
        return new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null,
               null), Resource.getString(title), TitledBorder.LEADING,
               TitledBorder.TOP, GuiUtil.FONT_TITLE, new Color(0, 0, 0));
    }

    /**
     * Takes either one log file or a directory. For a directory only its direct children are
     * imported: regular files whose name ends in .txt in any case, with no descent into
     * subdirectories. A null listing counts as an empty directory. After the import the session
     * file is rewritten and the table is refiltered, so new sessions appear if they match the
     * current filter.
     */
    protected void importSessions(File selectedFile) {
        // Read session.dat again, so captures that ended while the browser was open are kept.
        SessionInfo.loadSession();
        if (selectedFile.isDirectory()) {
            File[] files = selectedFile.listFiles();
            for (File f : files != null ? files : new File[0]) {
                if (f.isFile() && f.toString().toLowerCase().endsWith(".txt")) {
                    importSession(f);
                }
            }
        } else {
            importSession(selectedFile);
        }
        writeSessions();
        filterChanged();
    }

    /**
     * If the file cannot be opened, the error is logged and nothing is written, so the imported
     * sessions stay in memory only.
     */
    private void writeSessions() {
        File f = SessionInfo.getSessionFile();
        FileOutputStream out = null;
        try {
            // The file is written anew, the header first, since the list holds every session of
            // the file and the imported ones.
            out = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            Log.logError("Unable writing session info", e);
            return;
        }

        PrintStream printer = new PrintStream(out);
        printer.println("### FireCapture session info ###");
        // Sorts the shared session list in place by CaptureInfo's natural order, so the in-memory
        // list and the file end up in the same order.
        Collections.sort(SessionInfo.getSessions());
        for (CaptureInfo c : SessionInfo.getSessions()) {
            printer.println(c.asSessionString());
        }
        printer.flush();
        // Closing the PrintStream also closes the FileOutputStream it wraps.
        printer.close();
    }

    /**
     * Adds one session read from a log file. A log with no start time is skipped. A log whose
     * start time matches a stored session is also skipped, so importing the same folder twice adds
     * nothing the second time. Any exception is logged and swallowed, so one bad file does not
     * stop a directory import.
     */
    protected void importSession(File f) {
        try {
            CaptureInfo c = CaptureInfo.createFromLogfile(f);
            if (c.timespan.start == null) {
                return;
            }
            if (SessionInfo.findSessionWithDate(c.timespan.start) == null) {
                SessionInfo.getSessions().add(c);
            }
        } catch (Exception e) {
            Log.logError("failed to import session", e);
        }
    }

    /**
     * Both buttons depend only on whether tableFull has a selected row; -1 means no selection.
     */
    protected void updateButtons() {
        btnCreate.setEnabled(tableFull.getSelectedRow() >= 0);
        btnShowDetais.setEnabled(tableFull.getSelectedRow() >= 0);
    }

    /**
     * Returns the selected session or null. The view index must be converted because the sorter
     * can reorder rows. For example, after sorting, view row 0 may be model row 4, which is entry
     * 4 of the model's filtered list.
     */
    protected CaptureInfo getSelectedInfo() {
        int viewRow = tableFull.getSelectedRow();
        if (viewRow < 0) {
            return null;
        }
        int row = tableFull.convertRowIndexToModel(viewRow);
        if (row >= 0) {
            return model.getSessions().get(row);
        }
        return null;
    }

    /**
     * Rebuilds the table from the full session list. A session passes when it matches the selected
     * profile and camera, where an empty selection matches all, and when its start time lies
     * between the start date and the end of the end day. For example, with the range 1 Jan to 31
     * Dec and profile "Jupiter", a Jupiter session starting on 5 Mar is kept. Sessions with no
     * start time are always dropped.
     */
    protected void filterChanged() {
        List<CaptureInfo> sessions = new ArrayList<>();
        // The date choosers can fire before the combos are built in the constructor; this check
        // skips those early calls.
        if (profileCombo == null) {
            return;
        }
        String profile = getItem(profileCombo);
        String cam = getItem(camCombo);
        Date startDate = start.getDate();
        // The end date is passed through endOfDay so that sessions later on the last chosen day
        // still pass the check.
        Date endDate = DateTimeUtil.endOfDay(end.getDate());
        for (CaptureInfo info : SessionInfo.getSessions()) {
            if ((!profile.isEmpty() && !info.profile.equals(profile))) {
                continue;
            }
            if (!cam.isEmpty() && !info.cam.equals(cam)) {
                continue;
            }
            Date dateStart = info.timespan.start;
            // A null start or end date from a chooser leaves that side of the range open.
            if (dateStart == null || (startDate != null && dateStart.compareTo(startDate) < 0)
                    || (endDate != null && dateStart.compareTo(endDate) > 0)) {
                continue;
            }
            sessions.add(info);
        }
        model.setSessions(sessions);
        // A new sorter has no sort keys, so any column sort the user chose is reset after each
        // filter change.
        tableFull.setRowSorter(new TableRowSorter<>(model));
        tableFull.repaint();
    }

    /**
     * The combo items are expected to be Strings, since the result is used as text by
     * filterChanged.
     */
    private String getItem(JComboBox combo) {
        return (String)combo.getSelectedItem();
    }

    /**
     * Disposing this frame ends the whole JVM, so calling dispose from anywhere exits the program.
     */
    @Override
    public void dispose() {
        super.dispose();
        System.exit(0);
    }

    /**
     * Start location for the web image chooser: the last chosen path, or the capture root
     * directory if none has been chosen yet.
     */
    private String getDir() {
        return dir == null ? SystemSettings.getCurrent().getCaptureRootDir() : dir;
    }

    /**
     * Runs the browser standalone with exitOnClose set, so closing the window saves settings and
     * ends the program.
     */
    public static void main(String[] args) {
        try {
            JFrame.setDefaultLookAndFeelDecorated(true);
            // The frame is built on the event dispatch thread. The surrounding catch only sees
            // errors from scheduling, not from the run method, which executes later.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        // A failure to apply the day look is printed, and the window is still
                        // created.
                        GuiUtil.useNightMode(false);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                    SessionBrowser inst = new SessionBrowser(true);
                    inst.setVisible(true);
                }
            });
        } catch (Throwable t) {
            Log.logError(SessionBrowser.class.getName() + ": init gui failed", t);
        }
    }
}
