/*
 * Night variant of the day filter. reset() raises treshold to 10% of the raw maximum and
 * setupLevel() raises level to 50% of it, so only bright pixels that change strongly count.
 * capture() compares the count of such pixels, not a percentage, with the slider value. The
 * superclass constructor's reset() call already runs these overrides.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.util.ImageUtil;

public class MovingObjectFilterNight extends MovingObjectFilterDay {

  public MovingObjectFilterNight() {
    name = Resource.getString("MovingObjectFilterNight.name");
  }

  public boolean capture() {
    if (diffPixelsCount >= percentage) {
      return true;
    }
    return false;
  }

  public void reset() {
    super.reset();
    // we use 10% here instead of 5
    treshold = (ImageUtil.getRawMaxValue() / 100) * 10;
  }

  protected void setupLevel() {
    // we use 50% as default
    level = (ImageUtil.getRawMaxValue() / 100) * 50;
  }

  public void sliderValueChanged(int value) {
    percentage = value;
  }

  public int getActualValue() {
    return diffPixelsCount;
  }

  public int getMax() {
    return percentage;
  }

  public String getStringUsage(int percent) {
    return Resource.getString("MovingObjectFilterNight.value", percent);
  }

  @Override
  public boolean supportsColor() {
    return true;
  }

  @Override
  public String getDescription() {
    return Resource.getString("MovingObjectFilterNight.desc");
  }

}
