/*
 * Abstract base for summarization fields, holding the name and description that every subclass
 * shares. fromJson picks the concrete class from the map's "_type" string. The type names are
 * SummarizationDateFieldType, SummarizationRegularFieldType and SummarizationValueFieldType, and
 * the map is passed to the matching constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

/// <summary>
/// The base class for summarization fields
/// </summary>
public abstract class SummarizationBaseField implements IJSONSerializable
{
    private String _fieldName;
    /// <summary>
    /// The unique name of the summarization field.
    /// </summary>
    public String setFieldName(String value) { return _fieldName = value; }
    public String getFieldName() { return _fieldName; }

    private String _description;
    /// <summary>
    /// The description for the field.
    /// </summary>
    public String setDescription(String value) { return _description = value; }
    public String getDescription() { return _description; }

    protected SummarizationBaseField() {
    }

    /**
     * Copies both strings by reference, so the copy and the original share the same String values.
     */
    protected SummarizationBaseField(SummarizationBaseField other)
    {
        this.setFieldName(other.getFieldName());
        this.setDescription(other.getDescription());
    }

    protected SummarizationBaseField(HashMap source)
    {
        this.setFieldName(JsonUtility.loadString(source, "FieldName"));
        this.setDescription(JsonUtility.loadString(source, "Description"));
    }

    public abstract HashMap toJson();
    public abstract Object clone();

    public static SummarizationBaseField fromJson(HashMap source)
    {
        // A missing "_type" gives null, which matches no branch. A value that is not a String
        // throws ClassCastException here.
        String type = source.containsKey("_type") ? (String) source.get("_type") : null;
        if ("SummarizationDateFieldType".equals(type))
            return new SummarizationDateField(source);
        if ("SummarizationRegularFieldType".equals(type))
            return new SummarizationRegularField(source);
        if ("SummarizationValueFieldType".equals(type))
            return new SummarizationValueField(source);

        // An unknown or missing type returns null instead of throwing, so callers must check for
        // null.
        return null;
    }
}
