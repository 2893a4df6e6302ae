/*
 * Holds the three parts of a dataset query: untyped lists of select nodes and condition nodes, and
 * a typed list of result fields. Values are set only in the constructor and read through getters,
 * and either node list may be null.
 */
package com.lorvotor.reportplus.datalayer.api.dataset;

import com.lorvotor.reportplus.datalayer.engine.DatasetField;

import java.util.ArrayList;

public class DatasetQuery
{
	private ArrayList _selectNodes;
		private ArrayList setSelectNodes(ArrayList value) { _selectNodes = value; return value; }
	public ArrayList getSelectNodes() { return _selectNodes; }
	
	private ArrayList _conditionNodes;
		private ArrayList setConditionNodes(ArrayList value) { _conditionNodes = value; return value; }
	public ArrayList getConditionNodes() { return _conditionNodes; }
	
	private ArrayList<DatasetField> _resultFields;
		private ArrayList<DatasetField> setResultFields(ArrayList<DatasetField> value) { _resultFields = value; return value; }
	public ArrayList<DatasetField> getResultFields() { return _resultFields; }
	
	/**
	 * The lists are stored as given, not copied, so later changes made by the caller show through
	 * the getters.
	 */
	public DatasetQuery(ArrayList selectNodeList, ArrayList conditionNodeList, ArrayList<DatasetField> fields)
	{
		this.setSelectNodes(selectNodeList);
		this.setConditionNodes(conditionNodeList);
		this.setResultFields(fields);
	}
	
}
