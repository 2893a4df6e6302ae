package com.lorvotor.reportplus.datalayer.providers.odata;

/// Represents a parsed OData navigation property of version 4.
public class ODataNavigationPropertyV4 extends ODataBaseNavigationProperty
{
	private String _type;
	/// Reflects the type attribute.
	private String setType(String value) {
		_type = value;
		return value;
	}

	public String getType() {
		return _type;
	}

	private String _partner;
	/// The name of the inverse navigationProperty on the entity type specified by type.
	private String setPartner(String value) {
		_partner = value;
		return value;
	}

	public String getPartner() {
		return _partner;
	}

	/**
	 * type comes before partner. Both are strings, so swapped arguments still compile.
	 */
	public ODataNavigationPropertyV4(String name, String type, String partner) {
		super(name);
		this.setType(type);
		this.setPartner(partner);
	}
}
