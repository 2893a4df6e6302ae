/*
 * Creates a dataset query visitor bound to a given data layer context.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.IDataLayerContext;

public interface IQueryVisitorFactory {
	public BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext context);
}
