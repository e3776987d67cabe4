/*
 * Drives the 8-bit mono processor of the shared SystemSettings through doPreProcessing, the
 * per-frame path. Each test feeds hand-made uniform frames. Dark and flat are collected first with
 * prepareDarkFrame or prepareFlatField and then applied to a light frame. Auto-align runs with the
 * Capture stabilizer turned on. Because the settings, processor and Capture are shared, the setup
 * puts them into a known mono state and the teardown clears dark, flat and stabilizer.
 */
package de.lanlenix.firecapture.image;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.Work;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Rectangle;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Dark, flat and auto-align through the 8 bit mono processor's per-frame path.
 */
class ImageProcessorTest {

	/**
	 * Every frame and the current size use this size, so buffers and box always agree.
	 */
	static final int W = 160, H = 120;
	/**
	 * A single shared instance, so every change a test makes must be undone, as reset and the
	 * finally blocks do.
	 */
	final SystemSettings settings = SystemSettings.getCurrent();
	IFireCam cam;
	ImageProcessor processor;

	@BeforeEach
	void monoCamera() {
		cam = new FireDummyCam();
		new CamWorker(cam);
		settings.isRawBayer = false;
		settings.isColorCam = false;
		settings.storeDarks = false;
		settings.storeFlats = false;
		// Two frames each, so collecting a dark or a flat finishes on its second frame.
		settings.darkFrames = 2;
		settings.flatfields = 2;
		settings.setCurrentSize(new Rectangle(W, H));
		settings.setCurrentMode(0);
		// Taken after size and mode are set, so the processor matches an 8-bit mono frame of W x
		// H.
		processor = settings.getProcessor();
	}

	@AfterEach
	void reset() {
		// Dark, flat and stabilizer live on shared objects and would otherwise carry into the next
		// test.
		processor.resetDarkFrame();
		processor.resetFlatField();
		Capture.getInstance().setUseStabilizer(false);
	}

	/**
	 * Gives a uniform frame with the box, one histogram and a CamInfo, which the per-frame path
	 * needs.
	 */
	static ImageData frame(int value) {
		ImageData d = new ImageData();
		d.box = new Rectangle(W, H);
		d.bytePixels = new byte[W * H];
		Arrays.fill(d.bytePixels, (byte) value);
		d.histograms = new Histogram[] { new Histogram(0) };
		d.camInfo = new CamInfo();
		return d;
	}

	@Test
	void darkFrameIsSubtracted() {
		ImageData dark = frame(20);
		// A hot pixel at index 5 checks that the dark is subtracted pixel by pixel and not as one
		// level for the whole frame.
		dark.bytePixels[5] = (byte) 200;
		// as the Dark checkbox does: use it, then collect darkFrames frames
		processor.setUseDarkFrame(true);
		// The first frame only collects and reports false; the second completes the two requested
		// darks.
		assertFalse(processor.prepareDarkFrame(copy(dark), false));
		assertTrue(processor.prepareDarkFrame(copy(dark), false));
		assertTrue(processor.getDarkFrame().isValid());

		ImageData light = frame(100);
		light.bytePixels[5] = (byte) 250;
		// Expected: 100 - 20 = 80 everywhere, and 250 - 200 = 50 at the hot pixel.
		processor.doPreProcessing(cam, light, true);
		assertEquals(80, light.bytePixels[0] & 0xFF);
		assertEquals(50, light.bytePixels[5] & 0xFF);
	}

	@Test
	void flatFieldEvensOutAVignette() {
		ImageData flat = frame(100);
		Arrays.fill(flat.bytePixels, 0, W, (byte) 50); // a darker first row
		processor.setUseFlatField(true);
		boolean done = false;
		// Feeds frames until the flat reports done, capped at ten so a flat that never finishes
		// fails at assertTrue instead of looping.
		for (int i = 0; i < 10 && !done; i++) {
			done = processor.prepareFlatField(copy(flat), false);
		}
		assertTrue(done);

		ImageData light = frame(60);
		// The light's first row is dimmed in the same ratio as the flat's (30/60 = 50/100). After
		// flat correction it should match the rest of the frame within 1.
		Arrays.fill(light.bytePixels, 0, W, (byte) 30);
		processor.doPreProcessing(cam, light, true);
		int first = light.bytePixels[0] & 0xFF, other = light.bytePixels[W * H - 1] & 0xFF;
		assertTrue(Math.abs(first - other) <= 1, first + " vs " + other);
	}

