/*
 * Exercises the INDI wrappers for filter wheel, focuser and telescope against live simulators.
 * connectToServer probes the port and skips the test if nothing answers. Otherwise it opens the
 * shared INDIServer connection once and later tests reuse it. Device moves are asynchronous, so
 * each result is checked by polling with waitFor under a timeout. The telescope test unparks first
 * and again in finally, because the simulator keeps its park state.
 */
package de.lanlenix.firecapture.indi;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.lanlenix.firecapture.autoguider.IAutoguider.Direction;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.indilib.i4j.INDIException;
import org.indilib.i4j.client.INDIServerConnection;
import org.junit.jupiter.api.Test;

/**
 * Runs against a real INDI server on 127.0.0.1:7624 with the wheel, focuser and telescope
 * simulators (indiserver -p 7624 indi_simulator_wheel indi_simulator_focus
 * indi_simulator_telescope); the tests that need it are skipped when no server answers.
 */
class INDIServerTest {

	private static final String HOST = "127.0.0.1";
	private static final int PORT = 7624;
	private static final String WHEEL = "Filter Simulator";
	private static final String FOCUSER = "Focuser Simulator";
	private static final String TELESCOPE = "Telescope Simulator";

	/**
	 * Each constant pairs an INDI property name with one of its element names.
	 */
	private static final PropertyName DEC = new PropertyName("EQUATORIAL_EOD_COORD", "DEC");
	private static final PropertyName PARK = new PropertyName("TELESCOPE_PARK", "PARK");
	private static final PropertyName UNPARK = new PropertyName("TELESCOPE_PARK", "UNPARK");

	private static void connectToServer() {
		// A plain TCP connect with a 1 s timeout only checks that something listens.
		// assumeTrue(false) then marks the test as skipped instead of failed.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(HOST, PORT), 1000);
		} catch (IOException e) {
			assumeTrue(false, "no INDI server on " + HOST + ":" + PORT);
		}
		// Keeps device connection waits short in the tests.
		SystemSettings.getCurrent().indiConnectDeviceMaxWaitTime = 1;
		// init runs only when no connection is open, so the tests share one connection.
		if (!INDIServer.isConnected()) {
			assertTrue(INDIServer.init(HOST, PORT));
		}
	}

	/**
	 * Polls every 100 ms. The condition is checked before the deadline, so one that becomes true
	 * at the last poll still counts.
	 */
	private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}

	@Test
	void connectsAndListsTheSimulators() {
		connectToServer();
		// containsAll because the server may list more devices than the three simulators.
		assertTrue(Arrays.asList(INDIServer.getServer().getDeviceNames()).containsAll(Arrays.asList(WHEEL, FOCUSER, TELESCOPE)));
		assertEquals(FOCUSER, INDIServer.getServer().getDevice(FOCUSER).getName());
		assertThrows(INDIException.class, () -> new INDIFilterWheel("No such device"));
	}

	@Test
	void connectingAgainClosesTheConnectionBefore() throws Exception {
		connectToServer();
		INDIServerConnection before = INDIServer.getServer().getConnection();
		// A second init on an open connection must replace it with a new one and close the old one
		// within 3 s.
		assertTrue(INDIServer.init(HOST, PORT));
		assertTrue(INDIServer.isConnected());
		assertNotSame(before, INDIServer.getServer().getConnection());
		assertTrue(waitFor(() -> !before.isConnected(), 3000));
	}

	@Test
	void noServerNoDevice() {
		// This test needs no server. It leaves INDIServer disconnected, so the next
		// connectToServer calls init again.
		assertFalse(INDIServer.init("", PORT));
		assertFalse(INDIServer.isConnected());
		assertThrows(INDIException.class, () -> new INDIFilterWheel(WHEEL));
	}

	@Test
	void filterWheelMovesToSlot() throws Exception {
		connectToServer();
		INDIFilterWheel wheel = new INDIFilterWheel(WHEEL);
		assertTrue(wheel.setConnected(true));
		// Picks 4 when the wheel already sits at 2, so a move always happens.
		int target = wheel.position() == 2 ? 4 : 2;
		wheel.setPosition(target);
		assertTrue(waitFor(() -> wheel.position() == target, 10000));
		wheel.terminate();
		assertFalse(wheel.connected());
	}

	@Test
	void focuserMovesInOutAndToPosition() throws Exception {
		connectToServer();
		INDIFocuser focuser = new INDIFocuser(FOCUSER);
		assertTrue(focuser.setConnected(true));
		assertTrue(focuser.supportsPosition());
		// Relative moves of -1000 and then +1500 should end at start + 500; the absolute move then
		// returns to start.
		long start = focuser.getPos();
		focuser.moveBy(-1000);
		assertTrue(waitFor(() -> focuser.getPos() == start - 1000, 10000));
		focuser.moveBy(1500);
		assertTrue(waitFor(() -> focuser.getPos() == start + 500, 10000));
		focuser.move(start);
		assertTrue(waitFor(() -> focuser.getPos() == start, 10000));
	}

	@Test
	void telescopeGuidesMovesAndParks() throws Exception {
		connectToServer();
		INDITelescope scope = new INDITelescope(TELESCOPE);
		// The telescope's device is used only after initAutoguider has succeeded.
		assertTrue(scope.initAutoguider());
		Device device = scope.device;
		try {
			assertTrue(unpark(device));
			double dec = device.getDoubleValue(DEC);
			scope.pulseGuide(Direction.SOUTH, 2000);
			// Guiding is checked only as a change in DEC greater than 0.002, not as a set amount.
			assertTrue(waitFor(() -> Math.abs(device.getDoubleValue(DEC) - dec) > 0.002, 6000));

			scope.moveAxis(Direction.NORTH, 1);
			// The north motion switch must turn on while moving and off after stopSlewing.
			assertTrue(waitFor(() -> device.getBoolValue(INDITelescope.MOTION_N), 3000));
			scope.stopSlewing(Direction.NORTH);
			assertTrue(waitFor(() -> !device.getBoolValue(INDITelescope.MOTION_N), 3000));

			assertTrue(scope.parkSupported());
			scope.park();
			assertTrue(waitFor(() -> device.getBoolValue(PARK), 3000));
		} finally {
			// Unparks again so the next run does not find the simulator parked.
			unpark(device);
		}
	}

	/** The simulator keeps a park across restarts and takes an unpark only once parking ended. */
	private static boolean unpark(Device device) throws InterruptedException {
		// Sends the unpark once a second for up to 40 s, because a request sent while the
		// simulator is still parking does not take.
		long end = System.currentTimeMillis() + 40000;
		while (!device.getBoolValue(UNPARK) && System.currentTimeMillis() < end) {
			device.setValue(UNPARK, true);
			Thread.sleep(1000);
		}
		return device.getBoolValue(UNPARK);
	}
}
