/*
 * Holds one captured frame in several forms: an RGB image, an 8-bit gray image and a second 8-bit
 * gray image filled from 16-bit data, each with its pixel array, plus one histogram per channel.
 * The camera constructor sizes every buffer from the camera's region of interest. In 16-bit mode
 * bytePixels comes from the camera's buffer; otherwise it is the gray image's backing array.
 * convert16Bit turns the two-byte samples into bytePixels16Bit, optionally splitting the work
 * across a lazily created thread pool. The current settings decide which image, payload size and
 * bit depth are reported.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecam.FireCamException;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.ThreadPool;

import ij.process.ByteProcessor;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.Date;

public class ImageData {

	
	public BufferedImage rgbImg;
	
	/**
	 * 8 bit image.
	 */
	public BufferedImage byteImg;
	
	/**
	 * 8 bit image converted from 16 bit data.
	 */
	public BufferedImage byteImg16Bit;
	
	public BufferedImage correctedImg;
	
	public int[] rgbPixels;
	public byte[] bytePixels;
	public byte[] bytePixels16Bit;
	
	public Rectangle box;
	
	public Histogram[] histograms;
	public boolean updateHistogram = true;
	
	public Date captureTime;
	
	public CamInfo camInfo;
	
	private SystemSettings settings = SystemSettings.getCurrent();
	private ThreadPool threadPool;
	

	public ImageData(IFireCam c) throws FireCamException {
		this();
		this.camInfo = c.getCamInfo();
		box = c.getROI();
		
		rgbImg = new BufferedImage(box.width, box.height, BufferedImage.TYPE_INT_RGB);
		// rgbPixels is the image's own backing array, so writing to it changes rgbImg directly.
		rgbPixels = ((DataBufferInt) (rgbImg.getRaster().getDataBuffer())).getData();
		byteImg = (BufferedImage) new ByteProcessor(new BufferedImage(box.width, box.height,	BufferedImage.TYPE_BYTE_GRAY)).createImage();
		byteImg16Bit = (BufferedImage) new ByteProcessor(new BufferedImage(box.width, box.height,	BufferedImage.TYPE_BYTE_GRAY)).createImage();
		// This is the backing array as well, so conversions written here appear in byteImg16Bit.
		bytePixels16Bit = ((DataBufferByte)byteImg16Bit.getRaster().getDataBuffer()).getData();
		
		if (settings.isMono16()) {
			bytePixels = c.buildByteBuffer();
		}
		else {
			bytePixels = ((DataBufferByte) (byteImg.getRaster().getDataBuffer())).getData();
		}
		   
		// Color cameras get three histograms, colored blue, green and red by index; mono cameras
		// get one.
		histograms = settings.isColorCam ? new Histogram[3] : new Histogram[1];
		for (int i = 0; i < histograms.length; i++) {
			histograms[i] = new Histogram(i);
		}
	}

	
	public ImageData() {}

	
	/**
	 * Converts the 16 bit image data into the 8 bit
	 * bitmap.
	 */
	public void convert16Bit() {
		// A scale of 256 is the same as taking the high byte, so the cheaper byte copy is used.
		if (SystemSettings.SCALE_16BIT == 256) {
			convert16BitFast();
		}
		else {
			convert16BitScaled(SystemSettings.SCALE_16BIT);	
		}
		
	}
	
	
	private void convert16BitFast() {
		// High 8 bit
		if (settings.multicoreSupport) {
			final Integer[][] slices = getThreadPool().getSlices(bytePixels.length);
			for (final Integer[] slice : slices) {
				getThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						for (int i = slice[0]; i < slice[1]; i += 2) {		
							// The high byte sits at i+1, and source index i maps to destination
							// index i/2.
							bytePixels16Bit[i / 2] = bytePixels[i+1];
						}
					}
				});
			}
			// Blocks until every submitted slice has run, so the 8-bit data is complete when this
			// returns.
			getThreadPool().waitUntilFinished();
		}
		else {
			int dest = 0;
			for (int i = 0; i < bytePixels.length; i += 2) {		
				bytePixels16Bit[dest] = bytePixels[i+1];
				dest++;
			}			
		}
	}
	
	
	private void convert16BitScaled(final int scale) {
	    if (settings.multicoreSupport) {
	        final Integer[][] slices = getThreadPool().getSlices(bytePixels.length);
	        for (final Integer[] slice : slices) {
	            getThreadPool().submit(new Runnable() {
	                @Override
	                public void run() {
	                    for (int i = slice[0]; i < slice[1]; i += 2) {      
	                        // Example: bytes 0x34,0x12 give 4660, and scale 32 gives 145. The result
	                        // is limited to 255 before the byte cast.
	                        bytePixels16Bit[i / 2] = (byte) Math.min(255, ((((bytePixels[i] & 0xFF) + (((bytePixels[i+1] & 0xFF) << 8)))) / scale));
	                    }
	                }
	            });
	        }
	        getThreadPool().waitUntilFinished();
	    }
	    else {
	        int dest = 0;
	        for (int i = 0; i < bytePixels.length; i += 2) {        
	            bytePixels16Bit[dest] = (byte) Math.min(255, ((((bytePixels[i] & 0xFF) + (((bytePixels[i+1] & 0xFF) << 8)))) / scale));
	            dest++;
	        }           
	    }
	}

	
	public BufferedImage getImage() {
		// Color takes precedence over 16-bit mono, which takes precedence over plain 8-bit.
		return settings.useColor() ? rgbImg : settings.isMono16() ? byteImg16Bit : byteImg;
	}
	
	
	public byte[] cloneMonoData(byte[] clone) {
		// The caller supplies clone, which must be at least as long as bytePixels.
		System.arraycopy(bytePixels, 0, clone, 0, bytePixels.length);
		return clone; 
	}

	
	public int[] cloneColorData() {
		int[] clone = new int[rgbPixels.length];
		System.arraycopy(rgbPixels, 0, clone, 0, rgbPixels.length);
		return clone; 
	}
	
	
	public int getPayloadSize() {
		// Counts pixels, not bytes: in 16-bit mono each pixel uses two bytes, so the length is
		// halved.
		if (settings.useColor()) return rgbPixels.length;
		else return settings.isMono16() ? bytePixels.length/2 : bytePixels.length;
	}

	
	public int geBitDepth() {
		return settings.isMono16() ? 2 : 1;
	}
	
	
	private ThreadPool getThreadPool() {
		// The pool is created on first use and reused for every later conversion.
		if (threadPool == null) {
			threadPool = new ThreadPool();
		}
		return threadPool;
	}

	
	public int getHistoMax() {
		// Returns the first histogram's max, or 0 when there are no histograms, as after the empty
		// constructor.
		return histograms != null && histograms.length > 0 ? histograms[0].max : 0;
	}
}
