/*
 * Upload account states kept by the uploader and mapped to status text and icons.
 */
package de.lanlenix.firecapture.upload;

public enum Status {
	NOT_REGISTERED, REGISTERED, PENDING, NO_INTERNET, ERROR
}
