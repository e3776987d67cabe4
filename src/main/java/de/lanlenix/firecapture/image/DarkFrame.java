/*
 * Builds a dark frame, either by averaging or summing live frames through a Summer until enough
 * runs are collected, or by loading pixels from a FITS file. Colour non-raw frames keep RGB
 * pixels; all others keep byte pixels. A finished dark is checked against the processor's frame
 * size and can be stored to the darks folder.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.preprocessing.Summer;
import de.lanlenix.firecapture.util.FitsReader;

public class DarkFrame extends AbstractDarkFlat {

    private static final long serialVersionUID = -6940520333163872269L;
    
    public static final String FOLDER = "darks";    
    public static final String EXT = ".dark";    
    /**
     * Chooses between mean and sum accumulation for newly created darks; it is read when the
     * Summer is built.
     */
    public static boolean USE_MEAN = true;
       
    byte[] bytePixels;
    int[] rgbPixels;
    
    /**
     * Not serialized, so only darks built from live frames have a Summer.
     */
    transient Summer summer;
    
    public DarkFrame(ImageData imgData, boolean isMaster) {
        super(imgData, isMaster);
        this.summer = new Summer(USE_MEAN);
        // Shares the target frame count with the settings so the preprocessing progress uses the
        // same number.
        settings.preProcessingAvgFrames = getMaxRuns();
    }
    
    public DarkFrame(FitsReader fits, boolean is16bit) {
        super(fits, is16bit);
        this.bytePixels = fits.getBytes(is16bit);
        // A dark loaded from file already counts as complete.
        this.runs = getMaxRuns();
    }
      
    /**
     * Adds one frame and counts it. It returns true on the frame where the Summer signals
     * completion, and that frame's pixels are then kept as the dark.
     */
    public boolean prepare(ImageData imgData) {
        if (settings.isColorNoRaw()) {
            this.summer.computeColor(imgData.rgbPixels, null, null);
        } else {
            this.summer.computeMono(imgData.bytePixels, null, null);
        }
        
        this.runs++;
        
        boolean capture = this.summer.capture();
        if (capture) finish(imgData);
        
        return capture;
    }
    
    private void finish(ImageData imgData) {
        if (settings.isColorNoRaw()) {
            // The pixel array of the frame passed in is copied, so later changes to that frame do
            // not alter the dark.
            this.rgbPixels = imgData.rgbPixels.clone();
        } else {
            this.bytePixels = imgData.bytePixels.clone();
        }
        
        if (settings.storeDarks) store();
    }
    
    private int getMaxRuns() {
        return settings.darkFrames;
    }    

    public String getOptionsString() {
        // Shows progress while collecting, for example "Taking Dark (3/10)".
        if (runs < getMaxRuns()) {
            return "Taking Dark (" + runs + "/" + getMaxRuns() + ")";
        }
        
        return Resource.getString("PanelLiveView.dark");
    }

    private int getPayloadSize() {
        // Colour darks keep only rgbPixels, so they report 0 here.
        return (bytePixels == null) ? 0 : bytePixels.length;
    }
    
    @Override
    protected boolean isPayloadValid() {
        // The dark is valid only when its byte length matches the processor's payload size for the
        // current frame.
        if (settings.getProcessor().getPayloadSize() == getPayloadSize()) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public String getExtension() {
        return EXT;
    }
    
    @Override
    protected String getFolder() {
        return FOLDER;
    }    
}
