package de.lanlenix.firecapture.capture;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.data.avi.AviReader2;
import de.lanlenix.firecapture.data.ser.SERReader;
import de.lanlenix.firecapture.data.ser.gzip.ParallelGZIPInputStream;
import de.lanlenix.firecapture.data.ser.gzip.SERWriterGZIP;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.Dialogs;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.preprocessing.ContrastHelper;
import de.lanlenix.firecapture.profile.SystemSettings;

import ij.IJ;
import ij.ImagePlus;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Captures with the dummy camera, each started as the capture button starts it and stopped by its
 * limit, in a program run of its own: working folder, settings file, planet profile and the
 * camera's SER file are made here. Every file type offered is read back with the frames captured.
 */
class CaptureFileTypesTest {

	private static final int W = 64;
	private static final int H = 48;
	/** frames in the camera's file, played in a loop */
	private static final int SRC = 4;
	/** the frame limit, more than the file holds */
	private static final int LIMIT = 6;

	@TempDir
	Path dir;

	/** a gradient per frame, so a flipped, shifted or swapped frame does not match */
	private static int pixel(int x, int y, int k, boolean b16) {
		return b16 ? 1000 + 100 * x + 50 * y + 3000 * k : 10 + x + y + 30 * k;
	}

	private void writeSer(Path file, boolean b16) throws Exception {
		int bytes = b16 ? 2 : 1;
		ByteBuffer b = ByteBuffer.allocate(de.lanlenix.firecapture.data.ser.SERWriter.HEADER_SIZE + SRC * W * H * bytes + SRC * 8).order(ByteOrder.LITTLE_ENDIAN);
		b.put("LUCAM-RECORDER".getBytes()).putInt(0).putInt(0).putInt(0).putInt(W).putInt(H).putInt(8 * bytes).putInt(SRC);
		b.put(new byte[120]).putLong(0).putLong(0);
		for (int k = 0; k < SRC; k++)
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					if (b16)
						b.putShort((short) pixel(x, y, k, true));
					else
						b.put((byte) pixel(x, y, k, false));
		Files.createDirectories(file.getParent());
		Files.write(file, b.array());
	}

