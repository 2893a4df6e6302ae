/*
 * Holds a version 3 function import whose return type and parameters live on the instance itself;
 * the base class reads them through resolveReturnType and resolveParameters.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import java.util.ArrayList;

/// Represents a parsed OData function import version 3.
public class ODataFunctionImportV3 extends ODataFunctionImport
{
	private String _returnType;
	/// Represents the function return type name.
	public String setReturnType(String value) {
		_returnType = value;
		return value;
	}

	public String getReturnType() {
		return _returnType;
	}

	/**
	 * Starts empty in the constructor and grows only through addParameter; resolveParameters
	 * returns this same list, not a copy.
	 */
	private ArrayList _parameters;

	public ODataFunctionImportV3(String theNamespace, String name, String returnType) {
		super(theNamespace, name);
		this.setReturnType(returnType);
		_parameters = new ArrayList();
	}
	
	public void addParameter(ODataParameter parameter) {
		_parameters.add(parameter);
	}

	@Override
	public String resolveReturnType() {
		return this.getReturnType();
	}

	@Override
	public ArrayList resolveParameters() {
		return _parameters;
	}
}
