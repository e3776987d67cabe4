package de.lanlenix.firecapture.gui;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.common.Filter;

/**
 * Receives camera control changes and per-filter store and adjust requests.
 */
public interface IControlListener
{
    /**
     * Informs about changed control value. 
     */
    void controlChanged(IFireCam.Control control, int value);
    
    /**
     * Informs that all controls are set to current values.
     */
    void controlsDone();

    /**
     * Informs about enabled value of control 
     */
    public void controlEnabled(IFireCam.Control control, boolean enabled);

    public void storeFilterValues();

    public void adjustCameraValues(Filter filterToAdapt);
}
