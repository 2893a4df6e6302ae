/*
 * Shared static helpers for table processors. They pull numeric input rows from a data table, find
 * columns by name or type, and build result columns and hierarchy cells that copy the identifying
 * details of a source column or cell. getNumericInputData produces row maps of the form {"data":
 * value} for model input and relies on getFirstNumericColumnIndex to choose the column.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.HierarchyCell;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.PivotMeasureColumn;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableColumn;
import com.lorvotor.reportplus.datalayer.XmlaMeasureColumn;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseDataTableProcessor
{
    /**
     * Reads the first NUMBER column and skips a trailing totals row, so a table of 5 rows with a
     * totals row yields 4 maps. When no numeric column exists it reports "No numeric column found"
     * and returns null, so callers have to check for null.
     */
    protected static ArrayList getNumericInputData(IDataTable table, DataLayerErrorBlock errorHandler)
    {
        ArrayList inputData = new ArrayList();

        int rowCount = table.getRowCount();
        if (table.hasTotalsRow())
            rowCount--;

        int numericColumn = getFirstNumericColumnIndex(table);
        if (numericColumn < 0)
        {
            errorHandler.invoke(new ReportPlusError("No numeric column found"));
            return null;
        }

        for (int row = 0; row < rowCount; row++)
        {
            double data = NativeDataLayerUtility.toDouble(table.getValue(row, numericColumn));

            HashMap rowData = new HashMap();
            rowData.put("data", NativeDataLayerUtility.wrapDouble(data));
            inputData.add(rowData);
        }

        return inputData;
    }
    /**
     * Uses an exact, case-sensitive name match and returns the first matching index, or -1 when
     * none matches.
     */
    protected static int getColumnIndex(IDataTable table, String name)
    {
        int columnCount = table.getColumnCount();
        for (int column = 0; column < columnCount; column++)
        {
            if (table.getColumn(column).getName().equals(name))
                return column;
        }

        return -1;
    }
    /**
     * Returns -1 when no column has type NUMBER.
     */
    protected static int getFirstNumericColumnIndex(IDataTable table)
    {
        int columnCount = table.getColumnCount();
        for (int column = 0; column < columnCount; column++)
        {
            if (table.getColumn(column).getType() == DashboardDataType.NUMBER)
                return column;
        }

        return -1;
    }
    /**
     * The formatted value serves as both display strings and the unique name. Hierarchy, level and
     * row descriptor come from refCell, so the new cell is placed alongside it.
     */
    protected static HierarchyCell createNewHierarchyCell(Object value, String fmtValue, HierarchyCell refCell)
    {
        HierarchyCell cell = new HierarchyCell(value, fmtValue, fmtValue);
        cell.setHierarchyUniqueName(refCell.getHierarchyUniqueName());
        cell.setLevelUniqueName(refCell.getLevelUniqueName());
        cell.setRowDescriptor(refCell.getRowDescriptor());
        cell.setUniqueName(fmtValue);
        return cell;
    }
    protected static TableColumn createResultNumericColumn(TableColumn srcColumn, String name, String label, String feature, String referencedColumn)
    {
        return createResultColumn(srcColumn, name, label, feature, referencedColumn, DashboardDataType.NUMBER);
    }
    /**
     * Keeps the source column's kind. A PivotMeasureColumn copies its value and source fields, an
     * XmlaMeasureColumn copies its source measure, and anything else becomes a plain TableColumn.
     * feature and referencedColumn are optional; null skips each of them.
     */
    protected static TableColumn createResultColumn(TableColumn srcColumn, String name, String label, String feature, String referencedColumn, DashboardDataType type)
    {
        TableColumn result;
        if (srcColumn instanceof PivotMeasureColumn)
        {
            PivotMeasureColumn column = new PivotMeasureColumn();
            column.setValueField(((PivotMeasureColumn)srcColumn).getValueField());
            column.setSourceField(((PivotMeasureColumn)srcColumn).getSourceField());

            result = column;
        }
        else if (srcColumn instanceof XmlaMeasureColumn)
        {
            XmlaMeasureColumn xmlaColumn = new XmlaMeasureColumn();
            xmlaColumn.setSourceMeasure(((XmlaMeasureColumn) srcColumn).getSourceMeasure());

            result = xmlaColumn;
        }
        else
        {
            result = new TableColumn();
        }

        result.setType(type);
        result.setName(name);
        result.setLabel(label);

        if (feature != null)
            result.addFeature(feature);

        if (referencedColumn != null)
            result.getAttributes().setObjectValue("ReferencedColumn", referencedColumn);

        return result;
    }
}
