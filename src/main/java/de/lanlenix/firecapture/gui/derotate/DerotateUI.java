/*
 * Builds the derotation window: a table of dropped SER videos, orientation radio buttons, and
 * Help, Clear/Remove and Start/Cancel buttons. Dropped files become workers in one list that the
 * table model, both renderers and the buttons all read by row index. Start takes the waiting
 * workers, checks their durations, optionally ties an RGB triple to one reference time, sets each
 * worker's rotation direction and zero time, then starts them. isRunning changes only in
 * updateStatus, so that method must run after worker states change for the Start button, the
 * remove button and the duration/rotation header to follow.
 */
package de.lanlenix.firecapture.gui.derotate;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.widgets.RadioButtonWithImage;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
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
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class DerotateUI extends JFrame {
	public static final String VERSION = "1.2";

	private JDesktopPane desktopPane;
	/**
	 * Shared with the table model and renderers; its order is the row order, so index i here is
	 * always table row i.
	 */
	private List<DerotateWorker> dataList = new ArrayList<DerotateWorker>();
	private JButton startButton;
	/**
	 * False (right-to-left, the initial selection) gives a rotation factor of 1, true gives -1.
	 */
	private boolean rotatesWE;
	private JTable table;
	private DerotateTableModel tableModel;
	/**
	 * Decides whether the Start button launches or cancels; only updateStatus assigns it.
	 */
	private boolean isRunning;
	private JButton removeButton;
	
	public static void main(String[] args) {
		try {
			JFrame.setDefaultLookAndFeelDecorated(true);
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
					// Passes a synthetic mouse-moved event at (300, 100) over the table to the
					// shared tooltip manager, so it handles the table's tooltip without waiting
					// for a real mouse move.
					ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(inst.table, 0, 0, 0, 300, 100, 0, false));
				}
			});
		} catch (Throwable t) {
			Log.logError(DerotateUI.class.getName() + ": init gui failed", t);
		}
	}

	public DerotateUI() {
		super();
		// With EXIT_ON_CLOSE, closing the window ends the JVM; the listener below disposes the
		// frame as part of that close.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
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
	
	 private void initGUI() {		 
		 setSize(850, 500);
		 setTitle("FireCapture Derotate                                  © Max Sample");
		 setIconImage(new ImageIcon(FireCapture.class.getResource("derotate2.png")).getImage());		 
		 setLocationRelativeTo(null);
		 getContentPane().setLayout(new GridBagLayout());	
		 GridBagConstraints c = null;

		// table panel
		 c = new GridBagConstraints();
		 // getJTable creates the table and model and also installs the renderers, drop handling
		 // and selection listener.
		 final JScrollPane pane = new JScrollPane(getJTable());
		
		// button panel
		 final JPanel buttonPanel = new JPanel();
		 buttonPanel.setLayout(new GridLayout(1, 3, 30, 30));
		 
		 final JPanel optionPanel = new JPanel();
		 // Null layout: the radio buttons are positioned only by their setBounds calls.
		 optionPanel.setLayout(null);
		 
		// control buttons
		 final Font font = new Font("System", Font.PLAIN, 13);
		 JButton helpButton = new JButton("Help", Images.DEROTATE_HELP);
		 helpButton.setBorderPainted(false);
		 helpButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		 helpButton.setHorizontalTextPosition(SwingConstants.CENTER);
		 helpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				URL url = DerotateUI.class.getResource("derotateHelp.html");
				try {
					JFrame helpFrame = new JFrame();
					helpFrame.setSize(800, 850);
					helpFrame.setTitle("FireCapture Derotate Help");
					helpFrame.setIconImage(new ImageIcon(FireCapture.class.getResource("derotate2.png")).getImage());		 
					helpFrame.setLocationRelativeTo(null);
			        JEditorPane editorPane = new JEditorPane(url);
			        editorPane.setEditable(false);
			        JScrollPane scrollPane = new JScrollPane(editorPane);
			        helpFrame.getContentPane().add(scrollPane, BorderLayout.CENTER);
			        helpFrame.setVisible(true);				
				}
				catch(IOException e1) {
					e1.printStackTrace();
				}				
			}
		 });
		 buttonPanel.add(helpButton);
		 
		 removeButton = new JButton("  Clear  ", Images.DEROTATE_REMOVE);
		 removeButton.setBorderPainted(false);
		 removeButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		 removeButton.setHorizontalTextPosition(SwingConstants.CENTER);
		 removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With rows selected only those are removed; with no selection the whole list is
				// cleared, matching the label the selection listener sets.
				if(!table.getSelectionModel().isSelectionEmpty()) {
					// walk backwards so removals don't shift the indices still to be checked
					for(int i = dataList.size() - 1; i >= 0; i--) {
						if(table.getSelectionModel().isSelectedIndex(i))
							dataList.remove(i);
					}
				}
				else {					
					dataList.clear();
				}
				// The shared list was changed directly without model events, so the table is
				// refreshed as a whole.
				table.updateUI();				
			}		 	
		 });
		 buttonPanel.add(removeButton);
		 
		 startButton = new JButton("Start derotation", Images.DEROTATE_START);
		 startButton.setBorderPainted(false);
		 startButton.setFont(font);
		 startButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		 startButton.setHorizontalTextPosition(SwingConstants.CENTER);
		 startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				start();
			}		 	
		 });
		 buttonPanel.add(startButton);
		 
		 // options buttons
		 c = new GridBagConstraints();		 
		 final ButtonGroup group = new ButtonGroup();		
		 final RadioButtonWithImage rightLeftRB = new RadioButtonWithImage(Images.DEROTATE_LEFT);
		 rightLeftRB.setBounds(120, 30, 100, 50);
		 rightLeftRB.setSelected(true);
		 rightLeftRB.setToolTipText(GuiUtil.getToolTipText("Image orientation", "Select this one if Jupiter rotates right-to-left in your image"));
		 rightLeftRB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Selecting right-to-left means rotatesWE false, the same as the field's default.
				rotatesWE = !rightLeftRB.isSelected();				
			}		 	
		 });
		 optionPanel.add(rightLeftRB);
		
		 final RadioButtonWithImage leftRightRB = new RadioButtonWithImage(Images.DEROTATE_RIGHT);
		 leftRightRB.setBounds(10, 30, 100, 50);
		 leftRightRB.setToolTipText(GuiUtil.getToolTipText("Image orientation", "Select this one if Jupiter rotates left-to-rigth in your image"));
		 leftRightRB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				rotatesWE = leftRightRB.isSelected();				
			}		 	
		 });
		 optionPanel.add(leftRightRB);

		 leftRightRB.addToButtonGroup(group);
		 rightLeftRB.addToButtonGroup(group);
		 
		 // Bottom row (gridy 3): buttons on the right at gridx 1, options on the left at gridx 0,
		 // under the table, which spans both columns and rows 0 to 2 and takes most of the
		 // vertical weight.
		 c.fill = GridBagConstraints.BOTH;
		 c.insets = new Insets(20, 30, 20, 10);
		 c.weightx = 0.3;
		 c.gridwidth = 1;
		 c.gridheight = 1;
		 c.gridx = 1;
		 c.gridy = 3;
		 c.anchor = GridBagConstraints.CENTER;
		 getContentPane().add(buttonPanel, c);
		 
		 c = new GridBagConstraints();		 
		 c.fill = GridBagConstraints.BOTH;
		 c.weightx = 0.7;
		 c.weighty = 0.05;
		 c.gridwidth = 1;
		 c.gridheight = 1;
		 c.gridx = 0;
		 c.gridy = 3;
		 c.anchor = GridBagConstraints.WEST;
		 getContentPane().add(optionPanel, c);
		 
		 c = new GridBagConstraints();
		 c.insets = new Insets(10, 10, 0, 10);
		 c.fill = GridBagConstraints.BOTH;
		 c.weightx = 1.0;
		 c.weighty = 0.95;
		 c.gridwidth = 2;
		 c.gridheight = 3;
		 c.gridx = 0;
		 c.gridy = 0;
		 c.anchor = GridBagConstraints.NORTH;
		 getContentPane().add(pane, c);	
	 }

	 protected void start() {
		 // While running, the button asks to cancel; on Yes every worker in the list gets
		 // cancelProcess, not only the working ones, and nothing new is started.
		 if(isRunning) {
			 int response = JOptionPane.showConfirmDialog(DerotateUI.this, "Cancel derotation ?", "Please confirm", JOptionPane.YES_NO_OPTION);
			 if(response == JOptionPane.YES_OPTION) {
				 for(DerotateWorker worker : dataList) {
					 worker.cancelProcess();
				 }
			 }
			 return;
		 }
		 // Only WAITING workers are started, so done, failed or cancelled rows are skipped until
		 // removed.
		 List<DerotateWorker> data = getWaitingData();
		 for(DerotateWorker w : data) {
			// All durations are checked before any worker starts, so one zero duration (painted
			// red in the table) blocks the whole batch.
			if(w.reader.durationInMS <= 0) {				
				 JOptionPane.showMessageDialog(DerotateUI.this, "Please insert a valid duration (in seconds) for every video");
				 return;
			 }
		 }
		 boolean isRGB = false;
		 // Exactly three waiting videos bring up the RGB question; with any other count each video
		 // is derotated to its own middle.
		 if(data.size() == 3) {
			 int response = JOptionPane.showConfirmDialog(DerotateUI.this, "Press 'Yes' if this is a RGB sequence and you want to derotate all \nvideos to the same point (middle of sequence)", "Please confirm", JOptionPane.YES_NO_OPTION);
			 isRGB = (response == JOptionPane.YES_OPTION);
		 }
		 for(DerotateWorker worker : data) {			 
			 computeDerotationParameters(worker, data, isRGB);
			 worker.startProcess();
		 }
	}
		
	private List<DerotateWorker> getWaitingData() {
		 List<DerotateWorker> waitingData = new ArrayList<DerotateWorker>();
		 for(DerotateWorker worker : dataList) {
			 if(worker.status == DerotateWorker.Status.WAITING)
				 waitingData.add(worker);			 
		 }
		 return waitingData;
	}

	private void computeDerotationParameters(DerotateWorker worker, List<DerotateWorker> data, boolean isRGB) {
		// rotatesWE comes from the radio buttons: left-to-right selected gives -1, right-to-left
		// gives 1.
		worker.rotationFactor = rotatesWE ? -1 : 1;
		// for an RGB sequence all videos are derotated to the middle of the second one
		if(isRGB && data.indexOf(worker) != 1) {
			// Example: waiting rows A, B, C in list order; A and C take B's mid time and B takes
			// its own, so all three share B's reference.
			worker.rotationZeroTime = data.get(1).getMidTime();
		}
		else {
			worker.rotationZeroTime = worker.getMidTime();
		}
	}

	protected JTable getJTable() {
 		 // Built once; later calls return the same table.
 		 if(table == null) {

 			tableModel = new DerotateTableModel(this, dataList);
 			table = new JTable(tableModel);
 			 JTableHeader header = table.getTableHeader();
 			 header.setBackground(Color.lightGray);
 			 table.setFillsViewportHeight(true);
 			 table.setGridColor(Color.lightGray);
 			 table.setToolTipText(GuiUtil.getToolTipText("File list", "Drag and drop one or more SER files"));
 			 table.setShowGrid(true);  			 
 			 table.getColumnModel().getColumn(0).setPreferredWidth(250);
 			 table.getColumnModel().getColumn(1).setPreferredWidth(70);
			 table.getColumnModel().getColumn(2).setPreferredWidth(40);
			 table.getColumnModel().getColumn(3).setPreferredWidth(100);
			 table.getColumnModel().getColumn(4).setPreferredWidth(50);
			 // Column 4 holds seconds while waiting and the angle while working, as the model
			 // returns; 0.0 gets a red background to flag a missing duration, and a working angle
			 // is blue with a degree sign, e.g. 3.2 shows as 3.200° and 12.5 s as 12.500.
			 table.getColumnModel().getColumn(4).setCellRenderer(new DefaultTableCellRenderer() {
				 private final DecimalFormat formatter = new DecimalFormat( "0.000" );

				 public Component getTableCellRendererComponent(
			                JTable table, Object value, boolean isSelected,
			                boolean hasFocus, int row, int column) {
					 DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getTableCellRendererComponent(
								table, value, isSelected, hasFocus, row, column);
					 DerotateWorker worker = dataList.get(row);
					 if(column == 4) {
						 renderer.setBackground(((Double)value == 0.0) ? Color.RED : Color.white);
						 renderer.setForeground(worker.status == DerotateWorker.Status.WORKING ? Color.BLUE : Color.black);
					 }
					 else {
						 renderer.setBackground(Color.white);
						 renderer.setForeground(Color.black); 
					 }
					 setText( formatter.format((Double)value) + (worker.status == DerotateWorker.Status.WORKING ? "°" : "")); 
					 return renderer;
				 }
			 });
			 table.getColumnModel().getColumn(5).setPreferredWidth(150); 				
			 // The model has no value for this column; ProgressRenderer reads each worker's state
			 // from the shared list instead.
			 table.getColumnModel().getColumn(5).setCellRenderer(new ProgressRenderer());			 
			 ((DefaultCellEditor)table.getDefaultEditor(Double.class)).setClickCountToStart(1);
			 table.setDropTarget(new DropTarget() {
 				@Override
				public synchronized void drop(DropTargetDropEvent evt) {
 					try {        	  
 						table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
 						evt.acceptDrop(DnDConstants.ACTION_COPY);
 						@SuppressWarnings("unchecked")
						List<File> droppedFiles = (List<File>)evt
 								.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);                      
 						for (File file : droppedFiles) {        	  
 							if(isValidFile(file)) {         
 								dataList.add(new DerotateWorker(new SERReader(file), DerotateUI.this));
 								Collections.sort(dataList);
 								table.updateUI();
 							}                 
 						}
 					}
 					catch (Exception ex) {
 						ex.printStackTrace();
 					}
 					finally {
 						table.setCursor(Cursor.getDefaultCursor());
 					}                          
 				}	 				
 			});
 			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// The label tells what the remove action will do: Remove for a selection,
					// Clear for none.
					removeButton.setText(table.getSelectionModel().isSelectionEmpty() ? "  Clear  " : "Remove");					
				}				
			});
 		 }
 		return table;
 	 }

	 /**
	  * One label is reused for every cell not WORKING, so its text and colour are set afresh on
	  * each call; a WORKING row returns that worker's own progress bar instead.
	  */
	 class ProgressRenderer implements TableCellRenderer {
		 private final JLabel label;

		    ProgressRenderer() {
		        label = new JLabel();
		    }

			@Override
			public Component getTableCellRendererComponent(JTable table, Object valueObject, boolean isSelected,
					boolean hasFocus, int row, int columnIndex) {
				DerotateWorker dataWrapper = dataList.get(row);
				switch(dataWrapper.status) {
					case WAITING:					
						label.setText(" Waiting");
						label.setForeground(Color.black);
						return label;
					case WORKING:
						return dataWrapper.progressBar;
					case DONE:
						label.setText(" Done");
						label.setForeground(Color.green.darker());
						return label;
					case DONE_ERRORS:
						// For example, 4 invalid frames shows " Done (4 invalid frames)" in dark
						// orange.
						label.setText(String.format(" Done (%d invalid frames)", dataWrapper.invalidFramesCount));
						label.setForeground(Color.orange.darker());
						return label;
					case FAILED:
						label.setText(" Failed");
						label.setForeground(Color.red);
						return label;
					case CANCELLED:
						label.setText(" Cancelled");
						label.setForeground(Color.black);
						return label;
					case ERRORS:
						label.setText(" Error (invalid video)");
						label.setForeground(Color.red);
						return label;
					default:
						label.setText("?");
						return label;
				}
			}		 	
	  }

	    /**
	     * Formats numbers with exactly two decimals and no forced leading zero: 3.5 gives 3.50,
	     * 0.5 gives .50.
	     */
	    static class DecimalFormatRenderer extends DefaultTableCellRenderer {
	    	private static final DecimalFormat formatter = new DecimalFormat("#.00");

	        public Component getTableCellRendererComponent(JTable table, Object value,
	           boolean isSelected, boolean hasFocus, int row, int column) {
	          value = formatter.format((Number) value);
	           return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	        }
	      }

	public void updateStatus() {	
		// Running means at least one worker is WORKING; the loop stops at the first one found.
		isRunning = false;
		for(DerotateWorker worker : dataList) {
			if(worker.status == DerotateWorker.Status.WORKING) {
				isRunning = true;
				break;
			}
		}
		updateWidgets();
	}

	private void updateWidgets() {
		startButton.setText(isRunning ? "Cancel derotation" : "Start derotation");
		startButton.setIcon(isRunning ? Images.DEROTATE_CANCEL : Images.DEROTATE_START);
		// Clearing is disabled during a run so rows can't vanish under the running workers.
		removeButton.setEnabled(!isRunning);
		JTableHeader header = table.getTableHeader();
		TableColumnModel tcm = header.getColumnModel();
		TableColumn tc = tcm.getColumn(4);
		// The header is set on the column itself, so the model's column name is not consulted
		// here; Rotation matches the angles the model returns while working.
		tc.setHeaderValue(!isRunning ? "Duration (s)" : "Rotation");			
		header.repaint();
	}
	
	private boolean isValidFile(File file) {
		// Accepts only regular files whose name ends in .ser in any case, such as a.SER, and
		// rejects a path already in the list, compared as path strings, so dropping the same file
		// twice adds only one row.
		if(file.isFile() && file.getName().toLowerCase().endsWith(".ser")) {
			for(DerotateWorker w : dataList) {
				if(w.reader.file.toString().equals(file.toString()))
					return false;
			}
			return true;
		}
		return false;
	}	
}
