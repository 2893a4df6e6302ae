/*
 * Turns a JSON source into an in-memory table in two steps. First a loader row with one list per
 * configured column is opened, and a JSONFlattener fed by the source writes values into it,
 * calling back to open the next row or to finish. Then the collected lists are converted into
 * typed DataColumns, each with matching TableColumn metadata from the schema. Numeric columns
 * become double arrays, with missing values read as 0.0; every other type keeps the stored objects
 * as labels.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.ClientDataTable;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableColumn;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.providers.json.JSONFlattener;
import com.lorvotor.reportplus.datalayer.providers.json.TabularDataSourceConfig;

import java.util.ArrayList;

public class JSONEditorUtils
{
    public static IDataTable clientDataTable(TabularDataSourceConfig tdsc, JSONTreeSource source)
    {
        // The column count comes from the columns config, but the conversion step indexes
        // getTableSchemaColumns by the same position, so that list must have at least as many
        // entries or the conversion throws.
        final ClientDataTableLoaderRow loaderRow = new ClientDataTableLoaderRow(tdsc.getColumnsConfig().size());

        // Opens row 0 before any value arrives, so the flattener's first setter call has a slot to
        // write into.
        loaderRow.start();
        JSONFlattener flattener = new JSONFlattener(tdsc, loaderRow, new ExecutionBlock()
        {
            public void invoke()
            {
                loaderRow.next();
            }
        }, new ExecutionBlock()
        {
            public void invoke()
            {
                loaderRow.finish();
            }
        });
        source.feed(flattener);

        return clientDataTable(tdsc, loaderRow.getColumns());
    }

    private static IDataTable clientDataTable(TabularDataSourceConfig tdsc, ArrayList listOfColumnsWithData)
    {
        ArrayList<TableSchemaColumn> tableSchemaColumns = tdsc.getTableSchemaColumns();
        ArrayList<TableColumn> tableColumnList = new ArrayList<TableColumn>();
        ArrayList dataColumnList = new ArrayList();
        int rowCount = 0;
        for (int i = 0; i < listOfColumnsWithData.size(); i++)
        {
            ArrayList columnWithData = (ArrayList)listOfColumnsWithData.get(i);
            // Reassigned for each column; since every column list has the same length, the last
            // one gives the table's row count, and no columns leaves it at 0.
            rowCount = columnWithData.size();

            TableSchemaColumn tableSchemaColumn = tableSchemaColumns.get(i);
            DashboardDataType type = tableSchemaColumn.getType();
            TableColumn tableColumn = new TableColumn();
            tableColumn.setName(tableSchemaColumn.getName());
            tableColumn.setLabel(tableSchemaColumn.getLabel());
            tableColumn.setType(type);
            tableColumnList.add(tableColumn);

            DataColumn dataColumn;
            if (type == DashboardDataType.NUMBER)
            {
                dataColumn = new DataColumn(tableSchemaColumn, new double[rowCount]);
            }
            else
            {
                dataColumn = new DataColumn(tableSchemaColumn, new Object[rowCount]);
            }

            for (int j = 0; j < rowCount; j++)
            {
                Object value = columnWithData.get(j);
                if (type == DashboardDataType.NUMBER)
                {
                    // unwrapNull turns next()'s placeholder back into null, so a row where this
                    // field was never set becomes 0.0; any other value must be a Double or the
                    // cast throws.
                    Object nv = NativeDataLayerUtility.unwrapNull(value);
                    dataColumn.values[j] = (nv == null ? 0.0 : ((Double)nv).doubleValue());
                }
                else
                {
                    dataColumn.labels[j] =  value;
                }
            }
            dataColumnList.add(dataColumn);
        }

        // The row count passed here is the one taken from the last column processed.
        return new ClientDataTable(tableColumnList, dataColumnList, rowCount, false);
    }
}
