/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package de.lanlenix.firecam;

public class FireCamException extends Exception {

	/**
	 * A fixed serialization version keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 1L;

	public FireCamException() {
		super();
	}

	public FireCamException(String message, Throwable cause) {
		super(message, cause);
	}

	public FireCamException(String message) {
		super(message);
	}

	public FireCamException(Throwable cause) {
		super(cause);
	}
}
