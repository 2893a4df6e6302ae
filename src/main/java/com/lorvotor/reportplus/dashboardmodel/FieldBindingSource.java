/*
 * Binds to a field by its name on top of BindingSource. The copy and map constructors pass through
 * to the base first and then set the name.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/**
 Represents a Binding Source that references a field by its name.
 *
 */
public class FieldBindingSource extends BindingSource implements IDashboardModelObject
{
    private String _fieldName;

    public String setFieldName(String value)
    {
        _fieldName = value;
        return value;
    }

    public String getFieldName()
    {
        return _fieldName;
    }

    public FieldBindingSource()
    {
    }

    public FieldBindingSource(FieldBindingSource  other)
    {
        super(other);
        setFieldName(other.getFieldName());
    }

    public FieldBindingSource(HashMap jobject)
    {
        super(jobject);
        setFieldName(JsonUtility.loadString(jobject, "FieldName"));
    }

    public Object clone()
    {
        return new FieldBindingSource(this);
    }

    public HashMap toJson()
    {
        HashMap jobject = new HashMap();
        // Only "_type", holding the concrete class name, and "FieldName" are written here;
        // anything the base constructor reads from the map is not written by this method.
        JsonUtility.saveObject(jobject, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(jobject, "FieldName", getFieldName());
        return jobject;
    }

}
