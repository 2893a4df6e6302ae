package com.lorvotor.controls;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

public class CPStringUtility {
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * True for null, empty and whitespace-only text.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.isBlank();
	}

	public static boolean areStringsEqual(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	public static String repeat(String str, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(str);
		return sb.toString();
	}

	public static String substring(String str, int start) {
		return str.substring(start);
	}

	/**
	 * Takes an end index (exclusive), as String.substring does.
	 */
	public static String substring(String str, int start, int end) {
		return str.substring(start, end);
	}

	public static String generateUniquieID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Decodes base64url text ('-' and '_' alphabet), with or without '=' padding.
	 */
	public static byte[] base64UrlDecode(String str) {
		return Base64.getUrlDecoder().decode(str);
	}

	/**
	 * The host (and port) part: "s3://bucket/a/b" gives "bucket".
	 */
	public static String getURLAuthority(String url) {
		if (url == null)
			return null;
		int start = url.indexOf("://");
		start = start < 0 ? 0 : start + 3;
		int end = indexOfAny(url, "/?#", start);
		return url.substring(start, end);
	}

	/**
	 * The path part after the authority, without query or fragment: "s3://bucket/a/b?x=1" gives
	 * "/a/b"; a URL without a path gives "".
	 */
	public static String getPathFromURI(String url) {
		if (url == null)
			return null;
		int start = url.indexOf("://");
		start = start < 0 ? 0 : indexOfAny(url, "/?#", start + 3);
		int end = indexOfAny(url, "?#", start);
		return url.substring(start, end);
	}

	public static HashMap getQueryParametersDictionary(String url) {
		return getQueryParametersDictionary(url, true);
	}

	/**
	 * The name/value pairs of the URL's query; with decode false they stay percent-encoded as in
	 * the URL. A name without '=' gets an empty value; a repeated name keeps its last value.
	 */
	public static HashMap getQueryParametersDictionary(String url, boolean decode) {
		HashMap result = new HashMap();
		if (url == null)
			return result;
		int q = url.indexOf('?');
		if (q < 0)
			return result;
		int end = url.indexOf('#', q);
		String query = url.substring(q + 1, end < 0 ? url.length() : end);
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (decode) {
				name = URLDecoder.decode(name, StandardCharsets.UTF_8);
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			}
			result.put(name, value);
		}
		return result;
	}

	private static int indexOfAny(String str, String chars, int start) {
		for (int i = start; i < str.length(); i++)
			if (chars.indexOf(str.charAt(i)) >= 0)
				return i;
		return str.length();
	}
}
