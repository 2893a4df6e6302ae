/*
 * Pairs a table column index with the per-row outlier values computed for it.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

public class OutliersResult {
    public int inputColumn;
    public double[] outliers;
    
    public OutliersResult(int columnIndex, double[] values) {
        inputColumn = columnIndex;
        outliers = values;
    }
}
