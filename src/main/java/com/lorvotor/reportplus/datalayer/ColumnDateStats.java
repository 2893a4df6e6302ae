/*
 * Tracks the earliest and latest Calendar seen in a column through addValue; isEmpty stays true
 * until the first value arrives, and that value becomes both bounds.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.Calendar;

public class ColumnDateStats extends BaseColumnStats {

    public boolean isEmpty = true;
    public Calendar minDate;
    public Calendar maxDate;

    public ColumnDateStats() {
    }

    public void addValue(Calendar value) {
        if (isEmpty) {
            isEmpty = false;
            this.minDate = value;
            this.maxDate = value;
        } else {
            // Strict comparisons keep the first of several equal dates as the bound.
            if (NativeDataLayerUtility.compareDates(value, this.minDate) < 0) {
                this.minDate = value;
            }
            if (NativeDataLayerUtility.compareDates(value, this.maxDate) > 0) {
                this.maxDate = value;
            }
        }
    }

}
