/*
 * Steps through the frames of an AVI file with one counter and returns each frame as raw bytes or
 * as an ImageJ ImagePlus. next and previous clamp the counter to the frame range. getNextIPCached
 * wraps around and, for files of at most ten frames, serves frames that setId preloaded.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.log.Log;

import ij.ImagePlus;
import ij.process.ColorProcessor;

import java.io.IOException;

import loci.formats.FormatException;

public class AviReader2 extends AviReaderStandard {
	int counter = 0;
	
	ImagePlus[] cached; 
	
	@Override
	public void setId(String id) throws FormatException, IOException {
		super.setId(id);
		// Short files are decoded once into cached, so looping with getNextIPCached does not
		// reopen frames; longer files are read on demand.
		if(currentId != null && getImageCount() <= 10){
			cached = new ImagePlus[getImageCount()];
			for(int i=0; i<getImageCount();i++) {
				cached[i] = getIP(i);
			}
		}
	}
	
	public ImagePlus getCurrentIP(){
		return currentIP();
	}
	
	public void next(){
		if(counter < getImageCount() - 1)
			counter++;
	}
	
	public void previous(){
		if(counter > 0)
			counter--;
	}
	
	public ImagePlus nextIP(){
		next();
		return currentIP();
	}
	
	public ImagePlus previousIP(){
		previous();
		return currentIP();
	}
	
	public byte[] getCurrentBytes(){
		return currentBytes();
	}
	
	public byte[] nextBytes(){
		next();
		return currentBytes();
	}
	
	public byte[] previousBytes(){
		previous();
		return currentBytes();
	}
	
	private byte[] currentBytes(){
		try {
			return openBytes(counter);
		} catch(Throwable e) {
			Log.logError("Unable to read avi", e);
		}
		return null;
	}
	
	private ImagePlus currentIP(){
		return getIP(counter);
	}
	
	private ImagePlus getIP(int index){
		try {
			// A single-channel frame is copied into all three colour channels, which gives a grey
			// RGB image.
			if(getRGBChannelCount() == 1) {
				ColorProcessor fp = new ColorProcessor(getSizeX(), getSizeY());
				byte[] b = openBytes(index);
				fp.setRGB(b, b, b);
				return new ImagePlus("Frame " + index, fp);
			} else {
				return new ImagePlus("Frame " + index, openImage(index));
			}
		} catch (Throwable e) {
			// Read failures are logged and yield a null frame instead of an exception.
			Log.logError("Unable to read avi", e);
		}
		return null;
	}
	
	public ImagePlus getNextIPCached(){
		// After the last frame the counter wraps to 0, unlike next, which stops there.
		if(counter < getImageCount() - 1)
			counter++;
		else
			counter = 0;
		
		return cached==null ? getIP(counter) : cached[counter];
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}
	
}
