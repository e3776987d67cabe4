/*
 * Averages or takes the per-pixel maximum of a batch of consecutive frames, and rewrites each
 * incoming frame in place with the running result. Mono frames go through computeMono, which picks
 * computeMean or computeMaximum by the mean flag and then sharpens through the parent filter.
 * Color frames go through computeColor, which keeps separate red, green and blue accumulators and
 * does not sharpen. The shared frameCounter counts frames in the current batch of
 * preProcessingAvgFrames. Once it reaches that count, capture and preview report true, and the
 * next frame resets the counter so that fresh accumulators are allocated.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

/**
 * Summiert mehrere Bilder auf
 *
 */
public class Summer extends AbstractSharpenFilter implements IPreviewFilter {
    private final String name;

    byte[] stackedRAW = null;
    int[] stackedRGB = null;
    /**
     * Per-pixel running sum in mean mode or running maximum in maximum mode for mono frames, one
     * entry per pixel, so half the byte length for 16-bit data.
     */
    int[] summed = null;
    
    int summedR[] = null;
    int summedG[] = null;
    int summedB[] = null;
    
    private int frameCounter = 0;
    /**
     * True selects the running mean; false selects the running per-pixel maximum.
     */
    private boolean mean = true;

    public Summer() {
        this.name = Resource.getString("Summer.name");
    }
    
    public Summer(boolean mean) {
        this();
        this.mean = mean;
        // Only this constructor turns sharpening off; the no-argument constructor leaves the
        // parent's setting and always averages.
        super.setSharpen(false);
    }

    @Override
    public void computeMono(byte[] rawPixels, Rectangle imageSize, CamInfo cInfo) {
        // A zero counter marks the start of a batch, so the accumulator is reallocated to zeros
        // here; this is how reset and the end-of-batch wrap discard the previous sums.
        if (frameCounter == 0 || summed == null) {
                summed = new int[SystemSettings.getCurrent().isMono16() ? rawPixels.length / 2 : rawPixels.length];
        }
        
        // The frame after a full batch is not accumulated: it only resets the counter and is
        // sharpened as it arrived. With preProcessingAvgFrames at 0, every frame takes this path.
        if (frameCounter >= this.settings.preProcessingAvgFrames) {
            frameCounter = 0;
            super.doSharpen(rawPixels, imageSize);
            return;
        }
        
        if (mean)
            computeMean(rawPixels, imageSize);
        else
            computeMaximum(rawPixels, imageSize);
    }
    
    private void computeMean(byte[] rawPixels, Rectangle imageSize) {
        // The divisor includes the current frame, so it is never zero. For example, pixel values
        // 10 then 20 give sums 10 and 30 and outputs 10 and 15.
        int count = frameCounter + 1;
        byte b[];
        if (SystemSettings.getCurrent().isMono16()) {
        
            // For 16-bit data each pixel is two bytes, so byte index i maps to accumulator index
            // i/2. An int sum of 65535-valued pixels stays in range for up to about 32768 frames.
            for (int i = 0; i < rawPixels.length; i+=2) {
                summed[i/2] += ImageUtil.byteToInt(rawPixels, i);
                b = ImageUtil.intToByte(summed[i/2] / count);
                rawPixels[i] = b[0];
                rawPixels[i + 1] = b[1];
            }
        } else {
            for (int i = 0; i < rawPixels.length; i++) {
                summed[i] += rawPixels[i] & 0xFF;
                // The mean of 8-bit values never exceeds 255, so the narrowing cast keeps it
                // exact.
                rawPixels[i] = (byte) (summed[i] / count);
            }
        }
        
        // The counter is bumped only after the frame is folded in, so after N frames it equals N
        // and capture turns true.
        frameCounter++;
        super.doSharpen(rawPixels, imageSize);
        done();
    }
    
    private void computeMaximum(byte[] rawPixels, Rectangle imageSize) {
         
        byte b[];
        if (SystemSettings.getCurrent().isMono16()) {
        
            for (int i = 0; i < rawPixels.length; i+=2) {
                if (i == 0) System.out.println("current: " + ImageUtil.byteToInt(rawPixels, i));
                // Where the stored maximum is larger, the frame pixel is overwritten with it;
                // otherwise the brighter new value becomes the stored maximum. The output is
                // therefore the brightest value seen so far in this batch.
                if (summed[i/2] > ImageUtil.byteToInt(rawPixels, i)) {
                    b = ImageUtil.intToByte(summed[i/2]);
                    rawPixels[i] = b[0];
                    rawPixels[i + 1] = b[1];
                } else {
                    summed[i/2] = ImageUtil.byteToInt(rawPixels, i);
                }
                if (i == 0) System.out.println(summed[i/2] + " " + ImageUtil.byteToInt(rawPixels, i));
            }
        } else {
            for (int i = 0; i < rawPixels.length; i++) {
                // Same rule for 8-bit data, comparing unsigned byte values.
                if (summed[i] > (rawPixels[i] & 0xFF)) {
                    rawPixels[i] = (byte) summed[i];
                } else {
                    summed[i] = rawPixels[i] & 0xFF;
                }
            }
        }
        
        frameCounter++;
        super.doSharpen(rawPixels, imageSize);
        done();
    }

