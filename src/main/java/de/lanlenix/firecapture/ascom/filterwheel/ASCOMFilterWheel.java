/*
 * Exposes an ASCOM filter wheel driver through IFilterWheel by forwarding setup and shutdown to
 * the driver through the inherited dispatcher, and treats a reported position of -1 as a wheel
 * still in motion.
 */
package de.lanlenix.firecapture.ascom.filterwheel;

import de.lanlenix.firecapture.filterwheel.FilterWheel;
import de.lanlenix.firecapture.filterwheel.IFilterWheel;

public class ASCOMFilterWheel extends ASCOMFilterWheelProperties implements IFilterWheel{

	protected ASCOMFilterWheel(){
		super("FilterWheelSim.FilterWheel");
	}
	
	public ASCOMFilterWheel(String driverID){
		super(driverID);
	}
	
	public void setupDialog(){
		dispatcher.process("SetupDialog").putNoParam();
	}
	
	@Override
	public void terminate() {
		// Drops the driver connection first, then lets the inherited close release the rest.
		setConnected(false);
		close();
	}

	@Override
	public FilterWheel getType() {
		return FilterWheel.ASCOM;
	}

	@Override
	public boolean isMovingSupported() {
		return true;
	}

	@Override
	public boolean isMoving() {
		if(position() == -1) return true;
		return false;
	}
}
