package com.lorvotor.reportplus.datalayer.providers.odata;

import java.util.Calendar;

/**
 * OData 4 literals, written without quotes: 2024-01-31 for dates, 2024-01-31T10:20:30Z for
 * date-times and 13:20:05 for times of day.
 */
public class ODataValueSerializerV4 extends ODataValueSerializer
{
    @Override
    public String serializeDateValue(Calendar value)
    {
        return format(value, "yyyy-MM-dd");
    }

    @Override
    public String serializeDateTimeValue(Calendar value)
    {
        return format(value, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    @Override
    public String serializeTimeValue(Calendar value)
    {
        return format(value, "HH:mm:ss");
    }
}
