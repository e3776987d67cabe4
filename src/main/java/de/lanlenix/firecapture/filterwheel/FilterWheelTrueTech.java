/*
 * Drives a filter wheel over a serial port by writing a four-byte command frame for each position
 * change. Positions outside 0..7 are logged and ignored. A closed port is reopened at the stored
 * baud rate before writing, and write failures are logged rather than thrown.
 */
package de.lanlenix.firecapture.filterwheel;

import de.lanlenix.firecapture.log.Log;

import java.io.IOException;

public class FilterWheelTrueTech extends AbstractComPortFilterWheel {

	
	private static final int MAX_FILTERS = 8;

	public FilterWheelTrueTech(String pSerialPort) {
		super(pSerialPort);
	}

	@Override
	protected void privSetPosition(int pos) {
		if (pos<0 || pos >= MAX_FILTERS) {
			Log.logInfo(getClass().getSimpleName()+" ignoring pos "+pos+" (> max filter count)");
			return;
		}
		
		try {
			if (!connected()) {
				boolean ok = setConnected(true, getBaudrate());
				if (!ok) {
					Log.logError(getClass().getSimpleName() + " re-connecting com port failed");
					return;
				}
			}
			int correctedPos = pos + 1; // 0-based to 1-based pos
			// The checksum is the byte sum of the header 165, the command 0x01 and the position,
			// e.g. pos 2 gives correctedPos 3 and checksum 165+1+3 = 169.
			byte checksum = (byte) ((correctedPos + 165 + 1) & 0xFF);
			byte[] buffer = new byte[] { (byte) 165, 0x01, (byte) correctedPos, checksum };
			
			Log.logInfo(String.format(getClass().getSimpleName()+" setting wheel to pos: %s using buffer: %s baudrate: %d checksum: %d comPort: %s", pos, java.util.Arrays.toString(buffer), getBaudrate(), checksum, comPort));
			
			outputStream.write(buffer);
		} catch (IOException e) {
			Log.logError(getClass().getSimpleName()+" setting wheel to position " + pos + " failed", e);
		}
	}

	@Override
	public FilterWheel getType() {
		return FilterWheel.TrueTech;
	}

	
}
