/*
 * Mono base processor: copies a frame's byte pixels for cloning, and measures the auto-histogram
 * error from a single histogram or from the brightest of three.
 */
package de.lanlenix.firecapture.image;

public abstract class AbstractImageProcessorMono extends AbstractImageProcessor {

    @Override
    public ImageData clone(ImageData data) {
        ImageData clone = new ImageData();        
        clone.box = data.box;        
        // Only the box reference and a copy of the byte pixels are carried over; other ImageData
        // fields keep their defaults.
        clone.bytePixels = data.bytePixels.clone();        
        return clone;
    }

    @Override
    protected int computeAutoHistoTargetDiff(ImageData data, int target) {
        // With three channel histograms, the brightest one counts; for example, target 70 with
        // ratios 40, 60 and 55 gives 10.
        if (data.histograms.length == 3) {
            return target - 
                Math.max(data.histograms[0].ratio, 
                    Math.max(data.histograms[1].ratio, data.histograms[2].ratio));
        } else {
            return target - data.histograms[0].ratio;                                    
        } 
    }
}
