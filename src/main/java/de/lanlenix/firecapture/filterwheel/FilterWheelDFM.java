/*
 * Drives the DFM wheel at 1200 baud, sending one byte per move taken from FILTER_POS by slot
 * index.
 */
package de.lanlenix.firecapture.filterwheel;

import de.lanlenix.firecapture.log.Log;

import java.io.IOException;

public class FilterWheelDFM extends AbstractComPortFilterWheel {
	private static final int MAX_FILTERS = 8;
	private static final int[] FILTER_POS = { 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38 };
	
	public FilterWheelDFM(String comPort) {
		super(comPort);
	}
	
	@Override
	protected int getBaudrate() {
		return 1200;
	}
	
	@Override
	protected void privSetPosition(int pos) {
		
		// Slots outside 0..7 are logged and ignored, which keeps the FILTER_POS lookup in range.
		if(pos < 0 || pos >= MAX_FILTERS) {
			Log.logInfo(getClass().getSimpleName() + " ignoring pos " + pos + " (> max filter count)");
			return;
		}
		
		try {
			// Reopens the port at the same baud rate when it is closed; if reconnecting fails, it
			// logs and sends nothing.
			if(!connected()) {
				if(!setConnected(true, getBaudrate())) {
					 Log.logError(getClass().getSimpleName() + " re-connecting com port failed");
					 return;
				}
			}
			
			Log.logInfo(String.format(getClass().getSimpleName() + " setting wheel to pos: %s using buffer: %s baudrate: %d comPort: %s",
					pos, FILTER_POS[pos], getBaudrate(), comPort));
			
			outputStream.write((byte)FILTER_POS[pos]);
		} catch (IOException e) {
			Log.logError(getClass().getSimpleName() + " setting wheel to position " + pos + " failed", e);
		}		
	}

	@Override
	public FilterWheel getType() {
		return FilterWheel.DFM;
	}
}
