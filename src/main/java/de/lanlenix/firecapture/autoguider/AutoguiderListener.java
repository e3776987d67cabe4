/*
 * Declares callbacks for a correction starting or ending in one direction, and for guider status
 * changes.
 */
package de.lanlenix.firecapture.autoguider;

public interface AutoguiderListener {

	void correctionStarted(IAutoguider.Direction direction);

	void correctionEnded(IAutoguider.Direction direction);

	void statusChanged(AbstractAutoguider.GuiderStatus status);

}
