/*
 * Extends dataset storage with a columns query that takes an IQuery object instead of CQL text and
 * a field list, capped at maxRows. It reports through success and error callbacks.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQuery;

public interface IDbDatasetQueryStorage extends IDbDatasetStorage  {
	void runColumnsQuery(IDataLayerRequestContext requestContext, IQuery cql, int maxRows, DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler);
}
