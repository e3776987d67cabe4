package de.lanlenix.firecapture.rotator;

public interface IRotator {

	/**
	 * 
	 * move relative
	 * 
	 * @param steps
	 */
	void move(float steps);

	/**
	 * 
	 * move absolute
	 * 
	 * @param position
	 */
	void moveAbsolute(float position);

	/**
	 * 
	 * @return true if rotator is moving
	 */
	boolean isMoving();
	
	/**
	 * 
	 * @return step size
	 */
	double stepSize();

	/**
	 * 
	 * @return current rotator position
	 */
	double position();
	
	/**
	 * 
	 * @return target rotator position
	 */
	double targetPosition();

	/**
	 * 
	 * @param connected
	 * @return true if able to set connection
	 */
	boolean setConnected(boolean connected);

	/**
	 * 
	 * @return true if connected
	 */
	boolean connected();

	/**
	 * 
	 * close interface
	 * 
	 */
	void close();
	
	/**
	 * 
	 * @return true if the connected state is supported
	 */
	boolean supportsConnected();
	
	/**
	 * 
	 * @return true if the step size is supported
	 */
	boolean supportsStepSize();
}
