/*
 * Request read once from a JSON map. It carries the fields, the current field, the expression
 * text, the global variables and the available function names for an expression query. The setters
 * are private, so the constructor is the only place the values are set, and callers see them
 * read-only.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.GlobalVariable;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class GetExpressionInfoRequest implements IJSONDeserializable { 

private ArrayList<Field> _fields;
private  ArrayList<Field> setFields(ArrayList<Field> value) { _fields = value ; return value; } 
public ArrayList<Field> getFields() { return _fields; }
private Field _currentField;
private  Field setCurrentField(Field value) { _currentField = value ; return value; } 
public Field getCurrentField() { return _currentField; }
private boolean _isInternalExpression;
private  boolean setIsInternalExpression(boolean value) { _isInternalExpression = value ; return value; } 
public boolean getIsInternalExpression() { return _isInternalExpression; }
private String _expression;
private  String setExpression(String value) { _expression = value ; return value; } 
public String getExpression() { return _expression; }
private ArrayList _globalVariables;
private  ArrayList setGlobalVariables(ArrayList value) { _globalVariables = value ; return value; } 
public ArrayList getGlobalVariables() { return _globalVariables; }
private ArrayList<String> _availableFunctions;
private  ArrayList<String> setAvailableFunctions(ArrayList<String> value) { _availableFunctions = value ; return value; } 
public ArrayList<String> getAvailableFunctions() { return _availableFunctions; }

/**
 * The fields and global-variable lists always exist, possibly empty. currentField and
 * availableFunctions stay null when their keys are absent, so callers must check them.
 */
public  GetExpressionInfoRequest (HashMap json)
{
	String ff_key = "fields";
	setFields(new ArrayList<Field>());
	if (json.containsKey(ff_key))
	{
		ArrayList fields = NativeDataLayerUtility.getJsonList(json, ff_key);
		for (int i = 0; i < fields.size(); i++)
		{
			// Each list entry is turned into a JSON object and parsed with Field.fromJson, keeping
			// the input order.
			getFields().add(Field.fromJson(NativeDataLayerUtility.getJsonObject(fields.get(i))));
		}
	}
	
	setIsInternalExpression(JsonUtility.loadBool(json, "isInternalExpression"));
	setExpression((String)json.get("expression"));
	
	String curf_key = "currentField";
	if (json.containsKey(curf_key))
	{
		setCurrentField(Field.fromJson(NativeDataLayerUtility.getJsonObject(json.get(curf_key))));
	}
	
	String gvs_key = "globalVariables";
	setGlobalVariables(new ArrayList());
	if (json.containsKey(gvs_key))
	{
		// This value is cast straight to ArrayList; a non-list value here throws
		// ClassCastException.
		ArrayList gvs = (ArrayList)json.get(gvs_key);
		for (int i = 0; i < gvs.size(); i++)
		{
			getGlobalVariables().add(GlobalVariable.fromJson(NativeDataLayerUtility.getJsonObject(gvs.get(i))));
		}
	}
	
	String avf_key = "availableFunctions";
	if (json.containsKey(avf_key))
	{
		setAvailableFunctions(JsonUtility.loadStringList(json, avf_key));
	}
}
}
