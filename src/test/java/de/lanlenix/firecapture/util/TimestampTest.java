/*
 * Tests the glyph table that Timestamp draws with, and that a printed time maps one glyph to each
 * character. The date and time patterns are set once for the class, so the length of the printed
 * string is fixed.
 */
package de.lanlenix.firecapture.util;

import static org.junit.jupiter.api.Assertions.*;

import de.lanlenix.firecapture.profile.SystemSettings;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimestampTest {

	@BeforeAll
	static void patterns() {
		SystemSettings.getCurrent().dayPattern = "yyyyMMdd";
		SystemSettings.getCurrent().timePattern = "HHmmss";
	}

	private static int ink(short[] glyph) {
		int sum = 0;
		for (short s : glyph)
			sum += s;
		return sum;
	}

	@Test
	void glyphStripHoldsOneReadableGlyphPerCell() {
		// Fourteen characters give fourteen cells, each WIDTH * HEIGHT values.
		short[][] glyphs = Timestamp.getDigits("0123456789.:UT");
		assertEquals(Timestamp.WIDTH * Timestamp.HEIGHT, glyphs[0].length);
		for (int i = 0; i < glyphs.length; i++) {
			int max = 0;
			for (short s : glyphs[i])
				max = Math.max(max, s);
			// A cell whose brightest value is 200 or less counts as blank.
			assertTrue(max > 200, "blank cell " + i);
			for (int j = 0; j < i; j++)
				assertFalse(Arrays.equals(glyphs[i], glyphs[j]), "cells " + j + " and " + i + " alike");
		}
		// cell order: '.' carries the least ink, '8' more than '1'
		for (int i = 0; i < glyphs.length; i++)
			if (i != 10)
				assertTrue(ink(glyphs[10]) < ink(glyphs[i]), "cell " + i);
		assertTrue(ink(glyphs[8]) > ink(glyphs[1]));
	}

	@Test
	void printedTimesDifferWhereTheirDigitsDo() {
		// One second apart, so only the seconds digits, and any that carry over, should differ.
		Date t = new Date(1700000000000L);
		String s1 = Timestamp.getDateStringFromTime(t);
		String s2 = Timestamp.getDateStringFromTime(new Date(t.getTime() + 1000));
		short[][] a = Timestamp.getDigitsFromTime(t);
		short[][] b = Timestamp.getDigitsFromTime(new Date(t.getTime() + 1000));
		// One glyph for each character of the printed string.
		assertEquals(s1.length(), a.length);
		for (int i = 0; i < a.length; i++)
			assertEquals(s1.charAt(i) == s2.charAt(i), Arrays.equals(a[i], b[i]), "position " + i);
	}
}
