/*
 * Supplies default no-motion answers: isMovingSupported and isMoving return false unless a
 * subclass overrides them, while the connection and position methods stay abstract.
 */
package de.lanlenix.firecapture.filterwheel;

public abstract class AbstractFilterWheel implements IFilterWheel {

	@Override
	public abstract boolean connected();

	@Override
	public abstract int position();

	@Override
	public abstract boolean setConnected(boolean connect);

	@Override
	public abstract void setPosition(int pos);
	
	@Override
	public boolean isMovingSupported() {
		return false;
	}
	
	@Override
	public boolean isMoving() {
		return false;
	}
}
