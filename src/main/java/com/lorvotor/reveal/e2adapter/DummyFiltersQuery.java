/*
 * Holds the selected fields and filters given to its constructor so a filters request can be
 * passed around as an IQuery. The getters return the very list objects that were passed in. Asking
 * it for result fields throws UnsupportedOperationException.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;

import java.util.ArrayList;

/**
 * Placeholder filters query that only carries the selected fields and filters.
 */
public class DummyFiltersQuery implements IQuery
{
    private ArrayList<Field> _filters;
    private ArrayList<Field> setFilters(ArrayList<Field> value){return _filters = value;}
    public ArrayList<Field> getFilters(){return _filters;}

    private ArrayList<Field> _selectedFields;
    private ArrayList<Field> setSelectedFields(ArrayList<Field> value){return _selectedFields = value;}
    public ArrayList<Field> getSelectedFields(){return _selectedFields;}


    public DummyFiltersQuery(ArrayList<Field> selectedFields, ArrayList<Field> filters)
    {
        setSelectedFields(selectedFields);
        setFilters(filters);
    }

    /**
     * This holder has no result fields to describe, so every call ends in
     * UnsupportedOperationException.
     */
    @Override
    public ArrayList<DatasetField> getResultFields()
    {
        throw new UnsupportedOperationException();
    }
}
