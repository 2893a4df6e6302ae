/*
 * One configurable request parameter loaded from a JSON entry. process is a hook that subclasses
 * use to fill the parameter's values into a BuildUrlContext; the base version does nothing and
 * returns true. buildUrl then turns the value stored under parameterName, or the default value,
 * into a query parameter entry. A list is joined with the separator and the optional prefix and
 * suffix are added.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class RestApiRequestParameter
{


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
     * Loaded from the entry; buildUrl here does not read it.
     */
    private String _dateTimeFormat;

    public String setDateTimeFormat(String value)
    {
        this._dateTimeFormat = value;

        return value;
    }


    public String getDateTimeFormat()
    {
        return this._dateTimeFormat;
    }


    /**
     * Loaded from "required". Nothing in this class enforces it.
     */
    private boolean _required;

    public boolean setRequired(boolean value)
    {
        this._required = value;

        return value;
    }


    public boolean getRequired()
    {
        return this._required;
    }


    private String _dateRangeFormat;

    public String setDateRangeFormat(String value)
    {
        this._dateRangeFormat = value;

        return value;
    }


    public String getDateRangeFormat()
    {
        return this._dateRangeFormat;
    }


    /**
     * Only parameters with this flag write into queryParameters in buildUrl. Any other parameter
     * returns without changing the map.
     */
    private boolean _isQueryParameter;

    public boolean setIsQueryParameter(boolean value)
    {
        this._isQueryParameter = value;

        return value;
    }


    public boolean getIsQueryParameter()
    {
        return this._isQueryParameter;
    }


    /**
     * Key used both to read the value from urlParameterValues and to write the result into
     * queryParameters.
     */
    private String _parameterName;

    public String setParameterName(String value)
    {
        this._parameterName = value;

        return value;
    }


    public String getParameterName()
    {
        return this._parameterName;
    }


    /**
     * Joins list values into one string. Without it, a list is stored unjoined.
     */
    private String _valuesSeparator;

    public String setValuesSeparator(String value)
    {
        this._valuesSeparator = value;

        return value;
    }


    public String getValuesSeparator()
    {
        return this._valuesSeparator;
    }


    private String _prefix;

    public String setPrefix(String value)
    {
        this._prefix = value;

        return value;
    }


    public String getPrefix()
    {
        return this._prefix;
    }


    private String _suffix;

    public String setSuffix(String value)
    {
        this._suffix = value;

        return value;
    }


    public String getSuffix()
    {
        return this._suffix;
    }


    /**
     * Used by buildUrl only when urlParameterValues has no entry for this parameter's name.
     */
    private String _defaultValue;

    public String setDefaultValue(String value)
    {
        this._defaultValue = value;

        return value;
    }


    public String getDefaultValue()
    {
        return this._defaultValue;
    }


    /**
     * Loaded with false as its fallback; buildUrl here does not read it.
     */
    private boolean _queryParamValuePreEncoded;

    public boolean setQueryParamValuePreEncoded(boolean value)
    {
        this._queryParamValuePreEncoded = value;

        return value;
    }


    public boolean getQueryParamValuePreEncoded()
    {
        return this._queryParamValuePreEncoded;
    }


    public RestApiRequestParameter() { }

    public RestApiRequestParameter(HashMap entry) 
    {
        this.setType(DashboardEnumDeserialization.readDataType(JsonUtility.loadString(entry, "type")));
        this.setDateTimeFormat(JsonUtility.loadString(entry, "dateTimeFormat"));
        this.setRequired(JsonUtility.loadBool(entry, "required"));
        this.setDateRangeFormat(JsonUtility.loadString(entry, "dateRangeFormat"));
        this.setIsQueryParameter(JsonUtility.loadBool(entry, "isQueryParameter"));
        this.setParameterName(JsonUtility.loadString(entry, "parameterName"));
        this.setValuesSeparator(JsonUtility.loadString(entry, "valuesSeparator"));
        this.setPrefix(JsonUtility.loadString(entry, "prefix"));
        this.setSuffix(JsonUtility.loadString(entry, "suffix"));
        this.setDefaultValue(JsonUtility.loadString(entry, "defaultValue"));
        this.setQueryParamValuePreEncoded(JsonUtility.loadBool(entry, "queryParamValuePreEncoded", false));
    }

    public void buildUrl(HashMap urlParameterValues, HashMap queryParameters)
    {
        Object v = urlParameterValues.get(this.getParameterName());
        if (v == null)
        {
            v = this.getDefaultValue();
        }
        // With neither a supplied value nor a default, the parameter adds nothing.
        if (v == null)
        {
            return;
        }
        if (this.getIsQueryParameter())
        {
            Object qParamValue = v;
            // For example, ["id","name"] with separator "," becomes "id,name". With prefix "(" and
            // suffix ")" it ends as "(id,name)".
            if (v instanceof ArrayList && this.getValuesSeparator() != null)
            {
                qParamValue = ArrayUtility.join((ArrayList)v, this.getValuesSeparator());
            }
            if (this.getPrefix() != null)
            {
                // String concatenation turns a non-string value into its toString form, so the
                // value put in the map is a String from here on.
                qParamValue = this.getPrefix() + qParamValue;
            }
            if (this.getSuffix() != null)
            {
                qParamValue = qParamValue + this.getSuffix();
            }
            // Replaces any entry already stored under the same name.
            queryParameters.put(this.getParameterName(), qParamValue);
        }
    }

    /**
     * Base hook that leaves the context unchanged. Subclasses such as
     * RestApiProjectionRequestParameter override it to fill urlParameterValues before buildUrl
     * runs.
     */
    public boolean process(BuildUrlContext buildUrlContext, DataLayerErrorBlock errorHandler)
    {
        return true;
    }
}
