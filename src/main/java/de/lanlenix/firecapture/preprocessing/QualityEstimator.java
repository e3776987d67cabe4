package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * This abstract class can be used as the base for all plugins which just want to compute a value
 * for the image quality.
 */
public abstract class QualityEstimator extends AbstractFilter {

  /**
   * Labels are read from the resources once, when the class loads.
   */
  private static final String QUALITY_MAX = Resource.getString("QualityEstimator.qualityMax");

  private static final String QUALITY_CURR = Resource.getString("QualityEstimator.qualityCurrent");

  protected String name;

  // we display its value to the user
  protected int maxQuality;

  protected int currentQuality;

  // here we save the percentage of quality the image should have to be
  // captured
  protected int usePercentage;

  protected boolean useAlignmentBox = true;

  /**
   * The actual value the user can see
   */
  public int getActualValue() {
    return currentQuality;
  }

  /**
   * The maximum quality seen so far
   */
  public int getMax() {
    return maxQuality;
  }

  /**
   * The name of the function
   */
  public String getName() {
    return name;
  }


  /**
   * this toString method just delivers the name
   */
  public String toString() {
    return getName();
  }

  /**
   * Can be used to forbid the use of the Quality Estimator Box in order to save cpu resources.
   */
  public void useAlignmentBox(boolean useAlignment) {
    useAlignmentBox = useAlignment;
  }

  /**
   * The initial percentage for image pass
   */
  public int getInitialSliderValue() {
    // A value of 0 means unset, and the default of 10 is used.
    return usePercentage == 0 ? 10 : usePercentage;
  }

  /**
   * Register the new Percentage Value
   */
  public void sliderValueChanged(int usePercentage) {
    this.usePercentage = usePercentage;
  }

  /**
   * When the image size changes we need to adjust some parameters
   */
  public void imageSizeChanged() {
    reset();
  }

  /**
   * Set all adjustable values to its defaults
   */
  public void reset() {
    // Only the maximum is cleared. Subclasses reset any further state themselves.
    maxQuality = 0;
  }

  /**
   * Returns true when the current quality exceeds the chosen percentage of the maximum
   */
  public boolean capture() {
    // Current quality as a percent of the maximum. Example: current 80, max 100 gives 80, which
    // captures when usePercentage is below 80.
    if ((((float) currentQuality / maxQuality) * 100f) > usePercentage) {
      return true;
    }
    return false;
  }

  protected BufferedImage createSubImage(int[] rgbPixels, Rectangle box) {
    // The box is cut from a frame taken to be GuiUtil.width() pixels wide.
    return ImageUtil.createRGBSubImage(rgbPixels, box, GuiUtil.width());
  }

  public boolean useAlignmentBox() {
    return useAlignmentBox;
  }

  public boolean supportsQualityEstimation() {
    return true;
  }

  public String getCurrentValueLabel() {
    return QUALITY_CURR;
  }

  public String getMaxValueLabel() {
    return QUALITY_MAX;
  }

  public String getStringUsage(int percent) {
    return Resource.getString("QualityEstimator.value", percent);
  }

}
