/*
 * Derotates every frame of an SER video on a background thread and writes the result next to the
 * source, with "_derotated" inserted before the extension. The constructor estimates a brightness
 * threshold from five random frames, rewinds the reader, creates the writer and a progress bar,
 * and prepares the thread without starting it. startProcess starts the thread once, and
 * cancelProcess sets a flag that the frame loop checks. The loop turns each frame by an angle that
 * grows by a fixed step and writes it. It reports status and progress to the owner's table on the
 * Swing event thread. Workers sort by the reader's start date.
 */
package de.lanlenix.firecapture.gui.derotate;

import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Ephemerides;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.MathUtil;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class DerotateWorker implements Comparable<DerotateWorker> {
	protected SERReader reader;
	protected SERWriter writer;
	protected JProgressBar progressBar;

	protected DerotateUI owner;
	private Thread t;

	protected enum Status {
		WAITING, WORKING, DONE, DONE_ERRORS, FAILED, CANCELLED, ERRORS
	}

	protected Status status = Status.WAITING;
	int invalidFramesCount = 0;
	int row;

	/**
	 * The thread reads both of these only when it starts, so they must be set before startProcess.
	 * With rotationFactor 0, both the start angle and the step are zero.
	 */
	protected long rotationZeroTime;
	protected int rotationFactor;

	protected double angle;   // current angle
	protected double step;    // angle to be added for each step
	public boolean optimized = false;

	/**
	 * Written by the UI thread in cancelProcess and read by the worker loop, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private int treshold = 5;

	public DerotateWorker(SERReader reader, DerotateUI owner) {
		this.reader = reader;
		this.owner = owner;
		init();
	}

	private void init() {
		computeTreshold();

		Rectangle size = new Rectangle(reader.width, reader.height);
		SystemSettings.getCurrent().setCurrentSize(size);
		File newFile = new File(FileUtil.getPathWithoutExtension(reader.file)
			+ "_derotated" + FileUtil.getExtension(reader.file));
		// The output frames match the input size and are 16-bit whenever the input pixel depth
		// exceeds 8.
		writer = new SERWriter(newFile.toString(), size, reader.pixelDepth > 8);

		progressBar = new JProgressBar();
		progressBar.setMaximum(reader.frameCount);
		progressBar.setBorderPainted(false);
		progressBar.setStringPainted(true);
		progressBar.setString("0%");

		t = new Thread(new Runnable() {
			@Override
			public void run() {
				status = Status.WORKING;
				updateTable();

				// Removes output from an earlier run so the writer starts from an empty file.
				if (new File(writer.filename).exists())
					FileUtil.safeDelete(new File(writer.filename));

				try {
					// Time values count 10000 units per millisecond, matching getMidTime's
					// scaling. For example, with factor 1 a difference of 50,000,000 gives 5000
					// ms. The cast to long comes before the multiplication, so the int factor
					// cannot overflow it.
					long timeDiffInMS = (long) rotationFactor * (reader.time - rotationZeroTime) / 10000;

					// The whole capture's drift is spread evenly over its frames, so frame i uses
					// the start angle plus i times step.
					step = (((double) reader.durationInMS * Ephemerides.JUP_DEG_PER_MS) / reader.frameCount) * rotationFactor;
					angle = (double) timeDiffInMS * Ephemerides.JUP_DEG_PER_MS;

					// A cancel takes effect at the next iteration; the frame in progress is still
					// written.
					for (int i = 0; i < reader.frameCount && !cancelled; i++) {
						reader.nextBytes();

						ImageUtil.deRotate(reader.data, reader.getSize(), null, reader.width,
								reader.height, treshold, angle, 0);

						// deRotate reports failure through a static flag that is read after each
						// call.
						if (ImageUtil.DEROTATE_ERROR)
							invalidFramesCount++;

						angle += step;

						writer.saveData(reader.getFrameDate(i), reader.data);

						// Progress is shown only on frames 0, 50, 100 and so on. For example, at i
						// = 500 of 1000 frames the bar reads 50%.
						if (i % 50 == 0) {
							progressBar.setValue(i);
							progressBar.setString((i * 100 / reader.frameCount) + "%");
							updateTable();
						}

					}
				} catch (Exception ex) {
					status = Status.FAILED;
					updateTable();
				} finally {
					reader.close();
					try {
						writer.finish();
					} catch (IOException ex) {
						status = Status.FAILED;
					}

					// A cancel outranks a failure, a failure outranks frame errors. If every frame
					// was flagged the status is ERRORS; if only some were, it is DONE_ERRORS.
					if (cancelled) {
						status = Status.CANCELLED;
					} else if (status == Status.FAILED) {
						// kept
					} else if (invalidFramesCount == reader.frameCount) {
						status = Status.ERRORS;
					} else if (invalidFramesCount > 0) {
						status = Status.DONE_ERRORS;
					} else {
						status = Status.DONE;
					}

					updateTable();
				}

			}
		});
		// Priority 8 is above Thread.NORM_PRIORITY (5).
		t.setPriority(8);
	}

	/**
	 * Takes the minimum of every second byte in each of five random frames and averages them, then
	 * adds 5. For example, minima 10, 12, 11, 9 and 13 average 11, giving a threshold of 16. A read
	 * stops scanning early once it finds 0.
	 */
	private void computeTreshold() {
		final int calcLoopCount = 5;

		int count = calcLoopCount;
		int histoMin = 0;

		for (int i = 0; i < calcLoopCount; i++) {
			int min = 255;

			// Each pass samples one frame index between 0 and frameCount - 1.
			int nextRandom = MathUtil.nextRandom(0, reader.frameCount - 1);
			byte[] data = reader.getBytes(nextRandom);
			for (int j = 0; j < data.length; j += 2) {
				if ((data[j] & 0xff) < min) {
					min = data[j] & 0xff;
					if (min == 0)
						break;
				}
			}
			histoMin += min;
		}

		treshold = histoMin / count + 5;
		// the worker reads the frames in order from the first one
		reader.setCounter(0);
	}

	@Override
	public int compareTo(DerotateWorker o) {
		return this.reader.getStartDate().compareTo(o.reader.getStartDate());
	}

	public void startProcess() {
		// A Thread can run only once, so only a waiting, never-started worker is launched.
		if ((status == Status.WAITING) && !t.isAlive())
			t.start();
	}

	public void cancelProcess() {
		// A worker that has not started yet is not flagged, and it can still be started later.
		if (t.isAlive()) {
			cancelled = true;
		}
	}

	protected long getMidTime() {
		// Start time plus half the duration in the reader's time units. For example, 60000 ms adds
		// 300,000,000.
		return reader.time + (reader.durationInMS * 10000L) / 2L;
	}

	private void updateTable() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				DerotateTableModel tableModel = (DerotateTableModel) owner.getJTable().getModel();

				// The row is looked up by identity on each update, so it stays correct after the
				// table list is reordered. Columns 5 and 4 are then refreshed.
				int row = tableModel.dataList.indexOf(DerotateWorker.this);
				tableModel.fireTableCellUpdated(row, 5);
				tableModel.fireTableCellUpdated(row, 4);
				owner.updateStatus();
			}
		});
	}

}
