/*
 * Holds a from/to pair of Calendar values plus a date-time flag. It can be built empty, for a
 * single day, from two bounds, by copy, or from a JSON map with From and To keys. toJson writes
 * only From and To, so IsDateTimeFilter survives clone but not a JSON round trip, and a range read
 * from JSON starts with it false.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.Calendar;
import java.util.HashMap;

/// Describes a date range.
public class DateRange implements IDashboardModelObject
{
	private Calendar _from;

	/**
	 * The start date range.
	 */
	public Calendar setFrom(Calendar value)
	{
		_from = value;
		return value;
	}
	public Calendar getFrom()
        {
            return _from;
        }

	private Calendar _to;

	/**
	 * Gets or sets the end date.
	 */
	public Calendar setTo(Calendar value)
	{
		_to = value;
		return value;
	}
	public Calendar getTo()
        {
            return _to;
        }
	
	private boolean _isDateTimeFilter;
	public boolean setIsDateTimeFilter(boolean value)
	{
		_isDateTimeFilter = value;
		return value;
	}
	public boolean getIsDateTimeFilter()
        {
            return _isDateTimeFilter;
        }

	public DateRange()
	{
	}


	public DateRange( Calendar day )
	{

            // Both bounds reference the same Calendar instance, so mutating one through its getter
            // also changes the other.
            this(day, day);
	}


	public DateRange( Calendar from, Calendar to)
	{
            setFrom( from );
            setTo( to );
	}


	public DateRange( DateRange clone )
	{
            // The Calendar objects are assigned, not copied, so the clone and the source share
            // them.
            setFrom( clone.getFrom() );
            setTo( clone.getTo() );

             copyAdditionalProperties( clone );
	}

	public DateRange( HashMap json )
	{
            setFrom( JsonUtility.<Calendar>loadDateTime( json, "From" ) );
            setTo( JsonUtility.<Calendar>loadDateTime( json, "To" ) );
	}

	public Object clone() {
            return new DateRange(this);
	}

	/**
	* Converts this object to a json representation.
	* @return the created json
	*/
	public HashMap toJson() {
            HashMap json = new HashMap();

            JsonUtility.saveObject( json, "From", getFrom() );
            JsonUtility.saveObject( json, "To", getTo() );

            return json;
	}

	/**
	 * Static factory that does the same as the JSON constructor.
	 */
	public static DateRange fromJson(HashMap json) {
		return new DateRange( json );
	}
	
	private void copyAdditionalProperties(DateRange clone)
	{
		// The date-time flag is copied only here; the JSON constructor and toJson ignore it.
		setIsDateTimeFilter( clone.getIsDateTimeFilter() );
	}
}
