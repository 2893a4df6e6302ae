package com.lorvotor.reportplus.datalayer.providers.odata;

import java.util.ArrayList;

/// Represents a parsed OData function import of version 4.
public class ODataFunctionImportV4 extends ODataFunctionImport
{
	private String _functionQName;
	/// Represents the qualified name of referenced function.
	private String setFunctionQName(String value) {
		_functionQName = value;
		return value;
	}

	public String getFunctionQName() {
		return _functionQName;
	}

	private ODataFunction _function;
	/// Represents the function referenced by current instance.
	private ODataFunction setFunction(ODataFunction value) {
		_function = value;
		return value;
	}

	public ODataFunction getFunction() {
		return _function;
	}

	/// Creates instance of <see cref="ODataFunctionImportV4"/> class.
	public ODataFunctionImportV4(String theNamespace, String name, String functionQName, ODataFunction function) {
		// function must be non-null before resolveReturnType or resolveParameters is called,
		// because both read through it.
		super(theNamespace, name);
		setFunctionQName(functionQName);
		setFunction(function);
	}

	@Override
	public String resolveReturnType() {
		// The import has no signature of its own. Its return type and parameters are those of the
		// referenced function.
		return this.getFunction().getReturnType();
	}

	@Override
	public ArrayList resolveParameters() {
		return this.getFunction().getParameters();
	}
}
