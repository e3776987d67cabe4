/*
 * Callback contract for receiving capture progress: each captured frame with its statistics, saved
 * frames, and capture completion or failure.
 */
package de.lanlenix.firecam;

import de.lanlenix.firecapture.capture.CaptureStatistics;
import de.lanlenix.firecapture.capture.Worker;

public interface IFrameListener {

	public void frameCaptured(CaptureStatistics stats, Worker worker);

	public void framesSaved();

	public void captureFinished(Worker worker);
	
	public void captureFailed(Worker worker);

}
