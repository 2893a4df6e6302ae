/*
 * Holds the settings for one tabular data request: request context, data source, data spec, table
 * data provider, cache settings, widget id, binding fields, formatting and aggregation flags, row
 * and cell limits, and links back to a widget or global filter request. The eight-argument
 * constructor builds a fresh request. TabularDataServiceGlobalFilterRequest.getDataRequest uses it
 * with null binding fields and widget request, then sets the global filter data request. The
 * copying constructor derives a variant of an existing request that differs only in its data spec.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;

import java.util.ArrayList;

/**
 * Describes a request for tabular data.
 */
public class TabularDataServiceRequest
{
		/**
		 * Everything except the cache settings is fixed at construction. The cache settings have a
		 * public setter and may be replaced later.
		 */
		private RequestContext _requestContext;
		private RequestContext setRequestContext(RequestContext value) { return (this._requestContext = value); } 		
		public RequestContext getRequestContext() { return this._requestContext; } 				
		
		private BaseDataSource _dataSource;
		private BaseDataSource setDataSource(BaseDataSource value) { return (this._dataSource = value); } 
		public BaseDataSource getDataSource() { return this._dataSource; } 				
		
		private TabularDataSpec _dataSpec;
		private TabularDataSpec setDataSpec(TabularDataSpec value) { return (this._dataSpec = value); } 
		public TabularDataSpec getDataSpec() { return this._dataSpec; } 
		
		private ITableDataProvider _dataProvider;
		private ITableDataProvider setDataProvider(ITableDataProvider value) { return (this._dataProvider = value); } 
		public ITableDataProvider getDataProvider() { return this._dataProvider; } 
		
		private RequestCacheSettings _cacheSettings;
		public RequestCacheSettings setCacheSettings(RequestCacheSettings value) { return (this._cacheSettings = value); } 
		public RequestCacheSettings getCacheSettings() { return this._cacheSettings; } 
		
		/**
		 * Holds whatever identifier the caller passes. For requests built by getDataRequest, this
		 * is the global filter's id rather than a widget's.
		 */
		private String _widgetId;
		private String setWidgetId(String value) { return (this._widgetId = value); } 
		public String getWidgetId() { return this._widgetId; } 
		
		/**
		 * May be null, since getDataRequest passes null for the binding field list.
		 */
		private ArrayList<Field> _bindingFields;
		private ArrayList<Field> setBindingFields(ArrayList<Field> value) { return (this._bindingFields = value); } 
		public ArrayList<Field> getBindingFields() { return this._bindingFields; } 
		
		/**
		 * The main constructor sets this to true, so a new request ignores Mk formatting unless a
		 * caller sets it to false.
		 */
		private boolean _ignoreMkFormatting;
		public boolean setIgnoreMkFormatting(boolean value) { return (this._ignoreMkFormatting = value); } 
		public boolean getIgnoreMkFormatting() { return this._ignoreMkFormatting; } 
		
		private boolean _isDatasetPreferred;
		public boolean setIsDatasetPreferred(boolean value) { return (this._isDatasetPreferred = value); } 
		public boolean getIsDatasetPreferred() { return this._isDatasetPreferred; }
		
		/**
		 * The main constructor leaves this false. The copying constructor carries the source
		 * request's value over.
		 */
		private boolean _aggregateInMemory;
		public boolean setAggregateInMemory(boolean value) { return (this._aggregateInMemory = value); } 
		public boolean getAggregateInMemory() { return this._aggregateInMemory; } 
		
		// Hard limitation for rows.
		private Number _maxRows;
		/**
		 * The main constructor never sets either limit, so both stay null until a caller assigns
		 * them.
		 */
		public Number setMaxRows(Number value) { return (this._maxRows = value); } 
		public Number getMaxRows() { return this._maxRows; } 
		
		// Hard limitation for cells.
		private Number _maxCells;
		public Number setMaxCells(Number value) { return (this._maxCells = value); } 
		public Number getMaxCells() { return this._maxCells; } 
		
		
		
		private WidgetDataRequest _widgetRequest;
		public WidgetDataRequest setWidgetRequest(WidgetDataRequest value) { return (this._widgetRequest = value); } 
		public WidgetDataRequest getWidgetRequest() { return this._widgetRequest; } 
		
		/**
		 * Only getDataRequest sets this in the shown code, and it leaves the widget request null
		 * in that case.
		 */
		private GlobalFilterDataRequest _globalFilterDataRequest;
		public GlobalFilterDataRequest setGlobalFilterDataRequest(GlobalFilterDataRequest value) { return (this._globalFilterDataRequest = value); } 
		public GlobalFilterDataRequest getGlobalFilterDataRequest() { return this._globalFilterDataRequest; } 
		
		/**
		 * The constructors take no connection info. It stays null until set, but the copying
		 * constructor does carry it over as a shared reference.
		 */
		private DataSourceConnectionInfo _connectionInfo;
		public DataSourceConnectionInfo setConnectionInfo(DataSourceConnectionInfo value) { return (this._connectionInfo = value); } 
		public DataSourceConnectionInfo getConnectionInfo() { return this._connectionInfo; } 
		
		
		
		
		/**
		 * Creates a new instance of TabularDataServiceRequest class.
		 */
		public TabularDataServiceRequest(
				RequestContext ctx,
				String widgetIdentifier,
				BaseDataSource ds,
				TabularDataSpec spec,
				ITableDataProvider provider,
				RequestCacheSettings cacheConfig,
				ArrayList<Field> bindingFieldList,
				WidgetDataRequest widgetRequest) 
		{
			this.setRequestContext(ctx);
			this.setDataSource(ds);
			this.setDataSpec(spec);
			this.setDataProvider(provider);
			// The settings object is stored, not copied, so a request from getDataRequest shares
			// the same cache settings as its global filter request.
			this.setCacheSettings(cacheConfig);
			this.setWidgetId(widgetIdentifier);
			this.setBindingFields(bindingFieldList);
			// Mk formatting is ignored by default, and a dataset is not preferred by default.
			// aggregateInMemory starts false, and globalFilterDataRequest starts null.
			this.setIgnoreMkFormatting(true);
			this.setIsDatasetPreferred(false);
			this.setWidgetRequest(widgetRequest);
		}
		
		/**
		 * Copies every setting but swaps in the new data spec. The global filter data request is
		 * not copied and stays null.
		 */
		public TabularDataServiceRequest(TabularDataServiceRequest other, TabularDataSpec newDataSpec) 
		{
				this.setRequestContext(other.getRequestContext());
				this.setDataSource(other.getDataSource());
				// The source request's data spec is never read, so passing a null newDataSpec
				// produces a request with a null spec.
				this.setDataSpec(newDataSpec);
				this.setDataProvider(other.getDataProvider());
				this.setCacheSettings(other.getCacheSettings());
				this.setWidgetId(other.getWidgetId());
				// The binding field list, cache settings and widget request are shared by
				// reference with the source request, not copied.
				this.setBindingFields(other.getBindingFields());
				this.setIgnoreMkFormatting(other.getIgnoreMkFormatting());
				this.setIsDatasetPreferred(other.getIsDatasetPreferred());
				// Both limits are copied as references to the same Number objects. A null limit
				// stays null in the copy.
				this.setMaxRows(other.getMaxRows());
				this.setMaxCells(other.getMaxCells());
				this.setWidgetRequest(other.getWidgetRequest());
				this.setAggregateInMemory(other.getAggregateInMemory());
				this.setConnectionInfo(other.getConnectionInfo());
		}
}
