package blobDetection;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BlobDetection library's blobDetection.BlobDetection (not served): the blobs
 * found in an image of a given size, and the grid step the program samples images with.
 */
public class BlobDetection {

	/** step in pixels between the sampled points of an image */
	public static final int GRID = 4;

	private final Rectangle originalSize;
	private final List<Blob> blobs = new ArrayList<Blob>();

	public BlobDetection(int imgWidth, int imgHeight) {
		originalSize = new Rectangle(imgWidth, imgHeight);
	}

	public Rectangle getOriginalSize() {
		return originalSize;
	}

	public int getBlobNb() {
		return blobs.size();
	}

	public Blob getBlob(int n) {
		return blobs.get(n);
	}
}
