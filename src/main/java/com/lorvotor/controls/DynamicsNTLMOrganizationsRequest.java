/*
 * Lists the organization names an on-premises server knows, through the discovery service with
 * NTLM credentials. The envelope needs no organization, so it carries no authentication header.
 * The answer's OrganizationDetail elements are read in document order.
 */
package com.lorvotor.controls;

import java.util.ArrayList;

/**
 * The organizations of an on-premises server (RetrieveOrganizations of the discovery service);
 * the success block gets the list of their names.
 */
public class DynamicsNTLMOrganizationsRequest extends SoapRequestBase {
	public DynamicsNTLMOrganizationsRequest(String baseUrl, String user, String password, String domain, RequestSuccessBlock success, RequestErrorBlock error) {
		super("organizations", DynamicsNTLMSoapBodies.discoveryServiceUrl(baseUrl), new RQCredentials(user, password, domain), success, error);
	}

	@Override
	protected String resolveSoapAction() {
		return DynamicsNTLMSoapBodies.DISCOVERY_NS + "/Execute";
	}

	@Override
	protected String buildEnvelope() {
		// A null header part is passed, since this call names no organization or ticket.
		return envelope(null, "<Execute xmlns=\"" + DynamicsNTLMSoapBodies.DISCOVERY_NS + "\"><Request xsi:type=\"RetrieveOrganizationsRequest\"/></Execute>");
	}

	@Override
	protected Object parseResponse(String xml) throws Exception {
		ArrayList organizations = new ArrayList();
		// Each OrganizationDetail adds one entry, whatever childText returns for it. An answer
		// without details gives an empty list, not null.
		for (org.w3c.dom.Element detail : elements(parseXml(xml), "OrganizationDetail"))
			organizations.add(childText(detail, "OrganizationName"));
		return organizations;
	}
}
