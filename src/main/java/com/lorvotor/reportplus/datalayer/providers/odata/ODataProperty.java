/*
 * Holds an immutable name and type pair, both set only in the constructor. It also tests whether
 * the type is a built-in Edm type by its prefix.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

public class ODataProperty {

	// #region Fields

	private String _name;

	private String setName(String value) {
		return _name = value;
	}

	public String getName() {
		return _name;
	}

	// ---------------------------------------------------------------

	private String _type;

	private String setType(String value) {
		return _type = value;
	}

	public String getType() {
		return _type;
	}

	// #endregion

	// #region Constructors

	public ODataProperty(String name, String type) {
		this.setName(name);
		this.setType(type);
	}

	// #endregion

	// #region Utilities

	public boolean isEdmType() {
		// The check is a case-sensitive prefix test; "Edm.String" gives true. A null type throws
		// NullPointerException.
		return this.getType().startsWith("Edm.");
	}

	// #endregion

}
