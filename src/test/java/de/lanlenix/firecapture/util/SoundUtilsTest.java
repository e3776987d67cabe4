package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SoundUtilsTest {

	@Test
	void toneReturnsEvenWithoutASoundDevice() {
		// without a device the tone is skipped and logged, the caller goes on
		assertDoesNotThrow(() -> SoundUtils.tone(800, 50));
	}
}
