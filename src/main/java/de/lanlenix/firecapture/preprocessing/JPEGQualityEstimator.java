package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;
import java.io.File;

import loci.formats.out.JPEGWriter;

/**
 * Uses the size in bytes of the frame's JPEG encoding as its quality value, so more detailed
 * frames get a larger score.
 */
public class JPEGQualityEstimator extends QualityEstimator {

  // values used to calculate the current score
  private int min = 0;

  private static final String TEMP_FILE = "temp.jpg";

  private JPEGWriter writer;

  public JPEGQualityEstimator() {
    name = Resource.getString("JPEGQualityEstimator.name");
    initWriter();

  }

  private void initWriter() {
    writer = new JPEGWriter();
    try {
      writer.setId(TEMP_FILE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void computeMono(byte[] rawPixels, Rectangle imageSize, CamInfo camInfo) {
    privateCompute(ImageUtil.convertToInt(rawPixels));
    done();
  }

  @Override
  public void computeColor(int[] rgbPixels, Rectangle imageSitze, CamInfo camInfo) {
    privateCompute(rgbPixels);
    done();
  }

  public void privateCompute(int[] rgbPixels) {
    try {
      // save the temporary JPEG file
      writer.setId(TEMP_FILE);
      writer.saveImage(createSubImage(rgbPixels, settings.getCurrentSize()), true);
      writer.close();
    } catch (Exception e) {
      e.printStackTrace();
      currentQuality = 0;
      return;
    }
    // get the current size in bytes
    File file = new File(TEMP_FILE);
    int filesize = (int) file.length();
    // File.length() returns 0 for a missing file.
    file.delete();
    // Adjust the maximum file size if the current image is bigger than the
    // previous
    if (filesize > maxQuality) {
      maxQuality = filesize;
    }
    // and calculate the minimum file size. The minimum is updated when the
    // current value is smaller then the old one
    min = min == 0 ? filesize : (filesize < min ? filesize : min);
    currentQuality = filesize;
  }

  public boolean capture() {
    // Captures when the current size is within usePercentage of the top of the seen range.
    // Example: min 1000, max 2000, current 1900 gives 10, so a slider value of 15 captures the
    // frame.
    if (((float) (maxQuality - currentQuality) / (maxQuality - min) * 100f) < usePercentage) {
      return true;
    }
    return false;
  }

  public String getDescription() {
    return Resource.getString("JPEGQualityEstimator.desc");
  }

}
