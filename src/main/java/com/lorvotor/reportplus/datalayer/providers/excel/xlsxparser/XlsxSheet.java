/*
 * Plain holder for one worksheet's name, sheet id and relationship id as strings; each setter
 * stores and returns its argument without checks or parsing.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

public class XlsxSheet 
{
	// MARK: Properties
	
	private String _name;
	
	public String setName(String value)
	{
		this._name = value;
		return value;
	}
	
	public String getName()
	{
		return this._name;
	}
	
	private String _sheetId;
	
	public String setSheetId(String value)
	{
		this._sheetId = value;
		return value;
	}
	
	public String getSheetId()
	{
		return this._sheetId;
	}
	
	private String _relationshipId;
	
	public String setRelationshipId(String value)
	{
		this._relationshipId = value;
		return value;
	}
	
	public String getRelationshipId()
	{
		return this._relationshipId;
	}
}
