/*
 * Callbacks reporting a new focuser position and a step size change.
 */
package de.lanlenix.firecapture.focuser;

public interface IFocusListener {
	void updatePosition(long position);
	void stepSizeChanged();
	
}
