/*
 * Writes gzip-compressed SER files with SERWriterGZIP and runs the SERUncompress program in its
 * own JVM through Start, which drops the files on the program's first frame. The .ser files
 * written beside the inputs are then checked byte by byte. A truncated gzip must make the run
 * fail. writeGzip sets the colour flags of the shared SystemSettings before writing, and monoAgain
 * resets isColorCam after each test.
 */
package de.lanlenix.firecapture.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.data.ser.gzip.SERWriterGZIP;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under a display (xvfb-run -a). */
class SERUncompressTest {

	private static final int W = 32;
	private static final int H = 24;
	private static final int FRAMES = 5;

	@TempDir
	Path dir;

	@AfterEach
	void monoAgain() {
		SystemSettings.getCurrent().isColorCam = false;
	}

	/**
	 * Starts the program, drops the files on its window and waits until the program ends.
	 */
	public static class Start {
		public static void main(String[] args) throws Exception {
			// Exits with 2 after 60 s if the program has not ended by then. As a daemon thread it
			// does not keep the JVM alive on its own.
			Thread watchdog = new Thread(() -> {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				}
				System.exit(2);
			});
			watchdog.setDaemon(true);
			watchdog.start();
			SERUncompress.main(new String[0]);
			File[] files = Arrays.stream(args).map(File::new).toArray(File[]::new);
			// Assumes SERUncompress.main has already created its frame, which is the only target
			// the files are dropped on.
			FileDrop.drop(Frame.getFrames()[0], files);
		}
	}

	private static byte[] frame(int f, int bytesPerPixel) {
		byte[] b = new byte[W * H * bytesPerPixel];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 7 + f * 13);
		return b;
	}

	private File writeGzip(String name, boolean colour) throws Exception {
		SystemSettings.getCurrent().isColorCam = colour;
		SystemSettings.getCurrent().isRawBayer = false;
		File f = dir.resolve(name).toFile();
		SERWriterGZIP writer = new SERWriterGZIP(f.toString(), new Rectangle(W, H), false);
		for (int i = 0; i < FRAMES; i++)
			writer.saveData(new Date(), frame(i, colour ? 3 : 1));
		writer.finish();
		return f;
	}

	private static void assertUncompressed(File ser, int bytesPerPixel) throws Exception {
		byte[] b = Files.readAllBytes(ser.toPath());
		int frameSize = W * H * bytesPerPixel;
		// The SER header, then the frames back to back, then an 8-byte timestamp per frame. Mono:
		// header + 5 × 768 + 40 bytes.
		assertEquals(SERWriter.HEADER_SIZE + FRAMES * frameSize + FRAMES * 8, b.length);
		ByteBuffer header = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		// The frame count is a little-endian int at FRAME_COUNT_OFFSET of the header.
		assertEquals(FRAMES, header.getInt(SERWriter.FRAME_COUNT_OFFSET), ser.getName());
		for (int i = 0; i < FRAMES; i++) {
			int from = SERWriter.HEADER_SIZE + i * frameSize;
			assertArrayEquals(frame(i, bytesPerPixel), Arrays.copyOfRange(b, from, from + frameSize));
		}
	}

	@Test
	void droppedSerGzFilesComeBackAsSerWithTheirFrameCount() throws Exception {
		File mono = writeGzip("moon.ser.gz", false);
		File colour = writeGzip("sun.ser.gz", true);

		WorkingDir.run(dir, Start.class, mono.toString(), colour.toString());

		// The output keeps the input name without .gz, in the same folder.
		assertUncompressed(dir.resolve("moon.ser").toFile(), 1);
		assertUncompressed(dir.resolve("sun.ser").toFile(), 3);
	}

	@Test
	void damagedSerGzEndsTheProgramAsFailed() throws Exception {
		File gz = writeGzip("moon.ser.gz", false);
		byte[] b = Files.readAllBytes(gz.toPath());
		// Cuts the compressed file to half its length.
		Files.write(gz.toPath(), Arrays.copyOf(b, b.length / 2));

		AssertionError e = assertThrows(AssertionError.class, () -> WorkingDir.run(dir, Start.class, gz.toString()));
		// WorkingDir.run reports the failed program with an AssertionError whose message starts
		// with Start failed.
		assertTrue(e.getMessage().startsWith("Start failed"), e.getMessage());
	}
}
