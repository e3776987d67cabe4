/*
 * Limits capture to one frame per delay interval, in seconds, while a capture run is active.
 * captureStarted arms the filter and starts the timer. For each frame, computeMono or computeColor
 * first restarts the timer if the previous frame was selected, then asks shouldCapture whether
 * this frame is selected, and capture reports that decision. captureStoped disarms the filter and
 * rearms the first-frame rule.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.plugin.CamInfo;

import java.awt.Rectangle;

/**
 * Zeitraffer
 *
 */
public class TimeLapsFilter extends AbstractFilter {

    private final String name;
    /**
     * Start time, in milliseconds, of the current interval.
     */
    protected long millis = 0;
    private boolean captureStarted = false;
    protected boolean capture = false;
    protected boolean firstFrame = true;
    protected float currentExposure;
    /**
     * Interval between captured frames, in seconds; set by the slider and restored to 30 by reset.
     */
    protected int delay = 30;

    public TimeLapsFilter() {
        this.name = Resource.getString("TimeLapsFilter.name");
        delay = 30;
    }

    /**
     * Returns the initial slider value.
     *
     * @return Slider value
     */
    @Override
    public int getInitialSliderValue() {
        return delay;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public Rectangle getQualityBox() {
        return null;
    }

    @Override
    public void imageSizeChanged() {
        reset();
    }

    /**
     * Return true if image should be captured.
     */
    @Override
    public boolean capture() {
        // True only while a run is active and the last processed frame was selected.
        if (this.captureStarted && (this.capture)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reset() {
        this.millis = System.currentTimeMillis();
        delay = 30;
    }

    @Override
    public void sliderValueChanged(int newValue) {
        // Changing the interval also restarts the timer.
        this.millis = System.currentTimeMillis();
        delay = newValue;
    }

    @Override
    public String toString() {
        return getName();
    }

    protected boolean shouldCapture() {
        boolean b = false;
        if (this.captureStarted) {
            // A frame is taken when it is the first of the run, when the exposure in milliseconds
            // exceeds the interval (then every frame is taken), or when more than delay seconds
            // have passed. For example, delay 30 selects the first frame after 30000 ms.
            b = ((firstFrame)
                    || (this.currentExposure > (delay * 1000))
                    || ((System.currentTimeMillis() - this.millis) > delay * 1000));

            // Cleared after the first check, so only the first frame of a run is taken
            // unconditionally.
            firstFrame = false;
        }
        return b;
    }

    @Override
    public int getActualValue() {
        if (this.captureStarted) {
            // Whole seconds elapsed in the current interval, shown against getMax as a countdown.
            return (int) ((System.currentTimeMillis() - this.millis) / 1000);
        } else {
            return 0;
        }
    }

    @Override
    public int getMax() {
        return delay;
    }

    @Override
    public String getCurrentValueLabel() {
        return Resource.getString("TimeLapsFilter.countdown");
    }

    @Override
    public String getMaxValueLabel() {
        return Resource.getString("TimeLapsFilter.delaySec");
    }

    @Override
    public String getStringUsage(int currentValue) {
        return Resource.getString("TimeLapsFilter.value", currentValue);
    }

    @Override
    public void captureStarted() {
        this.captureStarted = true;
        this.millis = System.currentTimeMillis();
    }

    @Override
    public void captureStoped() {
        this.captureStarted = false;
        this.firstFrame = true;
    }

    @Override
    public void computeMono(byte[] rawPixels, Rectangle rc, CamInfo cInfo) {
        if (this.captureStarted) {
            this.currentExposure = CamWorker.getCam().getShutterInMs();
            // The timer restarts on the frame after a selected one, so the next interval counts
            // from about the time of the capture.
            if (this.capture) {
                this.millis = System.currentTimeMillis();
            }
            this.capture = shouldCapture();
            done();
        }
    }

    @Override
    public void computeColor(int[] rgbPixels, Rectangle rc, CamInfo cInfo) {
        // Unlike the mono path, currentExposure is not refreshed here, so the exposure test uses
        // whatever the mono path last stored, or 0 if none.
        if (this.captureStarted) {
            if (this.capture) {
                this.millis = System.currentTimeMillis();
            }
            this.capture = shouldCapture();
            done();
        }
    }

    @Override
    public String getDescription() {
        return Resource.getString("TimeLapsFilter.desc");
    }

}
