/*
 * Holds one projected column's path, type code, label and format. The date, date-time and time
 * setters set the format together with type codes 2, 3 and 4, and clone() returns a copy that
 * shares the same path object.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

class JSONProjectionInfo {
    public JSONProjectionInfo()
    {
    }
    public JSONPathExpression path;
    public int columnType;
    public String label;
    public String format;

    public void setDateFormat(String dateFormat)
    {
        columnType = 2;
        format = dateFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat)
    {
        columnType = 3;
        format = dateTimeFormat;
    }

    public void setTimeFormat(String timeFormat)
    {
        columnType = 4;
        format = timeFormat;
    }

    public JSONProjectionInfo clone()
    {
        JSONProjectionInfo clone = new JSONProjectionInfo();
        clone.path = path;
        clone.columnType = columnType;
        clone.label = label;
        clone.format = format;
        return clone;
    }

}
