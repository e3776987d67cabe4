/*
 * A Swing frame that lists recorded capture sessions and filters them by profile, camera and a
 * start-date range. The constructor loads the shared session list through SessionInfo and builds
 * the filter controls. Every one of those controls calls filterChanged, which rebuilds the table
 * model's visible list from SessionInfo.getSessions(). Selecting a row enables the details and
 * web-image buttons. Importing log files adds entries to the same shared list, rewrites the
 * session file and filters again. Closing the window stores its bounds; when exitOnClose is set it
 * also saves settings and disposes the frame, which ends the process.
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
import de.lanlenix.firecapture.gui.sessionbrowser.CaptureDetailsCellRenderer;
import de.lanlenix.firecapture.gui.sessionbrowser.ImageTableCellRenderer;
import de.lanlenix.firecapture.gui.sessionbrowser.SessionInfoDialog;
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
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class SessionBrowserNew extends JFrame {

	/**
	 * Settings key under which the window bounds are read on opening and stored on closing.
	 */
	private static String KEY_BOUNDS_SETTINGS = "boundsSessionBrowser";

	/**
	 * Fallback window size, used when no valid stored bounds exist.
	 */
	private static final Dimension PREF_SIZE = new Dimension(1024, 768);

	private JDateChooser start;
	private JDateChooser end;
	private SessionWorkingTableModel model;
	private JPanel filterPanel;
	private JPanel sessionPanel;
	private JComboBox profileCombo;
	private JComboBox camCombo;
	/**
	 * When true, closing saves the settings and calls dispose, which exits the JVM; when false,
	 * closing only records the bounds.
	 */
	private boolean exitOnClose = true;
	private JButton btnCreate; 
	private JButton btnShowDetais;
	/**
	 * Last path picked in the web-image dialog; it stays null until the first pick, and getDir
	 * falls back to the capture root until then.
	 */
	private String dir;
	
	public SessionBrowserNew(boolean pExitOnClose) {
		this.exitOnClose = pExitOnClose;
		model = new SessionWorkingTableModel();
		// Fills the shared session list that filterChanged, importSession and writeSessions all
		// work on.
		SessionInfo.loadSession();

		GregorianCalendar cal = new GregorianCalendar();
		setIconImage(Images.FIRECAPTURE.getImage());
		setTitle("FireCapture SessionBrowser"); //$NON-NLS-1$

		// Null means no usable stored bounds, so the frame opens at 10,10 with PREF_SIZE.
		Rectangle boundsSettings = GuiUtil.getValidBounds(KEY_BOUNDS_SETTINGS);
		if (boundsSettings == null) {
			boundsSettings = new Rectangle(10, 10, PREF_SIZE.width,	PREF_SIZE.height);
		}
		setBounds(boundsSettings);
		FormLayout guiLayout = GuiUtil.createFormLayout(3, 2);
		// Row 3 grows to hold the session table, row 2 is a fixed spacer and column 5 grows, so
		// the table panel at "1,3,5,1" takes up the spare space.
		guiLayout.setRowSpec(3, RowSpec.decode("fill:default:grow(1.0)"));
		guiLayout.setRowSpec(2,RowSpec.decode("10dlu"));
		guiLayout.setColumnSpec(5,ColumnSpec.decode("fill:default:grow(1.0)"));
		getContentPane().setLayout(guiLayout);

		filterPanel = new JPanel();
		FormLayout layout = GuiUtil.createFormLayout(6, 2);
		layout.setColumnSpec(4, ColumnSpec.decode("10dlu"));
		layout.setColumnSpec(8, ColumnSpec.decode("10dlu"));
		
		filterPanel.setLayout(layout);
		filterPanel.setBorder(createBorder("SessionBrowser.filter")); //$NON-NLS-1$
		getContentPane().add(filterPanel, "1,1"); //$NON-NLS-1$


		JLabel lblStart = new JLabel(Resource.getString("SessionBrowser.start")); //$NON-NLS-1$
		filterPanel.add(lblStart, "5, 1"); //$NON-NLS-1$
		
		// Month is zero-based, so the default range runs from January 1 (month 0) to December 31
		// (month 11) of the current year.
		start = new JDateChooser(new GregorianCalendar(cal.get(Calendar.YEAR), 0, 1).getTime());
		// This listener reacts to every property change of the chooser, not only the date;
		// filterChanged ignores the calls made while the constructor is still running.
		start.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
            public void propertyChange(PropertyChangeEvent e) {
                filterChanged();
            }
        });
		
		
		filterPanel.add(start, "7, 1"); //$NON-NLS-1$
		
		
		JLabel lblEnd = new JLabel(Resource.getString("SessionBrowser.end")); //$NON-NLS-1$
		filterPanel.add(lblEnd, "9, 1"); //$NON-NLS-1$

		end = new JDateChooser(new GregorianCalendar(cal.get(Calendar.YEAR), 11, 31).getTime());
		end.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
                filterChanged();
            }
        });
		filterPanel.add(end, "11,1"); //$NON-NLS-1$


		// Day offsets for the quick-range buttons. For example, -7 sets the start to midnight
		// seven days before today and the end to the current moment.
		int[] days = {0, -1, -2, -3, -7, -30 };
		JPanel daysPanel = new JPanel();
		daysPanel.setLayout(GuiUtil.createFormLayout(days.length, 1));

		// Buttons go into the odd columns 1, 3, 5 and so on, one per offset.
		int column = 1;

		for (final int dayOffset : days) {

			JButton dBackButton = new JButton(Integer.toString(
					dayOffset) + "d"); //$NON-NLS-1$
			dBackButton.setMinimumSize(new Dimension(25, 20));
			dBackButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					cal.add(Calendar.DATE,dayOffset);
					// Clearing the time fields makes the range begin at 00:00:00.000, so captures
					// from earlier in that day are included.
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					 start.setDate(cal.getTime());
					 end.setDate(new Date());
					filterChanged();
				}
			});
			daysPanel.add(dBackButton, new CellConstraints(column, 1));

			column += 2;
		}
		filterPanel.add(daysPanel, "5,3,7,1"); //$NON-NLS-1$
		filterPanel.setBorder(createBorder("SessionBrowser.filter")); //$NON-NLS-1$
		getContentPane().add(filterPanel, "1,1"); //$NON-NLS-1$


		JLabel lblProfile = new JLabel(Resource.getString("SessionBrowser.profile")); //$NON-NLS-1$
		filterPanel.add(lblProfile, "1,1"); //$NON-NLS-1$

		profileCombo = new JComboBox(model.getComboItems("profile")); //$NON-NLS-1$
		profileCombo.setMaximumRowCount(20);
		// Swing sends an item event both for the deselected and for the selected entry, so one
		// change of the combo filters twice.
		profileCombo.addItemListener(new ItemListener() {

			@Override
            public void itemStateChanged(ItemEvent arg0) {
					filterChanged();
			}
		});
		filterPanel.add(profileCombo, "3,1"); //$NON-NLS-1$

		JLabel lblCamera = new JLabel(Resource.getString("SessionBrowser.camera")); //$NON-NLS-1$
		filterPanel.add(lblCamera, "1, 3"); //$NON-NLS-1$

		camCombo = new JComboBox(model.getComboItems("cam")); //$NON-NLS-1$
		camCombo.setMaximumRowCount(20);
		camCombo.addItemListener(new ItemListener() {

			@Override
            public void itemStateChanged(ItemEvent arg0) {
					filterChanged();
			}
		});
		filterPanel.add(camCombo, "3,3"); //$NON-NLS-1$


		sessionPanel = new JPanel();
		sessionPanel.setBorder(createBorder("SessionBrowser.sessions")); //$NON-NLS-1$
		JScrollPane pane = new JScrollPane(getTableShort());
		sessionPanel.setLayout(GuiUtil.createGrowingFormLayout());
		sessionPanel.add(pane, "1,1"); //$NON-NLS-1$
		getContentPane().add(sessionPanel, "1,3,5,1"); //$NON-NLS-1$

		JPanel buttonPanel = new JPanel();
		FormLayout buttonLayout = GuiUtil.createFormLayout(2, 2);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.setBorder(createBorder("OptionsPanel.options")); //$NON-NLS-1$
		getContentPane().add(buttonPanel, "3,1"); //$NON-NLS-1$

		btnCreate = new JButton(Resource.getString("SessionBrowser.createWebImage")); //$NON-NLS-1$
		// Stays disabled until updateButtons sees a selected row.
		btnCreate.setEnabled(false);
		btnCreate.addActionListener(new ActionListener() {

			@Override
            public void actionPerformed(ActionEvent e) {
				// Opens in the last chosen path, or in the capture root when nothing has been
				// chosen yet.
				JFileChooser d = new JFileChooser(getDir());
				d.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				d.addChoosableFileFilter(new FileFilter() {

					@Override
                    public boolean accept(final File f) {
						if (f.isDirectory()) {
							return true;
						}
						if ((f.getName().endsWith(".jpg")) || //$NON-NLS-1$
								f.getName().endsWith(Resource.getString("SessionBrowser.15"))) { //$NON-NLS-1$
							return true;
						} else {
							return false;
						}
					}

					@Override
                    public String getDescription() {
						return Resource.getString("SessionBrowser.jpgFiles"); //$NON-NLS-1$
					}
				});
				// Without a selected capture the handler returns before any dialog is shown.
				CaptureInfo c = getSelectedInfo();
				if (c == null) {
					return;
				}
				if (d.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				if (d.getSelectedFile() != null) {
					// The remembered path may be a file or a directory because both can be
					// selected; the next dialog opens from it.
					dir = d.getSelectedFile().getAbsolutePath();
					// The chosen path, the selected capture and the full session list, not the
					// filtered one, are handed to ImageMagic.
					new ImageMagic(d.getSelectedFile().getPath(), c, SessionInfo.getSessions());
				}
			}
		});
		buttonPanel.add(btnCreate, "1,1"); //$NON-NLS-1$

		btnShowDetais = new JButton(Resource.getString("SessionBrowser.showDetails")); //$NON-NLS-1$
		btnShowDetais.setEnabled(false);
		btnShowDetais.addActionListener(new ActionListener() {

			@Override
            public void actionPerformed(ActionEvent e) {
				CaptureInfo c = getSelectedInfo();
				if (c != null) {
					SessionInfoDialog d = new SessionInfoDialog(c);
					d.setVisible(true);
				}
			}
		});
		buttonPanel.add(btnShowDetais, "3,1"); //$NON-NLS-1$

		JButton btnImport = new JButton(Resource.getString("SessionBrowser.importLog")); //$NON-NLS-1$
		btnImport.addActionListener(new ActionListener() {

			@Override
            public void actionPerformed(ActionEvent arg0) {
				// Create a file chooser
				JFileChooser d = new JFileChooser(SystemSettings.getCurrent()
						.getCaptureRootDir());
				d.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				d.setFileFilter(new FileFilter() {

					@Override
                    public boolean accept(final File f) {
						if (f.isDirectory()) {
							return true;
						} else {
							return f.getName().toLowerCase().endsWith(".txt"); //$NON-NLS-1$
						}
					}

					@Override
                    public String getDescription() {
						return Resource.getString("SessionBrowser.logFiles"); //$NON-NLS-1$
					}
				});
				d.setCurrentDirectory(new File(SystemSettings.getCurrent()
						.getCaptureRootDir()));
				// The dialog is parented to this frame, unlike the web-image dialog, which has no
				// parent.
				int state = d.showOpenDialog(SessionBrowserNew.this);

				// Only cancel is excluded here, so an approve or error result goes on to the
				// import whenever a file is selected.
				if (state != JFileChooser.CANCEL_OPTION) {
					if (d.getSelectedFile() != null) {
						importSessions(d.getSelectedFile());
					}
				}
			}
		});
		buttonPanel.add(btnImport, "1,3"); //$NON-NLS-1$

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				// Bounds are recorded in the settings object on every close, but they are written
				// to disk only on the exitOnClose path.
				SystemSettings.getCurrent().setBounds(KEY_BOUNDS_SETTINGS, getBounds());
				if (SessionBrowserNew.this.exitOnClose) {
					SystemSettings.getCurrent().save();
					dispose ();
				}
			}
		});

	}

	private JTable tableShort;
	/**
	 * Built lazily, once; filterChanged, updateButtons and getSelectedInfo all share this one
	 * table.
	 */
	private JTable getTableShort() {
		if (tableShort == null) {
			tableShort = new JTable(model);
			// Auto-resize is off so the preferred column widths are kept and the pane scrolls
			// sideways. The row sorter makes view rows differ from model rows.
			tableShort.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			tableShort.setAutoCreateRowSorter(true);

			tableShort.getColumnModel().getColumn(0).setCellRenderer(new CaptureDetailsCellRenderer());
			tableShort.getColumnModel().getColumn(0)
					.setPreferredWidth(SessionWorkingTableModel.WIDTHS[0]);
			tableShort.getColumnModel().getColumn(1)
			.setCellRenderer(new ImageTableCellRenderer());

			tableShort.addMouseListener(new MouseListener() {

				@Override
				public void mouseClicked(MouseEvent arg0) {

				}

				@Override
				public void mouseEntered(MouseEvent arg0) {

				}

				@Override
				public void mouseExited(MouseEvent arg0) {

				}

				@Override
				public void mousePressed(MouseEvent arg0) {
					// A double-click is detected on the second press; a single press does nothing
					// here, and the buttons are updated on release instead.
					if (arg0.getClickCount() == 2) {
						CaptureInfo c = getSelectedInfo();
						if (c != null) {
							SessionInfoDialog d = new SessionInfoDialog(c);
							d.setVisible(true);
						}
					} else {
						return;
					}
				}

				@Override
				public void mouseReleased(MouseEvent arg0) {
					// Runs on release, once the click has changed the table selection, so the
					// buttons follow the newly selected row.
					updateButtons();
				}
			});
		}
		return tableShort;
	}

	/**
	 * Builds the etched, titled border used for each panel, with the title looked up by its
	 * resource key.
	 */
	private TitledBorder createBorder(String string) {
		return new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null,
				null), Resource.getString(string), TitledBorder.LEADING,
				TitledBorder.TOP, GuiUtil.FONT_TITLE, new Color(0, 0, 0));
	}

	/**
	 * A directory is scanned one level deep and only for .txt files, while a single chosen file is
	 * imported whatever its extension. The session file is then rewritten and the table
	 * refiltered.
	 */
	protected void importSessions(File selectedFile) {
		// read session.dat again, so captures that ended while the browser was open are kept
		SessionInfo.loadSession();
		if (selectedFile.isDirectory()) {
			for (File f : selectedFile.listFiles()) {
				if (f.isFile()) {
					if (f.toString().toLowerCase().endsWith(".txt")) { //$NON-NLS-1$
						importSession(f);
					}
				}
			}
		} else {
			importSession(selectedFile);
		}
		writeSessions();
		filterChanged();
	}

	/**
	 * Rewrites the session file with a header line and then one line per session. If the file
	 * can't be opened, the error is logged and the file is left as it was.
	 */
	private void writeSessions() {
		File f = SessionInfo.getSessionFile();
		FileOutputStream out = null;
		try {
			// written anew: the list holds the sessions of the file and the imported ones
			out = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			Log.logError("Unable writing session info", e); //$NON-NLS-1$
			return;
		}
		PrintStream p = new PrintStream(out);
		p.println("### FireCapture session info ###"); //$NON-NLS-1$
		// sort the sessions
		Collections.sort(SessionInfo.getSessions());
		for (CaptureInfo  c : SessionInfo.getSessions()) {
			p.println(c.asSessionString());
		}
		p.flush();
		p.close();
	}

	/**
	 * Builds a capture from one log file and adds it only if it has a start time that no known
	 * session already has, which keeps reimported logs from being duplicated. Any failure is
	 * logged, so a directory import simply goes on to the next file.
	 */
	protected void importSession(File f) {
		try {
			CaptureInfo c;
			c = CaptureInfo.createFromLogfile(f);
			if ((c.timespan.start != null) && (SessionInfo.findSessionWithDate(c.timespan.start)==null)) {
				SessionInfo.getSessions().add(c);
			}
		} catch (Exception e) {
			Log.logError("failed to import session", e); //$NON-NLS-1$
		}
	}

	/**
	 * Both buttons depend on the same condition: a selected row is index 0 or more, and -1 means
	 * no selection.
	 */
	protected void updateButtons() {
		btnCreate.setEnabled(getTableShort().getSelectedRow() >= 0 );
		btnShowDetais.setEnabled(getTableShort().getSelectedRow() >= 0 );
	}

	/**
	 * Maps the selected view row through the sorter to the model row, then indexes the model's
	 * filtered list; returns null when no row is selected.
	 */
	protected CaptureInfo getSelectedInfo() {
		int row = getTableShort().getSelectedRow();
		if (row >=0) {
			return model.getSessions().get(getTableShort().convertRowIndexToModel(row));
		}
		return null;
	}

	/**
	 * Rebuilds the visible list from all sessions: both combos must match unless empty, and the
	 * start must lie inside the date range, inclusive at both ends, the end date counting to the
	 * end of its day. Sessions without a start time are never shown.
	 */
	protected void filterChanged() {

		List<CaptureInfo> sessions = new ArrayList<CaptureInfo>();
		// the date choosers fire while the constructor still builds the frame
		if (profileCombo == null) {
			return;
		}

		String profile = getItem(profileCombo);
		String cam = getItem(camCombo);
		Date startDate = start.getDate();
		// For example, an end date of December 31 still includes a capture that starts on December
		// 31 at 22:00.
		Date endDate = DateTimeUtil.endOfDay(end.getDate());


         	for (CaptureInfo info : SessionInfo.getSessions()) {

         		// An empty combo selection skips that test, so any value of that field passes.
         		if ((!profile.isEmpty() && !info.profile.equals(profile)) ||
         			(!cam.isEmpty() && !info.cam.equals(cam))){
         			continue;
         		}

         		Date dateStart = info.timespan.start;
				if ((dateStart != null) &&
						(dateStart.compareTo(startDate)>= 0) &&
						(dateStart.compareTo(endDate)<=  0)) {
          			sessions.add(info);
         		}
         	}

        model.setSessions(sessions);
        // The model list has been replaced, so the table is redrawn to show the new rows.
        getTableShort().updateUI();
	}

	private String getItem(JComboBox combo) {
		return (String)combo.getSelectedItem();
	}

	@Override
	public void dispose() {
		super.dispose();
		// Every dispose ends the whole JVM with status 0, whichever path calls it.
		System.exit(0);
	}

	/**
	 * Main entry.
	 *
	 * @param args
	 *            no args
	 */
	public static void main(String[] args) {
		try {
			// Must be set before the frame is created in order to affect its decorations.
			JFrame.setDefaultLookAndFeelDecorated(true);
			// The frame is created and shown on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
                public void run() {
					try {
						// A failure to set the display mode is printed and the browser still
						// opens.
						GuiUtil.useNightMode(false);
					} catch (Exception e) {
						System.out.println(e);
					}
					SessionBrowserNew  inst = new SessionBrowserNew(true);
					inst.setVisible(true);
				}
			});
		} catch (Throwable t) {
			Log.logError(SessionBrowserNew.class.getName() + ": init gui failed",
					t);
		}
	}

	 private String getDir() {
			// The last chosen path wins; otherwise the capture root directory from the current
			// settings is used.
			return dir == null ? SystemSettings.getCurrent().getCaptureRootDir() : dir;
	}
}
