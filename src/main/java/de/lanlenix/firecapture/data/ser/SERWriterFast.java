/*
 * Writes the same SER layout as SERWriter, but sends frame data and the trailer through
 * memory-mapped 1 GB windows of the file instead of the buffered stream. The header still goes
 * through the base stream; after that, pos tracks the end of the written data and each window is
 * mapped starting at pos. A frame that would overflow the current window, or low free RAM, causes
 * the window to be unmapped and a fresh one to be mapped at pos. finish writes the trailer into
 * the windows, patches the frame count through a small separate mapping and truncates the file to
 * pos.
 */
package de.lanlenix.firecapture.data.ser;

import de.lanlenix.firecapture.util.SystemInfo;

import java.awt.Rectangle;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class SERWriterFast extends SERWriter {

    MappedByteBuffer buffer;
    /**
     * Size of each mapped window; the file is grown to pos + heap before each mapping.
     */
    long heap = 1024 * 1024 * 1024; //1GB
    /**
     * Offset just past the last byte written, used as the next window start and as the final file
     * length.
     */
    long pos = 0;

    public SERWriterFast(String filename, Rectangle size, boolean use16Bit) {
        super(filename, size, use16Bit);
        logDetails = true;
    }

    @Override
    protected void writeHeader() throws IOException {
        super.writeHeader();
        // Windows start right after the header, so frame 0 lands at offset 178.
        pos = getRAF().getFilePointer();
        mapBuffer();
    }
    
    protected void privSaveData(byte[] data) throws IOException {
        // Below 4000 MB free, the window is flushed and released, and the now null buffer makes
        // the next check map a new window at pos.
        if (SystemInfo.getFreePhysicalMemoryInMB() < 4000) {
            unmapBuffer(true);
        }
        
        // A frame is never split across windows: 921,600-byte frames fit 1165 times into
        // 1,073,741,824 bytes, so the 1166th goes into a new window.
        if (buffer == null || buffer.position() + data.length > buffer.capacity()) {
            if (buffer != null) {             
                unmapBuffer(false);
            }
            mapBuffer();
            System.out.println(String.format("%s -> new buffer created (%d MB)", 
                    getClass().getSimpleName(), heap / 1024 / 1024));
        }
        buffer.put(data);
        pos += data.length;
    }

    @Override
    public void finish() throws IOException {
        //log
        if (logDetails) {
            // Whole seconds only, since the tick difference is divided as a long.
            double duration =  ((getTimestampUTC() - startUTC) / 10000000L);
            System.out.println(String.format("%s -> %d Frames in %d seconds, avg. %d MB/s", 
                    getClass().getSimpleName(), frameCount,  (int)duration, (int)(pos / 1024 / 1024 / duration)));
        }
        
        // Order matters: the trailer goes into the data window, that window is released before
        // writeFrameCount reuses the buffer field, and the count mapping is released before the
        // file is truncated and closed.
        writeTrailer();
        unmapBuffer(false);
        writeFrameCount();
        unmapBuffer(false);
        // Cut after the header mapping, which would extend a file shorter than its window.
        getRAF().setLength(pos);
        getRAF().close();
    }
    
    /**
     * Extends the file to pos + heap and maps that window starting at pos.
     */
    private void mapBuffer() throws IOException {
        getRAF().setLength(pos + heap); //alloc memory
        buffer = getRAF().getChannel().map(FileChannel.MapMode.READ_WRITE, pos, heap);
    }
    
    /**
     * force first flushes the mapped pages to the file. The mapping is then released through its
     * cleaner, and the method waits up to 100 ms, running garbage collection, for the buffer
     * object to be collected, giving up with a message after that.
     */
    private void unmapBuffer(boolean force) {
        if (buffer == null) {
            return;
        }
        
        if (force) {
            buffer.force();
        }
        closeDirectBuffer(buffer);
        WeakReference<ByteBuffer> bufferWeakRef = new WeakReference<>(buffer);
        buffer = null;
        long startTime = System.currentTimeMillis();
        while(bufferWeakRef.get() != null) {
            if ((System.currentTimeMillis() - startTime) > 100) {
                System.out.println("buffer wasn't released");
                return;
            }
            System.gc();
            Thread.yield();
        }
    }
    
    @Override
    //write trailer
    protected void writeTrailer() throws IOException {
        for (Long timestamp : timestamps) {
            // Maps a new window at pos when fewer than 8 bytes remain, so no timestamp is split.
            if (buffer == null || buffer.remaining() < 8) {
                unmapBuffer(false);
                mapBuffer();
            }
            buffer.putLong(timestamp);
            pos += 8;
        }
    }
    @Override
    protected void writeFrameCount() throws IOException {
        // Maps a small region at offset 38 and writes the count as 4 little-endian bytes, matching
        // the header's int format; this mapping replaces the buffer field, which finish unmaps
        // next.
        buffer = getRAF().getChannel().map(FileChannel.MapMode.READ_WRITE, FRAME_COUNT_OFFSET, 1024);
        ByteBuffer intArray = ByteBuffer.allocate(4);
        intArray.order(ByteOrder.LITTLE_ENDIAN);
        intArray.putInt(frameCount);
        buffer.put(intArray.array());
    }
    
    private void writeInt(int v) throws IOException {
    }

    /**
     * Releases a direct buffer's mapping by calling its cleaner through reflection; non-direct
     * buffers are skipped and any reflection failure is ignored.
     */
    private void closeDirectBuffer(ByteBuffer cb) {
        if (cb == null || !cb.isDirect()) {
            return;
        }

        try {
            Method cleaner = cb.getClass().getMethod("cleaner");
            cleaner.setAccessible(true);
            Method clean = Class.forName("sun.misc.Cleaner").getMethod("clean");
            clean.setAccessible(true);
            clean.invoke(cleaner.invoke(cb));
        } catch (Exception ex) {
        }
        cb = null;
    }
}
