/*
 * Stores a single type string on a SalesForceParam subclass; setType stores the given value and
 * returns it unchanged.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

public class SalesForceStandardFilterInfo extends SalesForceParam {

 	private String _type;


	public SalesForceStandardFilterInfo() {
		super();
	}
	
	public String setType(String value) {
		_type = value;
		return value;
	}
	
	public String getType() {
		return _type;
	}
}
