package com.lorvotor.controls;

/**
 * SOAP text for an on-premises server's 2007 services (CrmService, MetadataService,
 * CrmDiscoveryService), reached with Windows (NTLM) credentials.
 */
public class DynamicsNTLMSoapBodies {
	static final String WEB_SERVICES_NS = "http://schemas.microsoft.com/crm/2007/WebServices";
	static final String CORE_TYPES_NS = "http://schemas.microsoft.com/crm/2007/CoreTypes";
	static final String DISCOVERY_NS = "http://schemas.microsoft.com/crm/2007/CrmDiscoveryService";

	/**
	 * The fetch query of one page: count rows of page (from 1), after the row the paging cookie
	 * marks when there is one.
	 */
	public static String getFetchXmlRequest(String entity, String fetchXml, int count, int page, String pagingCookie, boolean distinct) {
		return "<fetch mapping='logical' count='" + count + "' page='" + page + "'"
			+ (distinct ? " distinct='true'" : "")
			+ (pagingCookie != null && pagingCookie.length() > 0 ? " paging-cookie='" + SoapRequestBase.escape(pagingCookie) + "'" : "")
			+ "><entity name='" + SoapRequestBase.escape(entity) + "'>" + fetchXml + "</entity></fetch>";
	}

	static String crmServiceUrl(String baseUrl) {
		return SoapRequestBase.joinUrl(baseUrl, "/MSCRMServices/2007/CrmService.asmx");
	}

	static String metadataServiceUrl(String baseUrl) {
		return SoapRequestBase.joinUrl(baseUrl, "/MSCRMServices/2007/MetadataService.asmx");
	}

	static String discoveryServiceUrl(String baseUrl) {
		return SoapRequestBase.joinUrl(baseUrl, "/MSCRMServices/2007/AD/CrmDiscoveryService.asmx");
	}

	/**
	 * The CrmAuthenticationToken header naming the organization (and its ticket when there is one).
	 */
	static String authenticationHeader(String organization, String crmTicket) {
		return "<CrmAuthenticationToken xmlns=\"" + WEB_SERVICES_NS + "\">"
			+ "<AuthenticationType xmlns=\"" + CORE_TYPES_NS + "\">0</AuthenticationType>"
			+ (crmTicket != null ? "<CrmTicket xmlns=\"" + CORE_TYPES_NS + "\">" + SoapRequestBase.escape(crmTicket) + "</CrmTicket>" : "")
			+ "<OrganizationName xmlns=\"" + CORE_TYPES_NS + "\">" + SoapRequestBase.escape(organization) + "</OrganizationName>"
			+ "<CallerId xmlns=\"" + CORE_TYPES_NS + "\">00000000-0000-0000-0000-000000000000</CallerId>"
			+ "</CrmAuthenticationToken>";
	}
}
