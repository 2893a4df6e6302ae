/*
 * Finds the date/time format a string is written in and classifies a format as date, time or
 * date-time. ISO 8601 parsing is tried first. Otherwise a fixed list of pattern formatters, built
 * once when the class loads, is tried in order, and the first pattern that parses the string wins.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.controls.ISO8601DateParser;
import com.lorvotor.controls.ISO8601ParseReturnType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;
import java.util.Calendar;

public class DateTimeFormatMatcher
{
	private static ArrayList _dateTimeFormatters;
	/**
	 * This is the minimum length for trying the pattern list; shorter strings can only match as
	 * ISO 8601.
	 */
	private static int _smallestSize = 11;
	
	static { 
		  ArrayList list = new ArrayList();
	      ArrayList list1 = new Object() {
	    	  public ArrayList invoke()
	          {
	              ArrayList arraylist = new ArrayList();
	              arraylist.add("MM/dd/yyyy HH:mm:ss.SSS");
	              arraylist.add("dd-MM-yyyy HH:mm:ss");
	              arraylist.add("dd-MMM-yyyy");
	              arraylist.add("MMM dd yyyy");
	              arraylist.add("Edm.DateTime");
	              return arraylist;
	          }
	      }.invoke();       
	    
		int count = list1.size(); 

	      for(int i = 0; i < count; i++)
	      {
	    	  CPDateTimeFormatter item = new CPDateTimeFormatter((String)list1.get(i));  	    	  
	          list.add(item);
	      }           
	      _dateTimeFormatters = list;
	}
	
	public static String formatForDateTime(String formattedDateTime) {

        Object isoType = ISO8601DateParser.tryParse(formattedDateTime, ISO8601ParseReturnType.FORMAT);
        if (isoType != null) 
        	return (String)isoType;
        if (formattedDateTime.length() < _smallestSize)
            return null;
        
        int count = _dateTimeFormatters.size(); 
        // List order settles ties: a string that several patterns can parse gets the earliest one.
        for(int i = 0; i < count; i++)
        {
        	CPDateTimeFormatter tryer =(CPDateTimeFormatter)_dateTimeFormatters.get(i);
            Calendar date = tryer.tryParse(formattedDateTime);
            if (date != null)
            {
                return tryer.getPattern();
            }
        }
        return null;
    }

	
	public static DashboardDataType dashboardTypeTypeForDateTimeFormat(String format) {
		
		// ISO type names are matched first, and other formats are classified by their pattern
		// letters. Example: "MM/dd/yyyy HH:mm:ss.SSS" contains "H:m" and date letters, so it is
		// DATE_TIME, while "MMM dd yyyy" has only date letters and is DATE. A format with neither
		// falls back to DATE_TIME.
		if (format.equals(ISO8601DateParser.DATE_TIME_TYPE))
			return DashboardDataType.DATE_TIME;
		else if (format.equals(ISO8601DateParser.DATE_TYPE))
			return DashboardDataType.DATE;
		else if (format.equals(ISO8601DateParser.TIME_TYPE))
			return DashboardDataType.TIME;
		
		boolean containsTime = format.contains("H:m") || format.contains("h:m");
		boolean containsDate = format.contains("y") || format.contains("M") || format.contains("d");

		if (containsTime) {
			if (!containsDate)
			{
				return DashboardDataType.TIME;
			} else {
				return DashboardDataType.DATE_TIME;
			}
		} else if (containsDate) {
			 return DashboardDataType.DATE;
		} else {
			return DashboardDataType.DATE_TIME;
		}
	}

	
}
