package com.lorvotor.controls;

/**
 * An Execute call of an online organization service (SOAP 1.2, the token in the envelope, no
 * challenge); the success block gets the answer text.
 */
abstract class DynamicsSoapRequestBase extends SoapRequestBase {
	private DynamicsSoapAuthorization _authorization;

	DynamicsSoapRequestBase(String key, DynamicsSoapAuthorization authorization, String baseUrl, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, DynamicsSoapBodies.organizationServiceUrl(baseUrl), null, success, error);
		_authorization = authorization;
	}

	DynamicsSoapAuthorization getAuthorization() {
		return _authorization;
	}

	@Override
	protected String resolveSoapAction() {
		return null;
	}

	@Override
	protected String resolveContentTypeHeader() {
		return "application/soap+xml; charset=utf-8";
	}

	@Override
	protected Object parseResponse(String xml) {
		return xml;
	}
}