	@Test
	void aBlackPixelInTheFlatLeavesThatPixelAsItIs() {
		ImageData flat = frame(100);
		// A zero in the flat cannot be divided by, and the test expects that pixel of the light to
		// keep its value of 60.
		flat.bytePixels[7] = 0; // a dead pixel
		processor.setUseFlatField(true);
		boolean done = false;
		for (int i = 0; i < 10 && !done; i++) {
			done = processor.prepareFlatField(copy(flat), false);
		}
		assertTrue(done);

		ImageData light = frame(60);
		processor.doPreProcessing(cam, light, true);
		assertEquals(60, light.bytePixels[7] & 0xFF);
	}

	@Test
	void aColourCameraFrameIsCapturedWithThreeBytesPerPixel() {
		settings.isColorCam = true;
		// The mode is set again after isColorCam changes, so getProcessor returns the colour
		// processor.
		settings.setCurrentMode(0);
		try {
			ImageProcessorColor color = (ImageProcessorColor) settings.getProcessor();
			ImageData d = frame(0);
			d.rgbPixels = new int[W * H];
			// Packed as 0xRRGGBB; the SER data must hold it as three bytes in blue, green, red
			// order.
			d.rgbPixels[0] = 0x112233;
			Rectangle box = settings.getCurrentBox();
			Work w = new Work();
			// prefillData prepares the Work for the file type and box before cloneData fills it.
			color.prefillData(w, FileType.SER, box);
			assertTrue(color.cloneData(w, d, FileType.SER, box));
			assertEquals(W * H * 3, w.getDataBytes().length);
			// blue, green, red
			assertArrayEquals(new byte[] { 0x33, 0x22, 0x11 }, Arrays.copyOf(w.getDataBytes(), 3));
		} finally {
			// Restores the mono processor for the other tests.
			settings.isColorCam = false;
			settings.setCurrentMode(0);
		}
	}

	@Test
	void autoAlignMovesAShiftedDiscToTheCentre() {
		Capture.getInstance().setUseStabilizer(true);
		for (AutoAlign mode : new AutoAlign[] { AutoAlign.DSO, AutoAlign.Planet }) {
			settings.getCurrentProfile().setAlignment(mode);
			ImageData d = frame(5);
			// A disc of radius 6 far from the centre on a background of 5. After alignment the
			// centre pixel must be disc (at least 160) and the old place background.
			disc(d, 16, 14, 6);
			processor.doPreProcessing(cam, d, true);
			// the disc is now in the middle
			assertTrue((d.bytePixels[(H / 2) * W + W / 2] & 0xFF) >= 160, mode.name());
			assertTrue((d.bytePixels[14 * W + 16] & 0xFF) < 160, mode.name());
		}
	}

	@Test
	void surfaceAlignHoldsAMovingSurfaceInPlace() {
		// The second disc is shifted by (6, 4). Surface alignment must map it back so that the
		// central 60x60 window equals the first frame row by row.
		settings.getCurrentProfile().setAlignment(AutoAlign.Surface);
		Capture.getInstance().setUseStabilizer(true);
		try {
			ImageData first = frame(5);
			disc(first, 80, 60, 25);
			processor.doPreProcessing(cam, first, true);
			ImageData moved = frame(5);
			disc(moved, 86, 64, 25);
			processor.doPreProcessing(cam, moved, true);
			for (int y = 30; y < 90; y++) {
				assertArrayEquals(Arrays.copyOfRange(first.bytePixels, y * W + 50, y * W + 110), Arrays.copyOfRange(moved.bytePixels, y * W + 50, y * W + 110));
			}
		} finally {
			// Puts the alignment back to Planet for the other tests; reset turns the stabilizer
			// off.
			settings.getCurrentProfile().setAlignment(AutoAlign.Planet);
		}
	}

	/**
	 * A disc with a checkered surface.
	 */
	static void disc(ImageData d, int cx, int cy, int r) {
		// Squares of 4 pixels alternate between 200 and 160. The +64 keeps the numerators
		// non-negative: without it, integer division would round -3/4 and 3/4 both to 0 and make
		// the middle square 7 pixels wide.
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r)
					d.bytePixels[y * W + x] = (byte) (((x - cx + 64) / 4 + (y - cy + 64) / 4) % 2 == 0 ? 200 : 160);
	}

	/**
	 * A copy with its own pixels, histogram and CamInfo. The frame passed to a prepare call is
	 * then never the caller's own frame.
	 */
	static ImageData copy(ImageData d) {
		ImageData c = frame(0);
		c.bytePixels = d.bytePixels.clone();
		return c;
	}
}
