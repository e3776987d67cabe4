/*
 * Writes captured frames as PNG files through the Bio-Formats APNGWriter, as 8-bit mono, 16-bit
 * mono or RGB. Outside zip mode each frame is written on a shared thread pool. In zip mode the
 * frame is written to its own file on the caller's thread, copied into the next zip entry and then
 * deleted. The worker is told a frame is finished as soon as its PNG file has been written or
 * writing has failed.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipOutputStream;

import loci.common.DataTools;
import loci.formats.FormatException;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;
import loci.formats.out.APNGWriter;

public class PNGDataConverter extends DataConverter implements IDataConverter {

	private static final String PNG = ".png";

	/**
	 * Shared by every instance; this bounds how many PNG files are written at once.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(SystemInfo.getProcessorsCount());

	/**
	 * Read once in the constructor, so the bit depth and colour mode stay fixed for this
	 * converter's lifetime.
	 */
	private boolean use16Bit;
	private boolean color;

	public PNGDataConverter(boolean zipData) {
		super(zipData);
		this.use16Bit = getSettings().isMono16();
		this.color = SystemSettings.getCurrent().useColorData();
	}

	@Override
	public void writeData(Work work) throws FormatException, IOException {
		if (zipData) {
			// written to its own file first, then moved into the zip
			File png = new File(work.getFilename());
			// run() is called directly so the file is complete before it is copied. run() also
			// calls workFinished before the copy.
			new PNGWriterThread(work).run();
			putNextZipEntry(png.toString());
			Files.copy(png.toPath(), out);
			out.flush();
			png.delete();
			return;
		}
		executor.execute(new PNGWriterThread(work));
	}

	public class PNGWriterThread implements Runnable {

		private Work work;

		public PNGWriterThread(Work work) {
			this.work = work;
		}

		/**
		 * Describes a single plane: Z and T are 1, C is 3 for colour or 1 for mono, and the pixel
		 * type follows use16Bit.
		 */
		private IMetadata getMetadata() {

			IMetadata meta = MetadataTools.createOMEXMLMetadata();
			meta.createRoot();

			// Declared little-endian to match the byte order from shortsToBytes(..., true) in
			// run.
			meta.setPixelsBigEndian(Boolean.FALSE, 0, 0);
			meta.setPixelsDimensionOrder("XYCZT", 0, 0);
			meta.setPixelsPixelType(use16Bit ? "uint16" : "uint8", 0, 0);
			meta.setPixelsSizeX(width, 0, 0);
			meta.setPixelsSizeY(height, 0, 0);
			meta.setPixelsSizeZ(1, 0, 0);
			meta.setPixelsSizeC(color ? 3 : 1, 0, 0);
			meta.setPixelsSizeT(1, 0, 0);

			meta.setLogicalChannelSamplesPerPixel(color ? 3 : 1, 0, 0);
			return meta;
		}

		@Override
		public void run() {

			APNGWriter writer = null;
			try {

				writer = new APNGWriter();
				writer.setMetadataRetrieve(getMetadata());
				writer.setId(work.getFilename());

				// Colour data is packed RGB ints, so it goes through a BufferedImage; mono data is
				// passed on as raw bytes.
				if (color) {
					BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					image.getRaster().setDataElements(0, 0, width, height, work.getDataRgb());
					writer.saveImage(image, true);
				} else {
					if (!use16Bit) {
						writer.saveBytes(work.getDataBytes(), true);
					} else {
						// true selects little-endian order, matching the metadata; for example,
						// 0x1234 becomes the bytes 0x34, 0x12.
						writer.saveBytes(DataTools.shortsToBytes(work.getDataShorts(), true), true);
					}
				}

				writer.close();
				// Nulled after a successful close so finally closes the writer only when an
				// exception came first.
				writer = null;

			} catch (Exception e) {
				Log.logError(getClass().getName() + " -> could not write data ", e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						Log.logError(getClass().getName() + " -> could not close writer ", e);
					}
				}
			}

			// Reached after a caught exception too, so the worker is told even when writing
			// failed.
			worker.workFinished(work);
			work = null;
		}
	}

	@Override
	protected OutputStream getOutStream(ZipOutputStream zip) {
		return new DataOutputStream(new BufferedOutputStream(zip));
	}

	@Override
	public String getFileExtension() {
		// In zip mode the base class picks the extension of the archive.
		return zipData ? super.getFileExtension() : PNG;
	}
}
