/*
 * Declares a single asynchronous contract that evaluates a dataset query in a data-layer context;
 * nothing is returned, so the outcome arrives through the success or error block.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQuery;

public abstract interface DatasetQueryEvaluator{



    public abstract void evaluateDatasetQuery(IDataLayerContext context, DatasetQuery query, DataLayerObjectSuccessBlock complete, DataLayerErrorBlock error);
}
