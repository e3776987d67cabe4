/*
 * Shows two bars: free disk space for the capture root directory in the top row, and either free
 * JVM memory or free frame buffers in the bottom row, depending on whether the buffered worker is
 * in use. The panel registers as a frame listener on the capture. Each captured frame refreshes
 * the memory bar and lowers the disk figure by the frame statistics' file size instead of
 * measuring the disk. The disk is measured again only once that estimate falls under 1024 MB.
 * Clicking a bar re-reads its value, and a double click on the memory bar first requests garbage
 * collection.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.IFrameListener;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.BufferedWorker;
import de.lanlenix.firecapture.capture.CaptureStatistics;
import de.lanlenix.firecapture.capture.Worker;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Shows the free RAM (or frame buffer) and the free disk space
 * 
 */
public class RAMStatusPanel extends FirePanel implements IFrameListener {

	private JProgressBar ramProgressBar, diskProgressBar;
	/**
	 * Last measured free space in MB. Only updateDisc() sets it, so the per-frame estimates in
	 * frameCaptured always subtract from a real measurement rather than from each other.
	 */
	private int currentFreeSpaceMB;
	private JLabel ramLabel;

	public RAMStatusPanel(FireCapture owner) {
		super();
		capture.addFrameListener(this);

		// Columns are a 3px margin, the label column, a gap and a growing bar column; rows are the
		// disk bar at row 1, a narrow gap, and the memory bar at row 3, matching the
		// CellConstraints below.
		setLayout(new FormLayout(
				new ColumnSpec[] {
						ColumnSpec.decode("3px"), 
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.RELATED_GAP_COLSPEC,
						ColumnSpec.decode("fill:default:grow(1.0)"), },   
				new RowSpec[] {
						RowSpec.decode("fill:10dlu"),
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						RowSpec.decode("fill:10dlu"), }
				));

		ramLabel = new JLabel(settings.useBufferedWorker() ?  Resource.getString("RAMStatusPanel.buffer") : Resource.getString("RAMStatusPanel.ram"));
		add(ramLabel, new CellConstraints(2, 3));
		
		final JLabel lblDisc = new JLabel(Resource.getString("RAMStatusPanel.hdd")); 
		add(lblDisc, new CellConstraints(2, 1, CellConstraints.LEFT, CellConstraints.CENTER));

		ramProgressBar = GuiUtil.createProgressBar();
		// In buffered mode the maximum is a buffer count and the value shown is free buffers;
		// otherwise both are megabytes of VM memory.
		ramProgressBar.setMaximum(settings.useBufferedWorker() ? BufferedWorker.getBufferSize() :  SystemInfo.getVMMaxMemoryInMB());
		
		ramProgressBar.setToolTipText(Resource.getString("RAMStatusPanel.ramTooltip"));
		ramProgressBar.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {
			}
			public void mousePressed(MouseEvent e) {
			}
			public void mouseExited(MouseEvent e) {
			}
			public void mouseEntered(MouseEvent e) {
			}
			public void mouseClicked(MouseEvent e) {
				// A double click delivers click count 1 and then 2, so GC runs only on the second
				// click, while updateRAM runs on both.
				if (e.getClickCount() == 2 && !e.isConsumed()) {
					System.gc();
				}
				updateRAM();
	       }
		});
		add(ramProgressBar, new CellConstraints(4, 3));

		diskProgressBar =  GuiUtil.createProgressBar();
		// Free space above 20480 MB shows a full bar; the text set in updateDisc still shows the
		// real amount.
		diskProgressBar.setMaximum(20480); // 20GB default
		// A null foreground makes the bar inherit its parent's foreground colour.
		diskProgressBar.setForeground(null);
		diskProgressBar.setToolTipText(Resource.getString("RAMStatusPanel.discTooltip"));
		diskProgressBar.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {
			}
			public void mousePressed(MouseEvent e) {
			}
			public void mouseExited(MouseEvent e) {
			}
			public void mouseEntered(MouseEvent e) {
			}
			public void mouseClicked(MouseEvent e) {
				updateDisc();
			}
		});
		add(diskProgressBar, new CellConstraints(4, 1));
		// Fills both bars once so they show values before any frame arrives.
		updateRAM();
		updateDisc();
	}

	public void updateBackgroundColor(Color bg) {
		setBackground(bg);
		GuiUtil.updateBackground(diskProgressBar, this);
		GuiUtil.updateBackground(ramProgressBar, this);
		// Both update methods set value-based bar backgrounds, so they are rerun to apply those
		// colours again after the panel colour change.
		updateRAM();
		updateDisc();
	}
	
	/**
	 * Re-applies the label and maximum when the buffer setting is switched, then refreshes the
	 * value so it matches the new mode.
	 */
	public void ramBufferChanged() {
		if (settings.useBufferedWorker()) {
			// linear buffer
			ramProgressBar.setMaximum(BufferedWorker.getBufferSize());
			ramLabel.setText(Resource.getString("RAMStatusPanel.buffer"));
		}
		else {			
			// normal memory
			ramLabel.setText(Resource.getString("RAMStatusPanel.ram"));
			ramProgressBar.setMaximum(SystemInfo.getVMMaxMemoryInMB());
		}
		updateRAM();

	}
	
	public void updateRAM() {
		if (settings.useBufferedWorker()) {
			// The maximum is set again on every refresh, so a changed buffer size is picked up
			// even without ramBufferChanged.
			ramProgressBar.setMaximum(BufferedWorker.getBufferSize());
			ramProgressBar.setValue(BufferedWorker.FREE_BUFFERS);
			// The %,d grouping separators are then replaced by dots, e.g. 12345 free buffers
			// becomes "12.345" followed by the frames label.
			ramProgressBar.setString(String.format("%,d\n %s", BufferedWorker.FREE_BUFFERS,
					Resource.getString("SessionTableModel.frames")).replaceAll(",", ".")); //$NON-NLS-1$
			ramProgressBar.setBackground(GuiUtil.createColor(
					BufferedWorker.FREE_BUFFERS, BufferedWorker.getBufferSize()));
		}			
		else {
			int freeMem = SystemInfo.getVMFreeMemoryInMB();
			ramProgressBar.setValue(freeMem);
			ramProgressBar.setString(String.format("%d MB", freeMem));
			// The colour scale is fixed at 640 MB, independent of the bar maximum.
			ramProgressBar.setBackground(GuiUtil.createColor(freeMem, 640));
		}
	}

	public void updateDisc() {
		// Measures the filesystem holding the capture root directory and keeps the result as the
		// new base for per-frame estimates.
		currentFreeSpaceMB = SystemInfo.computeFreeDiskSpaceMB(new File(settings.getCaptureRootDir()));
		updateDisc(currentFreeSpaceMB);
	}
	
	private void updateDisc(int freeSpaceMB) {
		diskProgressBar.setValue(freeSpaceMB);
		diskProgressBar.setBackground(GuiUtil.createColor(freeSpaceMB, 20480));
		// Below 10240 MB the text is in MB; above it, whole GB by integer division, e.g. 15000 MB
		// shows as 14 GB.
		diskProgressBar.setString(freeSpaceMB < 10240 ? 
				Resource.getString("RAMStatusPanel.mbValue",  freeSpaceMB) :
				Resource.getString("RAMStatusPanel.gbValue",  freeSpaceMB / 1024) );
	}
	

	public int getCurrentFreeSpaceMB() {
		return currentFreeSpaceMB;
	}

	public void frameCaptured(CaptureStatistics statistics, Worker worker) {

 		// update the RAM and disk status
		if (capture.isCaptureStartedOrPending()) {
			updateRAM();	

			// Example: last measured 5000 MB and a file size of 4200 MB give 800, which is under
			// 1024 and triggers a real measurement; if that measurement is below 500 and capture
			// has actually started, rather than just pending, handleOutOfDiscSpace is called.
			int freeSpaceMB = currentFreeSpaceMB - statistics.getFileSize();
			
			updateDisc(freeSpaceMB);	

			if (freeSpaceMB < 1024) {
				// estimate is low: measure the real free space
				updateDisc();
				if (currentFreeSpaceMB < 500 && capture.isCaptureStarted()) {
					capture.handleOutOfDiscSpace();
				}
			}
		}
	}


	public void framesSaved() {
		// Refreshes only the memory bar; the disk figure is left to frameCaptured.
		updateRAM();
	}
	
	public void captureFailed(Worker worker) {
		
	}

	public void captureFinished(Worker worker) {
		// This callback posts its refresh to the event dispatch thread through GuiUtil.runOnEDT,
		// while frameCaptured and framesSaved update the bars on whatever thread calls them.
		GuiUtil.runOnEDT(new Runnable() {
			public void run() {
				updateRAM();
			}
		});

	}		
}
