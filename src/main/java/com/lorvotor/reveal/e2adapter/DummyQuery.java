/*
 * Holds a table data spec, filters and a total-column flag, all set once in the constructor and
 * exposed through read-only getters, so a summarization request can travel as an IQuery.
 * Engine2AdapterQueryGenerator builds one for the main summarization and one for each totals query
 * it needs. getResultFields always throws UnsupportedOperationException.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;

import java.util.ArrayList;

/**
 * Placeholder query that carries the summarization information (data spec, filters, total column flag).
 */
public class DummyQuery implements IQuery
{
    private TabularDataSpec _dataSpec;
    private TabularDataSpec setDataSpec(TabularDataSpec value){return _dataSpec = value;}
    public TabularDataSpec getDataSpec(){return _dataSpec;}

    private ArrayList<Field> _filters;
    private ArrayList<Field> setFilters(ArrayList<Field> value){return _filters = value;}
    public ArrayList<Field> getFilters(){return _filters;}

    /**
     * For the main query this is the caller's flag; every totals query built by
     * Engine2AdapterQueryGenerator passes false.
     */
    private boolean _forceTotalColumn;
    private boolean setForceTotalColumn(boolean value){return _forceTotalColumn = value;}
    public boolean getForceTotalColumn(){return _forceTotalColumn;}

    public DummyQuery(TabularDataSpec dataSpec, ArrayList<Field> filters, boolean forceTotalColumn)
    {
        setDataSpec(dataSpec);
        setFilters(filters);
        setForceTotalColumn(forceTotalColumn);
    }
    @Override
    public ArrayList<DatasetField> getResultFields()
    {
        throw new UnsupportedOperationException();
    }
}
