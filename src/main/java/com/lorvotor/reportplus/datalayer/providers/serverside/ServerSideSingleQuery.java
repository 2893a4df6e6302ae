/*
 * Carries the widget context, tabular data spec and filter list of a summarization request as an
 * IQuery with no SQL text of its own. ServerSideSingleQueryStorage.runColumnsQuery casts the query
 * back to this type and reads these three values to build the request it sends to the provider.
 */
package com.lorvotor.reportplus.datalayer.providers.serverside;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;

import java.util.ArrayList;

public class ServerSideSingleQuery implements IQuery {
    private WidgetContext _widgetContext;
    private TabularDataSpec _dataSpec;
    private ArrayList<Field> _filters;

    /**
     * Stores the three references exactly as passed, with no copying and no null checks.
     */
    public ServerSideSingleQuery(WidgetContext widgetContext, TabularDataSpec spec, ArrayList<Field> filters) {
        _widgetContext = widgetContext;
        _dataSpec = spec;
        _filters = filters;
    }

    @Override
    public ArrayList<DatasetField> getResultFields() {
        return null;
    }

    /// Gets the current WidgetContext
    public WidgetContext getWidgetContext() {
        return _widgetContext;
    }

    /// Filters to apply
    public ArrayList<Field> getFilters() {
        return _filters;
    }

    /// Dashboard Model object representing the query output
    public TabularDataSpec getDataSpec() {
        return _dataSpec;
    }
}
