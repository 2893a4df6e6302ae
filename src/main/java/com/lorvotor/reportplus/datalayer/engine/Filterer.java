package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;

/**
 * This class provides facilities for filtering DataTable objects in memory. It performs processing
 * of the dashboard model's Filter objects.
 */
public class Filterer {
  /**
   * Applies the specified filters to a data table and returns a new one with only the non-filtered
   * out rows.
   * @param filtersMapping For every column in the data table, the corresponding filter in the specified filters ArrayList. Negative values mean that the data column is not filtered.
   * @param filters The dashboard ArrayList of filter objects that are to be applied.
   * @param table The data table to which the filters are to be applied.
   * @return A new InMemoryDataTable containing only the rows that match the filters.
   */
  public static InMemoryDataTable filter(
          int[] filtersMapping,
          ArrayList filters,
          InMemoryDataTable table) {
    // Scanned rows stop before the totals row, which sits last. The result is therefore always
    // built with no totals row.
    int rowCount = table.getRowCount();
    if (table.getHasTotalsRow())
        // The totals row is not processed and is left out of the result:
        rowCount--;

    //-- Replace filters that refer to complex field aggregations (above avg, top 3, etc)
    //-- with corresponding simplified filters

    filters = simplifyFilters(
      filtersMapping,
      filters,
      table);

    //-- Apply the simplified filters

    int columnCount = table.getColumnCount();
    // One empty output list per column, typed like its source column: numeric when values is
    // non-null, labels otherwise.
    ArrayList dataArrays = getColumnArrays(table.getDataColumns());
    int newRowCount = 0;
    // A row is kept only if every mapped column's filter accepts it, and the first rejecting
    // column ends the check. Kept rows are appended to every column list, so all lists stay as
    // long as newRowCount.
    for (int r = 0; r < rowCount; r++) {
      boolean skipRow = false;
      int filterIndex = 0;
      for (int c = 0; c < columnCount; c++) {
        Object array = dataArrays.get(c);
        DataColumn dataColumn = table.getDataColumn(c);
        // A negative mapping means this column has no filter.
        int pos = filtersMapping[c];
        if (pos >= 0) {
          Filter filter = (Filter)filters.get(filterIndex++);
          // Numeric columns are tested against values, all others against labels.
          if (array instanceof DoubleArrayBackedList) {
            double value = dataColumn.values[r];
            if (matchesNumericFilter(filter, value) == false) {
              skipRow = true;
              break;
            }
          }
          else {
            Object value = dataColumn.labels[r];
            if (matchesObjectFilter(filter, value) == false) {
              skipRow = true;
              break;
            }
          }
        }
      }
      if (skipRow == false) {
        for (int c = 0; c < columnCount; c++) {
          Object array = dataArrays.get(c);
          DataColumn dataColumn = table.getDataColumn(c);
          if (array instanceof DoubleArrayBackedList) {
            ((DoubleArrayBackedList)array).add(dataColumn.values[r]);
          }
          else {
            ((ObjectArrayBackedList)array).add(dataColumn.labels[r]);
          }
        }
        newRowCount++;
      }
    }
    // The truncated flag is carried over from the source table.
    return new InMemoryDataTable(
        createColumns(dataArrays, table.getDataColumns()),
        newRowCount,
        false,
        table.getTruncated());
  }

  /**
   * A filter that is not a NumberFilter never matches a numeric cell. For SELECTED_VALUES, a null
   * or empty selection accepts every value. Null entries are skipped and the rest use exact double
   * equality, so a NaN cell never matches a selection.
   */
  private static boolean matchesNumericFilter(Filter filter, double value) {
    if ((filter instanceof NumberFilter) == false)
      return false;

    NumberFilter numberFilter = (NumberFilter)filter;
    switch (numberFilter.getFilterType()) {
    case ALL_VALUES:
      return true;
    case FILTER_EMPTY_VALUES:
      return !Double.isNaN(value);
    case FILTER_BY_RULE:
      return matchesNumericRule(numberFilter, value);
    case SELECTED_VALUES:
      {
      ArrayList<FilterValue> selectedValues = numberFilter.getSelectedValues();
      if ((selectedValues == null) || (selectedValues.size() <= 0))
        return true;
      
      boolean matches = false;
      for (FilterValue filterValue : selectedValues) {
        Object fValue = filterValue.getValue();
        if (fValue == null)
          continue;
        
        if (value == NativeDataLayerUtility.toDouble(fValue)) {
          matches = true;
          break;
        }
      }
      return matches;
      }
    }
    // Filter types without a case here accept the value.
    return true;
  }

