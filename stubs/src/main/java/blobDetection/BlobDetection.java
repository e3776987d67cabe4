package blobDetection;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BlobDetection library's blobDetection.BlobDetection (not served): the blobs
 * found in an image, and the grid step the program samples images with.
 */
public class BlobDetection {

	/** step in pixels between the sampled points of an image */
	public static final int GRID = 4;

	private final List<Blob> blobs = new ArrayList<Blob>();

	public int getBlobNb() {
		return blobs.size();
	}

	public Blob getBlob(int n) {
		return blobs.get(n);
	}
}
