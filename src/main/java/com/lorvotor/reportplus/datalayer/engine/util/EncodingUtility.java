/*
 * Builds the list of supported encoding names as ValueDescriptor objects and reports how many
 * byte-order-mark bytes a named encoding uses. The names are display strings held in constants.
 * getValueDescriptorsEncodingTypes wraps each one, and getBOMBytesLength matches a name by exact
 * string equality, so only these exact spellings are recognised.
 */
package com.lorvotor.reportplus.datalayer.engine.util;

import com.lorvotor.reportplus.datalayer.api.ValueDescriptor;

import java.util.ArrayList;

public class EncodingUtility {

	/// List of supported encoding type names.

	public static final String ASCII = "ASCII";
	public static final String JapaneseEUC = "Japanese EUC";
	public static final String UTF8 = "UTF-8";
	public static final String ISOLatin1 = "ISO Latin 1";
	public static final String ISOLatin2 = "ISO Latin 2";
	public static final String UTF16 = "UTF-16";
	public static final String CP1251 = "CP-1251";
	public static final String CP1252 = "CP-1252";
	public static final String CP1253 = "CP-1253";
	public static final String CP1254 = "CP-1254";
	public static final String CP1250 = "CP-1250";
	public static final String ISO2022JP = "ISO 2022 Japanese";
	public static final String MacOSRoman = "Mac OS Roman";
	public static final String UTF16LE = "UTF-16 LE";
	public static final String UTF16BE = "UTF-16 BE";
	public static final String UTF32LE = "UTF-32 LE";
	public static final String UTF32BE = "UTF-32 BE";

	/// Returns a new ArrayList of ValueDescriptor objects each encoding type supported.

	public static ArrayList<ValueDescriptor> getValueDescriptorsEncodingTypes() {
		// Each ValueDescriptor gets the same constant for both arguments. Entries go in a fixed
		// order: ASCII and the Latin sets, then the UTF forms, then Mac OS Roman and the CP pages,
		// then the two Japanese ones. A new list is built on every call, so a caller may change it
		// freely.
		ArrayList<ValueDescriptor> result = new ArrayList<ValueDescriptor>();

		result.add(new ValueDescriptor(ASCII, ASCII));
		result.add(new ValueDescriptor(ISOLatin1, ISOLatin1));
		result.add(new ValueDescriptor(ISOLatin2, ISOLatin2));

		result.add(new ValueDescriptor(UTF8, UTF8));
		result.add(new ValueDescriptor(UTF16, UTF16));
		result.add(new ValueDescriptor(UTF16LE, UTF16LE));
		result.add(new ValueDescriptor(UTF16BE, UTF16BE));
		result.add(new ValueDescriptor(UTF32LE, UTF32LE));
		result.add(new ValueDescriptor(UTF32BE, UTF32BE));

		result.add(new ValueDescriptor(MacOSRoman, MacOSRoman));
		result.add(new ValueDescriptor(CP1250, CP1250));
		result.add(new ValueDescriptor(CP1251, CP1251));
		result.add(new ValueDescriptor(CP1252, CP1252));
		result.add(new ValueDescriptor(CP1253, CP1253));
		result.add(new ValueDescriptor(CP1254, CP1254));
		result.add(new ValueDescriptor(JapaneseEUC, JapaneseEUC));
		result.add(new ValueDescriptor(ISO2022JP, ISO2022JP));

		return result;
	}

	/// Returns the number of Byte Order Mark (BOM) bytes encoded for the specified encoding name. Returns 0 if the encoding does not employ a BOM or if the encoding name is unknown.
	
	public static int getBOMBytesLength(String encoding) {
		// Calling equals on the constant means a null encoding falls through to 0 instead of
		// throwing. Among the UTF-16 and UTF-32 names, only the LE and BE forms match, so plain
		// UTF-16 gives 0. For example, UTF-16 BE gives 2, UTF-32 LE gives 4, UTF-8 gives 3 and
		// ASCII gives 0.
		if (UTF16LE.equals(encoding) || UTF16BE.equals(encoding)) {
			return 2;
		} else if (UTF32LE.equals(encoding) || UTF32BE.equals(encoding)) {
			return 4;
		} else if (UTF8.equals(encoding)) {
			return 3;
		} else {
			return 0;
		}
	}

}
