package com.lorvotor.controls;

import java.util.ArrayList;

/**
 * A CRM ticket for an organization of an on-premises server (RetrieveCrmTicket of the discovery
 * service); the success block gets the list of tickets the answer holds, or null when it holds
 * none.
 */
public class DynamicsNTLMCrmTicketRequest extends SoapRequestBase {
	private String _user;
	private String _password;
	private String _domain;
	private String _organization;

	public DynamicsNTLMCrmTicketRequest(String baseUrl, String user, String password, String domain, RequestSuccessBlock success, RequestErrorBlock error) {
		super("crmticket", DynamicsNTLMSoapBodies.discoveryServiceUrl(baseUrl), new RQCredentials(user, password, domain), success, error);
		_user = user;
		_password = password;
		_domain = domain;
	}

	public String setOrganization(String value) {
		_organization = value;
		return value;
	}

	@Override
	protected String resolveSoapAction() {
		return DynamicsNTLMSoapBodies.DISCOVERY_NS + "/Execute";
	}

	@Override
	protected String buildEnvelope() {
		String userId = _domain != null && _domain.length() > 0 ? _domain + "\\" + _user : _user;
		return envelope(null, "<Execute xmlns=\"" + DynamicsNTLMSoapBodies.DISCOVERY_NS + "\"><Request xsi:type=\"RetrieveCrmTicketRequest\">"
			+ "<OrganizationName>" + escape(_organization) + "</OrganizationName>"
			+ "<UserId>" + escape(userId) + "</UserId><Password>" + escape(_password) + "</Password>"
			+ "</Request></Execute>");
	}

	@Override
	protected Object parseResponse(String xml) throws Exception {
		ArrayList tickets = new ArrayList();
		for (org.w3c.dom.Element ticket : elements(parseXml(xml), "CrmTicket"))
			tickets.add(ticket.getTextContent());
		return tickets.size() > 0 ? tickets : null;
	}
}
