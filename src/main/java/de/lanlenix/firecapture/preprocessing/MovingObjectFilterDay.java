/*
 * Reports capture when enough pixels have changed since the previous frame. Each call compares the
 * frame pixel by pixel with the one stored on the last call. A pixel counts if it moved by more
 * than treshold and is brighter than level. The count becomes a whole percentage, and the frame is
 * then stored as the next reference. reset() rebuilds treshold and level and drops both stored
 * frames, so the next frame only becomes a reference.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

/**
 * This is a Filter which returns true when it detects movement in the image compared to its last
 * frame.
 */
public class MovingObjectFilterDay extends AbstractFilter {

  protected String name;

  protected byte[] previousRawPixels = null;

  protected int[] previousColorPixels = null;

  /**
   * Slider value: the changed-pixel percentage at or above which capture() returns true.
   */
  protected int percentage = 0;

  protected int currentPercentage = 0;

  protected int diffPixelsCount = 0;

  /**
   * Minimum absolute change for a pixel to count; set in reset().
   */
  protected int treshold = 5;

  /**
   * A pixel must be brighter than this to count; setupLevel() sets it, and here it is 0.
   */
  protected int level = 0;

  public MovingObjectFilterDay() {
    name = Resource.getString("MovingObjectFilterDay.name");
    // reset() runs before percentage is set, and because it can be overridden, a subclass's
    // override runs from here.
    reset();
    percentage = (short) getInitialSliderValue();
  }

  @Override
  public void computeMono(byte[] rawPixels, Rectangle imageSize, CamInfo camInfo) {
    if (previousRawPixels == null) {
      previousRawPixels = rawPixels.clone();
      // The first frame only becomes the reference; done() is not called for it.
      return;
    }
    byte[] currentPixels = new byte[rawPixels.length];
    diffPixelsCount = 0;

    if (SystemSettings.getCurrent().isMono16()) {
      for (int i = 0; i < rawPixels.length - 2; i = i + 2) {
        // convert the old and the new byte pixel to an integer
        int v1 = ImageUtil.byteToInt(rawPixels, i);
        int prevV1 = ImageUtil.byteToInt(previousRawPixels, i);
        if (Math.abs(v1 - prevV1) > treshold && v1 > level) {
          diffPixelsCount++;
        }
        currentPixels[i] = rawPixels[i];
        currentPixels[i + 1] = rawPixels[i + 1];
      }
      // Each 16-bit pixel spans two bytes, so the count is divided by half the byte length. For
      // example, 30 changed pixels in a 2000-byte frame give 30 / 1000 * 100 = 3.
      currentPercentage = (int) (((float) diffPixelsCount / (currentPixels.length / 2)) * 100);
    } else {
      for (int i = 0; i < rawPixels.length - 1; i++) {
        if (Math.abs((rawPixels[i] & 0xFF) - (previousRawPixels[i] & 0xFF)) > treshold && (rawPixels[i] & 0xFF) > level) {
          diffPixelsCount++;
        }
        currentPixels[i] = rawPixels[i];
      }
      currentPercentage = (int) (((float) diffPixelsCount / currentPixels.length) * 100);
    }
    // The copy, not the caller's array, becomes the reference, so later changes to rawPixels do
    // not alter it.
    previousRawPixels = currentPixels;
    done();
  }


  @Override
  public void computeColor(int[] rgbPixels, Rectangle imageSitze, CamInfo camInfo) {
    if (previousColorPixels == null) {
      previousColorPixels = rgbPixels.clone();
      return;
    }
    int[] currentPixels = new int[rgbPixels.length];
    diffPixelsCount = 0;
    for (int i = 0; i < rgbPixels.length - 1; i++) {
      // Each RGB pixel is reduced to one value by ImageUtil.rgbToShort before the same threshold
      // and level tests.
      int current = ImageUtil.rgbToShort(rgbPixels[i]);
      int previous = ImageUtil.rgbToShort(previousColorPixels[i]);
      if (Math.abs(current - previous) > treshold && current > level) {
        diffPixelsCount++;
      }
      currentPixels[i] = rgbPixels[i];
    }
    currentPercentage = (int) (((float) diffPixelsCount / currentPixels.length) * 100);
    previousColorPixels = currentPixels;
    done();
  }

  @Override
  public int getInitialSliderValue() {
    return 5;
  }

  public String getName() {
    return name;
  }

  public Rectangle getQualityBox() {
    return null;
  }

  @Override
  public void imageSizeChanged() {
    reset();
  }

  public boolean capture() {
    if (currentPercentage >= percentage) {
      return true;
    }
    return false;
  }

  public void reset() {
    // Integer division happens first: a maximum of 255 gives 2 * 5 = 10, not 12.
    treshold = ImageUtil.getRawMaxValue() / 100 * 5;
    setupLevel();
    previousRawPixels = null;
    previousColorPixels = null;
  }

  protected void setupLevel() {
    level = 0;
  }

  public void sliderValueChanged(int value) {
    percentage = value;
  }

  public String toString() {
    return getName();
  }

  public int getActualValue() {
    return currentPercentage;
  }

  public int getMax() {
    return percentage;
  }

  public String getStringUsage(int percent) {
    return Resource.getString("MovingObjectFilterDay.value", percent);
  }

  @Override
  public boolean supportsColor() {
    return true;
  }

  @Override
  public String getDescription() {
    return Resource.getString("MovingObjectFilterDay.desc");
  }
}
