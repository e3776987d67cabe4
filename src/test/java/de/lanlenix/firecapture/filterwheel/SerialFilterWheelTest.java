package de.lanlenix.firecapture.filterwheel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fazecast.jSerialComm.SerialPort;

import de.lanlenix.firecapture.profile.SystemSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test plays the wheel on the far end of a socat pty pair it starts itself; jSerialComm lists
 * the /dev link of the near end as a port. Skipped without socat or when /dev is not writable.
 */
class SerialFilterWheelTest {

	private static final String PORT = "ttyFCTest";

	private static Process socat;
	private static SerialPort wheel;

	@BeforeAll
	static void startPortPair(@TempDir Path dir) throws Exception {
		Path far = dir.resolve("wheel");
		try {
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + PORT, "pty,raw,echo=0,link=" + far).start();
		} catch (IOException e) {
			assumeTrue(false, "socat not installed");
		}
		for (int i = 0; i < 50 && !Files.exists(far) && socat.isAlive(); i++) {
			Thread.sleep(100);
		}
		assumeTrue(Files.exists(far) && Files.exists(Path.of("/dev", PORT)), "socat made no pty pair");
		wheel = SerialPort.getCommPort(far.toString());
		assertTrue(wheel.openPort());
		wheel.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 3000, 0);
		SystemSettings.getCurrent().filterWheelBursts = 1;
	}

	@AfterAll
	static void stopPortPair() throws Exception {
		FilterWheelHelper.terminateFilterWheel();
		if (wheel != null) {
			wheel.closePort();
		}
		if (socat != null) {
			socat.destroy();
			socat.waitFor();
		}
	}

	private static byte[] read(int n) throws Exception {
		byte[] b = new byte[n];
		return Arrays.copyOf(b, wheel.readBytes(b, n));
	}

	/** Drops what the wheel was sent on initialisation (the move to the current filter). */
	private static void drain() throws Exception {
		Thread.sleep(300);
		wheel.readBytes(new byte[4096], wheel.bytesAvailable());
	}

	private static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = (byte) b[i];
		}
		return r;
	}

	@Test
	void eachSerialTypeSendsItsCommandForASlot() throws Exception {
		Object[][] expected = {
			// byte and baud rate together tell the slot; sent once plus one burst
			{ FilterWheel.Homeyer, bytes(0xF0, 0xF0), 3600 },
			{ FilterWheel.SBIGCFW8, bytes(0xF0, 0xF0), 3600 },
			// positions counted from one, last byte the sum of those before it
			{ FilterWheel.SBIGCFW10, bytes(0xA5, 0x03, 0x11, 0x04, 0x00, 0xBD), 9600 },
			{ FilterWheel.DFM, "4".getBytes(), 1200 },
			{ FilterWheel.TrueTech, bytes(0xA5, 0x01, 0x04, 0xAA), 9600 },
			{ FilterWheel.Xagyl, "g4".getBytes(), 9600 } };
		for (Object[] e : expected) {
			FilterWheel type = (FilterWheel) e[0];
			assertTrue(FilterWheelHelper.initFilterWheel(type, type.toString(), PORT), type.toString());
			drain();
			FilterWheelHelper.setPosition(3);
			assertArrayEquals((byte[]) e[1], read(((byte[]) e[1]).length), type.toString());
			assertEquals(e[2], ((AbstractComPortFilterWheel) FilterWheelHelper.getWheel()).serialPort.getBaudRate(), type.toString());
		}
	}

	@Test
	void xagylMovesUntilTheWheelAnswersTheTarget() throws Exception {
		assertTrue(FilterWheelHelper.initFilterWheel(FilterWheel.Xagyl, "Xagyl", PORT));
		drain();
		FilterWheelHelper.setPosition(3);
		assertArrayEquals("g4".getBytes(), read(2));

		// the wheel's answers to "i2" are waiting before the program asks
		wheel.writeBytes("P2".getBytes(), 2);
		Thread.sleep(300);
		assertTrue(FilterWheelHelper.getWheel().isMoving());
		assertArrayEquals("i2".getBytes(), read(2));

		wheel.writeBytes("P4".getBytes(), 2);
		Thread.sleep(300);
		assertFalse(FilterWheelHelper.getWheel().isMoving());
	}

	@Test
	void aWheelWhosePortDoesNotOpenIsNotTaken() throws Exception {
		// the wheel set up before is closed for the new one and must not stay in use
		assertTrue(FilterWheelHelper.initFilterWheel(FilterWheel.Xagyl, "Xagyl", PORT));
		assertFalse(FilterWheelHelper.initFilterWheel(FilterWheel.Xagyl, "Xagyl", "ttyFCNone"));
		assertFalse(FilterWheelHelper.isAvailable());

		// the port is listed but held by another program
		SerialPort held = SerialPort.getCommPort("/dev/" + PORT);
		assertTrue(held.openPort());
		try {
			assertFalse(FilterWheelHelper.initFilterWheel(FilterWheel.Xagyl, "Xagyl", PORT));
			assertFalse(FilterWheelHelper.isAvailable());
		} finally {
			held.closePort();
		}
	}
}
