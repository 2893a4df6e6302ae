/*
 * Turns raw tabular data into schema columns and cell ranges. It delegates the work to
 * InferTypesTool and FindTablesTool and converts what they return into TableSchemaColumn and
 * CellsRange objects. Type inference pairs each inferred column with the raw column name at the
 * same index. It then maps the inferred date aggregation, or a fallback based on the column type,
 * onto the dashboard aggregation type. The class keeps no state, so its methods can be called in
 * any order.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;

import java.util.ArrayList;

public class RawDataAnalyzer
{
    
    public ArrayList<TableSchemaColumn> inferTypes(IRawData rawData, int numberOfRowsToExplore, String dateFormat)
    {
        // A null input or zero columns gives an empty list without calling the inference tool.
        if (rawData != null && rawData.getColumnCount() > 0)
        {
            ArrayList columns = InferTypesTool.inferTypes(rawData, numberOfRowsToExplore, dateFormat).getColumns();
            ArrayList<TableSchemaColumn> schemaColumns = new ArrayList<TableSchemaColumn>();
            
            int schemaSize = columns.size();
            
            // The loop runs over the inferred columns but reads each name from rawData by the same
            // index i, so position i of the inference result must describe raw column i.
            for (int i = 0; i < schemaSize; i++)
            {
                InferTypesResultColumn column = (InferTypesResultColumn) columns.get(i);
                schemaColumns.add(RawDataAnalyzer.getColumn(column, rawData.getColumnName(i)));
            }
            
            return schemaColumns;
        }
        else
        {
            return new ArrayList<TableSchemaColumn>();
        }
    }

    /**
     * Returns one CellsRange for each range FindTablesTool finds, in the same order, as a
     * raw-typed list.
     */
    public ArrayList getDataRanges(IRawData rawData)
    {
        ArrayList findTablesResultRanges = FindTablesTool.getDataRangesInSheet(rawData);

        int rangesCount = findTablesResultRanges.size();
        ArrayList cellsRanges = new ArrayList();

        for (int i = 0; i < rangesCount; i++)
        {
            cellsRanges.add(RawDataAnalyzer.getCellsRange((FindTablesCellsRange) findTablesResultRanges.get(i)));
        }

        return cellsRanges;
    }

    
    public CellsRange getSuggestedRange(IRawData rawData, int scanLimit)
    {
	    return getCellsRange(FindTablesTool.getSuggestedRangeFromSheet(rawData, scanLimit));
    }

    
    /**
     * Works like the two-argument overload but hands an already used range on to
     * FindTablesTool.getSuggestedRangeFromSheet.
     */
    public CellsRange getSuggestedRange(IRawData rawData, int scanLimit, FindTablesCellsRange usedFindTablesRange)
    {
	    return getCellsRange(FindTablesTool.getSuggestedRangeFromSheet(rawData, scanLimit, usedFindTablesRange));
    }

    private static TableSchemaColumn getColumn(InferTypesResultColumn info, String name)
    {
        TableSchemaColumn column = new TableSchemaColumn();
        column.setName(name);
        column.setType(info.getType());
        column.setDateFormat(info.getDateFormat());
        column.setDateAggregation(getAggregationType(info));
        return column;
    }

    private static CellsRange getCellsRange(FindTablesCellsRange range)
    {
        return new CellsRange(range);
    }

    /**
     * A concrete inferred aggregation (year, month, day or hour) is copied across. Otherwise the
     * column type decides: an unaggregated TIME column gets HOUR, while DATE, DATE_TIME and every
     * other type get YEAR.
     */
    private static DashboardDateAggregationType getAggregationType(InferTypesResultColumn column)
    {
        switch (column.getDateAggregationType())
        {
            case YEAR:
                return DashboardDateAggregationType.YEAR;
            case MONTH:
                return DashboardDateAggregationType.MONTH;
            case DAY:
                return DashboardDateAggregationType.DAY;
            case HOUR:
                return DashboardDateAggregationType.HOUR;
            default:
                // no inferred aggregation: fall back to a default based on the column type
                switch (column.getType())
                {
                    case DATE_TIME:
                        return DashboardDateAggregationType.YEAR;
                    case DATE:
                        return DashboardDateAggregationType.YEAR;
                    case TIME:
                        return DashboardDateAggregationType.HOUR;
                    default:
                        return DashboardDateAggregationType.YEAR;
                }
        }
    }
}
