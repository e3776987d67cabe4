/*
 * Tracks the numbers for one capture run: how many frames were acquired, captured and saved, a
 * windowed current FPS, a saved-data rate in MB/s, a maximum FPS derived from the shutter, and
 * averages computed when the run ends. captureStarted resets every counter and stamps the start
 * time. frameAcquired calls computeFPS once every FPS_COUNTER frames, and frameSaved adds payload
 * bytes. workerFinished computes the averages and clears startTime. FPS_COUNTER is static, so
 * timebaseChanged affects every instance.
 */
package de.lanlenix.firecapture.capture;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Timebase;

public class CaptureStatistics implements IStatistics {
	/**
	 * Window size in frames for FPS sampling. It is static, and timebaseChanged replaces it with 1
	 * or 20.
	 */
	private static int FPS_COUNTER = 10;
	public Capture capture;
	private int framesAcquired = 0;
	private long startTime = 0;
	private long lastMillis = 0;
	public int framesCaptured = 0;
	private int elapsedTime = 0;
	public int framesSaved = 0;
	private float currentFPS = 0;
	private float avgFPS = 0; 
	private float maxFPS = 0;
	private float shutter = 0;
	private long payloadSaved;
	private long lastPayloadSaved = 0;
	private long lastPayloadMillis = 0;
	private float dataRate = 0;
	private float avgDataRate = 0;
	public long millisNow = System.currentTimeMillis();

	public CaptureStatistics(Capture capture) {
		this.capture = capture;
	}

	public void captureStarted(IFireCam cam) {
		long currentTimeMillis = System.currentTimeMillis();
		lastPayloadMillis = currentTimeMillis;
		lastMillis = currentTimeMillis;
		startTime=currentTimeMillis;
		elapsedTime = 0;
		framesAcquired = 0;
		framesCaptured = 0;
		framesSaved = 0;
		
		payloadSaved = 0;
		lastPayloadSaved = 0;
		dataRate = 0;
	}

	public void captureStoped(IFireCam cam) {
		elapsedTime = getElapsedSeconds();
	}

	public void frameSaved(Work work) {
		framesSaved++;
		payloadSaved += work.getPayloadSize();
	}

	public void frameCaptured() {
		framesCaptured++;
	}
	
	public void frameAcquired() {
		framesAcquired++;
		millisNow = System.currentTimeMillis();
		
		// Every FPS_COUNTER-th frame closes a window: with 10, frames 10, 20, 30 and so on trigger
		// a recompute.
		if (framesAcquired%FPS_COUNTER==0) {
			computeFPS();
		}
	}

	public void computeFPS() {
		long diff = millisNow - lastMillis;
		
		// Two windows closing in the same millisecond would divide by zero, so the previous FPS is
		// kept.
		if (diff == 0) {
			return;
		}

		// Frames in the window divided by its length in seconds: 10 frames over 500 ms gives 10 /
		// 0.5 = 20 FPS.
		currentFPS = FPS_COUNTER / ((float) diff / 1000f);
		// The data rate refreshes only once bytes have been saved and more than a second has
		// passed since the last refresh, measured up to the previous window's end. For example, 5
		// MiB more over 2000 ms gives 2.5 MB/s. A non-positive result keeps the old rate but still
		// moves the baseline forward.
		if (payloadSaved > 0 && (lastMillis - lastPayloadMillis) > 1000) {
			float tmpPayload = (float) (payloadSaved - lastPayloadSaved) / 1024f / 1024f;
			tmpPayload = tmpPayload * (1000f/(float) (lastMillis - lastPayloadMillis));
			if (tmpPayload > 0)
				dataRate = tmpPayload;
			lastPayloadMillis = lastMillis;
			lastPayloadSaved = payloadSaved;
		}
		lastMillis = millisNow;
	}

	public int getFramesCaptured() {
		return framesCaptured;
	}

	public void setFramesCaptured(int framesCaptured) {
		this.framesCaptured = framesCaptured;
	}

	public int getFramesSaved() {
		return framesSaved;
	}

	public void setFramesSaved(int framesSaved) {
		this.framesSaved = framesSaved;
	}

	public double getCurrentFPS() {
		return currentFPS;
	}

	public void setCurrentFPS(float currentFPS) {
		this.currentFPS = currentFPS;
	}

	public double getAvgFPS() {
		return avgFPS;
	}
	
	public void shutterChanged(IFireCam cam, int rawValue) {
		computeMaxFPS(cam, rawValue);
	}
	
	private void computeMaxFPS(IFireCam cam, int raw) {
		int newShutter = raw;
		shutter = cam.getShutterInMs(newShutter);
		// Converts the shutter time in ms to frames per second: 20 ms gives 50.
		maxFPS = 1f/shutter * 1000f;
	}

	public float getMaxFPS() {
		return maxFPS;
	}
	
	public int getElapsedSeconds() {
		// After captureStoped the frozen value is returned. A zero startTime, as after
		// workerFinished, reads as 0 seconds.
		if (elapsedTime != 0)
			return elapsedTime;
		int t = (int)(startTime==0?0:((System.currentTimeMillis() - startTime)/1000L));
		return t;
	}
	
	public String getElapsedSecondsFormatted() {
		int tmpTime = getElapsedSeconds();
		String s = null;
		// 3725 s formats as 01:02:05. Below an hour only minutes and seconds are shown, so 125 s
		// gives 02:05.
		if (tmpTime >= 3600) {
			int hours = tmpTime / 3600;
			int minutes = (tmpTime / 60) % 60;
			int seconds = tmpTime % 60;
			s = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		} else {
			int minutes = (tmpTime / 60) % 60;
			int seconds = tmpTime % 60;
			s = String.format("%02d:%02d", minutes, seconds);
		}
		return s;
	}

	public int getFileSize() {
		// Whole MiB, truncated by integer division.
		long mb = payloadSaved / 1024L / 1024L;
		return (int)mb;
	}

	public void timebaseChanged(Timebase timebase) {
		FPS_COUNTER = timebase==Timebase.LONG_EXPOSURE?  1 : 20;
	}

	public void workerFinished() {
		long elapsed = (System.currentTimeMillis() - startTime)/1000;
		// Averages are taken over whole seconds, with at least 1 so a sub-second run doesn't
		// divide by zero. Clearing startTime afterwards makes the live elapsed time read 0.
		this.avgDataRate = (float) this.getFileSize() / (float)Math.max(1, elapsed);
		this.avgFPS = (float) this.getFramesSaved() / Math.max(1, elapsed);
		startTime = 0;
	}
	
	public float getDataRate() {
		return dataRate;
	}
	
	public float getAvgDataRate() {
		return this.avgDataRate;
	}

	public String getCaptureDetailsString() {
		int fileSize = getFileSize();
		// Over 1024 MB the size is shown in whole GB by integer division, so 2560 MB prints as
		// 2GB. The saved count shown is capped at the captured count.
		String sizePattern = fileSize>1024?"GB":"MB";
		
		String p = Resource.getString("DataPanel.captureSaved") + ": %d/%d (%ds / %s"+sizePattern+" / %dMB/s)";
		return String.format(p,
				this.getFramesCaptured(),
				Math.min(this.getFramesCaptured(), this.getFramesSaved()),
				this.getElapsedSeconds(),
				fileSize>1024?fileSize/1024:fileSize,
				(int)dataRate
		);
	}
}
