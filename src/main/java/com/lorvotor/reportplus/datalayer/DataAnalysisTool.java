/*
 * Suggests chart widgets for a dataset from its column statistics, then loads each widget's data.
 * Category and numeric columns are ranked by type and name, where a lower ranking is better, and
 * then cut to the best few. Each non-numeric category is paired with the chosen measures in a
 * summarization widget. The asynchronous entry point first requests the dataset stats and builds
 * template widgets with the measures grouped. It then fetches each template's data one widget at a
 * time and splits multi-measure tables into one widget per measure before passing each to the
 * caller.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.ChartVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.GridVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationRegularField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public class DataAnalysisTool
{
	/**
	 * Date columns whose last year minus first year reaches this value are not used as categories;
	 * for example, 2001 to 2024 gives 23 and the column is skipped, while 2010 to 2024 gives 14
	 * and it is kept.
	 */
	private static final int MaxYearsSpan = 20;
	/**
	 * The number of best-ranked columns kept by getColumnsRestrictedByRanking; more are kept only
	 * when they tie with the ranking of the last kept column.
	 */
	private static final int MinRankedColumns = 2;

    /**
     * Each ranked category whose type is not NUMBER yields widgets: one carrying every ranked
     * measure when groupMeasures is set, otherwise one per measure. For example, 2 categories and
     * 3 measures give 2 widgets grouped or 6 ungrouped.
     */
    public static ArrayList /*Widget*/ getSuggestedWidgets(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, DatasetStats stats, boolean groupMeasures)
    {
      ArrayList result = new ArrayList();
      ArrayList /*BaseRankedColumn*/ rankedCategoryColumns = DataAnalysisTool.getRankedCategoryColumns(stats);
      ArrayList /*BaseRankedColumn*/ rankedNumericColumns = DataAnalysisTool.getRankedNumericColumns(stats);
      ArrayList<Field> fields = new ArrayList<>();
      {
        // Every schema column becomes a Field, including ignored ones, and this one list is handed
        // to every widget built below.
        int schemaSize = stats.getSchema().size();
        for (int c = 0; c < schemaSize; c++)
        {
          TableSchemaColumn schemaColumn = stats.getSchema().get(c);
          fields.add(getFieldFromSchemaColumn(schemaColumn));
        }
      }

      int rankedCategoryCount = rankedCategoryColumns.size();
      for (int i = 0; i < rankedCategoryCount; i++)
      {
        CategoryRankedColumn categoryColumn = (CategoryRankedColumn)rankedCategoryColumns.get(i);
        // Numeric columns flagged as categories survive getRankedCategoryColumns but are dropped
        // here, so they never become a widget's row dimension.
        if (categoryColumn.getColumnStats().column.getType() != DashboardDataType.NUMBER)
        {
          if (groupMeasures)
          {
            Widget widget = createWidget(dataSourceItem, fields, categoryColumn, rankedNumericColumns);
            result.add(widget);
          }
          else
          {
            int rankedNumericCount = rankedNumericColumns.size();
            for (int j = 0; j < rankedNumericCount; j++)
            {
              NumericRankedColumn numericColumn = (NumericRankedColumn)rankedNumericColumns.get(j);
              // A one-element list makes createWidget title the widget after this measure and add
              // only this value field.
              ArrayList /*BaseRankedColumn*/ singleColumn = new ArrayList();
              singleColumn.add(numericColumn);
              Widget widget1 = createWidget(dataSourceItem, fields, categoryColumn, singleColumn);
              result.add(widget1);
            }
          }
        }
      }

      return result;
    }

    /**
     * Expects column 0 to be the category and each later column to be one measure. Index v selects
     * both the spec's value v and data column v+1, so the spec's value order must match the
     * table's column order. For example, a 4-column table yields 3 widgets with ids suffixed _0,
     * _1 and _2.
     */
    public static ArrayList /*WidgetDataResult*/ splitSummarizaredData(IDataLayerContext context, Widget templateWidget, IDataTable data)
    {
      int columnCount = data.getColumnCount();
      ArrayList result = new ArrayList();
      // With two or fewer columns there is at most one measure, so the template and its table are
      // returned as the single result.
      if (columnCount <= 2)
      {
        // nothing to split: the template widget with its data
        WidgetDataResult widgetResult = new WidgetDataResult();
        widgetResult.setWidget(templateWidget);
        widgetResult.setResult(new DataTableResult(templateWidget.getId(), data, null));
        result.add(widgetResult);
        return result;
      }

      TableColumn categoryColumn = data.getColumn(0);
      int numericColumns = columnCount - 1;
      int rowCount = data.getRowCount();
      for (int v = 0; v < numericColumns; v++)
      {
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(categoryColumn);
        columns.add(data.getColumn(v + 1));
        ArrayList /*DataColumn*/ dataColumns = new ArrayList();
        dataColumns.add(data.getDataColumn(0));
        dataColumns.add(data.getDataColumn(v + 1));
        WidgetDataResult widgetResult = new WidgetDataResult();
        // Each split table reuses the category column and the row count and totals-row flag of the
        // source table.
        ClientDataTable table = new ClientDataTable(columns, dataColumns, rowCount, data.hasTotalsRow());
        Widget newWidget = (Widget)templateWidget.clone();
        ((TabularDataSpec)newWidget.getDataSpec()).setSummarizationSpec(createSingleValueSummarizationSpec(((TabularDataSpec)newWidget.getDataSpec()).getSummarizationSpec(), v));
        // The title is derived after the spec is narrowed, so it names only the one remaining
        // measure.
        newWidget.setTitle(getWidgetTitle(((TabularDataSpec)newWidget.getDataSpec()).getSummarizationSpec()));
        // The suffix keeps split widgets' ids distinct, and it must be set before the
        // DataTableResult is built so the result carries the new id.
        newWidget.setId(newWidget.getId() + "_" + v);
        widgetResult.setResult(new DataTableResult(newWidget.getId(), table, null));
        widgetResult.setWidget(newWidget);
        result.add(widgetResult);
      }
      return result;
    }

    /**
     * Clones the template and replaces the clone's value list with a new list holding only the
     * value at valueIndex, leaving the rows as they were. Values are read from the template, not
     * the clone, so replacing the clone's list cannot lose them. An index past the value count
     * makes ArrayList.get throw.
     */
    private static SummarizationSpec createSingleValueSummarizationSpec(SummarizationSpec template, int valueIndex)
    {
      SummarizationSpec newSpec = (SummarizationSpec)template.clone();
      ArrayList<SummarizationValueField> oldValues = template.getValues();
      newSpec.setValues(new ArrayList<>());
      newSpec.getValues().add(oldValues.get(valueIndex));
      return newSpec;
    }

    /**
     * Returns a TaskHandle at once and registers the stats request, and later the first widget
     * request, on it through addInternalTask. Failures of either request go to errorHandler. An
     * empty suggestion list invokes handler directly without any data request.
     */
    public static TaskHandle getSuggestedWidgets(final IDataLayerContext context, final DataStatsRequest request, final DataLayerWidgetDataResultSuccessBlock widgetHandler, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
      final TaskHandle task = new TaskHandle();
      final DataLayerService service = new DataLayerService();
      task.addInternalTask(service.getDataStats(context, request, new DataLayerStatsSuccessBlock()
      {
          @Override
          public void invoke(DatasetStats stats)
          {
            // When the task was cancelled before the stats arrived, neither widgetHandler nor
            // handler is ever invoked.
            if (task.getIsCancelled())
              return;

            // Measures are grouped so that each category needs one data request, and
            // splitSummarizaredData breaks the result back into single-measure widgets.
            ArrayList /*Widget*/ templateWidgets = getSuggestedWidgets(request.getDataSource(), request.getDataSourceItem(), stats, true);
            if (templateWidgets.size() == 0)
            {
              handler.invoke();
              return;
            }
            task.addInternalTask(DataAnalysisTool.getWidgetsData(context, service, request, templateWidgets, 0, widgetHandler, handler, errorHandler));
          }

      }, errorHandler));
      return task;
    }

    /**
     * Loads widgets[pos], reports every split result, and then recurses with pos+1 from inside the
     * success callback. Requests therefore run strictly one after another, and each new task is
     * added to the previous widget's handle. The position must be in range, which the caller
     * guarantees by checking for an empty list first. Only the success path advances the chain, so
     * handler runs once and only after the last widget succeeds.
     */
    private static TaskHandle getWidgetsData(final IDataLayerContext context, final IDataLayerService service, final DataStatsRequest request, final ArrayList /*Widget*/ widgets, final int pos, final DataLayerWidgetDataResultSuccessBlock widgetHandler, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
      final TaskHandle task = new TaskHandle();
      final Widget widget = (Widget)widgets.get(pos);
      WidgetContext widgetContext = new WidgetContext();
      // The request's own data source is added before the data sources from the request context.
      widgetContext.getDataSources().add(request.getDataSource());
      // the resource item's data source comes with the request's data sources
      widgetContext.getDataSources().addAll(request.getContext().getDataSources());
      WidgetDataRequest widgetRequest = new WidgetDataRequest(widget, widgetContext);
      // The widget request follows the stats request's cache choices, both skipping the cache and
      // the maximum accepted age.
      widgetRequest.getCacheSettings().setSkipCache(request.getCacheSettings().getSkipCache());
      widgetRequest.getCacheSettings().setNotOlderThan(request.getCacheSettings().getNotOlderThan());
      task.addInternalTask(service.getWidgetData(context, widgetRequest, new DataLayerWidgetSuccessBlock()
      {
          @Override
          public void invoke(IDataTableResult data)
          {
            ArrayList /*WidgetDataResult*/ widgetResults = splitSummarizaredData(context, widget, data.getTable());
            int resultCount = widgetResults.size();
            for (int r = 0; r < resultCount; r++)
            {
              widgetHandler.invoke((WidgetDataResult)widgetResults.get(r));
            }
            int newPos = pos + 1;
            // More widgets remain, so the next request is chained; otherwise the whole run is
            // finished and handler is told once.
            if (newPos < widgets.size())
            {
              task.addInternalTask(DataAnalysisTool.getWidgetsData(context, service, request, widgets, newPos, widgetHandler, handler, errorHandler));
            }
            else
            {
              handler.invoke();
            }
          }
      }, errorHandler));
      return task;
    }

    /**
     * Collects the columns usable as categories: non-ignored columns, skipping date columns spanning
     * MaxYearsSpan years or more and numeric columns not flagged as category columns.
     * Columns are ranked by name (lower is better): names containing "number" get 2, names containing a digit get 1.
     */
    private static ArrayList /*BaseRankedColumn*/ getRankedCategoryColumns(DatasetStats stats)
    {
      ArrayList /*BaseRankedColumn*/ columns = new ArrayList();
      int colCount = stats.getColumnCount();
      for (int c = 0; c < colCount; c++)
      {
        BaseColumnStats colStats = (BaseColumnStats)stats.getColumnStats().get(c);
        if (colStats.isIgnored)
          continue;

        TableSchemaColumn col = colStats.column;
        switch (col.getType())
        {
          case DATE:
          case DATE_TIME:
          {
            ColumnDateStats dateStats = (ColumnDateStats)colStats;
            // Only the year parts are compared, so a range from December of one year to January of
            // the next counts as 1.
            int yearsSpan = NativeDataLayerUtility.getYear(dateStats.maxDate) - NativeDataLayerUtility.getYear(dateStats.minDate);
            if (yearsSpan >= DataAnalysisTool.MaxYearsSpan)
              continue;
            break;
          }
          case NUMBER:
          {
            ColumnNumericStats numStats = (ColumnNumericStats)colStats;
            // Numeric columns qualify as categories only when their stats flag them as category
            // columns.
            if (!numStats.isCategoryColumn)
            {
              continue;
            }
            break;
          }
          default:
            break;
        }

        CategoryRankedColumn rankedColumn = new CategoryRankedColumn();
        rankedColumn.setColumnStats(colStats);
        // The name penalty is added to the ranking the new column starts with, so a name such as
        // "Order Number" ends up 2 worse.
        rankedColumn.setRanking(rankedColumn.getRanking() + getRankingForCategoryName(colStats.column.getName()));
        columns.add(rankedColumn);

      }

      // Kept category columns are then reordered by type, so string categories produce their
      // widgets first.
      return getColumnsRestrictedByRanking(columns, DataAnalysisTool.MinRankedColumns, true);
    }

    /**
     * Always begins with a synthetic count column, so a count-rows measure is a candidate even
     * when the dataset has no numeric columns. The count column is never given column stats, so
     * code reading getColumnStats() checks getIsCount() first, as createWidget and getWidgetTitle
     * do. The result is cut to the best two plus ties without the type sort.
     */
    private static ArrayList /*BaseRankedColumn*/ getRankedNumericColumns(DatasetStats stats)
    {
      ArrayList /*BaseRankedColumn*/ columns = new ArrayList();
      NumericRankedColumn countColumn = new NumericRankedColumn();
      countColumn.setIsCount(true);
      columns.add(countColumn);
      int colCount = stats.getColumnCount();
      for (int c = 0; c < colCount; c++)
      {
        BaseColumnStats colStats = (BaseColumnStats)stats.getColumnStats().get(c);
        if (colStats.isIgnored)
          continue;

        TableSchemaColumn col = colStats.column;
        col.getName();
        if (col.getType() != DashboardDataType.NUMBER)
          continue;

        ColumnNumericStats numStats = (ColumnNumericStats)colStats;
        NumericRankedColumn rankedColumn = new NumericRankedColumn();
        rankedColumn.setColumnStats(colStats);
        rankedColumn.setRanking(rankedColumn.getRanking() + getRankingForNumericName(colStats.column.getName()));
        columns.add(rankedColumn);


      }
      return getColumnsRestrictedByRanking(columns, DataAnalysisTool.MinRankedColumns, false);
    }

    private static int getRankingForCategoryName(String name)
    {
      // The check for "number" comes first, so "Number1" gets 2 rather than 1. For example,
      // "Region" gets 0, "Q1 Sales" gets 1 and "Order Number" gets 2.
      name = StringHelper.toLowerCaseInvariant(name);
      if (name.contains("number"))
        return 2;
      if (name.contains("0") || name.contains("1") || name.contains("2") || name.contains("3") || name.contains("4") || name.contains("5") || name.contains("6") || name.contains("7") || name.contains("8") || name.contains("9"))
        return 1;
      return 0;
    }

    // Names that look like keys, ids, zip codes or coordinates are less useful as measures
    private static int getRankingForNumericName(String name)
    {
      // Matches are substring or prefix checks on the lowercased name. For example, "CustomerID"
      // contains "id" and gets 1, "Latitude" starts with "lat" and gets 1, and "Sales" gets 0.
      name = StringHelper.toLowerCaseInvariant(name);
      if (name.contains("key") || name.contains("id"))
        return 1;
      if (name.contains("zip") || name.startsWith("lat") || name.startsWith("long") || name.equals("lng"))
        return 1;
      return 0;
    }

    /**
     * Returns ArrayList<BaseRankedColumn/>
    Sorts the columns by ranking (ascending). If there are more than “minColumnCount” columns, returns the
    first minColumnCount columns plus any following columns that tie with the last one's ranking. Otherwise simply returns the same columns.
    @param columns
    @param minColumnCount
    @return
     */
    private static ArrayList /*BaseRankedColumn*/ getColumnsRestrictedByRanking(ArrayList /*BaseRankedColumn*/ columns, int minColumnCount, boolean sortResult)
    {
      // The comparator subtracts rankings, so lower rankings sort first and the input list itself
      // is reordered.
      NativeDataLayerUtility.sortArray(columns, new DataLayerCompareBlock()
      {
        @Override
        public int invoke(Object x, Object y)
        {
          return ((BaseRankedColumn)x).getRanking() - ((BaseRankedColumn)y).getRanking();
        }

      });

      // Short lists are returned as the sorted input itself, so the type sort below is skipped
      // even when sortResult is set.
      if (columns.size() <= minColumnCount)
        return columns;

      ArrayList result = new ArrayList(); // ArrayList<BaseRankedColumn>
      int count = columns.size();
      int added = 0;
      // The lastRanking value is only compared once minColumnCount columns have been added, and by
      // then it holds the ranking of the last kept column.
      int lastRanking = 0;
      for (int c = 0; c < count; c++)
      {
        BaseRankedColumn rankedColumn = (BaseRankedColumn)columns.get(c);
        // With minColumnCount 2, rankings [0,0,1,1,2] keep 2 columns, because the third has
        // ranking 1, not 0. Rankings [0,1,1,1,2] keep 4 columns, because the two extra 1s tie with
        // the second column.
        if (added < minColumnCount || rankedColumn.getRanking() == lastRanking)
        {
          result.add(rankedColumn);
          lastRanking = rankedColumn.getRanking();
          added++;
        }
        else
          break;
      }

      if (sortResult)
      {
        // Orders the kept columns by getTypeNumValue: STRING1 first, then DATE, then TIME, then
        // every other type.
        NativeDataLayerUtility.sortArray(result, new DataLayerCompareBlock()
        {
          @Override
          public int invoke(Object x, Object y)
          {
            return getTypeNumValue(((BaseRankedColumn)x).getColumnStats().column.getType()) - getTypeNumValue(((BaseRankedColumn)y).getColumnStats().column.getType());
          }

        });
      }
      return result;
    }

    /**
     * @return 0 if this is STRING1, 1 if this is DATE, 2 if this is TIME, otherwise 3
     */
    private static int getTypeNumValue(DashboardDataType type)
    {
      switch (type)
      {
        case DATE:
          return 1;
        case STRING1:
          return 0;
        case TIME:
          return 2;
        default:
          return 3;
      }
    }

    /**
     * Copies only the name, label and type, so the new field carries no filter.
     */
    private static Field getFieldFromSchemaColumn(TableSchemaColumn column)
    {
      Field field = new Field();
      field.setFieldName(column.getName());
      field.setFieldLabel(column.getLabel());
      field.setFieldType(column.getType());
      return field;
    }

    /**
     * Builds a chart widget with the category as its single row dimension and one value per
     * measure, with grand totals hidden. DATE and DATE_TIME categories are grouped by year and get
     * a filter on empty values, TIME categories are grouped by hour, and other types are grouped
     * by plain value. The numericColumns list needs at least one element, because the title reads
     * its first entry.
     */
    private static com.lorvotor.reportplus.dashboardmodel.Widget createWidget(BaseDataSourceItem dataSourceItem, ArrayList<Field> fields, CategoryRankedColumn categoryColumn, ArrayList /*NumericRankedColumn*/ numericColumns)
    {
      Widget widget = createEmptyWidget();
      widget.setTitle(getWidgetTitle(categoryColumn, (NumericRankedColumn)numericColumns.get(0)));
      TabularDataSpec dataSpec = new TabularDataSpec();
      widget.setDataSpec(dataSpec);
      dataSpec.setDataSourceItem(dataSourceItem);
      dataSpec.setFields(fields);
      SummarizationSpec summarization = new SummarizationSpec();
      summarization.setHideGrandTotalCol(true);
      summarization.setHideGrandTotalRow(true);
      dataSpec.setSummarizationSpec(summarization);
      SummarizationDimensionField categorySummarizationField;
      Filter filter = null;
      String categoryColumnName = categoryColumn.getColumnStats().column.getName();
      switch (categoryColumn.getColumnStats().column.getType())
      {
        case DATE:
        case DATE_TIME:
          SummarizationDateField dateSummarizationField = new SummarizationDateField();
          dateSummarizationField.setDateAggregationType(DashboardDateAggregationType.YEAR);
          dateSummarizationField.setFieldName(categoryColumnName);

          categorySummarizationField = dateSummarizationField;
          // The default filter is built from the category field and then changed to filter empty
          // values.
          filter = DashboardModelUtils.createDefaultFilter(DashboardModelUtils.getField(fields, categoryColumnName));
          filter.setFilterType(DashboardFilterEnumType.FILTER_EMPTY_VALUES);
          break;
        case TIME:
          SummarizationDateField timeSummarizationField = new SummarizationDateField();
          timeSummarizationField.setDateAggregationType(DashboardDateAggregationType.HOUR);
          timeSummarizationField.setFieldName(categoryColumnName);

          categorySummarizationField = timeSummarizationField;
          break;
        default:
          SummarizationRegularField summarizationField = new SummarizationRegularField();
          summarizationField.setFieldName(categoryColumnName);

          categorySummarizationField = summarizationField;
          break;
      }
      summarization.getRows().add(categorySummarizationField);
      if (filter != null)      {
        // The filter goes on a copy of the category field in a new list, so the fields list shared
        // with the other widgets stays unfiltered.
        dataSpec.setFields(getFieldsWithFilter(fields, categoryColumnName, filter));
      }

      int numericColumnCount = numericColumns.size();
      for (int n = 0; n < numericColumnCount; n++)
      {
        NumericRankedColumn numericColumn = (NumericRankedColumn)numericColumns.get(n);
        SummarizationValueField valueField = new SummarizationValueField();
        if (numericColumn.getIsCount())
        {
          // The count measure has no column of its own, so it counts rows against the category
          // field.
          valueField.setFieldName(categoryColumnName);
          valueField.setAggregationType(DashboardAggregationType.COUNT_ROWS);
        }
        else
        {
          valueField.setFieldName(numericColumn.getColumnStats().column.getName());
          valueField.setAggregationType(DashboardAggregationType.SUM);
        }
        summarization.getValues().add(valueField);
      }

      // Chart settings replace the grid settings that createEmptyWidget set, using the category as
      // the label field and showing all series.
      ChartVisualizationSettings chartSettings = new ChartVisualizationSettings();
      chartSettings.setLabelField(categoryColumnName);
      chartSettings.setAllSeries(true);
      widget.setVisualizationSettings(chartSettings);
      return widget;
    }

    /**
     * Returns a new list in the same order in which every field with the given name is replaced by
     * a clone carrying the filter. The other fields are the same instances as before.
     */
    private static ArrayList<Field> getFieldsWithFilter(ArrayList<Field> fields, String fieldName, Filter filter)
    {
      ArrayList<Field> newFields = new ArrayList<>();
      for (Field f : fields)
      {
        if (fieldName.equals(f.getFieldName()))
        {
          Field fCopy = (Field)f.clone();
          fCopy.setFilter(filter);
          newFields.add(fCopy);
        }
        else
        {
          newFields.add(f);
        }
      }
      return newFields;
    }

    /**
     * Gives the widget a 2 by 2 span and a fresh UUID id. Its placeholder title and grid settings
     * are overwritten by createWidget.
     */
    private static Widget createEmptyWidget()
    {
      Widget widget = new Widget();
      widget.setTitle("New widget");
      widget.setRowSpan(2);
      widget.setColumnSpan(2);
      widget.setId(NativeDataLayerUtility.newUuid());
      widget.setVisualizationSettings(new GridVisualizationSettings());
      return widget;
    }

    /**
     * A count measure gives "By Region", and a summed measure gives "Sales by Region".
     */
    private static String getWidgetTitle(CategoryRankedColumn categoryColumn, NumericRankedColumn numericColumn)
    {
      String categoryFieldName = categoryColumn.getColumnStats().column.getName();
      if (numericColumn.getIsCount())
      {
        return "By " + categoryFieldName;
      }
      else
      {
        String numericFieldName = numericColumn.getColumnStats().column.getName();
        return numericFieldName + " by " + categoryFieldName;
      }
    }

  /**
   * Reads only the first row and the first value, so the spec must hold at least one value.
   * Without rows, the title is the aggregation label from DashboardModelUtils. Otherwise it
   * follows the same "By Region" and "Sales by Region" forms as the column-based overload, so
   * split widgets are titled like the widgets createWidget builds.
   */
  private static String getWidgetTitle(SummarizationSpec spec)
  {
    String categoryName = spec.getRows().size() > 0 ? spec.getRows().get(0).getFieldName() : null;
    SummarizationValueField valueField = spec.getValues().get(0);
    String aggLabel = DashboardModelUtils.getAggregationLabel(valueField.getFieldName(), valueField.getAggregationType());
    if (categoryName == null)
    {
      return aggLabel;
    }
    else if (valueField.getAggregationType() == DashboardAggregationType.COUNT_ROWS)
    {
      return "By " + categoryName;
    }
    else
    {
      return valueField.getFieldName() + " by " + categoryName;
    }
  }
}
