/*
 * An ODataProperty that also carries a direction mode and a nullability flag. Both are set once in
 * the constructor and have no public setter.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

public class ODataParameter extends ODataProperty {

	// #region Fields

	private ODataParameterMode _mode = ODataParameterMode.__DEFAULT;

	private ODataParameterMode setMode(ODataParameterMode value) {
		return _mode = value;
	}

	public ODataParameterMode getMode() {
		return _mode;
	}

	// ---------------------------------------------------------------

	private boolean _isNullable;

	private boolean setIsNullable(boolean value) {
		return _isNullable = value;
	}

	public boolean getIsNullable() {
		return _isNullable;
	}

	// #endregion

	// #region Constructors

	public ODataParameter(String name, String type, ODataParameterMode mode, boolean isNullable) {
		super(name, type);

		this.setMode(mode);
		this.setIsNullable(isNullable);
	}

	// #endregion

	// #region Utilities

	public boolean isInputParameter() {
		// True for IN and IN_OUT; false for OUT and for a null mode.
		return this.getMode() == ODataParameterMode.ODATA_PARAMETER_MODE_IN || this.getMode() == ODataParameterMode.ODATA_PARAMETER_MODE_IN_OUT;
	}

	// #endregion

}
