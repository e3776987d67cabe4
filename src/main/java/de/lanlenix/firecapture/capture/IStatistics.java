package de.lanlenix.firecapture.capture;

/**
 * What a Limit reads, from the statistics of the whole capture or of one worker.
 */
public interface IStatistics {

	public int getFramesCaptured();

	public int getElapsedSeconds();

	public int getFileSize();
}
