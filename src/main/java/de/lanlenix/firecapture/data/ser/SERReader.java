/*
 * Opens a SER video file, parses its fixed 178-byte header into public fields, reads the per-frame
 * timestamp trailer that follows the frame data, and then serves single frames by seeking in one
 * shared stream. getBytes and getIP seek straight to a frame's offset, while nextBytes reads from
 * wherever setCounter or the previous read left the stream. Every read fills the same frame-sized
 * byte array and points imgData at it, so computeTreshold works on whichever frame was read last.
 * The colour id picks both the threshold processor and the pixel conversion used by getIP.
 */
package de.lanlenix.firecapture.data.ser;

import de.lanlenix.firecapture.data.IFrameReader;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.image.ImageProcessor;
import de.lanlenix.firecapture.image.ImageProcessorMono16;
import de.lanlenix.firecapture.image.ImageProcessorMono8;
import de.lanlenix.firecapture.image.ImageProcessorRaw;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Timestamp;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ShortProcessor;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import loci.common.RandomAccessInputStream;
import loci.formats.FormatException;

public class SERReader implements IFrameReader {

    /**
     * Header length: a 14-byte id, seven 4-byte ints, three 40-byte strings and two 8-byte longs
     * add up to 178, so frame 0 starts here.
     */
    private static final int DATA_OFFSET = 178;
    /**
     * One stream shared by all read methods, so every seek or read moves the position that
     * nextBytes continues from.
     */
    private RandomAccessInputStream in;
    /**
     * Trailer ticks per frame; this list can hold fewer entries than frameCount when the trailer
     * is short or absent.
     */
    private List<Long> timestamps = new ArrayList<>();

    public File file;
    public String id;
    public int luId;
    public int colorId;
    public int littleEndian;
    public int width;
    public int height;
    public int pixelDepth;
    public int frameCount;
    public String observer;
    public String instrument;
    public String scope;
    public long time;
    public long timeUTC;
    /**
     * Single frame buffer reused by every read, so an array returned earlier is overwritten by the
     * next getBytes or nextBytes call.
     */
    public byte[] data;
    public long durationInMS;
    private ImageProcessor processor;
    private ImageData imgData;

