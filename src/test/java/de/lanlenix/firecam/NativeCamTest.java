/*
 * Opens each listed camera interface through CamHelper, after pointing FireCapture.CMD_LINE_CAM at
 * its index, then sets maximum gain, a centred 640x480 ROI and a shutter value, and grabs three
 * frames. The last frame must show contrast. The finally block closes the camera and puts
 * CMD_LINE_CAM back to 0, even when an assertion fails.
 */
package de.lanlenix.firecam;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecam.IFireCam.Control;
import de.lanlenix.firecapture.gui.FireCapture;

import java.awt.Rectangle;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each camera interface offered on Linux, opened on its native stand-in (make -C stubs/native)
 * the way the program opens the camera picked by "cameraN".
 */
class NativeCamTest {

	static Stream<CamInterface> interfaces() {
		return Stream.of(CamInterface.ASI, CamInterface.QHY, CamInterface.ALTAIR, CamInterface.TOUPTEK,
				CamInterface.PLAYERONE, CamInterface.SVBONY);
	}

	@ParameterizedTest
	@MethodSource("interfaces")
	void opensSetsGainAndRoiAndGrabsFrames(CamInterface camInterface) throws Exception {
		FireCapture.CMD_LINE_CAM = CamHelper.getCamIndex(camInterface);
		IFireCam cam = CamHelper.initCurrentInterface();
		assertNotNull(cam, "camera class not loaded");
		assertTrue(CamHelper.initCam(cam));
		try {
			assertEquals(camInterface, cam.getInterface());
			cam.setValue(cam.getGainMax(), Control.Gain);
			assertEquals(cam.getGainMax(), cam.getValue(Control.Gain));
			cam.setShutter(cam.getShutterValue(5f));

			Rectangle max = cam.getMaxSize();
			// Both offsets are rounded down to an even number; for a width of 1001, (1001 - 640) /
			// 4 * 2 = 90 * 2 = 180.
			cam.setROI(new Rectangle((max.width - 640) / 4 * 2, (max.height - 480) / 4 * 2, 640, 480));
			assertEquals(640, cam.getROI().width);
			assertEquals(480, cam.getROI().height);

			byte[] frame = cam.buildByteBuffer();
			// The buffer is sized to the ROI at one byte per pixel.
			assertEquals(640 * 480, frame.length);
			cam.startAcquisition();
			for (int i = 0; i < 3; i++) {
				assertEquals(IFireCam.CAM_SUCCESS, cam.acquireImage(cam.buildRGBBuffer(), frame));
			}
			int min = 255, max8 = 0;
			for (byte b : frame) {
				// & 0xff turns the signed byte into 0..255, so min and max compare brightness.
				min = Math.min(min, b & 0xff);
				max8 = Math.max(max8, b & 0xff);
			}
			assertTrue(max8 - min > 100, "no planet in the frame");
		} finally {
			cam.closeCam();
			FireCapture.CMD_LINE_CAM = 0;
		}
	}
}
