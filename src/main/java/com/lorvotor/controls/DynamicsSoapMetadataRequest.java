/*
 * Builds a metadata Execute call for an online organization through DynamicsSoapBodies. It asks
 * for all entities when no entity is set, or for one entity's attributes and relationships once
 * one is. In both cases the metadata is retrieved as currently published rather than as if
 * unpublished changes were applied.
 */
package com.lorvotor.controls;

/**
 * Metadata of an online organization: every entity (RetrieveAllEntities) or, once an entity is
 * set, that entity's attributes and relationships (RetrieveEntity). The success block gets the
 * answer text.
 */
public class DynamicsSoapMetadataRequest extends DynamicsSoapRequestBase {
	private static final String METADATA_NS = "http://schemas.microsoft.com/xrm/2011/Metadata";
	private static final String SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

	private String _entity;

	public DynamicsSoapMetadataRequest(String key, DynamicsSoapAuthorization authorization, String baseUrl, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, authorization, baseUrl, success, error);
	}

	public String setEntity(String value) {
		_entity = value;
		return value;
	}

	@Override
	protected String buildEnvelope() {
		// Both requests share this RetrieveAsIfPublished false parameter.
		String notPublished = DynamicsSoapBodies.parameter("RetrieveAsIfPublished", "boolean", SCHEMA_NS, "false");
		if (_entity == null)
			return DynamicsSoapBodies.execute(getAuthorization(), resolveURL(), "RetrieveAllEntities", DynamicsSoapBodies.parameter("EntityFilters", "EntityFilters", METADATA_NS, "Entity") + notPublished);
		// The entity is looked up by LogicalName, and its value is escaped because parameter
		// inserts values as they are. MetadataId carries the fixed EMPTY_GUID.
		return DynamicsSoapBodies.execute(getAuthorization(), resolveURL(), "RetrieveEntity",
			DynamicsSoapBodies.parameter("EntityFilters", "EntityFilters", METADATA_NS, "Attributes Relationships")
			+ DynamicsSoapBodies.parameter("MetadataId", "guid", "http://schemas.microsoft.com/2003/10/Serialization/", DynamicsSoapBodies.EMPTY_GUID)
			+ notPublished
			+ DynamicsSoapBodies.parameter("LogicalName", "string", SCHEMA_NS, escape(_entity)));
	}
}
