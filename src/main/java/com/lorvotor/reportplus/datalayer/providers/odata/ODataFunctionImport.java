package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.NativeStringUtility;

import java.util.ArrayList;

/// Represents a parsed OData function import.
public abstract class ODataFunctionImport extends ODataQualifiedElement
{
	public ODataFunctionImport(String theNamespace, String name) {
		super(theNamespace, name);
	}

	/// Resolves the return type of the function import.
	public abstract String resolveReturnType();

	/// Resolves the parameters of the function import.
	public abstract ArrayList resolveParameters() ;

	/// Gets the flag indicating if the return value of function is a collection.
	public boolean getReturnsCollection() {
		// A null return type counts as not a collection.
		String returnType = resolveReturnType();
		if (returnType != null) {
			return NativeStringUtility.startsWith(returnType, "Collection(");
		}
		return false;
	}

	/// Resolves the return type of the function import when the return value is not collection.
	public String resolveSingleValuedReturnType() {
		String returnType = resolveReturnType();
		// 11 is the length of "Collection(" and 12 adds the closing ")". For example,
		// "Collection(Edm.String)" (22 chars) gives "Edm.String". Null and non-collection types
		// are returned unchanged.
		if (returnType != null && NativeStringUtility.startsWith(returnType, "Collection(")) {
			// Strips the leading "Collection(" and the trailing ")"
			returnType = NativeStringUtility.substring(returnType, 11, returnType.length() - 12);
		}
		return returnType;
	}
}
