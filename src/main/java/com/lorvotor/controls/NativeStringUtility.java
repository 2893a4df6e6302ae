package com.lorvotor.controls;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class NativeStringUtility {
	// Plain decimal text in invariant form: optional sign, digits with an optional '.', optional
	// exponent. No thousands separators, no hex, no "NaN"/"Infinity".
	private static final Pattern invariantNumber = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	public static boolean contains(String str, String value) {
		return str.contains(value);
	}

	public static boolean contains(String str, char value) {
		return str.indexOf(value) >= 0;
	}

	public static boolean startsWith(String str, String value) {
		return str.startsWith(value);
	}

	public static boolean endsWith(String str, String value) {
		return str.endsWith(value);
	}

	public static int indexOf(String str, String value) {
		return str.indexOf(value);
	}

	public static int indexOf(String str, String value, int startIndex) {
		return str.indexOf(value, startIndex);
	}

	public static int lastIndexOf(String str, String value) {
		return str.lastIndexOf(value);
	}

	public static char charAt(String str, int index) {
		return str.charAt(index);
	}

	public static String charToString(char c) {
		return String.valueOf(c);
	}

	/**
	 * Ordinal comparison; a null string sorts before any other, two nulls are equal.
	 */
	public static int compare(String str1, String str2) {
		if (str1 == null)
			return str2 == null ? 0 : -1;
		if (str2 == null)
			return 1;
		return str1.compareTo(str2);
	}

	/**
	 * Replaces every occurrence of the literal text oldValue.
	 */
	public static String replace(String str, String oldValue, String newValue) {
		return str.replace(oldValue, newValue);
	}

	/**
	 * Splits at every occurrence of the literal separator, keeping empty parts (also trailing
	 * ones): split("a..b.", ".") gives ["a", "", "b", ""].
	 */
	public static String[] split(String str, String separator) {
		return str.split(Pattern.quote(separator), -1);
	}

	/**
	 * Takes a length, not an end index: substring("abcdef", 2, 3) gives "cde".
	 */
	public static String substring(String str, int start, int length) {
		return str.substring(start, start + length);
	}

	/**
	 * Takes an end index (exclusive): substringToIndex("abcdef", 2, 3) gives "c".
	 */
	public static String substringToIndex(String str, int start, int end) {
		return str.substring(start, end);
	}

	public static String trim(String str) {
		return str.trim();
	}

	public static String toLowerInvariant(String str) {
		return str.toLowerCase(Locale.US);
	}

	public static boolean isNullOrWhiteSpace(String str) {
		return str == null || str.isBlank();
	}

	/**
	 * Doubles are written as convertNumberToString writes them; null gives null.
	 */
	public static String toString(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof Double || obj instanceof Float)
			return convertNumberToString(((Number)obj).doubleValue());
		return obj.toString();
	}

	/**
	 * Whole numbers are written without a decimal part (4.0 gives "4"), others in plain
	 * notation with no exponent and no trailing zeros.
	 */
	public static String convertNumberToString(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		if (value == 0)
			return "0";
		return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
	}

	public static String convertNumberToString(Double value) {
		return convertNumberToString(value.doubleValue());
	}

	public static double convertToDouble(String str, double defaultValue) {
		if (str == null || !invariantNumber.matcher(str.trim()).matches())
			return defaultValue;
		return Double.parseDouble(str.trim());
	}

	public static int convertToInt(String str, int defaultValue) {
		if (str == null)
			return defaultValue;
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean isNumeric(String str) {
		return str != null && invariantNumber.matcher(str.trim()).matches();
	}

	/**
	 * Throws NumberFormatException when the text is not a number.
	 */
	public static double parseNumber(String str) {
		if (!isNumeric(str))
			throw new NumberFormatException("Not a number: " + str);
		return Double.parseDouble(str.trim());
	}

	public static boolean isCultureInvariantNumber(String str) {
		return isNumeric(str);
	}

	public static double parseCultureInvariantNumber(String str) {
		return parseNumber(str);
	}

	public static StringBuilder createStringBuilder() {
		return new StringBuilder();
	}

	public static int getStringBuilderLength(StringBuilder builder) {
		return builder.length();
	}

	public static String getStringFromBuilder(StringBuilder builder) {
		return builder.toString();
	}

	public static String generateUID() {
		return UUID.randomUUID().toString();
	}

	public static String nativeErrorToString(Exception error) {
		return error == null ? null : error.toString();
	}

	/**
	 * True when the pattern is found anywhere in the string; anchor it to match the whole.
	 */
	public static boolean regexMatch(String pattern, String str) {
		if (str == null)
			return false;
		return Pattern.compile(pattern).matcher(str).find();
	}

	public static String regexReplace(String str, String pattern, String replacement) {
		return Pattern.compile(pattern).matcher(str).replaceAll(replacement);
	}

	/**
	 * "a/b/c.txt" gives "a/b"; a path without '/' gives "".
	 */
	public static String removeLastPathComponent(String path) {
		int index = path.lastIndexOf('/');
		return index < 0 ? "" : path.substring(0, index);
	}

	public static byte[] uTF8EncodeString(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static String uTF8DecodeString(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	public static InputStream toNativeData(String str) {
		return new ByteArrayInputStream(uTF8EncodeString(str));
	}

	/**
	 * The host of an absolute URL, or null when the text is not one.
	 */
	public static String getUrlDomain(String url) {
		try {
			return new URI(url).getHost();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Accepts only a well-formed absolute http or https URL with a host.
	 */
	public static boolean strictUrlValidate(String url) {
		if (url == null)
			return false;
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && uri.getHost() != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Like encodeURI: characters that have a meaning in a URL (/ : ? & = # ...) stay as they are.
	 */
	public static String encodeURIPath(String str) {
		return percentEncode(str, "-_.!~*'();/?:@&=+$,#");
	}

	/**
	 * Like encodeURIComponent: everything but letters, digits and -_.!~*'() is encoded.
	 */
	public static String encodeURIPathSegment(String str) {
		return percentEncode(str, "-_.!~*'()");
	}

	public static String encodeURIQueryParam(String str) {
		return percentEncode(str, "-_.!~*'()");
	}

	private static String percentEncode(String str, String keep) {
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 128 && keep.indexOf(c) >= 0))
				sb.append((char)c);
			else
				sb.append('%').append(String.format("%02X", c));
		}
		return sb.toString();
	}
}
