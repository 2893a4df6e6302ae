/*
 * Checks only the user name and password: the answer carries no wst:Lifetime, and this class never
 * takes a token out of ISSUED, while the service's tokens expire.
 */
package com.lorvotor.stubs;

import com.lorvotor.controls.NativeJSONUtility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the Microsoft online sign-in service (WS-Trust at login.microsoftonline.com/RST2.srf),
 * written from the requests this project sends: the issue request with a user name and password
 * gets a token (plain, nothing is encrypted) when the password is the one of the user in
 * stubs/data/dynamics/users.json, else the service's SOAP fault.
 */
public class DynamicsOnlineSignIn extends StandIn
{
	/** The tokens issued, which the organization service's stand-in accepts. */
	static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();

	public DynamicsOnlineSignIn()
	{
		super("dynamics");
	}

	private static String text(String xml, String name)
	{
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "\\b[^>]*>([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : null;
	}

	@Override
	public void handle(Call call) throws Exception
	{
		if (!call.path.equals("/RST2.srf"))
		{
			call.answer(404, "");
			return;
		}
		String user = text(call.body(), "Username");
		HashMap users = NativeJSONUtility.deserialize(new String(Files.readAllBytes(data.resolve("users.json")), StandardCharsets.UTF_8));
		if (user == null || !String.valueOf(text(call.body(), "Password")).equals(users.get(user)))
		{
			call.answer(500, "application/soap+xml; charset=utf-8", ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:psf=\"http://schemas.microsoft.com/Passport/SoapServices/SOAPFault\">"
				+ "<s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>wst:FailedAuthentication</s:Value></s:Subcode></s:Code>"
				+ "<s:Reason><s:Text xml:lang=\"en-US\">Authentication Failure</s:Text></s:Reason><s:Detail><psf:error><psf:value>0x80048821</psf:value>"
				+ "<psf:internalerror><psf:code>0x80041012</psf:code><psf:text>The entered and stored passwords do not match.</psf:text></psf:internalerror>"
				+ "</psf:error></s:Detail></s:Fault></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String token = Base64.getEncoder().encodeToString((user + " " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
		ISSUED.add(token);
		call.answer(200, "application/soap+xml; charset=utf-8", ("<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body>"
			+ "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><wst:TokenType>urn:oasis:names:tc:SAML:1.0</wst:TokenType>"
			+ "<wst:RequestedSecurityToken><EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\" Id=\"Assertion0\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
			+ "<EncryptedKey><ds:KeyInfo><wsse:SecurityTokenReference xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
			+ "<wsse:KeyIdentifier>" + UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)) + "</wsse:KeyIdentifier></wsse:SecurityTokenReference></ds:KeyInfo>"
			+ "<CipherData><CipherValue>key-" + token + "</CipherValue></CipherData></EncryptedKey></ds:KeyInfo>"
			+ "<CipherData><CipherValue>" + token + "</CipherValue></CipherData></EncryptedData></wst:RequestedSecurityToken>"
			+ "</wst:RequestSecurityTokenResponse></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
	}
}
