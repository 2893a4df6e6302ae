package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.DateUtility;
import com.lorvotor.controls.NativeDateUtility;

import java.util.Calendar;

/**
 * Converts spreadsheet serial dates into UTC calendars, for either the 1900 or the 1904 date
 * system. A serial date is whole days plus a fraction of a day.
 */
public class XlsxDateParser 
{
	private static final int Days1970 = 25569; // This is the number of days between 01.00.1900 to 01.01.1970
	private static final int Days1970Based1904 = 24107; // This is the number of days between 01.01.1904 to 01.01.1970
	
	private static final int MillisecondsPerSecond = 1000;
	private static final int MinutesPerHour = 60;
	private static final int SecondsPerMinute = MinutesPerHour;
    private static final int SecondsPerHour = SecondsPerMinute * SecondsPerMinute;
    private static final int SecondsPerDay = SecondsPerHour * 24;
    /**
     * SecondsPerDay is 86400, so this is 86,400,000, which fits in an int before widening to long.
     */
    private static final long MillisecondsPerDay= SecondsPerDay * MillisecondsPerSecond;    

	private boolean _date1904Based;
	private Calendar _date1970;
	private Calendar _date2000;
	
	public XlsxDateParser(boolean date1904Based)
	{
        {
		this._date1904Based = date1904Based;
		
		this._date1970 = DateUtility.createUtcDate(1, 1, 1970);

		this._date2000 = DateUtility.createUtcDate(1, 1, 2000);
	}
	}

	public Calendar getDateFromDouble(double dateValue)
	{
		// we remove the unix base dates to get days from 01.01.1970
		
		int dateIntValue = (int)dateValue;
		
		int days;
		
		// A zero whole-day part (0.0 stands for the non-existing date 01.00.1900, 0.x for a time
		// only) is counted from the 2000-01-01 base below
		if (dateIntValue == 0)
		{
			days = 0;
		}
		else
		{
			if (this._date1904Based)
			{
				days = dateIntValue - Days1970Based1904;
			}
			else
			{
				days = dateIntValue - Days1970;
			}
		}
		
		// The fraction of a day is rounded to the nearest millisecond; e.g. 0.75 gives 64,800,000
		// ms, which splits into 18 hours, 0 minutes and 0 seconds.
		long millisecondsInDay = (long)((dateValue - dateIntValue) * MillisecondsPerDay + 0.5);
		
		// set calendar
        int hours = (int)(millisecondsInDay / MillisecondsPerSecond / SecondsPerHour);

        int minutes = (int)(millisecondsInDay / MillisecondsPerSecond / SecondsPerMinute - hours * MinutesPerHour);
        int seconds = (int)((millisecondsInDay / MillisecondsPerSecond) - hours * SecondsPerHour - minutes * SecondsPerMinute);

        // A whole-day part of zero picks the 2000-01-01 base, so 0.0 yields 2000-01-01 00:00 UTC
        // and 0.5 yields 2000-01-01 12:00 UTC.
        if (dateIntValue == 0)
        {
            return NativeDateUtility.addToUTCDate(this._date2000, 0, 0, days, hours, minutes, seconds);
        }
        else
        {
            return NativeDateUtility.addToUTCDate(this._date1970, 0, 0, days, hours, minutes, seconds);
        }
	}
}
