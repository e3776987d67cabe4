/*
 * Writes captured frames into AVI files, keeping one writer per filter that is created on that
 * filter's first frame. With extendedAviMode set, it builds the extended writer with an integer
 * frame rate and optional compression. If that writer throws IOException, it falls back to the
 * standard uncompressed writer. finish closes every writer, empties the map, then finalises the
 * filename and the base class state.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.data.avi.AviWriterStandard;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.AVIWriter;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.IAviWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import loci.formats.FormatException;

import nom.tam.util.BufferedDataOutputStream;

public class AVIDataConverter extends DataConverter implements IDataConverter {
	private static final String AVI = ".avi";
	/**
	 * A null filter is a valid HashMap key, so frames without a filter share one writer.
	 */
	private HashMap<Filter, IAviWriter> aviMap = new HashMap<Filter, IAviWriter>();

	public AVIDataConverter() {
		super(false);
	}

	public void writeData(Work data) throws FormatException, IOException, InvalidDataException {
		// workFinished is reported only after saveFrame returns; if writer creation or saving
		// throws, the work is not reported here.
		getAviWriter(data.getFilter()).saveFrame(data.getDataBytes());
		worker.workFinished(data);
	}

	private IAviWriter getAviWriter(Filter filter) throws FormatException, IOException {
		IAviWriter writer = aviMap.get(filter);
		if (writer == null) {
			writer = createWriter(filter);
			aviMap.put(filter, writer);
		}
		return writer;
	}

	private IAviWriter createWriter(Filter filter) throws FormatException, IOException {
		if (getSettings().extendedAviMode == true) {
			return createWriterExtended(filter);
		}
		return createWriterStandard(filter);
	}

	private IAviWriter createWriterExtended(Filter filter) throws FormatException, IOException {
		// Uses the filter's own rate when non-zero, else the measured rate truncated to int with a
		// floor of 1: 29.97 gives 29, 0.6 gives 0 and then 1.
		int fps = (filter != null && filter.getFPS() != 0) ? filter.getFPS() : Math.max(1, (int) Capture.getInstance().getStatistics().getCurrentFPS());
		try {
			IAviWriter writer = new AVIWriter(getFilename(), width, height, fps, getSettings().compressAvi, getSettings().useColorData());
			return writer;
		} catch (IOException e) {
			Log.logInfo("Failed creating extended AVI-Writer - falling back to standard.... " + e);
			// The dialog is queued on the Swing event thread, so the capture thread goes on
			// without waiting for it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(GuiUtil.getRoot(), "There was an error in extended AVI mode - please check error log\n"
						+ "Capture will proceed using standard mode");
				}
			});
			// Clearing the flag in the current settings makes writers created later, such as those
			// for other filters, go straight to standard mode.
			SystemSettings.getCurrent().extendedAviMode = false;
		}
		return createWriterStandard(filter);
	}

	private IAviWriter createWriterStandard(Filter filter) throws FormatException, IOException {
		// The standard writer keeps the fractional rate, so 29.97 stays 29.97; only an exact zero
		// becomes 1.
		double fps = (filter != null && filter.getFPS() != 0) ? filter.getFPS() : Capture.getInstance().getStatistics().getCurrentFPS();
		if (fps == 0) {
			fps = 1;
		}
		AviWriterStandard writer = new AviWriterStandard(width, height, fps, getSettings().useColorData());
		writer.setCompression("Uncompressed");
		writer.setId(getFilename());
		return writer;
	}

	public String getFileExtension() {
		return AVI;
	}

	@Override
	public void finish() throws IOException {
		for (IAviWriter writer : aviMap.values()) {
			writer.finish();
		}
		// A fresh map makes the next capture create new writers instead of reusing finished ones.
		aviMap = new HashMap<Filter, IAviWriter>();

		finishFilename();
		super.finish();
	}

	@Override
	protected BufferedDataOutputStream getOut() {
		return (BufferedDataOutputStream) super.getOut();
	}

	/**
	 * getOut casts to BufferedDataOutputStream, which holds only because this factory builds that
	 * type.
	 */
	protected OutputStream getOutStream(ZipOutputStream zip) {
		return new BufferedDataOutputStream(new BufferedOutputStream(zip));
	}

	public boolean isSingleFile() {
		return true;
	}

}
