/*
 * Keeps the ordered list of tabular column specs behind a grid and moves it to and from JSON.
 * Editing methods add, insert and remove specs by position or identifier and ignore their section
 * argument, and getSections reports a single grid-columns section. The hidden flags on the specs
 * decide which table columns removeTableHiddenColumns keeps.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.ClientDataTable;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableColumn;

import java.util.ArrayList;
import java.util.HashMap;

public class GridVisualizationDataSpec extends VisualizationDataSpec implements IDashboardModelObject
{
	private ArrayList<TabularColumnSpec> _columns;
	public ArrayList<TabularColumnSpec> setColumns(ArrayList<TabularColumnSpec> value) {
		_columns = value;
		return value;
	}
	public ArrayList<TabularColumnSpec> getColumns() {
		return _columns;
	}
	
	
	public GridVisualizationDataSpec()
	{
		this.setColumns(new ArrayList<TabularColumnSpec>());
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public GridVisualizationDataSpec(GridVisualizationDataSpec other)
	{
		super(other);
		this.setColumns(CloneListUtils.cloneList(
														other.getColumns(),
														new ArrayList()));
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public GridVisualizationDataSpec(HashMap json)
	{
		super(json);
		
		// Starts empty so that a map with no Columns key gives an empty grid; listed entries are
		// appended in JSON order.
		this.setColumns(new ArrayList<TabularColumnSpec>());
		if (JsonUtility.containsKey(json, "Columns"))
		{
			ArrayList jsonColumns = NativeDataLayerUtility.getJsonList(json, "Columns");
			int jsonListSize = jsonColumns.size();
			for (int i = 0; i < jsonListSize; i++)
			{
				this.getColumns().add(new TabularColumnSpec(
											NativeDataLayerUtility.getJsonObject(jsonColumns.get(i))));
			}
		}
	}
	
	@Override
	public Object clone() {
		return new GridVisualizationDataSpec(this);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public HashMap toJson()
	{
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
		JsonUtility.saveContainer(json, "Columns", this.getColumns());
		
		return json;
	}
	
	/**
	 * Scans linearly and returns the first spec whose field name equals columnName, or null when
	 * none does. With duplicate field names, the later specs are never reached.
	 */
	public TabularColumnSpec getColumn(String columnName){
		
		for(int idx = 0; idx < this.getColumns().size(); idx++){
			
			TabularColumnSpec col = this.getColumns().get(idx);
			
			if(col.getFieldName().equals(columnName)){
				return col;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a table holding only the columns whose spec is not hidden, with their data columns at
	 * matching positions. Row count, totals row, truncation and transposed fields come from the
	 * source table. For example, table columns A, B and C with B hidden give a result of A and C
	 * at positions 0 and 1. Each table column name is resolved through getColumn.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ClientDataTable removeTableHiddenColumns(IDataTable table){
		
		ArrayList<TableColumn> auxColumns = new ArrayList<TableColumn>();
		ArrayList auxDataColumns = new ArrayList();
		
		// the result table shares the lists that are filled below
		ClientDataTable retVal = new ClientDataTable(auxColumns,
				                                     auxDataColumns, 
				                                     table.getRowCount(), 
				                                     table.hasTotalsRow(), 
				                                     table.getTruncated(), 
				                                     table.getTransposedFields());
		
		for(int colIdx = 0; colIdx < table.getColumns().size(); colIdx++){
			
			TableColumn col = table.getColumns().get(colIdx);
			
			if(!this.getColumn(col.getName()).getIsHidden()){
				
				auxColumns.add(table.getColumns().get(colIdx));
				auxDataColumns.add(table.getDataColumn(colIdx));				
			}
		}
		return retVal;
	}
	
	/**
	 * Also true when the list was set to null, which none of the constructors do.
	 */
	public boolean getIsEmpty(){
		return this.getColumns() == null || this.getColumns().size() == 0;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getAllColumns(){
		
		ArrayList list = new ArrayList();
		
		this.addTabularColumns(list, this.getColumns(), gridColumnsSection);
		
		return list;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings){
		ArrayList list = new ArrayList();
		
		list.add(new VisualizationEditorSectionInfo(
				gridColumnsSection, 
				-1, 
				false, 
				false, 
				false, 
				false,
				dataSpec.getIsXmla()));
		
		return list;
	}
	
	/**
	 * A spec of any other BaseColumnSpec type makes the cast throw ClassCastException.
	 */
	public void addColumn(String section, BaseColumnSpec column){
		this.getColumns().add((TabularColumnSpec)column);
	}
	
	public void insertColumn(String section, int position, BaseColumnSpec column){
		this.getColumns().add(position, (TabularColumnSpec)column);
	}
	
	/**
	 * Removes the first spec with a matching identifier and returns the index it had, or -1 if
	 * none matched. The size is read once, which works only because the loop returns right after
	 * the removal.
	 */
	public int removeColumn(String section, String identifier){
		int count = this.getColumns().size();
		
		for(int i = 0; i < count; i++){
			if(this.getColumns().get(i).getIdentifier().equals(identifier)){
				this.getColumns().remove(i);
				return i;
			}
		}
		return -1;
	}
	
	@SuppressWarnings("rawtypes")
	protected ArrayList loadFromColumns(ArrayList columns){
		return removeDuplicatedColumns(columns);
	}
	
	public boolean getHasHiddenColumns(){
		
		for(int idx = 0; idx < this.getColumns().size(); idx++){
			if(this.getColumns().get(idx).getIsHidden()){
				return true;
			}
		}
		
		return false;
	}
}
