/*
 * Declares the payload key names for max page size, next link and item count, which differ by
 * protocol version.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

abstract class  ODataParameterNameResolver {

	public abstract String getMaxPageSize();
	public abstract String getNextLink();
	public abstract String getItemsCount();

}
