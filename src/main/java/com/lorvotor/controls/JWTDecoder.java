package com.lorvotor.controls;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

/**
 * A token that is a JWT ("header.payload.signature", base64url JSON header and payload). The
 * signature is not checked.
 */
public class JWTDecoder
{
	private JWTDecoder()
	{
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
			return new JWTDecoder();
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
}
