/*
 * Pairs a filter value with the entity names it is limited to. The constructor starts that list
 * empty, so the filter applies to every entity until names are added through getEntities.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import java.util.ArrayList;

public class QuickBooksReportLoaderStringFilter implements IQuickBooksReportLoaderFilter {
    private ArrayList _entities;
    @Override
    public ArrayList setEntities(ArrayList value) {
        _entities = value;
        return _entities;
    }
    @Override
    public ArrayList getEntities() {
        return _entities;
    }
    
    private Object _value;
    @Override
    public Object setValue(Object value) {
        _value = value;
        return _value;
    }
    @Override
    public Object getValue() {
        return _value;
    }
    
    public QuickBooksReportLoaderStringFilter(String filterValue) {
        setEntities(new ArrayList());
        setValue(filterValue);
    }
}
