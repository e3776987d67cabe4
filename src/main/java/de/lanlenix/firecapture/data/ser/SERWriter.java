/*
 * Writes a SER video in three stages. The first saveData call opens the output, optionally saves a
 * JPG preview and writes the 178-byte header with a frame count of zero. Each call then appends
 * one frame of exactly payloadSize bytes and records its time, and finish patches the real frame
 * count into the header and appends the timestamp trailer. All ints and longs go out
 * little-endian, with times as 100 ns ticks. The colour id and the observer, instrument and
 * telescope strings come from the current settings and camera at the moment the header is written,
 * and subclasses swap the output through the protected hooks.
 */
package de.lanlenix.firecapture.data.ser;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.InvalidDataException;
import de.lanlenix.firecapture.capture.JPGWriter;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.BufferedRandomAccessOutputStream;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SERWriter {


    public static final int HEADER_SIZE = 178;

    /**
     * Byte offset of the frame count: 14 id bytes plus the six ints before it (14 + 24 = 38).
     */
    public static final int FRAME_COUNT_OFFSET = 38;
    public static final int MONO = 0;
    public static final int BAYER_RGGB = 8;
    public static final int BAYER_GRBG = 9;
    public static final int BAYER_GBRG = 10;
    public static final int BAYER_BGGR = 11;
    public static final int RGB = 100;
    public static final int BGR = 101;
    private static final String FILE_ID = "LUCAM-RECORDER";

    private OutputStream out;
    
    /**
     * Set by the first saveData call and cleared by close, which makes the next frame start a new
     * header.
     */
    boolean initialized = false;
    public String filename;
    private int imageWidth;
    private int imageHeight;
    private int pixelDepth;
    
    protected int frameCount;
    /**
     * Exact byte length that every frame passed to saveData must have.
     */
    private int payloadSize;
    protected List<Long> timestamps = new ArrayList<>();
    /**
     * start and startUTC are header times in 100 ns ticks; startUTC is replaced by the first
     * frame's time when the header is written.
     */
    long start;
    long startUTC;
    /**
     * time and frames drive the once-per-second throughput printout when logDetails is set.
     */
    protected long time = System.currentTimeMillis();
    protected long frames;
    protected boolean logDetails = false;

    public SERWriter(String filename, Rectangle size, boolean use16Bit) {
        this.filename = filename;
        imageWidth = size.width;
        imageHeight = size.height;       
        // Bytes per frame: 2 for 16-bit, otherwise 3 when colour data is enabled, else 1; e.g.
        // 640x480 colour at 8 bits gives 921,600.
        payloadSize = imageWidth * imageHeight * (use16Bit ? 2 : (SystemSettings.getCurrent().useColorData() ? 3 : 1));
        pixelDepth = (use16Bit ? 16 : 8);
        timestamps = new ArrayList<>();
        start = getTimestamp(new Date());
        startUTC = getTimestampUTC();
    }
    
    /**
     * Rejects null or wrongly sized frames before anything is written, so no partial frame reaches
     * the file.
     */
    public void saveData(Date timestamp, byte[] data) throws IOException, InvalidDataException {
        if (data == null || data.length != payloadSize) {
            if (data == null) {
                throw new InvalidDataException("Invalid data: data null");
            }
            throw new InvalidDataException(String.format("Invalid data: width/height %dx%d doesnt match data size of %d", imageWidth, imageHeight, data.length));
        }
        
        // First frame only: the preview is named after filename minus its last four characters,
        // and the header is written with frameCount still 0, to be patched in finish.
        if (!initialized) {
            if (SystemSettings.getCurrent().createJPGPreview) {
                JPGWriter.saveJPG(filename.substring(0, filename.length() - 4), data, SystemSettings.getCurrent().getCurrentBox());
            }      

            initialized = true;
            startUTC = getTimestamp(timestamp);
            out = createOutStream();
            writeHeader();
        }
        
        frameCount++;
        // The timestamp list stays in step with frameCount, and a null date records the current
        // time.
        timestamps.add(getTimestamp(timestamp));
        privSaveData(data);
        
        if (logDetails) {
            //logging
            frames++;
            // Prints at most once a second; the MB/s figure is the frames in that interval times
            // the frame size, and the counter is reset afterwards.
            if ((System.currentTimeMillis() - time) > 1000) {
                System.out.println(String.format("%s -> %d Frames, %d MB/s,  %d MB RAM free", 
                        getClass().getSimpleName(), frames, frames * data.length / 1024 / 1024,
                        SystemInfo.getFreePhysicalMemoryInMB()));
                frames = 0;
                time = System.currentTimeMillis();
            }
        }  
    }

    /**
     * Hook for subclasses; the base version writes the frame to the buffered stream.
     */
    protected void privSaveData(byte[] data) throws IOException {
        getOutStream().write(data);
    }
    
    protected OutputStream createOutStream() throws IOException {
        return new BufferedRandomAccessOutputStream(filename);
    }

    /**
     * Converts milliseconds to 100 ns ticks (×10,000) plus a fixed offset; a null date falls back
     * to the current time.
     */
    private static long getTimestamp(Date timestamp) {
        return timestamp == null ? getTimestampUTC() : 621355968000000000L + (timestamp.getTime() * 10000);
    }
    
    public static long getTimestampUTC() {
        return 621355968000000000L + (System.currentTimeMillis() * 10000);
    }
    
    /**
     * Writes the 178 header bytes in the order the reader parses them: id, a zero int, colour id,
     * 0 in the endian field, width, height, pixel depth, frame count, three 40-character strings
     * and two longs.
     */
    public static void writeHeader(OutputStream buf, int imageWidth, int imageHeight, int frameCount,  int pixelDepth, long start, long startUTC) throws IOException {
        String[] details = getCamDetails();
        
        writeString(buf, FILE_ID);
        writeInt(buf, MONO);
        writeInt(buf, getColorID()); //ColorID
        writeInt(buf, 0); //0
        writeInt(buf, imageWidth); //imageWidth
        writeInt(buf, imageHeight); //imageHeight
        writeInt(buf, pixelDepth);  //8 or 16
        writeInt(buf, frameCount);
        // Camera details land as observer = third string, instrument = first, telescope = second.
        writeString(buf, fillOrTrim(details[2], 40)); //observer
        writeString(buf, fillOrTrim(details[0], 40)); //instrument
        writeString(buf, fillOrTrim(details[1], 40)); //telescope
        writeLong(buf, start);
        writeLong(buf, startUTC);

    }
    
    /**
     * The trailer holds one 8-byte tick value per saved frame, in save order.
     */
    public static void writeTrailer(OutputStream buf, List<Long> timestamps) throws IOException {
        for (Long timestamp : timestamps) {
            writeLong(buf, timestamp);
        }
    }


    
    //write header
    protected void writeHeader() throws IOException {
        writeHeader(getOutStream(), imageWidth, imageHeight, frameCount, pixelDepth, start, startUTC);
    }

    protected OutputStream getOutStream() {
        return out;
    }
    
    /**
     * Only valid when createOutStream returned a BufferedRandomAccessOutputStream.
     */
    protected RandomAccessFile getRAF() {
        return ((BufferedRandomAccessOutputStream)getOutStream()).getOutputFile();
    }

    /**
     * Little-endian: 640 (0x280) is written as 0x80, 0x02, 0x00, 0x00.
     */
    private static void writeInt(OutputStream buf, int v) throws IOException {
        buf.write((0x000000FF & (v)));
        buf.write((0x000000FF & (v >>> 8)));
        buf.write((0x000000FF & (v >>> 16)));
        buf.write((0x000000FF & (v >>> 24)));
    }

    /**
     * Same lowest-byte-first order, over eight bytes.
     */
    private static void writeLong(OutputStream buf, long v) throws IOException {
        for (int i = 0; i < 8; i++) {  
	        buf.write((int) ((v >>> (i*8)) & 0xFF));
        }
    }
    
    /**
     * No padding happens here; callers pass the 14-character id or fillOrTrim results.
     */
    private static void writeString(OutputStream buf, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8"); 
        buf.write(b);
    }

    /**
     * Colour data always means BGR; without raw Bayer, or with mono forced, the id is MONO;
     * otherwise the debayer pattern picks the Bayer id, and unknown patterns fall back to MONO.
     */
    public static int getColorID() {
        SystemSettings settings = SystemSettings.getCurrent();

        if (settings.useColorData()) {
            return BGR;
        }
        if (!settings.isRawBayer || settings.alwaysCaptureMono) {
            return MONO;
        }

        switch (settings.getDebayerPattern()) {
            case RG:
                return BAYER_RGGB;
            case GB:
                return BAYER_GBRG;
            case GR:
                return BAYER_GRBG;
            case BG:
                return BAYER_BGGR;
            default:
                return MONO;
        }

    }
    
    /**
     * Without an output stream no frame was ever saved, so there is no file to finish. The count
     * is patched before the trailer is appended, and the stream is closed even when either step
     * throws.
     */
    public void finish() throws IOException {	
        
        if (getOutStream() == null) {
            return;
        }
        try {
            writeFrameCount();
            writeTrailer();
        } finally {
            getOutStream().close();
        }
        logDetails();
    }
    
    //log
    protected void logDetails() {
        try {
            // Elapsed seconds run from the first frame's tick time to now, and throughput is
            // payloadSize times frameCount over that span; any failure while logging is swallowed
            // so it cannot affect finish.
            double duration = ((getTimestampUTC() - startUTC) / 10000000f);
            Log.logInfo(String.format("%s finished -> %s (%d Frames in %.02f seconds, avg. %d MB/s)", 
                    getClass().getSimpleName(), filename,  frameCount, duration,
                    (int)((long) payloadSize * frameCount / 1024 / 1024 / duration)));
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Saves the end position, overwrites the zero count at offset 38, then returns to the end so
     * the trailer is appended after the last frame.
     */
    protected void writeFrameCount() throws IOException {
        long endPos = ((BufferedRandomAccessOutputStream)out).getFilePointer();
        ((BufferedRandomAccessOutputStream)out).seek(FRAME_COUNT_OFFSET);
        writeInt(out, frameCount);
        ((BufferedRandomAccessOutputStream)out).seek(endPos);
    }

    protected void writeTrailer() throws IOException {
 	writeTrailer(out, timestamps);
    }
    
    /**
     * Closes without patching the count or writing a trailer, and resets state so the next
     * saveData starts a new header.
     */
    public void close() throws IOException {	
        if (getOutStream() != null) {
            getOutStream().close();
        }
        out = null;
        initialized = false;
        frameCount = 0;
        timestamps = new ArrayList<>();
    }
    
    /**
     * With no camera all three strings are empty, which fillOrTrim pads to 40 spaces.
     */
    private static String[] getCamDetails() {
        if (CamWorker.getCam() == null) {
            return new String[] {"", "", ""};
        }
        IFireCam cam = CamWorker.getCam();
        return new String[] {getCamDetails1(cam), getCamDetails2(cam), getCamDetails3(cam)};
    }
    
    /**
     * Interface key and camera name, plus the temperature when it is non-zero; commas become dots
     * because the decimal formats can produce a comma.
     */
    private static String getCamDetails1(IFireCam cam) {
        StringBuffer sb = new StringBuffer("");
        float temp = cam.getTemperature();
        sb.append(cam.getInterface().key);
        sb.append("=");
        sb.append(cam.getName());
        if (temp != 0) {
            sb.append("temp=").append(GuiUtil.DEC_FORMAT_1D.format(temp));
        }
        return sb.toString().replace(',', '.');
    }
    
    /**
     * Current frame rate, gain and exposure in ms; PGR cameras have their gain divided by 100.
     */
    private static String getCamDetails2(IFireCam cam) {
        StringBuffer sb = new StringBuffer("");
        sb.append("fps=").append(GuiUtil.DEC_FORMAT_2D.format(Capture.getInstance().getStatistics().getCurrentFPS()));
        sb.append("gain=").append(cam.isPGR() ? GuiUtil.DEC_FORMAT_2D.format(cam.getGain() / 100f) : cam.getGain());
        sb.append("exp=").append(GuiUtil.DEC_FORMAT_2D.format(cam.getShutterInMs()));
        return sb.toString().replace(',', '.');
    }
    
    /**
     * Gamma, black level and sharpness, each only when the camera supports that control and has it
     * enabled.
     */
    private static String getCamDetails3(IFireCam cam) {
        StringBuffer sb = new StringBuffer("");
        if (cam.supportsControl(IFireCam.Control.Gamma) && CamHelper.isEnabled(cam, IFireCam.Control.Gamma)) {
            sb.append("gamma=").append(cam.getGamma());
        }
        if (cam.supportsControl(IFireCam.Control.BlackLevel) && CamHelper.isEnabled(cam, IFireCam.Control.BlackLevel)) {
            sb.append("offset=").append(CamHelper.getValue(cam, IFireCam.Control.BlackLevel));
        }
        if (cam.supportsControl(IFireCam.Control.Sharpness) && CamHelper.isEnabled(cam, IFireCam.Control.Sharpness)) {
            sb.append("sharp=").append(CamHelper.getValue(cam, IFireCam.Control.Sharpness));
        }
        return sb.toString().replace(',', '.');
    }
    
    /**
     * Cuts the string to length characters or pads it with spaces: ("abc", 5) gives "abc  ".
     */
    private static String fillOrTrim(String s, int length) {
        if (s.length() > length) {
            return s.substring(0, length);
        } else {
            char[] asChars = Arrays.copyOf(s.toCharArray(), length);
            Arrays.fill(asChars, s.length(), asChars.length, ' ');
            return new String(asChars);
        }
    }
}
