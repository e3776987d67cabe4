/*
 * Drives a mount through an ASCOM Telescope driver picked by device id. initAutoguider must run
 * first: it builds the Telescope, connects and unparks it, and requires either PulseGuide or
 * MoveAxis. It then marks the guider READY and starts the base-class timer. Guide requests become
 * timed PulseGuide calls or MoveAxis motions at a rate, which stopSlewing ends. terminate closes
 * the driver and clears the reference, after which park does nothing and parkSupported returns
 * false.
 */
package de.lanlenix.firecapture.autoguider;

import de.lanlenix.firecapture.ascom.telescope.Telescope;
import de.lanlenix.firecapture.ascom.telescope.TelescopeAxes;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.GuiUtil;

public class ASCOMAutoguider extends AbstractAutoguider {

	private String driver = null;
	private Telescope scope = null;

	public ASCOMAutoguider(String driverID) {
		this.driver = driverID;
	}

	@Override
	public boolean initAutoguider() {
		try {
			// Any exception from here on reaches the catch, which sets status VOID; the early
			// false returns leave the status unchanged.
			scope = new Telescope(driver);

			if (!scope.connected()) {
				if (!scope.setConnected(true)){
					Log.logError("Could not connect scope");
					return false;
				}
			}

			if (scope.canPark() && scope.atPark()) {
				scope.unpark();
			}

			// Either mode is enough. MoveAxis is only checked on the primary axis, the one getAxis
			// uses for EAST and WEST, and PulseGuide wins when both exist, as the log line and
			// pulseGuide show.
			if (!scope.canPulseGuide() && !scope.canMoveAxis(TelescopeAxes.axisPrimary)){
				Log.logError("Could not init autoguider: neither PulseGuide nor MoveAxis is supported !");
				return false;
			}

			setStatus(GuiderStatus.READY);
			initTimer();

			Log.logInfo("ASCOM-Autoguider initialized: running " + (scope.canPulseGuide() ? "PulseGuide" : "MoveAxis") + " mode");
			return true;
		} catch (Throwable e) {
			Log.logError("Could not init ASCOM autoguider '" + driver + "'", e);
			setStatus(GuiderStatus.VOID);
			return false;
		}
	}

	@Override
	public void connect() {
		if (!scope.connected()){
			scope.setConnected(true);
		}
	}

	@Override
	public void disconnect() {
		if (scope != null && scope.connected()){
			scope.setConnected(false);
		}
	}

	public void dispose() {
		if (scope != null){
			scope.dispose();
		}
	}

	@Override
	public void terminate() {
		super.terminate();

		if (scope != null){
			scope.close();
			scope = null;
		}
	}

	@Override
	public boolean needsCOMPort() {
		return false;
	}

	@Override
	public void pulseGuide(Direction d, long slewTime) {
		prepareSlew(d);

		// With autoguiderSkipIfSlewing set, a correction is dropped while the mount reports
		// slewing; prepareSlew has already run by then.
		if (getSettings().autoguiderSkipIfSlewing){
			if (scope.slewing()){
				Log.logInfo("Scope is currently slewing: autoguiding skipped");
				return;
			}
		}

		if (scope.canPulseGuide()){
			slewPulseGuide(d, slewTime);
		}		
	}

	@Override
	public void moveAxis(Direction d, double rate) {
		prepareSlew(d);

		if (getSettings().autoguiderSkipIfSlewing){
			if (scope.slewing()){
				Log.logInfo("Scope is currently slewing: autoguiding skipped");
				return;
			}
		}

		slewMoveAxis(d, rate);
	}

	private boolean canMoveAxis(Direction d){
		return scope.canMoveAxis(d.getAxis());		
	}

	private void slewPulseGuide(Direction d, long slewTime){
		scope.pulseGuide(d, slewTime);
	}

	private void slewMoveAxis(Direction d, double rate){
		// Tracking is switched off only for EAST/WEST moves, but stopSlewing switches it back on
		// for whichever axis it stops.
		if (!d.isDEC() && scope.canSetTracking()){
			Log.logInfo("Disable tracking");
			scope.setTracking(false);
		}		
		scope.moveAxis(d.getAxis(), rate);
	}

	@Override
	public boolean supportsMoveAxis() {
		// WEST maps to the primary axis and NORTH to the secondary, so both axes must support
		// MoveAxis.
		if (canMoveAxis(Direction.WEST) && canMoveAxis(Direction.NORTH)){
			return true;
		}
		return false;
	}

	public double getGuideRateDEC(){
		return scope.guideRateDeclination();		
	}

	public double getGuideRateRA(){
		return scope.guideRateRightAscension();		
	}

	@Override
	public void setCOMPort(String comPort) {

	}

	@Override
	public void stopSlewing(Direction d){
		super.stopSlewing(d);

		if (scope.canMoveAxis(d.getAxis())){
			scope.stopMoveAxis(d.getAxis());

			if (scope.canSetTracking()){
				// reenable tracking
				Log.logInfo("Enable tracking");
				scope.setTracking(true);
			}
		}
	}		

	@Override
	public boolean isASCOM() {
		return true;
	}

	public boolean needsGuideRate(){
		return !scope.canPulseGuide();
	}

	@Override
	public void park() {
		if (scope == null) return;
		
		try {
			// The park call is queued on the Swing event thread through GuiUtil; an exception from
			// that hand-off is printed, not rethrown.
			GuiUtil.runOnEDT(new Runnable() {
				
				@Override
				public void run() {
					Log.logInfo("Trying to park scope");		
					scope.park();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean parkSupported() {
		return scope != null && scope.canPark();
	}
}
