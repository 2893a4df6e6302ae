/*
 * Fixes the contracts of NativeStringUtility's helpers. split treats the separator literally and
 * keeps empty pieces. substring takes a start and a length, while substringToIndex takes a start
 * and an end. The number checks accept only invariant plain decimals, optionally with an exponent.
 */
package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class NativeStringUtilityTest {
	@Test
	public void splitsAtLiteralSeparatorKeepingEmptyParts() {
		// "a..b." gives four parts: the doubled dot leaves an empty middle part and the trailing
		// dot an empty last one.
		assertArrayEquals(new String[] { "a", "", "b", "" }, NativeStringUtility.split("a..b.", "."));
		assertEquals(3, NativeStringUtility.split("h.p.s", ".").length);
	}

	@Test
	public void substringTakesALengthAndSubstringToIndexAnEnd() {
		assertEquals("cde", NativeStringUtility.substring("abcdef", 2, 3));
		// Start 2 and end 3 give one character, where substring with length 3 gave three.
		assertEquals("c", NativeStringUtility.substringToIndex("abcdef", 2, 3));
	}

	@Test
	public void numbersAreInvariantPlainDecimals() {
		assertTrue(NativeStringUtility.isCultureInvariantNumber("-12.5e3"));
		assertFalse(NativeStringUtility.isCultureInvariantNumber("1,5"));
		assertFalse(NativeStringUtility.isNumeric("NaN"));
		assertFalse(NativeStringUtility.isNumeric("12d"));
		// Hex notation makes parseNumber throw, while convertToInt returns its default for text it
		// cannot read.
		assertThrows(NumberFormatException.class, () -> NativeStringUtility.parseNumber("0x10"));
		assertEquals(7, NativeStringUtility.convertToInt("x", 7));
		assertEquals("4", NativeStringUtility.convertNumberToString(4.0));
		// Small values come out in plain decimal rather than exponent form, and whole values lose
		// their fraction.
		assertEquals("0.00001", NativeStringUtility.convertNumberToString(1e-5));
	}

	@Test
	public void strictUrlValidateAcceptsOnlyHttpUrlsWithAHost() {
		// An http(s) URL with a host passes; a file scheme and a space inside the host both fail.
		assertTrue(NativeStringUtility.strictUrlValidate("https://example.com/a?b=c"));
		assertFalse(NativeStringUtility.strictUrlValidate("file:///etc/passwd"));
		assertFalse(NativeStringUtility.strictUrlValidate("http://exa mple.com"));
	}
}