  /**
   * NaN compares false under every rule, so NaN cells fail any rule except NONE.
   */
  private static boolean matchesNumericRule(NumberFilter filter, double value) {
    if (filter.getRuleType() == DashboardNumberRuleType.NONE)
      return true;

    if (NativeDataLayerUtility.isNullDouble(filter.getValue()))
      // Filtering by rule always needs a value:
      return false;

    double filterValue = NativeDataLayerUtility.unwrapDouble(filter.getValue());
    switch (filter.getRuleType()) {
    case NONE:
      return true;
    case ABOVE_VALUE:
      return value > filterValue;
    case ABOVE_EQUALS_VALUE:
      return value >= filterValue;
    case BELOW_VALUE:
      return value < filterValue;
    case BELOW_EQUALS_VALUE:
      return value <= filterValue;
    }
    // Rule types without a case here, including the aggregate ones, reject the value.
    return false;
  }

  private static boolean matchesObjectFilter(Filter filter, Object value) {
    //TODO implement string filters
    return true;
  }

  private static ArrayList getColumnArrays(ArrayList columns) {
    ArrayList arrays = new ArrayList();
    int columnCount = columns.size();
    for (int c = 0; c < columnCount; c++) {
      DataColumn column = (DataColumn)columns.get (c);
      if (column.values != null) {
        arrays.add (new DoubleArrayBackedList());
      }
      else {
        arrays.add (new ObjectArrayBackedList());
      }
    }
    return arrays;
  }

  /**
   * Each new column copies the schema data of its source column and wraps the backing array of the
   * matching output list.
   */
  private static ArrayList createColumns(ArrayList dataArrays, ArrayList sourceColumns) {
    int columnCount = dataArrays.size();
    ArrayList columns = new ArrayList();
    for (int c = 0; c < columnCount; c++) {
      DataColumn srcColumn = (DataColumn)sourceColumns.get (c);
      TableSchemaColumn schemaColumn = new TableSchemaColumn();
      schemaColumn.setIsTotalColumn(srcColumn.getIsTotalColumn());
      schemaColumn.setLabel(srcColumn.label);
      schemaColumn.setName(srcColumn.name);
      schemaColumn.setType(srcColumn.type);
      DataColumn newColumn;
      Object array = dataArrays.get (c);
      if (array instanceof DoubleArrayBackedList) {
        newColumn = new DataColumn(schemaColumn,
            ((DoubleArrayBackedList)array).getBackingArray());
      }
      else {
        newColumn = new DataColumn(schemaColumn,
            ((ObjectArrayBackedList)array).getBackingArray());
      }
      columns.add (newColumn);
    }
    return columns;
  }

  /**
   * Transforms filters that refer to complex field aggregations (above avg, top items, etc) into 
   * regular filters by materializing the exact value the filter needs to compare against.
   * @param filtersMapping The mapping that defines which filter applies to which table column.
   * @param filters the ArrayList of filters that applies to the data table.
   * @param table The data table that is being filtered.
   * @return A new ArrayList of filters, one per mapped column, where all complex filters are replaced by simple ones.
   */
  private static ArrayList simplifyFilters(int[] filtersMapping, ArrayList filters, InMemoryDataTable table) {
    // The result holds one filter per mapped column, in column order. Unmapped columns add
    // nothing.
    int columnCount = table.getColumnCount();
    ArrayList newFilters = new ArrayList();
    for (int c = 0; c < columnCount; c++) {
      int filterPos = filtersMapping[c];
      if (filterPos >= 0) {
        Filter filter = (Filter)filters.get(filterPos);
        if (filterIsComplex(filter))
          newFilters.add(simplifyFilter(filter, table.getDataColumn(c), table.getHasTotalsRow()));
        else
          newFilters.add(filter);
      }
    }
    return newFilters;
  }

  /**
   * These rules depend on the whole column, so a row cannot be judged until a threshold has been
   * computed.
   */
  private static boolean filterIsComplex(Filter filter) {
    if ((filter instanceof NumberFilter) == false)
      return false;
    NumberFilter numberFilter = (NumberFilter)filter;
    switch (numberFilter.getRuleType()) {
    case ABOVE_AVERAGE:
    case BELOW_AVERAGE:
    case TOP_ITEMS:
    case BOTTOM_ITEMS:
    case TOP_PERCENT:
    case BOTTOM_PERCENT:
      return true;
    default:
      return false;
    }
  }

