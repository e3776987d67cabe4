/*
 * Controls a serial filter wheel with short ASCII commands: "g" plus the 1-based position to move,
 * and "i2" to ask for the position. The last requested position is kept in currentPos so that
 * isMoving can compare the wheel's reply against "P" plus that position; any other reply counts as
 * still moving.
 */
package de.lanlenix.firecapture.filterwheel;

import de.lanlenix.firecapture.log.Log;

import java.io.IOException;

public class FilterWheelXagyl extends AbstractComPortFilterWheel {

	private int currentPos;

	public FilterWheelXagyl(String pSerialPort) {
		super(pSerialPort);
	}

	@Override
	protected void privSetPosition(int pos) {
		pos += 1; // 0-based to 1-based pos
		currentPos = pos;
		byte[] buffer = new String("g" + pos).getBytes();
		try {
			// Only the first two bytes are sent, "g" and one digit.
			outputStream.write(buffer, 0, 2);
		} catch (IOException e) {
			Log.logError(getClass().getSimpleName()+" setting wheel to position " + pos + "failed", e);
		}
	}

	@Override
	public boolean isMovingSupported() {
		return true;
	}
	
	@Override
	public boolean isMoving() {
		try {
			final byte[] readbuffer = new byte[200];
			int len = 0;
			final byte[] buffer = new String("i2").getBytes();
			outputStream.write(buffer, 0, 2);
			// Each read refills the buffer from index 0, so len holds only the last read's length;
			// if nothing has arrived, len stays 0 and the empty reply is reported as moving.
			while (inputStream.available() > 0) {
				len = inputStream.read(readbuffer, 0, readbuffer.length);
			}
			String pos = new String(readbuffer, 0, len);
			if (pos.length() > 2) {
				pos = pos.substring(0,2);
			}
			return !pos.equals("P"+currentPos);
		} catch (IOException e) {
			Log.logError(getClass().getSimpleName()+" read position failed", e);
			return false;
		}
	}
	
	@Override
	public FilterWheel getType() {
		return FilterWheel.Xagyl;
	}

	
}
