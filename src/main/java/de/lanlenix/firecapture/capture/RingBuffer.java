/*
 * Keeps a fixed-size file of the most recent camera frames so they can be saved on demand as an
 * emergency snapshot. One static instance is created lazily by buffer(), but only while emergency
 * snapshots are enabled and both folders exist; the subclass is SER for non-colour data and AVI
 * for colour data. Each subclass writes its container header and reports the offset where frame
 * data begins. bufferData then writes frames in sequence and seeks back to that offset when the
 * counter wraps, overwriting the oldest frames. snapshot() stops buffering and, on a background
 * thread, lets the subclass finish the container, then moves or copies the file to the snapshot
 * folder and clears the instance so the next buffer() call starts over.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Beep;
import de.lanlenix.firecapture.util.BufferedRandomAccessOutputStream;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.Timestamp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

public abstract class RingBuffer {

	/**
	 * The only live buffer; null when buffering is off, after dispose(), or once a snapshot has
	 * finished.
	 */
	private static RingBuffer Instance = null;

	/**
	 * Field initializers run before the subclass constructors, so the file name comes from the
	 * ring buffer folder that is current when the instance is built.
	 */
	protected File file = getBufferFile();
	protected BufferedRandomAccessOutputStream out = new BufferedRandomAccessOutputStream(file.toString());

	protected int frameCount;
	protected int counter;
	protected boolean ready;
	protected boolean snapshot;

	public RingBuffer() throws IOException {
		computeFrameCount();
	}

	protected void computeFrameCount() {
		// The setting is multiplied by 1024*1024, so it is read as megabytes, and the long cast
		// keeps the product from overflowing int; e.g. 512 MB with a 2,073,600-byte frame gives
		// 536,870,912 / 2,073,600 = 258 frames (integer division).
		frameCount = (int) ((long) SystemSettings.getCurrent().ringBufferSize * 1024 * 1024 / getPayloadSize());
	}

	public static RingBuffer getInstance() {
		return Instance;
	}

	public static void resetInstance() {
		if (Instance != null) {
			try {
				Instance.reset();
				// ready starts out false and is set only after a successful reset, so a failed
				// reset leaves bufferData ignoring every frame.
				Instance.ready = true;
			} catch (Exception e) {
				Log.logError("RingBuffer: " + getBufferFile() + " ->resetInstance", e);
				Instance.ready = false;
			}
		}
	}

	public static void resetAndNew() {
		dispose();
		create();
	}

	public static void dispose() {
		if (Instance != null) {
			Instance.ready = false;
			try {
				Instance.out.close();
			} catch (IOException e) {
				Log.logError("RingBuffer: " + getBufferFile() + " ->dispose", e);
			}
			Instance = null;
		}

		// The buffer file is deleted even when no instance exists, which removes a file left in
		// the current folder.
		if (getBufferFile().exists())
			getBufferFile().delete();
	}

	private static boolean canCreate() {
		boolean canCreate = true;
		for (String dir : new String[] { SystemSettings.getCurrent().ringBufferDir,
				SystemSettings.getCurrent().snapshotDir }) {
			// If either folder is empty or missing, the feature is switched off and both folders
			// fall back to the user's home directory, so create() will not try again until the
			// option is turned back on.
			if (!StringUtil.notEmpty(dir) || !new File(dir).exists()) {
				SystemSettings.getCurrent().useEmergencySnapshot = false;
				SystemSettings.getCurrent().ringBufferDir = System.getProperty("user.home");
				SystemSettings.getCurrent().snapshotDir = System.getProperty("user.home");

				canCreate = false;
			}
		}
		if (!canCreate) {
			// disable checkbox

			if (OptionsDialog.getInstance().snapshotCheckBox != null
					&& OptionsDialog.getInstance().snapshotCheckBox.isSelected())
				OptionsDialog.getInstance().snapshotCheckBox.doClick();

			GuiUtil.showWarning(Resource.getString("RingBuffer.FolderInvalid"));
			return false;
		}

		return true;
	}

	private static void create() {

		// canCreate() runs only when the option is on, because && stops early; this avoids its
		// settings changes and warning dialog otherwise.
		if (SystemSettings.getCurrent().useEmergencySnapshot && canCreate()) {
			try {
				Instance = (!SystemSettings.getCurrent().useColorData()) ? new RingBufferSER()
						: new RingBufferAVI();
				// The subclass constructor has already written its header; resetInstance marks the
				// buffer ready.
				resetInstance();
				Log.logInfo("RingBuffer created: " + getBufferFile());
			} catch (Exception e) {
				Log.logError("RingBuffer: " + getBufferFile() + " -> create", e);
				SystemSettings.getCurrent().useEmergencySnapshot = false;
				GuiUtil.showErrorDialog(e, Resource.getString("RingBuffer.Error"));
			}
		}
	}

	public static void snapshot() {
		// Setting snapshot first makes bufferData drop frames at once, and any further snapshot()
		// call is ignored until the thread clears Instance.
		if (Instance != null && !Instance.snapshot) {
			Instance.snapshot = true;
			Instance.ready = false;

			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// finish writes the container's closing data before the stream is closed;
						// a file moved without it would lack its trailer or index.
						Instance.finish();
						Instance.out.close();

						File snapshotFile = Instance.getSnapshotFile();

						// renameTo returns false when the file cannot be moved, so the bytes are
						// copied instead and the buffer file stays in place.
						if (!getBufferFile().renameTo(snapshotFile))
							// rename failed: copy the buffer file instead
							try (FileOutputStream snapshotOut = new FileOutputStream(snapshotFile)) {
								Files.copy(Paths.get(getBufferFile().getPath()), snapshotOut);
							} catch (Exception e) {
								Log.logError("Error: snapshot of ringbuffer: " + getBufferFile() + " to: "
										+ snapshotFile + " failed !");
								GuiUtil.showWarning(Resource.getString("RingBuffer.SnapshotError"));
							}
						else {
							Beep.shortBeepHigh();
							Log.logInfo("Ringbuffer snapshot: " + snapshotFile + " created");
						}

					} catch (IOException e) {
						Log.logError("RingBuffer: " + getBufferFile() + " ->snapshot", e);
						GuiUtil.showWarning(Resource.getString("RingBuffer.SnapshotError"));
					} finally {
						// Cleared on every outcome, so the next buffer() call builds a new buffer
						// file.
						Instance = null;
					}
				}
			});
			t.start();
		}
	}

	public static void buffer(ImageData data) {

		try {
			// Frames are the trigger for lazy creation; errors are only logged so capture keeps
			// running.
			if (Instance == null)
				create();
			if (Instance != null)
				Instance.bufferData(data);
		} catch (Exception e) {
			Log.logError("RingBuffer: " + getBufferFile() + " ->bufferData", e);
		}
	}

	protected void reset() throws IOException, InvalidDataException {
		ready = false;
		// If the ring buffer folder setting has changed since this file was chosen, the stream
		// moves to the new folder before the frame count is recomputed.
		if (file.compareTo(getBufferFile()) != 0)
			updateBufferFolder();

		computeFrameCount();
	}

	private void updateBufferFolder() {
		ready = false;
		try {
			out.close();
			FileUtil.safeDelete(file);
			file = getBufferFile();
			out = new BufferedRandomAccessOutputStream(file.toString());
			out.flush();
		} catch (IOException e) {
			Log.logError("RingBuffer: " + getBufferFile() + " ->updateBufferFolder", e);
		}
	}

	protected void bufferData(ImageData data) throws IOException, InvalidDataException {

		if (!ready || snapshot)
			return;

		// On reaching frameCount - 1 the counter is set to -1 and the stream returns to the data
		// offset, so the increment after the next write leaves the counter at 0, matching the slot
		// just written at the start.
		if (counter == frameCount - 1) {
			counter = -1;
			out.seek(getDataOffset());
		}

		writeData(data);

		counter++;
	}

	protected void writeData(ImageData data) throws IOException, InvalidDataException {
		out.write(data.bytePixels);
	}

	protected abstract void finish() throws IOException;

	public static File getBufferFile() {
		return new File(SystemSettings.getCurrent().ringBufferDir, "ringbuffer");
	}

	protected File getSnapshotFile() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
		// The name holds the current UT time to the second plus the subclass's extension.
		String snapshot = "Snapshot_" + f.format(Timestamp.getDateUT()) + "UT" + getExtension();
		return new File(SystemSettings.getCurrent().snapshotDir, snapshot);
	}

	protected int getPayloadSize() {
		// The frame size in bytes reported by the current processor; it determines frameCount and
		// the length of each stored frame.
		return SystemSettings.getCurrent().getProcessor().getPayloadSize();
	}

	protected abstract String getExtension();

	protected abstract long getDataOffset();

	public static void main(String[] args) {
		
	}

	public int getFrameCount() {
		return frameCount;
	}

}
