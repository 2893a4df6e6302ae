/*
 * Holds the names of the two fields a join matches, one on the left and one on the right, as plain
 * strings under "LeftFieldName" and "RightFieldName". Unlike the visualization specs, its toJson
 * writes no "_type" key. fromJson simply calls the JSON constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class JoinCondition implements IDashboardModelObject
{
	private String _leftFieldName;
	public String setLeftFieldName(String value)
	{
		_leftFieldName = value;
		return value;
	}
	
	public String getLeftFieldName()
	{
		return _leftFieldName;
	}
	private String _rightFieldName;
	public String setRightFieldName(String value)
	{
		_rightFieldName = value;
		return value;
	}
	
	public String getRightFieldName()
	{
		return _rightFieldName;
	}
	
	/**
	 * Both names stay null until they are set.
	 */
	public JoinCondition()
	{
	}
	
	public JoinCondition(JoinCondition other)
	{
		setLeftFieldName(other.getLeftFieldName());
		setRightFieldName(other.getRightFieldName());
	}
	
	public JoinCondition(HashMap json)
	{
		setLeftFieldName(JsonUtility.loadString(json, "LeftFieldName"));
		setRightFieldName(JsonUtility.loadString(json, "RightFieldName"));
	}
	
	@Override
	public Object clone()
	{
		// The copy constructor copies the two string references.
		return new JoinCondition(this);
	}
	
	@Override
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "LeftFieldName", this.getLeftFieldName());
		JsonUtility.saveObject(json, "RightFieldName", this.getRightFieldName());
		return json;
	}
	
	public static JoinCondition fromJson(HashMap json)
	{
		return new JoinCondition(json);
	}
}
