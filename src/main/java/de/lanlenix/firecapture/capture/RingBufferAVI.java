/*
 * Colour variant that lays out a complete AVI in advance: the writer's header plus frameCount
 * blank frames. It records where those frames start and end, then overwrites them in place as
 * frames arrive. reset rebuilds the whole layout from byte 0, and finish hands the writer the
 * frame count and the recorded end position.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.data.avi.AviWriterStandard;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;
import java.io.IOException;

public class RingBufferAVI extends RingBuffer {

	AviWriterStandard writer;
	byte[] data;

	/**
	 * Subclass field initializers run after the superclass constructor but before this
	 * constructor's body, so useColor is set before createWriter uses it.
	 */
	private boolean useColor = SystemSettings.getCurrent().useColor();

	long dataStart;
	long dataEnd;

	public RingBufferAVI() throws IOException, InvalidDataException {
		// A blank frame of payload size; it fills the preallocated slots and is later the target
		// buffer for colour conversion.
		data = new byte[getPayloadSize()];

		createWriter();
	}

	private void createWriter() throws IOException, InvalidDataException {
		writer = new AviWriterStandard(out, frameCount, GuiUtil.width(), GuiUtil.height(),
				Capture.getInstance().getStatistics().getCurrentFPS(), useColor);

		// Position just after the header, where the first frame slot begins.
		dataStart = out.getFilePointer();

		for (int i = 0; i < frameCount; i++)
			writer.saveFrame(data);

		dataEnd = out.getFilePointer();
		// Rewinding here makes the first real frame overwrite the first blank slot.
		out.seek(dataStart);
	}

	@Override
	protected void reset() throws IOException, InvalidDataException {
		super.reset();

		// super.reset may have changed the folder or frameCount, so the header and all blank slots
		// are rewritten from the start of the file.
		out.seek(0);
		createWriter();
		ready = true;
	}

	@Override
	protected void writeData(ImageData imageData) throws IOException, InvalidDataException {
		if (useColor)
			writer.saveFrame(ImageUtil.cloneColor(imageData.rgbPixels, data, new Rectangle(GuiUtil.width(), GuiUtil.height()), true));
		else
			writer.saveFrame(imageData.bytePixels);
	}

	@Override
	protected void finish() throws IOException {
		writer.finish(frameCount, dataEnd);
		out.close();
	}

	@Override
	protected long getDataOffset() {
		return dataStart;
	}

	@Override
	protected String getExtension() {
		return ".avi";
	}

}
