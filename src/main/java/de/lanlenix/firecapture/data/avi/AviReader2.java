/*
 * Reads frames of an AVI through the inherited reader and hands them out as ImageJ images or raw
 * bytes, moving through them with one shared frame counter. setId opens the file and, when it
 * holds ten frames or fewer, decodes all of them into a cache at once. next and previous keep the
 * counter within the valid frames, while getNextIPCached wraps to frame 0 after the last one.
 * Single-channel frames are copied into all three channels of a ColorProcessor, and read errors
 * are logged and give null.
 */
package de.lanlenix.firecapture.data.avi;

import de.lanlenix.firecapture.data.IFrameReader;
import de.lanlenix.firecapture.log.Log;

import ij.ImagePlus;
import ij.process.ColorProcessor;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import loci.formats.FormatException;

public class AviReader2 extends AviReaderStandard implements IFrameReader
{
    /**
     * Index of the current frame, used by every current, next and previous method; setCounter
     * stores any value as given.
     */
    int counter = 0;
    /**
     * Decoded images for files of ten frames or fewer; stays null for longer files, and
     * getNextIPCached then decodes each frame when asked.
     */
    ImagePlus[] cached;

    public AviReader2(File f) throws FormatException,IOException
    {
            setId(f.toString());
    }
    @Override
    public void setId(String id) throws FormatException, IOException {
            super.setId(id);
            // Short files are held completely in memory
            if (currentId != null && this.getImageCount() <=10) {

                    cached = new ImagePlus[this.getImageCount()];
                    for (int i = 0 ; i < this.getImageCount();i++)
                    {
                            cached[i] = getIP(i);
                    }
            }
            
    }
    public ImagePlus getCurrentIP()
    {
        return currentIP();
    }
    public void next()
    {
            // Stops at the last frame: with 5 frames the counter stays at 4 rather than wrapping.
            if (counter < this.getImageCount() - 1)
                    {
                            counter++;
                    }
    }

    public void previous()
    {
        {
                    if (counter > 0)
                            {
                                    counter--;
                            }
        }
    }

    public ImagePlus nextIP()
    {
            next();
            return currentIP();
    }

    public ImagePlus previousIP()
    {
            previous();
            return currentIP();
    }

    public byte[] getCurrentBytes()
    {
            return currentBytes();
    }

    public byte[] nextBytes()
    {
            next();
            return currentBytes();
    }

    public byte[] previousBytes()
    {
            previous();
            return currentBytes();
    }

    @Override
    public byte[] getBytes (int frameNr) throws IOException
    {
            try {

                    return (openBytes(frameNr));

            } catch (Throwable t) {

                    // Any failure, runtime errors included, is wrapped so callers see only
                    // IOException.
                    throw new IOException (t);
            }

    }

    private byte[] currentBytes()
    {
        try
            {
                    byte[] bytes = openBytes(counter);
                    return bytes;

            }catch(Throwable t)
            {
                    Log.logError("Unable to read avi", t);
                    return null;
            }
    }

    private ImagePlus currentIP()
    {
        return getIP(counter);
    }

    @Override
    public ImagePlus getIP(int index)
    {
        try
            {
                    if (this.getRGBChannelCount() == 1)
                    {
                        ColorProcessor fp = new ColorProcessor(this.getSizeX(), this.getSizeY());
                        byte[] b = openBytes(index);
                        // The same gray bytes go to red, green and blue, so each pixel shows as a
                        // shade of gray.
                        fp.setRGB(b, b, b);
                        return new ImagePlus("Frame "+index,fp);
                    }
                    else {
                        return new ImagePlus("Frame " + index, openImage(index));
                    }


            }catch(Throwable t)
            {
                    Log.logError("Unable to read avi", t);
                    return null;
            }
    }

    public ImagePlus getNextIPCached()
    {
            // Wraps around: with 5 frames, counter 4 becomes 0, so repeated calls loop through the
            // clip.
            if (counter < this.getImageCount()-1)
                    {
                    counter++;
            }
            else counter = 0;
            return cached == null ? getIP(counter) : cached[counter];
    }
 
	public int getCounter() {
		return counter;
	}

	@Override
	public void setCounter(int counter) {
		this.counter = counter;	
	}

	@Override
	public Rectangle getSize() {
		return new Rectangle(getSizeX(),getSizeY());
	}

	@Override
	public int getFrameCount() {
		return this.getImageCount();
	}

	@Override
	public int getPixelDepth() {
		// Reported as 8 bits whatever the file's channel count.
		return 8;
	}

	@Override
	public boolean isColor() {
		return this.getRGBChannelCount() > 1;
	}
}
