/*
 * Common contract for filter wheel drivers covering connection, position selection and optional
 * movement reporting.
 */
package de.lanlenix.firecapture.filterwheel;

public interface IFilterWheel {

	void terminate();

	boolean connected();

	boolean setConnected(	boolean connect);

	int position();

	void setPosition(int index);

	FilterWheel getType();

	boolean isMovingSupported();

	boolean isMoving();
	
}
