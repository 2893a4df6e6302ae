/*
 * Keeps Google Ads field definitions in two maps keyed by field name, one for metrics and one for
 * segments, and also holds a field list. Adding a field whose name is already present replaces the
 * earlier entry, and an unknown name looks up as null.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleAdsMetadata
{
	private ArrayList setFields(ArrayList value)
	{
		_fields = value;
		return value;
	}
	
	/**
	 * Returns null unless setFields has been called.
	 */
	public ArrayList getFields()
	{
		return _fields;
	}
	private HashMap _allMetrics;
	private HashMap _allSegments;
	private ArrayList _fields;
	
	public GoogleAdsMetadata()
	{
		_allMetrics = new HashMap();
		_allSegments = new HashMap();
	}
	
	public void addMetric(GoogleAdsField field)
	{
		_allMetrics.put(field.getName(), field);
	}
	
	public GoogleAdsField getMetric(String name)
	{
		return (GoogleAdsField)_allMetrics.get(name);
	}
	
	public void addSegment(GoogleAdsField field)
	{
		_allSegments.put(field.getName(), field);
	}
	
	public GoogleAdsField getSegment(String name)
	{
		return (GoogleAdsField)_allSegments.get(name);
	}
}
