/*
 * Holds what is learned about one JSON column: its key, its JSON type, its group, its string
 * samples and a guessed date/time format. Types widen through updateJsonTypeToHoldNewType as
 * values arrive. inferTypeBasedOnSamples can later turn a STRING1 column into a guessed date/time
 * type or FLOAT from its samples, after which the samples are dropped.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class ColumnInfo
{
    private String _colName;
    private JsonType _jsonType;
    public Group group;
	public ArrayList sampleList = new ArrayList();
	public String guessedDateTimeFormat;
	
	public ColumnInfo(String colName) 
	{		
		this._jsonType = JsonType.UNKNOWN;
		this._colName = colName;
	}
	
	public JsonType setJsonType(JsonType value) 
	{
		_jsonType = (value);
		return value;
	}
	
	
	public JsonType getJsonType() 
	{
		return _jsonType;
	}
 
	public String getKey() 
	{
    	return _colName;
	}
	
	/**
	 * Widens the type so it can hold both old and new values. UNKNOWN takes the new type, INTEGER
	 * with FLOAT gives FLOAT, a guessed date/time meeting any other type gives STRING1, and an
	 * incoming STRING1 gives STRING1. Other mixes become VARIANT, for example a current STRING1
	 * with an incoming INTEGER, and VARIANT never changes.
	 */
	public JsonType updateJsonTypeToHoldNewType(JsonType jsonType) 
	{
		if (this._jsonType == JsonType.VARIANT || jsonType == JsonType.UNKNOWN) {
			// no change necessary
		}
		else if (this._jsonType == JsonType.UNKNOWN) {
			this._jsonType = jsonType;
		}
		else if (this._jsonType == jsonType) {
			// no change necessary
		}
		else if ((this._jsonType == JsonType.FLOAT && jsonType == JsonType.INTEGER) ||
				(this._jsonType == JsonType.INTEGER && jsonType == JsonType.FLOAT)) {
			this._jsonType = JsonType.FLOAT;
		}
		// String trumps datetime and datetime trumps String
		else if (this._jsonType == JsonType.STRING1 && isGuessedDateTime(jsonType) ||
				jsonType == JsonType.STRING1 || isGuessedDateTime(this._jsonType)) {
			this._jsonType = JsonType.STRING1;
		}
		else {
			this._jsonType = JsonType.VARIANT;
		}
		return this._jsonType;
	}
	
	public static boolean isGuessedDateTime(JsonType jsonType) {		
		return (jsonType == JsonType.GUESSED_DATE || jsonType == JsonType.GUESSED_DATE_TIME 
				|| jsonType == JsonType.GUESSED_TIME);
	}

		/**
		 * All samples must match one date/time format, or all must be culture-invariant numbers. A
		 * conflict returns early, which leaves the type STRING1 and keeps the samples. If the
		 * first sample is neither a date nor a number, the loop stops and the column stays
		 * STRING1. Example: samples ["1.5", "2"] make the column FLOAT.
		 */
		public void inferTypeBasedOnSamples() {
	 		if (this.sampleList == null)
	 			return;

	 		if (this.getJsonType() == JsonType.STRING1) {
	 			String curFormat = null;
	 			JsonType curJsonType = JsonType.STRING1;

	 			for (int i = 0; i < this.sampleList.size(); i++) {
	 				String sample = (String)this.sampleList.get(i);

	 				if (curJsonType == JsonType.STRING1 || curFormat != null)
	 				{
	 					String format = DateTimeFormatMatcher.formatForDateTime(sample);

	 					if (format != null) {
	 						if (curFormat != null)
	 							if (curFormat.equals(format) == false)
	 								return;

	 						curJsonType = jsonTypeForDateTimeFormat(format);
	 						curFormat = format;
	 					}
	 					else if (curFormat != null)
	 						return;
	 				}

	 				if (curFormat == null)
	 				{
	 					if (NativeStringUtility.isCultureInvariantNumber(sample))
	 						curJsonType = JsonType.FLOAT;
	 					else if (curJsonType == JsonType.FLOAT)
	 						return;
	 					else
	 						break;
	 				}
	 			}

	 			this.setJsonType(curJsonType);
	 			this.guessedDateTimeFormat = curFormat;
	 		}

	 		this.sampleList = null;
	}

	public static JsonType jsonTypeForDateTimeFormat(String format) {
		DashboardDataType dashboardDataType = DateTimeFormatMatcher.dashboardTypeTypeForDateTimeFormat(format);
		// DATE and TIME map to their guessed types, and any other dashboard type becomes
		// GUESSED_DATE_TIME.
		switch (dashboardDataType) {
			case DATE:
				return JsonType.GUESSED_DATE;
			case TIME:
				return JsonType.GUESSED_TIME;
			default:
				return JsonType.GUESSED_DATE_TIME;
		}
	}

}
