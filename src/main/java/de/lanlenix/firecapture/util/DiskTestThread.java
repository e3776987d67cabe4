/*
 * Measures how fast capture files can be written to the capture directory, on a maximum-priority
 * thread that reports progress in an options dialog. run saves the current disc-buffer and
 * direct-write settings. It then writes blank frames at the camera's maximum size in three runs
 * per format: standard AVI once per Buffer value, then extended AVI, compressed extended AVI and
 * SER, each through runTest. Per-run times, averages and throughput are appended to one shared
 * StringBuffer that updateText pushes to the dialog's disk-test area. Settings are restored and
 * the area hidden at the normal end, or through finish once terminate() sets the stop flag.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.common.Buffer;
import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DiskTestThread extends Thread {

	private final static String TEST_EXTENDED = "Extended AVI";
	private final static String TEST_STANDARD = "Standard AVI";
	private final static String TEST_EXTENDED_CODEC = "Extended AVI\n (compressed)";
	private final static String TEST_SER = "SER";

	
	private IFireCam cam;
	private OptionsDialog dialog;
	/**
	 * Volatile so that a call to terminate() from another thread is seen by the frame loops that
	 * poll this flag.
	 */
	private volatile boolean terminate;
	/**
	 * Written only by runOld, which stores the buffer and direct-write pair with the lowest
	 * average time here.
	 */
	private Buffer recommendedBuffer;
	private boolean recommendedDirectDisk;
	/**
	 * Captured at the start of a test so that finish and the normal end can put back the settings
	 * that the test overwrites.
	 */
	private Buffer oldBuffer;
	private boolean oldDiskWrite;
	/**
	 * One byte per pixel at the camera's maximum size, left all zero, and shared with runTest as
	 * the frame data.
	 */
	private byte[] buffer;
	private int width;
	private int height;
	
	public DiskTestThread(IFireCam cam, OptionsDialog dialog) {
		terminate = false;
		oldBuffer = null;
		oldDiskWrite = false;
		recommendedBuffer = Buffer.NONE;
		recommendedDirectDisk = false;
		setPriority(MAX_PRIORITY);
		
		this.cam = cam;
		this.dialog = dialog;
	}

	/**
	 * Sweeps direct writing OFF then ON against every Buffer value, writing uncompressed standard
	 * AVI frames inline instead of through runTest.
	 */
	public void runOld() {
		oldBuffer = SystemSettings.getCurrent().getDiscBuffer();
		oldDiskWrite = SystemSettings.getCurrent().useDirectDiskWrite();
		
		final String testFile = SystemSettings.getCurrent().getCaptureRootDir() + File.separator + "test.avi";
		
		final Rectangle size = cam.getMaxSize();
		
		long minTime = Long.MAX_VALUE;
		
		final int width = size.width;
		final int height = size.height;
		byte[] buffer = new byte[width * height];
		int[] runs = { 250, 500, 1000 };
		// Equals the sum of the run lengths (250+500+1000), so it is the total frame count behind
		// the summed time.
		int frames = 1750;
		
		double mBytes = (buffer.length / 1048576D);
		
		final StringBuffer sb = new StringBuffer();
		sb.append("Starting disk test - This may take some minutes - please wait...\nWriting ");
		for (int runLen : runs) {
			sb.append(runLen + " ");
		}
		sb.append(" frames @ " + width + "x" + height);
		
		for (int direct = 0; direct <= 1; direct++) {
			sb.append("\n");
			sb.append("\nDirect disk writing: " + (direct == 0 ? "OFF" : "ON") + "\t");
			SystemSettings.getCurrent().setDirectWrite(direct == 1 ? true : false);
			
			for (Buffer b : Buffer.values()) {
				long time = 0;
				sb.append("\n");
				sb.append(b == Buffer.NONE ? "Standard          \t" : "Buffer (" + b.toString() + ")\t");
				updateText(sb);

				for (int run = 0; run < runs.length; run++) {
					AviWriterStandard writer = new AviWriterStandard(width, height, 10D, false);
					try {
						new File(testFile).delete();
						long start = 0;
						writer.setCompression("Uncompressed");
						writer.setId(testFile);
						for (int frame = 0; frame < runs[run]; frame++) {
							if (terminate) {
								try {
									writer.finish();
									new File(testFile).delete();
									finish();
									return;
								} catch (Throwable t) {
									finish();
									return;
								}
							}
							// Timing starts only once frame 0 is written, so file creation and
							// first-frame overhead fall outside the measured time.
							if (frame == 1) {
								start = System.currentTimeMillis();
							}
							writer.saveFrame(buffer);
						}
						writer.finish();
		
						long current = (System.currentTimeMillis() - start);
						time += current;
		
						sb.append("\t" + (current) + " ms");
						updateText(sb);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
		
				// Integer division, so the average is truncated to whole milliseconds.
				long avgTime = time / runs.length;
				double bandwidth = ((frames * buffer.length) / (double) time) / 1024D;

				// A strict comparison keeps the earlier combination on a tie, and direct writing
				// OFF is tried first.
				if (avgTime < minTime) {
					minTime = avgTime;
					recommendedBuffer = b;
					recommendedDirectDisk = direct == 1;
				}
		
				sb.append("\tavg: " + avgTime + " ms");
				sb.append("\t" + (bandwidth < 10 ? GuiUtil.DEC_FORMAT_1D.format(bandwidth) : (int) bandwidth) + " MB/s");
				
				updateText(sb);
			}
		}
		SystemSettings.getCurrent().setDirectWrite(oldDiskWrite);
		SystemSettings.getCurrent().setDiscBuffer(oldBuffer);

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dialog.getDiskTestArea().setVisible(false);
				}
			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Unlike runOld, this variant keeps direct writing off throughout and only reports results; it
	 * sets no recommendation.
	 */
	public void run() {
		oldBuffer = SystemSettings.getCurrent().getDiscBuffer();
		oldDiskWrite = SystemSettings.getCurrent().useDirectDiskWrite();
		
		final Rectangle size = cam.getMaxSize();
		
		long minTime = Long.MAX_VALUE;
		
		width = size.width;
		height = size.height;
		buffer = new byte[width * height];
		int[] runs = { 100, 250, 500 };
		// The sum of the run lengths (100+250+500), used as the total frames written per format.
		int frames = 850;
		
		final StringBuffer sb = new StringBuffer();
		sb.append("Starting disk test - This may take some minutes - please wait...\nWriting ");
		for (int runLen : runs) {
			sb.append(runLen + " ");
		}
		sb.append(" frames @ " + width + "x" + height);
		
		String[] tests = { TEST_STANDARD, TEST_EXTENDED, TEST_EXTENDED_CODEC, TEST_SER };
		
		for (String test : tests) {
			sb.append("\n");
			// Direct writing is forced off before every format, so only the standard AVI series
			// varies a setting, namely the disc buffer.
			SystemSettings.getCurrent().setDirectWrite(false);
			if (test.equals(TEST_STANDARD)) {
				sb.append("\n" + test);
				// test the buffer
				for (Buffer b : Buffer.values()) {
					long time = 0;

					SystemSettings.getCurrent().setDiscBuffer(b);
					sb.append("\n  Buffer (" + b.toString() + ")\t");
					updateText(sb);
			
					for (int run = 0; run < runs.length; run++) {
						time += runTest(test, sb, runs[run]);
						// runTest has already called finish and returned 0 when terminated, so
						// this check only needs to leave the loops.
						if (terminate) {
							finish();
							return;
						}
					}
			
					long avgTime = time / runs.length;
					// Throughput in MB/s is the total data over the total seconds. For example, at
					// 640x480 a frame is 0.293 MB, so 850 frames give about 249 MB. Over 5000 ms
					// that is about 49.8 MB/s, which is printed as the integer 49.
					double bandwidth = ((frames * (buffer.length / 1024D / 1024D)) / (time / 1000D));
			
					if (avgTime < minTime) {
						minTime = avgTime;
					}
			
					sb.append("\tavg: " + avgTime + " ms");
					sb.append("\t" + (bandwidth < 10 ? GuiUtil.DEC_FORMAT_1D.format(bandwidth) : (int) bandwidth) + " MB/s");
					
					updateText(sb);
				}
			} else {
				long time = 0;

				sb.append("\n");
				sb.append(test + "  \t");
				updateText(sb);

				for (int run = 0; run < runs.length; run++) {
					time += runTest(test, sb, runs[run]);
					if (terminate) {
						finish();
						return;
					}
				}
		
				long avgTime = time / runs.length;
				double bandwidth = ((frames * (buffer.length / 1024D / 1024D)) / (time / 1000D));
		
				if (avgTime < minTime) {
					minTime = avgTime;
				}
		
				sb.append("\tavg: " + avgTime + " ms");
				sb.append("\t" + (bandwidth < 10 ? GuiUtil.DEC_FORMAT_1D.format(bandwidth) : (int) bandwidth) + " MB/s");
				
				updateText(sb);
			}
		}

		SystemSettings.getCurrent().setDirectWrite(oldDiskWrite);
		SystemSettings.getCurrent().setDiscBuffer(oldBuffer);

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(dialog, "Done");
					dialog.getDiskTestArea().setVisible(false);
				}
			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Writes one run of the given length in the chosen format and returns its elapsed
	 * milliseconds. It returns 0 if the run was stopped or failed, and a failed run then adds
	 * nothing to the caller's sum.
	 */
	private long runTest(String test, StringBuffer sb, int runs) {
		IAviWriter writer = null;
		SERWriter serWriter = null;
		try {
			long time;
			
			// Exactly one writer is created: serWriter for SER and writer for every AVI format,
			// and this flag picks which one to drive and finish.
			boolean useSER = test.equals(TEST_SER);
			if (test.equals(TEST_STANDARD)) {
				writer = new AviWriterStandard(width, height, 10D, false);
				((AviWriterStandard) writer).setCompression("Uncompressed");
				((AviWriterStandard) writer).setId(getTestFile());
			} else if (test.equals(TEST_SER)) {
				serWriter = new SERWriter(getTestFile(), new Rectangle(width, height), false);
			} else {
				// The extended AVI writer runs at 15 fps and turns on compression only for the
				// compressed test.
				writer = new AVIWriter(getTestFile(), width, height, 15,
						test.equals(TEST_EXTENDED_CODEC), false);
			}
			
			// The file is deleted after the writer is set up and before any frame is written.
			new File(getTestFile()).delete();
			long start = 0;
			for (int frame = 0; frame < runs; frame++) {
				if (terminate) {
					if (useSER) serWriter.finish();
					else writer.finish();
					new File(getTestFile()).delete();
					finish();
					return 0;
				}
				if (frame == 1) {
					start = System.currentTimeMillis();
				}
				if (useSER) {
					serWriter.saveData(Timestamp.getDateUT(), buffer);
				} else {
					writer.saveFrame(buffer);
				}
			}
			if (useSER) serWriter.finish();
			else writer.finish();

			// The measured span covers frames 1 to runs-1 and also includes the final finish call.
			time = (System.currentTimeMillis() - start);
			
			sb.append("\t" + (time) + " ms");
			updateText(sb);
			return time;
		} catch (Exception ex) {
			// On failure the partly written test file is closed if possible and removed, and the
			// run adds no time text.
			ex.printStackTrace();
			try {
				if (serWriter != null) serWriter.finish();
				else if (writer != null) writer.finish();
			} catch (Exception e) {
			}
			new File(getTestFile()).delete();
		}
		return 0;
	}
	
	/**
	 * Every format uses the same path, so each run overwrites and removes the previous run's
	 * output.
	 */
	private String getTestFile() {
		// Every format writes to and deletes the same file in the capture directory.
		return SystemSettings.getCurrent().getCaptureRootDir() + File.separator + "test.avi";
	}

	/**
	 * invokeAndWait blocks the test thread until the Swing event thread has shown the text, and
	 * interruption or errors there are ignored.
	 */
	private void updateText(final StringBuffer sb) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dialog.getDiskTestArea().setText(sb.toString());
					dialog.getDiskTestArea().updateUI();
				}
			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
		}
	}
	
	/**
	 * Restores the saved settings and hides the progress area. It is used on the stop path in
	 * place of the normal end-of-run code.
	 */
	private void finish() {
		try {
			SystemSettings.getCurrent().setDirectWrite(oldDiskWrite);
			SystemSettings.getCurrent().setDiscBuffer(oldBuffer);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dialog.getDiskTestArea().setVisible(false);
				}
			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
		}
	}
	
	/**
	 * Only sets the flag; the test stops at the next frame boundary, where the writer is closed
	 * and the test file deleted.
	 */
	public void terminate() {
		terminate = true;
	}
}
