/*
 * Describes one data field of a dashboard: its name, label, data type, sorting, default
 * aggregation, visibility and calculated expression. It also holds a nested filter, formatting,
 * conditional formatting, settings, metadata and a properties dictionary. Each nested object is
 * copied through CloneUtils in the copy constructor, read from its own key only when that key is
 * present in the JSON map, and written back by toJson under the same key. Enums are converted to
 * and from strings by the paired DashboardEnumDeserialization and DashboardEnumSerialization
 * helpers. The date aggregation helpers pass the field type and its settings on to
 * DashboardModelUtils.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.HashMap;

public class Field implements IDashboardModelObject
{
    /**
     Gets or sets the name of the field.
     *
     */
    private String _fieldName;

    /**
     * Each setter stores the value and returns it, so an assignment can be used as an expression.
     */
    public String setFieldName(String value)
    {
        _fieldName = value;
        return value;
    }

    public String getFieldName()
    {
        return _fieldName;
    }

    /**
     Gets or sets the label of the field.
     *
     */
    private String _fieldLabel;

    public String setFieldLabel(String value)
    {
        _fieldLabel = value;
        return value;
    }

    public String getFieldLabel()
    {
        return _fieldLabel;
    }

    /**
     Gets or sets the type of the field.
     *
     */
    private DashboardDataType _fieldType = DashboardDataType.__DEFAULT;

    public DashboardDataType setFieldType(DashboardDataType value)
    {
        _fieldType = value;
        return value;
    }

    public DashboardDataType getFieldType()
    {
        return _fieldType;
    }

    /**
     Gets or sets whether the field is hidden.
     *
     */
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
     Gets or sets whether the field is calculated.
     *
     */
    private boolean _isCalculated;

    public boolean setIsCalculated(boolean value)
    {
        _isCalculated = value;
        return value;
    }

    public boolean getIsCalculated()
    {
        return _isCalculated;
    }

    /**
     Gets or sets the expression of a calculated field.
     *
     */
    private String _expression;

    public String setExpression(String value)
    {
        _expression = value;
        return value;
    }

    public String getExpression()
    {
        return _expression;
    }

    /**
     Gets or sets the sorting for the field.
     *
     */
    private DashboardSortingType _sorting = DashboardSortingType.__DEFAULT;

    public DashboardSortingType setSorting(DashboardSortingType value)
    {
        _sorting = value;
        return value;
    }

    public DashboardSortingType getSorting()
    {
        return _sorting;
    }

    /**
     Gets the filter of the field.
     *
     */
    private Filter _filter;

    public Filter setFilter(Filter value)
    {
        _filter = value;
        return value;
    }

    public Filter getFilter()
    {
        return _filter;
    }

    /**
     Gets the formatting of the field.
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
     Gets or sets conditional formatting applied to the field
     *
     */
    private ConditionalFormattingSpec _conditionalFormatting;

    public ConditionalFormattingSpec setConditionalFormatting(ConditionalFormattingSpec value)
    {
        _conditionalFormatting = value;
        return value;
    }

    public ConditionalFormattingSpec getConditionalFormatting()
    {
        return _conditionalFormatting;
    }

    /**
     Gets or sets the settings of the field.
     *
     */
    private FieldSettings _settings;

    public FieldSettings setSettings(FieldSettings value)
    {
        _settings = value;
        return value;
    }

    public FieldSettings getSettings()
    {
        return _settings;
    }

    /**
     Gets or sets the table alias of the field.
     *
     */
    private String _tableAlias;

    public String setTableAlias(String value)
    {
        _tableAlias = value;
        return value;
    }

    public String getTableAlias()
    {
        return _tableAlias;
    }

    /**
     Additional field metadata.
     *
     */
    private FieldMetadata _metadata;

    public FieldMetadata setMetadata(FieldMetadata value)
    {
        _metadata = value;
        return value;
    }

    public FieldMetadata getMetadata()
    {
        return _metadata;
    }

    /**
     Provides the user-facing caption of a field.
     *
     */
    private String _userCaption;

    public String setUserCaption(String value)
    {
        _userCaption = value;
        return value;
    }

    public String getUserCaption()
    {
        return _userCaption;
    }

    /**
     * Dictionary of extra properties; the no-argument constructor starts it empty, and copies get
     * their own dictionary through CloneUtils.cloneDictionary.
     */
    private NativeTypedDictionary _properties;

    public NativeTypedDictionary setProperties(NativeTypedDictionary value)
    {
        _properties = value;
        return value;
    }

    /**
     For internal use.
     *
     */
    public NativeTypedDictionary getProperties()
    {
        return _properties;
    }

    /**
     Gets or sets the default aggregation.
     *
     */
    private DashboardAggregationType _defaultAggregation = DashboardAggregationType.__DEFAULT;

    public DashboardAggregationType setDefaultAggregation(DashboardAggregationType value)
    {
        _defaultAggregation = value;
        return value;
    }

    public DashboardAggregationType getDefaultAggregation()
    {
        return _defaultAggregation;
    }

    public  Field()
    {
        // Defaults for a blank field are empty properties, string type, no sorting and automatic
        // aggregation; filter, formatting, settings and metadata stay null.
        setProperties(new NativeTypedDictionary());
        setFieldType(DashboardDataType.STRING1);
        setSorting(DashboardSortingType.NONE);
        setDefaultAggregation(DashboardAggregationType.AUTO);
    }

    public Field(Field  other)
    {
        setFieldName(other.getFieldName());
        setFieldLabel(other.getFieldLabel());
        setFieldType(other.getFieldType());
        setIsHidden(other.getIsHidden());
        setIsCalculated(other.getIsCalculated());
        setExpression(other.getExpression());
        setSorting(other.getSorting());
        // Nested objects go through CloneUtils.cloneObject instead of being assigned; strings,
        // booleans and enum values are assigned directly, as they cannot be changed in place.
        setFilter((Filter)CloneUtils.cloneObject(other.getFilter()));
        setFormatting((FormattingSpec)CloneUtils.cloneObject(other.getFormatting()));
        setConditionalFormatting((ConditionalFormattingSpec)CloneUtils.cloneObject(other.getConditionalFormatting()));
        setSettings((FieldSettings)CloneUtils.cloneObject(other.getSettings()));
        setTableAlias(other.getTableAlias());
        setMetadata((FieldMetadata)CloneUtils.cloneObject(other.getMetadata()));
        setUserCaption(other.getUserCaption());
        setProperties(CloneUtils.cloneDictionary(other.getProperties()));
        setDefaultAggregation(other.getDefaultAggregation());
    }

    /**
     * Builds a field from a JSON-style map; plain strings and booleans are read directly, and what
     * an absent key yields for them is left to JsonUtility's load methods.
     */
    public Field(HashMap jobject)
    {
        setFieldName(JsonUtility.loadString(jobject, "FieldName"));
        setFieldLabel(JsonUtility.loadString(jobject, "FieldLabel"));
        // Type and sorting arrive as strings and are mapped to enum values by
        // DashboardEnumDeserialization; toJson uses the matching writers, so the two must agree
        // for a round trip.
        setFieldType(DashboardEnumDeserialization.readDataType(JsonUtility.loadString(jobject, "FieldType")));
        setIsHidden(JsonUtility.loadBool(jobject, "IsHidden"));
        setIsCalculated(JsonUtility.loadBool(jobject, "IsCalculated"));
        setExpression(JsonUtility.loadString(jobject, "Expression"));
        setSorting(DashboardEnumDeserialization.readSortingType(JsonUtility.loadString(jobject, "Sorting")));
        // Each nested object is built only when its key is present, so a missing "Filter",
        // "Formatting", "ConditionalFormatting", "Settings" or "Metadata" leaves that property
        // null.
        if (JsonUtility.containsKey(jobject, "Filter"))
        {
            setFilter(Filter.fromJson(NativeDataLayerUtility.getJsonObject(jobject.get("Filter"))));
        }

        if (JsonUtility.containsKey(jobject, "Formatting"))
        {
            setFormatting(FormattingSpec.fromJson(NativeDataLayerUtility.getJsonObject(jobject.get("Formatting"))));
        }

        if (JsonUtility.containsKey(jobject, "ConditionalFormatting"))
        {
            setConditionalFormatting(ConditionalFormattingSpec.fromJson(NativeDataLayerUtility.getJsonObject(jobject.get("ConditionalFormatting"))));
        }

        if (JsonUtility.containsKey(jobject, "Settings"))
        {
            setSettings(FieldSettings.fromJson(NativeDataLayerUtility.getJsonObject(jobject.get("Settings"))));
        }

        setTableAlias(JsonUtility.loadString(jobject, "TableAlias"));
        if (JsonUtility.containsKey(jobject, "Metadata"))
        {
            setMetadata(new FieldMetadata(NativeDataLayerUtility.getJsonObject(jobject.get("Metadata"))));
        }

        setUserCaption(JsonUtility.loadString(jobject, "UserCaption"));
        setProperties(JsonUtility.loadTypedDictionary(jobject, "Properties"));
        // Unlike the other keys, a missing "DefaultAggregation" is handled here: the field falls
        // back to AUTO, matching the no-argument constructor.
        if (jobject.containsKey("DefaultAggregation"))
        {
            setDefaultAggregation(DashboardEnumDeserialization.readAggregationType(JsonUtility.loadString(jobject, "DefaultAggregation")));
        }
        else
        {
            setDefaultAggregation(DashboardAggregationType.AUTO);
        }

    }

    /**
     * Returns a new Field through the copy constructor, so nested objects are handled as described
     * there.
     */
    public Object clone()
    {
        return new Field(this);
    }

    /**
     * Writes each property under the same key the map constructor reads, so the result can be
     * passed back to fromJson.
     */
    public HashMap toJson()
    {
        HashMap jobject = new HashMap();
        JsonUtility.saveObject(jobject, "FieldName", getFieldName());
        JsonUtility.saveObject(jobject, "FieldLabel", getFieldLabel());
        JsonUtility.saveObject(jobject, "FieldType", DashboardEnumSerialization.writeDataType(getFieldType()));
        JsonUtility.saveBool(jobject, "IsHidden", getIsHidden());
        JsonUtility.saveBool(jobject, "IsCalculated", getIsCalculated());
        JsonUtility.saveObject(jobject, "Expression", getExpression());
        JsonUtility.saveObject(jobject, "Sorting", DashboardEnumSerialization.writeSortingType(getSorting()));
        // Nested objects are passed to saveJsonObject as they are, including those the
        // constructors left null.
        JsonUtility.saveJsonObject(jobject, "Filter", getFilter());
        JsonUtility.saveJsonObject(jobject, "Formatting", getFormatting());
        JsonUtility.saveJsonObject(jobject, "ConditionalFormatting", getConditionalFormatting());
        JsonUtility.saveJsonObject(jobject, "Settings", getSettings());
        JsonUtility.saveObject(jobject, "TableAlias", getTableAlias());
        JsonUtility.saveJsonObject(jobject, "Metadata", getMetadata());
        JsonUtility.saveObject(jobject, "UserCaption", getUserCaption());
        // Properties are written as a container, the counterpart of loadTypedDictionary in the map
        // constructor.
        JsonUtility.saveContainer(jobject, "Properties", getProperties());
        JsonUtility.saveObject(jobject, "DefaultAggregation", DashboardEnumSerialization.writeAggregationType(getDefaultAggregation()));
        return jobject;
    }

    public static Field fromJson(HashMap jobject)
    {
        return new Field(jobject);
    }

    /**
     Initializes a new instance of the Field class.
     *
     */
    public  Field(String fieldName, DashboardDataType fieldType)
    {
        // Calling this() first applies the blank-field defaults; then the given name and type
        // replace the null name and the default string type.
        this();
        setFieldName(fieldName);
        setFieldType(fieldType);
    }

    /**
     Initializes a new instance of the Field class.
     *
     */
    public Field(String fieldName, String fieldLabel, DashboardDataType fieldType)
    {
        // Same defaults as the no-argument constructor, with the name, label and type then
        // overwritten.
        this();
        setFieldName(fieldName);
        setFieldLabel(fieldLabel);
        setFieldType(fieldType);
    }

    /**
     Gets the next logical aggregation type.
     *
     */
    public DashboardDateAggregationType getNextDateAggregation(DashboardDateAggregationType agg)
    {
        // Settings are cast to DateTimeFieldSettings, so this throws ClassCastException when they
        // hold an object of another type; null settings pass through as null.
        return DashboardModelUtils.getNextDateAggregation (getFieldType(),
        agg,
        (DateTimeFieldSettings)getSettings());
    }

    /**
     Gets the previous logical aggregation type.
     *
     */
    public DashboardDateAggregationType getPreviousDateAggregation(DashboardDateAggregationType agg)
    {
        // Uses the same cast as the next-aggregation helper, so the same rule on settings applies;
        // the step itself is computed by DashboardModelUtils.
        return DashboardModelUtils.getPreviousDateAggregation (getFieldType(),
        agg,
        (DateTimeFieldSettings)getSettings());
    }

}
