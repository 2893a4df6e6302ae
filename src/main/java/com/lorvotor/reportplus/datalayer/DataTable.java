/*
 * Wraps a client-side table with a data layer context so values can be formatted through the
 * context's formatting service, and adds factory, sort and copy operations. createTableWithCells
 * and copy build a table and then fill in its cells or flags. getFormattedValue and getCell return
 * a stored cell when the data column has one, and otherwise derive one from the raw value.
 * sortedTable and copy work on clones of the data columns, so the source table's columns are not
 * reordered by them.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldSettings;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.datalayer.engine.Sorter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The Class DataTable.
 */
public class DataTable extends ClientDataTable
{

    /**
     * Sets the truncated flag, then makes sure every index of the data list has cells; the loop
     * follows the size of the data list, not of the column descriptions.
     */
    public static DataTable createTableWithCells(IDataLayerContext context, ArrayList<TableColumn> columnList, ArrayList data, int numberOfRows, boolean hasTotalsRow, ArrayList<Field> transposedFields, boolean truncated)
    {
        DataTable dataTable = new DataTable(context, columnList, data, numberOfRows, hasTotalsRow, transposedFields);
        dataTable.setTruncated(truncated);
        for (int i = 0; i < data.size(); i++)
        {
            DashboardModelUtils.ensureDataColumnCells(dataTable, i);
        }

        return dataTable;
    }

    /**
     * Goes through the five-argument constructor, so the empty table has zero rows, no totals row
     * and null transposed fields.
     */
    public static DataTable empty(IDataLayerContext context) {
        return new DataTable(context, new ArrayList<TableColumn>(), new ArrayList(), 0, false);
    }

    /**
     * Supplies the formatting service used by getFormattedValue and is handed on to the table
     * built by sortedTable.
     */
    protected IDataLayerContext context;
    
    /**
     * The context is not read from the JSON, so callers must supply it separately.
     */
    public DataTable(IDataLayerContext context, HashMap json) {
        super(json);
        this.context = context;
    }
    
    /**
     * Initializes a new instance of the {@link DataTable} class.
     *
     * @param ctx A data layer context.
     * @param columnList An array of data table column descriptions.
     * @param data A json array of data column data.
     * @param numberOfRows The number of rows in the data table.
     * @param hasTotalsRow Whether the data table has a totals row at the end.
     */
    public DataTable(IDataLayerContext ctx, ArrayList<TableColumn> columnList, ArrayList data, int numberOfRows, boolean hasTotalsRow)
    {
        this(ctx, columnList, data, numberOfRows, hasTotalsRow, null);
    }

    /**
     * transposedFields may be null; the other constructors pass null.
     */
    public DataTable(IDataLayerContext ctx, ArrayList<TableColumn> columnList, ArrayList data, int numberOfRows, boolean hasTotalsRow, ArrayList<Field> transposedFields)
    {
        super (columnList, data, numberOfRows, hasTotalsRow);
        context = ctx;
        setTransposedFields(transposedFields);
    }

    /**
     * Wraps the cloned data columns in an in-memory table for Sorter, then builds the result from
     * those same clones. The row count and totals flag come from the sorted table, while the
     * column descriptions come from this table. Transposed fields are not carried over, because
     * the five-argument constructor is used.
     */
    public IDataTable sortedTable(int[] sortMapping, int[] sortOrder) {
        ArrayList clonedColumns = new ArrayList<DataColumn>();
        int columnCount = getDataColumns().size();
        for (int c = 0; c < columnCount; c++)
        {
            clonedColumns.add(((DataColumn) getDataColumns().get(c)).clone());
        }
        
        InMemoryDataTable dataTable = new InMemoryDataTable(clonedColumns, getRowCount(), hasTotalsRow(), getTruncated());
        dataTable = Sorter.sort(dataTable, sortMapping, sortOrder);
        
        DataTable result = new DataTable(context, getColumns(), clonedColumns, dataTable.getRowCount(), dataTable.getHasTotalsRow());
        result.setTruncated(getTruncated());
        
        return result;
    }
    
