package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.image.ImageData;

/**
 * Event container for camera events (grab started, grab stopped, command done, capture error).
 */
public interface ICamListener
{
    /**
     * Informs about a command which was done.
     */
    void commandDone(CamWorker.Command command);
    
    /**
     * Informs about stopped camera grabing.
     */
    void grabStoped();
    
    /**
     * Informs about started camera grabing.
     */
    void grabStarted(ImageData imgData);
    
    /**
     * Informs about an error raised during capture.
     */
    void captureError(Throwable t);
}
