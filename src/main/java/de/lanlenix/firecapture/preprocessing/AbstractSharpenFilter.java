/*
 * Sharpens 8-bit grayscale frames by convolving them with a 9x9 kernel that blends an identity
 * kernel with a Mexican-hat kernel. Eleven blended kernels are built once when the class loads.
 * setRadius picks one of them, and sharpen applies it only while sharpening is on and the current
 * settings are not 16-bit mono.
 */
package de.lanlenix.firecapture.preprocessing;

import de.lanlenix.firecapture.profile.SystemSettings;

import ij.process.ByteProcessor;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Kernel;

public abstract class AbstractSharpenFilter extends AbstractFilter {

	private static final float[] MEXICAN_HAT_9X9 = { 0, 0, 0, -1, -1, -1, 0,	0, 0, 0,
													 -1, -1, -4, -4, -4, -1, -1, 0, 0,
													 -1, -4, -4, -1, -4, -4, -1, 0, 0, -4,
													 -4, 8, 16, 8, -4, -4, 0, 0, -4, -1, 16,
													 28, 16, -1, -4, 0, 0, -4, -4, 8, 16, 8,
													 -4, -4, 0, 0, -1, -4, -4, -1, -4, -4, -1,
													 0, 0, -1, -1, -4, -4, -4, -1, -1, 0, 0, 0,
													 0, -1, -1, -1, 0, 0, 0 };
	
	/**
	 * creates a modified kernel
	 */ 
	public static Kernel createKernel(float factor) {
		// The side length is the truncated square root of the entry count, so 81 entries give 9.
		int size = (int)Math.sqrt(MEXICAN_HAT_9X9.length);
	     float[] kernel = new float[size*size];
	     float[] identityKernel = new float[size*size];
	     // For size 9 the single 1 sits at index 40, the centre.
	     identityKernel[size*size/2] = 1;
	     
	     for (int i=0; i<kernel.length; i++)
	         kernel[i] = identityKernel[i]*(1-factor) + MEXICAN_HAT_9X9[i]*factor;
	     return new Kernel(size, size, kernel);
	 }
	
	
	private static Kernel[] KERNELS = new Kernel[11];
	
	Kernel kernel=null;
	boolean sharpen = true;
	
	static {
		// Entry i uses factor i/10. Factor 0 gives the identity and factor 1 gives the Mexican hat
		// unchanged.
		KERNELS = new Kernel[11];
		for (int i = 0; i<=10; i++) {
			KERNELS[i]= createKernel(i/10f);
		}
	}
	
	public void setSharpen(boolean sharpen) {
		this.sharpen = sharpen;
	}
	
	
	public AbstractSharpenFilter() {
		// A radius of 0 leaves the kernel null, so nothing is sharpened until a positive radius is
		// set.
		setRadius(0);
		sharpen = true;
	}	

	public boolean useValueFields() {
		return false;
	}

	public void doSharpen(byte[] rawPixels, Rectangle imageSize) {
		if (capture() && sharpen) {
			sharpen(rawPixels, imageSize.width, imageSize.height);
		}
	}
	
	public void sharpen(byte[] rawPixels, int width, int height) {
		if (!sharpen ||  kernel == null) return;
		if (!SystemSettings.getCurrent().isMono16()) {
			ByteProcessor bp = new ByteProcessor(new BufferedImage(width, height,  BufferedImage.TYPE_BYTE_GRAY));
			bp.setPixels(rawPixels);
			// Resetting the region of interest makes the convolution cover the whole frame.
			bp.resetRoi();
			bp.convolve(kernel.getKernelData(null), 9, 9);
		}
	}

	/**
	 * sets the sharpen radius
	 */
	public void setRadius(int radius) {
		// 0 or below disables sharpening; 1..10 selects KERNELS[radius]; above 10 keeps the
		// current kernel.
		if (radius <=0) 
			kernel = null;
		else if (radius < KERNELS.length) kernel = KERNELS[radius];	
	}


}
