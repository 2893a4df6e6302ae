/*
 * Tabular result addressed by row and column index. It exposes raw values, cells, formatted text,
 * columns, data columns, transposed fields, totals and dimension counts. truncateIfNeeded limits
 * the cell count, and sortedTable returns a table built from given row and column orders.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.Field;

import java.util.ArrayList;
import java.util.HashMap;

public interface IDataTable {

    int getColumnCount();
    int getDataColumnCount();
    int getRowCount();
    boolean getTruncated();

    ArrayList<TableColumn> getColumns();
    ArrayList<Field> getTransposedFields();
    TableColumn getColumn(int columnIndex);
    Object getValue(int rowIndex, int columnIndex);
    TableCell getCell(int rowIndex, int columnIndex);
    String getFormattedValue(int rowIndex, int columnIndex);
    DataColumn getDataColumn(int columnIndex);

    boolean hasTotalsRow();
    int getDimensionColumnCount();
    
    void truncateIfNeeded(int maxCells);
    IDataTable sortedTable(int[] rows, int[] cols);
    
    HashMap toJson();
}
