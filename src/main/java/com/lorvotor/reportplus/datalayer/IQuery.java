package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.engine.DatasetField;

import java.util.ArrayList;

/**
 * Generic query can be executed against a dataset.
 */
public interface IQuery {

  /**
   * resultFields is an array of DatasetField objects, which represent the fields returned from this query.
   */
  ArrayList<DatasetField> getResultFields();
}
