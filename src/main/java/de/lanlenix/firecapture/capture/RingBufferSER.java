/*
 * Non-colour variant that stores raw frames in SER layout. A header sits at the start, frames
 * begin at SERWriter.HEADER_SIZE, and one timestamp per slot is held in memory and written as a
 * trailer after the last slot when the buffer is finished.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RingBufferSER extends RingBuffer {

	private List<Long> timestamps = new ArrayList<>();

	public RingBufferSER() throws IOException {

		writeHeader();

		// The list gets one entry per slot, each filled with the current time, so bufferData can
		// set any index from 0 to frameCount - 1.
		timestamps = new ArrayList<>(frameCount);

		long payloadSize = getPayloadSize();
		out.seek(payloadSize * frameCount);

		for (int i = 0; i < frameCount; i++) {
			timestamps.add(SERWriter.getTimestampUTC());
		}

		out.seek(getDataOffset());
	}

	@Override
	protected void bufferData(ImageData data) throws IOException, InvalidDataException {

		// This repeats the superclass check so a skipped frame does not overwrite a slot's
		// timestamp.
		if (!ready || snapshot)
			return;

		super.bufferData(data);

		// counter has already been advanced by super.bufferData, so the timestamp goes to the
		// index the counter now holds.
		timestamps.set(counter, SERWriter.getTimestampUTC());
	}

	@Override
	protected void reset() throws IOException, InvalidDataException {
		super.reset();

		// The header is rewritten at offset 0 because reset may have changed frameCount.
		out.seek(0);

		writeHeader();
	}

	@Override
	protected void finish() throws IOException {
		ready = false;
		writeTrailer();
		out.close();
	}

	private void writeTrailer() throws IOException {
		// The trailer starts right after the last frame slot, e.g. HEADER_SIZE + 258 * 2,073,600
		// bytes for 258 frames.
		long pos = getDataOffset() + frameCount * getPayloadSize();

		out.seek(pos);
		SERWriter.writeTrailer(out, timestamps);
	}

	@Override
	protected long getDataOffset() {
		return SERWriter.HEADER_SIZE;
	}

	private void writeHeader() throws IOException {
		SERWriter.writeHeader(out, GuiUtil.width(), GuiUtil.height(), frameCount,
				SystemSettings.getCurrent().isMono16() ? 16 : 8, SERWriter.getTimestampUTC(),
				SERWriter.getTimestampUTC());
	}

	@Override
	protected String getExtension() {
		return ".ser";
	}

}
