package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQuery;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectStatementNode;

import java.util.ArrayList;

/**
 * Query generator used for generating queries for particular source database, file format, etc
 */
public interface IQueryGenerator {

  /**
   * Generates the summarization queries for a widget.
   *
   * @param filters       - fields used for filtering the queries
   */
  SummarizationQueries generateSummarizationQueries(WidgetContext widgetContext, TabularDataSpec tabularDataSpec, ArrayList<Field> filters, boolean topGrouping, IDataLayerContext context);

  /**
   * Builds the query for the filter fields, also selecting the extra fields given. There is no
   * error block, so failures cannot be reported here.
   */
  IQuery generateFiltersQuery(ArrayList<Field> filterFields, ArrayList<Field> addAdditionalSelectedFields, IDataLayerContext context, IDataLayerRequestContext request);

  /**
   * Generates a query which is used to obtain the distinst values for a particular field.
   *
   * @param field           - the field to obtain the distinct values for
   * @param dataType        - the data type for the selected field
   * @param values          - the condition for the distinct values, which is a list of values that should be included in the response.
   * @param valuesAscending - indicates the sort direction for the result of this query
   * @param limit           - maximum distinct values.
   * @param filters         - other fields used for filtering the query.
   */
  IQuery generateDistinctValuesQuery(String field, DashboardDataType dataType, ArrayList<String> values, boolean valuesAscending, Number limit, ArrayList<Field> filters, IDataLayerContext context, IDataLayerRequestContext request, DataLayerErrorBlock error);

  /**
   * At most maxTabularDataRows rows. topGrouping is the same flag generateSummarizationQueries
   * takes.
   */
  IQuery generateRawDataQuery(int maxTabularDataRows, boolean topGrouping, IDataLayerContext context, IDataLayerRequestContext request);

  /**
   * Generates query based on query fields, filters, etc.
   * This is used for dataset compositions
   */
  IQuery generateQuery(IDataLayerContext context, DatasetQuery query, DataLayerErrorBlock error);

  /**
   * Overload for a custom CQL select statement. Errors go to the error block.
   */
  IQuery generateQuery(IDataLayerContext context, CqlSelectStatementNode customQuery, DataLayerErrorBlock error);
}
