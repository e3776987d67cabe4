/*
 * Keeps frame counts and throughput for one worker. frameCaptured and frameSaved increase
 * counters, and frameSaved recomputes current FPS and MB/s at most once per refresh interval,
 * measured from the previous recompute. workerFinished fixes the end time and computes averages
 * over the whole run.
 */
package de.lanlenix.firecapture.capture;

public class WorkerStatistics implements IStatistics {
    private long startTime = 0;
    private long lastTime = 0;
    private int framesCaptured = 0;
    private int framesSaved = 0;
    private int lastFramesSaved = 0;
    private float currentFPS = 0;
    private float avgFPS = 0;
    private long payloadSaved;
    private long lastPayloadSaved = 0;
    private float dataRate = 0;
    private float avgDataRate = 0;
    /**
     * Minimum milliseconds between recomputes of the current rates; the constructor sets it to
     * 1000.
     */
    private int refreshRate;

    public WorkerStatistics() {
        startTime = lastTime = System.currentTimeMillis();
        refreshRate = 1000;
    }

    public void frameCaptured() {
        framesCaptured++;
    }

    public void frameSaved(Work work) {
        framesSaved++;
        payloadSaved += work.getPayloadSize();
        if (System.currentTimeMillis() - lastTime > refreshRate) {
            compute();
        }
    }

    /**
     * Rates cover only the interval since the last recompute. Example: 30 frames and 31457280
     * bytes in 1500 ms give 30 / 1.5 = 20 FPS and 30 MB × (1000 / 1500) = 20 MB/s. An interval
     * with no payload keeps the previous dataRate.
     */
    private void compute() {
        long diff = System.currentTimeMillis() - lastTime;
        // frameSaved calls this only after more than refreshRate ms, so diff is never zero here.
        currentFPS = (framesSaved - lastFramesSaved) / (diff / 1000.0f);

        float tmpPayload = (payloadSaved - lastPayloadSaved) / 1024.0f / 1024.0f * (1000.0f / (float) diff);
        if (tmpPayload > 0) {
            dataRate = tmpPayload;
        }
        lastPayloadSaved = payloadSaved;
        lastFramesSaved = framesSaved;
        lastTime = System.currentTimeMillis();

    }

    public int getFramesCaptured() {
        return framesCaptured;
    }

    public int getFramesSaved() {
        return framesSaved;
    }

    /**
     * Frames queued but not yet written.
     */
    public int getFramesRemaining() {
        return framesCaptured - framesSaved;
    }

    public float getCurrentFPS() {
        return currentFPS;
    }

    public float getAvgFPS() {
        return avgFPS;
    }

    /**
     * Whole megabytes, truncated: 1.9 MB reports as 1. avgDataRate is built on this truncated
     * value.
     */
    public int getFileSize() {
        return (int) (payloadSaved / 1024L / 1024L);
    }

    public void workerFinished() {
        // lastTime marks the end of the run for getTotalSeconds. Example: 600 frames in 20000 ms
        // give avgFPS = 600 × 1000 / 20000 = 30.
        lastTime = System.currentTimeMillis();
        long elapsed = System.currentTimeMillis() - startTime;
        // Elapsed time is in milliseconds, floored at 1, so an instant run does not divide by
        // zero.
        avgDataRate = (float) getFileSize() * 1000 / Math.max(1, elapsed);
        avgFPS = (float) framesSaved * 1000 / Math.max(1, elapsed);
    }

    public float getDataRate() {
        return dataRate;
    }

    public float getAvgDataRate() {
        return avgDataRate;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getElapsedSeconds() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    public int getTotalSeconds() {
        return (int) (lastTime - startTime) / 1000;
    }

}
