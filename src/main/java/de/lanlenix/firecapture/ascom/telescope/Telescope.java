/*
 * Wraps a telescope driver reached over COM: each method forwards one named driver call through
 * the dispatcher inherited from TelescopeProperties, packing its Java arguments into Variants and
 * reading any reply. The constructors pick the driver ID the parent connects to, and close hands
 * teardown back to the parent. The motion calls log their direction, axis or rate before
 * dispatching, so the log records the request even when the driver call then fails.
 */
package de.lanlenix.firecapture.ascom.telescope;

import com.jacob.com.ComFailException;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.log.Log;

import java.util.List;

public class Telescope extends TelescopeProperties {
	
	/**
	 * With no argument, the default simulator driver ID is used, so the class can run without real
	 * hardware.
	 */
	public Telescope() {
		super("ScopeSim.Telescope");
	}
	
	public Telescope(String driverID) {
		super(driverID);
	}
	
	public void abortSlew() {
		dispatcher.process("AbortSlew")
			.putNoParam();
	}
	
	public void dispose() {
		dispatcher.process("Dispose")
			.putNoParam();
	}
	
	public List axisRates(final TelescopeAxes axis) {
		Variant v =  dispatcher.processSafe("AxisRates", new Variant(axis.ascomValue));		
		SafeArray sa = v.toSafeArray();
	
		sa.getVariant(0);
		
		return null;
	}
	
	public boolean canMoveAxis(TelescopeAxes axis) {
		return dispatcher.processSafe("CanMoveAxis", new Variant(axis.ascomValue))
			.toBoolean();
	}
	
	public void commandBlind(String command) {
		commandBlind(command, false);
	}
	
	/**
	 * raw is passed to the driver alongside the command text; the one-argument overloads of
	 * commandBlind and commandBool pass false.
	 */
	public void commandBlind(String command, boolean raw) {
		dispatcher.processSafe("CommandBlind", new Variant(command), new Variant(raw))
			.putNoParam();
	}
	
	public boolean commandBool(String command) {
		return commandBool(command, false);
	}
	
	public boolean commandBool(String command, boolean raw) {
		return dispatcher.processSafe("CommandBool", new Variant(command), new Variant(raw))
			.toBoolean();
	}
	
	public void pulseGuide(IAutoguider.Direction direction, long duration) {
		Log.logInfo("PulseGuiding: " + direction.toString() + " with " + duration + " ms");
		
		// The direction is sent as its enum ordinal, so the order of the IAutoguider.Direction
		// constants must match the driver's guide-direction numbering; for example, the first
		// constant is sent as 0. duration is sent unchanged, as the millisecond count shown in the
		// log line.
		dispatcher.processSafe("PulseGuide", new Variant(direction.ordinal()), new Variant(duration))
			.putNoParam();
	}
	
	public void findHome() {
		dispatcher.process("FindHome")
			.putNoParam();
	}
	
	public void setPark() {
		dispatcher.process("SetPark")
			.putNoParam();
	}
	
	public void slewToCoordinates(double rightAscension, double declination) {
		dispatcher.processSafe("SlewToCoordinates", new Variant(rightAscension), new Variant(declination))
			.putNoParam();
	}
	
	public void slewToCoordinatesAsync(double rightAscension, double declination) {
		dispatcher.processSafe("SlewToCoordinatesAsync", new Variant(rightAscension), new Variant(declination))
			.putNoParam();
	}
	
	public void slewToTarget() {
		dispatcher.process("SlewToTarget")
			.putNoParam();
	}
	
	public void slewToTargetAsync() {
		dispatcher.process("SlewToTargetAsync")
			.putNoParam();
	}
	
	public void syncToAltAz(double azimuth, double altitude) {
		dispatcher.processSafe("SyncToAltAz", new Variant(azimuth), new Variant(altitude))
			.putNoParam();
	}
	
	public void syncToCoordinates(double rightAscension, double declination) {
		dispatcher.processSafe("SyncToCoordinates", new Variant(rightAscension), new Variant(declination))
			.putNoParam();
	}
	
	public void unpark() {
		dispatcher.process("Unpark")
			.putNoParam();
	}
	
	public void syncToTarget() {
		dispatcher.process("SyncToTarget")
			.putNoParam();
	}
	
	public void setupDialog() {
		dispatcher.process("SetupDialog")
			.putNoParam();
	}
	
	public void park() {
		dispatcher.process("Park")
			.putNoParam();
	}
		
	public void moveAxis(TelescopeAxes axis, double rate) {
		Log.logInfo("MoveAxis: " + axis.toString() + " with " + rate + " degrees");
		
		dispatcher.processSafe("MoveAxis", new Variant(axis.ascomValue), new Variant(rate))
			.putNoParam();
	}
	
	/**
	 * Tests support by actually commanding the secondary axis at rate 0 rather than asking the
	 * driver. A ComFailException counts as no support, while any other exception propagates to the
	 * caller. Because the test is a real call, a success also halts any motion on that axis.
	 */
	public boolean supportsMoveAxis() {
        try {		
        	dispatcher.process("MoveAxis", new Variant(TelescopeAxes.axisSecondary.ascomValue), new Variant(0))
        		.putNoParam();
        	return true;
        } catch (ComFailException e) {
        	return false;
        }
	}
	
	public void slewToAltAz(double azimuth, double altitude) {
		dispatcher.processSafe("SlewToAltAz", new Variant(azimuth), new Variant(altitude))
			.putNoParam();
	}
	
	public void slewToAltAzAsync(double azimuth, double altitude) {
		dispatcher.processSafe("SlewToAltAzAsync", new Variant(azimuth), new Variant(altitude))
			.putNoParam();
	}
	
	public void close() {
		super.close();
	}
	
	public void stopMoveAxis(TelescopeAxes axis) {
		Log.logInfo("Stop MoveAxis: " + axis.toString());
		
		// A MoveAxis rate of 0.0 is the ASCOM way to stop an axis, so stopping reuses the same
		// driver call that moveAxis makes.
		dispatcher.processSafe("MoveAxis", new Variant(axis.ascomValue), new Variant(0.0))
			.putNoParam();
	}
}
