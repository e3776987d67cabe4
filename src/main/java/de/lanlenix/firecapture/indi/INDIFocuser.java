/*
 * Drives an INDI focuser only through relative moves; an absolute target is first turned into the
 * difference from the current position. Each move sets a direction switch and then an unsigned
 * step count. The position comes from ABS_FOCUS_POSITION when the device has it; otherwise it is a
 * local running sum of the requested moves. When the absolute position is available, a Swing timer
 * polls it at the focuserSyncTime interval and passes each reading to the listener. Temperature
 * and temperature compensation are reported as unsupported.
 */
package de.lanlenix.firecapture.indi;

import de.lanlenix.firecapture.focuser.IFocusListener;
import de.lanlenix.firecapture.focuser.IFocuser;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.Timer;

import org.indilib.i4j.INDIException;
import org.indilib.i4j.client.INDINumberElement;

public class INDIFocuser extends AbstractINDIDevice implements IFocuser {

	public static final PropertyName MOTION_IN = new PropertyName("FOCUS_MOTION", "FOCUS_INWARD");
	public static final PropertyName MOTION_OUT = new PropertyName("FOCUS_MOTION", "FOCUS_OUTWARD");

	public static final PropertyName REL_POSITION = new PropertyName("REL_FOCUS_POSITION", "FOCUS_RELATIVE_POSITION");
	public static final PropertyName ABS_POSITION = new PropertyName("ABS_FOCUS_POSITION", "FOCUS_ABSOLUTE_POSITION");
	public static final PropertyName ABORT_MOTION = new PropertyName("FOCUS_ABORT_MOTION", "ABORT");
	public static final PropertyName MAX_STEPS =    new PropertyName("FOCUS_MAX", "FOCUS_MAX_VALUE");

	private IFocusListener listener;
	private Timer timer;
	long startPos = 0;
	/**
	 * Signed sum of requested moves, used only when the device has no absolute position; it starts
	 * at 0 for each instance.
	 */
	long relativePos = 0;
	
	public INDIFocuser(String name) throws INDIException {	
		super(name);
	}

	@Override
	public void moveAbsolute(long move) {
		// Absolute targets take the same path as move, so they are also driven by relative steps.
		move(move);		
	}

	@Override
	public void move(long move) {
		Log.logInfo("Move: " + move);
		// From 1000 to a target of 1200 this calls moveBy(200), which moves outward; without an
		// absolute position the difference is taken from relativePos.
		moveBy(move - getPos());
	}

	@Override
	public void moveBy(long move) {
		Log.logInfo("MoveBy: " + move);
		INDINumberElement e =  device.getNumberElement(REL_POSITION);
		// Without a relative position element nothing is sent, and the local counter does not
		// change.
		if(e == null) return;
				
		// The direction is sent before the step count; -50 sends FOCUS_INWARD and then 50.
		device.setValue(move < 0 ? MOTION_IN : MOTION_OUT, true);
		device.setValue(REL_POSITION, Math.abs(move));		
		if(!supportsPosition()) relativePos += move;
	}

	@Override
	public boolean isTempCompAvailable() {
		return false;
	}

	@Override
	public void setTempComp(boolean tempComp) {
		// NOOP
	}

	@Override
	public boolean tempComp() {
		return false;
	}

	@Override
	public double temperature() {
		return 0;
	}

	
	@Override
	public double stepSize() {
		INDINumberElement e = device.getNumberElement(ABS_POSITION);
		return e != null ? e.getStep() : 0;
	}

	@Override
	public long position() {
		// The device value is truncated to an integer; a failed read gives 0.
		return device.getIntValue(ABS_POSITION);
	}

	@Override
	public long maxStep() {
		return device.getIntValue(MAX_STEPS);
	}

	@Override
	public long maxIncrement() {
		return 0;
	}

	@Override
	public boolean absolute() {
		return device.isAvailable(ABS_POSITION);
	}

	@Override
	public boolean setConnected(boolean connected) {
		return connect(connected);
	}

	@Override
	public boolean connected() {
		return device.connected;
	}

	@Override
	public void close() {
		// The timer is stopped first, so it no longer polls a device that is being disconnected.
		if(timer != null) timer.stop();
		setConnected(false);
	}

	@Override
	public boolean supportsStepSize() {
		INDINumberElement e = device.getNumberElement(ABS_POSITION);
		return e != null && e.getStep() > 0 ? true : false;
	}

	@Override
	public boolean supportsMaxIncrement() {
		return false;
	}

	@Override
	public boolean supportsMaxStep() {
		return false;
	}

	@Override
	public boolean supportsPosition() {
		return device.isAvailable(ABS_POSITION);
	}

	@Override
	public boolean supportsAbsolute() {
		return device.isAvailable(ABS_POSITION);
	}

	@Override
	public long getPos() {
		return supportsPosition() ? position() : relativePos;
	}

	@Override
	public long getPosToSave() {
		return getPos();
	}

	@Override
	public void setupDialog() {
		// no settings dialog available
	}

	@Override
	public boolean supportsRelative() {
		return device.isAvailable(REL_POSITION);
	}
	
	@Override
	public void initTimer() {
		// Stopping any earlier timer keeps repeated calls from leaving several pollers running.
		if(timer != null) timer.stop();
		if(supportsPosition()) {
			// The Swing Timer delay is in milliseconds, taken from focuserSyncTime.
			timer = new Timer(SystemSettings.getCurrent().focuserSyncTime, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Runs on the Swing event thread; each tick reads the device position and
					// passes it on.
					updatePos(position());
				}
			});

			startPos = position();
			timer.start();
			Log.logInfo("Focuser sync timer initialized");
		}
	}

	@Override
	public void updateTimer() {
		if(timer != null) {
			// Picks up a changed focuserSyncTime for the timer that is already running.
			timer.setDelay(SystemSettings.getCurrent().focuserSyncTime);
		}
	}
	
	private void updatePos(long pos) {
		// Without a listener, position updates are dropped.
		if(listener != null) {
			listener.updatePosition(pos);
		}
	}

	@Override
	public void setListener(IFocusListener listener) {
		this.listener = listener;	
	}

	@Override
	public List<Float> getTemperatueValues() {
		return Collections.emptyList();
	}

	@Override
	public boolean temperatureSupported() {
		return false;
	}
}
