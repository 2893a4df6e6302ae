/*
 * Declares get and set pairs for a filter's entity list and its value.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import java.util.ArrayList;

public interface IQuickBooksReportLoaderFilter {
    public ArrayList setEntities(ArrayList value);

    public ArrayList getEntities();

    public Object setValue(Object value);

    public Object getValue();
}
