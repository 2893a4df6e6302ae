/*
 * Builds ClientDataTable objects from column data after giving each column a TableCell array that
 * pairs every raw value with its display string. The short overload passes truncated=false and no
 * transposed fields to the full one, which fills the cells through ensureCells and then wraps the
 * columns. For each column, ensureCells picks one formatting spec, falling back to the service
 * default and filling in the user's language when no locale is set. It asks useLocalTimeZone for
 * the column's time-zone choice and passes each value to formatValue.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldSettings;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;

import java.util.ArrayList;
import java.util.Calendar;

public class ClientDataTableFactory {

    public static ClientDataTable createDataTableWithCells(
            IDataLayerContext context,
            IDataLayerRequestContext requestContext,
            ArrayList<TableColumn> columnList,
            ArrayList data,
            int numberOfRows,
            boolean hasTotalsRow) {
        return createDataTableWithCells(context, requestContext, columnList, data, numberOfRows, hasTotalsRow, false, null);
    }


    public static ClientDataTable createDataTableWithCells(
            IDataLayerContext context,
            IDataLayerRequestContext requestContext,
            ArrayList<TableColumn> columnList,
            ArrayList data,
            int numberOfRows,
            boolean hasTotalsRow,
            boolean truncated,
            ArrayList<Field> transposedFields) {
        // Cells must exist before the table is built, and columns whose cells are already set are
        // left as they are.
        ensureCells(data, columnList, numberOfRows, context, requestContext);
        return new ClientDataTable(columnList, data, numberOfRows, hasTotalsRow, truncated, transposedFields);
    }

    /**
     * dataColumns and columnList are matched by index, so columnList needs at least as many
     * entries as dataColumns, and each data element is cast to DataColumn.
     */
    static void ensureCells(
            ArrayList dataColumns,
            ArrayList<TableColumn> columnList,
            int numberOfRows,
            IDataLayerContext context,
            IDataLayerRequestContext requestContext) {
        IFormattingService formatter = context.getFormatting();
        for (int c = 0; c < dataColumns.size(); c++) {
            DataColumn dataColumn = (DataColumn)dataColumns.get(c);
            if (dataColumn.cells == null) {
                TableColumn tableColumn = columnList.get(c);

                boolean useLocalTimeZone = useLocalTimeZone(tableColumn);
                
                FormattingSpec formattingSpecs = tableColumn.getFormatting();

                // A spec of the other kind (number formatting on a min or max of dates) gives way to the default too.
                if ((formattingSpecs == null || formattingSpecs instanceof NumberFormattingSpec != (tableColumn.getType() == DashboardDataType.NUMBER)) && formatter != null) {
                    formattingSpecs = formatter.getDefaultFormattingSpec(tableColumn.getType());
                }

                if (formattingSpecs != null) {
                    // The locale is set on a copy made by a JSON round trip, not on the spec the
                    // column or service holds. requestContext must be a RequestContext for the
                    // cast to succeed.
                    if (formattingSpecs.getLocale() == null || formattingSpecs.getLocale().equals("")) {
                        formattingSpecs = FormattingSpec.fromJson(formattingSpecs.toJson());
                        formattingSpecs.setLocale(((RequestContext)requestContext).getUserLanguage());
                    }
                }

                // There is one cell per row: numberOfRows sets the array length, so with 0 the
                // column gets an empty array.
                dataColumn.cells = new TableCell[numberOfRows];
                for (int r = 0; r < numberOfRows; r++) {
                    Object value = dataColumn.getValue(r);
                    String fmt = formatValue(formattingSpecs, formatter, value, tableColumn.getType(), useLocalTimeZone);
                    TableCell cell = new TableCell(value, fmt);
                    dataColumn.cells[r] = cell;
                }
            }
        }
    }
    
    static String formatValue(FormattingSpec formatting, IFormattingService formattingService, Object value, DashboardDataType columnType, boolean useLocalTimeZone) {
        if (value == null)
            return "";
        // A number in a column of another type (a String field over numbers) reads 4.0 as "4".
        if (formatting == null || formattingService == null)
            return NativeStringUtility.toString(value);
        
        // String values pass through whatever the column type, so a String in a NUMBER column
        // never reaches the Double cast below.
        if (value instanceof String)
            return value.toString();

        // NUMBER and the three date kinds go through the service with the spec cast to the
        // matching subtype; any other type, such as text, falls back to plain conversion.
        switch (columnType) {
            case NUMBER:
                return formattingService.formatNumber((Double)value, (NumberFormattingSpec)formatting, false);
            case DATE:
            case DATE_TIME:
            case TIME:
                return formattingService.formatDate((Calendar)value, columnType, (DateFormattingSpec)formatting, useLocalTimeZone);
            default:
                return NativeStringUtility.toString(value);
        }
    }
    
    /**
     * Returns the field's display-in-local-time-zone setting only for a FieldTableColumn whose
     * source field has DateTimeFieldSettings; any other column, a null field or other settings
     * give false.
     */
    static boolean useLocalTimeZone(TableColumn column) {
        if (column instanceof FieldTableColumn) {
            Field field = ((FieldTableColumn)column).getSourceField();
            FieldSettings settings = field == null ? null : field.getSettings();
            if (settings != null && settings instanceof DateTimeFieldSettings) {
                return ((DateTimeFieldSettings)settings).getDisplayInLocalTimeZone();
            }
        }
        
        return false;
    }

}
