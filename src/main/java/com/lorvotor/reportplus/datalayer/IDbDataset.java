package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 * Represents persistent repository for the dataset
 */
public interface IDbDataset extends IDataset {

  /**
   * Builds the IQuery objects that runQuery, runTabularDataQuery and runLoaderQuery take.
   */
  IQueryGenerator getQueryGenerator();

  /**
   * If it is custom sql it returns the file path.
   * For in-memory dataset it returns null.
   */
  String getFilePath();

  /**
   * Runs a query against this dataset to create a new dataset
   */
  void runQuery(IDataLayerContext context, IDataLayerRequestContext request, IQuery query, final DataLayerTransformDatasetSuccessBlock success, final DataLayerErrorBlock error);

  /**
   * Runs a query against this dataset to create an in-memory table
   */
  void runTabularDataQuery(IDataLayerContext context, IDataLayerRequestContext request, IQuery query, int maxRows, final DataLayerInMemoryTableSuccessBlock success, DataLayerErrorBlock error);

  /**
   * Runs a query against this dataset and copies the result into a data loader
   *
   * @param parameters                       - parameters for query parameterization, if any
   * @param loader                           - dataset data loader that receives the query result
   */
  void runLoaderQuery(IDataLayerContext context, IDataLayerRequestContext request, IQuery query, HashMap parameters, IDataLoader loader, final DataLayerSuccessBlock success, final DataLayerErrorBlock error);

  /**
   * This should be called so that the dataset is never deleted when the object is released
   */
  void keepData();
}
