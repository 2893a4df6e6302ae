/*
 * Bundles what a query loader needs to run one query: the data source and item, the query tree, a
 * data loader, the full field list and an alias map. The constructor sets every value once through
 * private setters, and nothing reassigns them afterwards. copyWithQuery builds a new instance that
 * reuses every other reference and swaps only the query.
 */
package com.lorvotor.reveal.core;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reveal.core.query.BaseTableNode;

import java.util.ArrayList;
import java.util.HashMap;

public class RunQueryParameters
{
	private BaseDataSource _dataSource;
	/**
	* The {BaseDataSource} for which this query is being executed.
	*/
	public BaseDataSource getDataSource() {
		return _dataSource;
	}
	private BaseDataSource setDataSource(BaseDataSource value) {
		_dataSource = value;
		return value;
	}

	private BaseDataSourceItem _dataSourceItem;
	/**
	* The {BaseDataSourceItem} for which this query is being executed.
	*/
	public BaseDataSourceItem getDataSourceItem() {
		return _dataSourceItem;
	}
	private BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) {
		_dataSourceItem = value;
		return value;
	}

	private BaseTableNode _query;
	public BaseTableNode getQuery() {
		return _query;
	}
	private BaseTableNode setQuery(BaseTableNode value) {
		_query = value;
		return value;
	}

	private IDataLoader _dataLoader;
	/**
	* A data loader instance that is used to access the original data
	* of {BaseDataSource}.
	*/
	public IDataLoader getDataLoader() {
		return _dataLoader;
	}
	private IDataLoader setDataLoader(IDataLoader value) {
		_dataLoader = value;
		return value;
	}

	private ArrayList<Field> _allFields;
	public ArrayList<Field> getAllFields() {
		return _allFields;
	}
	private ArrayList<Field> setAllFields(ArrayList<Field> value) {
		_allFields = value;
		return value;
	}

	/**
	 * A raw HashMap, so its key and value types are not enforced here and a lookup returns Object.
	 */
	private HashMap _aliasToDataSourceItem;
	/**
	* Maps an alias to its {BaseDataSourceItem}.
	*/
	public HashMap getAliasToDataSourceItem() {
		return _aliasToDataSourceItem;
	}
	private HashMap setAliasToDataSourceItem(HashMap value) {
		_aliasToDataSourceItem = value;
		return value;
	}

	public RunQueryParameters(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, BaseTableNode query, IDataLoader dataLoader, ArrayList<Field> allFields, HashMap aliasToDataSourceItem){
		setDataSource(dataSource);
		setDataSourceItem(dataSourceItem);
		setQuery(query);
		setDataLoader(dataLoader);
		setAllFields(allFields);
		setAliasToDataSourceItem(aliasToDataSourceItem);
	}
	/**
	 * Passes the getter results straight through, so the field list and alias map are shared, not
	 * copied; changing the list from getAllFields() on one instance shows in the other.
	 */
	public RunQueryParameters copyWithQuery(BaseTableNode query) {
		return new RunQueryParameters(getDataSource(), getDataSourceItem(), query, getDataLoader(), getAllFields(), getAliasToDataSourceItem());
	}
}
