/*
 * Holds the Id, Type and Target attributes of one workbook relationship entry. Each setter stores
 * its argument and returns it unchanged, so a caller can assign and use the value in one
 * expression.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

/**
 * 
 * Represents a workbook relationship.
 * 
 */
public class XlsxWorkbookRelationship {
	
    /**
     * Used as the map key by XlsxWorkbookRelationshipsPushParser; it stays null until setId is
     * called.
     */
    private String _id;

    /**
     * The id of the relationship.
     */
    public String setId (String value)
    {
        this._id = value;
        return value;
    }
    public String getId ()
    {
        return this._id;
    }
    
    private String _type;

    /**
     * The relationship type (e.g. "worksheet")
     */
    public String setType (String value)
    {
        this._type = value;
        return value;
    }
    public String getType ()
    {
        return this._type;
    }
    
    private String _target;

    /**
     * Relationship target.
     */
    public String setTarget (String value)
    {
        this._target = value;
        return value;
    }
    public String getTarget ()
    {
        return this._target;
    }

}
