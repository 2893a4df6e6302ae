/*
 * Bundles what an XMLA schema dataset request needs: the data source, the schema name, a
 * restrictions map and a request context. Every field has a private setter and is set in the
 * constructor, so the request is read-only once built.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

import java.util.HashMap;

public class XmlaSchemaDatasetRequest
{

    private BaseDataSource _dataSource;
    private BaseDataSource setDataSource(BaseDataSource value)
    {
        this._dataSource = value;
        return value;
    }

    public BaseDataSource getDataSource()
    {
        return this._dataSource;
    }


    private String _schemaName;
    private String setSchemaName(String value)
    {
        this._schemaName = value;
        return value;
    }

    public String getSchemaName()
    {
        return this._schemaName;
    }


    private HashMap _restrictions;
    private HashMap setRestrictions(HashMap value)
    {
        this._restrictions = value;
        return value;
    }

    public HashMap getRestrictions()
    {
        return this._restrictions;
    }


    private BaseRequestContext _context;
    private BaseRequestContext setContext(BaseRequestContext value)
    {
        this._context = value;
        return value;
    }

    public BaseRequestContext getContext()
    {
        return this._context;
    }


    public XmlaSchemaDatasetRequest(IDataLayerRequestContext requestContext, BaseDataSource ds, String schema, HashMap restrictionsDictionary)

    {

        // A new BaseRequestContext is filled from the caller's context through copyFromContext, so
        // the request holds its own context object instead of the caller's.
        this.setContext(new BaseRequestContext());
        this.getContext().copyFromContext(requestContext);

        this.setDataSource(ds);
        this.setSchemaName(schema);
        // The restrictions map is held by reference and stays null if the caller passes null.
        this.setRestrictions(restrictionsDictionary);
    }

}
