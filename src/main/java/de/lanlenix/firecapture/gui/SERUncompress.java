/*
 * Runs a standalone undecorated window that accepts dragged *.ser.gz files and decompresses each
 * one beside itself, dropping the .gz suffix. A drop adds new paths to files, and
 * buildAndUncompress rebuilds the progress panel for every queued file. It then starts one thread
 * per newly added file. Each thread decompresses its file, rewrites the frame count in the SER
 * header on success, and removes its path from files and map. When the last queued file finishes,
 * the process exits with status 1 if any file failed, otherwise 0. files is guarded by
 * synchronizing on it, and failed is a synchronized list written from the worker threads.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.data.ser.gzip.ParallelGZIPInputStream;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import loci.common.RandomAccessInputStream;

/**
 * Simple GUI to uncompress dropped *.ser.gz files.
 * 
 */
public class SERUncompress {

	private static final ImageIcon IMG = new ImageIcon(Images.class.getResource("/resources/SER_Uncompress.png")); // $NON-NLS-1$

	JFrame frame;
	JLabel label = new JLabel("Drag & Drop ser.gz files here !");
	
		
	/**
	 * Paths still being processed; used for the duplicate check on drop, for sizing the progress
	 * panel, and as the exit condition.
	 */
	List<String> files = new ArrayList<String>();
	List<String> failed = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Path-to-bar map; a rebuild reuses bars of files still running, and a path present here
	 * already has its thread.
	 */
	HashMap<String, JProgressBar> map = new HashMap<String, JProgressBar>();
	JPanel progressPanel;

	/**
	 * Press point inside the content pane, used to move the undecorated window while dragging.
	 */
	int pX, pY = 0;
	/**
	 * Set by the first drop; it makes the content pane transparent and disables exiting with
	 * Escape.
	 */
	boolean started = false;

	// Panel filled with its background color, fully transparent once uncompressing started
	public class ContentPane extends JPanel {

		public ContentPane() {

		      setOpaque(false);
		}
		
