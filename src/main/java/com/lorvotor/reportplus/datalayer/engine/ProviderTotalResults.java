/*
 * Holds provider total results as a row-total map, a column-total map and a list of grand total
 * cells, each set and read as a whole. All three stay null until set, and each setter returns the
 * value it assigned.
 */
package com.lorvotor.reportplus.datalayer.engine;

import java.util.ArrayList;
import java.util.HashMap;

public class ProviderTotalResults {

    public HashMap setTotalRowResult(HashMap value) {
        return _totalRowResult = value;
    }

    public HashMap getTotalRowResult() {
        return _totalRowResult;
    }

    public HashMap setTotalColumnResult(HashMap value) {
        return _totalColumnResult = value;
    }

    public HashMap getTotalColumnResult() {
        return _totalColumnResult;
    }

    public ArrayList setGrandTotalCellsResult(ArrayList value) {
        return _grandTotalCellsResult = value;
    }

    public ArrayList getGrandTotalCellsResult() {
        return _grandTotalCellsResult;
    }

    private HashMap _totalRowResult;

    private HashMap _totalColumnResult;

    private ArrayList _grandTotalCellsResult;

}
