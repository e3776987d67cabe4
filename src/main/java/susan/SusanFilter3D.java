/*
 * Declares native SUSAN smoothing and edge-detection routines whose implementations come from a
 * native library loaded once when the class initializes; a flag records whether that load
 * succeeded.
 */
package susan;

import de.lanlenix.firecapture.log.Log;

/**
 * JNI stub for the SUSAN filters.
 */
public class SusanFilter3D
{
    /**
     * Stays false if loading throws, so native calls would then fail with a link error.
     */
    private static boolean libraryLoaded = false;

    static
    {
        try
        {
            // The name is mapped to the platform's library file name, such as Susan.dll on
            // Windows.
            System.loadLibrary("Susan");
            libraryLoaded = true;
        }
        catch (Throwable e)
        {
            // Any Throwable is logged rather than rethrown, so class initialization still
            // completes.
            Log.logError("Could not load library Susan.dll", e);
        }
    }
    
  //smoothing functions
  public static native void smoothing3d
    (boolean tc, byte[] sourceData, 
     float gaussianBrightness,
     int bytesPerSample,
     int width, int height, int depth,
     boolean overwrite);
  
  static native void smoothing2d(boolean tc, byte[] sourceData, 
    float gaussianBrightness,
    int bytesPerSample,
    int width,
    int height,
    int depth,
    boolean overwrite);
  
  static native void edges(boolean tc, byte[] sourceData,
    boolean detectHorizontalEdges,
    boolean detectVerticalEdges,
    int bytesPerSample,
    int samplesPerPixel,
    int width,
    int height,
    int depth);
  
  /**
   * Empty body: progress values passed in are ignored.
   */
  static void setProgress(int progress, int max)
  {
  }
}
