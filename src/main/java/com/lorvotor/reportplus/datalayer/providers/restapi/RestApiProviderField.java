/*
 * Describes one field a REST data source exposes: its internal, provider and display names, its
 * data type, and how it takes part in projection, filtering and aggregation. Instances come either
 * from a field JSON entry or, through createWithColumnConfig, from a column config.
 * RestApiProjectionRequestParameter reads getIncludeInProjection, projectionParameterName and
 * projectionName to decide which URL parameter lists the field and under what name. Most other
 * members are plain properties filled by the two creation paths.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.providers.json.TabularDataSourceConfig;

import java.util.HashMap;

public class RestApiProviderField
{
    
    /**
     * Display label. The JSON constructor falls back to the provider name, and a column config
     * takes it from "uniqueName".
     */
    private String _providerLabel;

    public String setProviderLabel(String value)
    {
        this._providerLabel = value;

        return value;
    }


    public String getProviderLabel()
    {
        return this._providerLabel;
    }


    /**
     * Name the provider uses for the field. It falls back to the internal name in the JSON
     * constructor and to "key" when a column config has no "columnName".
     */
    private String _providerName;

    public String setProviderName(String value)
    {
        this._providerName = value;

        return value;
    }


    public String getProviderName()
    {
        return this._providerName;
    }


    /**
     * Key that other names fall back to. A column config takes it from "key".
     */
    private String _internalName;

    public String setInternalName(String value)
    {
        this._internalName = value;

        return value;
    }


    public String getInternalName()
    {
        return this._internalName;
    }


    /**
     * Starts as __DEFAULT. The JSON constructor replaces it with the parsed "type" string, or
     * forces NUMBER for a measure.
     */
    private DashboardDataType _type = DashboardDataType.__DEFAULT;

    public DashboardDataType setType(DashboardDataType value)
    {
        this._type = value;

        return value;
    }


    public DashboardDataType getType()
    {
        return this._type;
    }


    /**
     * When true, getIncludeInProjection returns false, so projection parameters never list the
     * field.
     */
    private boolean _projectionImplicit;

    public boolean setProjectionImplicit(boolean value)
    {
        this._projectionImplicit = value;

        return value;
    }


    public boolean getProjectionImplicit()
    {
        return this._projectionImplicit;
    }


    /**
     * A non-null expression also excludes the field from projection.
     */
    private String _expression;

    public String setExpression(String value)
    {
        this._expression = value;

        return value;
    }


    public String getExpression()
    {
        return this._expression;
    }


    /**
     * When set, routes the field's projection only to the request parameter with this name instead
     * of the default projection parameter.
     */
    private String _projectionParameterName;

    public String setProjectionParameterName(String value)
    {
        this._projectionParameterName = value;

        return value;
    }


    public String getProjectionParameterName()
    {
        return this._projectionParameterName;
    }


    /**
     * Loaded with true as its fallback when the JSON omits it.
     */
    private boolean _useDefaultFilteringParameterName;

    public boolean setUseDefaultFilteringParameterName(boolean value)
    {
        this._useDefaultFilteringParameterName = value;

        return value;
    }


    public boolean getUseDefaultFilteringParameterName()
    {
        return this._useDefaultFilteringParameterName;
    }


    /**
     * The column config map the field was created from, kept only by createWithColumnConfig.
     */
    private HashMap _columnConfig;

    public HashMap setColumnConfig(HashMap value)
    {
        this._columnConfig = value;

        return value;
    }


    public HashMap getColumnConfig()
    {
        return this._columnConfig;
    }


    private String _columnConfigEntryName;

    public String setColumnConfigEntryName(String value)
    {
        this._columnConfigEntryName = value;

        return value;
    }


    public String getColumnConfigEntryName()
    {
        return this._columnConfigEntryName;
    }


    private String _jsonDynamicConfiguratorName;

    public String setJsonDynamicConfiguratorName(String value)
    {
        this._jsonDynamicConfiguratorName = value;

        return value;
    }


    public String getJsonDynamicConfiguratorName()
    {
        return this._jsonDynamicConfiguratorName;
    }


    private String _jsonConfiguratorName;

    public String setJsonConfiguratorName(String value)
    {
        this._jsonConfiguratorName = value;

        return value;
    }


    public String getJsonConfiguratorName()
    {
        return this._jsonConfiguratorName;
    }


    /**
     * Set to the internal name by createWithColumnConfig, and defaults to it in the JSON
     * constructor.
     */
    private String _filteringName;

    public String setFilteringName(String value)
    {
        this._filteringName = value;

        return value;
    }


    public String getFilteringName()
    {
        return this._filteringName;
    }


    /**
     * Value a projection parameter adds to its list. The JSON constructor defaults it to the
     * internal name.
     */
    private String _projectionName;

    public String setProjectionName(String value)
    {
        this._projectionName = value;

        return value;
    }


    public String getProjectionName()
    {
        return this._projectionName;
    }


    /**
     * Loaded with false as its fallback.
     */
    private boolean _aggregatable;

    public boolean setAggregatable(boolean value)
    {
        this._aggregatable = value;

        return value;
    }


    public boolean getAggregatable()
    {
        return this._aggregatable;
    }


    private String _aggregationExpression;

    public String setAggregationExpression(String value)
    {
        this._aggregationExpression = value;

        return value;
    }


    public String getAggregationExpression()
    {
        return this._aggregationExpression;
    }


    private String _aggregationExpressionBuilder;

    public String setAggregationExpressionBuilder(String value)
    {
        this._aggregationExpressionBuilder = value;

        return value;
    }


    public String getAggregationExpressionBuilder()
    {
        return this._aggregationExpressionBuilder;
    }


    private HashMap _customProps;

    public HashMap setCustomProps(HashMap value)
    {
        this._customProps = value;

        return value;
    }


    public HashMap getCustomProps()
    {
        return this._customProps;
    }


    private String _category;

    public String setCategory(String value)
    {
        this._category = value;

        return value;
    }


    public String getCategory()
    {
        return this._category;
    }


    private String _description;

    public String setDescription(String value)
    {
        this._description = value;

        return value;
    }


    public String getDescription()
    {
        return this._description;
    }


    public RestApiProviderField() { }

    /**
     * Maps a column config onto a field. "key" becomes both internal and filtering name, and
     * "columnName", when present, becomes the provider name. The integer "type", read with 0 as
     * its fallback, is converted to a data type. For example, {key:"amt", columnName:"Amount"}
     * gives internal "amt", provider "Amount" and filtering "amt".
     */
    public static RestApiProviderField createWithColumnConfig(HashMap columnConfig)
    {
        RestApiProviderField f = new RestApiProviderField();
        String columnName = JsonUtility.loadString(columnConfig, "columnName");
        String key = JsonUtility.loadString(columnConfig, "key");
        f.setInternalName(key);
        f.setProviderName(columnName != null ? columnName : key);
        f.setFilteringName(f.getInternalName());
        f.setColumnConfig(columnConfig);
        f.setType(TabularDataSourceConfig.intToDashboardDataType(JsonUtility.loadInt(columnConfig, "type", 0)));
        f.setProviderLabel(JsonUtility.loadString(columnConfig, "uniqueName"));
        return f;
    }

    /**
     * Line order matters here because each fallback reads a property set on an earlier line. The
     * provider name falls back to the internal name, and the label falls back to the already
     * resolved provider name. So with only internalName "id" given, the provider, label,
     * projection and filtering names all fall back to "id".
     */
    public RestApiProviderField(HashMap json) 
    {
        this.setInternalName(JsonUtility.loadString(json, "internalName"));
        this.setProviderName(JsonUtility.loadString(json, "providerName", this.getInternalName()));
        this.setProviderLabel(JsonUtility.loadString(json, "providerLabel", this.getProviderName()));
        this.setProjectionParameterName(JsonUtility.loadString(json, "projectionParameterName"));
        this.setProjectionName(JsonUtility.loadString(json, "projectionName", this.getInternalName()));
        this.setType(DashboardEnumDeserialization.readDataType(JsonUtility.loadString(json, "type")));
        this.setCategory(JsonUtility.loadString(json, "category"));
        this.setDescription(JsonUtility.loadString(json, "description"));
        this.setProjectionImplicit(JsonUtility.loadBool(json, "projectionImplicit"));
        this.setExpression(JsonUtility.loadString(json, "expression"));
        this.setIsDimension(JsonUtility.loadBool(json, "isDimension"));
        this.setIsMeasure(JsonUtility.loadBool(json, "isMeasure"));
        // Runs after the type was read, so a measure is typed NUMBER whatever "type" said. Moving
        // the type line below this check would undo that.
        if(this.getIsMeasure()){
        	this.setType(DashboardDataType.NUMBER);
        }
        this.setUseDefaultFilteringParameterName(JsonUtility.loadBool(json, "useDefaultFilteringParameterName", true));
        this.setFilteringName(JsonUtility.loadString(json, "filteringName", this.getInternalName()));
        this.setLevel(JsonUtility.loadString(json, "level"));
        this.setAggregatable(JsonUtility.loadBool(json, "aggregatable", false));
        this.setAggregationExpression(JsonUtility.loadString(json, "aggregationExpression"));
        this.setAggregationExpressionBuilder(JsonUtility.loadString(json, "aggregationExpressionBuilder"));
        this.setColumnConfigEntryName(JsonUtility.loadString(json, "columnConfigEntryName"));
        this.setJsonConfiguratorName(JsonUtility.loadString(json, "jsonConfiguratorName"));
        this.setJsonDynamicConfiguratorName(JsonUtility.loadString(json, "jsonDynamicConfiguratorName"));
        this.setCustomProps((HashMap)JsonUtility.loadObject(json, "customProps"));
    }

    /**
     * True only when the projection is not implicit and no expression is set. Those are the fields
     * a projection parameter may list.
     */
    public boolean getIncludeInProjection()
    {
        return !this.getProjectionImplicit() && this.getExpression() == null;
    }


    /**
     * Loaded from "isDimension". It is not read elsewhere in this class.
     */
    private boolean _isDimension;

    public boolean setIsDimension(boolean value)
    {
        this._isDimension = value;

        return value;
    }


    public boolean getIsDimension()
    {
        return this._isDimension;
    }


    /**
     * Loaded from "isMeasure". When true, the JSON constructor forces the type to NUMBER.
     */
    private boolean _isMeasure;

    public boolean setIsMeasure(boolean value)
    {
        this._isMeasure = value;

        return value;
    }


    public boolean getIsMeasure()
    {
        return this._isMeasure;
    }


    /**
     * Read from the "level" key.
     */
    private String _level;

    public String setLevel(String value)
    {
        this._level = value;

        return value;
    }


    public String getLevel()
    {
        return this._level;
    }

}
