/*
 * Base for filter wheels driven over a serial port through jSerialComm. initFilterWheel or
 * setConnected opens the named port at the subclass baud rate and keeps its streams, which
 * subclasses write to in privSetPosition. setPosition refuses to move until connected and records
 * the requested position. disconnect closes the port and streams and clears the connected flag.
 */
package de.lanlenix.firecapture.filterwheel;

import com.fazecast.jSerialComm.SerialPort;

import de.lanlenix.firecapture.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractComPortFilterWheel extends AbstractFilterWheel {
	
	protected String comPort = null;
	protected SerialPort serialPort = null;
	protected OutputStream outputStream = null;
	protected InputStream inputStream = null;

	private boolean connected = false;
	/**
	 * Last requested position, -1 until setPosition first passes its connection check; it is never
	 * read back from the hardware.
	 */
	private int currentPosition = -1;
	
	public AbstractComPortFilterWheel(String comPort) {
		this.comPort = comPort;
	}
		
	public boolean isASCOM() {
		return false;
	}

	public boolean initFilterWheel() {
		return connectPort(getBaudrate());
	}
	
	protected int getBaudrate() {
		return 9600;
	}
		
	/**
	 * Matches comPort against each port's system name. On a match it opens the port, takes its
	 * streams and sets 8 data bits, one stop bit and no parity. Returns false for a null or empty
	 * name, a failed open, any thrown error, or no matching port.
	 */
	private boolean connectPort(int baudrate) {
		if(comPort == null || comPort.isEmpty()) {
			return false;
		}
		
		try {
			for(SerialPort port : SerialPort.getCommPorts()) {
				if(port.getSystemPortName().equals(comPort)) {
					serialPort = port;
					if(!port.openPort()) {
						Log.logError(getClass().getSimpleName() + " filterwheel init failed: COM port could not be opened");
						return false;
					}
					outputStream = serialPort.getOutputStream();
					inputStream = serialPort.getInputStream();

					port.setComPortParameters(baudrate, 8, 1, 0);
					connected = true;
					return true;
				}
			}
		} catch(Throwable t) {
			Log.logError(getClass().getSimpleName() + " filterwheel init failed", t);
			return false;
		}
		
		Log.logError(getClass().getSimpleName() + " filterwheel init failed: no matching COM port available");
		return false;
	}
	
	/**
	 * Only connects when currently disconnected and asked to connect. In every other case,
	 * including connect false, it returns true and leaves the port as it is, so switching baud
	 * rate requires disconnect first.
	 */
	protected boolean setConnected(boolean connect, int baudrate) {
		if(!connected && connect) {
			return connectPort(baudrate);
		} else {
			return true;
		}
	}

	@Override
	public boolean setConnected(boolean connect) {
		return setConnected(connect, getBaudrate());
	}
	
	/**
	 * An IOException while closing skips the flag reset below, so connected stays true.
	 */
	public void disconnect() {
		try {
			if(serialPort != null)
				serialPort.closePort();
			if(outputStream != null)
				outputStream.close();
			if(inputStream != null)
				inputStream.close();
			
			connected = false;
			Log.logInfo(getClass().getSimpleName() + " com port disconnected");
		} catch(IOException e) {
			Log.logError(getClass().getSimpleName() + " filterwheel disconnect failed", e);
		}
	}

	@Override
	public boolean connected() {
		return connected;
	}

	@Override
	public void setPosition(int pos) {
		if(!connected) {
			Log.logError(getClass().getSimpleName() + " filterwheel not connected !");
			return;
		}
		
		// Stored before the write, so position() reports the requested slot even when
		// privSetPosition logs a failure.
		currentPosition = pos;
		privSetPosition(pos);
		Log.logInfo(getClass().getSimpleName() + " filterwheel moved to position " + pos);
	}
	
	/**
	 * specific filter wheel implementation
	 * @param pos
	 */
	protected abstract void privSetPosition(int pos);

	@Override
	public int position() {
		return currentPosition;
	}

	@Override
	public void terminate() {
		disconnect();
	}

}
