/*
 * Builds the derotation window: a worker table across the top, an option panel at bottom left and
 * a row of three buttons at bottom right. Dropping .ser files on the table wraps each one in a
 * SERReader and DerotateWorker and appends it to a list shared by reference with the table model
 * and the status renderer. Start asks every listed worker to begin its thread, and the status
 * column is drawn from each worker's status, showing its own progress bar while it works. The
 * image radio buttons and the checkbox record their choices in the derotateWE and useOptimized
 * fields.
 */
package de.lanlenix.firecapture.derotate;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.widgets.RadioButtonWithImage;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class DerotateUI extends javax.swing.JFrame {

	private JDesktopPane desktopPane;
	/**
	 * The same list object is handed to the table model and read by the renderer, so a worker
	 * added here appears as a row without copying.
	 */
	private List<DerotateWorker> dataList = new ArrayList<DerotateWorker>();
	private JButton startButton;
	/**
	 * Written only by the two direction radio button listeners: true after the left-to-right
	 * option is clicked, false after the right-to-left one.
	 */
	private boolean derotateWE;
	private JTable table;
	private DerotateTableModel tableModel;
	/**
	 * Mirrors the mid-sequence checkbox each time it is clicked.
	 */
	protected boolean useOptimized;
	public static final String VERSION = "1.2";

	/**
	 * Initialise the UI
	 */
	public static void main(String[] args) {
		try {
			JFrame.setDefaultLookAndFeelDecorated(true);
			// The frame is built on the event dispatch thread, and the look and feel is set before
			// the frame exists so its components are created with it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					LookAndFeel lf = new WindowsLookAndFeel();
					try {
						UIManager.setLookAndFeel(lf);
					} catch (UnsupportedLookAndFeelException e) {
						e.printStackTrace();
					}
					DerotateUI inst = new DerotateUI();
					inst.setVisible(true);
					// activate the tooltip
					ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(inst.table, 0, 0, 0, 300, 100, 0, false));
				}
			});
		} catch (Throwable t) {
			// invokeLater only queues the Runnable, so this catches failures while scheduling;
			// exceptions inside run() happen later on the event thread and are not caught here.
			Log.logError(DerotateUI.class.getName() + ": init gui failed", t);
		}
	}

	/**
	 * Create UI and start initialisation
	 */
	public DerotateUI() {
		super();
		// Closing the window ends the JVM; the windowClosing listener below disposes the frame
		// first.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
			}
		});
		initGUI();
	}

	/**
	 * initialise components
	 */
	private void initGUI() {
		setSize(850, 500);
		setTitle("FireCapture Derotate                                  \u00a9 Example Author");
		setIconImage(new ImageIcon(FireCapture.class.getResource("derotate.png")).getImage());
		// Must come after setSize, because centering uses the frame's current size.
		setLocationRelativeTo(null); // center frame
		// Grid plan: the table spans rows 0 to 2 over both columns, the option panel sits at row 3
		// column 0 and the button panel at row 3 column 1.
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c;
		// scrollpane containing the worker table
		JScrollPane pane = new JScrollPane(getJTable());
		// main panel with buttons remove, help and start
		JPanel buttonPanel = new JPanel();
		// One row, three columns with 30 pixel gaps, so the three buttons get equal widths.
		buttonPanel.setLayout(new GridLayout(1, 3, 30, 30));
		// panel with options left/right
		JPanel optionPanel = new JPanel();
		// With no layout manager, every child must be placed with setBounds, which is why each
		// option below gets explicit bounds.
		optionPanel.setLayout(null);
		// setup the buttons
		// remove button, no action attached yet
		JButton removeButton = new JButton("Remove", Images.DEROTATE_REMOVE);
		removeButton.setBorderPainted(false);
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		buttonPanel.add(removeButton);
		// help button, no action attached yet
		JButton helpButton = new JButton("Help", Images.DEROTATE_HELP);
		helpButton.setBorderPainted(false);
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		buttonPanel.add(helpButton);
		// start button starts the workers
		startButton = new JButton("Start De-rotation", Images.DEROTATE_START);
		startButton.setBorderPainted(false);
		startButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		startButton.setHorizontalTextPosition(SwingConstants.CENTER);
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				start();
			}
		});
		buttonPanel.add(startButton);

		// Radiobuttons replaced by image radiobuttons
		// jupiter rotates right to left
		ButtonGroup group = new ButtonGroup();
		// Declared final so the anonymous listener can read its selection state.
		final RadioButtonWithImage rightLeftRB = new RadioButtonWithImage(Images.DEROTATE_LEFT);
		rightLeftRB.setBounds(100, 10, 100, 50);
		rightLeftRB.setToolTipText(GuiUtil.getToolTipText("Image orientation", "Select this one if Jupiter rotates right-to-left in your image"));
		rightLeftRB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Selecting this option sets derotateWE to false.
				derotateWE = !rightLeftRB.isSelected();
			}
		});
		optionPanel.add(rightLeftRB);
		// jupiter rotates left to right -> default selected
		final RadioButtonWithImage leftRightRB = new RadioButtonWithImage(Images.DEROTATE_RIGHT);
		leftRightRB.setBounds(10, 10, 100, 50);
		leftRightRB.setSelected(true);
		leftRightRB.setToolTipText(GuiUtil.getToolTipText("Image orientation", "Select this one if Jupiter rotates left-to-rigth in your image"));
		leftRightRB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Selecting this option sets derotateWE to true.
				derotateWE = leftRightRB.isSelected();
			}
		});
		optionPanel.add(leftRightRB);
		// add the rb to the group
		leftRightRB.addToButtonGroup(group);
		rightLeftRB.addToButtonGroup(group);
		// checkbox for optimized derotation
		final JCheckBox optimizedCheckbox = new JCheckBox("Use mid-sequence derotation");
		optimizedCheckbox.setBounds(22, 60, 200, 21);
		optimizedCheckbox.setToolTipText(GuiUtil.getToolTipText("Mid-sequence derotation",
				"Select to reduce limb artefacts when derotating longer videos.<br>It will use a 0-point of derotation in the middle of the video and derotate in both directions."));
		optimizedCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				useOptimized = optimizedCheckbox.isSelected();
			}
		});
		optionPanel.add(optimizedCheckbox);
		// align all buttons/options
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(20, 30, 20, 10);
		// Extra width is shared 0.3 to the buttons and 0.7 to the options, matching the weightx of
		// the option panel below.
		c.weightx = .3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 1;
		c.gridy = 3;
		c.anchor = GridBagConstraints.CENTER;
		getContentPane().add(buttonPanel, c);
		// options panel (L/R)
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = .7;
		// Against the table's weighty of 0.95, the bottom row receives only a small share of extra
		// height when the window grows.
		c.weighty = .05;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 0;
		c.gridy = 3;
		c.anchor = GridBagConstraints.WEST;
		getContentPane().add(optionPanel, c);
		c = new GridBagConstraints();
		c.insets = new Insets(10, 10, 0, 10);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = .95;
		c.gridwidth = 2;
		c.gridheight = 3;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTH;
		getContentPane().add(pane, c);
	}

	/**
	 * Start button pressed: start all worker threads
	 */
	protected void start() {
		// Safe to press repeatedly: startProcess ignores workers that are running or no longer
		// waiting, so finished or failed files are not processed again.
		for (DerotateWorker worker : dataList)
			worker.startProcess();
	}

	/**
	 * set up worker table
	 * 
	 * @return the worker table
	 */
	private JTable getJTable() {
		// Created once on first call; later calls return the same table and model.
		if (table == null) {
			tableModel = new DerotateTableModel(dataList);
			table = new JTable(tableModel);
			JTableHeader header = table.getTableHeader();
			header.setBackground(Color.lightGray);
			table.setFillsViewportHeight(true);
			table.setGridColor(Color.lightGray);
			table.setToolTipText(GuiUtil.getToolTipText("File list", "Drag and drop one or more SER files"));
			table.setShowGrid(true);
			// Indices follow the column order in DerotateTableModel.
			table.getColumnModel().getColumn(0).setPreferredWidth(250);
			table.getColumnModel().getColumn(1).setPreferredWidth(70);
			table.getColumnModel().getColumn(2).setPreferredWidth(40);
			table.getColumnModel().getColumn(3).setPreferredWidth(100);
			table.getColumnModel().getColumn(4).setPreferredWidth(50);
			table.getColumnModel().getColumn(5).setPreferredWidth(150);
			// Looked up by header text, so the name must match the model's column name exactly or
			// getColumn throws IllegalArgumentException.
			table.getColumn("Status").setCellRenderer(new ProgRenderer());
			table.setDropTarget(new DropTarget() {
				public synchronized void drop(DropTargetDropEvent evt) {
					try {
						table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						// The drop must be accepted before the transferable's data can be read.
						evt.acceptDrop(DnDConstants.ACTION_COPY);
						List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
						for (File file : droppedFiles) {
							// Only regular files whose name ends in .ser, in any letter case, are
							// taken; folders and other files are skipped.
							if (file.isFile() && file.getName().toLowerCase().endsWith(".ser")) {
								// The worker is created here, so its reader, output writer and
								// thread exist as soon as the row appears, but nothing runs until
								// Start.
								dataList.add(new DerotateWorker(new SERReader(file), table));
								// The model fires no row-inserted event, so the table is refreshed
								// here to show the new row.
								table.updateUI();
							}
						}
					} catch (Exception ex) {
						// One bad file ends the loop: files before it stay listed, files after it
						// in the same drop are not added.
						ex.printStackTrace();
					} finally {
						// Runs in finally so the wait cursor is cleared even when reading the drop
						// fails.
						table.setCursor(Cursor.getDefaultCursor());
					}
				}
			});
		}
		return table;
	}

	/**
	 * Progress renderer for worker status
	 */
	class ProgRenderer implements TableCellRenderer {
		/**
		 * One label is reused for every non-working cell; a renderer's component is only painted
		 * and not kept per cell.
		 */
		private final JLabel label = new JLabel();

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The model returns null for this column, so the worker is found by row index instead;
			// this assumes view rows match list order.
			DerotateWorker dataWrapper = dataList.get(row);

			switch (dataWrapper.status) {
			case WAITING:
				label.setText(" Waiting");
				return label;
			case WORKING:
				// The worker's own progress bar is returned, and it changes as the worker thread
				// updates it.
				return dataWrapper.progressBar;
			case DONE:
				label.setText(" Done");
				return label;
			case FAILED:
				label.setText(" Failed");
				return label;
			default:
				label.setText("?");
				return label;
			}
		}
	}
}
