/*
 * Adds one content-type string to the base MetadataItem, with no-argument, copy and JSON
 * constructors plus toJson and clone.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class ResourceItemMetadata extends MetadataItem
{
    private String _contentType;

    public String setContentType(String value)
    {
        this._contentType = value;
        return value;
    }

    public String getContentType()
    {
        return this._contentType;
    }

    /**
     * Leaves the content type null.
     */
    public ResourceItemMetadata() { }

    public ResourceItemMetadata(ResourceItemMetadata other)
    {
        super(other);

        this.setContentType(other.getContentType());
    }

    public ResourceItemMetadata(final HashMap json)
    {
        super(json);

        this.setContentType(JsonUtility.loadString(json, "ContentType"));
    }

    public HashMap toJson()
    {
        final HashMap json = super.toJson();
        
        // Written with saveJsonObject under ContentType, the same key that the JSON constructor
        // reads with loadString.
        JsonUtility.saveJsonObject(json, "ContentType", this.getContentType());
        
        return json;
    }

    public Object clone()
    {
        return new ResourceItemMetadata(this);
    }
}
