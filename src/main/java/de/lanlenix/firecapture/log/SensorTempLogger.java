/*
 * Samples the camera sensor temperature on a repeating Swing timer, adding each reading to a list
 * and one row (time, °C, °F) to a shared CSV buffer. finish writes that buffer to a timestamped
 * file if the settings allow it. All state is static, so every caller shares one logger. clear
 * empties only the value list and leaves the CSV rows in place.
 */
package de.lanlenix.firecapture.log;

import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Timer;

public class SensorTempLogger
{
	private static final StringBuffer SB = new StringBuffer("Time;Temp (°C);Temp (°F)\r\n");
	private static Timer TIMER;
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss");
	private static boolean READY = false;
	public static List<Double> tempValues = new ArrayList<Double>();

	public static void start(int sec)
	{
		// A zero interval starts nothing and leaves READY as it was.
		if (sec == 0) return;

		// The old timer is stopped before it is replaced, so only one timer keeps sampling.
		if (TIMER != null) TIMER.stop();
		// The interval is in milliseconds, so sec = 5 gives 5000. The listener runs on the Swing
		// event thread.
		TIMER = new Timer(sec * 1000, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(FireCapture.INSTANCE != null) {
					FireCapture.INSTANCE.updateCamTitle();
				}
				
				double temp = CamWorker.INSTANCE.getCam().getTemperature();
				tempValues.add(temp);
				SB.append(DATE_FORMAT.format(new Date()));
				SB.append(";");
				SB.append(GuiUtil.DEC_FORMAT_1D.format(temp));
				SB.append(";");
				// For example, 20 °C becomes 20 * 9 / 5 + 32 = 68 °F.
				SB.append(GuiUtil.DEC_FORMAT_1D.format(((temp * 9 / 5) + 32)));
				SB.append("\r\n");
			}
		});
		READY = true;
		TIMER.start();
	}

	public static void stop()
	{
		if (TIMER != null)
		{
			TIMER.stop();
		}
	}

	public static void finish()
	{
		if (!READY) return;

		TIMER.stop();
		// The timer is stopped before this check, so sampling ends even when no file is written.
		if (!SystemSettings.getCurrent().saveSensorTempLogfile()) return;
		try
		{
			// The name has minute resolution, so two finishes in the same minute use the same
			// file, and FileWriter overwrites it.
			String date = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
			try (BufferedWriter out = new BufferedWriter(new FileWriter("SensorTemp_" + date + ".csv")))
			{
				out.write(SB.toString());
			}
		}
		catch (IOException e)
		{
			Log.logError("Could not write SensorTemp file", e);
		}
	}

	public static void clear() {
		tempValues.removeAll(tempValues);
	}
}
