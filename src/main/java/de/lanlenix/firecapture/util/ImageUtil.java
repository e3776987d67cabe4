package de.lanlenix.firecapture.util;

import blobDetection.Blob;
import blobDetection.BlobDetection;

import de.lanlenix.firecapture.image.Histogram;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.preprocessing.IFilter;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import sun.awt.image.ByteInterleavedRaster;

public class ImageUtil
{
    public static int MIN_TRESHOLD = 20;
    /**
     * Largest pixel value that getRawMaxValue reports: 4095 (the twelve low bits set) for 16-bit
     * frames, 255 for 8-bit ones.
     */
    public static final short MAX_RAW_16BIT = 4095;
    public static final short MAX_RAW_8BIT = 255;
    public static final int JUP_OFFSET = 2;
    /**
     * Set once by the static initializer: true when the settings were read and the library loaded,
     * false when either step threw.
     */
    public static Boolean LOADED;
    /**
     * Written by deRotate and deRotateColor with whether the native call returned anything other
     * than DEROTATE_SUCCESS. It is a single static flag, so it reflects the most recent call from
     * any thread.
     */
    public static boolean DEROTATE_ERROR = false;
    private final static int RED = 0x00FF0000;
    private final static int GREEN = 0x0000FF00;
    /**
     * Degrees per radian; RotateImage8 uses it to turn the asin result into degrees and the
     * shifted angle back into radians.
     */
    private final static double RAD_TO_DEG = 57.2957795130823;
    private final static int DEROTATE_SUCCESS = 1;
    private final static int DEROTATE_FAILURE = -1;
    private final static int DEROTATE_NO_CENTRE = 2;
    private final static int DEROTATE_NO_EXTENT = 3;
    /**
     * Result code that libGetCentreMono and libGetCentreColor return when they found a centre; any
     * other value makes the barycentre methods return null.
     */
    private final static int SUCCESS = 1;
    /**
     * System.loadLibrary maps this name to the platform's file name, for example ImageUtil.dll on
     * Windows or libImageUtil.so on Linux.
     */
    private final static String libraryName = "ImageUtil";
    /**
     * Captured once when the class loads. createImage reads its mono16 flag from this object,
     * while the other methods call SystemSettings.getCurrent() each time, so the two can disagree
     * if getCurrent() later returns a different object.
     */
    private static SystemSettings SETTINGS;
    /**
     * ADC outline view: size of the blue outline in percent of the others, the sampling step along
     * a row in pixels, and white instead of coloured outlines.
     */
    public static int OUTLINE_SIZE = 100;
    public static int OUTLINE_STEP = 3;
    public static boolean OUTLINE_WHITE = false;
    /**
     * The classic zero-sum 9x9 Mexican hat with 24 added at its centre. ImageJ's convolve divides
     * by the kernel sum (24), so the result is the image plus 1/24 of its Mexican-hat response: a
     * sharpened image.
     */
    public static final float[] MEXICAN_HAT_9X9 = new float[] {
         0,  0,  0, -1, -1, -1,  0,  0,  0,
         0, -1, -1, -3, -3, -3, -1, -1,  0,
         0, -1, -3, -3, -1, -3, -3, -1,  0,
        -1, -3, -3,  6, 13,  6, -3, -3, -1,
        -1, -3, -1, 13, 48, 13, -1, -3, -1,
        -1, -3, -3,  6, 13,  6, -3, -3, -1,
         0, -1, -3, -3, -1, -3, -3, -1,  0,
         0, -1, -1, -3, -3, -3, -1, -1,  0,
         0,  0,  0, -1, -1, -1,  0,  0,  0};
    /**
     * Surface guiding: the anchor patch cut from the reference frame (one value per pixel), where
     * it was cut, where the anchor started, and the size and depth of the frames.
     */
    private final static int SURFACE_SEARCH_RADIUS = 32;
    /**
     * Patch values in row-major order, surfacePatchBox.width per row. Null means no anchor;
     * guideSurfaceStart clears it first, so a failed start leaves guiding off.
     */
    private static int[] surfacePatch;
    /**
     * Where the current patch was cut; its size stays fixed after the start, while
     * libGuideSurfaceUpdateAnchor moves its location.
     */
    private static Rectangle surfacePatchBox;
    /**
     * Top-left corner of the anchor at the start; every offset guideSurfaceGetOffset returns is
     * measured against this point.
     */
    private static Point surfaceAnchorOrigin;
    /**
     * Top-left corner where the patch matched last; the next search is centred on it.
     */
    private static Point surfaceLastMatch;
    /**
     * Values of the last frame that matched, kept so libGuideSurfaceUpdateAnchor can cut a fresh
     * patch from it.
     */
    private static int[] surfaceLastFrame;
    /**
     * Frame size and bytes per pixel fixed by guideSurfaceStart; later frames whose byte length
     * differs from width * height * bytesPerPixel are rejected.
     */
    private static int surfaceWidth;
    private static int surfaceHeight;
    private static int surfaceBytesPerPixel;
    
    /**
     * Implemented in the library loaded by the static initializer; calling any lib* method when
     * LOADED is false throws UnsatisfiedLinkError.
     */
    private native static int libDeRotate (byte[] byteBuffer, int width, int height, int left, int bottom, int right, int top, 
            int x_centre, int y_centre, int threshhold, double angle);

    private native static int libDeRotateColor (int[] rgbBuffer, int width, int height, int threshhold, double angle);
    private native static int libConvert16Bit (byte[] src, byte[] dst, int scale);
    private native static int libAlignImage (byte[] bytePixels, int w, int h, int xOffset, int yOffset); 
    private native static int libAlignColorImage (int[] rgbPixels, int w, int h, int xOffset, int yOffset);
    private native static void libMemcpy (byte[] src, byte[] dst);
    private native static int libSetBorder (int border);
    /**
     * Return the centre found by the last successful libGetCentreMono or libGetCentreColor call,
     * which is how getBarycentreNative uses them.
     */
    private native static int libGetXCenter ();
    private native static int libGetYCenter ();
    private native static int libGetCentreMono (byte[] bytePixels, int width, int height, int threshold, int step);
    private native static int libGetCentreColor (int[] rgbPixels, int width, int height, int threshold, int step);
    
    public native static void libTest (int[] rgbPixels, int treshold, boolean test);
    
    /**
     * The settings are read before the library is loaded, so if getCurrent() throws, the library
     * is not loaded and LOADED becomes false.
     */
    static
    {
        try
        {
            SETTINGS = SystemSettings.getCurrent();
            System.loadLibrary (libraryName);
            Log.logInfo(ImageUtil.class.getName() + "<init>: loaded library " + libraryName);
            LOADED = true;
        }
        catch (Throwable t)
        {
            Log.logError ("Could not load library " + libraryName + ".dll", t);
            LOADED = false;
        }
    }
    
    public static void logFromNative (String message)
    {
        Log.logInfo ("Native: " + message);
    }

