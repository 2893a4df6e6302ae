/*
 * Holds descriptive metadata for a field: a label, a description, hidden and partially hidden
 * flags, an AI-inclusion flag and an optional default formatting. The copy constructor, the map
 * constructor and toJson all handle the same six keys, so a map written by toJson can be read back
 * by fromJson. Formatting is the only nested object and is copied through CloneUtils.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class FieldMetadata implements IDashboardModelObject
{
    private String _label;

    public String setLabel(String value)
    {
        _label = value;
        return value;
    }

    public String getLabel()
    {
        return _label;
    }

    private String _description;

    public String setDescription(String value)
    {
        _description = value;
        return value;
    }

    public String getDescription()
    {
        return _description;
    }

    private boolean _isHidden;

    public boolean setIsHidden(boolean value)
    {
        _isHidden = value;
        return value;
    }

    public boolean getIsHidden()
    {
        return _isHidden;
    }

    /**
     Controls if this column is partially hidden.
     *
     */
    private boolean _isPartiallyHidden;

    public boolean setIsPartiallyHidden(boolean value)
    {
        _isPartiallyHidden = value;
        return value;
    }

    public boolean getIsPartiallyHidden()
    {
        return _isPartiallyHidden;
    }

    /**
     Controls if this column should be included in AI context.
     *
     */
    private boolean _includeInAI;

    public boolean setIncludeInAI(boolean value)
    {
        _includeInAI = value;
        return value;
    }

    public boolean getIncludeInAI()
    {
        return _includeInAI;
    }

    /**
     Default formatting for the column.
     *
     */
    private FormattingSpec _formatting;

    public FormattingSpec setFormatting(FormattingSpec value)
    {
        _formatting = value;
        return value;
    }

    public FormattingSpec getFormatting()
    {
        return _formatting;
    }

    /**
     * All flags start false and all references start null, including the formatting.
     */
    public FieldMetadata()
    {
    }

    public FieldMetadata(FieldMetadata  other)
    {
        setLabel(other.getLabel());
        setDescription(other.getDescription());
        setIsHidden(other.getIsHidden());
        setIsPartiallyHidden(other.getIsPartiallyHidden());
        setIncludeInAI(other.getIncludeInAI());
        // Formatting goes through CloneUtils.cloneObject instead of being assigned, while the
        // strings and flags are copied as values.
        setFormatting((FormattingSpec)CloneUtils.cloneObject(other.getFormatting()));
    }

    public FieldMetadata(HashMap jobject)
    {
        setLabel(JsonUtility.loadString(jobject, "Label"));
        setDescription(JsonUtility.loadString(jobject, "Description"));
        // The three flags are read with loadBool; what a missing key yields is decided by
        // JsonUtility.
        setIsHidden(JsonUtility.loadBool(jobject, "IsHidden"));
        setIsPartiallyHidden(JsonUtility.loadBool(jobject, "IsPartiallyHidden"));
        setIncludeInAI(JsonUtility.loadBool(jobject, "IncludeInAI"));
        // Formatting is built only when the key exists, so otherwise it stays null, matching the
        // no-argument constructor.
        if (JsonUtility.containsKey(jobject, "Formatting"))
        {
            setFormatting(FormattingSpec.fromJson(NativeDataLayerUtility.getJsonObject(jobject.get("Formatting"))));
        }

    }

    public Object clone()
    {
        return new FieldMetadata(this);
    }

    public HashMap toJson()
    {
        HashMap jobject = new HashMap();
        JsonUtility.saveObject(jobject, "Label", getLabel());
        JsonUtility.saveObject(jobject, "Description", getDescription());
        JsonUtility.saveBool(jobject, "IsHidden", getIsHidden());
        JsonUtility.saveBool(jobject, "IsPartiallyHidden", getIsPartiallyHidden());
        JsonUtility.saveBool(jobject, "IncludeInAI", getIncludeInAI());
        // Formatting is handed to saveJsonObject even when it is null.
        JsonUtility.saveJsonObject(jobject, "Formatting", getFormatting());
        return jobject;
    }

    public static FieldMetadata fromJson(HashMap jobject)
    {
        return new FieldMetadata(jobject);
    }

}
