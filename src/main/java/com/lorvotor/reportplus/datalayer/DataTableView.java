/*
 * Presents an existing IDataTable with some columns hidden and others renamed, without copying any
 * rows. The constructor builds its own lists of column metadata from the wrapped table, replacing
 * each renamed column with a renamed copy and dropping each deleted one, and fills columnMapping
 * from view index to wrapped index. Cell, value and formatted-value reads go through that mapping
 * to the wrapped table. Row count, truncation, totals and transposed fields pass straight through,
 * and sorting yields a new view over the sorted table.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.NativeNullableUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class DataTableView implements IDataTable {
    private IDataLayerContext context;
    private IDataTable dataTable;
    /**
     * Maps an original column name to its new name; a null value deletes the column, and a value
     * equal to the key leaves it unchanged.
     */
    private HashMap renameMap;
    private ArrayList<TableColumn> tableColumnList;
    /**
     * Holds DataColumn objects parallel to tableColumnList: same order, same deletions.
     */
    private ArrayList dataColumnList;
    /**
     * Starts as the wrapped table's count and drops by one for each deleted column that lies
     * before that count.
     */
    private int dimensionColumnCount;
    /**
     * Sized to the wrapped table's column count, but only the first getColumnCount entries are
     * meaningful.
     */
    private int[] columnMapping;

    /**
     * Creates a view for an IDataTable in which certain columns have been deleted and some columns have been renamed.
     *
     * @param dataTable the IDataTable object to create a view for
     * @param renameMap dictionary of column names to renames. If the rename is null, the column is deleted
     */
    public DataTableView(IDataLayerContext context, IDataTable dataTable, HashMap renameMap) {
        this.context = context;
        this.dataTable = dataTable;
        this.renameMap = renameMap;
        // Copies the column lists so that renames and removals change only the view and leave the
        // wrapped table's own lists alone.
        this.tableColumnList = new ArrayList<TableColumn> ();
        this.tableColumnList.addAll(dataTable.getColumns());
        this.dataColumnList = new ArrayList();
        this.columnMapping = new int[dataTable.getColumns().size()];

        for (int i = 0; i < dataTable.getColumns().size(); i++) {
            this.dataColumnList.add(dataTable.getDataColumn(i));
        }

        ArrayList entriesToRemove = new ArrayList();
        this.dimensionColumnCount = dataTable.getDimensionColumnCount();
        // Counts the deleted columns seen so far, so column - indexDiff is the view index of the
        // current column.
        int indexDiff = 0;

        for (int column = 0; column < dataTable.getColumns().size(); column++) {
            String colName = ( dataTable.getColumns().get(column).getName());
            // Written before the delete check, so a deleted column's slot is overwritten by the
            // next kept column. Example: with columns A, B, C, D and B deleted, the slots go 0→0,
            // 1→1, then 1→2 and 2→3, so view column 1 reads wrapped column 2 (C).
            this.columnMapping[column - indexDiff] = column;

            if (renameMap.containsKey(colName)) {
                Object otherNameO = renameMap.get(colName);

                // Indexes are still those of the wrapped table here; the actual removal waits
                // until after the loop so that tableColumnList.get(column) stays aligned.
                if (NativeNullableUtility.isNull(otherNameO)){
                    // deleted
                    entriesToRemove.add(column);
                    indexDiff++;
                } else if ( ( !((String)otherNameO).equals(colName)) ) {
                    // renamed
                    String otherName = ((String)otherNameO);
                    TableColumn tc = tableColumnList.get(column);
                    // The column is copied through a JSON round trip and only the copy is renamed,
                    // so the wrapped table's column keeps its name.
                    TableColumn tcCopy = ClientDataTable.tableColumnFromJson(tc.toJson());
                    tcCopy.setName(otherName);

                    // also update name in fields for pivot source/value columns
                    if ( (tcCopy instanceof PivotMeasureColumn) ) {
                        PivotMeasureColumn pmc = (PivotMeasureColumn)tcCopy;
                        pmc.getSourceField().setIsCalculated(false);
                        pmc.getSourceField().setExpression(null);
                        pmc.getSourceField().setFieldName(otherName);
                        pmc.getValueField().setIsCalculated(false);
                        pmc.getValueField().setExpression(null);
                        pmc.getValueField().setFieldName(otherName);
                    }

                    tableColumnList.set(column, tcCopy);
                    DataColumn dc = (DataColumn)dataColumnList.get(column);
                    // A shallow clone gets the new name, so the wrapped table's DataColumn keeps
                    // its original name.
                    DataColumn dcCopy = dc.shallowClone();
                    dcCopy.name = otherName;
                    dataColumnList.set(column, dcCopy);
                }
            }
        }

        // Removal runs from the last recorded index back to the first, so each remove leaves the
        // lower indexes still to be removed in place.
        int removeIndex = entriesToRemove.size() - 1;

        while (removeIndex >= 0) {
            // entry is unboxed to an int, so ArrayList.remove(int) removes by position rather than
            // searching for an Integer object.
            int entry = (int)entriesToRemove.get(removeIndex);
            tableColumnList.remove(entry);
            dataColumnList.remove(entry);
            // Compared against the wrapped table's original dimension count, because the entries
            // are indexes in the wrapped table.
            if (entry < dataTable.getDimensionColumnCount()) {
                this.dimensionColumnCount--;
            }
            removeIndex--;
        }
    }

    @Override
    public int getColumnCount() {
        return tableColumnList.size();
    }

    @Override
    public int getDataColumnCount() {
        return dataColumnList.size();
    }

    @Override
    public int getRowCount() {
        return dataTable.getRowCount();
    }

    @Override
    public boolean getTruncated() {
        return dataTable.getTruncated();
    }

    @Override
    public ArrayList<TableColumn> getColumns() {
        // Returns the view's own list, not a copy, so changes made by callers alter this view's
        // columns.
        return this.tableColumnList;
    }

    @Override
    public ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> getTransposedFields() {
        return dataTable.getTransposedFields();
    }

    @Override
    public TableCell getCell(int row, int column) {
        // Translates the view column index to the wrapped table's index; the row index passes
        // through unchanged.
        return dataTable.getCell(row, columnMapping[column]);
    }

    @Override
    public TableColumn getColumn(int index) {
        return tableColumnList.get(index);
    }

    @Override
    public DataColumn getDataColumn(int index) {
        return (DataColumn)dataColumnList.get(index);
    }

    @Override
    public int getDimensionColumnCount() {
        return dimensionColumnCount;
    }

    @Override
    public String getFormattedValue(int row, int column) {
        return dataTable.getFormattedValue(row, columnMapping[column]);
    }

    @Override
    public Object getValue(int row, int column) {
        return dataTable.getValue(row, columnMapping[column]);
    }

    @Override
    public boolean hasTotalsRow() {
        return dataTable.hasTotalsRow();
    }

    @Override
    public IDataTable sortedTable(int[] sortMapping, int[] sortOrder) {
        IDataTable sorted = dataTable.sortedTable(sortMapping, sortOrder);
        // The same renameMap is applied to the sorted table, so the new view has the same
        // deletions and renames.
        return new DataTableView(context, sorted, renameMap);
    }

    @Override
    public HashMap toJson() {
        // Serialises only the view's kept and renamed column metadata, together with the wrapped
        // table's row count and totals flag.
        return new ClientDataTable(this.tableColumnList, this.dataColumnList, this.getRowCount(), this.hasTotalsRow()).toJson();
    }

    @Override
    public void truncateIfNeeded(int maxCells) {
        // Acts on the wrapped table itself; the view holds no rows of its own.
        dataTable.truncateIfNeeded(maxCells);
    }
}