  /**
   * Turns an aggregate rule into a fixed threshold taken from the column. For example, values 1, 2
   * and 6 under ABOVE_AVERAGE give ABOVE_VALUE 3. Label columns and filters that are not
   * NumberFilters pass through unchanged.
   */
  private static Filter simplifyFilter(Filter filter, DataColumn dataColumn, boolean hasTotals) {
    // We only care about the number filters here:
    if (!(filter instanceof NumberFilter) || (dataColumn.values == null))
      return filter;
    
    NumberFilter numberFilter = (NumberFilter)filter;
    switch (numberFilter.getRuleType()) {
    case ABOVE_AVERAGE:
      return createCompareFilter(DashboardNumberRuleType.ABOVE_VALUE, getColumnAverage(dataColumn.values, hasTotals));
    case BELOW_AVERAGE:
      return createCompareFilter(DashboardNumberRuleType.BELOW_VALUE, getColumnAverage(dataColumn.values, hasTotals));
    case BOTTOM_ITEMS:
      return createCompareFilter(DashboardNumberRuleType.BELOW_EQUALS_VALUE, 
          getColumnItemsReferenceValue(true, dataColumn.values, numberFilter.getValue(), hasTotals));
    case BOTTOM_PERCENT:
      return createCompareFilter(DashboardNumberRuleType.BELOW_EQUALS_VALUE, 
          getColumnPercentReferenceValue(true, dataColumn.values, numberFilter.getValue(), hasTotals));
    case TOP_ITEMS:
      return createCompareFilter(DashboardNumberRuleType.ABOVE_EQUALS_VALUE, 
          getColumnItemsReferenceValue(false, dataColumn.values, numberFilter.getValue(), hasTotals));
    case TOP_PERCENT:
      return createCompareFilter(DashboardNumberRuleType.ABOVE_EQUALS_VALUE, 
          getColumnPercentReferenceValue(false, dataColumn.values, numberFilter.getValue(), hasTotals));
    }
    return filter;
  }

  private static Filter createCompareFilter(DashboardNumberRuleType ruleType, double value) {
    NumberFilter filter = new NumberFilter();
    filter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
    filter.setRuleType(ruleType);
    filter.setValue(value);
    return filter;
  }

  /**
   * The divisor is the full array length, so a NaN adds nothing to the sum but still counts. For
   * example, {2, NaN, 4} gives 6 / 3 = 2. An empty array gives 0. The totals value at the end is
   * left out, as in the other rules.
   */
  private static double getColumnAverage(double[] values, boolean hasTotals) {
    int length = hasTotals ? values.length - 1 : values.length;
    double sum = 0;
    for (int i = 0; i < length; i++) {
      double value = values[i];
      if (Double.isNaN(value) == false)
        sum += value;
    }
    return (length == 0) ? 0 : sum / length;
  }

  private static double getColumnItemsReferenceValue(
          boolean bottom,
          double[] values,
          Number itemsDouble,
          boolean hasTotals) {
    int valueCount = values.length;
    // A null count, an empty column, or a column holding only the totals value gives 0.
    if (NativeDataLayerUtility.isNullDouble(itemsDouble) || (valueCount == 0) || (hasTotals && (valueCount == 1)))
      return 0;
    
    // Fractional counts are truncated, so 2.7 becomes 2.
    int items = (int)NativeDataLayerUtility.unwrapDouble(itemsDouble);
    if (items <= 0)
      return 0;
    
    // The totals value is at the end of the array and must not be sorted along with the rest.
    int sortedValueCount = hasTotals ? (valueCount - 1) : valueCount;

    double[] sortedValues = NativeDataLayerUtility.sortDoubleArray(values, bottom, sortedValueCount);
    
    // -1 because we want the zero-based index.
    int itemPosition = items - 1;
    // A count larger than the number of values clamps to the last sorted value.
    if (itemPosition >= sortedValueCount)
      // If more items are requested than we have, return the last one.
      return sortedValues[sortedValueCount - 1];
    
    return sortedValues[itemPosition];
  }

  /**
   * The threshold lies percent of the range above min for BOTTOM_PERCENT, below max for
   * TOP_PERCENT; it is not a percentile. For example, min 10, max 50 and percent 25 give
   * 10 + 40 * 0.25 = 20 for the bottom and 50 - 40 * 0.25 = 40 for the top.
   */
  private static double getColumnPercentReferenceValue(
            boolean bottom,
            double[] values,
            Number percentDouble,
            boolean hasTotals) {
    if (NativeDataLayerUtility.isNullDouble(percentDouble))
      return 0;
    
    double percent = NativeDataLayerUtility.unwrapDouble(percentDouble);
    if (percent <= 0)
      return 0;
    
    int valueCount = values.length;

    if (hasTotals)
      // The totals value is ignored.
      valueCount--;

    if (valueCount <= 0)
      return 0;
    
    boolean first = true;
    double min = 0;
    double max = 0;
    // NaN values are skipped. An all-NaN column leaves min and max at 0.
    for (int i = 0; i < valueCount; i++) {
      double value = values[i];
      if (Double.isNaN(value) == false) {
        if (first) {
          min = value;
          max = value;
          first = false;
        }
        else if (value < min) {
          min = value;
        }
        else if (value > max) {
          max = value;
        }
      }
    }
    double diff = max - min;
    // When all values are equal, that value is returned.
    if (diff <= 0)
      return min;
    
    double appliedPercent = diff * (percent / 100.0);
    return bottom ? min + appliedPercent : max - appliedPercent;
  }
}