	/**
	 * Starts the program on the dummy camera and captures each case ("TYPE" or "TYPE+zip", then
	 * optionally "/LIMIT" in the settings form and "/COMMAND" for actions run before the capture).
	 * Returns the file the capture reports for each case.
	 */
	private List<Path> capture(String settings, boolean b16, String... cases) throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "captureRootDir=" + dir.resolve("out")
				+ "\ncreateSubDirs=true\nfilenameProperties=TIME,CAPTURECOUNT,FILTER\nprofile=Jup\n" + settings);
		Files.createDirectories(dir.resolve("out"));
		Files.createDirectories(dir.resolve("profiles"));
		Files.writeString(dir.resolve("profiles/Jup.cap"), "name=Jupiter\nshortname=Jup\nplanet=5\nstackFrames=2\n");
		writeSer(dir.resolve("testImages/jup/jup.ser"), b16);

		List<String> args = new ArrayList<>(List.of(b16 ? "16" : "8"));
		args.addAll(List.of(cases));
		WorkingDir.run(dir, CaptureFileTypesTest.class, args.toArray(new String[0]));

		List<Path> files = new ArrayList<>();
		for (String line : Files.readAllLines(dir.resolve("captured.txt")))
			files.add(Path.of(line));
		assertEquals(cases.length, files.size());
		// one session record per capture under its header line
		assertEquals(cases.length + 1, Files.readAllLines(dir.resolve("session.dat")).size());
		return files;
	}

	/** the frames of one capture, samples top row first, colour as R, G, B */
	private static List<int[]> read(Path file, String captureCase) throws Exception {
		FileType type = FileType.valueOf(captureCase.split("\\+")[0]);
		List<int[]> frames = new ArrayList<>();
		String name = file.getFileName().toString();
		if (type == FileType.SER_GZIP) {
			Path ser = file.resolveSibling("uncompressed.ser");
			try (InputStream in = new ParallelGZIPInputStream(Files.newInputStream(file))) {
				Files.copy(in, ser);
			}
			SERWriterGZIP.fixFrameCount(ser.toString(), (int) SERWriterGZIP.guessFrameCount(ser.toString()));
			file = ser;
		}
		if (type.isSER()) {
			SERReader r = new SERReader(file.toFile());
			for (int i = 0; i < r.getFrameCount(); i++)
				frames.add(samples(r.getBytes(i), r.pixelDepth > 8, r.isColor()));
			r.close();
		} else if (type == FileType.AVI) {
			AviReader2 r = new AviReader2(file.toFile());
			for (int i = 0; i < r.getFrameCount(); i++)
				frames.add(samples(r.getBytes(i), false, r.isColor()));
		} else if (type == FileType.FIT_CUBES) {
			for (Object plane : (Object[]) new Fits(file.toFile()).readHDU().getKernel())
				frames.add(fits(plane));
		} else if (name.endsWith(".zip")) {
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null;)
					frames.add(image(type, zip.readAllBytes()));
			}
		} else {
			String base = name.substring(0, name.lastIndexOf('.'));
			for (int i = 0; i < LIMIT; i++) {
				Path f = file.resolveSibling(String.format("%s_%04d.%s", base, i, type.getExtension()));
				frames.add(image(type, Files.readAllBytes(f)));
				if (type == FileType.TIF) {
					// ImageJ opens the TIFF the same way
					ImagePlus ip = IJ.openImage(f.toString());
					assertEquals(16, ip.getBitDepth());
					assertEquals(frames.get(i)[W + 1], ip.getProcessor().get(1, 1));
				}
			}
		}
		return frames;
	}

	private static int[] samples(byte[] b, boolean b16, boolean bgr) {
		int[] v = new int[b16 ? b.length / 2 : b.length];
		for (int i = 0; i < v.length; i++)
			v[i] = b16 ? (b[2 * i] & 0xff) | (b[2 * i + 1] & 0xff) << 8 : b[bgr ? i + 2 - 2 * (i % 3) : i] & 0xff;
		return v;
	}

	private static int[] image(FileType type, byte[] bytes) throws Exception {
		if (type.isFITS())
			return fits(new Fits(new ByteArrayInputStream(bytes)).readHDU().getKernel());
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
		return img.getRaster().getPixels(0, 0, W, H, (int[]) null);
	}

	/** FITS rows run from the bottom of the frame up */
	private static int[] fits(Object plane) {
		Object[] rows = (Object[]) plane;
		int[] v = new int[W * H];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				Object row = rows[H - 1 - y];
				v[y * W + x] = row instanceof byte[] ? ((byte[]) row)[x] & 0xff : ((short[]) row)[x];
			}
		return v;
	}

	/**
	 * Mean difference to source frame k; colour frames debayered from the grey gradient hold it in
	 * all three channels, checked away from the border.
	 */
	private static double diff(int[] got, int k, boolean b16, boolean colour, int scale) {
		assertEquals(W * H * (colour ? 3 : 1), got.length);
		double sum = 0;
		int n = 0;
		for (int i = 0; i < got.length; i++) {
			int p = colour ? i / 3 : i;
			int x = p % W;
			int y = p / W;
			if (colour && (x == 0 || y == 0 || x == W - 1 || y == H - 1))
				continue;
			sum += Math.abs(got[i] - pixel(x, y, k, b16) / scale);
			n++;
		}
		return sum / n;
	}

	/** LIMIT frames, each the next of the looped source, the first any of them */
	private static void assertFrames(List<int[]> frames, String captureCase, boolean b16, boolean colour, int scale, double tolerance) {
		assertEquals(LIMIT, frames.size(), captureCase);
		int first = 0;
		for (int k = 1; k < SRC; k++)
			if (diff(frames.get(0), k, b16, colour, scale) < diff(frames.get(0), first, b16, colour, scale))
				first = k;
		for (int i = 0; i < LIMIT; i++)
			assertTrue(diff(frames.get(i), (first + i) % SRC, b16, colour, scale) <= tolerance, captureCase + " frame " + i);
	}

	private static Path assertInfoFile(Path file) throws Exception {
		String s = file.toString();
		Path txt = Path.of(s.substring(0, s.lastIndexOf('.')) + ".txt");
		assertTrue(Files.readAllLines(txt).contains("Frames captured=" + LIMIT), txt.toString());
		return txt;
	}

	@Test
	void mono8BitFilesHoldTheCapturedFrames() throws Exception {
		String[] cases = { "SER", "SER_GZIP", "AVI", "FIT", "FIT_CUBES", "BMP", "JPG", "PNG", "FIT+zip", "BMP+zip",
				"JPG+zip", "PNG+zip" };
		List<Path> files = capture("", false, cases);
		Set<Path> infoFiles = new HashSet<>();
		for (int i = 0; i < cases.length; i++) {
			assertTrue(files.get(i).startsWith(dir.resolve("out/Jup")), files.get(i).toString());
			assertFrames(read(files.get(i), cases[i]), cases[i], false, false, 1, cases[i].startsWith("JPG") ? 2 : 0);
			infoFiles.add(assertInfoFile(files.get(i)));
		}
		// each capture named by its own number
		assertEquals(cases.length, infoFiles.size());

		// Jupiter profile: frames 2 and 3 of the first capture (SER) stacked, and a sharpened copy;
		// named at the start time, which the SER file may have left for its mid time
		Path stacked;
		try (var list = Files.list(files.get(0).getParent())) {
			stacked = list.filter(f -> f.toString().endsWith("_1_L_2Frames_stacked.png")).findFirst().orElseThrow();
		}
		List<int[]> frames = read(files.get(0), "SER");
		assertEquals((frames.get(1)[W + 1] + frames.get(2)[W + 1]) / 2, ImageIO.read(stacked.toFile()).getRaster().getSample(1, 1, 0));
		assertTrue(Files.exists(Path.of(stacked.toString().replace(".png", "_sharpen.png"))));
	}

	@Test
	void mono16BitFilesHoldTheCapturedFrames() throws Exception {
		String[] cases = { "SER", "SER_GZIP", "FIT", "FIT_CUBES", "TIF", "PNG", "FIT+zip", "TIF+zip", "PNG+zip" };
		List<Path> files = capture("", true, cases);
		for (int i = 0; i < cases.length; i++)
			// FITS hold the samples scaled down to 12 bits
			assertFrames(read(files.get(i), cases[i]), cases[i], true, false, cases[i].startsWith("FIT") ? 16 : 1, 0);
	}

	@Test
	void colourFilesThroughTheRamBufferHoldTheCapturedFrames() throws Exception {
		String[] cases = { "SER", "SER_GZIP", "AVI", "BMP", "JPG", "PNG", "BMP+zip", "JPG+zip", "PNG+zip" };
		List<Path> files = capture("debayer=true\nalwaysCaptureColor=true\nuseRAMBuffer=true\nramBuffer=50\n", false, cases);
		for (int i = 0; i < cases.length; i++)
			assertFrames(read(files.get(i), cases[i]), cases[i], false, true, 1, cases[i].startsWith("JPG") ? 3 : 0);
	}

	/**
	 * A limit of 1 MB ends the first capture by itself; the second capture is then deleted as the
	 * last one, with its info file, and after a counter reset the third is number 1 again.
	 */
	@Test
	void megabyteLimitDeleteLastAndCounterReset() throws Exception {
		List<Path> files = capture("", false, "SER/MB_1", "SER", "AVI/DEL_CAPFILE/RESET_CAPTURE_COUNTER");
		SERReader ser = new SERReader(files.get(0).toFile());
		assertTrue(ser.getFrameCount() * W * H >= 1024 * 1024, "frames: " + ser.getFrameCount());
		ser.close();
		assertTrue(files.get(1).toString().endsWith("_2_L.ser"), files.get(1).toString());
		assertFalse(Files.exists(files.get(1)));
		assertFalse(Files.exists(Path.of(files.get(1).toString().replace(".ser", ".txt"))));
		assertTrue(files.get(2).toString().endsWith("_1_L.avi"), files.get(2).toString());
		assertFrames(read(files.get(2), "AVI"), "AVI", false, false, 1, 0);
	}

	/**
	 * Capture details switched on for a planet whose ephemerides are not computed (no ephemerides
	 * library in the working folder): the info file still ends with the filled-in details.
	 */
	@Test
	void infoFileHoldsTheCaptureDetails() throws Exception {
		Path file = capture("createCaptureDetails=true\n", false, "SER").get(0);
		String info = Files.readString(assertInfoFile(file));
		assertTrue(info.contains("Target=Jupiter, "), info);
		assertTrue(info.contains(", CM: , "), info);
	}

	/** wait for the program */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		if (!condition.getAsBoolean())
			throw new IllegalStateException("timed out");
	}

	/**
	 * Runs in the test's working folder: starts the program on the dummy camera, switches to 16 bit
	 * if args[0] says so, then captures each case with the frame limit and writes the files reported.
	 */
	public static void main(String[] args) {
		try {
			captureCases(args);
			System.exit(0);
		} catch (Throwable t) {
			// the program shows uncaught exceptions in a dialog that would keep this run open
			t.printStackTrace();
			System.exit(1);
		}
	}

	private static void captureCases(String[] args) throws Exception {
		FireCapture.main(new String[] { "dummy" });
		Capture capture = Capture.getInstance();
		await(() -> FireCapture.INSTANCE != null && capture.currentData != null);
		CameraPanel panel = FireCapture.INSTANCE.getCamPanel();
		SystemSettings settings = SystemSettings.getCurrent();
		if (args[0].equals("16")) {
			// Contrast alone, at its initial gain of 1: an early filter casts no vote, every frame is captured
			EventQueue.invokeAndWait(() -> capture.addSelectedFilter(capture.getAllFilters().stream()
					.filter(f -> f instanceof ContrastHelper).findFirst().get()));
			EventQueue.invokeAndWait(() -> panel.getChckbxVideoMode().doClick());
			await(settings::isMono16);
			Thread.sleep(500);
		}
		StringBuilder out = new StringBuilder();
		for (int i = 1; i < args.length; i++) {
			String[] parts = args[i].split("/");
			String[] typeAndZip = parts[0].split("\\+");
			Limit limit = parts.length > 1 && Limit.parse(parts[1]) != null ? Limit.parse(parts[1]) : new Limit(Limit.Type.FRAMES, LIMIT);
			for (int k = 1; k < parts.length; k++) {
				if (Limit.parse(parts[k]) == null) {
					// as the toolbar button or shortcut does, confirmed by the user
					Dialogs.answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
					Action action = Action.getAction(Action.Command.valueOf(parts[k]));
					EventQueue.invokeAndWait(() -> action.processCommand(null));
				}
			}
			EventQueue.invokeAndWait(() -> {
				panel.setFileType(FileType.valueOf(typeAndZip[0]));
				settings.zipData = typeAndZip.length > 1;
				panel.setLimit(limit);
			});
			// the RAM buffer, if used, laid out for the file type
			await(() -> !settings.useBufferedWorker() || !BufferedWorker.needsNewBuffer() && BufferedWorker.initialized());
			out.append(WorkingDir.captureOnce(panel).fullFilename).append('\n');
		}
		Files.writeString(Path.of("captured.txt"), out);
	}
}
