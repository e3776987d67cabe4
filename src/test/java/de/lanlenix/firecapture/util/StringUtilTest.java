/*
 * Pins StringUtil's joining and its treating of null like the empty string.
 */
package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void delimiterStandsOnlyBetweenElements() {
		// An empty list gives "", with no delimiter.
		assertEquals("", StringUtil.toString(List.of(), ","));
		assertEquals("a", StringUtil.toString(List.of("a"), ","));
		assertEquals("a, b, c", StringUtil.toString(List.of("a", "b", "c"), ", "));
	}

	@Test
	void nullAndEmptyAreTheSame() {
		assertEquals("", StringUtil.stringOrEmpty(null));
		assertTrue(StringUtil.equals(null, null));
		assertFalse(StringUtil.equals("a", null));
		assertTrue(StringUtil.containsIgnoreCase("Jupiter", "jUp"));
		assertFalse(StringUtil.containsIgnoreCase(null, "a"));
	}
}
