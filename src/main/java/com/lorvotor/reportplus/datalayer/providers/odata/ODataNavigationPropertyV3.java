/*
 * Version 3 navigation property holding the association name and both role names as passed to the
 * constructor; the setters are private, so these values cannot change afterwards.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

/// Represents a parsed OData navigation property of version 3.
public class ODataNavigationPropertyV3 extends ODataBaseNavigationProperty
{
	private String _relationship;
	/// Represents internal association name.
	private String setRelationship(String value) {
		_relationship = value;
		return value;
	}

	public String getRelationship() {
		return _relationship;
	}

	private String _toRole;
	/// Represents toRole attribute.
	private String setToRole(String value) {
		_toRole = value;
		return value;
	}

	public String getToRole() {
		return _toRole;
	}

	private String _fromRole;
	/// Represents fromRole attribute.
	private String setFromRole(String value) {
		_fromRole = value;
		return value;
	}

	public String getFromRole() {
		return _fromRole;
	}

	/**
	 * Note the argument order: toRole comes before fromRole; values are stored without checks, so
	 * nulls reach the getters unchanged.
	 */
	public ODataNavigationPropertyV3(String name, String relationship, String toRole, String fromRole) {
		super(name);
		this.setRelationship(relationship);
		this.setToRole(toRole);
		this.setFromRole(fromRole);
	}
}
