package com.lorvotor.controls;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class NativeRequestUtility {
	private static final NativeRequestUtility _utility = new NativeRequestUtility();

	public static NativeRequestUtility utility() {
		return _utility;
	}

	/**
	 * Percent-encodes a string for a URL (UTF-8, spaces as %20).
	 */
	public String urlEncodeString(String value) {
		return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public String urlDecodeString(String value) {
		return value == null ? null : URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/**
	 * Lower-case hex digits, two per byte.
	 */
	public String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return sb.toString();
	}

	/**
	 * Folder for cached files: the system temporary folder.
	 */
	public String getCachePath() {
		return System.getProperty("java.io.tmpdir");
	}
}
