package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;

import java.util.ArrayList;

/**
 * Dataset service used for accessing datasets
 */
public interface IDatasetService {

  /**
   * Gets new data loader to be used for copying data to dataset
   *
   * @param useDatabase - true, if the dataset will be large and dataset database should be used
   */
  IDataLoader getNewDataLoader(boolean useDatabase, boolean copyMode, IDataLayerUserContext userContext);

  /**
   * Loads in-memory dataset
   *
   * @param path - path to in-memory dataset
   */
  IDataset loadDataset(String path, DataLayerErrorBlock error);

  /**
   * Builds storage for the given column schema. cacheStorage marks storage used for caching.
   * Failures go to the error block.
   */
  IDbDatasetStorage getNewDatasetStorage(ArrayList<TableSchemaColumn> schema, boolean cacheStorage, IDataLayerUserContext userContext, DataLayerErrorBlock error);

  /**
   * Closes every dataset connection in one call; close below takes one cache key.
   */
  void closeAllDatasetConnections();

  /**
   * Picks the dataset by its cache key string, not by an IDataset instance.
   */
  void close(String cacheKey);
}
