/*
 * Mutable holder for one mapped JSON property: its name, label, path steps, dashboard type,
 * selectable flag, provider data type string, date-time format and optional value converter. Each
 * setter returns the value it stored, so an assignment can be used inline.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class JSONProperty {

    private String _name;
    public String setName(String value) {
        return this._name = value;
    }
    public String getName() {
        return this._name;
    }

    private String _label;
    public String setLabel(String value) {
        return this._label = value;
    }
    public String getLabel() {
        return this._label;
    }

    private ArrayList _path;
    public ArrayList setPath(ArrayList value) {
        return this._path = value;
    }
    public ArrayList getPath() {
        return this._path;
    }

    /**
     * Starts as __DEFAULT, so a property whose type is never set still reports one.
     */
    private DashboardDataType _type = DashboardDataType.__DEFAULT;
    public DashboardDataType setType(DashboardDataType value) {
        return this._type = value;
    }
    public DashboardDataType getType() {
        return this._type;
    }


    private boolean _isSelectable;
    public boolean setIsSelectable(boolean value) {
        return this._isSelectable = value;
    }
    public boolean getIsSelectable() {
        return this._isSelectable;
    }

    private String _providerDataType;
    public String setProviderDataType(String value) {
        return this._providerDataType = value;

    }
    public String getProviderDataType() {
        return this._providerDataType;
    }


    private String _dateTimeFormat;
    public String setDateTimeFormat(String value)
    {
        return this._dateTimeFormat = value;
    }
    public String getDateTimeFormat()
    {
        return this._dateTimeFormat;
    }

    /**
     * May stay null; nothing in this class applies the converter.
     */
    private ValueConverter _valueConverter;
    public ValueConverter setValueConverter(ValueConverter value) {
        return this._valueConverter = value;
    }
    public ValueConverter getValueConverter() {
        return this._valueConverter;
    }



}
