package de.lanlenix.firecapture.gui.timelapse;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecapture.gui.CamWorker;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimeLapseWorkerTest {

	@Test
	void oneFrameAndOneRoiStepPerInterval() throws Exception {
		List<Integer> moves = new ArrayList<>();
		new CamWorker(new FireDummyCam()) {
			@Override
			public void moveBy(int x, int y) {
				moves.add(x);
			}
		};
		// 1 s interval, the ROI pans 2 px to the right per interval
		TimeLapseWorker worker = new TimeLapseWorker(new Point2D.Double(2, 0), 1, 1, 1);
		worker.captureStarted();
		int captured = 0;
		long end = System.currentTimeMillis() + 2600;
		while (System.currentTimeMillis() < end) {
			worker.computeMono(new byte[4], new Rectangle(2, 2), null);
			if (worker.capture())
				captured++;
			Thread.sleep(50);
		}
		// the first frame at once, then one after each of the two intervals
		assertEquals(3, captured);
		assertEquals(List.of(2, 2), moves);
	}
}
