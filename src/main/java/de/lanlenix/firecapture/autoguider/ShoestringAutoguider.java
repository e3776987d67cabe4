/*
 * Drives a guide-port interface through a native library loaded once, when the class initialises,
 * turning guide pulses into start and stop slew calls and LED changes. initAutoguider must succeed
 * first: it checks the load result, opens the native interface, starts the inherited timer and
 * marks the instance connected. disconnect clears that flag and closes the interface. pulseGuide
 * starts motion on one axis and lights the green LED, and stopSlewing halts that axis and turns
 * the LED off.
 */
package de.lanlenix.firecapture.autoguider;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.SystemInfo;

public class ShoestringAutoguider extends AbstractAutoguider {
	private static final String libraryName = "Shoestring";
	/**
	 * Result of the static load attempt; initAutoguider refuses to open the interface when it is
	 * false.
	 */
	private static boolean LOADED = false;
	private boolean connected = false;

	static {
		LOADED = SystemInfo.loadDLL(libraryName);
	}

	private native boolean libClose();

	private native boolean libReset();

	private native boolean libOpen();

	private native boolean libSlew(int axis, boolean stop);

	private native boolean libLED(boolean green, boolean on);

	public void logFromNative(String msg) {
		Log.logInfo("Native: " + msg);
	}

	@Override
	public boolean initAutoguider() {
		if (!LOADED) {
			Log.logError("Shoestring autoguider init failed: " + libraryName + ".dll could not be loaded");
			return false;
		}

		boolean OK = libOpen();
		if (!OK) {
			Log.logError("Shoestring autoguider init failed: libOpen failed");
			return false;
		}

		// The inherited timer is started only after libOpen has succeeded.
		initTimer();

		// pulseGuide checks this flag, so pulses arriving before a successful init or after
		// disconnect reach no native call.
		connected = true;
		return true;
	}

	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
		// The flag is cleared even when libClose then fails, so later pulses are ignored either
		// way.
		connected = false;
		boolean OK = libClose();
		if (!OK) {
			Log.logError("Closing " + libraryName + " autoguider failed: libClose failed");
		}
	}

	@Override
	public boolean needsCOMPort() {
		return false;
	}

	@Override
	public void pulseGuide(Direction dir, long interval) {
		// prepareSlew runs before the connected check, so the inherited bookkeeping happens even
		// when no hardware call follows.
		prepareSlew(dir);
		if (!connected) {
			return;
		}
		Log.logInfo("MoveAxis: " + dir.toString() + " with " + interval + " ms");

		libLED(true, true);
		// The direction's ordinal is the native axis index, so reordering the Direction constants
		// changes which axis moves. Passing stop=false starts motion, which lasts until
		// stopSlewing sends stop=true for the same axis; a failure sets the ERROR status.
		if (!libSlew(dir.ordinal(), false)) {
			Log.logError("ShoestringAutoguider: libSlew failed");
			setStatus(GuiderStatus.ERROR);
		}
	}

	@Override
	public void setCOMPort(String port) {
	}

	@Override
	public void stopSlewing(Direction dir) {
		// There is no connected check here, so the native stop is tried even after disconnect; a
		// failure is only logged and does not set ERROR.
		super.stopSlewing(dir);
		libLED(true, false);
		if (!libSlew(dir.ordinal(), true)) {
			Log.logError("Shoestring stopSlewing libSlew failed");
		}
	}

	/**
	 * Calls the native methods directly, skipping the LOADED and connected checks. Slew steps wait
	 * 500 ms and LED steps 1000 ms; RA- maps to EAST, RA+ to WEST, DEC+ to NORTH and DEC- to
	 * SOUTH. The process exits whether or not an exception occurred.
	 */
	public static void main(String[] args) {
		try {
			int testTime = 500;
			ShoestringAutoguider shoestring = new ShoestringAutoguider();

			System.out.println();
			System.out.println();
			System.out.println();
			System.out.println("Init:\t\t\t\t " + (shoestring.libOpen() ? "OK" : "Failed"));
			Thread.sleep(testTime);

			System.out.println("Starting RA- for " + testTime + "ms: \t" + (shoestring.libSlew(Direction.EAST.ordinal(), false) ? "OK" : "Failed"));
			Thread.sleep(testTime);
			System.out.println("Stoping RA-: \t\t\t" + (shoestring.libSlew(Direction.EAST.ordinal(), true) ? "OK" : "Failed"));
			Thread.sleep(testTime);
			System.out.println("Starting RA+ for " + testTime + "ms: \t" + (shoestring.libSlew(Direction.WEST.ordinal(), false) ? "OK" : "Failed"));
			Thread.sleep(testTime);
			System.out.println("Stoping RA+: \t\t\t" + (shoestring.libSlew(Direction.WEST.ordinal(), true) ? "OK" : "Failed"));
			Thread.sleep(testTime);

			System.out.println("Starting DEC+ for " + testTime + "ms: \t" + (shoestring.libSlew(Direction.NORTH.ordinal(), false) ? "OK" : "Failed"));
			Thread.sleep(testTime);
			System.out.println("Stoping DEC+: \t\t\t" + (shoestring.libSlew(Direction.NORTH.ordinal(), true) ? "OK" : "Failed"));
			Thread.sleep(testTime);
			System.out.println("Starting DEC- for " + testTime + "ms: \t" + (shoestring.libSlew(Direction.SOUTH.ordinal(), false) ? "OK" : "Failed"));
			Thread.sleep(testTime);
			System.out.println("Stoping DEC-: \t\t\t" + (shoestring.libSlew(Direction.SOUTH.ordinal(), true) ? "OK" : "Failed"));

			Thread.sleep(testTime);
			System.out.println("Testing green LED:\t\t" + (shoestring.libLED(true, true) ? "OK" : "Failed"));
			Thread.sleep(1000);
			System.out.println("Green LED off:\t\t\t" + (shoestring.libLED(true, false) ? "OK" : "Failed"));
			Thread.sleep(1000);
			System.out.println("Testing red LED:\t\t" + (shoestring.libLED(false, true) ? "OK" : "Failed"));
			Thread.sleep(1000);
			System.out.println("Red LED off:\t\t\t" + (shoestring.libLED(false, false) ? "OK" : "Failed"));
			Thread.sleep(1000);

			System.out.println("Closing interface: \t\t" + (shoestring.libClose() ? "OK" : "Failed"));
			Thread.sleep(testTime);
			System.out.println("Done");

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
