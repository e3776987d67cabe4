/*
 * Contract for focuser drivers: movement commands, property queries each paired with a supports
 * check, temperature compensation and readings, connection handling, and timer-driven updates
 * reported to a listener.
 */
package de.lanlenix.firecapture.focuser;

import java.util.List;

public interface IFocuser {

	void moveAbsolute(long steps);

	void move(long steps);
	
	void moveBy(long steps);

	boolean isTempCompAvailable();

	void setTempComp(boolean tempCompEnabled);

	boolean tempComp();

	double temperature();

	double stepSize();

	long position();

	long maxStep();

	long maxIncrement();

	boolean absolute();

	boolean setConnected(boolean pB);

	boolean connected();

	void close();

	boolean supportsStepSize();

	boolean supportsMaxIncrement();

	boolean supportsMaxStep();

	boolean supportsPosition();

	boolean supportsAbsolute();

	/***
	 * get an absolute value
	 */
	long getPos();
	
	/***
	 * get an absolut position saved to profile
	 */
	long getPosToSave();

	void setupDialog();

	boolean supportsRelative();

	/**
	 * FocuserHelper calls this after a successful connection and before registering the focuser in
	 * settings.
	 */
	void initTimer();

	void updateTimer();

	void setListener(IFocusListener pFocusListener);

	List<Float> getTemperatueValues();

	boolean temperatureSupported();

}