    public static void logFromNative (String message, int data)
    {
        Log.logInfo ("Native: " + message + " " + data);
    }
    
    
    /**
     * Synchronized on the class like the other derotate and align calls, so the libSetBorder call
     * and the rotation run as one step without another thread setting a different border in
     * between. The result goes to DEROTATE_ERROR rather than a return value.
     */
    public static synchronized void deRotate (byte[] pixels,
            Rectangle box,
            Blob b,
            int width, int height, int treshold, double angle, int borderDarkness)
    {
        //this method works only with a monochrome image data !!
        libSetBorder (0);
        // Without a blob, the centre handed to the library is (0, 0).
        int xCentre = b == null ? 0 : b.getCentreX ();
        int yCentre = b == null ? 0 : b.getCentreY ();
        // The box is passed as its edges: a box at (10, 20) of size 100 x 50 gives left 10, bottom
        // 20, right 110 and top 70.
        DEROTATE_ERROR = libDeRotate (pixels, width, height, box.x, box.y, box.x + box.width, box.y + box.height, 
                xCentre, yCentre, treshold, angle) != DEROTATE_SUCCESS;
    }

    
    /**
     * Colour derotation of the whole frame; the border handed to the library is a random value
     * from MathUtil.nextRandom (10, 25), not a fixed one. The outcome is stored in DEROTATE_ERROR.
     */
    public static synchronized void deRotateColor (int[] rgbPixels, byte[] grayPixels, int width, int height, int treshold, double angle)
    {
        libSetBorder (MathUtil.nextRandom (10, 25));
        DEROTATE_ERROR = libDeRotateColor (rgbPixels, width, height, treshold, angle) != DEROTATE_SUCCESS;
    }
    
    
    /**
     * Returns the library's result code unchanged; serialised with the other native image calls by
     * the class lock.
     */
    public static synchronized int alignImage (byte[] bytePixels, int w, int h, int xOffset, int yOffset)
    {
        return libAlignImage (bytePixels, w, h, xOffset, yOffset);
    }
   
    
    public static synchronized int alignColorImage (int[] rgbPixels, int w, int h, int xOffset, int yOffset)
    {
        return libAlignColorImage (rgbPixels, w, h, xOffset, yOffset);
    }
   
    
    /**
     * Unlike the align and derotate wrappers this one is not synchronized.
     */
    public static void nativeMemcpy (byte[] src, byte[] dst)
    {
        libMemcpy (src, dst);
    }

    
    /**
     * Moves pos in steps of one to the nearest multiple of f7StepSize: upwards while pos is below
     * imgMax - f7StepSize, otherwise downwards so the region stays inside the image. With step 4
     * and imgMax 640, pos 101 becomes 104 and pos 638 becomes 636. A step of 0 makes the modulo
     * throw ArithmeticException.
     */
    public static int getValidROIPos (int pos, int f7StepSize, int imgMax)
    {
        boolean up = pos < imgMax - f7StepSize;

        while (pos % f7StepSize != 0)
        {
            if (up)
                pos++; 
            else 
                pos--;
        }
        return pos;
    }
    
    
    public static int convert16Bit (byte[] src, byte[] dst, int scale)
    {
        return libConvert16Bit (src, dst, scale);
    }

    
    public static int byteToInt8Bit (final byte[] bytes, final int index)
    {
        // Little-endian 16-bit value divided by SystemSettings.SCALE_16BIT; bytes 0x34, 0x12 give
        // 0x1234 = 4660 before the division. Reads index and index + 1, so index must be at most
        // length - 2.
        return ((bytes[index] & 0xff) + ((bytes[index + 1] & 0xff) << 8)) / SystemSettings.SCALE_16BIT;
    }
    
    
    public static int byteToInt (final byte[] bytes, final int index)
    {
        // Unscaled little-endian 16-bit value in 0..65535: bytes 0xFF, 0x0F give 255 + 15 * 256 =
        // 4095.
        return (bytes[index] & 0xff) + ((bytes[index + 1] & 0xff) << 8);
    }
    
    
    /**
     * Largest pixel value: with mono16, each byte pair is scaled by byteToInt8Bit, so an odd
     * length reads one byte past the end. Starts at 0, so an empty array gives 0.
     */
    public static int max (final byte[] data)
    {
        int max = 0;
        if (SystemSettings.getCurrent ().isMono16 ())
        {
            for (int i = 0; i < data.length; i += 2)
            {
                int value = byteToInt8Bit (data, i);
                if (value > max) max = value;
            }
            return max;
        }
        for (int i = 0; i < data.length; i++)
        {
            if ((data[i] & 0xff) > max) max = data[i] & 0xff;
        }
        return max;
    }
    
    
    /**
     * Smallest pixel value, with the same mono16 scaling as max (byte[]); an empty array gives
     * Integer.MAX_VALUE.
     */
    public static int min (final byte[] data)
    {
        int min = Integer.MAX_VALUE;
        if (SystemSettings.getCurrent ().isMono16 ())
        {
            for (int i = 0; i < data.length; i += 2)
            {
                int value = byteToInt8Bit (data, i);
                if (value < min) min = value;
            }
            return min;
        }
        for (int i = 0; i < data.length; i++)
        {
            if ((data[i] & 0xff) < min) min = data[i] & 0xff;
        }
        return min;
    }
    
    
    /**
     * Starts at 0, so an empty array or one with only negative values gives 0.
     */
    public static int max (final int[] data)
    {
        int max = 0;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] > max) max = data[i];
        }
        return max;
    }
    
    
    /**
     * Starts at 0, so an empty array or one with only negative values gives 0.0.
     */
    public static double max (final double[] data)
    {
        double max = 0;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] > max) max = data[i];
        }
        return max;
    }
    
    
    /**
     * Starts at 0, so values at or above 32768 that were stored as negative shorts never become
     * the maximum; an empty array gives 0.
     */
    public static short max (final short[] data)
    {
        short max = 0;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] > max) max = data[i];
        }
        return max;
    }
    
    
    /**
     * An empty array gives Integer.MAX_VALUE.
     */
    public static int min (final int[] data)
    {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] < min) min = data[i];
        }
        return min;
    }
    
    
    /**
     * An empty array gives Short.MAX_VALUE.
     */
    public static short min (final short[] data)
    {
        short min = Short.MAX_VALUE;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] < min) min = data[i];
        }
        return min;
    }
    
    
    public static byte[] shortToByte (final short s)
    {
        // Little-endian split: 0x1234 gives {0x34, 0x12}. The mask keeps only bits 8..15 of the
        // sign-extended int, so negative shorts split correctly too.
        return new byte[] {(byte) (s & 0xff), (byte) ((s & 0xff00) >> 8)};
    }

    
    public static byte[] intToByte (final int s)
    {
        // Keeps only the low 16 bits: 70000 (0x11170) gives {0x70, 0x11}.
        return new byte[] {(byte) (s & 0xff), (byte) ((s & 0xff00) >> 8)};
    }
    
    
    /**
     * Multiplies each value by 16 before the little-endian split, which stretches 12-bit data to
     * the 16-bit range: 4095 becomes 65520 and is written as {0xF0, 0xFF}. Bits above the
     * sixteenth are dropped.
     */
    public static byte[] shortToByteTIF (final short[] data)
    {
        byte[] output = new byte [data.length * 2];
        int index = 0;
        for (int i = 0; i < data.length; i++)
        {
            output[index++] = (byte)((data[i] * 16) & 0xff);
            output[index++] = (byte)(((data[i] * 16) & 0xff00) >> 8);
        }
        return output;
    }
    
    
    /**
     * Same scaling as shortToByteTIF (short[]), but only for the pixels in box, read from a frame
     * whose rows are GuiUtil.width() long; the output is box.width * box.height * 2 bytes.
     */
    public static byte[] shortToByteTIF (final short[] data, final Rectangle box)
    {
        byte[] output = new byte [box.width * box.height * 2];
        int index = 0;
        for (int y = box.y; y < box.getMaxY (); y++)
        {
            for (int x = box.x; x < box.getMaxX (); x++)
            {
                output[index++] = (byte)((data[y * GuiUtil.width () + x] * 16) & 0xff);
                output[index++] = (byte)(((data[y * GuiUtil.width () + x] * 16) & 0xff00) >> 8);
            }
        }
        return output;
    }
    
    
    /**
     * Little-endian split of every value without scaling; the output is twice as long as data.
     */
    public static byte[] shortToByte (final short[] data)
    {
        byte[] output = new byte [data.length * 2];
        int index = 0;
        for (int i = 0; i < data.length; i++)
        {
            output[index++] = (byte)(data[i] & 0xff);
            output[index++] = (byte)((data[i] & 0xff00) >> 8);
        }
        return output;
    }
    
    
    /**
     * Little-endian split of the pixels in box, read from a frame whose rows are GuiUtil.width()
     * long.
     */
    public static byte[] shortToByte (final short[] data, final Rectangle box)
    {
        byte[] output = new byte [box.width * box.height * 2];
        int index = 0;
        for (int y = box.y; y < box.getMaxY (); y++)
        {
            for (int x = box.x; x < box.getMaxX (); x++)
            {
                output[index++] = (byte)(data[y * GuiUtil.width () + x] & 0xff);
                output[index++] = (byte)((data[y * GuiUtil.width () + x] & 0xff00) >> 8);
            }
        }
        return output;
    }
    
    
    /**
     * Writes the frame's rows from the bottom one upwards, keeping only the low byte of each value
     * (300 becomes 44). The frame size comes from GuiUtil, so data must hold width() * height()
     * values.
     */
    public static byte[] shortToSingleByteFlipped (final short[] data)
    {
        int width = GuiUtil.width ();
        byte[] output = new byte [data.length];
        int count = 0;
        for (int i = GuiUtil.height () - 1; i >= 0; i--)
        {
            for (int j = 0; j < width; j++)
            {
                output[count++] = (byte)(data[i * width + j]);
            }
        }
        return output;
    }
    
    
    /**
     * Keeps the low byte of each value, so 256 becomes 0 and 511 becomes -1 as a byte.
     */
    public static byte[] shortToSingleByte (final short[] data)
    {
        byte[] output = new byte [data.length];
        for (int i = 0; i < output.length; i++)
        {
            output[i] = (byte)(data[i]);
        }
        return output;
    }
    
    
    /**
     * Low byte of each pixel in box, row by row, from a frame whose rows are GuiUtil.width() long.
     */
    public static byte[] shortToSingleByte (final short[] data, final Rectangle box)
    {
        byte[] output = new byte [box.width * box.height];
        int count = 0;
        for (int y = box.y; y < box.getMaxY (); y++)
        {
            for (int x = box.x; x < box.getMaxX (); x++)
            {
                output[count++] = (byte)(data[y * GuiUtil.width () + x]);
            }
        }
        return output;
    }
    
    
    /**
     * 
     * clone image data for recording
     * 
     * @param image original Image
     * @param roi region of interest
     * @return cloned Image as byte array with data in the size of the roi
     */
    public static byte[] clone (final ImageData image, final Rectangle roi)
    {
        // A 16-bit copy of the full box is made without cutting (see clone16Bit); an 8-bit copy
        // here is never flipped.
        return SystemSettings.getCurrent ().isMono16 () ? clone16Bit (image, roi) 
                                                        : clone8Bit (image, roi, false);
    }
    
    
    /**
     * 
     * clone image data for recording
     * 
     * @param image original Image
     * @param roi region of interest
     * @return cloned Image as byte array with data in the size of the roi
     */
    public static byte[] clone8Bit (final ImageData image, final Rectangle roi, boolean flip)
    {
        return clone8Bit (image.bytePixels, roi, flip);
    }
    
    
    /**
     * 
     * clone image data for recording
     * 
     * @param downloadPixels original Image
     * @param roi region of interest
     * @return cloned Image as byte array with data in the size of the roi
     */
    public static byte[] clone8Bit (final byte[] downloadPixels, final Rectangle roi, boolean flip)
    {
        // Allocates the destination at one byte per region pixel.
        return clone8Bit (downloadPixels, new byte [roi.width * roi.height], roi, flip);
    }
    
    
    /**
     * 
     * clone image data for recording
     * 
     * @param downloadPixels original Image
     * @param clone preinitialized cloned Image as byte array with data in the size of the roi
     * @param roi region of interest
     * @return cloned Image as byte array with data in the size of the roi
     */
    public static byte[] clone8Bit (final byte[] downloadPixels, final byte[] clone, final Rectangle roi, boolean flip)
    {
        // Copies one region row per System.arraycopy call, taking GuiUtil.width() as the source
        // row length. flip reverses only the order of the rows.
        final int width = GuiUtil.width (); 
        if (flip)
        {
            //flip image vertically
            int count = roi.width * (roi.height - 1);
            // count starts at the last destination row and moves up: with a width of 4 and a
            // height of 3, the source rows land at offsets 8, 4 and 0.
            for (int y = roi.y; y < roi.getMaxY (); y++)
            {
                System.arraycopy (downloadPixels, y * width + roi.x, clone, count, roi.width);
                count -= roi.width;
            }
            return clone;
        }
        int count = 0;
        for (int y = roi.y; y < roi.getMaxY (); y++)
        {
            System.arraycopy (downloadPixels, y * width + roi.x, clone, count, roi.width);
            count += roi.width;
        }
        return clone;
    }
    
    
    /**
     * 
     * clone image data for recording
     * 
     * @param bytePixels original Image
     * @param roi region of interest
     * @return cloned Image as byte array with data in the size of the roi
     */
    public static byte[] clone8BitOld (final byte[] bytePixels, final Rectangle roi)
    {
        // Pixel-by-pixel copy that gives the same result as the unflipped clone8Bit.
        int width = GuiUtil.width ();
        byte[] output = new byte [roi.width * roi.height];
        int count = 0;
        for (int y = roi.y; y < roi.getMaxY (); y++)
        {
            for (int x = roi.x; x < roi.getMaxX (); x++)
            {
                output[count++] = bytePixels[y * width + x];
            }
        }
        return output;
    }
    
    
    /**
     * 
     * clone image data for recording
     * 
     * @param image original Image
     * @param roi region of interest
     * @return cloned Image as byte array with data in the size of the roi
     */
    public static byte[] clone16Bit (final ImageData image, final Rectangle roi)
    {
        // Rectangle.equals compares position and size; when the roi is the image's own box, the
        // whole byte array is copied as it is, so bytePixels must then hold exactly that box.
        return roi.equals (image.box) ? image.bytePixels.clone ()
                                      : clone16Bit (image.bytePixels, roi);
    }
    
    
    /**
     * 
     * clone image data for recording
     * 
     * @param downloadPixels original Image
     * @param roi region of interest
     * @return cloned Image as byte array with data in the size of the roi
     */
    public static byte[] clone16Bit (final byte[] downloadPixels, final Rectangle roi)
    {
        // Allocates two bytes per region pixel.
        return clone16Bit (downloadPixels, new byte [roi.width * roi.height * 2], roi);
    }
    
    
    /**
     * 
     * clone image data for recording
     * 
     * @param downloadPixels original Image
     * @param clone preinitialized cloned Image as byte array with data in the size of the roi
     * @param roi region of interest
     * @return cloned Image as byte array with data in the size of the roi
     */
    public static byte[] clone16Bit (final byte[] downloadPixels, final byte[] clone, final Rectangle roi)
    {
        // Copies the region at two bytes per pixel. With isScaleSER each value is multiplied by 16
        // first; without it the bytes are copied unchanged.
        int width = GuiUtil.width ();
        int count = 0;
        if (SystemSettings.getCurrent ().isScaleSER ())
        {
            for (int y = roi.y; y < roi.getMaxY (); y++)
            {
                for (int x = roi.x; x < roi.getMaxX (); x++)
                {
                    // 4095 becomes 65520 = 0xFFF0 here; only bits 0..15 of the product reach the
                    // output.
                    int v = byteToInt (downloadPixels, (y * width + x) * 2) * 16;
                    // The variable named lsb holds bits 8..15 and msb the low eight bits: the
                    // subtraction removes the high byte, and the sign extension of lsb only
                    // touches bits that the byte cast drops. So 0xFFF0 is written as 0xF0 then
                    // 0xFF, low byte first like the unscaled path.
                    byte lsb = (byte)(v >>> 8);
                    byte msb = (byte)(v - (lsb << 8));
                    clone[count++] = msb;
                    clone[count++] = lsb;
                }
            }
            return clone;
        }
        for (int y = roi.y; y < roi.getMaxY (); y++)
        {
            for (int x = roi.x; x < roi.getMaxX (); x++)
            {
                int i = y * width + x;
                clone[count++] = downloadPixels[i * 2];
                clone[count++] = downloadPixels[i * 2 + 1];
            }
        }
        return clone;
    }
   
    
    /**
     * 
     * clone image data for recording
     * 
     * @param raw16IntegerArray original Image
     * @param roi region of interest
     * @return cloned Image as short array with data in the size of the roi
     */
    public static short[] clone (final short[] raw16IntegerArray, final Rectangle roi)
    {
        // Copies the pixels in roi into a new array, taking GuiUtil.width() as the source row
        // length.
        short[] output = new short [roi.width * roi.height];
        int count = 0;
        for (int y = roi.y; y < roi.getMaxY (); y++)
        {
            for (int x = roi.x; x < roi.getMaxX (); x++)
            {
                output[count++] = raw16IntegerArray[y * GuiUtil.width () + x];
            }
        }
        return output;
    }
    
    
    /**
     * 
     * clone image data for recording
     * 
     * @param rgbIntegerArray original Image
     * @param output preinitialized cloned Image as int array in the size of the roi
     * @param roi region of interest
     * @return cloned Image as int array with data in the size of the roi
     */
    public static int[] clone (final int[] rgbIntegerArray, final int[] output, final Rectangle roi)
    {
        // Fills output with the pixels in roi, row by row; output must hold roi.width * roi.height
        // values.
        int count = 0;
        for (int y = roi.y; y < roi.getMaxY (); y++)
        {
            for (int x = roi.x; x < roi.getMaxX (); x++)
            {
                output[count++] = rgbIntegerArray[y * GuiUtil.width () + x];
            }
        }
        return output;
    }
    
    
    public static short byteToShort (final byte downloaded)
    {
        // Sign-extends, so byte 0xFF gives -1, unlike the & 0xff conversions elsewhere here.
        return (short)downloaded;
    }
    
    
    public static short twoBytesToShort (final byte[] downloaded)
    {
        // The high byte is sign-extended, but the cast to short keeps only 16 bits, so the result
        // is the raw bit pattern: {0x34, 0x12} gives 0x1234 and {0xFF, 0xFF} gives -1.
        return (short)((downloaded[0] & 0xFF) + (downloaded[1] << 8));
    }
    
    
    /**
     * 
     * conversion from 16 Bit unsigned bytes to integer matrix
     * 
     * @param bytePixels original Image including only relavive image data without start offset adresses 
     * @param fitsArray the matrix in the size of the roi to fill
     * @param roi region of interest
     * @return the part to be saved as int matrix 
     */
    public static int[][] convertToFitsInt (final byte[] bytePixels, final int[][] fitsArray, final Rectangle roi)
    {
        // The source row length comes from the current capture size here rather than from
        // GuiUtil.width(). Each value is divided by SCALE_12BIT, and rows are stored bottom-up
        // unless the profile asks for mirrored FITS.
        int width = SystemSettings.getCurrent ().getCurrentSize ().width;
        final int scale = SystemSettings.SCALE_12BIT;
        final boolean bottomUp = isFitsBottomUp ();
        for (int y = roi.y; y < roi.getMaxY (); y++)
        {
            // x walks from the right edge down and w walks with it, so fitsArray column w always
            // holds source column roi.x + w; the backwards walk does not mirror the row.
            int w = roi.width - 1;
            for (int x = (int)roi.getMaxX () - 1; x >= roi.x; x--)
            {
                fitsArray[getFitsRow (y - roi.y, roi, bottomUp)][w--] = byteToInt (bytePixels, (y * width + x) * 2) / scale;
            }
        }
        return fitsArray;
    }
    
    
    /**
     * 
     * conversion from 16 Bit unsigned bytes to short matrix, values divided by
     * SystemSettings.SCALE_12BIT as in convertToFitsInt
     * 
     * @param bytePixels original Image including only relavive image data without start offset adresses 
     * @param fitsArray the matrix in the size of the roi to fill
     * @param roi region of interest
     * @return the part to be saved as short matrix 
     */
    public static short[][] convertToFitsShort (final byte[] bytePixels, final short[][] fitsArray, final Rectangle roi)
    {
        // The cast to short turns quotients above 32767 into negative numbers.
        int width = SystemSettings.getCurrent ().getCurrentSize ().width;
        final int scale = SystemSettings.SCALE_12BIT;
        final boolean bottomUp = isFitsBottomUp ();
        for (int y = roi.y; y < roi.getMaxY (); y++)
        {
            // The destination row is chosen once per source row, bottom-up or top-down as
            // getFitsRow decides.
            final short[] row = fitsArray[getFitsRow (y - roi.y, roi, bottomUp)];
            for (int x = roi.x; x < roi.getMaxX (); x++)
            {
                row[x - roi.x] = (short)(byteToInt (bytePixels, (y * width + x) * 2) / scale);
            }
        }
        return fitsArray;
    }
    
    
    /**
     * FITS rows count from the bottom of the image (ROWORDER BOTTOM-UP), so the frame is written
     * upside down unless the profile asks for mirrored FITS (ROWORDER TOP-DOWN, frame order).
     */
    private static boolean isFitsBottomUp ()
    {
        return ! SystemSettings.getCurrent ().getCurrentProfile ().isMirroredFITS ();
    }
    
    
    private static int getFitsRow (final int row, final Rectangle roi, final boolean bottomUp)
    {
        // With a roi height of 100, row 0 goes to matrix row 99 and row 99 to matrix row 0;
        // top-down order keeps the row as it is.
        return bottomUp ? roi.height - 1 - row : row;
    }
    
    
    /**
     * 
     * conversion from 8 Bit unsigned bytes to byte matrix
     * 
     * @param bytePixels original Image including only relavive image data without start offset adresses 
     * @param fitsArray the matrix in the size of the roi to fill
     * @param roi region of interest
     * @return the part to be saved as byte matrix 
     */
    public static byte[][] convertToFitsByte (final byte[] bytePixels, final byte[][] fitsArray, final Rectangle roi)
    {
        // Copies the bytes unchanged into the matrix, with the same row order and right-to-left
        // walk as convertToFitsInt.
        int width = SystemSettings.getCurrent ().getCurrentSize ().width;
        final boolean bottomUp = isFitsBottomUp ();
        for (int y = roi.y; y < roi.getMaxY (); y++)
        {
            int w = roi.width - 1;
            for (int x = (int)roi.getMaxX () - 1; x >= roi.x; x--)
            {
                fitsArray[getFitsRow (y - roi.y, roi, bottomUp)][w--] = bytePixels[y * width + x];
            }
        }
        return fitsArray;
    }
    
    
    public static byte[] convertToByte (final short[] shortArray, final boolean is16bit)
    {
        // 16-bit data becomes two little-endian bytes per value, otherwise only the low byte of
        // each value is kept.
        return is16bit ? shortToByte (shortArray) : shortToSingleByte (shortArray);
    }
    
    
    public static int[] convertToShort (final ImageData source)
    {
        // A colour frame becomes the mean of its three channels per pixel; a mono frame keeps its
        // raw value per pixel.
        if (SystemSettings.getCurrent ().useColor ())
            return convertToShort (source.rgbPixels);
        return convertToShort (source.bytePixels);
    }
    
    
    public static int[] convertToShort (final int[] rgb)
    {
        // Each pixel becomes the integer mean of red, green and blue: 0xFF0000 gives 255 / 3 = 85.
        int[] s = new int [rgb.length];
        for(int i = 0; i < rgb.length; i++)
        {
            s[i] = rgbToShort (rgb[i]);
        }
        return s;
    }
    
    
    public static int[] convertToShort (final byte[] bytes)
    {
        // In mono16 each pixel is the unscaled 16-bit value (0..65535), unlike convertToShort
        // (bytes, false), and the array holds half as many entries as there are bytes.
        int [] s = new int [SystemSettings.getCurrent ().isMono16 () ? bytes.length / 2 : bytes.length];
        if (SystemSettings.getCurrent ().isMono16 ())
        {
            for(int i = 0; i < bytes.length; i += 2)
            {
                s[i / 2] = byteToInt (bytes, i);
            }
            return s;
        }
        for(int i = 0; i < bytes.length; i++)
        {
            s[i] = (bytes[i] & 0xff);
        }
        return s;
    }
    
    
    /**
     * Fills s with the roi pixels as shorts, taking GuiUtil.width() as the source row length.
     * 16-bit values above 32767 wrap to negative shorts; s must hold roi.width * roi.height
     * entries.
     */
    public static short[] convertToShort (final ImageData image, final short[] s, final Rectangle roi)
    {
        int count = 0;
        int width = GuiUtil.width ();
        if (SystemSettings.getCurrent ().isMono16 ())
        {
            for (int y = roi.y; y < roi.getMaxY (); y++)
            {
                for (int x = roi.x; x < roi.getMaxX (); x++)
                {
                    s[count++] = (short)byteToInt (image.bytePixels, (y * width + x) * 2);
                }
            }
            return s;
        }
        for(int y = roi.y; y < roi.getMaxY (); y++)
        {
            for (int x = roi.x; x < roi.getMaxX (); x++)
            {
                s[count++] = (short)(image.bytePixels[y * width + x] & 0xff);
            }
        }
        return s;
    }
    
    
    /**
     * Like convertToShort (ImageData), but 16-bit values come scaled to 0..255 unless full16Bit
     * is set.
     */
    public static int[] convertToShort (final ImageData source, final boolean full16Bit)
    {
        if (SystemSettings.getCurrent ().useColor ())
            return convertToShort (source.rgbPixels);
        return convertToShort (source.bytePixels, full16Bit);
    }
    
    
    public static int[] convertToShort (final byte[] bytes, final boolean full16Bit)
    {
        // Reads the mono16 flag from the settings current at call time.
        return convertToShort (bytes, full16Bit, SystemSettings.getCurrent ().isMono16 ());
    }
    
    
    /**
     * One value per pixel. 16-bit data (two little-endian bytes per pixel) gives 0..65535 with
     * full16Bit, otherwise 0..255 as byteToInt8Bit scales it.
     */
    public static int[] convertToShort (final byte[] bytes, final boolean full16Bit, final boolean is16Bit)
    {
        // With an odd byte count in 16-bit mode, the division drops the last byte.
        int[] s = new int [is16Bit ? bytes.length / 2 : bytes.length];
        if (is16Bit)
        {
            for (int i = 0; i < s.length; i++)
            {
                // byteToInt8Bit divides by SystemSettings.SCALE_16BIT, while byteToInt keeps the
                // raw value.
                s[i] = full16Bit ? byteToInt (bytes, i * 2) : byteToInt8Bit (bytes, i * 2);
            }
            return s;
        }
        for (int i = 0; i < s.length; i++)
        {
            s[i] = bytes[i] & 0xff;
        }
        return s;
    }
    
    
    /**
     * Turns each pixel into a grey 0xRRGGBB value with the same level in all three channels.
     * 16-bit values are scaled by byteToInt8Bit first, and rawToRGB keeps only their low byte.
     */
    public static int[] convertToInt (final byte[] bytePixels)
    {
        int[] s = new int [SystemSettings.getCurrent ().isMono16 () ? bytePixels.length / 2 : bytePixels.length];
        if (SystemSettings.getCurrent ().isMono16 ())
        {
            for(int i = 0; i < bytePixels.length; i += 2)
            {
                s[i / 2] = rawToRGB ((short)byteToInt8Bit (bytePixels, i));
            }
            return s;
        }
        for(int i = 0; i < bytePixels.length; i++)
        {
            s[i] = rawToRGB ((short)(bytePixels[i] & 0xff));
        }
        return s;
    }
    
    
    /**
     * Reads the red channel of every pixel, row by row; rawData must hold getWidth() * getHeight()
     * entries.
     */
    public static short[] convertToRaw (final BufferedImage img, final short[] rawData)
    {
        int count = 0;
        for (int y = 0; y < img.getHeight (); y++)
        {
            for (int x = 0; x < img.getWidth (); x++)
            {
                rawData [count] = (short)((img.getRGB (x, y) & 0x00FF0000) >> 16);
                count++;
            }
        }
        return rawData;
    }
    
    
    public static int rawToRGB (final short raw)
    {
        // Copies the low byte into all three channels: 0x7F gives 0x7F7F7F, and 300 gives the grey
        // of 44.
        return ((raw & 0xff) << 16) | ((raw & 0xff) << 8) | (raw & 0xff);
    }
    
    
    public static short rgbToShortR (final int rgb)
    {
        // Red channel in 0..255.
        return (short)((rgb & 0x00FF0000) >> 16);
    }
    
    
    public static int rgbToShort (final int rgb)
    {
        // Integer mean of the three channels: 0x102030 gives (16 + 32 + 48) / 3 = 32.
        return (((rgb & 0x00FF0000) >> 16) 
               + ((rgb >> 8) & 0xff)
               + ((rgb >> 0) & 0xff)) / 3;
    }
    
    
    public static short[] rgbToShorts (final int rgb)
    {
        // Channels in the order red, green, blue.
        short[] s = new short [3];
        s[0] = (short)((rgb >> 16) & 0xff);
        s[1] = (short)((rgb >>  8) & 0xff);
        s[2] = (short)((rgb >>  0) & 0xff);
        return s;
    }
    
    
    /**
     * Same as rgbToShorts (int), filling the given array.
     */
    public static short[] rgbToShorts (final int rgb, final short[] s)
    {
        s[0] = (short)((rgb >> 16) & 0xff);
        s[1] = (short)((rgb >>  8) & 0xff);
        s[2] = (short)((rgb >>  0) & 0xff);
        return s;
    }
    
    
    public static int shortsToRGB (final short[] rgb)
    {
        // Inverse of rgbToShorts; each entry is masked to 8 bits, so 256 contributes 0.
        return ((rgb[0] & 0xff) << 16) 
              |((rgb[1] & 0xff) <<  8) 
              | (rgb[2] & 0xff);
    }
    
    
    /**
     * Copies the region into a new RGB image at coordinates relative to the region's corner; width
     * is the source row length. Pixels are set one at a time, column by column.
     */
    public static BufferedImage createRGBSubImage (final int[] rgbPixels, final Rectangle region, final int width)
    {
        final BufferedImage img = new BufferedImage (region.width, region.height, BufferedImage.TYPE_INT_RGB);
        for (int x = region.x; x < region.getMaxX (); x++)
        {
            for (int y = region.y; y < region.getMaxY (); y++)
            {
                img.setRGB (x - region.x, y - region.y, rgbPixels[width * y + x]);
            }
        }
        return img;
    }
    
    
    /**
     * Builds an 8-bit grey or BGR image from the pixel bytes; the mono16 flag comes from the
     * cached SETTINGS.
     */
    public static BufferedImage createImage (final byte[] pixels, final Rectangle region)
    {
        byte[] data = null;
        if (SETTINGS.isMono16 ())
        {
            data = new byte [pixels.length / 2];
            for (int i = 0; i < pixels.length; i += 2)
            {
                // Dividing by 256 keeps the high byte, so a 16-bit 0x1234 is shown as 0x12 = 18.
                data[i / 2] = (byte)(((pixels[i] & 0xff) + ((pixels[i + 1] & 0xff) << 8)) / 256);
            }
        }
        else
        {
            data = pixels.clone ();
        }
        // Colour frames carry three bytes (blue, green, red) per pixel.
        final boolean useColour = data.length == region.width * region.height * 3;
        // Any other length gives a grey image, so data must hold exactly one byte per pixel in
        // that case.
        final BufferedImage img = new BufferedImage (region.width, region.height,
                                                     useColour ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
        ((ByteInterleavedRaster)(Object)img.getRaster ()).putByteData (0, 0, region.width, region.height, data);
        return img;
    }
    
    
    /** 
     * 
     * @param rgbPixels original Image
     * @param clone preinitialized cloned Image as byte array with data in the size of the roi
     * @param roi region of interest
     * @param flip rows bottom to top (AVI, BMP) instead of top to bottom
     * @return cloned Image as byte array with data in the size of the roi
     */
    public static byte[] cloneColor (final int[] rgbPixels, final byte[] clone, final Rectangle roi, final boolean flip)
    {
        // Reads the source with GuiUtil.width() as its row length.
        int width = GuiUtil.width ();
        int count = 0;
        int value = 0;
        // Rows are emitted bottom to top when flipped, and each pixel as blue, green, red. clone
        // must hold 3 * roi.width * roi.height bytes.
        for (int row = 0; row < roi.height; row++)
        {
            // With roi.y = 10 and a height of 5, flipping maps output row 0 to source row 14 and
            // output row 4 to source row 10.
            final int y = flip ? (int)(roi.getMaxY () - 1) - row : roi.y + row;
            for (int x = roi.x; x < roi.getMaxX (); x++)
            {
                value = rgbPixels[width * y + x];
                clone[count++] = (byte)((value >> 0) & 0xff);
                clone[count++] = (byte)((value >> 8) & 0xff);
                clone[count++] = (byte)((value >> 16) & 0xff);
            }
        }
        return clone;
    }
    
    
    /** 
     * 
     * @param rgbPixels original Image
     * @param clone preinitialized cloned Image as byte array
     * @return cloned Image without any ROI
     */
    public static byte[] cloneColor (final int[] rgbPixels, final byte[] clone)
    {
        // Writes blue, green, red for every pixel; clone must hold three bytes per int.
        int count = 0;
        for (int i = 0; i < rgbPixels.length; i++)
        {
            clone[count++] = (byte)((rgbPixels[i] >> 0) & 0xff);
            clone[count++] = (byte)((rgbPixels[i] >> 8) & 0xff);
            clone[count++] = (byte)((rgbPixels[i] >> 16) & 0xff);
        }
        return clone;
    }
    
    
    /**
     * Copies the region row by row with System.arraycopy; width is the source row length.
     */
    public static int[] createSubArray (final int[] rgbPixels, final Rectangle region, final int width)
    {
        final int[] s = new int [region.width * region.height];
        int count = 0;
        for (int y = region.y; y < region.getMaxY (); y++)
        {
            System.arraycopy (rgbPixels, y * width + region.x, s, count, region.width);
            count += region.width;
        }
        return s;
    }
    
    
    /**
     * With is16Bit each pixel takes two bytes, so rows are copied two bytes per pixel.
     */
    public static byte[] createSubArray (final byte[] pixels, final Rectangle region, final int width, final boolean is16Bit)
    {
        final int bpp = is16Bit ? 2 : 1;
        final byte[] s = new byte [region.width * region.height * bpp];
        int count = 0;
        for (int y = region.y; y < region.getMaxY (); y++)
        {
            // A region at x = 4 that is 10 pixels wide starts at byte (y * width + 4) * 2 of a
            // 16-bit frame and copies 20 bytes per row.
            System.arraycopy (pixels, (y * width + region.x) * bpp, s, count, region.width * bpp);
            count += region.width * bpp;
        }
        return s;
    }
    
    
    /**
     * Unlike the other createSubArray overloads, the loops run column first, so the output is
     * column-major: the first region.height entries are the region's leftmost column.
     */
    public static short[] createSubArray (final short[] rawPixels, final Rectangle region, final int width)
    {
        final short[] s = new short [region.width * region.height];
        int count = 0;
        for (int x = region.x; x < region.getMaxX (); x++)
        {
            for (int y = region.y; y < region.getMaxY (); y++)
            {
                s[count] = rawPixels[y * width + x];
                count++;
            }
        }
        return s;
    }
    
    
    /**
     * Displaces the pixels inside the blob's box by up to five positions along the array, most
     * near the box centre and none at its edges, in both the RGB and the raw frame. The blob's
     * image width is taken as the row length. Nothing happens without a blob.
     */
    public static void correctJupRotation (final int[] rgbPixels, final short[] rawPixels, final Blob b)
    {
        if (b == null) return;
        final int xMin = b.getMinX ();
        final int yMin = b.getMinY ();
        final int w = b.getWidth ();
        final int h = b.getHeight ();
        final Point center = new Point (xMin + w / 2, yMin + h / 2);
        final int[] rgbClone = rgbPixels.clone ();
        final short[] rawClone = rawPixels.clone ();
        int index = 0;
        for (int j = 0; j < b.getImgHeight (); j++)
        {
            for (int x = 0; x < b.getImgWidth (); x++)
            {
                index = j * b.getImgWidth () + x;
                // Reading from the clones keeps a pixel that was already moved in this pass from
                // being moved again.
                final int offset = getRotationOffset (index, j, x, center, xMin, yMin, w, h);
                rgbPixels[index + offset] = rgbClone[index];
                rawPixels[index + offset] = rawClone[index];
            }
        }
    }
    
    
    /**
     * Returns 0 outside the box and on its top and left edges; inside, it returns 5 * sin(180 deg
     * * column fraction) * sin(180 deg * row fraction), rounded. At the box centre both sines are
     * 1, giving 5; a quarter in from both edges gives 5 * 0.5 = 2.5, which rounds to 3; at the
     * right or bottom edge a sine of 180 deg gives 0.
     */
    private static int getRotationOffset (final int index, final int row, final int col, final Point center,
                                          final int xMin, final int yMin, final int w, final int h)
    {
        if (row <= yMin || row > yMin + h
            || col <= xMin || col > xMin + w)
        {
            return 0;
        }
        final double xFactor = Math.sin (Math.toRadians ((double)(col - xMin) / w * 180));
        final double yFactor = Math.sin (Math.toRadians ((double)(row - yMin) / h * 180));
        return (int)Math.round (xFactor * yFactor * 5);
    }
    
    
    /**
     * Moves the colour and byte frames together so the blob's centre lands on the frame centre,
     * then records the shift in the blob. The shift is one linear offset of the whole array,
     * deltaY rows plus deltaX pixels, so pixels leaving one side of a row enter the neighbouring
     * row.
     */
    public static void alignImageCenteredRGB (final ImageData image, final Blob b)
    {
        if (b == null) return;
        final int xMin = b.getMinX ();
        final int yMin = b.getMinY ();
        final int imgWidth = b.getImgWidth ();
        // Blob centre minus frame centre: with a frame width of 640, minX 300 and a blob width of
        // 100, deltaX is 350 - 320 = 30.
        int deltaX = xMin + b.getWidth () / 2 - imgWidth / 2;

        final int imgHeight = b.getImgHeight ();
        int deltaY = yMin + b.getHeight () / 2 - imgHeight / 2;
        // On debayered frames an odd shift is rounded up to an even one so the 2x2 colour pattern
        // stays in phase: 31 becomes 32, and -3 becomes -2 because -3 % 2 is -1.
        if (SystemSettings.getCurrent ().isDebayer ())
        {
            if (deltaX % 2 != 0) deltaX++;
            if (deltaY % 2 != 0) deltaY++;
        }
        int pixToMove = deltaY * imgWidth + deltaX;
        int index = 0;
        // A positive shift copies forward and a negative one backward, so every source pixel is
        // read before it is overwritten; positions whose source lies beyond the array become 0. A
        // shift of 0 takes the backward branch and copies each pixel onto itself.
        if (pixToMove > 0)
        {
            // shift pixels to top
            for (int j = 0; j < imgHeight; j++)
            {
                for (int x = 0; x < imgWidth; x++)
                {
                    int i = j * imgWidth + x;
                    index = i + pixToMove;
                    image.rgbPixels[i] = index >= image.rgbPixels.length ? 0 : image.rgbPixels[index];
                    // The byte frame is moved by the same pixel count, so this path expects one
                    // byte per pixel.
                    image.bytePixels[i] = index >= image.bytePixels.length ? 0 : image.bytePixels[index];
                }
            }
        }
        else
        {
            // shift pixels to bottom
            for (int j = imgHeight - 1; j >= 0; j--)
            {
                for (int x = imgWidth - 1; x >= 0; x--)
                {
                    int i = j * imgWidth + x;
                    index = i + pixToMove;
                    image.rgbPixels[i] = index < 0 ? 0 : image.rgbPixels[index];
                    image.bytePixels[i] = index < 0 ? 0 : image.bytePixels[index];
                }
            }
        }
        // xMin and yMin of the blob are in fractions of the frame size: a deltaX of 30 on a
        // 640-pixel-wide frame lowers xMin by 0.046875.
        b.xOffset = deltaX;
        b.yOffset = deltaY;
        b.xMin = b.xMin - (float)deltaX / imgWidth;
        b.yMin = b.yMin - (float)deltaY / imgHeight;
    }
    
    
    /**
     * Centres the mono frame on the blob using the shift the blob supplies. In mono16 each pixel
     * is a byte pair moved together, and bounds are compared in pixels, that is length / 2. The
     * same direction rule as in alignImageCenteredRGB keeps sources unread until they have been
     * copied.
     */
    public static void alignImageCenteredMono (final ImageData image, final Blob b)
    {
        if (b == null) return;
        final int imgWidth = b.getImgWidth ();
        final int imgHeight = b.getImgHeight ();
        int deltaX = b.getDeltaX ();
        int deltaY = b.getDeltaY ();
        // Raw Bayer frames get odd shifts rounded up to even so the colour pattern stays in phase.
        if (SystemSettings.getCurrent ().isRawBayer ())
        {
            if (deltaX % 2 != 0) deltaX++;
            if (deltaY % 2 != 0) deltaY++;
        }
        int pixToMove = deltaY * imgWidth + deltaX;
        int index = 0;
        byte[] bytePixels = image.bytePixels;
        int length = image.bytePixels.length;
        if (pixToMove > 0)
        {
            // shift pixels to top
            if (SystemSettings.getCurrent ().isMono16 ())
            {
                for (int j = 0; j < imgHeight; j++)
                {
                    for (int x = 0; x < imgWidth; x++)
                    {
                        int i = j * imgWidth + x;
                        index = i + pixToMove;
                        // index counts pixels, so it is compared with length / 2 and doubled to
                        // address the byte pair.
                        bytePixels[i * 2] = index >= (length / 2) ? 0 : bytePixels[index * 2];
                        bytePixels[i * 2 + 1] = index >= (length / 2) ? 0 : bytePixels[index * 2 + 1];
                    }
                }
            }
            else
            {
                for (int j = 0; j < imgHeight; j++)
                {
                    for (int x = 0; x < imgWidth; x++)
                    {
                        int i = j * imgWidth + x;
                        index = i + pixToMove;
                        bytePixels[i] = index >= length ? 0 : bytePixels[index];
                    }
                }
            }
        }
        else
        {
            // shift pixels to bottom
            if (SystemSettings.getCurrent ().isMono16 ())
            {
                for (int j = imgHeight - 1; j >= 0; j--)
                {
                    for (int x = imgWidth - 1; x >= 0; x--)
                    {
                        int i = j * imgWidth + x;
                        index = i + pixToMove;
                        bytePixels[i * 2] = index < 0 ? 0 : bytePixels[index * 2];
                        bytePixels[i * 2 + 1] = index < 0 ? 0 : bytePixels[index * 2 + 1];
                    }
                }
            }
            else
            {
                for (int j = imgHeight - 1; j >= 0; j--)
                {
                    for (int x = imgWidth - 1; x >= 0; x--)
                    {
                        int i = j * imgWidth + x;
                        index = i + pixToMove;
                        bytePixels[i] = index < 0 ? 0 : bytePixels[index];
                    }
                }
            }
        }
        b.xOffset = deltaX;
        b.yOffset = deltaY;
        b.xMin = b.xMin - (float)deltaX / imgWidth;
        b.yMin = b.yMin - (float)deltaY / imgHeight;
    }
    
    
    /**
     * Like alignImageCenteredMono for one byte per pixel, but a forward shift copies each row with
     * System.arraycopy instead of pixel by pixel. System.arraycopy copies overlapping ranges as
     * though through a temporary array, so source and destination may share the array.
     */
    public static void alignImageCenteredMonoNew (final ImageData image, final Blob b)
    {
        if (b == null) return;
        final int imgWidth = b.getImgWidth ();
        final int imgHeight = b.getImgHeight ();
        int deltaX = b.getDeltaX ();
        int deltaY = b.getDeltaY ();
        if (SystemSettings.getCurrent ().isRawBayer ())
        {
            if (deltaX % 2 != 0) deltaX++;
            if (deltaY % 2 != 0) deltaY++;
        }
        int pixToMove = deltaY * imgWidth + deltaX;
        int index = 0;
        byte[] bytePixels = image.bytePixels;
        int length = image.bytePixels.length;
        if (pixToMove > 0)
        {
            // shift pixels to top
            if (deltaX > 0)
            {
                // Row j moves up deltaY rows and left deltaX columns; imgWidth - deltaX bytes of
                // each row are copied.
                for (int j = deltaY; j < imgHeight; j++)
                    System.arraycopy (bytePixels, j * imgWidth + deltaX, bytePixels, (j - deltaY) * imgWidth, imgWidth - deltaX);
            }
            else
            {
                for (int j = deltaY; j < imgHeight; j++)
                {
                    // A shift to the right: the row is copied starting at column -deltaX, and the
                    // first |deltaX| bytes of the destination row are then cleared.
                    System.arraycopy (bytePixels, j * imgWidth, bytePixels, (j - deltaY) * imgWidth - deltaX, imgWidth + deltaX);
                    int x = 0;
                    while (x < Math.abs (deltaX))
                    {
                        bytePixels[(j - deltaY) * imgWidth + x] = 0;
                        x++;
                    }
                }
            }
            // Clears the last pixToMove bytes of the buffer, a strip as long as the linear shift:
            // with deltaY 2, deltaX 3 and a width of 640, that is 1283 bytes.
            for (int j = length - pixToMove; j < length; j++)
                bytePixels[j] = 0;
        }
        else
        {
            // shift pixels to bottom
            for (int j = imgHeight - 1; j >= 0; j--)
            {
                for (int x = imgWidth - 1; x >= 0; x--)
                {
                    int i = j * imgWidth + x;
                    index = i + pixToMove;
                    bytePixels[i] = index < 0 ? 0 : bytePixels[index];
                }
            }
        }
        b.xOffset = deltaX;
        b.yOffset = deltaY;
        b.xMin = b.xMin - (float)deltaX / imgWidth;
        b.yMin = b.yMin - (float)deltaY / imgHeight;
    }
    
    
    /**
     * Any alignment method other than SHIFT_CORRECTION centres the frame on the blob;
     * SHIFT_CORRECTION moves it by how far the blob moved since its previous position. useColor
     * decides between the byte frame and the RGB frame.
     */
    public static void alignImage (final ImageData image, final Blob b)
    {
        if (SystemSettings.getCurrent ().getAlignmentMethod () != IFilter.AlignmentMethod.SHIFT_CORRECTION)
        {
            if (! SystemSettings.getCurrent ().useColor ())
                alignImageCenteredMono (image, b);
            else
                alignImageCenteredRGB (image, b);
        }
        else
        {
            if (! SystemSettings.getCurrent ().useColor ())
                alignImageShiftedMono (image, b);
            else
                alignImageShiftedRGB (image, b);
        }
    }
    
    
    /**
     * Moves the frame by how far the blob's corner moved since the previous position, reading from
     * a copy so every output pixel sees the original data. Output pixel (x, y) takes source pixel
     * (x + deltaX, y + deltaY); with deltaX = 5, the last five columns read outside the row and
     * become 0.
     */
    public static void alignImageShiftedMono (final ImageData image, final Blob b)
    {
        if (b == null) return;
        final byte[] rawClone = image.bytePixels.clone ();
        final int width = b.getImgWidth ();
        final int height = b.getImgHeight ();
        final int deltaX = b.getMinX () - b.getOldX ();
        final int deltaY = b.getMinY () - b.getOldY ();
        int index = 0;
        
        if (SystemSettings.getCurrent ().isMono16 ())
        {
            for (int y = deltaY; y < height + deltaY; y++)
            {
                for (int x = deltaX; x < width + deltaX; x++)
                {
                    final int i = width * y + x;
                    // Despite its name, valid is true when the source pixel lies outside the frame
                    // (left of it, right of it, or before or past the array), and that pixel is
                    // set to 0.
                    final boolean valid = i < 0 || x < 0 || x >= width || i >= rawClone.length / 2;
                    image.bytePixels[index * 2] = valid ? 0 : rawClone[i * 2];
                    image.bytePixels[index * 2 + 1] = valid ? 0 : rawClone[i * 2 + 1];
                    index++;
                }
            }
        }
        else
        {
            for (int y = deltaY; y < height + deltaY; y++)
            {
                for (int x = deltaX; x < width + deltaX; x++)
                {
                    final int i = width * y + x;
                    final boolean valid = i < 0 || x < 0 || x >= width || i >= rawClone.length;
                    image.bytePixels[index] = valid ? 0 : rawClone[i];
                    index++;
                }
            }
        }
        // Same bookkeeping as the centring methods: the shift in pixels, and xMin and yMin moved
        // by the shift as a fraction of the frame size.
        b.xOffset = deltaX;
        b.yOffset = deltaY;
        b.xMin = b.xMin - (float)deltaX / b.getImgWidth ();
        b.yMin = b.yMin - (float)deltaY / b.getImgHeight ();
    }
    
    
    /**
     * Colour counterpart of alignImageShiftedMono, one int per pixel; only rgbPixels is moved.
     */
    public static void alignImageShiftedRGB (final ImageData image, final Blob b)
    {
        if (b == null) return;
        final int[] rgbClone = image.rgbPixels.clone ();
        final int width = b.getImgWidth ();
        final int height = b.getImgHeight ();
        final int deltaX = b.getMinX () - b.getOldX ();
        final int deltaY = b.getMinY () - b.getOldY ();
        int index = 0;
        for (int y = deltaY; y < height + deltaY; y++)
        {
            for (int x = deltaX; x < width + deltaX; x++)
            {
                final int i = width * y + x;
                final boolean valid = i < 0 || x < 0 || x >= width || i >= rgbClone.length;
                image.rgbPixels[index] = valid ? 0 : rgbClone[i];
                index++;
            }
        }
        b.xOffset = deltaX;
        b.yOffset = deltaY;
        b.xMin = b.xMin - (float)deltaX / b.getImgWidth ();
        b.yMin = b.yMin - (float)deltaY / b.getImgHeight ();
    }
    
    
    /**
     * Shifts a band of rgbPixels so the first blob's centre moves to the frame centre, reading
     * from a copy. The band runs from yMin * (w - 10) to (yMin + sizeY) * (w + 10), clipped to the
     * array: with w 640, yMin 100 and sizeY 50, that is 63000 to 97500. Sources past the array
     * become 0 through the caught exception, and a shift of 0 leaves the frame as it is.
     */
    public static void stabilizeImageOld (final int[] rgbPixels, final short[] rawPixels, final BlobDetection edgeDetector)
    {
        if (edgeDetector == null || edgeDetector.getBlobNb () < 1) return;
        final Blob b = edgeDetector.getBlob (0);
        final int w = b.getImgWidth ();
        final int h = b.getImgHeight ();
        final int xMin = b.getMinX ();
        final int yMin = b.getMinY ();
        final int sizeX = b.getWidth ();
        final int sizeY = b.getHeight ();
        final int start = Math.max (0, yMin * (w - 10));
        final int stop = Math.min (rgbPixels.length, (yMin + sizeY) * (w + 10));
        final int deltaX = xMin + sizeX / 2 - w / 2;
        final int deltaY = yMin + sizeY / 2 - h / 2;
        final int pixToMove =  deltaY * w + deltaX;
        final int[] rgbCopy = rgbPixels.clone ();
        for (int i = start; i < stop; i++)
        {
            if (pixToMove != 0)
            {
                try
                {
                    rgbPixels[i] = rgbCopy[i + pixToMove];
                }
                catch (final ArrayIndexOutOfBoundsException ex)
                {
                    rgbPixels[i] = 0;
                }
            }
        }
    }
    
    
    /**
     * Writes the glyphs that Timestamp.getDigits returns for the current time string into the
     * frame, starting 10 pixels from the left and top edges, with roi.width as the row length. The
     * frame must reach 10 + digits * Timestamp.WIDTH columns and 10 + Timestamp.HEIGHT rows.
     * Returns the string written.
     */
    public static String insertTimestamp (final int[] rgbPixels, final byte[] bytePixels, final Rectangle roi)
    {
        final String timestamp = Timestamp.getDateStringFromNano ();
        final short[][] digits = Timestamp.getDigits (timestamp);
        final int xOff = 10;
        final int yOff = 10;
        if (SystemSettings.getCurrent ().useColor ())
        {
            for (int i = 0; i < digits.length; i++)
            {
                int count = 0;
                // The loop named row walks across the glyph (x) and col walks down it (y), so each
                // glyph's values are read column by column.
                for (int row = 0; row < Timestamp.WIDTH; row++)
                {
                    for (int col = 0; col < Timestamp.HEIGHT; col++)
                    {
                        // For digit 1, row 2 and col 3, the pixel lies at 13 * roi.width + 12 +
                        // Timestamp.WIDTH.
                        int pos = (yOff + col) * roi.width + (row + xOff + i * Timestamp.WIDTH);
                        // Colour frames get the value in the red channel only, with green and blue
                        // 0.
                        rgbPixels[pos] = (digits[i][count] & 0xff) << 16;
                        count++;
                    }
                }
            }
            return timestamp;
        }
        if (SystemSettings.getCurrent ().isMono16 ())
        {
            for (int i = 0; i < digits.length; i++)
            {
                int count = 0;
                for (int row = 0; row < Timestamp.WIDTH; row++)
                {
                    for (int col = 0; col < Timestamp.HEIGHT; col++)
                    {
                        // 16-bit frames take each glyph value as two little-endian bytes at twice
                        // the pixel index.
                        int pos = (yOff + col) * roi.width * 2 + (row + xOff + i * Timestamp.WIDTH) * 2;
                        byte[] b = shortToByte (digits[i][count]);
                        bytePixels[pos] = b[0];
                        bytePixels[pos + 1] = b[1];
                        count++;
                    }
                }
            }
            return timestamp;
        }
        for (int i = 0; i < digits.length; i++)
        {
            int count = 0;
            for (int row = 0; row < Timestamp.WIDTH; row++)
            {
                for (int col = 0; col < Timestamp.HEIGHT; col++)
                {
                    int pos = (yOff + col) * roi.width + (row + xOff + i * Timestamp.WIDTH);
                    // 8-bit frames keep only the low byte of each glyph value.
                    bytePixels[pos] = (byte)digits[i][count];
                    count++;
                }
            }
        }
        return timestamp;
    }
    
    
    /**
     * Returns stop - start values of one row, with size.width as the row length. Positions past
     * the end of the array are skipped, leaving zeros at the end of the line.
     */
    private final static short[] getXLine (final int row, final int start, final int stop, 
            final short[] rawPixels, final Rectangle size)
    {
        final short[] line = new short[stop - start];
        final int offset = row * size.width;
        int count = 0;
        for (int i = start; i < stop; i++)
        {
            if ((offset + i) < rawPixels.length)
            {
                line [count] = rawPixels [offset + i];
                count++;
            }
        }
        return line;
    }
    
    
    /**
     * Returns stop - start values of one column, with size.width as the row length; positions past
     * the end of the array leave zeros at the end.
     */
    private final static short[] getYLine (final int col, final int start, final int stop, 
            final short[] rawPixels, final Rectangle size)
    {
        final short[] line = new short[stop - start];
        int count = 0;
        for( int i = start; i < stop; i++)
        {
            if ((i * size.width + col) < rawPixels.length)
            {
                line [count] = rawPixels [i * size.width + col];
                count++;
            }
        }
        return line;
    }
    
    
    /**
     * int version of getXLine, with the same layout and zero padding.
     */
    private final static int[] getXLine (final int row, final int start, final int stop, 
            final int[] rawPixels, final Rectangle size)
    {
        final int[] line = new int[stop - start];
        final int offset = row * size.width;
        int count = 0;
        for( int i = start; i < stop; i++)
        {
            if ((offset + i) < rawPixels.length)
            {
                line [count] = rawPixels [offset + i];
                count++;
            }
        }
        return line;
    }
    
    
    /**
     * int version of getYLine, with the same layout and zero padding.
     */
    private final static int[] getYLine (final int col, final int start, final int stop, 
            final int[] rawPixels, final Rectangle size)
    {
        final int[] line = new int[stop - start];
        int count = 0;
        for( int i = start; i < stop; i++)
        {
            if ((i * size.width + col) < rawPixels.length)
            {
                line [count] = rawPixels [i * size.width + col];
                count++;
            }
        }
        return line;
    }
    
    
    /**
     * Longest bright span found along any single row or column of the frame, each span measured by
     * count from the first to the last run of three bright pixels.
     */
    public final static int getMaxDiameter (final ImageData image)
    {
        final Rectangle size = image.box;
        final int[] pixels = ImageUtil.convertToShort (image);
        final int min = ImageUtil.min (pixels);
        final int max = ImageUtil.max (pixels);
        final double factor = 0.17;
        // min cancels out, so the threshold is about 17% of the maximum: a maximum of 200 gives
        // 34.
        final int treshold = (int)(min + (factor * max - min));
        int diameter = 0;
        for( int i = 0; i < size.height; i++)
        {
            final int current = count (getXLine (i, 0, size.width, pixels, size), treshold);
            // Spans of width - 10 or more are ignored, so a row bright almost from edge to edge
            // does not count as the diameter.
            if (current > diameter && current < size.width - 10)
            {
                diameter = current;
            }
        }
        for( int i = 0; i < size.width; i++)
        {
            final int current = count (getYLine (i, 0, size.height, pixels, size), treshold);
            if (current < size.height - 10 && current > diameter)
            {
                diameter = current;
            }
        }
        return diameter;
    }
    
    
    /**
     * Like getMaxDiameter with a 20% threshold, but it keeps the widest horizontal and the tallest
     * vertical span separately and returns the smaller of the two.
     */
    public final static int getMinDiameter (final ImageData image)
    {
        final Rectangle size = image.box;
        final int[] pixels = ImageUtil.convertToShort (image);
        final int min = ImageUtil.min (pixels);
        final int max = ImageUtil.max (pixels);
        final double factor = 0.20;
        final int treshold = (int)(min + (factor * max - min));
        int diaX = 0, diaY = 0;
        for (int i = 0; i < size.height; i++)
        {
            final int current = count (getXLine (i, 0, size.width, pixels, size), treshold);
            if (current > diaX && current < size.width - 10)
            {
                diaX = current;
            }
        }
        for (int i = 0; i < size.width; i++)
        {
            final int current = count (getYLine (i, 0, size.height, pixels, size), treshold);
            if (current > diaY && current < size.height - 10)
            {
                diaY = current;
            }
        }
        return Math.min (diaX, diaY);
    }
    
    
    public static void drawRow (final int row, final int start, final int stop, 
            final int color, final int[] rgbPixels, final Rectangle size)
    {
        // Only the upper end of the array is checked; a negative position throws.
        final int offset = row * size.width;
        for (int i = start; i < stop; i++)
        {
            if ((offset + i) < rgbPixels.length)
            {
                rgbPixels[offset + i] = color;
            }
        }
    }
    
    
    /**
     * Column counterpart of drawRow; only positions past the end of the array are skipped.
     */
    public static void drawColumn (final int col, final int start, final int stop, 
            final int color, final int[] rgbPixels, final Rectangle size)
    {
        for( int i = start; i < stop; i++)
        {
            if ((i * size.width + col) < rgbPixels.length)
            {
                rgbPixels[i * size.width + col] = color;
            }
        }
    }
    
    
    public static void drawPoint (final int row, final int col, final int color, final int[] rgbPixels, final Rectangle size)
    {
        // No bounds check; a position outside the array throws.
        rgbPixels [row * size.width + col] =color;
    }

    
    /**
     * Compares only the first rawPixels1.length entries: extra entries in the second array are
     * ignored, a shorter second array throws, and an empty first array gives true.
     */
    public static boolean isEquals (final short[] rawPixels1, final short[] rawPixels2)
    {
        for (int i = 0; i < rawPixels1.length; i++)
        {
            if (rawPixels1[i] != rawPixels2[i]) return false; 
        }
        return true;
    }

    
    /**
     * Distance from the first to the last run of three values above the threshold. For [0, 0, 50,
     * 60, 70, 80, 0] with threshold 40, start is 2 and end is 5, giving 3, one less than the
     * number of bright pixels. Returns 0 when either end sits at index 0, when nothing is bright,
     * and for arrays shorter than 3.
     */
    public static int count (final int[] rawPixels, final int treshold)
    {
        int start = 0;
        int end = 0;
        for (int i = 0; i < rawPixels.length - 2; i++)
        {
            if ((rawPixels [i] > treshold)
                && (rawPixels [i + 1] > treshold)
                && rawPixels [i + 2] > treshold)
            {
                // start found
                start = i;
                break;
            }
        }
        for (int i = rawPixels.length - 1; i > 2; i--)
        {
            if (rawPixels [i] > treshold
                && rawPixels [i - 1] > treshold
                && rawPixels [i - 2] > treshold)
            {
                // end found
                end = i;
                break;
            }
        }
        return end != 0 && start != 0 ? end - start : 0;
    }
    
    
    /**
     * Leftmost pixel above the threshold in the searchWidth + 1 rows centred on the middle row; on
     * ties the first row found is kept. Returns (w, 0) when no pixel qualifies.
     */
    public static Point minX (final short[] rawPixels, final int w, final int h, final short treshold, final int searchWidth)
    {
        final int startRow = h / 2 - searchWidth / 2;
        final Point minX = new Point (w, 0);
        for (int y = startRow; y <= startRow + searchWidth; y++)
        {
            for (int i = 0; i < w; i++)
            {
                if (rawPixels[y * w + i] > treshold && minX.x > i)
                {
                    minX.x = i;
                    minX.y = y;
                }
            }
        }
        return minX;
    }
    
    
    /**
     * Leftmost pixel above the threshold anywhere in the frame; returns (size.width, 0) when none
     * qualifies.
     */
    public static Point minX (final short[] rawPixels, final Rectangle size, final short treshold)
    {
        final Point minX = new Point (size.width, 0);
        for (int y = 0; y < size.height; y++)
        {
            for (int x = 0; x < size.width; x++)
            {
                if (rawPixels[y * size.width + x] > treshold
                    && minX.x > x)
                {
                    minX.x = x;
                    minX.y = y;
                }
            }
        }
        return minX;
    }
    
    
    /**
     * Topmost pixel above the threshold in the searchWidth columns starting at w / 2 - searchWidth
     * / 2; unlike minX, the end of the range is exclusive. Returns (0, h) when none qualifies.
     */
    public static Point minY (final short[] rawPixels, final int w, final int h, final short treshold, final int searchWidth)
    {
        final int startColumn = w / 2 - searchWidth / 2;
        final Point minY = new Point(0, h);
        for (int i = startColumn; i < startColumn + searchWidth; i++)
        {
            for (int y = 0; y < h; y++)
            {
                if (rawPixels[y * w + i] > treshold && minY.y > y  )
                {
                    minY.y = y;
                    minY.x = i;
                }
            }
        }
        return minY;
    }
    
    
    public static int getRawMaxValue ()
    {
        return SystemSettings.getCurrent ().isMono16 () ? MAX_RAW_16BIT : MAX_RAW_8BIT;
    }

    
    public static List<int[]> computeVLines (final int[] rawPixels, 
                                             final Rectangle image,
                                             final Rectangle box, 
                                             final int lines)
    {
        // Rows are pitch apart, and pitch is at least 1 so the loops always advance.
        final int pitch = Math.max (box.height / lines, 1);
        final List<int[]> vLines = new ArrayList<int[]> ();
        final int yCenter = box.y + box.height / 2;

        // middle line
        vLines.add (ImageUtil.getXLine (yCenter, box.x, box.x + box.width, rawPixels, image));

        // above middle
        int line = yCenter - pitch;
        while (line > box.y)
        {
            vLines.add (ImageUtil.getXLine (line, box.x, box.x + box.width, rawPixels, image));
            line -= pitch;
        }

        // below middle
        line = yCenter + pitch;
        while (line < box.y + box.height)
        {
            vLines.add (ImageUtil.getXLine (line, box.x, box.x + box.width, rawPixels, image));
            line += pitch;
        }

        return vLines;
    }

    
    
    public static List<int[]> computeHLines (final int[] rawPixels, 
                                             final Rectangle image,
                                             final Rectangle box, 
                                             final int lines)
    {
        // The spacing between columns comes from box.height as well, not from box.width.
        final int pitch = Math.max (box.height / lines, 1);
        final List<int[]> hLines = new ArrayList<int[]> ();

        final int xCenter = box.x + box.width / 2;

        // middle line
        hLines.add (ImageUtil.getYLine (xCenter, box.y, box.y + box.height, rawPixels, image));

        // left of middle
        int row = xCenter - pitch;
        while (row > box.x)
        {
            hLines.add (ImageUtil.getYLine (row, box.y, box.y + box.height, rawPixels, image));
            row -= pitch;
        }

        // right of middle
        row = xCenter + pitch;
        while (row < box.x + box.width)
        {
            hLines.add (ImageUtil.getYLine (row, box.y, box.y + box.height, rawPixels, image));
            row += pitch;
        }

        return hLines;
    }


    /**
     * Unweighted mean position of the sampled pixels whose red channel exceeds the threshold,
     * sampling every BlobDetection.GRID-th pixel of every GRID-th row. Integer division truncates
     * the result, and null means no sample was bright enough.
     */
    public static Point getBarycentreRGB (final int[] rgbPixels, final Rectangle image, final int threshold)
    {
        int count = 0;
        int w = image.width;
        int h = image.height;
        int x_total = 0, y_total = 0;

        for (int y = 0; y < h; y += BlobDetection.GRID)
        {
            for (int x = 0; x < w; x += BlobDetection.GRID)
            {
                int offset = y * w + x;
                if (((rgbPixels[offset] >> 16) & 0xff) > threshold)
                {
                    x_total += x;
                    y_total += y;
                    count++;
                }
            }
        }

        return count > 0 ? new Point (x_total / count, y_total / count) : null;
    }
    

    public static Point getBarycentreNative (final byte[] monoPixels, final Rectangle image, final int threshold)
    {
        // The centre getters are read only after the library reported SUCCESS for this call.
        if (libGetCentreMono (monoPixels, image.width, image.height, threshold, BlobDetection.GRID) == SUCCESS)
            return new Point (libGetXCenter (), libGetYCenter ());
        return null;
    }

    
    public static Point getBarycentreRGBNative (final int[] rgbPixels, final Rectangle image, final int threshold)
    {
        if (libGetCentreColor (rgbPixels, image.width, image.height, threshold, BlobDetection.GRID) == SUCCESS)
            return new Point (libGetXCenter (), libGetYCenter ());
        return null;
    }
    
    
    /**
     * Byte counterpart of getBarycentreRGB: the same grid sampling and unweighted mean, with
     * unsigned pixel values.
     */
    public static Point getBarycentreMono (final byte[] bytePixels, final Rectangle image, final int threshold)
    {
        int count = 0;
        int w = image.width;
        int h = image.height;
        int x_total = 0, y_total = 0;

        for (int y = 0; y < h; y += BlobDetection.GRID)
        {
            for (int x = 0; x < w; x += BlobDetection.GRID)
            {
                int offset = y * w + x;
                if ((bytePixels[offset] & 0xff) > threshold)
                {
                    x_total += x;
                    y_total += y;
                    count++;
                }
            }
        }

        return count > 0 ? new Point (x_total / count, y_total / count) : null;
    }


    /**
     * Centre of gravity of the pixels brighter than threshold, each weighted by its value, in
     * the frame of size box.width x box.height. Returns null when no pixel is that bright.
     */
    public static Point computeCOG (final byte[] pixels, final Rectangle box, final int threshold)
    {
        long sum = 0, sumX = 0, sumY = 0;
        for (int y = 0; y < box.height; y++)
        {
            for (int x = 0; x < box.width; x++)
            {
                final int v = pixels[y * box.width + x] & 0xff;
                if (v > threshold)
                {
                    sum += v;
                    sumX += (long)v * x;
                    sumY += (long)v * y;
                }
            }
        }
        // Two pixels of 100 at x 0 and 50 at x 3 give sumX 150 over a sum of 150, so the x
        // coordinate is 1.
        return sum > 0 ? new Point ((int)Math.round ((double)sumX / sum), (int)Math.round ((double)sumY / sum)) : null;
    }
    
    
    /**
     * Same as computeCOG for bytes, a pixel's value being its brightest channel.
     */
    public static Point computeCOG (final int[] rgbPixels, final Rectangle box, final int threshold)
    {
        long sum = 0, sumX = 0, sumY = 0;
        for (int y = 0; y < box.height; y++)
        {
            for (int x = 0; x < box.width; x++)
            {
                final int rgb = rgbPixels[y * box.width + x];
                final int v = Math.max ((rgb >> 16) & 0xff, Math.max ((rgb >> 8) & 0xff, rgb & 0xff));
                if (v > threshold)
                {
                    sum += v;
                    sumX += (long)v * x;
                    sumY += (long)v * y;
                }
            }
        }
        return sum > 0 ? new Point ((int)Math.round ((double)sumX / sum), (int)Math.round ((double)sumY / sum)) : null;
    }
    
    
    /**
     * Adds every step-th pixel of every step-th row of the 8-bit frame to histograms[0]. With
     * noise the result is the noise level: twice the mean summed difference of a sample to its
     * left and upper neighbour. Otherwise 0.
     */
    public static float computeHistoNative (final ImageData data, final int step, final boolean noise)
    {
        // Counts are added to the existing histogram without clearing it, and values must have at
        // least 256 entries. step must be at least 1, or the loops never advance.
        final int[] values = data.histograms[0].values;
        final byte[] pixels = data.bytePixels;
        final int w = data.box.width;
        float dev = 0;
        int count = 0;
        for (int y = 0; y < data.box.height; y += step)
        {
            for (int x = 0; x < w; x += step)
            {
                final int i = y * w + x;
                final int v = pixels[i] & 0xff;
                values[v]++;
                if (noise && x > 0 && y > 0)
                {
                    // The neighbours are the adjacent pixels, not the previous samples: a value of
                    // 100 with 96 to its left and 103 above adds 4 + 3 = 7.
                    dev += Math.abs (v - (pixels[i - 1] & 0xff)) + Math.abs (v - (pixels[i - w] & 0xff));
                    count++;
                }
            }
        }
        return count > 0 ? (dev / count) * 2f : 0f;
    }
    
    
    /**
     * Adds every step-th pixel of every step-th row to the blue (histograms[0]), green ([1]) and
     * red ([2]) histogram.
     */
    public static void computeHistoRGB (final ImageData data, final int step)
    {
        // Counts are added to the existing histograms; each needs 256 entries.
        final int[] blue = data.histograms[0].values;
        final int[] green = data.histograms[1].values;
        final int[] red = data.histograms[2].values;
        final int w = data.box.width;
        for (int y = 0; y < data.box.height; y += step)
        {
            for (int x = 0; x < w; x += step)
            {
                final int rgb = data.rgbPixels[y * w + x];
                red[(rgb >> 16) & 0xff]++;
                green[(rgb >> 8) & 0xff]++;
                blue[rgb & 0xff]++;
            }
        }
    }
    
    
    /**
     * Histograms of an 8-bit Bayer frame, sampled in 2x2 cells every step (even) pixels: first
     * gets the top-left pixel of a cell, second the top-right, third the one of the lower row
     * that is not green. The caller passes the histograms in that order for its pattern. With
     * noise the result is the noise level of first (see computeHistoNative), otherwise 0.
     */
    public static float computeHistoRawNative (final ImageData data, final int step,
            final Histogram first, final Histogram second, final Histogram third,
            final Debayer.BayerPattern pattern, final boolean noise)
    {
        // step must be even so that every sample stays on the top-left pixel of a 2x2 cell.
        final byte[] pixels = data.bytePixels;
        final int w = data.box.width;
        // On a frame 640 pixels wide, an RG pattern gives an offset of 641 and a GB pattern 640.
        final int thirdOffset = getThirdBayerOffset (pattern, w);
        float dev = 0;
        int count = 0;
        // Stopping one short of the last row and column keeps i + 1 and i + width + 1 inside the
        // frame.
        for (int y = 0; y < data.box.height - 1; y += step)
        {
            for (int x = 0; x < w - 1; x += step)
            {
                final int i = y * w + x;
                final int v = pixels[i] & 0xff;
                first.values[v]++;
                second.values[pixels[i + 1] & 0xff]++;
                third.values[pixels[i + thirdOffset] & 0xff]++;
                if (noise && x > 1 && y > 1)
                {
                    // neighbours of the same colour lie two pixels away
                    dev += Math.abs (v - (pixels[i - 2] & 0xff)) + Math.abs (v - (pixels[i - 2 * w] & 0xff));
                    count++;
                }
            }
        }
        return count > 0 ? (dev / count) * 2f : 0f;
    }
    
    
    /**
     * Same sampling as computeHistoRawNative for 16-bit Bayer frames; values are divided by
     * SystemSettings.SCALE_12BIT. Returns 0 (no noise level).
     */
    public static float computeHistoRaw16Bit (final ImageData data, final int step,
            final Histogram first, final Histogram second, final Histogram third,
            final Debayer.BayerPattern pattern)
    {
        final byte[] pixels = data.bytePixels;
        final int w = data.box.width;
        final int thirdOffset = getThirdBayerOffset (pattern, w);
        final int scale = SystemSettings.SCALE_12BIT;
        // Scaled values above the last histogram bin are counted in that bin rather than
        // overflowing it.
        final int last = first.values.length - 1;
        for (int y = 0; y < data.box.height - 1; y += step)
        {
            for (int x = 0; x < w - 1; x += step)
            {
                final int i = y * w + x;
                first.values[Math.min (last, byteToInt (pixels, i * 2) / scale)]++;
                second.values[Math.min (last, byteToInt (pixels, (i + 1) * 2) / scale)]++;
                third.values[Math.min (last, byteToInt (pixels, (i + thirdOffset) * 2) / scale)]++;
            }
        }
        return 0f;
    }
    
    
    /**
     * Offset of the non-green pixel of a cell's lower row: left with GB and GR, right with RG and
     * BG.
     */
    private static int getThirdBayerOffset (final Debayer.BayerPattern pattern, final int width)
    {
        return pattern == Debayer.BayerPattern.GB || pattern == Debayer.BayerPattern.GR ? width : width + 1;
    }
    
    
    /**
     * Smallest distance of the object to a frame edge. The object is what lies above 17% of the
     * brightest value, in runs of three pixels as getMaxDiameter counts them. In percent of the
     * frame width (left, right) or height (top, bottom) when inPercent is set, else in pixels.
     * Without an object the largest possible distance is returned.
     */
    public static int getMinBorderDistance (final ImageData image, final boolean inPercent)
    {
        // Pixel values come from convertToShort, so colour frames use the mean of their channels.
        final int[] pixels = ImageUtil.convertToShort (image);
        final int w = image.box.width;
        final int h = image.box.height;
        final int treshold = (int)(0.17 * ImageUtil.max (pixels));
        // The extent starts inverted, so a maxX of -1 after the scan means no run was found.
        int minX = w, maxX = -1, minY = h, maxY = -1;
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w - 2; x++)
            {
                final int i = y * w + x;
                if (pixels[i] > treshold && pixels[i + 1] > treshold && pixels[i + 2] > treshold)
                {
                    minX = Math.min (minX, x);
                    maxX = Math.max (maxX, x + 2);
                    minY = Math.min (minY, y);
                    maxY = Math.max (maxY, y);
                }
            }
        }
        if (maxX < 0)
            return inPercent ? 100 : Math.max (w, h);
        // With a frame 100 pixels wide and the object spanning columns 20 to 70, the left gap is
        // 20 and the right gap is 29, so 20 is the horizontal distance; in percent the same
        // numbers divide by the width and are truncated.
        if (inPercent)
            return (int)Math.min (Math.min (minX * 100.0 / w, (w - 1 - maxX) * 100.0 / w),
                                  Math.min (minY * 100.0 / h, (h - 1 - maxY) * 100.0 / h));
        return Math.min (Math.min (minX, w - 1 - maxX), Math.min (minY, h - 1 - maxY));
    }
    
    
    /**
     * Starts surface guiding on this frame: remembers the patch inside anchorBox, or, without a
     * box, the patch of most detail found in the frame, and returns the patch's box (null when
     * there is none). guideSurfaceGetOffset then measures later frames against it.
     */
    public static synchronized Rectangle guideSurfaceStart (final ImageData data, final Rectangle anchorBox)
    {
        // Cleared first, so any early return leaves guiding off and guideSurfaceGetOffset returns
        // null.
        surfacePatch = null;
        final int w = data.box.width;
        final int h = data.box.height;
        if (data.bytePixels == null || w * h == 0)
            return null;
        surfaceWidth = w;
        surfaceHeight = h;
        // Bytes per pixel is derived from the buffer length: 2 for 16-bit and 3 for three-byte
        // colour frames; a buffer shorter than width * height gives 0, which max raises to 1.
        surfaceBytesPerPixel = Math.max (1, data.bytePixels.length / (w * h));
        final int[] frame = getSurfaceValues (data.bytePixels);
        // A given box is clipped to the frame; without one the square of most detail is searched
        // for.
        final Rectangle box = anchorBox != null ? anchorBox.intersection (new Rectangle (w, h))
                                                : findSurfaceAnchor (frame);
        if (box == null || box.isEmpty ())
            return null;
        surfacePatch = cutSurfacePatch (frame, box);
        surfacePatchBox = new Rectangle (box);
        surfaceAnchorOrigin = box.getLocation ();
        // The first search is centred on the anchor itself, and offsets are measured from the same
        // point.
        surfaceLastMatch = box.getLocation ();
        surfaceLastFrame = frame;
        Log.logInfo ("Surface anchor: " + box);
        return new Rectangle (box);
    }
    
    
    /**
     * Where the anchor patch lies in this frame, as shift against its place at the start (positive
     * x right, positive y down). The patch is searched within SURFACE_SEARCH_RADIUS pixels of
     * where it was found last. Returns null without anchor, for a frame of another size, or when
     * even the best place differs from the patch more than the patch's own detail (anchor lost).
     */
    public static synchronized Point guideSurfaceGetOffset (final byte[] pixels)
    {
        // The size check compares byte counts, so a frame with the same byte count but a different
        // shape is still accepted.
        if (surfacePatch == null || pixels == null || pixels.length != surfaceWidth * surfaceHeight * surfaceBytesPerPixel)
            return null;
        final int[] frame = getSurfaceValues (pixels);
        final int pw = surfacePatchBox.width;
        final int ph = surfacePatchBox.height;
        // every sub-th pixel of the patch is compared, at most about 32 x 32
        final int sub = Math.max (1, Math.max (pw, ph) / 32);
        double best = Double.MAX_VALUE;
        Point bestPos = null;
        // Tries every shift up to SURFACE_SEARCH_RADIUS in each direction around the last match,
        // skipping places where the patch would leave the frame.
        for (int dy = -SURFACE_SEARCH_RADIUS; dy <= SURFACE_SEARCH_RADIUS; dy++)
        {
            final int py = surfaceLastMatch.y + dy;
            if (py < 0 || py + ph > surfaceHeight)
                continue;
            for (int dx = -SURFACE_SEARCH_RADIUS; dx <= SURFACE_SEARCH_RADIUS; dx++)
            {
                final int px = surfaceLastMatch.x + dx;
                if (px < 0 || px + pw > surfaceWidth)
                    continue;
                long diff = 0;
                int n = 0;
                for (int y = 0; y < ph; y += sub)
                {
                    for (int x = 0; x < pw; x += sub)
                    {
                        // Sum of absolute differences between the frame and the patch over the
                        // sampled pixels.
                        diff += Math.abs (frame[(py + y) * surfaceWidth + px + x] - surfacePatch[y * pw + x]);
                        n++;
                    }
                }
                final double mean = (double)diff / n;
                // Strict comparison keeps the first position found on ties, which is the one
                // furthest up and left.
                if (mean < best)
                {
                    best = mean;
                    bestPos = new Point (px, py);
                }
            }
        }
        // The accepted mismatch is the patch's mean absolute deviation from its own mean, so a
        // flat patch tolerates only small differences. On failure the last match is not updated,
        // so the next frame is searched around the old place.
        if (bestPos == null || best > getMeanDeviation (surfacePatch))
            return null;
        surfaceLastMatch = bestPos;
        surfaceLastFrame = frame;
        // With the anchor first at (100, 80) and now found at (104, 78), the offset is (4, -2).
        return new Point (bestPos.x - surfaceAnchorOrigin.x, bestPos.y - surfaceAnchorOrigin.y);
    }
    
    
    /**
     * Cuts the anchor patch afresh where it was found last, so slow changes of the surface are
     * followed. Offsets stay measured against the place at the start.
     */
    public static synchronized void libGuideSurfaceUpdateAnchor ()
    {
        // Takes the last frame that matched, at the place it matched; the patch size and the
        // origin used for offsets stay the same.
        if (surfacePatch == null || surfaceLastFrame == null)
            return;
        surfacePatchBox = new Rectangle (surfaceLastMatch, surfacePatchBox.getSize ());
        surfacePatch = cutSurfacePatch (surfaceLastFrame, surfacePatchBox);
    }
    
    
    /**
     * One value per pixel: the little-endian 16-bit value for two bytes per pixel, otherwise the
     * first byte of each pixel.
     */
    private static int[] getSurfaceValues (final byte[] pixels)
    {
        final int[] values = new int [surfaceWidth * surfaceHeight];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = surfaceBytesPerPixel == 2 ? byteToInt (pixels, i * 2) : pixels[i * surfaceBytesPerPixel] & 0xff;
        }
        return values;
    }
    
    
    private static int[] cutSurfacePatch (final int[] frame, final Rectangle box)
    {
        final int[] patch = new int [box.width * box.height];
        for (int y = 0; y < box.height; y++)
        {
            // Copies one patch row per System.arraycopy call from the frame, using surfaceWidth as
            // the frame's row length.
            System.arraycopy (frame, (box.y + y) * surfaceWidth + box.x, patch, y * box.width, box.width);
        }
        return patch;
    }
    
    
    /**
     * Mean absolute deviation from the mean: {0, 10} has a mean of 5 and a deviation of 5.
     */
    private static double getMeanDeviation (final int[] values)
    {
        double mean = 0;
        for (int v : values)
            mean += v;
        mean /= values.length;
        double dev = 0;
        for (int v : values)
            dev += Math.abs (v - mean);
        return dev / values.length;
    }
    
    
    /**
     * The square (64 pixels, less on small frames) with the most detail, measured as summed
     * differences of neighbouring pixels, searched in half-square steps and keeping
     * SURFACE_SEARCH_RADIUS pixels from the edges. Null on a frame without detail.
     */
    private static Rectangle findSurfaceAnchor (final int[] frame)
    {
        // A 640 x 480 frame gives 480 / 4 = 120, so 64; a 200 x 120 frame gives 30. Frames whose
        // shorter side is under 32 pixels get a size below 8 and no anchor.
        final int size = Math.min (64, Math.min (surfaceWidth, surfaceHeight) / 4);
        final int margin = SURFACE_SEARCH_RADIUS;
        if (size < 8)
            return null;
        long bestDetail = 0;
        Rectangle best = null;
        for (int by = margin; by + size <= surfaceHeight - margin; by += size / 2)
        {
            for (int bx = margin; bx + size <= surfaceWidth - margin; bx += size / 2)
            {
                long detail = 0;
                // The last row and column of each square are left out, so i + 1 and i +
                // surfaceWidth stay inside the square.
                for (int y = by; y < by + size - 1; y++)
                {
                    for (int x = bx; x < bx + size - 1; x++)
                    {
                        final int i = y * surfaceWidth + x;
                        detail += Math.abs (frame[i] - frame[i + 1]) + Math.abs (frame[i] - frame[i + surfaceWidth]);
                    }
                }
                // Strict comparison keeps the first square on ties, and a frame whose detail is 0
                // everywhere leaves best null.
                if (detail > bestDetail)
                {
                    bestDetail = detail;
                    best = new Rectangle (bx, by, size, size);
                }
            }
        }
        return best;
    }
    
    
    /**
     * Replaces the pixel at index with the mean of its neighbours, as a little-endian byte pair in
     * mono16 and as one byte otherwise. Any exception, such as division by zero for an empty
     * neighbour list or an index outside the array, is caught and leaves the rest of the work
     * undone.
     */
    private static void correctHotpixel (final byte[] bytePixels, final int index, final List<Integer> neighborIndexes)
    {
        try
        {
            if (SystemSettings.getCurrent ().isMono16 ())
            {
                int s = 0;
                for (final Integer i : neighborIndexes)
                {
                    s += ImageUtil.byteToInt (bytePixels, i * 2);
                }
    
                s = s / neighborIndexes.size ();
                byte[] bytes = shortToByte ((short)s);
    
                bytePixels[index * 2] = bytes[0];
                bytePixels[index * 2 + 1] = bytes[1];
                return;
            }

            int s = 0;
            for (final Integer i : neighborIndexes)
            {
                s += bytePixels[i];
            }
            s = s / neighborIndexes.size ();
            bytePixels[index] = (byte)s;
        }
        catch (final Throwable e)
        {
        }
    }


    /**
     * Replaces the pixel with the per-channel mean of its neighbours, summing in shorts, which
     * hold up to 128 neighbours of 255. Any exception, such as division by zero for an empty list,
     * is caught and the pixel is left as it was.
     */
    private static void correctHotpixel (final int[] rgbArray, final int index, final List<Integer> neighborIndexes)
    {
        try
        {
            final short[] rgb = new short[3];
            for (final Integer correctValue : neighborIndexes)
            {
                final short[] s = ImageUtil.rgbToShorts (rgbArray[correctValue]);
                for (int i = 0; i < 3; i++)
                {
                    rgb[i] += s[i];
                }
            }

            for (int i = 0; i < 3; i++)
            {
                rgb[i] = (short)(rgb[i] / neighborIndexes.size ());
            }
            rgbArray[index] = ImageUtil.shortsToRGB (rgb);
        }
        catch (final Throwable e)
        {
        }
    }
    
    
    /**
     * Works row by row within the extent StartX..EndX that FindExtent found. Rows with a radius of
     * 1 or less, or with StartX 0 (the value FindExtent leaves when it finds no extent), are
     * skipped. Output goes to a zeroed buffer, which then replaces byteBuffer.
     */
    private static void RotateImage8( byte[] byteBuffer, final Rectangle box,
            int x_centre, int y_centre,
            int[] StartX, int[] EndX,
            double InstrAngle)
    {
        // Rotate an 8-bit image row by row: each pixel inside the row extent is moved
        // to a new position computed from a sine transform of its distance to the centre.
        
        final int height = box.height;
        final int width = box.width;
        final int npix = width * height;
        
        final float border = 10;  // border ramp in pixels
        
        int y, x, iptr;
        
        byte [] data = new byte[npix];
        byte [] mask = new byte[npix];
        
        double radius, d, a;
        int x1;
        
        for (y=0; y < height; y++)
        {
            // half of the row extent
            radius = (EndX[y] - StartX[y] + 1) / 2;
            // radius comes from integer division before it is widened: StartX 100 and EndX 199
            // give 100 / 2 = 50.
            if (radius > 1 && StartX[y] > 0)
            {
                for (x=StartX[y]; x <= EndX[y]; x++)
                {
                    // apply transform
                    iptr = y*width + x;
                    
                    // radial distance
                    int xCentre = x_centre;
                    if (y == y_centre && Math.abs(x - x_centre) == 120) {
                        System.out.println();
                    }
                    // d is the pixel's offset from the centre column in units of radius, so it
                    // lies in -1..1 for pixels within radius of the centre.
                    d = (x - xCentre)/radius;
                    
                    // image rotation transform, not bounded
                    a = Math.asin (d) * RAD_TO_DEG;
                    a = a + InstrAngle;
                    
                    // asin returns NaN when |d| exceeds 1, that is for pixels further than radius
                    // from the centre column; those get x1 = -1 and are dropped.
                    if (!Double.isNaN (a))
                    {
                        double a1 = a/RAD_TO_DEG;
                        double d1 = Math.sin (a1) * radius;
                        // With radius 50 and centre 150, x = 175 gives d = 0.5 and asin 30 deg; an
                        // angle of 10 makes 40 deg, sin 40 deg * 50 = 32.1, (int)(31.6) = 31, so
                        // x1 = 181.
                        x1 = (int)(d1 - 0.5) + xCentre;
                    }
                    else
                    {
                        x1 = -1;
                    }
                    
                    if (x1 >= 0)
                    {
                        // near the row edges the moved pixel is blended with the pixel at the target
                        float l = Math.min (Math.abs (StartX[y] - x), Math.abs (EndX[y] - x));
                        if (l < border)
                        {
                            final float oldP, newP;
                            oldP = (float)(((int)byteBuffer[iptr + x1-x]));
                            newP = (float)(((int)byteBuffer[iptr]));
                            int p = (int)((border - l)/border*oldP + l/border*newP);
                            data[iptr + x1 - x] = (byte)p;
                        }
                        else
                        {
                            data[iptr + x1-x] = byteBuffer[iptr];
                        }
                    }
                }
            }
        }
        
        // Copies the rotated rows back; any pixel that no source moved to becomes 0.
        for (int j=0; j < npix; j++)
        {
            byteBuffer[j] = data[j];
        }
    }
    
    
    /**
     * For each row, startX is the first pixel of the first run of three pixels at or above 7, and
     * endX the last pixel of the last such run. Pixels at or above 7 at x 10..20 give startX 10
     * and endX 20. Rows without a run keep 0 at both ends, and the method always returns true.
     */
    private static boolean FindExtent (final byte[] byteBuffer, final Rectangle box, final int[] startX, final int[] endX)
    {
        int width = box.width;
        int height = box.height;
        
        int index = 0, x, y;

        final int threshhold = 7;  // minimum signal level in raw pixels
        int count = 0;

        for (y=0; y < height; y++)
        {
            endX[y] = 0;
            startX[y] = 0;
            
            // start of the row
            for (x=1; x < width -1; x++)
            {
                index = y*width + x;
                if ((((int)byteBuffer[index-1]) >=  threshhold) && 
                    (((int)byteBuffer[index]) >= threshhold) && 
                    (((int)byteBuffer[index+1]) >=  threshhold))
                {
                    startX[y] = x-1;
                    break;
                }
            }
            
            // end of row
            for (x=width-2; x > 0; x--)
            {
                index = y*width + x;
                if ((((int)byteBuffer[index-1]) >=  threshhold) && 
                    (((int)byteBuffer[index]) >= threshhold) && 
                    (((int)byteBuffer[index+1]) >=  threshhold))
                {
                    endX[y] = x+1;
                    break;
                }
            }
        }
        
        // startX and endX hold the extent of all lines
        return true;
    }
}
