/*
 * Holds the delimiter, date format and encoding strings for CSV parsing; each setter stores its
 * value and also returns it.
 */
package com.lorvotor.reportplus.datalayer.providers.csv;

public class CsvParserSettings 
{
	private String _delimiter;
	public String setDelimiter(String value)
	{
		this._delimiter = value;
		return value;
	}
	public String getDelimiter()
	{
		return this._delimiter;
	}
	
	private String _dateFormat;
	public String setDateFormat(String value)
	{
		this._dateFormat = value;
		return value;
	}
	public String getDateFormat()
	{
		return this._dateFormat;
	}
	
	private String _encoding;
	public String setEncoding(String value)
	{
		this._encoding = value;
		return value;
	}
	public String getEncoding()
	{
		return this._encoding;
	}
}
