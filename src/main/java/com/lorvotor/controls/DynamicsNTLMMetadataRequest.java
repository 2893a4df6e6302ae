package com.lorvotor.controls;

/**
 * Metadata of an on-premises organization: every entity (RetrieveAllEntities) or, once an entity
 * is set, that entity with its attributes and relationships (RetrieveEntity). The success block
 * gets the answer text.
 */
public class DynamicsNTLMMetadataRequest extends DynamicsNTLMRequestBase {
	private String _entity;

	public DynamicsNTLMMetadataRequest(String baseUrl, String user, String password, String domain, RequestSuccessBlock success, RequestErrorBlock error) {
		super("metadata", DynamicsNTLMSoapBodies.metadataServiceUrl(baseUrl), user, password, domain, success, error);
	}

	public String setEntity(String value) {
		_entity = value;
		return value;
	}

	@Override
	protected String resolveSoapAction() {
		return DynamicsNTLMSoapBodies.WEB_SERVICES_NS + "/Execute";
	}

	@Override
	protected String buildEnvelope() {
		String request = _entity == null
			? "<Request xsi:type=\"RetrieveAllEntitiesRequest\"><MetadataItems>EntityOnly</MetadataItems><RetrieveAsIfPublished>false</RetrieveAsIfPublished></Request>"
			: "<Request xsi:type=\"RetrieveEntityRequest\"><LogicalName>" + escape(_entity) + "</LogicalName>"
				+ "<EntityItems>IncludeAttributes IncludeRelationships</EntityItems><RetrieveAsIfPublished>false</RetrieveAsIfPublished></Request>";
		return authenticatedEnvelope("<Execute xmlns=\"" + DynamicsNTLMSoapBodies.WEB_SERVICES_NS + "\">" + request + "</Execute>");
	}
}
