package de.lanlenix.firecapture.gui;

/**
 * Receives the new zoom value whenever the zoom changes.
 */
public interface IZoomListener
{
    /**
     * Calls by ZoomPanel when zoom (resize) value changes.
     */
    void updateZoom(int zoom);
}
