/*
 * Enumerates three INDI device kinds: wheel, focuser and scope.
 */
package de.lanlenix.firecapture.indi;

public enum INDIDeviceType {

	WHEEL,
	FOCUSER,
	SCOPE;
}
