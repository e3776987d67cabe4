/*
 * Sums consecutive frames pixel by pixel into a running stack and writes the sum back into each
 * frame, up to the count in settings.preProcessingStackFrames. Each call adds one frame and
 * increments the counter. Once the counter reaches the setting, capture() and preview() report
 * true until the next call. That call resets the counter and passes its frame through unstacked,
 * and a fresh buffer starts after it. Mono frames are sharpened after summing.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

/**
 * This class adds up the configured number of frames.
 */
public class Stacker extends AbstractSharpenFilter implements IPreviewFilter {

  private final String name;

  /**
   * Running mono sum, replaced by a zeroed buffer whenever the counter is 0.
   */
  byte[] stackedRAW = null;

  int[] stackedRGB = null;

  private int frameCounter = 0;

  public Stacker() {
    this.name = Resource.getString("Stacker.name");
  }

  @Override
  public void computeMono(byte[] rawPixels, Rectangle imageSize, CamInfo camInfo) {
    // calculate it new, when nothing is saved
    if (frameCounter == 0 || stackedRAW == null) {
      stackedRAW = new byte[rawPixels.length];
    }

    // With 3 frames set, calls 1 to 3 stack, call 4 resets the counter and returns without done(),
    // and call 5 starts a new stack. With a setting of 0, no frame is stacked, yet capture() stays
    // true.
    if (frameCounter >= settings.preProcessingStackFrames) {
      frameCounter = 0;
      return;
    }
    if (SystemSettings.getCurrent().isMono16()) {
      // Each 16-bit sample is summed with the stack, capped at 65520 and split back into two
      // bytes.
      for (int i = 0; i < rawPixels.length; i = i + 2) {
        // convert the old and the new byte pixel to an integer and add it
        byte[] b = ImageUtil.intToByte(Math.min(ImageUtil.byteToInt(rawPixels, i) + ImageUtil.byteToInt(stackedRAW, i), 65520));
        // write it back to the old stack pixel
        stackedRAW[i] = b[0];
        stackedRAW[i + 1] = b[1];
        rawPixels[i] = stackedRAW[i];
        rawPixels[i + 1] = stackedRAW[i + 1];
      }
    } else {
      for (int i = 0; i < rawPixels.length; i++) {
        int v = (stackedRAW[i] & 0xFF) + (rawPixels[i] & 0xFF);
        // Sums are capped at the raw maximum; with a maximum of 255, 120 + 200 is stored as 255.
        if (v > ImageUtil.getRawMaxValue()) {
          v = ImageUtil.getRawMaxValue();
        }
        stackedRAW[i] = (byte) v;
        rawPixels[i] = stackedRAW[i];
      }
    }
    frameCounter++;
    doSharpen(rawPixels, imageSize);
    done();
  }

  @Override
  public void computeColor(int[] rgbPixels, Rectangle imageSitze, CamInfo camInfo) {
    if (stackedRGB == null || frameCounter == 0) {
      stackedRGB = new int[rgbPixels.length];
    }
    if (frameCounter >= settings.preProcessingStackFrames) {
      frameCounter = 0;
      return;
    }
    for (int i = 0; i < rgbPixels.length; i++) {
      // first convert the two pixels to short[]
      short[] s1 = ImageUtil.rgbToShorts(rgbPixels[i]);
      short[] s2 = ImageUtil.rgbToShorts(stackedRGB[i]);
      // then add the two red ( 0 ) values and so on
      s2[0] = (short) Math.min((s1[0] + s2[0]), 255);
      s2[1] = (short) Math.min((s1[1] + s2[1]), 255);
      s2[2] = (short) Math.min((s1[2] + s2[2]), 255);
      // and convert it back to an int again
      stackedRGB[i] = ImageUtil.shortsToRGB(s2);
      // finally set the calculated value
      rgbPixels[i] = stackedRGB[i];
    }
    frameCounter++;
    done();
  }

  public int getInitialSliderValue() {
    return settings.preProcessingStackFrames;
  }

  public String getName() {
    return name;
  }

  public Rectangle getQualityBox() {
    return null;
  }

  public void imageSizeChanged() {
    reset();
  }

  public boolean capture() {
    if (frameCounter == settings.preProcessingStackFrames) {
      return true;
    } else {
      return false;
    }
  }

  public void reset() {
    stackedRAW = null;
    stackedRGB = null;
    frameCounter = 0;
  }

  public void sliderValueChanged(int value) {
    // Writes straight into the settings object that the stack loop and capture() read.
    settings.preProcessingStackFrames = value;
  }

  public String toString() {
    return getName();
  }

  public int getActualValue() {
    // Frames still needed before the stack is complete.
    return settings.preProcessingStackFrames - frameCounter;
  }

  public int getMax() {
    return settings.preProcessingStackFrames;
  }

  public String getCurrentValueLabel() {
    return Resource.getString("Stacker.value");
  }

  public String getMaxValueLabel() {
    return Resource.getString("Stacker.valueMax");
  }

  public String getStringUsage(int percent) {
    return Resource.getString("Stacker.usageValue", percent);
  }

  @Override
  public boolean supportsColor() {
    return true;
  }

  @Override
  public String getDescription() {
    return Resource.getString("Stacker.desc");
  }

  public boolean preview() {
    return capture();
  }

}
