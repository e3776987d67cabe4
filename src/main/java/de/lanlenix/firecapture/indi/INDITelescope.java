/*
 * Drives an INDI telescope mount as an autoguider. initAutoguider checks the shared INDI server
 * connection and connects a Device for the driver name. After that, guide pulses, axis moves,
 * stopping and parking all write elements on that one device. getGuideOrMoveProperty resolves each
 * direction to a property/element pair: timed guide elements for pulses, motion elements for
 * manual moves. Because device is assigned only in initAutoguider, the other device calls here
 * depend on it having run first.
 */
package de.lanlenix.firecapture.indi;

import de.lanlenix.firecapture.autoguider.AbstractAutoguider;
import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.log.Log;

import org.indilib.i4j.INDIException;

public class INDITelescope extends AbstractAutoguider {

	private static final PropertyName PARK = new PropertyName("TELESCOPE_PARK", "PARK");
	private static final PropertyName UNPARK = new PropertyName("TELESCOPE_PARK", "UNPARK");
	
	public static final PropertyName MOTION_N = new PropertyName("TELESCOPE_MOTION_NS", "MOTION_NORTH");
	private static final PropertyName MOTION_S = new PropertyName("TELESCOPE_MOTION_NS", "MOTION_SOUTH");
	private static final PropertyName MOTION_W = new PropertyName("TELESCOPE_MOTION_WE", "MOTION_WEST");
	private static final PropertyName MOTION_E = new PropertyName("TELESCOPE_MOTION_WE", "MOTION_EAST");

	private static final PropertyName ABORT_MOTION = new PropertyName("TELESCOPE_ABORT_MOTION", "ABORT_MOTION");
	/**
	 * Second name for the abort element; stopSlewing writes this one first and falls back to
	 * ABORT_MOTION when the write reports failure.
	 */
	private static final PropertyName ABORT_MOTION2 = new PropertyName("TELESCOPE_ABORT_MOTION", "ABORT");
	
	private static final PropertyName MOTION_RATE = new PropertyName("TELESCOPE_MOTION_RATE", "MOTION_RATE");
	
	private static final PropertyName GUIDE_N = new PropertyName("TELESCOPE_TIMED_GUIDE_NS", "TIMED_GUIDE_N");
	private static final PropertyName GUIDE_S = new PropertyName("TELESCOPE_TIMED_GUIDE_NS", "TIMED_GUIDE_S");
	private static final PropertyName GUIDE_W = new PropertyName("TELESCOPE_TIMED_GUIDE_WE", "TIMED_GUIDE_W");
	private static final PropertyName GUIDE_E = new PropertyName("TELESCOPE_TIMED_GUIDE_WE", "TIMED_GUIDE_E");
	
	private static final PropertyName SLEW_RATE_GUIDE = new PropertyName("TELESCOPE_SLEW_RATE", "SLEW_GUIDE");
	private static final PropertyName SLEW_RATE_SLOW = new PropertyName("TELESCOPE_SLEW_RATE", "SLEW_CENTERING");
	private static final PropertyName SLEW_RATE_MEDIUM = new PropertyName("TELESCOPE_SLEW_RATE", "SLEW_FIND");
	private static final PropertyName SLEW_RATE_MAX = new PropertyName("TELESCOPE_SLEW_RATE", "SLEW_MAX");
	
	/**
	 * Assigned only in initAutoguider, and it stays assigned even when connect returns false
	 * there.
	 */
	protected Device device;
	
	public String driver;
	
	public INDITelescope(String driver) {
		this.driver = driver;
	}

	@Override
	public boolean initAutoguider() {
		
		// Returns before any Device is created when the shared server connection is down, logging
		// why.
		if(!INDIServer.isConnected()) {
			Log.logError("INDI Server not available or disconnected !");
			
			return false;
		}
		
		try {
			device = new Device(driver);
			
			if(!device.connect()) {
				return false;
			}
			
			// Status becomes READY and the timer starts only after a successful connect; both a
			// false connect and an INDIException return false with neither step done.
			setStatus(GuiderStatus.READY);		
			initTimer();
			
			return true;
		} catch (INDIException e) {
			Log.logError("INDI autoguider failed !", e);
		}
		
		return false;
	}
	
