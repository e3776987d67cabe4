/*
 * Exposes an INDI device as a filter wheel through the FILTER_SLOT property and converts between
 * INDI's 1-based slots and the 0-based positions used here. Connecting and disconnecting go
 * through the base class.
 */
package de.lanlenix.firecapture.indi;

import de.lanlenix.firecapture.filterwheel.FilterWheel;
import de.lanlenix.firecapture.filterwheel.IFilterWheel;

import org.indilib.i4j.INDIException;

public class INDIFilterWheel extends AbstractINDIDevice implements IFilterWheel{

	public static final PropertyName FILTER_SLOT = new PropertyName("FILTER_SLOT", "FILTER_SLOT_VALUE");
	public static final PropertyName FILTER_NAME = new PropertyName("FILTER_NAME","FILTER_NAME_VALUE");

	public INDIFilterWheel(String name) throws INDIException {
		super(name);
	}

	@Override
	public void terminate() {
		setConnected(false);
	}

	@Override
	public boolean setConnected(boolean connect) {
		return connect(connect);
	}

	@Override
	public boolean connected() {
		// Set by Device.connect and cleared by a successful disconnect.
		return device.connected;
	}

	@Override
	public int position() {
		// INDI is 1 based, we use 0 based indexing
		return device.getIntValue(FILTER_SLOT) - 1;	
	}

	@Override
	public void setPosition(int pos) {
		// Position 0 is sent as slot 1; the Integer travels as text through setValue.
		device.setValue(FILTER_SLOT, pos + 1);
	}

	@Override
	public FilterWheel getType() {
		return FilterWheel.INDI;
	}

	@Override
	public boolean isMovingSupported() {
		return true;
	}

	@Override
	public boolean isMoving() {
		// A failed or missing slot read gives 0, which becomes -1 and so counts as moving.
		return position() == -1 ? true : false;
	}
}
