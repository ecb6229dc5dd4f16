/*
 * Unit tests of Str. They cover zero and blank padding that never truncates, and printf-style
 * formatting with a given width and decimals. They also cover the six-decimal default, rounding of
 * the exact binary float with ties to even, the -, 0 and + flags, the d and l letters, and the
 * text kept around the spec.
 */
package com.evnovel.transfers.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StrTest {

	@Test
	void padsWithZerosOrBlanksUpToTheWidth() {
		assertEquals("00042", Str.padZero("42", 5));
		assertEquals("  1001", Str.padLeft("1001", 6));
		// Input of the full width or longer comes back unchanged.
		assertEquals("123456", Str.padZero("123456", 5));
		assertEquals("Descripcion larga", Str.padLeft("Descripcion larga", 4));
	}

	@Test
	void formatsWidthAndDecimals() {
		assertEquals("    3.50", Str.getFormatted("%8.2f", 3.5f));
		assertEquals("      1234.50", Str.getFormatted("%13.2f", 1234.5f));
		// A width smaller than the number widens the field instead of cutting digits.
		assertEquals("12345678.00", Str.getFormatted("%8.2f", 12345678f));
		assertEquals("3.500000", Str.getFormatted("%f", 3.5f));
		// 3.5f is an exact tie, and half-even rounding gives the even digit 4.
		assertEquals("4", Str.getFormatted("%.0f", 3.5f));
	}

	@Test
	void roundsTheBinaryValueLikePrintf() {
		// 2.675f is 2.67499995... and 0.125f is an exact tie, which goes to the even digit.
		assertEquals("2.67", Str.getFormatted("%.2f", 2.675f));
		assertEquals("0.12", Str.getFormatted("%.2f", 0.125f));
		// The sign stays on the rounded value, and the field is padded to 8 with blanks before it.
		assertEquals("   -1.99", Str.getFormatted("%8.2f", -1.987f));
	}

	@Test
	void appliesTheFlags() {
		assertEquals("3.50    |", Str.getFormatted("%-8.2f|", 3.5f));
		// Zeros go between the sign and the digits. The digits are padded to 8 minus the sign's 1
		// character, giving "0003.50".
		assertEquals("-0003.50", Str.getFormatted("%08.2f", -3.5f));
		assertEquals("   +2.0", Str.getFormatted("%+7.1f", 2f));
		assertEquals("+002.0", Str.getFormatted("%+06.1f", 2f));
		// With d, the decimals are forced to 0, so 3.4 rounds to 3 before padding.
		assertEquals("   3", Str.getFormatted("%4d", 3.4f));
		assertEquals("   3.50", Str.getFormatted("%7.2lf", 3.5f));
	}

	@Test
	void keepsTheTextAroundTheSpec() {
		assertEquals("Total:    2.5 kg", Str.getFormatted("Total: %6.1f kg", 2.5f));
		// Without a % the format is returned as it is, and the value is ignored.
		assertEquals("sin formato", Str.getFormatted("sin formato", 2.5f));
	}
}
