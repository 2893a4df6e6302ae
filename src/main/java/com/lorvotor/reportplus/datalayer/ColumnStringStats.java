/*
 * Column statistics holding only a public count of distinct string values.
 */
package com.lorvotor.reportplus.datalayer;

public class ColumnStringStats extends BaseColumnStats {

    public int distinctValuesCount;

    public ColumnStringStats() {
    }

}
