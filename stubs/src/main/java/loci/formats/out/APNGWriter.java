package loci.formats.out;

/**
 * Stand-in for Bio-Formats' loci.formats.out.APNGWriter (not served): writes one PNG per file
 * (8/16-bit grey or 8-bit RGB, as the metadata or the image says) through javax.imageio. The
 * callers save a single frame per file, so no animation chunks are written.
 */
public class APNGWriter extends ImageIOWriter {

	public APNGWriter() {
		super("png");
	}
}
