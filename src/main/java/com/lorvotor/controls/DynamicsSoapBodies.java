/*
 * Builds the SOAP 1.2 text for calls to an online organization service. execute wraps an
 * organization request name and its parameters into an Execute body. parameter builds each typed
 * key-value pair for it. envelope adds WS-Addressing headers and a WS-Security header holding the
 * token that DynamicsSoapAuthorizationRequest obtained. The paging fetch query is built
 * separately, to be sent through such a request.
 */
package com.lorvotor.controls;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * SOAP text for an online organization service (XRMServices/2011/Organization.svc, SOAP 1.2 with
 * WS-Addressing and the issued token in the WS-Security header).
 */
public class DynamicsSoapBodies {
	static final String EXECUTE_ACTION = "http://schemas.microsoft.com/xrm/2011/Contracts/Services/IOrganizationService/Execute";
	static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

	/**
	 * The fetch query of one page: count rows of page (from 1), after the row the paging cookie
	 * marks when there is one, with the total record count.
	 */
	public static String getFetchXmlRequest(String entity, String fetchXml, int count, int page, String pagingCookie, boolean distinct) {
		// For example, entity "account", count 50, page 2, no cookie and not distinct give "<fetch
		// mapping='logical' count='50' page='2' returntotalrecordcount='true'><entity
		// name='account'>" plus fetchXml and the closing tags. fetchXml is inserted unescaped
		// because it holds the inner elements. The cookie is escaped because it sits inside a
		// single-quoted attribute.
		return "<fetch mapping='logical' count='" + count + "' page='" + page + "' returntotalrecordcount='true'"
			+ (distinct ? " distinct='true'" : "")
			+ (pagingCookie != null && pagingCookie.length() > 0 ? " paging-cookie='" + SoapRequestBase.escape(pagingCookie) + "'" : "")
			+ "><entity name='" + SoapRequestBase.escape(entity) + "'>" + fetchXml + "</entity></fetch>";
	}

	static String organizationServiceUrl(String baseUrl) {
		return SoapRequestBase.joinUrl(baseUrl, "/XRMServices/2011/Organization.svc");
	}

	/**
	 * An Execute call of an organization request with its parameters (KeyValuePairOfstringanyType
	 * elements, prefixes a: contracts, b: collections, i: schema instance).
	 */
	static String execute(DynamicsSoapAuthorization authorization, String url, String requestType, String parameters) {
		// requestType fills both the i:type, with Request appended, and RequestName. For example,
		// "RetrieveMultiple" gives a:RetrieveMultipleRequest. The parameters are pasted in
		// unescaped, so callers build them with parameter or escape their values themselves.
		String body = "<Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+ "<request i:type=\"a:" + requestType + "Request\" xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\">"
			+ "<a:Parameters xmlns:b=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">" + parameters + "</a:Parameters>"
			+ "<a:RequestId i:nil=\"true\"/><a:RequestName>" + requestType + "</a:RequestName></request></Execute>";
		return envelope(authorization, url, EXECUTE_ACTION, body);
	}

	static String parameter(String key, String type, String typeNamespace, String value) {
		// The key and value go in as they are, so callers escape string values, as the metadata
		// request does with the entity name. Each pair declares its own c: prefix, so parameters
		// whose types come from different namespaces can sit side by side.
		return "<a:KeyValuePairOfstringanyType><b:key>" + key + "</b:key><b:value i:type=\"c:" + type + "\" xmlns:c=\"" + typeNamespace + "\">"
			+ value + "</b:value></a:KeyValuePairOfstringanyType>";
	}

	static String envelope(DynamicsSoapAuthorization authorization, String url, String action, String body) {
		// A fresh UTC format is made on each call, so the literal Z in the pattern holds.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		// The timestamp lives 300,000 ms, five minutes. The inner EncryptedKey carries the key
		// identifier and the first cipher value, and the outer CipherData carries the second, the
		// same order in which they were read from the sign-in answer. authorization must not be
		// null, and body is inserted as is.
		return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
			+ "<s:Header>"
			+ "<a:Action s:mustUnderstand=\"1\">" + action + "</a:Action>"
			+ "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
			+ "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
			+ "<a:To s:mustUnderstand=\"1\">" + SoapRequestBase.escape(url) + "</a:To>"
			+ "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
			+ "<u:Timestamp u:Id=\"_0\"><u:Created>" + format.format(new Date(now)) + "</u:Created><u:Expires>" + format.format(new Date(now + 5 * 60 * 1000)) + "</u:Expires></u:Timestamp>"
			+ "<EncryptedData Id=\"Assertion0\" Type=\"http://www.w3.org/2001/04/xmlenc#Element\" xmlns=\"http://www.w3.org/2001/04/xmlenc#\">"
			+ "<EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#tripledes-cbc\"/>"
			+ "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><EncryptedKey>"
			+ "<EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p\"/>"
			+ "<ds:KeyInfo Id=\"keyinfo\"><wsse:SecurityTokenReference xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
			+ "<wsse:KeyIdentifier EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\" ValueType=\"http://docs.oasis-open.org/wss/oasis-wss-soap-message-security-1.1#ThumbprintSHA1\">"
			+ SoapRequestBase.escape(authorization.getKeyIdentifier()) + "</wsse:KeyIdentifier></wsse:SecurityTokenReference></ds:KeyInfo>"
			+ "<CipherData><CipherValue>" + SoapRequestBase.escape(authorization.getSecurityToken0()) + "</CipherValue></CipherData>"
			+ "</EncryptedKey></ds:KeyInfo>"
			+ "<CipherData><CipherValue>" + SoapRequestBase.escape(authorization.getSecurityToken1()) + "</CipherValue></CipherData>"
			+ "</EncryptedData></o:Security></s:Header>"
			+ "<s:Body>" + body + "</s:Body></s:Envelope>";
	}
}
