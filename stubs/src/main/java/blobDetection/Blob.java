package blobDetection;

/**
 * Stand-in for the BlobDetection library's blobDetection.Blob (not served): a detected object's
 * box, which is what the program's own de.lanlenix.firecapture.image.Blob holds, with the same
 * fields and methods.
 */
public class Blob extends de.lanlenix.firecapture.image.Blob {

	public Blob(int imgWidth, int imgHeight) {
		super(imgWidth, imgHeight);
	}
}
