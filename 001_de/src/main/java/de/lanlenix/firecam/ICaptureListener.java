package de.lanlenix.firecam;

import de.lanlenix.firecapture.capture.Worker;

/**
 * Notified as a capture worker starts, pauses, continues and stops.
 */
public interface ICaptureListener {

    public void captureStoped(IFireCam cam, Worker worker, boolean canceled);

    public void captureStarted(IFireCam cam, Worker worker);

    public void capturePaused(IFireCam cam, Worker worker);

    public void captureContinued(IFireCam cam, Worker worker);

}
