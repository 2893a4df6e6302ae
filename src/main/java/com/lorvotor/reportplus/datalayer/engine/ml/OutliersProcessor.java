/*
 * Detects outliers in the numeric columns of a data table. It returns a copy of the table with one
 * extra column added for each column that was checked. transformOutliers picks the columns to
 * check from the visualization settings. executeOutliers then runs the detection on the context's
 * task executor, gets per-column results from PercentilesSupport and passes the rebuilt table to
 * the success handler. Column indexes travel between steps as boxed ints in the input list and as
 * OutliersResult entries, and column 0 is never checked.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.DashboardChartType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.OutliersTransformation;
import com.lorvotor.reportplus.dashboardmodel.VisualizationSettings;
import com.lorvotor.reportplus.datalayer.ClientDataTable;
import com.lorvotor.reportplus.datalayer.ClientDataTableFactory;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableColumn;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;

import java.util.ArrayList;

public class OutliersProcessor extends BaseDataTableProcessor {

    /**
     * Results and failures arrive through the two handlers rather than the return value; the
     * handle comes from executeOutliers.
     */
    public TaskHandle transformOutliers(final IDataLayerContext context, final IDataTable table, final OutliersTransformation transformation, final VisualizationSettings vizSettings,  
                                        final WidgetContext widgetContext, final DataLayerDataTableSuccessBlock successHandler, 
                                        final DataLayerErrorBlock errorHandler) {
        ArrayList  inputs = getInputColumns(vizSettings, table);
        return executeOutliers(context, table, transformation, inputs, widgetContext, successHandler, errorHandler);
    }

    /**
     * Returns null, meaning every column from 1 on is checked, unless the chart is scatter or
     * bubble. For those charts the columns after the first come in groups of two or three, and
     * only the second column of each group is checked. For a scatter table laid out as label, x1,
     * y1, x2, y2 the loop adds 2 (at i=1) and 4 (at i=3); for bubble it adds 2, 5, 8 and so on.
     */
    private static ArrayList getInputColumns(VisualizationSettings vizSettings, IDataTable table) {
        int columnCount = table.getColumnCount();
        if(vizSettings instanceof ChartVisualizationSettings){
            ChartVisualizationSettings chartSettings = (ChartVisualizationSettings)vizSettings;
            if(chartSettings.getChartType() == DashboardChartType.SCATTER || chartSettings.getChartType() == DashboardChartType.BUBBLE){
                int groupSize = chartSettings.getChartType() == DashboardChartType.SCATTER ? 2 : 3;
                ArrayList inputs = new ArrayList();
                for(int i = 1; i < columnCount; i++){
                    DataColumn dataColumn = table.getDataColumn(i);
                    // A total column ends the data columns, so nothing after it is considered.
                    if(dataColumn.getIsTotalColumn())
                        break;

                    int dataPos = i - 1;
                    // i+1 is the second member of the group starting at i, and a group whose
                    // second member would lie past the last column is skipped.
                    if(dataPos % groupSize == 0 && (i+1) < columnCount){
                        inputs.add(NativeDataLayerUtility.wrapInt(i + 1));
                    }
                }
                return inputs;
            }
        }
        // executeOutliers on all columns, except the first
        return null;
    }

    /**
     * Copies the arguments into final locals for the anonymous block and fixes the row count
     * before going async; the column scan and table build both happen inside the block.
     */
    private static TaskHandle executeOutliers(final IDataLayerContext context, final IDataTable _table, final OutliersTransformation transformation, final ArrayList _inputs, 
                                              final WidgetContext _widgetContext, final DataLayerDataTableSuccessBlock _successHandler, 
                                              final DataLayerErrorBlock _errorHandler) {
        final IDataLayerContext taskContext = context;
        final IDataTable taskTable = _table;
        final ArrayList taskInputs = _inputs;
        final WidgetContext taskWidgetContext = _widgetContext;
        final DataLayerDataTableSuccessBlock taskSuccessHandler = _successHandler;
        
        int rowCount = taskTable.getRowCount();
        // The totals row is left out, so it neither skews the quartiles nor gets a flag. The
        // outlier arrays and the result table both use this reduced count.
        if(taskTable.hasTotalsRow())
            rowCount--;
                
        final int taskValueCount = rowCount;
        TaskHandle task = new TaskHandle();
        taskContext.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {

            public void invoke() {
                ArrayList outlierColumnList;
                int columnCount = taskTable.getColumnCount();

                outlierColumnList = new ArrayList();    
                for (int i = 1; i < columnCount; i++) {
                    // A null input list means every column from 1 on is a candidate.
                    if (taskInputs != null && !isInputColumn(taskInputs, i))
                        continue;

                    DataColumn dataColumn = taskTable.getDataColumn(i);          
                    double[] values = dataColumn == null ? null : dataColumn.values;
                    // Columns without numeric values, and total columns, get no result and
                    // therefore no outlier column.
                    if (values == null || dataColumn.getIsTotalColumn())
                       continue;
                    
                    // Only the first taskValueCount entries are examined. The result has that same
                    // length, with NaN for rows that are not outliers.
                    double[] outliers = PercentilesSupport.getDataOutliers(values, taskValueCount);
                    outlierColumnList.add(new OutliersResult(i, outliers));
                }

                // The new table is built only after every column has been scanned, then handed to
                // the success handler.
                taskSuccessHandler.invoke(createTableWithOutliers(taskContext, taskTable, taskValueCount, outlierColumnList, false, taskWidgetContext));

            }
        },
          _errorHandler);

        return task;
    }

        
    /**
     * Linear search over the boxed indexes, run once for each column of the table.
     */
    private static boolean isInputColumn(ArrayList inputs, int column) {
        int inputCount = inputs.size();
        for (int i = 0; i < inputCount; i++) {
            int value = NativeDataLayerUtility.toInt(inputs.get(i), -1);
            if (value == column)
                return true;
        }
    
        return false;
    } 

    /**
     * Copies every source column in order and inserts each outlier column right after its source
     * column. With results for columns 2 and 4, the new order is 0, 1, 2, IsOutlier 2, 3, 4,
     * IsOutlier 4. Each new column holds rowCount values.
     */
    private static ClientDataTable createTableWithOutliers(IDataLayerContext context, IDataTable srcTable, int rowCount,  ArrayList outlierColumnList, boolean isClipped, WidgetContext widgetContext) {
        ArrayList newDataColumns = new ArrayList();
        ArrayList newColumns = new ArrayList();

        int outlierColumnCount = outlierColumnList.size();
        double[] outliers;
        
        int columnCount = srcTable.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            newDataColumns.add(srcTable.getDataColumn(i));
            newColumns.add(srcTable.getColumn(i));

            OutliersResult or = getOutliersResultForColumn(outlierColumnList, i);
            if (or != null) {
                int srcIndex = or.inputColumn;
                outliers = or.outliers;
            
                srcTable.getDataColumn(srcIndex);
                TableColumn srcColumn = srcTable.getColumn(srcIndex);
                DoubleArrayBackedList outliersDataList = new DoubleArrayBackedList();

                String outliersName = "IsOutlier." + srcColumn.getName();
                String outliersLabel;
                // A non-empty user language selects the label localized for that language;
                // otherwise the default localization is used.
                if(widgetContext != null && widgetContext.getUserLanguage() != null && !widgetContext.getUserLanguage().equals("")) {
                    outliersLabel = NativeDataLayerLocalizeUtil.localizeToLanguage("IsOutlier", widgetContext.getUserLanguage());
                }
                else {
                    outliersLabel = NativeDataLayerLocalizeUtil.localize("IsOutlier");
                }
                // With several outlier columns the source label is appended so they can be told
                // apart; a single one keeps the bare label.
                if (outlierColumnCount > 1) {
                    outliersLabel = outliersLabel + " " + srcColumn.getLabel();
                }
                
                for (int r = 0; r < rowCount; r++) {
                    // The only caller passes false, so each row copies the computed outlier value
                    // or NaN.
                    if (isClipped) {
                        outliersDataList.add(outliers[r] > 0 ? NativeDataLayerUtility.toDouble(srcTable.getValue(r, 1)) : Double.NaN);
                    }
                    else {
                        outliersDataList.add(outliers[r]);
                    }
                }
                newDataColumns.add(new DataColumn(new TableSchemaColumn(outliersName, outliersLabel, DashboardDataType.NUMBER), outliersDataList.getBackingArray()));
                // The data column and the table column get the same name and label, which keeps
                // newDataColumns and newColumns aligned index by index.
                newColumns.add(createResultNumericColumn(srcColumn, outliersName, outliersLabel, "FeatureOutliers", srcColumn.getName()));
            }
        }

        return ClientDataTableFactory.createDataTableWithCells(context, widgetContext, newColumns, newDataColumns, rowCount,false, srcTable.getTruncated(), srcTable.getTransposedFields());
    }

    /**
     * Returns the first result whose inputColumn matches, or null when that column was not
     * processed.
     */
    private static OutliersResult getOutliersResultForColumn(ArrayList outliersResults, int columnIndex) {
        int resultCount = outliersResults.size();
        for(int i = 0; i < resultCount; i++) {
            OutliersResult result = (OutliersResult)outliersResults.get(i);
            if(result.inputColumn == columnIndex)
                return result;
        }
        return null;
    }
}
