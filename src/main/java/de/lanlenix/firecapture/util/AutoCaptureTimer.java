package de.lanlenix.firecapture.util;

import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

/**
 * A javax.swing.Timer with a target of the time when this timer
 * would be fired; provides a convenient way to get a string showing
 * time left
 */
public class AutoCaptureTimer extends Timer
{
	/**
	 * Absolute time in epoch milliseconds. It stays 0 when the two-argument constructor is used.
	 */
	long targetTime;

	public AutoCaptureTimer(int delay, ActionListener listener)
	{
		super(delay, listener);
	}

	public AutoCaptureTimer(long targetTime, int delay, ActionListener listener)
	{
		super(delay, listener);
		this.targetTime = targetTime;
	}

	public long getTimeDiff()
	{
		return targetTime - System.currentTimeMillis();
	}

	public String getTimeDiffString()
	{
		// Hours wrap at 24, so 25h shows as 01:00:00. Once the target has passed, the fields turn
		// negative.
		int hrs = (int) TimeUnit.MILLISECONDS.toHours(getTimeDiff()) % 24;
		int min = (int) TimeUnit.MILLISECONDS.toMinutes(getTimeDiff()) % 60;
		int sec = (int) TimeUnit.MILLISECONDS.toSeconds(getTimeDiff()) % 60;

		// With zero hours only mm:ss is shown.
		if (hrs > 0)
		{
			return String.format("%02d:%02d:%02d", hrs, min, sec);
		}
		else
			return String.format("%02d:%02d", min, sec);

	}
}
