package com.lorvotor.reportplus.datalayer;

/**
 * Saving takes a cache key; IDatasetService.loadDataset reads datasets back by path.
 */
public interface IInMemoryDataset extends IDataset {

  /**
   * Saves this dataset in path.
   */
  void saveInFile(IDataLayerContext context, String cacheKey, DataLayerSuccessBlock success, DataLayerErrorBlock error);
}
