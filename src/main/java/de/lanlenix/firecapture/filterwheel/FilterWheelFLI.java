/*
 * Controls an FLI wheel through an external wheelFLI.exe, started once per query or move, whose
 * exit code carries either the result (a count or a position) or a negative failure code.
 * setConnected counts the wheels once and marks the wheel connected when at least one exists.
 * position and setPosition address wheel 1 when several are present, else wheel 0.
 */
package de.lanlenix.firecapture.filterwheel;

import de.lanlenix.firecapture.log.Log;

public class FilterWheelFLI extends AbstractFilterWheel {
	private static final String WHEEL_EXE = "wheelFLI.exe";
	private static final String NUM_WHEELS_PARAM = "C";
	private static final int FAILURE_INVALID_PARAMS = -1;
	private static final int FAILURE_NO_WHEEL = -2;
	private static final int FAILURE_OPEN = -3;
	private static final int FAILURE = -10;

	private boolean connected = false;
	private int wheelCount = -1;
	
	@Override
	public FilterWheel getType() {
		return FilterWheel.FLI;
	}
	
	/**
	 * Runs the program with the command as its argument and blocks until it exits. The three known
	 * failure codes are logged, and FAILURE is returned when starting or waiting throws.
	 */
	private int runWheel(String command) {
		try {
			Process p = Runtime.getRuntime().exec(WHEEL_EXE + " " + command);
			p.waitFor();
			int exitValue = p.exitValue();
			
			switch(exitValue) {
				case FAILURE_OPEN:
					Log.logError("FLI wheel: wheel could not be opened: " + command);
					break;
				case FAILURE_NO_WHEEL:
					Log.logError("FLI wheel: no wheels connected");
					break;
				case FAILURE_INVALID_PARAMS:
					Log.logError("FLI wheel: invalid params: " + command);
					break;
			}
			
			return exitValue;
		} catch(Exception e) {
			e.printStackTrace();
			return FAILURE;
		}
	}
	
	@Override
	public void terminate() {
		
	}

	@Override
	public boolean connected() {
		return connected;
	}
	
	private void initWheelCount() {
		wheelCount = runWheel(NUM_WHEELS_PARAM);
		Log.logInfo("FLI wheel count: " + wheelCount);
	}
	
	private int getWheelNumber() {
		// More than one wheel selects index 1; otherwise index 0.
		return wheelCount > 1 ? 1 : 0;
	}

	@Override
	public int position() {
		return runWheel(getWheelNumber()+"");
	}

	@Override
	public boolean setConnected(boolean connect) {
		// ignored as native wheel exe connects on each call
		
		if(wheelCount < 0) {
			initWheelCount();
		}
		
		connected = wheelCount > 0;
		
		return connected;
	}

	@Override
	public void setPosition(int pos) {
		Log.logInfo("Old position: " + position());
		Log.logInfo("Setting position to: " + pos);
		// Together with the two log lines, this runs the program three times: once for the old
		// position, once to move, and once for the new position.
		runWheel(getWheelNumber() + " " + pos);
		Log.logInfo("New position: " + position());
	}
	
	/**
	 * Manual check: counts wheels, moves to slot 2 when at least one is found, then exits the JVM.
	 */
	public static void main(String[] args) {
		FilterWheelFLI fw = new FilterWheelFLI();
		
		if(fw.setConnected(true))
			fw.setPosition(2);
		else
			System.out.println("Failed");
		
		System.exit(0);
	}
	
	public void logFromNative(String s) {
		Log.logInfo("Native: " + s);
	}
	public void logFromNative(String s, int i) {
		Log.logInfo("Native: " + s + " " + i);
	}
}
