/*
 * Holds a list of prefix filters and decides whether a value should be dropped for a given entity.
 * isValueFilteredOut returns true at the first filter that the value starts with, provided that
 * filter lists no entities or lists that exact entity name; with no filters it returns false.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.controls.NativeStringUtility;

import java.util.ArrayList;

public class QuickBooksReportLoaderFilters {
    private ArrayList _filters;
    public ArrayList setFilters(ArrayList value) {
        _filters = value;
        return _filters;
    }
    public ArrayList getFilters() {
        return _filters;
    }
    
    public QuickBooksReportLoaderFilters() {
        setFilters(new ArrayList());
    }
    
    /**
     * Matching is a case-sensitive prefix test, so a caller that lowercases its input needs
     * lowercase filter values. Entity names are compared with equals, and both the input and the
     * filter value are cast to String.
     */
    public boolean isValueFilteredOut(String entityName, Object filterValue) {
        for (int i = 0; i < getFilters().size(); i++) {
            // List elements that are not filters are skipped.
            if (getFilters().get(i) instanceof IQuickBooksReportLoaderFilter) {
                QuickBooksReportLoaderStringFilter filter = (QuickBooksReportLoaderStringFilter) getFilters().get(i);
                // A filter without entities applies to every entity
                if (filter.getEntities().size() == 0) {
                    if (NativeStringUtility.startsWith((String) filterValue, (String) filter.getValue())) {
                        return true;
                    }
                }
                
                for (int j = 0; j < filter.getEntities().size(); j++) {
                    if (filter.getEntities().get(j) instanceof String) {
                        String entity = (String) filter.getEntities().get(j);
                        if (entityName.equals(entity) && NativeStringUtility.startsWith((String)filterValue, (String)filter.getValue())) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
}
