package com.lorvotor.controls;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

/**
 * Reads the header and payload of a JWT ("header.payload.signature", base64url JSON). The
 * signature is not checked.
 */
public class JWTDecoder
{
	private HashMap _header;
	private HashMap _payload;
	private String _signature;

	private JWTDecoder(HashMap header, HashMap payload, String signature)
	{
		_header = header;
		_payload = payload;
		_signature = signature;
	}

	/**
	 * Null when the token is null or not a well-formed JWT.
	 */
	public static JWTDecoder decode(String token)
	{
		if (token == null)
			return null;
		String[] parts = token.split("\\.", -1);
		if (parts.length != 3)
			return null;
		try
		{
			HashMap header = NativeJSONUtility.deserialize(decodePart(parts[0]));
			HashMap payload = NativeJSONUtility.deserialize(decodePart(parts[1]));
			if (header == null || payload == null)
				return null;
			return new JWTDecoder(header, payload, parts[2]);
		}
		catch (IllegalArgumentException ex)
		{
			return null;
		}
	}

	private static String decodePart(String part)
	{
		return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
	}

	public HashMap getHeader()
	{
		return _header;
	}

	public HashMap getPayload()
	{
		return _payload;
	}

	public String getSignature()
	{
		return _signature;
	}
}
