package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Retrieve call of the Marketing Cloud SOAP API, at the soap_instance_url of the token, with the
 * token in the fueloauth header. filterXml is a Filter element as the filter builder writes it;
 * a continue request id asks for the next page of an earlier answer. The success block gets the
 * answer as a NativeXmlProxy (OverallStatus, RequestID, Results).
 */
public class SalesForceMarketingCloudRetrieveRequest extends OAuthRequestBase {
	private String _accountId;
	private String _continueRequestId;
	private String _objectType;
	private ArrayList _objectProperties;
	private String _filterXml;
	private GenericOAuthProvider _oauthProvider;

	public SalesForceMarketingCloudRetrieveRequest(String accountId, String continueRequestId, String objectType, ArrayList objectProperties, String filterXml, GenericOAuthProvider oauthProvider, TokenState token, RequestSuccessBlock success, RequestErrorBlock error) {
		super("retrieve", token, success, error);
		_accountId = accountId;
		_continueRequestId = continueRequestId;
		_objectType = objectType;
		_objectProperties = objectProperties;
		_filterXml = filterXml;
		_oauthProvider = oauthProvider;
	}

	@Override
	protected OAuthProvider resolveProvider(String contextId, TokenState token) {
		return _oauthProvider;
	}

	@Override
	public String resolveURL() {
		return SoapRequestBase.joinUrl(resolveTokenState().getToken().resolveStringForKey("soap_instance_url"), "/Service.asmx");
	}

	@Override
	public SessionHTTPMethod resolveHTTPMethod() {
		return SessionHTTPMethod.POST;
	}

	@Override
	protected String resolveContentTypeHeader() {
		return "text/xml; charset=utf-8";
	}

	@Override
	public HashMap resolveAdditionalHeaderFields() {
		HashMap headers = new HashMap();
		headers.put("SOAPAction", "Retrieve");
		return headers;
	}

	@Override
	public SessionResponseType resolveResponseType() {
		return SessionResponseType.XML;
	}

	@Override
	public String resolvePostContent() {
		StringBuilder request = new StringBuilder("<RetrieveRequest>");
		if (_accountId != null)
			request.append("<ClientIDs><ID>").append(SoapRequestBase.escape(_accountId)).append("</ID></ClientIDs>");
		request.append("<ObjectType>").append(SoapRequestBase.escape(_objectType)).append("</ObjectType>");
		if (_objectProperties != null) {
			for (Object property : _objectProperties)
				request.append("<Properties>").append(SoapRequestBase.escape(property)).append("</Properties>");
		}
		if (_filterXml != null)
			request.append(_filterXml);
		if (_continueRequestId != null)
			request.append("<ContinueRequest>").append(SoapRequestBase.escape(_continueRequestId)).append("</ContinueRequest>");
		request.append("</RetrieveRequest>");
		// read here, after a refresh, so the current token goes
		String token = resolveTokenState().getToken().getAccessToken();
		return SoapRequestBase.envelope("<fueloauth xmlns=\"http://exacttarget.com\">" + SoapRequestBase.escape(token) + "</fueloauth>",
			"<RetrieveRequestMsg xmlns=\"http://exacttarget.com/wsdl/partnerAPI\">" + request + "</RetrieveRequestMsg>");
	}
}