    @Override
    public void computeColor(int[] rgbPixels, Rectangle imageSitze, CamInfo cInfo) {
        // All three channel accumulators are reset together at the start of a batch, mirroring the
        // mono path.
        if (frameCounter == 0 || summedR == null){
            summedR = new int[rgbPixels.length];
            summedG = new int[rgbPixels.length];
            summedB = new int[rgbPixels.length];
        }
        
        // As in the mono path, the frame after a full batch only resets the counter and passes
        // through unchanged.
        if (frameCounter >= this.settings.preProcessingAvgFrames) {
            frameCounter = 0;
            return;
        }
        
        if (mean)
            computeMean(rgbPixels);
        else
            computeMaximum(rgbPixels);
    }
    
    private void computeMean(int[] rgbPixels) {
        int count = frameCounter + 1;
        short[] rgb = new short[3];
        
        if (summedR == null){
            summedR = new int[rgbPixels.length];
            summedG = new int[rgbPixels.length];
            summedB = new int[rgbPixels.length];
        }
        
        for (int i = 0; i < rgbPixels.length; i++) {
            // The same three-element array is passed back in for every pixel.
            rgb = ImageUtil.rgbToShorts(rgbPixels[i], rgb);

            summedR[i] += rgb[0];
            summedG[i] += rgb[1];
            summedB[i] += rgb[2];

            // Averages are clamped to the raw maximum reported by ImageUtil before narrowing to
            // short.
            rgb[0] = (short)Math.min(summedR[i] / count, ImageUtil.getRawMaxValue());
            rgb[1] = (short)Math.min(summedG[i] / count, ImageUtil.getRawMaxValue());
            rgb[2] = (short)Math.min(summedB[i] / count, ImageUtil.getRawMaxValue());

            rgbPixels[i] = ImageUtil.shortsToRGB(rgb);
        }
        frameCounter++;
        super.done();
    }
    
    private void computeMaximum(int[] rgbPixels) {
        short[] rgb = new short[3];
            
        if (summedR == null){
            summedR = new int[rgbPixels.length];
            summedG = new int[rgbPixels.length];
            summedB = new int[rgbPixels.length];
        }
        
        for (int i = 0; i < rgbPixels.length; i++) {
            rgb = ImageUtil.rgbToShorts(rgbPixels[i], rgb);

            // Each channel keeps its own running maximum independently, so one output pixel can
            // combine channel peaks from different frames.
            if (summedR[i] > rgb[0]) {
                rgb[0] = (short)summedR[i];
            } else {
                summedR[i] = rgb[0];
            }
            if (summedG[i] > rgb[1]) {
                rgb[1] = (short)summedG[i];
            } else {
                summedG[i] = rgb[1];
            }
            if (summedB[i] > rgb[2]) {
                rgb[2] = (short)summedB[i];
            } else {
                summedB[i] = rgb[2];
            }
            rgbPixels[i] = ImageUtil.shortsToRGB(rgb);
        }
        frameCounter++;
        super.done();
    }

    /**
     * Returns initial slider value.
     *
     * @return Initial slider value.
     */
    @Override
    public int getInitialSliderValue() {
        // The slider works in steps of two frames: the initial position is half the batch size,
        // and sliderValueChanged doubles it back, so position 5 means 10 frames.
        return this.settings.preProcessingAvgFrames / 2;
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

    @Override
    public boolean capture() {
        // True only between the frame that completes the batch and the next frame, which resets
        // the counter.
        if (frameCounter == this.settings.preProcessingAvgFrames) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reset() {
        // Zeroing the counter is what makes the next compute call allocate fresh accumulators.
        this.stackedRAW = null;
        this.stackedRGB = null;
        this.frameCounter = 0;
    }

    @Override
    public void sliderValueChanged(int newValue) {
        this.settings.preProcessingAvgFrames = newValue * 2;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int getActualValue() {
        // Frames still missing from the current batch; for example, a batch of 10 with 3 folded in
        // gives 7.
        return this.settings.preProcessingAvgFrames - this.frameCounter;
    }

    @Override
    public int getMax() {
        return this.settings.preProcessingAvgFrames;
    }

    @Override
    public String getCurrentValueLabel() {
        return Resource.getString("Summer.value");
    }

    @Override
    public String getMaxValueLabel() {
        return Resource.getString("Summer.valueMax");
    }

    @Override
    public String getStringUsage(int currentValue) {
        // Converts a slider position to a frame count for the label, matching sliderValueChanged.
        return Resource.getString("Summer.usageValue", currentValue * 2);
    }

    @Override
    public boolean supportsColor() {
        return true;
    }

    @Override
    public String getDescription() {
        return Resource.getString("Summer.desc");
    }

    @Override
    public boolean preview() {
        return capture();
    }

}
