package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;

/**
 * Image source that pushes the camera pixels to its consumer.
 *
 *
 */
public class CamImageSource extends MemoryImageSource {

	 /**
	  * the pixels.
	  */
	    private int[] rgbPixels;
	    private byte[] bytePixels;

	    /**
	     * the cm.
	     */
	    private ColorModel model;

	    /**
	     * the offset.
	     */
	    private int offset;

	    /**
	     * the scan size.
	     */
	    private int scan;

	    /**
	     * the consumer.
	     */
	    public ImageConsumer consumer;

		private boolean useBytePixels = false;

	    /**
	     * Picks the pixel buffer from the settings: int RGB for colour, otherwise 16-bit or 8-bit
	     * mono bytes. Offset 0 and scan equal to the box width mean packed rows. For 640x480 the
	     * pixel (x, y) is at index y*640+x.
	     */
	    public static CamImageSource create(ImageData imageData){

	    	if(SystemSettings.getCurrent().useColor()){

	    		// The arrays are passed by reference, so later writes into imageData's buffers
	    		// appear at the next newPixels.
	    		return new CamImageSource(imageData.box.width, imageData.box.height,
	    				imageData.rgbImg.getColorModel(), imageData.rgbPixels, 0, imageData.box.width);
	    	}else{
	    		if(SystemSettings.getCurrent().isMono16()){
		    		return new CamImageSource(imageData.box.width, imageData.box.height,
		    				imageData.byteImg16Bit.getColorModel(), imageData.bytePixels16Bit, 0, imageData.box.width);
	    		}else{
	    			return new CamImageSource(imageData.box.width, imageData.box.height,
		    				imageData.byteImg.getColorModel(), imageData.bytePixels, 0, imageData.box.width);
	    		}

	    	}
	    }

	    /**
	     * the constructor.
	     *
	     * @param width
	     *            the width.
	     * @param height
	     *            the height.
	     * @param cm
	     *            the color model.
	     * @param pix
	     *            the pixels.
	     * @param off
	     *            the offset.
	     * @param scan
	     *            the scan.
	     */
	    public CamImageSource(final int width, final int height, final ColorModel cm, final int pix[], final int off, final int scan) {
	        super(width, height, cm, pix, off, scan);
	        this.rgbPixels = pix;
	        this.model = cm;
	        this.offset = off;
	        this.scan = scan;
	        useBytePixels = false;
	    }

	    public CamImageSource(final int width, final int height, final ColorModel cm, final byte pix[], final int off, final int scan) {

	    	super(width, height, cm, pix, off, scan);

	    	this.bytePixels = pix;
	        this.model = cm;
	        this.offset = off;
	        this.scan = scan;
	        useBytePixels = true;

	    }

	    /**
	     * add a consumer.
	     */
	    @Override
	    public synchronized void addConsumer(final ImageConsumer cons) {
	        super.addConsumer(cons);
	        // Only the most recently added consumer is kept for newPixels.
	        this.consumer = cons;
	    }

	    /**
	     * notified when new pixels are available.
	     *
	     * @param x
	     *            the x.
	     * @param y
	     *            the y.
	     * @param w
	     *            the w.
	     * @param h
	     *            the h.
	     * @param framenotify
	     *            the frame notify.
	     */
	    @Override
	    public synchronized void newPixels(final int x, final int y, final int w, final int h, final boolean framenotify) {
	        // Without a consumer, new pixels are dropped.
	        if (this.consumer == null) {
	            return;
	        }


	        // useBytePixels selects the array the constructor filled. The other array stays null.
	        if(!useBytePixels){

		        this.consumer.setPixels(x, y, w, h, this.model, this.rgbPixels, this.offset + y * this.scan + x, this.scan);

	        }else{

		        this.consumer.setPixels(x, y, w, h, this.model, this.bytePixels, this.offset + y * this.scan + x, this.scan);
	        }


	        // SINGLEFRAMEDONE marks each push as one complete frame.
	        this.consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	    }

}
