package de.lanlenix.firecapture.gui;

import java.awt.Rectangle;

/**
 * Notified when the region of interest changes, with a delayed flag.
 */
public interface IROIListener
{
    /**
     * Calls when listener roi updates.
     */
    void updateROI(Rectangle roi, boolean delayed);
}
