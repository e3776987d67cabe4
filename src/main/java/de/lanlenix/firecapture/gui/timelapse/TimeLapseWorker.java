package de.lanlenix.firecapture.gui.timelapse;

import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.preprocessing.TimeLapsFilter;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * 
 * Timelapse Worker Class
 * 
 * The filter captures the image after a given interval,
 * and calculates the ROI boundaries to move the ROI window after each image Append.
 *
 */
public class TimeLapseWorker extends TimeLapsFilter implements IFilter {

	/**
	 * Increments may be fractional. They build up in currX/currY until a boundary is reached.
	 */
	double incrementX, incrementY; // ROI increments in X/Y
	double currX, currY;  // Current ROI offset
	private int stepX; // boundaries (total offset)
	private int stepY; // boundaries (total offset)

	/**
	 * Settings from timelapse dialog
	 * @param p		ROI increments (Position delta) for each image run
	 * @param stepX ROI boundaries
	 * @param stepY ROI boundaries
	 * @param delay delay to next Image capture
	 */
	public TimeLapseWorker(final Point2D.Double p, final int stepX, final int stepY, final int delay) {
		super();
		incrementX = p.x;
		incrementY = p.y;
		this.stepX = stepX;
		this.stepY = stepY;
		this.delay = delay;
	}

	/**
	 * Resets the time reference used for the capture delay
	 */
	public void reset() {
		millis = System.currentTimeMillis();
	}

	/**
	 * Advances the ROI only on frames the parent filter decides to capture.
	 */
	public void computeMono(final byte[] image, final Rectangle rect, final CamInfo camInfo) {
		super.computeMono(image, rect, camInfo);
		if (super.shouldCapture())
			incrementROIOffset();
	}

	public void computeColor(final int[] image, final Rectangle rect, final CamInfo camInfo) {
		super.computeColor(image, rect, camInfo);
		if (super.shouldCapture())
			incrementROIOffset();
	}

	private void incrementROIOffset() {
		// With no increment on either axis the ROI never moves.
		if (incrementX == 0 && incrementY == 0) return;
		currX += incrementX;
		currY += incrementY;

		// Offsets are truncated to int on moving. For example, with incrementX 0.5 and stepX 2,
		// the ROI moves by 2 on every fourth capture.
		boolean reachedX = Math.abs(currX) >= stepX;
		boolean reachedY = Math.abs(currY) >= stepY;
		if (reachedX || reachedY) {
			// update on changes
			int moveX = reachedX ? (int) currX : 0;
			int moveY = reachedY ? (int) currY : 0;
			CamWorker.INSTANCE.moveBy(moveX, moveY);

			// Reset if exceeding the boundary
			if (reachedX) currX = 0;
			if (reachedY) currY = 0;
		}
	}

	public float getCurrentExposure() {
		return currentExposure;
	}
	
}
