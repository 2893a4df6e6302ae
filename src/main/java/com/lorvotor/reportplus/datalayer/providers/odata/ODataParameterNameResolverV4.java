package com.lorvotor.reportplus.datalayer.providers.odata;

/**
 * Keys for version 4 payloads; the next link and count keys carry an "@" prefix.
 */
class ODataParameterNameResolverV4 extends ODataParameterNameResolver {

	public String getMaxPageSize() {
		return "odata.maxpagesize";
	}

	public String getNextLink() {
		return "@odata.nextLink";
	}

	public String getItemsCount() {
		return "@odata.count";
	}
}
