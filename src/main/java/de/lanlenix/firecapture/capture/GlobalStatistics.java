/*
 * Holds process-wide totals fed by each worker's statistics through a single shared instance.
 * contribute adds frames, seconds and data size, and keeps the sum and count of each positive
 * per-session average so that the getters return their mean. One listener, if set, is told after
 * each contribution.
 */
package de.lanlenix.firecapture.capture;

/**
 * Maintains global statistics across capture sessions.
 */
public class GlobalStatistics
{
	private static final GlobalStatistics INSTANCE = new GlobalStatistics();

	public long framesCaptured = 0;
	public long framesLost = 0;
	public long totalSeconds = 0;
	public float dataInGB = 0;

	private float avgDataRate = 0;
	private int avgDataRateCount = 0;

	private float avgFPS = 0;
	private int avgFPSCount = 0;
	
	IGlobalStatisticListener listener;

	private GlobalStatistics()
	{
	}

	public static GlobalStatistics getInstance()
	{
		return INSTANCE;
	}

	public void contribute(WorkerStatistics s)
	{
		if (s == null)
		{
			return;
		}
		framesCaptured += s.getFramesCaptured();
		totalSeconds += s.getTotalSeconds();
		// The size is scaled by 1/1024 before being added to the total.
		dataInGB += s.getFileSize() / 1024f;

		// Only positive averages count, e.g. sessions at 30, 0 and 50 FPS give (30+50)/2 = 40.
		if (s.getAvgDataRate() > 0)
		{
			avgDataRate += s.getAvgDataRate();
			avgDataRateCount++;
		}

		if (s.getAvgFPS() > 0)
		{
			avgFPS += s.getAvgFPS();
			avgFPSCount++;
		}
		if (listener != null)
		{
			listener.statisticsChanged();
		}
	}

	public float getAvgFPS()
	{
		return avgFPSCount > 0 ? avgFPS / avgFPSCount : 0;
	}

	public float getAvgDataRate()
	{
		return avgDataRateCount > 0 ? avgDataRate / avgDataRateCount : 0;
	}

	public void frameLost()
	{
		framesLost++;
	}

	/**
	 * Only one listener is kept; a new call replaces the previous one.
	 */
	public void setListener(IGlobalStatisticListener listener)
	{
		this.listener = listener;
	}
	
}
