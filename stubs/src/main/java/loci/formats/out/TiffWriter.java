package loci.formats.out;

/**
 * Stand-in for Bio-Formats' loci.formats.out.TiffWriter (not served): writes an uncompressed TIFF
 * (8/16-bit grey or 8-bit RGB, as the metadata says) through the JDK's TIFF writer in
 * javax.imageio.
 */
public class TiffWriter extends ImageIOWriter {

	public TiffWriter() {
		super("tiff");
	}
}
