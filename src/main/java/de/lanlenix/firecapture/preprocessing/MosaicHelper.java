/*
 * Blends each mono frame with a stored reference frame while no capture is running. The first mono
 * frame after a reset becomes the overlay, and later frames are mixed with it using the slider's
 * opacity percentage. Color frames pass through unchanged. Resetting, an image size change and
 * stopping capture all drop the overlay, so the next frame becomes the new one.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;

public class MosaicHelper extends AbstractFilter {

  private final String name;
  
  /**
   * Overlay frame: null until the first mono frame after a reset arrives. Later frames are read
   * index by index against it, so they need the same length.
   */
  byte[] latestCapturedRAW = null;

  /**
   * Weight of the overlay in percent, set by the slider; 50 gives an even mix.
   */
  private int opacity = 50;

  public MosaicHelper() {
    name = Resource.getString("MosaicHelper.name");
  }

  public void computeColor(int[] rgbPixels, Rectangle imageSitze, CamInfo camInfo) {
    done();
  }

  public void computeMono(byte[] bytePixels, Rectangle imageSize, CamInfo camInfo) {
    // remember the first frame as the overlay
    if (latestCapturedRAW == null) {
      latestCapturedRAW = bytePixels.clone();
      // This frame only becomes the overlay; done() is not called for it and its pixels stay as
      // they were.
      return;
    }

    // Blending happens only before capture starts; during capture, frames pass through unchanged
    // but done() is still called.
    if (latestCapturedRAW != null && !Capture.getInstance().isCaptureStarted()) {
      if (SystemSettings.getCurrent().isMono16()) {
        for (int i = 0; i < bytePixels.length; i = i + 2) {
          // convert the old and the new byte pixel to an integer
          int v1 = ImageUtil.byteToInt(bytePixels, i);
          int v2 = ImageUtil.byteToInt(latestCapturedRAW, i);
          // Example at opacity 50: new 200 and overlay 100 give 200*50/100 + 100*50/100 = 100 + 50
          // = 150. Each term is truncated separately.
          int v = ((100 - opacity) * v1) / 100 + (v2 * opacity) / 100;
          // The mix is capped at 256 times SystemSettings.SCALE_16BIT, cast to short and split
          // back into the two bytes at i and i+1.
          byte[] b = ImageUtil.intToByte((short) Math.min(256 * SystemSettings.SCALE_16BIT, v));
          bytePixels[i] = b[0];
          bytePixels[i + 1] = b[1];
        }
      } else {
        for (int i = 0; i < bytePixels.length; i++) {
          int v1 = bytePixels[i] & 0xFF;
          int v2 = latestCapturedRAW[i] & 0xFF;
          int v = ((100 - opacity) * v1) / 100 + (v2 * opacity) / 100;
          bytePixels[i] = (byte) Math.min(255, v);
        }
      }
    }

    done();
  }

  public int getInitialSliderValue() {
    return opacity;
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
    // True exactly while capture is running, which is also when blending is skipped.
    return Capture.getInstance().isCaptureStarted();
  }

  public void reset() {
    latestCapturedRAW = null;
  }


  public void sliderValueChanged(int value) {
    opacity = value;
  }

  public String toString() {
    return getName();
  }

  public int getActualValue() {
    return opacity;
  }

  public int getMax() {
    return opacity;
  }

  public void captureStoped() {
    reset();

  }

  public String getCurrentValueLabel() {
    return null;
  }

  public String getMaxValueLabel() {
    return null;
  }

  public boolean useValueFields() {
    return false;
  }

  public String getStringUsage(int percent) {
    return Resource.getString("MosaicHelper.value", percent);
  }

  @Override
  public boolean supportsColor() {
    return false;
  }

  @Override
  public String getDescription() {
    return Resource.getString("MosaicHelper.desc");
  }


}
