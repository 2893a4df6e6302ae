package com.lorvotor.controls;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;

/**
 * Requests to AWS with the credentials of one account in one region, signed with Signature
 * Version 4 just before they are sent.
 */
public class AmazonClient {
	private String _accessKey;
	private String _secretKey;
	private String _sessionToken;
	private String _region;

	/**
	 * sessionToken is null for long-term credentials.
	 */
	public AmazonClient(String accessKey, String secretKey, String sessionToken, String region) {
		_accessKey = accessKey;
		_secretKey = secretKey;
		_sessionToken = sessionToken;
		_region = region;
	}

	public String getRegion() {
		return _region;
	}

	/**
	 * The endpoint that the system property aws.endpointUrl names for every service (as AWS SDKs
	 * read it, e.g. a local service), or null.
	 */
	public static String getEndpointOverride() {
		String url = System.getProperty("aws.endpointUrl");
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * The service's endpoint in the client's region, without a trailing "/".
	 */
	public String getEndpointUrl(String service) {
		String url = getEndpointOverride();
		return url != null ? url : "https://" + service + "." + _region + ".amazonaws.com";
	}

	/**
	 * A request for the service (its signing name: "s3", "sts", "athena"...), signed when it is
	 * executed, with its URL, method, headers and body as they are then.
	 */
	public HttpRequestBuilder createRequestBuilder(final String service) {
		return HttpRequestBuilder.create().setPreExecuteBlock((request, completion) -> {
			SessionHTTPMethod method = request.resolveHTTPMethod();
			boolean hasBody = method == SessionHTTPMethod.POST || method == SessionHTTPMethod.PUT;
			HashMap headers = new HashMap();
			for (Object o : request.resolveAdditionalHeaderFields().entrySet()) {
				Map.Entry e = (Map.Entry)o;
				String name = String.valueOf(e.getKey());
				if (name.toLowerCase().startsWith("x-amz-") && !name.equalsIgnoreCase("x-amz-date"))
					headers.put(name, String.valueOf(e.getValue()));
			}
			if (hasBody)
				headers.put("Content-Type", request.resolveContentTypeHeader());
			String body = hasBody && request.resolvePostContent() != null ? request.resolvePostContent() : "";
			HashMap signed = sign(service, method.name(), request.resolveURL(), headers, body, System.currentTimeMillis());
			for (Object o : signed.entrySet()) {
				Map.Entry e = (Map.Entry)o;
				if (!"Content-Type".equals(e.getKey()))
					request.addHeader((String)e.getKey(), (String)e.getValue());
			}
			completion.invoke();
			return null;
		});
	}

	/**
	 * The headers to send for the request: the given ones, X-Amz-Date, X-Amz-Security-Token with
	 * a session token, x-amz-content-sha256 for S3, and Authorization, which signs host and all of
	 * these.
	 */
	public HashMap sign(String service, String method, String url, HashMap headers, String body, long timeMillis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String amzDate = format.format(new Date(timeMillis));
		String date = amzDate.substring(0, 8);
		String payloadHash = hex(sha256(body.getBytes(StandardCharsets.UTF_8)));

		HashMap result = new HashMap(headers);
		result.put("X-Amz-Date", amzDate);
		if (_sessionToken != null)
			result.put("X-Amz-Security-Token", _sessionToken);
		if ("s3".equals(service))
			result.put("x-amz-content-sha256", payloadHash);

		HttpUrl httpUrl = HttpUrl.get(url);
		TreeMap<String, String> canonicalHeaders = new TreeMap<String, String>();
		boolean defaultPort = httpUrl.port() == HttpUrl.defaultPort(httpUrl.scheme());
		canonicalHeaders.put("host", httpUrl.host() + (defaultPort ? "" : ":" + httpUrl.port()));
		for (Object o : result.entrySet()) {
			Map.Entry e = (Map.Entry)o;
			canonicalHeaders.put(((String)e.getKey()).toLowerCase(), ((String)e.getValue()).trim().replaceAll(" +", " "));
		}
		StringBuilder headerLines = new StringBuilder();
		for (Map.Entry<String, String> e : canonicalHeaders.entrySet())
			headerLines.append(e.getKey()).append(':').append(e.getValue()).append('\n');
		String signedHeaders = String.join(";", canonicalHeaders.keySet());

		String canonicalRequest = method + "\n" + canonicalPath(httpUrl, !"s3".equals(service)) + "\n" + canonicalQuery(httpUrl) + "\n"
			+ headerLines + "\n" + signedHeaders + "\n" + payloadHash;
		String scope = date + "/" + _region + "/" + service + "/aws4_request";
		String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

		byte[] key = hmac(("AWS4" + _secretKey).getBytes(StandardCharsets.UTF_8), date);
		key = hmac(key, _region);
		key = hmac(key, service);
		key = hmac(key, "aws4_request");
		String signature = hex(hmac(key, stringToSign));

		result.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + _accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
		return result;
	}

	/**
	 * Each path segment encoded, twice for every service but S3.
	 */
	private static String canonicalPath(HttpUrl url, boolean encodeTwice) {
		StringBuilder sb = new StringBuilder();
		for (String segment : url.pathSegments()) {
			String encoded = uriEncode(segment);
			sb.append('/').append(encodeTwice ? uriEncode(encoded) : encoded);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private static String canonicalQuery(HttpUrl url) {
		List<String> pairs = new ArrayList<String>();
		for (int i = 0; i < url.querySize(); i++) {
			String value = url.queryParameterValue(i);
			pairs.add(uriEncode(url.queryParameterName(i)) + "=" + uriEncode(value != null ? value : ""));
		}
		Collections.sort(pairs);
		return String.join("&", pairs);
	}

	/**
	 * Everything but the unreserved characters, as %XX in upper case.
	 */
	static String uriEncode(String value) {
		StringBuilder sb = new StringBuilder();
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			char c = (char)(b & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~')
				sb.append(c);
			else
				sb.append(String.format("%%%02X", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] hmac(byte[] key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
