/*
 * Drives the Homeyer wheel, which encodes each of six slots as one byte sent at a slot-specific
 * baud rate, repeated in bursts.
 */
package de.lanlenix.firecapture.filterwheel;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.io.IOException;

public class FilterWheelHomeyer extends AbstractComPortFilterWheel {
	private static final int MAX_FILTERS = 6;
	
	public FilterWheelHomeyer(String comPort) {
		super(comPort);
	}
	
	@Override
	protected void privSetPosition(int pos) {
		
		if(pos < 0 || pos >= MAX_FILTERS) {
			Log.logInfo(getClass().getSimpleName() + " ignoring pos " + pos + " (> max filter count)");
			return;
		}
		
		int[] FILTER_POS = new int[] {0xF0, 0xF8, 0x80, 0xF0, 0xF8, 0xC0};
		int[] BAUDRATES = new int[] {9600, 4800, 7200, 3600, 2400, 3600};
		try {
			// Closing first is required because setConnected(true, rate) leaves an open port
			// unchanged, so this slot's baud rate would not take effect.
			if(connected()) {
				disconnect();
			}
			if(!setConnected(true, BAUDRATES[pos])) {
				 Log.logError(getClass().getSimpleName() + " re-connecting com port failed");
			}
			
			Log.logInfo(String.format(getClass().getSimpleName() + " setting wheel to pos: %s using buffer: %s baudrate: %d bursts: %d comPort: %s",
					pos, FILTER_POS[pos], BAUDRATES[pos], SystemSettings.getCurrent().filterWheelBursts, comPort));
			
			// One write plus filterWheelBursts repeats 17 ms apart; with 3 bursts that is 4 writes
			// and at least 51 ms of sleeping.
			outputStream.write((byte)FILTER_POS[pos]);
			
			for(int i = 0; i < SystemSettings.getCurrent().filterWheelBursts; i++) {
				try {
					// An interrupt skips only this repeat's write; the loop carries on with the
					// rest.
					Thread.sleep(17);
					outputStream.write((byte)FILTER_POS[pos]);
				} catch (InterruptedException e) {
					Log.logError(getClass().getSimpleName() + " setting wheel to position " + pos + "failed", e);
				}
			}
			
		} catch (IOException e) {
			Log.logError(getClass().getSimpleName() + " setting wheel to position " + pos + " failed", e);
		}
	}

	@Override
	public FilterWheel getType() {
		return FilterWheel.Homeyer;
	}
}
