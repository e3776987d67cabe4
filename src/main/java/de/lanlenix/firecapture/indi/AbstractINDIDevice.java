/*
 * Base for INDI devices: construction fails unless the INDI server is connected. connect(true)
 * runs the full device connect, and connect(false) only sends a disconnect.
 */
package de.lanlenix.firecapture.indi;

import org.indilib.i4j.INDIException;

public class AbstractINDIDevice {

	protected Device device;
	
	public AbstractINDIDevice(String name) throws INDIException {
		if(! INDIServer.isConnected()) {
			throw new INDIException("INDI Server not available or disconnected");
		}
		device = new Device(name);
	}
	
	protected boolean connect(boolean connect) {
		return connect ? device.connect() : device.setConnected(false);
	}
}
