/*
 * Holds a named parameter and its list of selected values as plain mutable state, which can be
 * rebuilt from a JSON map.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ParameterState 
{
	public String setParameterName(String value)
	{
		_parameterName = value;
		return value;
	}

	public String getParameterName()
	{
		return _parameterName;
	}

	public ArrayList setSelectedValues(ArrayList value)
	{
		_selectedValues = value;
		return value;
	}

	public ArrayList getSelectedValues()
	{
		return _selectedValues;
	}

	private String _parameterName;
	private ArrayList _selectedValues;
	
	

	/**
	 * Only the ParameterName key is read, so a state built here keeps null selected values until
	 * setSelectedValues is called.
	 */
	public static ParameterState fromJson(HashMap json){
		ParameterState ps = new ParameterState();
        ps.setParameterName(JsonUtility.loadString(json, "ParameterName"));
        return ps;
		
	}
}