    /**
     * Only IOException is caught here to close the stream; init closes the stream itself before it
     * throws FormatException for a bad header.
     */
    public SERReader(File filename) throws FormatException, IOException {
        file = filename;
        try {
            init();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private void init() throws FormatException, IOException {
        in = new RandomAccessInputStream(file.toString());
        // Header fields, samples and trailer ticks are all read as little-endian.
        in.order(true);

        id = in.readString(14);
        luId = in.readInt();
        colorId = in.readInt();
        littleEndian = in.readInt();
        width = in.readInt();
        height = in.readInt();
        pixelDepth = in.readInt();
        frameCount = in.readInt();
        observer = in.readString(40);
        instrument = in.readString(40);
        scope = in.readString(40);
        time = in.readLong();
        timeUTC = in.readLong();

        // Bytes per frame: 2 per sample above 8 bits, else 1, and 3 samples per pixel for RGB/BGR.
        // For example, 640x480 at 16 bits gives 614,400.
        long frameSize = (long) width * (long) height * (pixelDepth > 8 ? 2L : 1L) * (isColor() ? 3L : 1L);
        // Rejects negative sizes, frames too large for a Java array, and a first frame that would
        // run past the end of the file.
        if (width < 0 || height < 0 || frameSize > Integer.MAX_VALUE || frameSize > in.length() - DATA_OFFSET) {
            in.close();
            throw new FormatException(String.format("Invalid SER header: width/height %dx%d, pixel depth %d", width, height, pixelDepth));
        }
        data = new byte[(int) frameSize];

        initProcessor();
        imgData = new ImageData();
        imgData.box = new Rectangle(width, height);

        // The trailer starts right after frameCount frames, e.g. 178 + 614,400 × 100 = 61,440,178
        // for 100 frames of 640x480 at 16 bits.
        long pos = DATA_OFFSET + (long) data.length * (long) frameCount; //skip data

        in.seek(pos);
        int i = 0;

        // Reading stops at the first failure, such as end of file, and keeps the timestamps read
        // so far, so a file without a trailer still opens.
        try {
            for (; i < frameCount; i++) {

                long timestamp = in.readLong();
                timestamps.add(timestamp);
            }
        } catch (Exception e) {
        }
        
        if (!timestamps.isEmpty()) {
            // Duration spans the first to the last trailer entry: two stamps 10,000,000 ticks
            // apart give 1000 ms, and with no entries durationInMS stays 0.
            long firstTS = timestamps.get(0);
            long lastTS = timestamps.get(timestamps.size() - 1);
            durationInMS = (lastTS - firstTS) / 10000L; //timestamps are in 100ns ticks
        }

        // Rewinds to frame 0 so that the first nextBytes call returns the first frame.
        in.seek(DATA_OFFSET);
    }   
    
    /**
     * Mono files above 8 bits get the 16-bit processor, RGB and BGR get the raw one, and Bayer ids
     * or any other id fall back to the 8-bit mono processor.
     */
    private void initProcessor() {
        switch (colorId) {
            case SERWriter.MONO:
                processor = pixelDepth > 8 ? new ImageProcessorMono16() : new ImageProcessorMono8();
                break;
            case SERWriter.RGB:
            case SERWriter.BGR:
                processor = new ImageProcessorRaw();
                break;
            default:
                processor = new ImageProcessorMono8();
                break;
        }
    }

    /**
     * Positions the stream at the start of frame counter so that the next nextBytes call reads it;
     * a failed seek is only printed.
     */
    @Override
    public void setCounter(int counter) {
        try {
            long pos = DATA_OFFSET + (long) data.length * (long) counter; //skip data
            in.seek(pos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Seeks to the frame's byte offset and fills the shared buffer; on an IOException it prints
     * the trace and returns null.
     */
    @Override
    public byte[] getBytes(int frameNr) {
        try {
            long pos = DATA_OFFSET + (long) data.length * (long) frameNr; //skip data
            in.seek(pos);
            in.read(data, 0, data.length);
            
            imgData.bytePixels = data;
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Reads at the current stream position without seeking, which leaves the stream at the
     * following frame; the position comes from init, setCounter or an earlier read.
     */
    public byte[] nextBytes() {
        try {
            in.read(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        imgData.bytePixels = data;
        return data;
    }

    /**
     * Does nothing when the stream was never opened; a failure while closing is printed, not
     * thrown.
     */
    public void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Date getStartDate() {
        return Timestamp.getDateFromMSNano(time);
    }
    
    public Date getStartDateUTC() {
        return Timestamp.getDateFromMSNano(timeUTC);
    }

    /**
     * The recorded time of frame frameNr from the trailer, or the current UT time when the file
     * holds none for it.
     */
    public Date getFrameDate(int frameNr) {
        return frameNr < timestamps.size() ? Timestamp.getDateFromMSNano(timestamps.get(frameNr)) : Timestamp.getDateUT();
    }

    @Override
    public Rectangle getSize() {
        return new Rectangle(width, height); 
    }
    
    /**
     * Opens a fixed sample file, stores its frame size as the current size in the system settings,
     * closes the file and exits the JVM.
     */
    public static void main(String[] args) {
        try {
            SERReader reader = new SERReader(new File("D:\\Jup\\Derotate\\2013-09-06-0313.6-TE-R.ser"));
            Rectangle size = new Rectangle(reader.width, reader.height);
            SystemSettings.getCurrent().setCurrentSize(size);
            
            reader.close();
           

            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public long getDurationInMS() {
        return durationInMS;
    }

    /**
     * Computes the threshold over the frame most recently read, since imgData.bytePixels points at
     * the shared buffer that getBytes and nextBytes fill.
     */
    public int computeTreshold() {
        processor.computeThreshold(imgData);
        return processor.getThreshold();
    }

    @Override
    public int getFrameCount() {
        return frameCount;
    }

    @Override
    public int getPixelDepth() {
        return pixelDepth;
    }

    /**
     * Only RGB and BGR count as colour, so Bayer ids are handled as single-channel data.
     */
    @Override
    public boolean isColor() {
        if (this.colorId != SERWriter.BGR && this.colorId != SERWriter.RGB) {
            return false;
        }
        return true;
    }

    @Override
    public ImagePlus getIP(int index) {
        //convert pixel array to image
        try {

            // Colour frames are split into three planes; with BGR the first byte of each pixel
            // goes to the blue plane rgb[2] and the third to red rgb[0], while RGB keeps its
            // order.
            if (isColor()) {
                ColorProcessor fp = new ColorProcessor(width, height);
                byte[] b = getBytes(index);
                byte[][] rgb = new byte[3][width * height];
                // samples are interleaved per pixel, B first for BGR
                for (int i = 0; i < rgb[0].length * 3; i++)
                    rgb[colorId == SERWriter.BGR ? 2 - i % 3 : i % 3][i / 3] = b[i];
                fp.setRGB(rgb[0], rgb[1], rgb[2]);
                return new ImagePlus("Frame " + index, fp);
            }
            // Mono above 8 bits joins two bytes per sample, low byte first: bytes 0x34 and 0x12
            // become 0x1234.
            if (pixelDepth > 8) {
                byte[] b = getBytes(index);
                short[] s = new short[width * height];
                // two bytes per sample, little-endian
                for (int i = 0; i < s.length; i++)
                    s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
                return new ImagePlus("Frame " + index, new ShortProcessor(width, height, s, null));
            }
            // 8-bit mono frames go as raw bytes into a ByteProcessor of the frame size.
            ByteProcessor fp = new ByteProcessor(width, height);
            byte[] b = getBytes(index);
            fp.setPixels(b);
            return new ImagePlus("Frame " + index, fp);

        } catch (Throwable e) {
            // Any error, including a runtime one, is logged and turned into a null result.
            Log.logError("Unable to read avi", e);
            return null;
        }
    }
}
