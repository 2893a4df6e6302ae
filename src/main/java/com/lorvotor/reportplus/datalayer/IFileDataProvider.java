package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

/**
 * Non-relational data providers that provide flat data that are loaded as tabular data also implement this interface
 */
public interface IFileDataProvider extends ITableDataProvider {

  /**
   * Content types this provider can load as tabular data.
   */
  ArrayList<String> getSupportedContentTypes();
}
