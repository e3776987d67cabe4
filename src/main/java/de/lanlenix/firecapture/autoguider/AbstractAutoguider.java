/*
 * Base class for telescope autoguiders: a Swing timer repeatedly measures how far the tracked
 * object has drifted from a stored target spot and sends timed guide pulses to push it back.
 * computeTargetSpot stores the target (a planet blob offset or a surface anchor centre),
 * computeError compares each new frame with it, computeDirections turns the error into compass
 * directions, and runCorrection pulses them one after another on a background thread. Optional
 * per-axis timers inject fixed or random pulses on their own schedule. Pulses go through
 * pulseGuide(direction, slewTime); prepareSlew and stopSlewing pause and resume capture and record
 * the last direction per axis for backlash compensation. Listeners are told of status changes, the
 * start and end of each correction, and cancel requests.
 */
package de.lanlenix.firecapture.autoguider;

import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.image.Blob;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Ephemerides;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.swing.Timer;

public abstract class AbstractAutoguider implements IAutoguider {
	

	// Listeners
	
	private Set<IAutoguiderListener> listener = new HashSet<IAutoguiderListener>();
	
	
	/**
	 * Fires runCorrection every autoguiderCorrectionRate seconds; it is null until initTimer runs
	 * and is set back to null by terminate.
	 */
	private Timer timer = null;
	/**
	 * Axis timers exist only while axis correction is on; stopAxisTimers stops them and sets them
	 * to null.
	 */
	private Timer timerAxisRA = null;
	private Timer timerAxisDEC = null;

	private GuiderStatus status = GuiderStatus.VOID;
	

    // Movement
	
	private int thresholdOnStart;
	/**
	 * In planet mode this is the blob offset relative to the image centre (see getTargetSpot); in
	 * surface mode it is the anchor centre in image coordinates.
	 */
	private Point target = new Point();
	/**
	 * One Point reused for every cycle, and getError hands out this same instance, so callers see
	 * later updates to it.
	 */
	private Point error = new Point();

	/**
	 * Last pulse direction per axis, set in prepareSlew and cleared on stop; getSlewTime adds
	 * backlash when the next pulse on that axis goes the other way.
	 */
	private Direction lastRA = null;
	private Direction lastDEC = null;
	
