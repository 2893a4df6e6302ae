package com.lorvotor.reportplus.datalayer;

import java.util.Calendar;

/**
 * Dataset iterator. The semantics is like IDataRecord used by ADO.NET
 */
public interface IDatasetIterator {

  /**
   * Moves to the next item in the dataset. Returns zero on success or negative error code on error.
   * On end of result returns 1.
   */
  int moveNext(DataLayerErrorBlock error);

  /**
   * Returns the numeric value of the column.
   * Index of the first column is 0. On error NaN is returned.
   */
  double getNumberValue(int columnIndex);

  /**
   * Returns the object value of the column.
   * Index of the first column is 0. On error null is returned.
   */
  Object getObjectValue(int columnIndex);

  /**
   * Returns the date time value of the column.
   * Index of the first column is 0. On error null is returned.
   */
  Calendar getDateTimeValue(int columnIndex);
}
