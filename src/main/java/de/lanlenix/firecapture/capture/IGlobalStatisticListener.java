/*
 * Callback that GlobalStatistics calls after each contribution of non-null statistics.
 */
package de.lanlenix.firecapture.capture;

public interface IGlobalStatisticListener
{

	void statisticsChanged();

}
