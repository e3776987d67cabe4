/*
 * Turns captured frames into JPEG images, either written one by one into the shared zip stream or
 * saved as separate files by a thread pool. init must run before writeData because it sets the
 * image size and the colour mode that createImage reads. createImage builds the image, getParam
 * sets the quality, and createWriter picks the encoder. In both paths worker.workFinished is
 * called for each frame once its bytes are written, or once writing has failed.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPGDataConverter extends DataConverter implements IDataConverter {

	/**
	 * Static, so every converter instance shares one pool; at most one file write runs per
	 * reported processor at a time.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(SystemInfo.getProcessorsCount());

	private static final String JPG = ".jpg";

	Dimension size;

	boolean color;

	public JPGDataConverter(boolean zipData) {
		super(zipData);
	}

	@Override
	public void init(Capture capture) throws FileNotFoundException {
		super.init(capture);
		this.color = SystemSettings.getCurrent().useColorData();
		this.size = new Dimension(capture.dimensions.width, capture.dimensions.height);
	}

	private BufferedImage createImage(Work work) {

		// Colour frames use packed RGB ints from getDataRgb, with one int per pixel; mono frames
		// use one byte per pixel from getDataBytes.
		var img = new BufferedImage(size.width, size.height, color ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);

		// With a null work the image stays blank, all zero.
		if (work != null) {
			img.getRaster().setDataElements(0, 0, size.width, size.height, //
					color ? work.getDataRgb() : work.getDataBytes());
		}

		return img;
	}

	private ImageWriter createWriter() {
		// Uses the first registered JPEG writer; next() throws NoSuchElementException if none is
		// installed.
		return ImageIO.getImageWritersByFormatName("jpeg").next();
	}

	private ImageWriteParam getParam(ImageWriter writer) {
		var param = writer.getDefaultWriteParam();
		// Explicit mode is needed, or setCompressionQuality throws IllegalStateException.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Maps a 0 to 100 setting onto ImageIO's 0 to 1 scale; for example, 85 becomes 0.85f.
		param.setCompressionQuality(getSettings().jpgQuality / 100f);
		return param;
	}

	@Override
	public void writeData(Work work) throws IOException {

		BufferedImage img = createImage(work);
		// Zip entries go into one shared stream, so each frame is encoded fully on the caller's
		// thread before the next entry can start.
		if (zipData) {
			putNextZipEntry(work.getFilename());
			ImageWriter writer = createWriter();
			ImageOutputStream os = ImageIO.createImageOutputStream(out);
			writer.setOutput(os);
			writer.write(null, new IIOImage(img, null, null), getParam(writer));
			writer.dispose();
			// The image stream is closed before out is flushed, so its buffered bytes reach out
			// first.
			os.close();
			out.flush();

			worker.workFinished(work);
		} else {
			// Returns at once; JPGWriterThread reports completion when its file is done.
			executor.execute(new JPGWriterThread(work, createImage(work)));
		}
	}

	public class JPGWriterThread implements Runnable {

		private Work work;
		private BufferedImage img;

		public JPGWriterThread(Work work, BufferedImage img) {
			this.work = work;
			this.img = img;
		}

		@Override
		public void run() {

			ImageOutputStream os = null;
			ImageWriter writer = null;
			FileOutputStream fos = null;

			try {

				// A global ImageIO switch: image streams buffer in memory instead of temporary
				// files.
				ImageIO.setUseCache(false);

				fos = new FileOutputStream(work.getFilename());
				os = ImageIO.createImageOutputStream(fos);
				writer = createWriter();
				writer.setOutput(os);
				writer.write(null, new IIOImage(img, null, null), getParam(writer));

			} catch (Exception e) {
				Log.logError(getClass().getName() + " -> could not write data ", e);
			} finally {
				if (writer != null)
					writer.dispose();
				if (os != null) {
					try {
						os.flush();
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				os = null;
				fos = null;
				writer = null;

				// Runs in finally, so the worker is told even when encoding or closing failed.
				worker.workFinished(work);
				work = null;
				img = null;
			}
		}
	}

	@Override
	protected OutputStream getOutStream(ZipOutputStream zip) {
		return new DataOutputStream(new BufferedOutputStream(zip));
	}

	@Override
	public String getFileExtension() {
		// In zip mode the base class picks the extension of the archive.
		return zipData ? super.getFileExtension() : JPG;
	}

}
