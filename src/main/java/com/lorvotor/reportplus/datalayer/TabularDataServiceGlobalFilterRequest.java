package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.TabularGlobalFilter;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValue;

import java.util.ArrayList;

/**
 * Request for getting members for a global filter, like its available values or its selection. Assumes only tabular data sources.
 */
public class TabularDataServiceGlobalFilterRequest
{
		/**
		 * The context, data source, global filter, provider and cache settings have private
		 * setters, so they are fixed at construction.
		 */
		private RequestContext _requestContext;
		private RequestContext setRequestContext(RequestContext value) { return (this._requestContext = value); } 		
		public RequestContext getRequestContext() { return this._requestContext; } 				
					
		private BaseDataSource _dataSource;
		private BaseDataSource setDataSource(BaseDataSource value) { return (this._dataSource = value); } 
		public BaseDataSource getDataSource() { return this._dataSource; } 				
		
		/**
		 * Global filter for which we need to pull in metadata.
		 */
		private TabularGlobalFilter _globalFilter;
		private TabularGlobalFilter setGlobalFilter(TabularGlobalFilter value) { return (this._globalFilter = value); } 
		public TabularGlobalFilter getGlobalFilter() { return this._globalFilter; } 
		
		/**
		 * All of the global filters which this field request was sent out for.
		 */
		private ArrayList<GlobalFilter> _globalFilters;
		public ArrayList<GlobalFilter> setGlobalFilters(ArrayList<GlobalFilter> value) { return (this._globalFilters = value); } 
		public ArrayList<GlobalFilter> getGlobalFilters() { return this._globalFilters; } 
		
		private ITableDataProvider _dataProvider;
		private ITableDataProvider setDataProvider(ITableDataProvider value) { return (this._dataProvider = value); } 
		public ITableDataProvider getDataProvider() { return this._dataProvider; } 
		
		private RequestCacheSettings _cacheSettings;
		private RequestCacheSettings setCacheSettings(RequestCacheSettings value) { return (this._cacheSettings = value); } 
		public RequestCacheSettings getCacheSettings() { return this._cacheSettings; }
		
		/**
		 * Search term to use when needing to search/filter global filter members.
		 */
		private String _searchTerm;
		public String setSearchTerm(String value) { return (this._searchTerm = value); } 
		public String getSearchTerm() { return this._searchTerm; } 
		
		/**
		 * If non-empty, the field data request will only apply on these fields.
		 */
		private ArrayList<String> _requiredFields;
		public ArrayList<String> setRequiredFields(ArrayList<String> value) { return (this._requiredFields = value); } 
		public ArrayList<String> getRequiredFields() { return this._requiredFields; } 
		
		private ArrayList<GlobalFilterValue> _expansionPath;
		public ArrayList<GlobalFilterValue> setExpansionPath(ArrayList<GlobalFilterValue> value) { return (this._expansionPath = value); } 
		public ArrayList<GlobalFilterValue> getExpansionPath() { return this._expansionPath; } 
		
		/**
		 * Whether the request should return the selected values of the global filter.
		 */
		private boolean _returnSelectedValues;
		public boolean setReturnSelectedValues(boolean value) { return (this._returnSelectedValues = value); } 
		public boolean getReturnSelectedValues() { return this._returnSelectedValues; } 
		
		/**
		 * The originating global filter request for which the field data is being pulled.
		 */
		private GlobalFilterDataRequest _originalRequest;
		public GlobalFilterDataRequest setOriginalRequest(GlobalFilterDataRequest value) { return (this._originalRequest = value); } 
		public GlobalFilterDataRequest getOriginalRequest() { return this._originalRequest; } 
		
		private DataSourceConnectionInfo _connectionInfo;
		public DataSourceConnectionInfo setConnectionInfo(DataSourceConnectionInfo value) { return (this._connectionInfo = value); } 
		public DataSourceConnectionInfo getConnectionInfo() { return this._connectionInfo; } 
		
		/**
		 * The search term, required fields, expansion path and global filter list are left null,
		 * and returnSelectedValues is left false. Callers assign them through the public setters.
		 */
		public TabularDataServiceGlobalFilterRequest(
				RequestContext ctx, BaseDataSource ds, TabularGlobalFilter gf, ITableDataProvider provider, RequestCacheSettings cacheConfig,
				GlobalFilterDataRequest oReq) {
			this.setRequestContext(ctx);
			this.setDataSource(ds);
			this.setGlobalFilter(gf);
			this.setDataProvider(provider);
			this.setCacheSettings(cacheConfig);
			this.setOriginalRequest(oReq);
		}
		
		/**
		 * Builds a new request on every call and needs a non-null global filter. The filter id is
		 * passed as the widget identifier. The search term, required fields, expansion path and
		 * returnSelectedValues are not carried over, and the cache settings object is shared.
		 */
		public TabularDataServiceRequest getDataRequest()
		{
				// Builds a data request for the global filter's data spec, with no binding fields or widget request
				TabularDataServiceRequest r = new TabularDataServiceRequest(
						getRequestContext(),
						getGlobalFilter().getId(),
						getDataSource(),
						getGlobalFilter().getDataSpec(),
						getDataProvider(),
						getCacheSettings(),
						null,
						null);
				
				// Links the request back to the originating global filter request. Its widget
				// request stays null.
				r.setGlobalFilterDataRequest(this.getOriginalRequest());
				
				return r;
		}
}
