package de.lanlenix.firecapture.autoguider;

/**
 * Receives per-direction correction start and end events, status changes, and a global cancel
 * request.
 */
public interface IAutoguiderListener {
	/**
	 * called, when the Autoguiding corrects for a Direction
	 * @param dir
	 */
	public void correctionStarted(IAutoguider.Direction dir);
	
	/**
	 * called, when the Autoguiding correction for direction has ended
	 * @param dir
	 */
	public void correctionEnded(IAutoguider.Direction dir);
	
	/**
	 * called when the global status of the autoguider has changed
	 * @param newStatus
	 */
	public void statusChanged(AbstractAutoguider.GuiderStatus newStatus);
	
	/**
	 * called if global CAL and Guiding should be canceled
	 */
	public void cancelAutoguiding();
}
