package com.lorvotor.reportplus.datalayer.providers.odata;

import java.util.Calendar;

/**
 * OData 3 literals: datetime'2024-01-31T00:00:00' for dates and date-times, time'PT13H20M5S' for
 * times.
 */
public class ODataValueSerializerV3 extends ODataValueSerializer
{
    @Override
    public String serializeDateValue(Calendar value)
    {
        // Version 3 has no date type; a date is a date-time at midnight.
        return "datetime'" + format(value, "yyyy-MM-dd") + "T00:00:00'";
    }

    @Override
    public String serializeDateTimeValue(Calendar value)
    {
        return "datetime'" + format(value, "yyyy-MM-dd'T'HH:mm:ss") + "'";
    }

    @Override
    public String serializeTimeValue(Calendar value)
    {
        Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(value.getTimeInMillis());
        return "time'PT" + utc.get(Calendar.HOUR_OF_DAY) + "H" + utc.get(Calendar.MINUTE) + "M" + utc.get(Calendar.SECOND) + "S'";
    }
}
