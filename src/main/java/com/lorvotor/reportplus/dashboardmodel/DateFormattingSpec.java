/*
 * Date-specific formatting spec that adds a date format string to the override flag and locale
 * held by FormattingSpec.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class DateFormattingSpec extends FormattingSpec implements IDashboardModelObject
{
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

    public DateFormattingSpec() {
    }

    public DateFormattingSpec(DateFormattingSpec other) {
        super(other);

        setDateFormat(other.getDateFormat());
    }

    /**
     * FormattingSpec loads the base fields first and DateFormat is read here; the no-argument
     * constructor leaves DateFormat null.
     */
    public DateFormattingSpec(HashMap json) {
        super(json);

        setDateFormat(JsonUtility.loadString(json, "DateFormat"));
    }

    @Override
    public Object clone()
    {
        return new DateFormattingSpec(this);
    }

    @Override
    public HashMap toJson()
    {
        HashMap json = new HashMap();

        // This method builds the whole map itself, so it writes the inherited override flag and
        // locale along with the type name and date format.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveBool(json, "OverrideDefaultSettings", getOverrideDefaultSettings());
        JsonUtility.saveObject(json, "Locale", getLocale());
        JsonUtility.saveObject(json, "DateFormat",  getDateFormat());

        return json;
    }
}
