package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.image.Histogram;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Tones through the sound card, and the histogram sounding: while ON, a tone whose pitch follows
 * the histogram level of the live frame (0% = 300 Hz, 100% = 1300 Hz) is played twice a second.
 */
public class SoundUtils {

	public static boolean ON = false;

	private static final float SAMPLE_RATE = 8000f;
	private static final int HISTO_PAUSE_MS = 300;
	private static final int HISTO_TONE_MS = 200;

	private static Thread histoThread;
	private static boolean lineErrorLogged = false;

	/**
	 * Plays a sine tone and returns when it is done. Without a sound device the tone is
	 * skipped; the first such failure is logged.
	 */
	public static void tone(int hz, int msecs) {
		try {
			AudioFormat af = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
			SourceDataLine line = AudioSystem.getSourceDataLine(af);
			line.open(af);
			line.start();
			byte[] buf = new byte[(int) (msecs * SAMPLE_RATE / 1000)];
			for (int i = 0; i < buf.length; i++) {
				double angle = i / (SAMPLE_RATE / hz) * 2.0 * Math.PI;
				buf[i] = (byte) (Math.sin(angle) * 100);
			}
			line.write(buf, 0, buf.length);
			line.drain();
			line.stop();
			line.close();
		} catch (Throwable t) {
			// no sound device (IllegalArgumentException) or the line is busy
			if (!lineErrorLogged) {
				lineErrorLogged = true;
				Log.logError("Could not play tone, no sound output available", t);
			}
		}
	}

	public static void toggleSounding() {
		ON = !ON;
		Log.logInfo("Histogram sounding " + (ON ? "on" : "off"));
		if (ON) {
			startHistoSounding();
		}
	}

	/**
	 * Starts the sounding thread once; it plays only while ON is set.
	 */
	public static synchronized void startHistoSounding() {
		if (histoThread != null && histoThread.isAlive()) {
			return;
		}
		histoThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						if (ON) {
							int level = getHistoLevel();
							if (level >= 0) {
								tone(300 + level * 10, HISTO_TONE_MS);
							}
						}
						Thread.sleep(HISTO_PAUSE_MS);
					} catch (InterruptedException e) {
						return;
					} catch (Throwable t) {
						Log.logError("Histogram sounding", t);
					}
				}
			}
		}, "HistoSounding");
		histoThread.setDaemon(true);
		histoThread.start();
	}

	/**
	 * Highest histogram ratio (0..100) of the current frame over all channels, -1 without one.
	 */
	private static int getHistoLevel() {
		ImageData data = Capture.getInstance().currentData;
		if (data == null || data.histograms == null) {
			return -1;
		}
		int level = -1;
		for (Histogram h : data.histograms) {
			level = Math.max(level, h.ratio);
		}
		return level;
	}
}