	/**
	 * Chooses the pair by the flag: true gives the timed guide element, false the motion element.
	 * For example, EAST with true gives TIMED_GUIDE_E in TELESCOPE_TIMED_GUIDE_WE. Any other
	 * Direction constant throws IllegalArgumentException.
	 */
	private PropertyName getGuideOrMoveProperty(Direction d, boolean guideProperty) {
		
		switch(d) {
			case NORTH : return guideProperty ? GUIDE_N : MOTION_N;
			case SOUTH : return guideProperty ? GUIDE_S : MOTION_S;
			case EAST : return guideProperty ? GUIDE_E : MOTION_E;
			case WEST :	return	guideProperty ? GUIDE_W : MOTION_W;
		
			default: throw new IllegalArgumentException("Unexpected value: " + d);
		}
	}
	
	@Override
	public boolean supportsMoveAxis() {
		// Answers for the whole mount by probing only the SOUTH motion element, and logs an error
		// when it is missing.
		boolean supported = supportsMoveAxis(Direction.SOUTH);
		
		if(!supported) {
			Log.logError(driver + ": moveAxis not supported !");
		}
		
		return supported;
	}
	
	private boolean supportsMoveAxis(Direction d) {
		return device.isAvailable(getGuideOrMoveProperty(d, false));
	}
	
	private boolean supportsPulseGuide(Direction d) {
		return device.isAvailable(getGuideOrMoveProperty(d, true));
	}
	
	@Override
	public void pulseGuide(Direction d, long slewTime) {

		// prepareSlew runs before the support check, so it still happens when the pulse is then
		// skipped.
		prepareSlew(d);
		
			if(supportsPulseGuide(d)) {
				
				// clear a pending pulse on the opposite axis direction first
				device.setValue(getGuideOrMoveProperty(d.swap(), true), 0);
				// The pulse length goes straight into the guide element. For example,
				// pulseGuide(NORTH, 500) writes 0 to the d.swap() guide element and then 500 to
				// TIMED_GUIDE_N.
				device.setValue(getGuideOrMoveProperty(d, true), slewTime);
			} else {
				Log.logError(driver + ": autoguiding skipped -> guide pulseGuide not supported !");
			}
	}
	
	@Override
	public void moveAxis(Direction d, double rate) {
		if(supportsMoveAxis(d)) {
			Log.logInfo("MoveAxis " + d + " started");
			
			prepareSlew(d);
			
			// The d.swap() switch is turned off before d is turned on, so the two motion switches
			// are not on together.
			device.setValue(getGuideOrMoveProperty(d.swap(), false), false);
			device.setValue(getGuideOrMoveProperty(d, false), true);
		} else {
			Log.logError("MoveAxis not supported !");
		}
	}
	
	@Override
	public void stopSlewing(Direction d) {
		// The superclass stop always runs first; the device is touched only when this direction's
		// motion element exists.
		super.stopSlewing(d);
		
		if(supportsMoveAxis(d)) {
			device.setValue(getGuideOrMoveProperty(d.swap(), false), false);	
			device.setValue(getGuideOrMoveProperty(d, false), false);
			
			// drivers name the abort element differently, try both
			if(!device.setValue(ABORT_MOTION2, true)) {
				device.setValue(ABORT_MOTION, true);
			}
			
			Log.logInfo("MoveAxis " + d + " finished");
		}
	}

	@Override
	public void park() {
		device.setValue(PARK, true);
	}

	@Override
	public void connect() {
		device.connect();
	}

	@Override
	public void disconnect() {
		device.setConnected(false);
	}

	@Override
	public boolean needsCOMPort() {
		// The mount is reached through the INDI server rather than a serial port, so setCOMPort
		// ignores its argument.
		return false;
	}

	@Override
	public void setCOMPort(String comPort) {
	}

	@Override
	public boolean parkSupported() {
		return device.isAvailable(PARK);
	}

	@Override
	public boolean isINDI() {
		return true;
	}

}
