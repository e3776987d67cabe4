package de.lanlenix.firecapture.capture;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.data.avi.AviReader2;
import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.data.ser.gzip.ParallelGZIPInputStream;
import de.lanlenix.firecapture.data.ser.gzip.SERWriterGZIP;
import de.lanlenix.firecapture.profile.SystemSettings;

import ij.IJ;
import ij.ImagePlus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Frames written through the capture converters read back with the same pixels.
 */
class DataConverterFilesTest {

	private static final int W = 6;
	private static final int H = 4;

	@TempDir
	Path dir;

	private final CountDownLatch written = new CountDownLatch(1);

	/** the converters report each written frame to their worker */
	private Worker worker() {
		return new Worker(Capture.getInstance()) {
			@Override
			protected void workDone(Work w) {
				super.workDone(w);
				written.countDown();
			}
		};
	}

	private <T extends DataConverter> T prepare(T converter) {
		converter.setWorker(worker());
		converter.width = W;
		converter.height = H;
		converter.filename = "capture";
		SystemSettings.getCurrent().captureRootDir = dir.toString();
		SystemSettings.getCurrent().autoDir = false;
		return converter;
	}

	@AfterEach
	void mono8() {
		SystemSettings.getCurrent().currentMode = 0;
	}

	private static int pixel16(int x, int y) {
		return 1000 * y + 37 * x + 40000;
	}

	/** 16-bit little-endian samples, as the mono 16 processor hands them on */
	private static byte[] bytes16() {
		byte[] b = new byte[W * H * 2];
		for (int i = 0; i < W * H; i++) {
			int v = pixel16(i % W, i / W);
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) (v >> 8);
		}
		return b;
	}

	private static void assert16(BufferedImage img, ImagePlus ip) {
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, img.getType());
		assertEquals(16, ip.getBitDepth());
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				assertEquals(pixel16(x, y), img.getRaster().getSample(x, y, 0));
				assertEquals(pixel16(x, y), ip.getProcessor().get(x, y));
			}
	}

	@Test
	void tiff16BitReadsBack() throws Throwable {
		File file = dir.resolve("frame.tif").toFile();
		Work work = new Work();
		work.setFilename(file.toString());
		work.setDataBytes(bytes16());
		prepare(new TIFFDataConverter(false)).writeData(work);

		assert16(ImageIO.read(file), IJ.openImage(file.toString()));
	}

	@Test
	void png16BitReadsBack() throws Throwable {
		SystemSettings.getCurrent().currentMode = 2;
		File file = dir.resolve("frame.png").toFile();
		short[] shorts = new short[W * H];
		for (int i = 0; i < shorts.length; i++)
			shorts[i] = (short) pixel16(i % W, i / W);
		Work work = new Work();
		work.setFilename(file.toString());
		work.setDataShorts(shorts);
		prepare(new PNGDataConverter(false)).writeData(work);
		assertTrue(written.await(10, TimeUnit.SECONDS));

		assert16(ImageIO.read(file), IJ.openImage(file.toString()));
	}

	private static byte[] frame8(int n) {
		byte[] b = new byte[W * H];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (n * 50 + i * 3);
		return b;
	}

	@Test
	void aviReadsBackThroughAviReader2() throws Throwable {
		AVIDataConverter converter = prepare(new AVIDataConverter());
		for (int n = 0; n < 3; n++) {
			// AVI frames reach the converter bottom row first (ImageProcessorMono8)
			byte[] image = frame8(n);
			byte[] stored = new byte[image.length];
			for (int y = 0; y < H; y++)
				System.arraycopy(image, y * W, stored, (H - 1 - y) * W, W);
			Work work = new Work();
			work.setDataBytes(stored);
			converter.writeData(work);
		}
		converter.finish();

		AviReader2 reader = new AviReader2(new File(converter.getFilename()));
		assertEquals(3, reader.getFrameCount());
		assertEquals(W, reader.getSize().width);
		assertEquals(H, reader.getSize().height);
		for (int n = 0; n < 3; n++)
			assertArrayEquals(frame8(n), reader.getBytes(n));
	}

	@Test
	void serGzipReadsBackAfterUncompress() throws Throwable {
		SERDataConverterGZIP converter = prepare(new SERDataConverterGZIP());
		for (int n = 0; n < 3; n++) {
			Work work = new Work();
			work.setDataBytes(frame8(n));
			work.setCaptureTime(new Date());
			converter.writeData(work);
		}
		String gz = converter.getFilename();
		converter.finish();

		File ser = dir.resolve("capture.ser").toFile();
		try (InputStream in = new ParallelGZIPInputStream(new FileInputStream(gz))) {
			Files.copy(in, ser.toPath());
		}
		SERWriterGZIP.fixFrameCount(ser.toString(), (int) SERWriterGZIP.guessFrameCount(ser.toString()));
		SERReader reader = new SERReader(ser);
		assertEquals(3, reader.getFrameCount());
		for (int n = 0; n < 3; n++)
			assertArrayEquals(frame8(n), reader.getBytes(n));
	}
}
