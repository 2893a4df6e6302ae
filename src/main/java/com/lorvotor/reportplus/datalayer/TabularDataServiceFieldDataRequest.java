package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;

import java.util.ArrayList;

/**
 * Request for field data of a widget.
 */
public class TabularDataServiceFieldDataRequest extends TabularDataServiceRequest
{
		/**
		 * The constructor does not set this, so it stays null until setFieldName is called.
		 */
		private String _fieldName;
		public String setFieldName(String value) { return (this._fieldName = value); } 
		public String getFieldName() { return this._fieldName; } 
		
		/**
		 * Search term to use when needing to search/filter field members.
		 */
		private String _searchTerm;
		public String setSearchTerm(String value) { return (this._searchTerm = value); } 
		public String getSearchTerm() { return this._searchTerm; } 
		
		/**
		 * Whether this is a field request for a Quick Filter.
		 */
		private boolean _isQuickFilter;
		public boolean setIsQuickFilter(boolean value) { return (this._isQuickFilter = value); } 
		public boolean getIsQuickFilter() { return this._isQuickFilter; } 
		
		/**
		 * The originating widget request for which the field data is being pulled.
		 */
		private WidgetDataRequest _originalRequest;
		public WidgetDataRequest setOriginalRequest(WidgetDataRequest value) { return (this._originalRequest = value); } 
		public WidgetDataRequest getOriginalRequest() { return this._originalRequest; } 
		
		public TabularDataServiceFieldDataRequest(
				RequestContext ctx,
				String widgetIdentifier,
				BaseDataSource ds,
				TabularDataSpec spec,
				ITableDataProvider provider,
				RequestCacheSettings cacheConfig,
				ArrayList<Field> bindingFieldList,
				WidgetDataRequest widgetDataRequest) {
			// The base request gets a null widget request. The originating widget request is kept
			// only in originalRequest, so getWidgetRequest returns null here.
			super(ctx, widgetIdentifier, ds, spec, provider, cacheConfig, bindingFieldList, null);
			// Every field data request built here starts as a quick filter request. Only the
			// public setter can clear the flag.
			this.setIsQuickFilter(true);
			this.setOriginalRequest(widgetDataRequest);
		}
}
