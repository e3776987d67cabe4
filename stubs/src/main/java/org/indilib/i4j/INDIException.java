package org.indilib.i4j;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: the
 * checked exception of the INDI client.
 */
public class INDIException extends Exception {

	private static final long serialVersionUID = 1L;

	public INDIException(String message) {
		super(message);
	}
}
