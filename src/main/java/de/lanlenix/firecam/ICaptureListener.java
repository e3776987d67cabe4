package de.lanlenix.firecam;

import de.lanlenix.firecapture.capture.Worker;

/**
 * Notified as a capture worker starts, pauses, continues and stops. A listener that does not need
 * the worker implements the short forms instead; the worker forms hand on to them.
 */
public interface ICaptureListener {

    public default void captureStoped(IFireCam cam, Worker worker, boolean canceled) {
        captureStoped(cam, canceled);
    }

    public default void captureStarted(IFireCam cam, Worker worker) {
        captureStarted(cam);
    }

    public default void capturePaused(IFireCam cam, Worker worker) {
        capturePaused(cam);
    }

    public default void captureContinued(IFireCam cam, Worker worker) {
        captureContinued(cam);
    }

    public default void captureStoped(IFireCam cam, boolean canceled) {
    }

    public default void captureStarted(IFireCam cam) {
    }

    public default void capturePaused(IFireCam cam) {
    }

    public default void captureContinued(IFireCam cam) {
    }

}
