package org.indilib.i4j.protocol.url;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves. The library
 * registers a handler for "indi://" URLs here; the program opens none (the client of this stand-in
 * connects with a socket), so there is nothing to register.
 */
public class INDIURLStreamHandlerFactory {

	public static void init() {
	}
}
