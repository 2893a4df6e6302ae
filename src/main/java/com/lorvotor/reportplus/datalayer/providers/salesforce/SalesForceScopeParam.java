/*
 * Holds one string value for a SalesForceParam whose getName reports "scope"; setValue stores the
 * value and returns it unchanged.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

public class SalesForceScopeParam extends SalesForceParam {

	private String _value;


	public SalesForceScopeParam() {
		super();
	}

	@Override
	public String getName() {
		return "scope";
	}
	
	public String setValue(String value) {
		_value = value;
		return value;
	}
	
	public String getValue() {
		return _value;
	}
}