		@Override		
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g.create();
			// Alpha 1 fills the pane black before work starts; alpha 0 afterwards leaves only the
			// progress bars visible.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					started ? 0 : 1));
			g2d.setColor(getBackground());
			g2d.fill(getBounds());
			g2d.dispose();
		}
	}


	public static void main(String[] args) {
		try {			
			int length = args.length;

			final SERUncompress ser = new SERUncompress();

			ser.getFrame().setDropTarget(new DropTarget() {
				public synchronized void drop(final DropTargetDropEvent evt) {
					try {
						// The drop must be accepted before the transferable's file list can be
						// read.
						evt.acceptDrop(DnDConstants.ACTION_COPY);
						List<File> droppedFiles = (List<File>) evt
								.getTransferable().getTransferData(
										DataFlavor.javaFileListFlavor);
						synchronized (ser.files) {
						for (File file : droppedFiles) {
							// currently only *.ser.gz files supported; a file already queued is not queued again
							if (file.isFile()
									&& file.toString().toLowerCase().endsWith(".ser.gz") //$NON-NLS-1$
									&& !ser.files.contains(file.toString())) {
								ser.files.add(file.toString());
							}
						}
						}
						ser.buildAndUncompress();
					} catch (Exception ex) {
						ex.printStackTrace();
						// Any failure while handling a drop ends the process with status 0.
						System.exit(0);
					}
				}
			});
			
			ser.getFrame().setVisible(true);
		}
		catch (Exception e) {
			e.printStackTrace();			
			System.exit(0);
		}

	}

	private JFrame getFrame() {
		if (frame == null) {
			frame = new JFrame();
			frame.setSize(250,100);
			frame.setLocationRelativeTo(null);
			frame.setUndecorated(true);
			frame.setAlwaysOnTop(true);
			// Undecorated is set first because Swing refuses a translucent background on a
			// decorated frame.
			frame.setBackground(new Color(0,255,0,0));
						
			frame.setContentPane(new ContentPane());
			frame.getContentPane().setBackground(Color.black);			
			FormLayout layout = GuiUtil.createFormLayout(1, 2);			
			layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(1.0)"));
			// Row 1 holds the icon, row 2 is a 10dlu spacer, and row 3 grows to hold the hint
			// label and later the progress panel.
			layout.setRowSpec(2, RowSpec.decode("10dlu"));
			layout.setRowSpec(3, RowSpec.decode("fill:default:grow(1.0)"));
			frame.getContentPane().setLayout(layout);						
		
			// drag event listener
			frame.getContentPane().addMouseListener(
				      new MouseAdapter() {
				        public void mousePressed(MouseEvent me) {
				          pX = me.getX();
				          pY = me.getY();
				        }

				        public void mouseDragged(MouseEvent me) {
				        	frame.setLocation(frame.getLocation().x + me.getX() - pX,
				        					frame.getLocation().y + me.getY() - pY);
				        }
				      });

			frame.getContentPane().addMouseMotionListener(new MouseMotionAdapter() {
		        // Moves the window by the offset from the press point; e.g. pressed at (10,10) and
		        // dragged to (30,15) moves it 20 pixels right and 5 down.
		        public void mouseDragged(MouseEvent me) {
		        	frame.setLocation(frame.getLocation().x + me.getX() - pX,
		        					frame.getLocation().y + me.getY() - pY);
		        }
		      });
			
			
			//exit
			frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");

			frame.getRootPane().getActionMap().put("Cancel", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {					
					// Escape quits only before decompression has started.
					if (!started)
						System.exit(0);
				}
			});

			frame.add(new JLabel(IMG), new CellConstraints(1,1, CellConstraints.CENTER, CellConstraints.CENTER));
			
			label.setFont(label.getFont().deriveFont(Font.BOLD)); //$NON-NLS-1$
			label.setFont(label.getFont().deriveFont(14.0f)); //$NON-NLS-1$
			label.setForeground(Color.white);
			frame.add(label, new CellConstraints(1,3, CellConstraints.CENTER, CellConstraints.CENTER));
					
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		}
		return frame;
	}
	
	
	private void buildAndUncompress() {

		// Set before the panel is built so the next paint of the content pane is transparent.
		started = true;
		label.setVisible(false);
		HashMap<String, JProgressBar> newBars = new HashMap<String, JProgressBar>();
		JPanel p = new JPanel();
		synchronized (files) {
		// The layout is sized from the current queue; bars go on odd rows 1, 3, 5 and so on, one
		// per queued file.
		FormLayout layout = GuiUtil.createFormLayout(1, files.size());
		layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(1.0)"));
		
		p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5)); 
		p.setLayout(layout);
		p.setBorder(null);
		p.setOpaque(false);

		
		int row = 1;
		for (String in : files) {
			
			// A file dropped earlier keeps its bar and its running thread.
			JProgressBar progress = map.get(in);
			if (progress == null) {
			progress = new JProgressBar();
			progress.setBackground(Color.gray);
			progress.setForeground(Color.green.darker().darker());
			progress.setStringPainted(true);

			map.put(in, progress);
			newBars.put(in, progress);
			}
		
			p.add(progress, new CellConstraints(1,row));
			row+=2;
		}
		}
		
		// The old panel is replaced as a whole, and pack resizes the window to fit the new number
		// of bars.
		if (progressPanel != null) {
			getFrame().remove(progressPanel);
		}
		progressPanel = p;
		getFrame().add(p, new CellConstraints(1,3));
		getFrame().pack();
		getFrame().setVisible(true);
		
		
		// Each new file is uncompressed in its own thread, so all files run at the same time.
		for(String in : newBars.keySet()) {
			startUncompress(in, newBars.get(in));
		}

	}
	
	
	private void startUncompress(final String in, final JProgressBar progress) {
		Thread t = new Thread(new Runnable() {
			public void run() {	
				// Strips the last extension, e.g. "moon.ser.gz" becomes "moon.ser".
				String out = in.substring(0, in.lastIndexOf('.'));
				boolean done = uncompress(in, out, progress);
			
				// The header frame count is rewritten only after a successful decompression, using
				// the size-based estimate.
				if (done)
					fixFrameCount(out, guessFrameCount(out));
				// kind of EXIT if no open files available; a file is dequeued once it is done
				synchronized (files) {
					// Removal and the exit check share the lock that drops use to add files, so a
					// concurrent drop is either counted here or queued after the check.
					files.remove(in);
					map.remove(in);
					if (files.isEmpty()) {
						System.exit(failed.isEmpty() ? 0 : 1);
					}
				}
			}
		});
		t.start();
	}
	
	
	/**
	 * Reads the SER header little-endian and estimates the frame count from the file size. For
	 * example, 640x480 mono at 8 bits gives a frame size of 307200; a file of header plus 100
	 * frames gives 100, and 800/307200 rounds the correction to 0. Returns 0 if reading fails
	 * before the count is computed.
	 */
	private int guessFrameCount(String file) {
		int frameCount = 0;
		RandomAccessInputStream in = null;
		try {
				in = new RandomAccessInputStream(file);
				long size = in.length();
				in.order(true);
				// skip the file id and the header ints before the width, keeping the colour id
				in.readString(14);
				in.readInt();
				int colorId = in.readInt();
				in.readInt();
				int width = in.readInt();
				int height = in.readInt();	
				int pixelDepth = in.readInt();
				
				// frames = (file size - 178 byte header) / frame size, minus 8 bytes per frame
				long dataSize = width * height * (pixelDepth > 8 ? 2 : 1) * (colorId >= SERWriter.RGB ? 3 : 1);
				frameCount = (int) ((size - SERWriter.HEADER_SIZE)/ dataSize);
				frameCount -= frameCount * 8 / dataSize;
				return frameCount;				
				
		} catch (IOException e) {
			e.printStackTrace();
			return frameCount;
		}
		finally {
			if (in != null) try {in.close();} catch (IOException ignored) {};
		}
	}

	/**
	 * Stores the count as four little-endian bytes at the header's frame count offset; e.g. 300
	 * (0x12C) is written as 2C 01 00 00. Errors are only printed.
	 */
	private void fixFrameCount(String file, int frameCount) {

		RandomAccessFile raf = null;
		try {
			
			raf = new RandomAccessFile(new File(file), "rw"); //$NON-NLS-1$
			raf.seek(SERWriter.FRAME_COUNT_OFFSET);

			// Breakdown frame count to the 4 bytes and write them
			raf.write(frameCount & 0xff);
			raf.write((frameCount >>> 8) & 0xff);
			raf.write((frameCount >>> 16) & 0xff);
			raf.write((frameCount >>> 24) & 0xff);
			
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Progress is counted in units of 100 bytes. The maximum assumes three times the compressed
	 * size: a 1 GB input gives 32212254. A better compression ratio pushes the percentage past
	 * 100, which the ";-)" suffix marks.
	 */
	private boolean uncompress(String in, String out, JProgressBar progress) {

		boolean done = false;
		BufferedInputStream bin = null;
		ParallelGZIPInputStream ins = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {

			byte buf[] = new byte[65536];

			// Open the compressed SER file
			File file = new File(in);
			String name = file.getName();
			
			long length = file.length();
			long time = System.currentTimeMillis();
		
			// Maximum for the possible uncompressed file guessed
			// by file-length * 3 (compression factor)
			progress.setMaximum((int) (length*3/100));

			bin = new BufferedInputStream(
					new FileInputStream(in));
			ins = new ParallelGZIPInputStream(
					bin, buf.length);
		
			fos = new FileOutputStream(out);
			bos = new BufferedOutputStream(fos);
		
			int len;
			int percentage;
			int value = 0;
			while((len = ins.read(buf)) > 0) {
				bos.write(buf, 0, len);
				value += len /100; 
				// Bar and text are refreshed at most every 500 ms to limit updates from this
				// worker thread.
				if (System.currentTimeMillis() - time > 500) {
					progress.setValue(value);
					percentage = (int) ((float) value / progress.getMaximum() * 100);
					progress.setString(String.format(" %s        %d%%   %s", name, percentage, percentage >= 100 ? ";-)" : ""));
					time = System.currentTimeMillis();
				}
			}
			ins.close();
			bos.close();
			fos.close();
			bin.close();
			done = true;

		} catch (Exception e) {
			e.printStackTrace();
			// A recorded failure makes the final exit status 1.
			failed.add(in);
		}
		finally {
			// Also closes the streams on the exception path, where the explicit closes above are
			// skipped.
			FileUtil.close(ins, bin, bos, fos);
			// The bar is filled only when uncompressing succeeded.
			if (done)
				progress.setValue(progress.getMaximum());
		}
		return done;
	}
	
	
	
}
