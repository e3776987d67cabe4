/*
 * Writes every frame of a capture into one SER file. The SERWriter is created lazily on the first
 * frame from the converter's width, height and the mono16 setting. Each frame is appended with its
 * capture time, and finish closes the writer and settles the file name.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

import loci.formats.FormatException;

public class SERDataConverter extends DataConverter implements IDataConverter {

	private static final String SER = ".ser";

	private SERWriter writer;

	public SERDataConverter() {
		// false: SER output is never zipped.
		super(false);
	}

	@Override
	public void writeData(Work work) throws IOException, InvalidDataException, FormatException {

		// workFinished runs only after the frame is saved; if saving throws, it is skipped.
		getWriter().saveData(work.getCaptureTime(), work.getDataBytes());
		worker.workFinished(work);

	}

	private SERWriter getWriter() throws FormatException, IOException {
		// Deferred to the first frame, so a capture that never delivers a frame creates no file.
		if (writer == null)
			writer = createSerWriter();

		return writer;
	}

	protected SERWriter createSerWriter() throws FormatException, IOException {
		// Protected so subclasses can swap in another writer type.
		return new SERWriter(getFilename(), new Rectangle(width, height), SystemSettings.getCurrent().isMono16());
	}

	@Override
	public String getFileExtension() {
		return SER;
	}

	@Override
	public void finish() throws IOException {
		// With no writer, nothing was written, so finishFilename and super.finish are skipped as
		// well.
		if (writer == null)
			// nothing written yet
			return;

		writer.finish();
		// Clearing the writer makes the next frame start a new file.
		writer = null;

		finishFilename();
		super.finish();
	}

	@Override
	protected OutputStream getOutStream(ZipOutputStream zip) {
		// No stream is needed; all output goes through SERWriter.
		return null;
	}

	@Override
	public boolean isSingleFile() {
		return true;
	}

}
