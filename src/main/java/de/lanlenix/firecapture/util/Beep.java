package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.profile.SystemSettings;

/**
 * All the different beeps we want to send
 */
public class Beep {

	public static void shortBeepLow()
	{
		// try short beep
		if (SystemInfo.isWinXP())
		{
			// windows xp
			beep(300,140);
		}
		else
		{
			// linux/windows 7
			SoundUtils.tone(800, 200);
		}
	}

	public static void shortBeepHigh()
	{
		// try short beep
		if (SystemInfo.isWinXP())
		{
			// windows xp
			beep(1000,140);
		}
		else
		{
			// linux/windows 7
			SoundUtils.tone(2000, 200);
		}
	}

	public static void shortBeep()
	{
		// try short beep
		if (SystemInfo.isWinXP())
		{
			// windows xp
			beep(1000,140);
		}
		else
		{
			// linux/windows 7
			SoundUtils.tone(1200, 200);
		}
	}

	/*
	 * Create beep
	 *
	 * @param frequency
	 * , in Hertz
	 *
	 * @param duration
	 * , in Milliseconds
	 */
	private static void doBeep(int frequency, int duration)
	{
		try
		{
			// Any failure, such as beep.exe not being found, is ignored so a beep never interrupts
			// the caller.
			Runtime.getRuntime().exec("beep.exe " + frequency + " " + duration);

		} catch (Exception err1)
		{
			// ignore
		}
	}

	/**
	 * wrapper for checking on/off
	 */
	private static void beep(int frequency, int duration)
	{
		if (SystemSettings.getCurrent().beep)
		{
			doBeep(frequency, duration);
		}
	}

}
