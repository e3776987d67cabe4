package loci.formats;

/**
 * Stand-in for Bio-Formats' loci.formats.FormatException (not served): the checked exception the
 * image readers and writers throw for data they cannot handle.
 */
public class FormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public FormatException(String message) {
		super(message);
	}
}
