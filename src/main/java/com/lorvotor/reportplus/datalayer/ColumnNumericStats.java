package com.lorvotor.reportplus.datalayer;

/**
 * Numeric column stats: the distinct-value count, and whether so few distinct values make the
 * column a category rather than a measure.
 */
public class ColumnNumericStats extends BaseColumnStats {

    public int distinctValuesCount;
    public boolean isCategoryColumn;

    public ColumnNumericStats() {
    }

}