	private SurfaceTarget surfaceTarget;
	/**
	 * Starts at construction time, so the first surface anchor refresh comes one full refresh
	 * cycle after the guider is created.
	 */
	private long lastAnchorUpdate = System.currentTimeMillis();
	/**
	 * Set through capturePaused; while true, the guider neither pauses nor resumes capture around
	 * a slew.
	 */
	private boolean captureIsPaused;
	

	
	protected void initTimer() {
		// Seconds become milliseconds and are truncated by the cast, e.g. a rate of 2.5 gives a
		// 2500 ms period.
		timer = new Timer((int)(getSettings().autoguiderCorrectionRate * 1000), new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				runCorrection();
			}
		});
		// A zero initial delay makes the first correction run as soon as the timer starts, not one
		// period later.
		timer.setInitialDelay(0);
		
		if (getSettings().autoguide())
			startAutoguiding();
		
		initAxisCorrection();
	}
	
	private void stopAxisTimers() {
		if (timerAxisDEC != null) {
			timerAxisDEC.stop();
			timerAxisDEC = null;
		}
		
		if (timerAxisRA != null) {
			timerAxisRA.stop();
			timerAxisRA = null;
		}
	}
	
	public void initAxisCorrection() {
		// Old timers are stopped first, so calling this again to apply new settings never leaves a
		// second set running.
		stopAxisTimers();

		if (!getSettings().useAxisCorrection)
			return;
		
		if (getSettings().axisRARate > 0) {
			timerAxisRA = new Timer(getSettings().axisRARate * 1000, new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// With dithering the side is random; without it the sign of axisRADuration
					// picks it, e.g. -300 gives EAST and 0 or +300 gives WEST, and the absolute
					// value is the pulse length in ms.
					Direction d = (getSettings().useAxisDithering ? new Random().nextBoolean() : getSettings().axisRADuration < 0) ? Direction.EAST : Direction.WEST;
					// A dithered direction that is listed in axisIgnoreDirections skips this tick
					// with no pulse.
					if (getSettings().useAxisDithering && StringUtil.containsIgnoreCase(getSettings().axisIgnoreDirections, d.name()))
						return;
					d.setSlewTime(Math.abs(getSettings().axisRADuration));
					// Between-frames mode hands the pulse to CamWorker; otherwise it runs at once
					// with computeSlewTime false, so the fixed duration is used with no backlash
					// or RA factor.
					if (getSettings().useAxisBetweenFrames)
						CamWorker.INSTANCE.setAutoGuiding(d, (int)d.slewTime);
					else
						runCorrection(Collections.singletonList(d), false);
				}
			});
			
			if (getSettings().useAxisCorrection)
				timerAxisRA.start();
		}

		
		if (getSettings().axisDECRate > 0) {
			timerAxisDEC = new Timer(getSettings().axisDECRate * 1000, new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Same rule as for RA: a negative axisDECDuration gives SOUTH, otherwise
					// NORTH.
					Direction d = (getSettings().useAxisDithering ? new Random().nextBoolean() : getSettings().axisDECDuration < 0) ? Direction.SOUTH : Direction.NORTH;
					if (getSettings().useAxisDithering && StringUtil.containsIgnoreCase(getSettings().axisIgnoreDirections, d.name()))
						return;
					d.setSlewTime(Math.abs(getSettings().axisDECDuration));
					if (getSettings().useAxisBetweenFrames)
						CamWorker.INSTANCE.setAutoGuiding(d, (int)d.slewTime);
					else
						runCorrection(Collections.singletonList(d), false);
				}
			});
			
			if (getSettings().useAxisCorrection)
				timerAxisDEC.start();
		}
		

	}
	
	public void updateTimer() {
		// The new period applies from the timer's next tick; before initTimer there is nothing to
		// update.
		if (timer != null)
			timer.setDelay((int)(getSettings().autoguiderCorrectionRate * 1000));
	}
	
	public void startAutoguiding() {
		if (timer == null)
			initAutoguider();
		
		// A target must be found before the timer starts; if none is found, listeners get
		// cancelAutoguiding and the timer stays stopped.
		if (!computeTargetSpot())
			cancelAutoguiding();
		else
			timer.start();
	}
	
	public void stopAutoguiding() {
		if (timer != null)
			timer.stop();
		
		// Clearing the last directions stops stale backlash from carrying into the next session;
		// without a surfaceTarget, surface mode produces no error until a new anchor is computed.
		lastDEC = lastRA = null;
		surfaceTarget = null;
	}
	
	protected void runCorrection() {
		// The error must be computed before the directions are taken from it; while guiding is
		// suspended the error is zero, the list comes back empty and no pulse is sent.
		computeError();
		List<Direction> directions = computeDirections();
		if (!directions.isEmpty())
			runCorrection(directions, true);
	}
	
	private void runCorrection(final List<Direction> directions, final boolean computeSlewTime) {
		// Slew times are copied now, on the calling thread, because the shared Direction constants
		// may be given other times before the worker thread reads them.
		final long[] slewTimes = new long[directions.size()];
		for (int i = 0; i < slewTimes.length; i++)
			slewTimes[i] = directions.get(i).slewTime;
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// No pulses are sent while CamWorker reports any errors.
				if (CamWorker.ERROR_COUNT > 0)
					return;
				
				int i = 0;
				for (Direction direction : directions) {
					// Timer corrections use getSlewTime, which adds backlash and the RA factor;
					// axis pulses use the copied times. The directions run in sequence, RA before
					// DEC, in the order computeDirections added them.
					long slewTime = computeSlewTime ? getSlewTime(direction) : slewTimes[i];
					i++;
					direction.setSlewTime(slewTime);
					correct(direction, slewTime);
				}
			}
		});
		t.setPriority(Thread.NORM_PRIORITY - 2);
		t.start();
	}

	public void informCorrectionStarted(Direction direction) {
		for (IAutoguiderListener l : listener)
			l.correctionStarted(direction);
	}
	
	public void informCorrectionEnded(Direction direction) {
		for (IAutoguiderListener l : listener)
			l.correctionEnded(direction);
		
	}
	
	/**
	 * Runs on the correction thread, so listeners and status changes are called off the Swing
	 * event thread; the status goes SLEWING and then READY.
	 */
	private void correct(final Direction direction, final long slewTime) {
		try {
			informCorrectionStarted(direction);
			setStatus(GuiderStatus.SLEWING);
			// Direction constants are shared and their slew time is set from several threads, so
			// the pulse and the timed wait below take the value passed in by this correction.
			
			boolean runThreaded = SystemSettings.getCurrent().autoguideThreaded;
			
			long time = System.currentTimeMillis();
			
			if (runThreaded) {
				Runnable doRun = new Runnable() {
					
					@Override
					public void run() {
						slew(direction, slewTime, false);
					}
				};
				
				Thread t = new Thread(doRun);
				t.setPriority(Thread.NORM_PRIORITY - 2);
				t.start();
			}
			else
				slew(direction, slewTime, false);
			
			// The sleep times the pulse in both modes; in threaded mode the slew runs alongside,
			// and stopSlewing is only started after the sleep.
			Thread.sleep(slewTime);
			
			if (runThreaded) {

				Runnable doRun = new Runnable() {
					
					@Override
					public void run() {
						stopSlewing(direction);
					}
				};
				
				Thread t = new Thread(doRun);
				t.setPriority(Thread.NORM_PRIORITY - 2);
				t.start();
			}
			else
				stopSlewing(direction);
			
			Log.logInfo("Autoguider " + (runThreaded ? "(threaded) " : " ") + direction + " RA:" + error.x + " Dec:" + error.y + " for " + (System.currentTimeMillis() - time) + "ms");
			
			informCorrectionEnded(direction);
			
			setStatus(GuiderStatus.READY);
		}
		catch (Throwable e) {
			Log.logError("Error during autoguiding", e);
			setStatus(GuiderStatus.ERROR);
		}
	}
	
	public long getSlewTime(Direction direction) {
		// A DEC reversal adds backlash, e.g. duration 500 and backlash 200 with lastDEC NORTH and
		// SOUTH now gives 700 ms.
		if (direction.isDEC())
			return lastDEC != null && lastDEC != direction ? getSettings().autoguiderDECDuration + getSettings().autoguiderDECBacklash : getSettings().autoguiderDECDuration;
		else {
			long duration = getSettings().autoguiderRADuration;
			// The RA factor applies to EAST, or to WEST when RA is flipped; e.g. 400 ms, factor 2,
			// EAST unflipped after a WEST pulse with backlash 100 gives 900 ms.
			if ((direction == Direction.EAST && !getSettings().autoguiderFlipRA) || (direction == Direction.WEST && getSettings().autoguiderFlipRA))
				duration *= getRAFactor();
				
			if (lastRA != null && lastRA != direction)
				duration += getSettings().autoguiderRABacklash;
			
			return duration;
		}
	}
	
	/**
	 * Only the CookBook guider stretches RA; every other guider keeps the duration.
	 */
	protected int getRAFactor() {
		return 1;
	}
	
	public long getAutoguiderSlewTime(Direction direction) {
		// Base durations with no backlash or factor, which the manual slew methods build on.
		return direction.isDEC() ? getSettings().autoguiderDECDuration : getSettings().autoguiderRADuration;
	}
	
	public double getAutoguiderSlewRate(Direction direction) {
		return direction.isDEC() ? getSettings().autoguiderRateDEC : getSettings().autoguiderRateRA;
	}
	
	/**
	 * Manual slews from the guide buttons; with Ctrl held (doubled) they take twice the time or
	 * rate.
	 */
	public long getSlewTime(Direction direction, boolean doubled) {
		return getAutoguiderSlewTime(direction) * (doubled ? 2 : 1);
	}
	
	public double getSlewRate(Direction direction, boolean doubled) {
		return getAutoguiderSlewRate(direction) * (doubled ? 2 : 1);
	}
	
	public void stopSlewing(Direction direction) {
		// Capture is resumed only when pausing is enabled, capture is running and it was not
		// paused from outside.
		if (getSettings().autoguiderPauseCapture && getCapture().isCaptureStarted() && !captureIsPaused)
			getCapture().setPauseCapture(false);
	}
	
	private List<Direction> computeDirections() {
		List<Direction> directions = new ArrayList<Direction>();
		
		// The tolerance test is strict and negative RA error means WEST (EAST when flipped); e.g.
		// tolerance 3 and error (-5, 2) yield WEST only.
		if (Math.abs(error.x) > SystemSettings.getCurrent().autoguiderRATolerance)
			if (error.x < 0)
				directions.add(getSettings().autoguiderFlipRA ? Direction.EAST : Direction.WEST);
			else
				directions.add(getSettings().autoguiderFlipRA ? Direction.WEST : Direction.EAST);
		
		if (Math.abs(error.y) > SystemSettings.getCurrent().autoguiderDECTolerance)
			if (error.y < 0)
				directions.add(getSettings().autoguiderFlipDEC ? Direction.NORTH : Direction.SOUTH);
			else
				directions.add(getSettings().autoguiderFlipDEC ? Direction.SOUTH : Direction.NORTH);

		return directions;
	}
	
	
	private Blob getCurrentBlob() {
		// The cached blob is used when present; otherwise one is computed from the current
		// capture.
		return Capture.getInstance().currentBlob == null ? Capture.getInstance().computeCurrentBlob() : Capture.getInstance().currentBlob;
	}
	
	private void computeError() {
		// While brightness is too low the error is forced to zero, so no correction follows.
		if (checkThreshold()) {
			error.x = 0;
			error.y = 0;
			return;
		}
		
		// For any other alignment mode the error keeps its value from the previous cycle.
		if (getSettings().getCurrentProfile().getAlignment() == AutoAlign.Planet)
			computeErrorPlanet();
		else if (getSettings().getCurrentProfile().getAlignment() == AutoAlign.Surface)
			computeErrorSurface();
			
		Log.logTrace("Autoguide Delta-X: " + error.x + "  Delta-Y: " + error.y);
	}
	
	private void computeErrorPlanet() {
		Blob b = getCurrentBlob();
		// With no blob the error is zero, so nothing moves.
		error.x = b != null ? b.xOffset - (target != null ? target.x : 0) : 0;
		error.y = b != null ? b.yOffset - (target != null ? target.y : 0) : 0;
	}

	private void computeErrorSurface() {
		ImageData data = Capture.getInstance().currentData;
		// Without frame data or an anchor the method returns early and the previous error is kept.
		if (data == null || surfaceTarget == null || surfaceTarget.surfaceAnchor == null)
			return;
		
		// The offset comes from the image library on the current frame's bytes; a null offset
		// counts as a failed frame.
		surfaceTarget.offset = ImageUtil.guideSurfaceGetOffset(data.bytePixels);
		
		Log.logInfo("Autoguide: current surface error -> " + surfaceTarget.offset);
		
		if (surfaceTarget.offset != null) {
			error.x = surfaceTarget.offset.x;
			error.y = surfaceTarget.offset.y;
			surfaceTarget.errorCount = 0;
		}
		else {
			error.x = 0;
			error.y = 0;
			surfaceTarget.errorCount++;
		}
		
		// After six failed frames in a row (count above 5) the anchor is rebuilt from the current
		// frame; if that fails, listeners are asked to cancel guiding.
		if (surfaceTarget.errorCount > 5) {
			if (computeTargetSpotSurface()) {
				Log.logInfo("Surface anchor recomputed after 5 guiding errors...");
				surfaceTarget.errorCount = 0;
			}
			else {
				Log.logInfo("Surface anchor recomputation failed: autoguiding will be terminated...");
				cancelAutoguiding();
			}
		}
		
		// The refresh cycle is in minutes, e.g. 10 gives 600000 ms, and the anchor update fires
		// once that long has passed since the last one.
		if (getSettings().autoguideRefreshAnchor && lastAnchorUpdate < System.currentTimeMillis() - (getSettings().autoguideRefreshAnchorCycle * 60000)) {
			ImageUtil.libGuideSurfaceUpdateAnchor();
			lastAnchorUpdate = System.currentTimeMillis();
			Log.logInfo("Fired surface anchor update...");
		}
	}

	
	private void cancelAutoguiding() {
		for (IAutoguiderListener l : listener)
			l.cancelAutoguiding();
	}
	
	public void forceRecomputeTargetSpot() {
		computeTargetSpot();
	}
	
	public boolean computeTargetSpot() {
		boolean result = true;
		// The brightness baseline is taken from the same frame as the target, so checkThreshold
		// compares later frames with it.
		recomputeThreshold();
		
		if (getSettings().getCurrentProfile().getAlignment() == AutoAlign.Planet)
			result = computeTargetSpotPlanet();
		else if (getSettings().getCurrentProfile().getAlignment() == AutoAlign.Surface)
			result = computeTargetSpotSurface();
			
		Log.logInfo("Autoguide Target-X: " + target.x + "  Target-Y: " + target.y);
		
		return result;
	}
	
	private boolean computeTargetSpotPlanet() {
		Blob b = getCurrentBlob();
		// With no blob the target becomes (0,0) and false is returned.
		target.x = b != null ? b.xOffset : 0;
		target.y = b != null ? b.yOffset : 0;

		if (b != null)
			return true;
		else
			return false;
	}

	private boolean computeTargetSpotSurface() {
		ImageData data = Capture.getInstance().currentData;
		if (data != null) {
			surfaceTarget = new SurfaceTarget();
			// Each call with frame data replaces the SurfaceTarget, which resets errorCount; a
			// null anchor sets the target to (0,0) and returns false.
			surfaceTarget.surfaceAnchor = ImageUtil.guideSurfaceStart(data, getSettings().getProcessor().getSurfaceAnchorBox());
			System.out.println("Computing surface anchor: " + surfaceTarget.surfaceAnchor);
			target.x = surfaceTarget.surfaceAnchor != null ? (int)surfaceTarget.surfaceAnchor.getCenterX() : 0;
			target.y = surfaceTarget.surfaceAnchor != null ? (int)surfaceTarget.surfaceAnchor.getCenterY() : 0;
		}
		
		if (surfaceTarget != null && surfaceTarget.surfaceAnchor != null)
			return true;
		else
			return false;
	}

	
	public void addListener(IAutoguiderListener autoguiderListener) {
		if (!listener.contains(autoguiderListener))
			listener.add(autoguiderListener);
	}
	
	public void removeListener(IAutoguiderListener autoguiderListener) {
		listener.remove(autoguiderListener);
	}
	
	public abstract void connect();
	public abstract void disconnect();
	public abstract boolean initAutoguider();
	public abstract boolean needsCOMPort();
	public abstract void setCOMPort(String com);
	
	
	protected void prepareSlew(Direction direction) {
		// Capture is paused before the pulse when enabled, and the direction is stored per axis
		// for the backlash check in getSlewTime.
		if (getSettings().autoguiderPauseCapture && !captureIsPaused && getCapture().isCaptureStarted())
			getCapture().setPauseCapture(true);
		
		if (!direction.isDEC())
			lastRA = direction;
		else
			lastDEC = direction;
	}
	
	public void pulseGuide(GuideCommand command) {
		slew(command.direction, command.slewTime, false);
	}
	
	public void slew(Direction direction, long slewTime, boolean preferMoveAxis) {
		// moveAxis is used only when asked for and supported; supportsMoveAxis is false here, so
		// this class always pulses unless a subclass overrides it.
		if (preferMoveAxis && supportsMoveAxis())
			moveAxis(direction, getAutoguiderSlewRate(direction));
		else
			pulseGuide(direction, slewTime);
	}
	
	public void moveAxis(Direction direction, double rate) {
		Log.logError("MoveAxis not supported !");
	}
	
	public boolean supportsMoveAxis() {
		return false;
	}
	
	public void park() {
	}
	
	public boolean parkSupported() {
		return false;
	}
	
	public boolean isASCOM() {
		return false;
	}
	
	public boolean isINDI() {
		return false;
	}
	
	
	public GuiderStatus getStatus() {
		return status;
	}
	
	public void setStatus(GuiderStatus status) {
		this.status = status;
		
		for (IAutoguiderListener l : listener)
			l.statusChanged(status);
	}
	
 
	/**
	 * Guiding and axis timers stop before disconnect; the timer is then set to null so a later
	 * startAutoguiding calls initAutoguider again, and all listeners are dropped.
	 */
	public void terminate() {
		stopAutoguiding();
		stopAxisTimers();
		disconnect();
		
		timer = null;
		listener.clear();
	}
	
	protected SystemSettings getSettings() {
		return SystemSettings.getCurrent();
	}

	protected Capture getCapture() {
		return Capture.getInstance();
	}

	
	public Point getTargetSpot() {
		// Surface targets are already absolute; planet targets are offsets from the centre, e.g. a
		// 640x480 frame with target (10,-5) gives (330,235).
		if (getSettings().getCurrentProfile().getAlignment() == AutoAlign.Surface)
			return target;
		else {
			int x = getSettings().getCurrentSize().width / 2 + target.x;
			int y = getSettings().getCurrentSize().height / 2 + target.y;
			return new Point(x, y);
		}
	}
	
	public void setTargetSpot(Point p) {
		// Only surface mode accepts a manual target; in other modes the call does nothing.
		if (p == null)
			return;
			
		if (getSettings().getCurrentProfile().getAlignment() == AutoAlign.Surface) {
			this.target.x = p.x;
			this.target.y = p.y;
		}
	}
	
	public SurfaceTarget getSurfaceTarget() {
		return surfaceTarget;
	}
	
	public Point getError() {
		return error;
	}
	
	public enum GuiderStatus {
		VOID, READY, SLEWING, ERROR;
	}
	
	private int getCurrentThreshold() {
		ImageData data = Capture.getInstance().currentData;
		// Reads the first histogram's maximum value for the given pixel count, and 0 when there is
		// no frame or no histogram.
		return data != null && data.histograms.length > 0 ? data.histograms[0].getMaxValue4Pixels(getThresholdPixelCount()) : 0;
	}
	
	public void recomputeThreshold() {
		thresholdOnStart = getCurrentThreshold();
		
		Log.logInfo("Autoguider: recomputed threshold to: " + thresholdOnStart);
	}
	
	// Guiding is suspended while the brightness drops below half of the level measured at start
	private boolean checkThreshold() {
		int currentThreshold = getCurrentThreshold();
		// Suspension happens only when current/start falls below 0.5, e.g. start 200 and current
		// 90 gives 0.45 and suspends; with the histogram off or a baseline of 0 it never does.
		if (!getSettings().showHistogram || thresholdOnStart <= 0 || (float)currentThreshold / thresholdOnStart >= 0.5f)
			return false;
		
		Log.logInfo("Autoguiding suspended: min brightness not reached ! (" + currentThreshold + " vs. " + thresholdOnStart +")");
		return true;
	}
	
	private int getThresholdPixelCount() {
		// Pluto, Deepsky and Star use 2 pixels, Uranus and Neptune 20, and every other planet
		// value 50.
		switch (getSettings().getCurrentProfile().getPlanet()) {
		case Pluto:
		case Deepsky:
		case Star:
			return 2;
		case Uranus:
		case Neptune:
			return 20;
		}
		
		return 50;
	}

	public void capturePaused(boolean paused) {
		this.captureIsPaused = paused;
	}
	
}
