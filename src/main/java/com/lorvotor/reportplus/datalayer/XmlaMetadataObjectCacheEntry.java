/*
 * Pairs a metadata object of any type with a Calendar schema version; both are set once in the
 * constructor, since their setters are private, and are exposed only through getters.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.Calendar;

public class XmlaMetadataObjectCacheEntry
{

    private Object _metadataObject;

    private Object setMetadataObject(Object value)
    {
        this._metadataObject = value;
        return value;
    }

    public Object getMetadataObject()
    {
        return this._metadataObject;
    }


    private Calendar _schemaVersion;

    private Calendar setSchemaVersion(Calendar value)
    {
        this._schemaVersion = value;
        return value;
    }

    public Calendar getSchemaVersion()
    {
        return this._schemaVersion;
    }



    public XmlaMetadataObjectCacheEntry(Object metadataObject, Calendar schemaVersion)

    {

        this.setMetadataObject(metadataObject);
        this.setSchemaVersion(schemaVersion);
    }

}
