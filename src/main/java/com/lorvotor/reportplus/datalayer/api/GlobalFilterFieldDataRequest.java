/*
 * Global-filter data request narrowed to a single field. It passes the filter and context to its
 * base class and keeps the field name, which cannot be changed after construction.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.DataSourceBasedGlobalFilter;
import com.lorvotor.reportplus.datalayer.GlobalFilterContext;
import com.lorvotor.reportplus.datalayer.GlobalFilterDataRequest;

public class GlobalFilterFieldDataRequest extends GlobalFilterDataRequest {

private String _fieldName;
private  String setFieldName(String value) { _fieldName = value ; return value; } public String getFieldName() { return _fieldName; } 

public  GlobalFilterFieldDataRequest(DataSourceBasedGlobalFilter gf, String field, GlobalFilterContext ctx) {
super(gf, ctx);
setFieldName(field);
}

}