    public String getFormattedValue(int row, int column)
    {
        DataColumn dataColumn = (DataColumn) getDataColumns().get(column);
        
        // A stored cell wins only when its formatted text is non-null; a null text falls through
        // to formatting the raw value.
        if (dataColumn.cells != null)
        {
            TableCell cell = (TableCell) dataColumn.cells[row];
            if (cell.getFormattedValue() != null)
            {
                return cell.getFormattedValue();
            }
        }
        
        Object value = getValue(row, column);
        TableColumn tableColumn = getColumn(column);
        // Only non-null, non-String values in columns whose type is not STRING1 get type-driven
        // formatting. Other values fall to the branches below.
        if (value != null && !(value instanceof String) && tableColumn.getType() != DashboardDataType.STRING1)
        {
            DashboardDataType columnType = tableColumn.getType();
            IFormattingService formatter = context.getFormatting();
            FormattingSpec formatting = tableColumn.getFormatting();
            
            // With no column formatting, the service's default spec for the column type is used.
            if (formatting == null) {
                formatting = formatter.getDefaultFormattingSpec(columnType);
            }

            switch (tableColumn.getType())
            {
                case NUMBER:
                    // Values in NUMBER columns must be Double, or the cast throws
                    // ClassCastException.
                    return formatter.formatNumber((Double) value, (NumberFormattingSpec) formatting, false);
                case DATE:
                case DATE_TIME:
                case TIME:
                    // A Calendar is formatted using the source field's local-time-zone setting;
                    // any other object in a date column falls back to toString.
                    if (value instanceof Calendar) {
                        return formatter.formatDate((Calendar) value, columnType, (DateFormattingSpec) formatting, DataTable.useLocalTimeZone(tableColumn));
                    }
                    return value.toString();
    
                default:
                    return value.toString();
            }
        }
        else if (value instanceof Calendar) {
            // Reached with a Calendar only when the column type is STRING1, since null and String
            // values cannot be Calendars; it is formatted as a plain DATE with no spec and no
            // local time zone.
            return context.getFormatting().formatDate((Calendar) value, DashboardDataType.DATE, null, false);
        }
        else
        {
            // A null value yields an empty string.
            return value == null ? "" : value.toString();
        }
    }

    /**
     * With no stored cells, a new cell is built on every call and is not kept. Its text comes from
     * this class's getFormattedValue rather than the base class's default formatting.
     */
    public TableCell getCell(int row, int column)
    {
        DataColumn dataColumn = (DataColumn) getDataColumns().get(column);

        if (dataColumn.cells != null)
        {
            return (TableCell) dataColumn.cells[row];
        }
        else
        {
            TableCell cell = new TableCell();
            cell.setValue(getValue(row, column));
            cell.setFormattedValue(getFormattedValue(row, column));
            return cell;
        }
    }
    
    /**
     * True only for a FieldTableColumn whose source field has DateTimeFieldSettings with local
     * display enabled. A missing field, missing settings or any other column kind gives false.
     */
    private static boolean useLocalTimeZone(TableColumn column) {
        if (column instanceof FieldTableColumn) {
            Field field = ((FieldTableColumn) column).getSourceField();
            FieldSettings settings = field == null ? null : field.getSettings();
            if (settings != null && settings instanceof DateTimeFieldSettings) {
                return ((DateTimeFieldSettings) settings).getDisplayInLocalTimeZone();
            }
        }
        
        return false;
    }
    
    /**
     * Expects other to have at least as many data columns as column descriptions, because both
     * loops run to getColumnCount. Data columns, descriptions and any transposed fields are
     * cloned. When other has no transposed fields, the copy keeps null.
     */
    public static DataTable copy(IDataLayerContext context, IDataTable other) {
        ArrayList dataColumns = new ArrayList<DataColumn>();
        for (int i = 0; i < other.getColumnCount(); i++)
        {
            DataColumn c = other.getDataColumn(i);
            dataColumns.add(c.clone());
        }
        
        ArrayList<TableColumn> columns = new ArrayList<TableColumn>();
        for (int i = 0; i < other.getColumnCount(); i++)
        {
            TableColumn tableColumn = other.getColumn(i);
            columns.add(tableColumn.clone());
        }
        
        ArrayList<Field> transposedFields = null;
        if (other.getTransposedFields() != null) {
            transposedFields = DashboardModelUtils.cloneFieldList(other.getTransposedFields());
        }
        
        DataTable dt = new DataTable(context, columns, dataColumns, other.getRowCount(), other.hasTotalsRow(), transposedFields);
        dt.setTruncated(other.getTruncated());
        return dt;
    }
}
