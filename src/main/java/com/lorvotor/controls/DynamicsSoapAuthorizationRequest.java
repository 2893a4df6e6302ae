/*
 * Builds a SOAP 1.2 WS-Trust Issue request whose security header carries the user name and
 * password in a UsernameToken. It posts the request to the fixed sign-in URL rather than to the
 * organization. From the answer it reads the two cipher values and the key identifier of the
 * issued token. The organization's base URL serves only to pick the AppliesTo scope.
 * DynamicsSoapBodies later writes that token back into each organization call.
 */
package com.lorvotor.controls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

/**
 * Asks the Microsoft online sign-in service (WS-Trust) for a token of the online organization at
 * baseUrl with the user's name and password. The success block gets a DynamicsSoapAuthorization,
 * or null when the answer holds no token.
 */
public class DynamicsSoapAuthorizationRequest extends SoapRequestBase {
	static final String SIGN_IN_URL = "https://login.microsoftonline.com/RST2.srf";

	private String _baseUrl;
	private String _user;
	private String _password;

	public DynamicsSoapAuthorizationRequest(String key, String baseUrl, String user, String password, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, SIGN_IN_URL, null, success, error);
		_baseUrl = baseUrl;
		_user = user;
		_password = password;
	}

	/**
	 * The sign-in scope of the organization's region, from its host (crm.dynamics.com is North
	 * America, crm4 EMEA, crm5 Asia Pacific...).
	 */
	static String appliesTo(String baseUrl) {
		// Index 0 and index 1 both map to crmna, and a host without digits is read as region 1.
		String[] regions = { "crmna", "crmna", "crmsam", "crmcan", "crmemea", "crmapac", "crmoce", "crmjpn", "crmind", "crmgcc" };
		Matcher m = Pattern.compile("\\.crm(\\d*)\\.dynamics\\.com").matcher(baseUrl != null ? baseUrl : "");
		// For example, "org.crm4.dynamics.com" gives group "4", so region 4 yields
		// "urn:crmemea:dynamics.com". "org.crm.dynamics.com" has an empty group and takes region
		// 1, as do a null or non-matching URL.
		int region = m.find() && m.group(1).length() > 0 ? Integer.parseInt(m.group(1)) : 1;
		// Digits beyond the table, for example crm12, fall back to crmna. A digit run too long for
		// an int makes parseInt throw.
		return "urn:" + (region < regions.length ? regions[region] : "crmna") + ":dynamics.com";
	}

	@Override
	protected String resolveSoapAction() {
		// No SOAPAction is returned because the action travels in the a:Action header of this SOAP
		// 1.2 envelope.
		return null;
	}

	@Override
	protected String resolveContentTypeHeader() {
		// This is the SOAP 1.2 media type, matching the 2003/05 envelope namespace used below.
		return "application/soap+xml; charset=utf-8";
	}

	@Override
	protected String buildEnvelope() {
		// A new format is made per call because SimpleDateFormat keeps state, and the UTC zone
		// makes the literal Z in the pattern true.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		// The timestamp expires 3,600,000 ms, one hour, after it is created. The message id and
		// the token id are fresh random UUIDs on each build, and the user and password are
		// XML-escaped.
		return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
			+ "<s:Header>"
			+ "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
			+ "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
			+ "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
			+ "<a:To s:mustUnderstand=\"1\">" + SIGN_IN_URL + "</a:To>"
			+ "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
			+ "<u:Timestamp u:Id=\"_0\"><u:Created>" + format.format(new Date(now)) + "</u:Created><u:Expires>" + format.format(new Date(now + 60 * 60 * 1000)) + "</u:Expires></u:Timestamp>"
			+ "<o:UsernameToken u:Id=\"uuid-" + UUID.randomUUID() + "-1\"><o:Username>" + escape(_user) + "</o:Username><o:Password>" + escape(_password) + "</o:Password></o:UsernameToken>"
			+ "</o:Security></s:Header>"
			+ "<s:Body><trust:RequestSecurityToken xmlns:trust=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
			+ "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>" + appliesTo(_baseUrl) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
			+ "<trust:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</trust:RequestType>"
			+ "</trust:RequestSecurityToken></s:Body></s:Envelope>";
	}

	@Override
	protected Object parseResponse(String xml) throws Exception {
		Document document = parseXml(xml);
		// the encrypted key's cipher value comes first in the token, the assertion's second
		ArrayList<org.w3c.dom.Element> ciphers = elements(document, "CipherValue");
		String keyIdentifier = firstText(document, "KeyIdentifier");
		// Fewer than two cipher values or a missing key identifier is reported as a null success,
		// not through the error block.
		if (ciphers.size() < 2 || keyIdentifier == null)
			return null;
		return new DynamicsSoapAuthorization(ciphers.get(0).getTextContent(), ciphers.get(1).getTextContent(), keyIdentifier);
	}
}
