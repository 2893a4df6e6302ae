/*
 * Key names for version 3 payloads. The next link and count keys here carry no "@" prefix.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

class ODataParameterNameResolverV3 extends ODataParameterNameResolver {

	public String getMaxPageSize() {
		return "maxpagesize";
	}

	public String getNextLink() {
		return "odata.nextLink";
	}

	/**
	 * ODataPagingTopStrategy reads the total row count under this key.
	 */
	public String getItemsCount() {
		return "odata.count";
	}

}
