/*
 * Guides over a serial port by writing single command bytes. initAutoguider opens the port whose
 * system name matches the configured one and sets its line parameters. pulseGuide writes one byte
 * per direction and stopSlewing writes the STOP byte. The connected flag, set only on a successful
 * open, gates pulseGuide; disconnect closes the port and its stream.
 */
package de.lanlenix.firecapture.autoguider;

import com.fazecast.jSerialComm.SerialPort;

import de.lanlenix.firecapture.log.Log;

import java.io.IOException;
import java.io.OutputStream;

public class CookbookAutoguider extends AbstractAutoguider {
	
	/**
	 * Each direction has its own one-byte command; STOP is a one-byte array left at Java's default
	 * element value.
	 */
	private static final byte[] RA_BACKWARD = new byte[]{1};
	private static final byte[] RA_FORWARD = new byte[]{2};
	private static final byte[] DEC_DOWN = new byte[]{4};
	private static final byte[] DEC_UP = new byte[]{8};
	private static final byte[] STOP = new byte[1];

	private String comPort = null;
	private SerialPort serialPort = null;
	private OutputStream outputStream = null;
	private boolean connected = false;
	
	public CookbookAutoguider(String comPort){
		this.comPort = comPort;

	}

	@Override
	public boolean initAutoguider() {
		// A null or empty port name fails without any log message.
		if (comPort != null && !comPort.isEmpty()){
			
			// find com port
	        SerialPort[] portList = SerialPort.getCommPorts();
	        for (SerialPort serialPort : portList) {
	        	if (serialPort.getSystemPortName().equals(comPort)){
					try {
						// The field is set before openPort is tried, so disconnect still sees the
						// port when opening fails.
						this.serialPort = serialPort;
						if (!serialPort.openPort()) {
							Log.logError("Cookbook autoguider init failed: cannot open " + comPort);
							return false;
						}
				        outputStream = serialPort.getOutputStream();			
						// jSerialComm parameters: 300 baud, 8 data bits, one stop bit, parity
						// value 0 (no parity).
						serialPort.setComPortParameters(300, 8, 1, 0);
		                connected = true;
		                return true;
					} catch (Throwable ex) {
						Log.logError(this.getClass().getSimpleName() + " Cookbook autoguider init failed", ex);
						return false;
					}	        		        	
	        	}
	        }				
	        
	        Log.logError("Cookbook autoguider init failed: no COM port available");
			return false;		
		}
		return false;
	}

	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
		try {
			if (serialPort != null){
				serialPort.closePort();
			}

			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			Log.logError("Cookbook autoguider disconnect failed", e);
		}
	}

	@Override
	public boolean needsCOMPort() {
		return true;
	}

	@Override
	public void pulseGuide(Direction d, long slewTime) {
		
		// prepareSlew runs even when not connected; only the byte write is skipped.
		prepareSlew(d);

		if (!connected){
			return;
		}

		try {
			// slewTime only reaches this log line; nothing here waits for it, and the class's only
			// other write is STOP in stopSlewing.
			Log.logInfo("MoveAxis: " + d.toString() + " to port: " + comPort + " with " + slewTime + " ms");
			switch(d){
			case NORTH:
				outputStream.write(DEC_UP);
				break;
			case SOUTH:
				outputStream.write(DEC_DOWN);
				break;
			case EAST:
				outputStream.write(RA_BACKWARD);
				break;
			case WEST:
				outputStream.write(RA_FORWARD);
				break;
			}
		} catch (IOException ex) {
			Log.logError("Cookbook autoguider failed", ex);
			setStatus(GuiderStatus.ERROR);
		}
	}

	@Override
	protected int getRAFactor() {
		return getSettings().autoguiderRAFactor;
	}

	@Override
	public void setCOMPort(String comPort) {
	}

	@Override
	public void stopSlewing(Direction d){
		super.stopSlewing(d);

		try {
			outputStream.write(STOP);
		} catch (IOException ex) {
			Log.logError("Cookbook autoguider failed", ex);
		}
	}	
}
