/*
 * Each worker owns one input SERReader, a SERWriter for a sibling file whose name adds "_derotate"
 * before the extension, a progress bar and one thread that is built at construction but started
 * only by startProcess. The thread reads each frame, passes it through ImageUtil.deRotate, writes
 * it with its original frame date, and moves status from WAITING to WORKING and then to DONE or
 * FAILED. Status and progress changes reach the table through updateTable on the event thread, and
 * a volatile flag checked before each frame lets cancelProcess stop the loop early.
 */
package de.lanlenix.firecapture.derotate;

import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class DerotateWorker {

	protected static enum Status {
		WAITING, WORKING, DONE, FAILED
	};

	protected SERReader reader;
	protected SERWriter writer;
	protected JProgressBar progressBar;
	protected JTable table;
	private Thread t;
	protected Status status = Status.WAITING;
	/**
	 * Counts frames after which ImageUtil.DEROTATE_ERROR was set.
	 */
	int invalidFramesCount = 0;
	int row;
	/**
	 * Volatile so a value set from the UI thread is seen by the worker loop at its next frame
	 * check.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Creates a new worker using the given reader and notifies the given UI
	 * table of events
	 * 
	 * @param reader
	 * @param table
	 */
	public DerotateWorker(SERReader reader, JTable table) {
		this.reader = reader;
		this.table = table;
		init();
	}

	private void init() {
		Rectangle size = new Rectangle(reader.width, reader.height);
		// Sets the shared current size in the global settings to this file's frame size; each new
		// worker overwrites it.
		SystemSettings.getCurrent().setCurrentSize(size);

		File newFile = new File(FileUtil.getPathWithoutExtension(reader.file) + "_derotate" + FileUtil.getExtension(reader.file));
		writer = new SERWriter(newFile.toString(), size, false);

		progressBar = new JProgressBar();
		// Maximum equals the frame count, so the loop index can be set directly as the bar value.
		progressBar.setMaximum(reader.frameCount);
		progressBar.setBorderPainted(false);
		progressBar.setStringPainted(true);
		progressBar.setString("0%");
		// main worker thread processing data
		t = new Thread(new Runnable() {
			public void run() {
				status = Status.WORKING;
				updateTable();

				// Any earlier output with the same name is removed before frames are written.
				if (new File(writer.filename).exists()) {
					FileUtil.safeDelete(new File(writer.filename));
				}
				try {
					double angle = 0;
					double step = 0;
					for (int i = 0; i < reader.frameCount && !cancelled; i++) {
						reader.nextBytes();
						// The reader's buffer is then written unchanged by the worker, so the
						// saved frame is whatever deRotate leaves in reader.data.
						ImageUtil.deRotate(reader.data, reader.getSize(), null, reader.width, reader.height, 5 , angle, 0);
						if (ImageUtil.DEROTATE_ERROR)
							invalidFramesCount++;
						angle += step;
						writer.saveData(reader.getFrameDate(i), reader.data);
						// Progress is pushed every 10th frame; with 250 frames, i = 120 gives 120
						// * 100 / 250 = 48%, and the last update at i = 240 shows 96% before the
						// status switches to DONE.
						if (i % 10 == 0) {
							// update every 10 frames
							progressBar.setValue(i);
							progressBar.setString("" + i * 100 / reader.frameCount + "%");
							updateTable();
						}
					}
				} catch (Exception ex) {
					// Marks failure, but the finally block below still closes the reader and
					// finishes the writer.
					status = Status.FAILED;
					updateTable();
				} finally {
					reader.close();
					try {
						writer.finish();
					} catch (IOException e) {
						status = Status.FAILED;
					}
					// A run that was cancelled or completed both end as DONE; only an exception or
					// a failing finish leaves FAILED.
					if (status != Status.FAILED)
						status = Status.DONE;
					updateTable();
				}
			}
		});
		t.setPriority(Thread.NORM_PRIORITY);
	}

	/**
	 * starts the main worker thread
	 */
	public void startProcess() {
		// A Thread can be started only once, so this guard lets startProcess be called repeatedly
		// without throwing IllegalThreadStateException.
		if (status == Status.WAITING && !t.isAlive()) {
			t.start();
		}
	}

	/**
	 * requests cancellation; the worker stops before the next frame
	 */
	public void cancelProcess() {
		// Has no effect on a worker that has not started, so it can still be started later.
		if (t.isAlive()) {
			cancelled = true;
		}
	}

	/**
	 * notifies the UI of status changes
	 */
	private void updateTable() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The row is looked up when the task runs, by object identity, since
				// DerotateWorker does not override equals; column 5 is the status column.
				int row = ((DerotateTableModel) table.getModel()).dataList.indexOf(DerotateWorker.this);
				((DerotateTableModel) table.getModel()).fireTableCellUpdated(row, 5);
			}
		});
	}
}
