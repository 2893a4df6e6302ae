/*
 * Table data provider for a REST API described by a RestApiConfiguration. The constructor builds a
 * RestApiConnector from that configuration, and schema, field lookup and data loading are
 * delegated to it. Column selection, filters and totals are declared supported; distinct values
 * and sorting are not. loadData passes the request through interceptRequest and errors through
 * interceptError, both hooks for subclasses. loadDefaultsInDataSpec, loadDistinctValues,
 * preLoadData and verifyConnection only report an internal error.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.FieldAggregationInfo;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ITableDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;

public class RestApiConfigurableProvider extends RestApiProvider implements ITableDataProvider {
	private RestApiConfiguration _configuration;
	private RestApiConfiguration setConfiguration(RestApiConfiguration value) {
		_configuration = value;
		return value;
	}
	protected RestApiConfiguration getConfiguration() {
		return _configuration;
	}
	private RestApiConnector _connector;
	private RestApiConnector setConnector(RestApiConnector value) {
		_connector = value;
		return value;
	}
	protected RestApiConnector getConnector() {
		return _connector;
	}
	
	/**
	 * The configuration is set first because the connector is built from getConfiguration().
	 */
	public RestApiConfigurableProvider (RestApiConfiguration configuration) {
		setConfiguration (configuration);
		setConnector (new RestApiConnector(getConfiguration()));
	}
	
	/**
	 * Returns a plain RestApiMetadataProvider, so this provider exposes no hierarchy of its own.
	 */
	public IMetadataProvider getMetadataProvider () {
			return new RestApiMetadataProvider();
	} 

	/**
	 * Answers at once from the connector's field list, invoking the handler before returning a
	 * new, empty task handle.
	 */
	public TaskHandle getSchema (IDataLayerContext context, ProviderSchemaRequest request, DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler)  {
		handler.invoke( EngineUtility.tableSchemaColumnList( getConnector().getAllFields()));
		return new TaskHandle();
	}

	public boolean isColumnSelectionSupported (BaseDataSource ds, BaseDataSourceItem dsItem) {
		return true;
	}

	/**
	 * Distinct values are never supported, matching loadDistinctValues, which reports an error.
	 */
	public boolean isDistinctSupported (BaseDataSource ds, BaseDataSourceItem dsItem, Field field) {
		return false;
	}

	public boolean isDistinctWithAdditionalFieldsSupported (BaseDataSource ds, BaseDataSourceItem dsItem) {
		return false;
	}

	public boolean isFilterSupported (BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter) {
		return true;
	}

	public boolean isSortingSupported (BaseDataSource ds, BaseDataSourceItem dsItem) {
		return false;
	}

	public boolean areTotalsSupported (BaseDataSource ds, TabularDataSpec dataSpec, ArrayList<Field> selectedFields, DataLayerErrorBlock errorHandler) {
		return true;
	}

	public TaskHandle loadData (IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)  {
		// The request is passed through interceptRequest before loading, and errors are routed
		// through interceptError.
		return getConnector().loadData(context, interceptRequest(request), loader, handler, new DataLayerErrorBlock() {
			public void invoke(ReportPlusError e) {
				interceptError (e, errorHandler);
			}});
	}

	/**
	 * Hook for subclasses to adjust the request; it is returned unchanged here.
	 */
	protected ProviderDataRequest interceptRequest (ProviderDataRequest request) {
		return request;
	}

	/**
	 * Hook for subclasses; the error is forwarded unchanged here.
	 */
	protected void interceptError (ReportPlusError e, DataLayerErrorBlock errorHandler) {
		errorHandler.invoke (e);
	}

	/**
	 * Not expected to be called; it reports an internal error and returns an empty task handle
	 * without calling the success handler.
	 */
	public TaskHandle loadDefaultsInDataSpec (IDataLayerContext context, RequestContext requestContext, TabularDataSpec spec, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)  {
		errorHandler.invoke (new ReportPlusError("Internal error: unexpected call to load spec defaults"));
		return new TaskHandle();
	}

	/**
	 * Not expected to be called, since distinct values are declared unsupported; it only reports
	 * an error.
	 */
	public TaskHandle loadDistinctValues (IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		errorHandler.invoke (new ReportPlusError("Internal error: unexpected call to load distinct values"));
		return new TaskHandle();
	}

	/**
	 * Not expected to be called; it reports an internal error and never calls the success handler.
	 */
	public TaskHandle preLoadData (IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)  {
		errorHandler.invoke (new ReportPlusError("Internal error: unexpected call to pre load spec data"));
		return new TaskHandle();
	}

	/**
	 * Not expected to be called; it reports an internal error, so a connection is never confirmed
	 * here.
	 */
	public TaskHandle verifyConnection (IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)  {
		errorHandler.invoke (new ReportPlusError("Internal error: unexpected call to verify connection"));
		return new TaskHandle();
	}
	
	/**
	 * Dimensions get no aggregation info. A measure with an aggregation expression is flagged
	 * non-aggregatable and carries the expression; any other measure takes the aggregatable flag
	 * from the configuration.
	 */
	public FieldAggregationInfo getFieldAggregationInfo(String fieldName) {
			RestApiProviderField apiField = getConfiguration().field(fieldName);
			if (apiField.getIsDimension()) return null;
	
			FieldAggregationInfo aggInfo = null;
			if (apiField.getAggregationExpression() != null) {
					aggInfo = new FieldAggregationInfo(fieldName, false, apiField.getAggregationExpression());
			}
			else {
					aggInfo = new FieldAggregationInfo(fieldName, apiField.getAggregatable(), null);
			}
	
			return aggInfo;
	}

	/**
	 * A field belongs to this provider exactly when the configuration knows its name.
	 */
	public boolean ownsField(String fieldName) {
		return getConfiguration().field(fieldName) != null;
	}

	/**
	 * The field description comes from the connector, not from the configuration.
	 */
	public Field getField (String fieldName) {
		return getConnector().rvField(fieldName);
	}	
}
