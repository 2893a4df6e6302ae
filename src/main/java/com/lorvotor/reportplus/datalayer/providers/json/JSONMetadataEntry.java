/*
 * Holds the mapping settings for one JSON-sourced column (key, unique name, dashboard data type,
 * mapping type, depth, date format and formatter, optional value converter) and turns raw parsed
 * values into typed ones through getConvertedAndMappedValueFrom. The constructor marks the depth
 * as unset (-1) and the mapping as path-based, and getEffectiveDepth resolves an unset depth
 * relative to the iteration depth. A set converter takes precedence over all built-in conversion.
 * For date and time types that are not Unix timestamps, the date formatter is dereferenced without
 * a null check, so it has to be set before string values are converted.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeDateFilterUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class JSONMetadataEntry
{
    
    /**
     * Sentinel meaning no explicit depth was chosen; getUseDefaultDepth compares against it.
     */
    private static int DEPTH_DEFAULT = -1;
    
    /**
     * New entries start with the unset-depth sentinel and path mapping; all other fields keep
     * their Java defaults (null, false, 0) or the declared __DEFAULT types.
     */
    public JSONMetadataEntry()
    {
        this.setDepth(JSONMetadataEntry.DEPTH_DEFAULT);
        this.setMappingType(JSONMappingType.JSONMAPPING_TYPE_PATH);
    }
    
    private boolean _dateIsUnixTimestamp;
    public boolean setDateIsUnixTimestamp(boolean value)
    {
        _dateIsUnixTimestamp = value;
        return value;
    }
    public boolean getDateIsUnixTimestamp()
    {
        return _dateIsUnixTimestamp;
    }
    
    private int _columnIndex;
    public int setColumnIndex(int value)
    {
        _columnIndex = value;
        return value;
    }
    public int getColumnIndex()
    {
        return _columnIndex;
    }
    
    private int _depth;
    public int setDepth(int value)
    {
        _depth = value;
        return value;
    }
    private int getDepth()
    {
        return _depth;
    }
    
    public boolean getUseDefaultDepth()
    {
        return getDepth() == JSONMetadataEntry.DEPTH_DEFAULT;
    }
    
    /**
     * Example: with the depth unset and iterationDepth 2 this returns 3, one level below the
     * iterated rows; with an explicit depth of 1 it returns 1 whatever the iterationDepth.
     */
    public int getEffectiveDepth(int iterationDepth)
    {
        return getUseDefaultDepth() ? iterationDepth + 1 : getDepth();
    }
    
    private String _key;
    public String setKey(String value)
    {
        _key = value;
        return value;
    }
    public String getKey()
    {
        return _key;
    }
    
    private String _uniqueName;
    public String setUniqueName(String value)
    {
        _uniqueName = value;
        return value;
    }
    public String getUniqueName()
    {
        return _uniqueName;
    }
    
    
    private DashboardDataType _type = DashboardDataType.__DEFAULT;
    public DashboardDataType setType(DashboardDataType value)
    {
        _type = value;
        return value;
    }
    public DashboardDataType getType()
    {
        return _type;
    }
    
    private JSONMappingType _mappingType = JSONMappingType.__DEFAULT;
    public JSONMappingType setMappingType(JSONMappingType value)
    {
        _mappingType = value;
        return value;
    }
    public JSONMappingType getMappingType()
    {
        return _mappingType;
    }
    
    private ArrayList _keyComponents;
    public ArrayList setKeyComponents(ArrayList value)
    {
        _keyComponents = value;
        return value;
    }
    public ArrayList getKeyComponents()
    {
        return _keyComponents;
    }
    
    private String _dateFormat;
    public String setDateFormat(String value)
    {
        _dateFormat = value;
        return value;
    }
    public String getDateFormat()
    {
        return _dateFormat;
    }
    
    private CPDateTimeFormatter _dateFormatter;
    public CPDateTimeFormatter setDateFormatter(CPDateTimeFormatter value)
    {
        _dateFormatter = value;
        return value;
    }
    public CPDateTimeFormatter getDateFormatter()
    {
        return _dateFormatter;
    }
    
    private ValueConverter _valueConverter;
    public ValueConverter setValueConverter(ValueConverter value)
    {
        _valueConverter = value;
        return value;
    }
    public ValueConverter getValueConverter()
    {
        return _valueConverter;
    }
    /**
     * Only String inputs are parsed by type; a non-string value is reshaped only when the type is
     * STRING1, and any other combination is returned unchanged.
     */
    public Object getConvertedAndMappedValueFrom(Object value)
    {
        if (this.getValueConverter() != null)
        {
            return this.getValueConverter().convert(value);
        }
        else if (value instanceof String)
        {
            if (this.getType() == DashboardDataType.DATE_TIME)
            {
                if (this.getDateIsUnixTimestamp())
                {
                    // The numeric parse result is cast to long, so any fractional part is dropped,
                    // e.g. "1700000000.9" becomes 1700000000.
                    long timestamp = (long)NativeStringUtility.parseNumber((String)value);
                    value = NativeDateTimeParser.parseUnixTimestamp(timestamp);
                }
                else
                {
                    value = this.getDateFormatter().tryParse((String)value);
                }
            }
            else if (this.getType() == DashboardDataType.TIME)
            {
                value = this.getDateFormatter().tryParse((String)value);
            }
            else if (this.getType() == DashboardDataType.DATE)
            {
                // An unparseable string yields null here rather than a truncated date, because the
                // null-date check guards the unwrap and truncation.
                Calendar auxValue = this.getDateFormatter().tryParse((String)value);
                if (!NativeNullableUtility.isNullDateTime(auxValue))
                {
                    Calendar auxDate = NativeNullableUtility.unwrapDateTime(auxValue);
                    // Time-of-day is cut away so only the calendar date remains.
                    value = NativeDateFilterUtility.truncateToDate(auxDate);
                }
                else
                {
                    value = null;
                }
            }
            else if (this.getType() == DashboardDataType.NUMBER)
            {
                double valueAsDouble = NativeDataLayerUtility.toDouble(value);
                if (Double.isNaN(valueAsDouble))
                {
                    String valueAsString = (String) value;
                    if (valueAsString.equals("true"))
                    {
                        value = 1;
                    }
                    else if (valueAsString.equals("false"))
                    {
                        value = 0;
                    }
                    else
                    {
                        value = null;
                    }
                }
                else
                {
                    value = valueAsDouble;
                }
            }
        }
        else if (this.getType() == DashboardDataType.STRING1)
        {
            if (value instanceof ArrayList)
            {
                value = "[]";
            }
            else if (value instanceof HashMap)
            {
                value = "{}";
            }
            else
            {
                value = NativeStringUtility.toString(value);
            }
        }
        
        return value;
    }
}
