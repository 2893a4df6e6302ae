package com.lorvotor.controls;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RQHTTPUtils {
	/**
	 * Header names are compared ignoring case. A header that came back several times holds its
	 * values joined with ", ".
	 */
	public static String getHeaderValue(HashMap headers, String name) {
		if (headers == null || name == null)
			return null;
		for (Object o : headers.entrySet()) {
			Map.Entry e = (Map.Entry)o;
			if (e.getKey() != null && name.equalsIgnoreCase(e.getKey().toString()))
				return e.getValue() != null ? e.getValue().toString() : null;
		}
		return null;
	}

	/**
	 * The Last-Modified header as a date, or null when it is missing or not an HTTP date.
	 */
	public static Calendar getLastModifiedHeaderValue(HashMap headers) {
		String value = getHeaderValue(headers, "Last-Modified");
		if (value == null)
			return null;
		try {
			return GregorianCalendar.from(ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the query string of url with the given parameters; with encode false the names and
	 * values are used as they are (already encoded).
	 */
	public static String replaceQueryString(String url, HashMap parameters, boolean encode) {
		int q = url.indexOf('?');
		String base = q >= 0 ? url.substring(0, q) : url;
		return appendQueryString(base, parameters, encode);
	}

	/**
	 * Appends the parameters to the query string url already has, if any. A list value repeats
	 * the name for each item (properties=a&properties=b).
	 */
	static String appendQueryString(String url, HashMap parameters, boolean encode) {
		if (parameters == null || parameters.isEmpty())
			return url;
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') >= 0 ? '&' : '?';
		for (Object o : parameters.entrySet()) {
			Map.Entry e = (Map.Entry)o;
			String key = String.valueOf(e.getKey());
			for (Object item : e.getValue() instanceof List ? (List)e.getValue() : Collections.singletonList(e.getValue())) {
				String value = item == null ? "" : item.toString();
				sb.append(sep).append(encode ? encodeComponent(key) : key).append('=').append(encode ? encodeComponent(value) : value);
				sep = '&';
			}
		}
		return sb.toString();
	}

	static String encodeComponent(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
