/*
 * Holds a GA4 string filter's match type, value and case-sensitivity flag, and renders them as the
 * inner JSON map for the base filter object. The constructor sets case sensitivity to false.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import java.util.HashMap;

public class GoogleAnalytics4StringFilterObject extends GoogleAnalytics4FilterObject
{
	private String _matchType;
	public String setMatchType(String value)
	{
		_matchType = value;
		return value;
	}
	public String getMatchType()
	{
		return _matchType;
	}
	private String _value;
	public String setValue(String value)
	{
		_value = value;
		return value;
	}
	public String getValue()
	{
		return _value;
	}
	private boolean _caseSensitive;
	public boolean setCaseSensitive(boolean value)
	{
		_caseSensitive = value;
		return value;
	}
	public boolean getCaseSensitive()
	{
		return _caseSensitive;
	}

	public GoogleAnalytics4StringFilterObject(String fieldName)
	{
		super(fieldName);
		setCaseSensitive(false);
	}

	/**
	 * Builds {"stringFilter": {"matchType": ..., "value": ..., "caseSensitive": ...}}. An unset
	 * match type or value is put as a null entry rather than left out.
	 */
	protected HashMap getInnerJson()
	{
		HashMap json = new HashMap();
		HashMap stringFilter = new HashMap();
		stringFilter.put("matchType", getMatchType());
		stringFilter.put("value", getValue());
		stringFilter.put("caseSensitive", getCaseSensitive());
		json.put("stringFilter", stringFilter);
		return json;
	}
}
