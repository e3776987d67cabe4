/*
 * Runs each built-in filter, chosen by class name from Capture, on known frames of the dummy
 * camera. Frames pass through doPreProcessing and then Capture.frameAcquired, in the same order as
 * on the camera thread. A test selects a filter, sets its slider and feeds one or two frames. It
 * then checks a pixel value or the filter's capture decision. The selection is reset after each
 * test.
 */
package de.lanlenix.firecapture.preprocessing;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.plugin.IFilterListener;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each built-in filter of the PreProcessing pane, selected as the pane selects it, on known frames
 * fed through the camera thread's per-frame path.
 */
class PreProcessingFilterTest {

	final SystemSettings settings = SystemSettings.getCurrent();
	final Capture capture = Capture.getInstance();
	IFireCam cam;

	@BeforeEach
	void monoCamera() throws Exception {
		cam = new FireDummyCam();
		new CamWorker(cam);
		// init gives the shared settings the dummy camera's ROI and maximum size, so frames built
		// from the camera match them.
		settings.init(cam, cam.getROI(), cam.getMaxSize());
		settings.isRawBayer = false;
		settings.isColorCam = false;
		settings.setCurrentMode(0);
	}

	@AfterEach
	void unselect() {
		// Without this, filters selected in earlier tests would keep running on later frames.
		capture.resetSelectedFilters();
	}

	IFilter select(String name, int slider) {
		// Matched by simple class name; get() throws when no filter of that name exists.
		IFilter filter = capture.getAllFilters().stream().filter(f -> f.getClass().getSimpleName().equals(name)).findFirst().get();
		// A listener that does nothing, so the filter has one to report to.
		filter.registerFilterListener(new IFilterListener() {
			public void filterDone(IFilter f) {}
			public void startCapture() {}
			public void startSnapshot() {}
			public void stopCapture() {}
		});
		capture.addSelectedFilter(filter);
		filter.sliderValueChanged(slider);
		return filter;
	}

	ImageData frame(int value) throws Exception {
		// Sized from the camera, so the buffer matches the box the settings hold.
		ImageData d = new ImageData(cam);
		Arrays.fill(d.bytePixels, (byte) value);
		d.captureTime = new java.util.Date();
		return d;
	}

	ImageData run(ImageData d) {
		// Preprocessing first and then frameAcquired, the order the camera thread uses.
		settings.getProcessor().doPreProcessing(cam, d, true);
		capture.frameAcquired(cam, d);
		return d;
	}

	@ParameterizedTest(name = "{0}")
	@CsvSource({
		"ContrastHelper, 25, 40, 40, 80",     // gain 50/25 = 2
		"Stacker,        2,  40, 40, 80",     // sum of two frames
		"Summer,         1,  40, 80, 60",     // mean of two frames
		"MosaicHelper,   50, 40, 80, 60",     // half the first frame over the second
	})
	void filterChangesThePixels(String filter, int slider, int first, int second, int expected) throws Exception {
		select(filter, slider);
		// The first frame primes the filter, and only the second frame's output is checked.
		run(frame(first));
		assertEquals(expected, run(frame(second)).bytePixels[0] & 0xFF);
	}

	@ParameterizedTest(name = "{0} {2}->{3}")
	@CsvSource({
		"BrightObjectFilter,      50, 40, 40,  false", // threshold 127
		"BrightObjectFilter,      50, 40, 200, true",
		"MovingObjectFilterDay,   5,  40, 40,  false",
		"MovingObjectFilterDay,   5,  40, 120, true",
		"MovingObjectFilterNight, 5,  40, 90,  false", // below the bright level
		"MovingObjectFilterNight, 5,  40, 200, true",
	})
	void filterDecidesOnCapture(String filter, int slider, int first, int second, boolean expected) throws Exception {
		// capture() is read after both frames: the first sets the reference and the second is
		// judged against it.
		IFilter f = select(filter, slider);
		run(frame(first));
		run(frame(second));
		assertEquals(expected, f.capture());
	}

	@org.junit.jupiter.api.Test
	void brightObjectThresholdStaysWhenThePaneShowsTheFilterAgain() throws Exception {
		// Selected at 50 first, so the later re-set from the pane must leave the threshold in
		// place for 200 to still capture.
		IFilter f = select("BrightObjectFilter", 50);
		// the pane sets its 0..100 slider to the filter's initial value, which reaches the filter
		f.sliderValueChanged(Math.min(100, f.getInitialSliderValue()));
		run(frame(40));
		run(frame(200));
		assertTrue(f.capture());
	}

	@org.junit.jupiter.api.Test
	void planetaryMaskPaintsBarsBesideThePlanet() throws Exception {
		select("PlanetaryMaskFilter", 0);
		ImageData d = frame(10);
		// The centre is taken from the width and used for both axes. The disc has radius 30 (900 =
		// 30 * 30), and the row checked, c + 40, lies below it.
		int w = d.box.width, c = w / 2;
		for (int y = c - 30; y <= c + 30; y++)
			for (int x = c - 30; x <= c + 30; x++)
				if ((x - c) * (x - c) + (y - c) * (y - c) <= 900) d.bytePixels[y * w + x] = (byte) 200;
		run(d);
		// the default mask is a pair of bars 20..35 px left and right of the planet, shown white
		assertEquals(255, d.bytePixels[(c + 40) * w + c - 25] & 0xFF);
		assertEquals(255, d.bytePixels[(c + 40) * w + c + 25] & 0xFF);
		// Between the two bars the frame keeps its value of 10.
		assertEquals(10, d.bytePixels[(c + 40) * w + c] & 0xFF);
	}

	@org.junit.jupiter.api.Test
	void colorSaturationRaisesTheSaturationOfDebayeredFrames() throws Exception {
		// A raw Bayer colour camera with debayering gives the filter rgbPixels to work on.
		settings.isRawBayer = true;
		settings.isColorCam = true;
		settings.setDebayer(true);
		try {
			select("ColorSaturationHelper", 50);
			ImageData d = frame(0);
			int w = d.box.width;
			for (int i = 0; i < d.bytePixels.length; i++) {
				int x = i % w, y = i / w;
				// RGGB mosaic of an orange (200, 100, 50)
				d.bytePixels[i] = (byte) (y % 2 == 0 ? (x % 2 == 0 ? 200 : 100) : (x % 2 == 0 ? 100 : 50));
			}
			run(d);
			int rgb = d.rgbPixels[(w / 2) * w + w / 2];
			// Red must stay near 200 and blue must drop from 50 to below 25, which shows that
			// saturation rose.
			assertEquals(200, rgb >> 16 & 0xFF, 2);
			assertTrue((rgb & 0xFF) < 25, Integer.toHexString(rgb));
		} finally {
			// Only debayering is reset here; isRawBayer and isColorCam are set again before each
			// test.
			settings.setDebayer(false);
		}
	}
}
