/*
 * Drives the SBIG CFW10 by writing one six-byte frame per move. The fourth byte is the one-based
 * slot and the last byte is the low byte of the sum of the others.
 */
package de.lanlenix.firecapture.filterwheel;

import de.lanlenix.firecapture.log.Log;

import java.io.IOException;

public class FilterWheelCFW10 extends AbstractComPortFilterWheel {
		
	public FilterWheelCFW10(String comPort) {
		super(comPort);
	}
	
	@Override
	protected void privSetPosition(int filterPos) {
		// Example: pos 0 becomes slot 1, giving a checksum of (1 + 165 + 3 + 17) & 0xFF = 186.
		filterPos++;
		byte[] buffer = new byte[] {
				(byte)0xA5,
				(byte)0x03,
				(byte)0x11,
				(byte)filterPos,
				(byte)0x00,
				(byte)((filterPos + 165 + 3 + 17) & 0x000000FF)
		};	
				
		try {
			outputStream.write(buffer, 0, 6);
		} catch (IOException e) {
			Log.logError(getClass().getSimpleName() + " setting wheel to position " + filterPos + "failed", e);
		}
	}

	@Override
	public FilterWheel getType() {
		return FilterWheel.SBIGCFW10;
	}
}
