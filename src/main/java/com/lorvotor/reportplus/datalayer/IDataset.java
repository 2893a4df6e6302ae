package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;

import java.util.ArrayList;

/**
 * Represents a dataset that can execute queries
 */
public interface IDataset {

  /**
   * If any, returns the dataset cache key, null otherwise
   */
  String setCacheKey(String value);

  /**
   * Returns the key set through setCacheKey. Per that method's note, null means the dataset has no
   * cache key, so check before using the result as a key.
   */
  String getCacheKey();

  /**
   * True if it is an in-memory dataset, false otherwise
   */
  boolean isMemoryDataset();

  /**
   * Describes the dataset's fields. The rows themselves are read through iterator or the copy
   * methods.
   */
  DatasetMetadata getMetadata();

  /**
   * Returns a subset of the dataset as dashboards data table, max to maxRows.
   * This is used by the designer to fill dropdowns, etc
   *
   * @param maxRows - number of rows to copy at max
   */
  void getTabularData(IDataLayerContext context, IDataLayerRequestContext request, int maxRows, DataLayerInMemoryTableSuccessBlock success, DataLayerErrorBlock error);

  /**
   * Gets distinct values for a specific field from the dataset
   *
   * @param fieldName       - Field to get values for
   * @param dataType        - Field data type
   * @param values          - Values that should be included in the query (conditions)
   * @param valuesAscending - True if values should be ordered ascending
   * @param limit           - Maximum distinct values
   */
  void getFieldDistinctValues(IDataLayerContext context, IDataLayerRequestContext request, String fieldName, DashboardDataType dataType, ArrayList<String> values, boolean valuesAscending, Number limit, DataLayerInMemoryTableSuccessBlock success, DataLayerErrorBlock error);

  /**
   * Loads the data from the current dataset into the target loader.
   */
  void copyToLoader(IDataLayerContext context, IDataLayerRequestContext request, IDataLoader loader, DataLayerSuccessBlock success, DataLayerErrorBlock error);

  /**
   * Returns IDatasetIterator to iterate through dataset rows.
   */
  IDatasetIterator iterator(DataLayerErrorBlock error);
}
