/*
 * Implements the query generator by producing placeholder queries that only record their inputs.
 * Only filters and summarization requests are handled: generateDistinctValuesQuery, both
 * generateQuery overloads and generateRawDataQuery throw UnsupportedOperationException. For a
 * summarization, it wraps the full data spec in one DummyQuery. When there are values to total, it
 * adds separate DummyQuery objects for the grand total cell, the totals row and the totals column.
 * Each of these is built from a new TabularDataSpec carrying a reduced SummarizationSpec. Callers
 * must handle a null result when the summarization sorts by a field.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.SummarizationQueries;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQuery;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectStatementNode;

import java.util.ArrayList;

public class Engine2AdapterQueryGenerator implements IQueryGenerator
{
    @Override
    public IQuery generateDistinctValuesQuery(
            String fieldName,
            DashboardDataType fieldType,
            ArrayList<String> additionalSelectedFields,
            boolean keepOriginalOrdering,
            Number maxRows,
            ArrayList<Field> filters,
            IDataLayerContext dataLayerContext,
            IDataLayerRequestContext requestContext,
            DataLayerErrorBlock errorHandler)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public IQuery generateFiltersQuery(ArrayList<Field> selectedFields,
                                       ArrayList<Field> filters,
                                       IDataLayerContext dataLayerContext,
                                       IDataLayerRequestContext requestContext)
    {
        // The context arguments are not used; the query only keeps the two field lists.
        return new DummyFiltersQuery(selectedFields, filters);
    }

    @Override
    public IQuery generateQuery(
            IDataLayerContext context,
            DatasetQuery query,
            DataLayerErrorBlock errorHandler
    ){throw new UnsupportedOperationException();}

    @Override
    public IQuery generateQuery(
            IDataLayerContext context,
            CqlSelectStatementNode cqlStatement,
            DataLayerErrorBlock errorHandler
    ){
        throw new UnsupportedOperationException();
    }

    @Override
    public IQuery generateRawDataQuery(
            int maxRows,
            boolean includeRowId,
            IDataLayerContext dataLayerContext,
            IDataLayerRequestContext requestContext
    ){throw new UnsupportedOperationException();}

    /**
     * @return A summarization queries object with the information about measures, rows, columns and totals to be used,
     * or null if the summarization sorts by a summarized field.
     */
    @Override
    public SummarizationQueries generateSummarizationQueries(WidgetContext requestContext,
                                                             TabularDataSpec dataSpec,
                                                             ArrayList<Field> filters,
                                                             boolean forceTotalColumn,
                                                             IDataLayerContext dataLayerContext)
    {
        //Sorting by a summarized field is not supported here
        SummarizationSpec summarization = dataSpec.getSummarizationSpec();
        // This return comes before any query is built, so the caller gets no SummarizationQueries
        // object at all rather than an empty one.
        if (summarization.isSortByFieldUsed())
            return null;

        // The main query keeps the unchanged data spec and the caller's forceTotalColumn flag.
        DummyQuery query = new DummyQuery(dataSpec, filters, forceTotalColumn);

        SummarizationQueries summQueries = new SummarizationQueries();

        summQueries.setSummarizationQuery(query);

        //Check if we have to have grand totals - if not - don't generate their queries.
        if (summarization.getValues().size() > 0)
        {
            // A totals row needs at least one row grouping and must not be hidden. For example,
            // rows=[] and columns=[Year] make hasTotalsRow false, while hasTotalsCol can still be
            // true. With no values at all, neither flag is computed and only the main query is
            // set.
            boolean hasTotalsRow = !summarization.getHideGrandTotalRow() &&
                    summarization.getRows().size() > 0;
            boolean hasTotalsCol = !summarization.getHideGrandTotalCol() &&
                    summarization.getColumns().size() > 0;

            if (hasTotalsRow)
            {
                //Grand Totals
                // The grand total cell is where the totals row meets the totals column, so it
                // needs both.
                if (hasTotalsCol) {
                    // This spec copies only the values, with no rows or columns, so the query sums
                    // everything down to a single cell.
                    SummarizationSpec grandTotalsSummarizationSpec = new SummarizationSpec();
                    grandTotalsSummarizationSpec.getValues().addAll(summarization.getValues());
                    // Each totals query gets its own TabularDataSpec built from dataSpec, rather
                    // than calling setSummarizationSpec on dataSpec itself, which the main query
                    // still holds.
                    TabularDataSpec grandTotalsDataSpec = new TabularDataSpec(dataSpec);
                    grandTotalsDataSpec.setSummarizationSpec(grandTotalsSummarizationSpec);

                    // Totals queries always pass false for forceTotalColumn; only the main query
                    // carries the caller's flag.
                    summQueries.setGrandTotalCellsQuery(new DummyQuery(grandTotalsDataSpec, filters, false));
                }

                // The columns go into the rows slot so there is one total per column value across
                // all rows. For example, rows=[Region] and columns=[Year] group this query by Year;
                // with no columns it gives the one totals row.
                SummarizationSpec totalsRowSummarizationSpec = new SummarizationSpec();
                totalsRowSummarizationSpec.getValues().addAll(summarization.getValues());
                totalsRowSummarizationSpec.getRows().addAll(summarization.getColumns());
                TabularDataSpec totalsRowDataSpec = new TabularDataSpec(dataSpec);
                totalsRowDataSpec.setSummarizationSpec(totalsRowSummarizationSpec);

                summQueries.setTotalRowQuery(new DummyQuery(totalsRowDataSpec, filters, false));
            }

            if (hasTotalsCol)
            {
                //Totals For Columns
                SummarizationSpec totalsColumnSummarizationSpec = new SummarizationSpec();

                // The rows go into the rows slot, giving one total per row value across all
                // columns. For example, rows=[Region] and columns=[Year] group this query by
                // Region.
                totalsColumnSummarizationSpec.getValues().addAll(summarization.getValues());
                totalsColumnSummarizationSpec.getRows().addAll(summarization.getRows());

                TabularDataSpec totalsColumnDataSpec = new TabularDataSpec(dataSpec);
                totalsColumnDataSpec.setSummarizationSpec(totalsColumnSummarizationSpec);

                summQueries.setTotalColumnQuery(new DummyQuery(totalsColumnDataSpec, filters, false));
            }
        }

        // Checked after the totals branches and whether or not there are values. The flag is set
        // whenever hasFilteringInValues is true and is never cleared here.
        if (summarization.hasFilteringInValues()) {
            summQueries.setPostFiltersMissing(true);
        }

        return summQueries;
    }
}
