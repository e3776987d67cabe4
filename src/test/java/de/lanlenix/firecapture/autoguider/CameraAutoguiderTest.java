/*
 * Drives CameraAutoguider with frames drawn by hand and placed in the Capture singleton, not
 * camera images. A planet-centred frame fixes the target spot; a frame with the planet moved 40 px
 * to the right then triggers one correction, and a listener records each slew as "DIRECTION ms". A
 * second test checks that an ASCOM mount name with useIndiServer off makes initAutoguider return
 * false and leaves no autoguider in the settings.
 */
package de.lanlenix.firecapture.autoguider;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class CameraAutoguiderTest {

	/** Slews the guider asks for, as "DIRECTION ms". */
	private final List<String> slews = new CopyOnWriteArrayList<>();

	@Test
	void planetShiftedAgainstTargetIsGuidedBack() throws Exception {
		FireDummyCam cam = new FireDummyCam();
		new CamWorker(cam);

		SystemSettings settings = SystemSettings.getCurrent();
		settings.getCurrentProfile().setAlignment(AutoAlign.Planet);
		// With both flips off, a planet moved right is expected to give EAST, as asserted below.
		settings.autoguiderFlipRA = false;
		settings.autoguiderFlipDEC = false;
		// The 120 reappears as the slew time in the expected "EAST 120".
		settings.autoguiderRADuration = 120;

		CameraAutoguider guider = new CameraAutoguider();
		assertTrue(guider.initAutoguider());
		guider.addListener(new IAutoguiderListener() {
			public void correctionStarted(IAutoguider.Direction dir) {
				slews.add(dir + " " + dir.slewTime);
			}
			public void correctionEnded(IAutoguider.Direction dir) {
			}
			public void statusChanged(AbstractAutoguider.GuiderStatus newStatus) {
			}
			public void cancelAutoguiding() {
			}
		});

		// anchor: the planet in the frame centre; then the same frame with the planet 40 px to the
		// right (RA) and at the same height (DEC inside the tolerance)
		Capture capture = Capture.getInstance();
		capture.currentBlob = null;
		capture.currentData = frameWithPlanet(cam, 0);
		assertTrue(guider.computeTargetSpot());
		capture.currentData = frameWithPlanet(cam, 40);
		guider.runCorrection();

		// The slew may be reported from another thread, hence the 5 s poll every 20 ms and the
		// copy-on-write list.
		long end = System.currentTimeMillis() + 5000;
		while (slews.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Exactly one slew is expected: the planet keeps its height, so no DEC correction is asked
		// for.
		assertEquals(List.of("EAST 120"), slews);
	}

	@Test
	void ascomMountFailsCleanlyWithoutCom() {
		SystemSettings.getCurrent().useIndiServer = false;
		assertFalse(AutoguiderHelper.initAutoguider("ASCOM.Simulator.Telescope", null));
		assertNull(SystemSettings.getCurrent().autoguider);
	}

	private static ImageData frameWithPlanet(FireDummyCam cam, int shiftX) throws Exception {
		ImageData data = new ImageData(cam);
		int w = data.box.width, h = data.box.height;
		// For a 640x480 frame, r = 48 and a shift of 40 gives cx = 360.
		int cx = w / 2 + shiftX, cy = h / 2, r = Math.min(w, h) / 10;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean inside = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r;
				// bytePixels may be null or shorter than w * h, so it is written only where it
				// exists; rgbPixels is always filled.
				if (data.bytePixels != null && y * w + x < data.bytePixels.length) {
					data.bytePixels[y * w + x] = (byte) (inside ? 220 : 5);
				}
				// 0xdcdcdc is 220 in each channel and 0x050505 is 5, matching the byte values.
				data.rgbPixels[y * w + x] = inside ? 0xdcdcdc : 0x050505;
			}
		}
		return data;
	}
}
