package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.Filterer;
import com.lorvotor.reportplus.datalayer.engine.Sorter;

import java.util.ArrayList;

/**
 * Applies value-field filters and sorting to the flattened pivot table.
 */
public class PivotTablePostProcessor {
    private SummarizationSpec summarization;

    public PivotTablePostProcessor(SummarizationSpec summarizationSpec) {
        this.summarization = summarizationSpec;
    }

    /**
     * True when the query has already applied the value filters, so only sorting is left.
     */
    private boolean _valuesFiltered;
    public boolean setValuesFiltered(boolean value) { return _valuesFiltered = value; }

    public InMemoryDataTable process(InMemoryDataTable table) {
        // filter & sort summarization value fields
        // use flattened columns for simplicity
        int columnCount = table.getColumnCount();
        boolean hasPivotColumns = summarization.getColumns().size() > 0;
        int[] filterMapping = new int[columnCount];
        int[] sortMapping = new int[columnCount];

        int pivotRowCount = summarization.getRows().size();
        int pivotValueCount = summarization.getValues().size();
        boolean hasSort = false;

        // Row field columns are marked -1 in both mappings, which excludes them from filtering and
        // sorting.
        for (int rowIndex = 0; rowIndex < pivotRowCount; rowIndex++) {
            filterMapping[rowIndex] = -1;
            sortMapping[rowIndex] = -1;
        }

        int pos = pivotRowCount;
        // skip pivot columns up to the first total column
        if (hasPivotColumns) {
            // Columns before the first total column are excluded. If no total column exists, pos
            // stays at pivotRowCount.
            for (int col = pos; col < columnCount; col++) {
                DataColumn dataColumn = table.getDataColumn(col);
                if (dataColumn.getIsTotalColumn()) {
                    pos = col;
                    break;
                } else {
                    filterMapping[col] = -1;
                    sortMapping[col] = -1;
                }
            }
        }

        ArrayList filters = new ArrayList();
        // post process value mode only
        int remainingColumns = columnCount - pos;
        // Only the layout with exactly one column per value field is handled. For example, 2 row
        // fields, 3 values and 5 columns qualifies; anything else is returned unchanged.
        if (remainingColumns != pivotValueCount) {
            return table;
        }

        for (int valueIndex = 0; valueIndex < pivotValueCount; valueIndex++) {
            SummarizationValueField valueField = summarization.getValues().get(valueIndex);
            if (valueField.getFilter() != null && FilterUtility.isFilterFiltering(valueField.getFilter())) {
                // Holds an index into filters; -1 means the column is not filtered.
                filterMapping[pos + valueIndex] = filters.size();
                filters.add(valueField.getFilter());
            } else { 
                filterMapping[pos + valueIndex] = -1;
            }

            DashboardSortingType sorting = valueField.getSorting();
            // Sort codes are 0 for NONE, 1 for ASC and 2 for any other sorting.
            sortMapping[pos + valueIndex] = sorting == DashboardSortingType.NONE ? Sorter.Sort_None : (sorting == DashboardSortingType.ASC ? Sorter.Sort_Asc : Sorter.Sort_Desc); 

            if (sorting != DashboardSortingType.NONE)
                hasSort = true;
        }

        // Filtering runs first, so the sort only sees the rows that survive. Rows the query has
        // filtered already pass as they are; the totals row is left out either way.
        if (filters.size() > 0) {
            if (_valuesFiltered)
                java.util.Arrays.fill(filterMapping, -1);
            table = Filterer.filter(filterMapping, filters, table);
        }

        if (hasSort)
            table = Sorter.sort(table, sortMapping);

        return table;
    }
}
