/*
 * Connects dashboards to Google Analytics. It reports which filters and distinct queries the
 * service can handle, passes schema lookups to a metadata provider, and streams query results into
 * an IDataLoader. Each load first gets an OAuth token state. It then sends an accounts, profiles,
 * columns or report request, and the data layer's callbacks receive the outcome. Report responses
 * are paged: getDataRequest calls itself for each nextPageToken and reuses one
 * GoogleAnalyticsDataRequestObject, which carries the schema, the prepared row, the dimension
 * names, the distinct-value set and the page token between pages. JSON error bodies from the
 * service are turned into ReportPlusError; other errors fall back to the shared web-provider
 * handling.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.OAuthRequestBase;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.FieldAggregationInfo;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IXmlaDataServicePretender;
import com.lorvotor.reportplus.datalayer.IXmlaDimensionsAndMeasures;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderBaseDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.NativeDateTimeParser;
import com.lorvotor.reportplus.datalayer.engine.ProviderTotalResults;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.serverside.ServerSideSingleQueryBaseProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Besides loading data as a single-query server-side provider, the class implements
 * IXmlaDataServicePretender, so XMLA and tabular data specs are answered through the
 * XmlaGaDataService adapter held below.
 */
public class GoogleAnalyticsProvider extends ServerSideSingleQueryBaseProvider implements IXmlaDataServicePretender
{
	/**
	 * Answers getSchema. Its static quotaUser is also reused, so every request in this class sends
	 * the same quota user value.
	 */
	private GoogleAnalyticsMetadataProvider _metadataProvider;
	/**
	 * Returned as the XMLA dimensions-and-measures adapter. The static tabular conversion in
	 * toTabularDataSpec goes through the same class.
	 */
	private XmlaGaDataService _dataService;
    /**
     * Maps a date-like column name such as ga:date to its NativeDateTimeParser. Only
     * initializeDateTimeParsers fills it, and parseDate reads it while rows are loaded.
     */
    private HashMap _dateTimeParsers;
	
	/**
	 * Collaborators and the parser table are built here, before any load, because parseDate looks
	 * parsers up on every date cell of every page.
	 */
	public GoogleAnalyticsProvider()
	{
		super();
		
		_metadataProvider = new GoogleAnalyticsMetadataProvider();
		_dataService = new XmlaGaDataService();
        
        initializeDateTimeParsers();
	}
	
	public String getProviderKey()
	{
		// handleError also localizes this key to get the provider name shown in authentication
		// error messages.
		return ProviderKeys.googleAnalyticsProviderKey;
	}
	
	public IMetadataProvider getMetadataProvider()
	{
		return _metadataProvider;
	}

	public String getProviderId()
	{
		return "GOOGLE_ANALYTICS";
	}
	
	public boolean isColumnSelectionSupported(final BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		return true;
	}
	
	/**
	 * Distinct values are allowed for any field, but the next method rules out distinct queries
	 * that carry extra fields, so a distinct load always asks for one column.
	 */
	public boolean isDistinctSupported(final BaseDataSource ds, BaseDataSourceItem dsItem, final Field field)
	{
		return true;
	}
	
	public boolean isDistinctWithAdditionalFieldsSupported(final BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		return false;
	}
		
	/**
	 * Accepts string filters except STARTS_WITH and ENDS_WITH, and number filters except the
	 * ranking and average rules. Date-time filters are accepted only on ga:date. Any other filter
	 * kind is refused. Example: a StringFilter with ENDS_WITH gets false, a NumberFilter with a
	 * plain comparison rule gets true, and a DateTimeFilter on ga:dateHour gets false.
	 */
	public boolean isFilterSupported(final BaseDataSource ds, BaseDataSourceItem dsItem, final Field field, final Filter filter)
	{
		if (filter instanceof StringFilter)
		{
			switch(((StringFilter)filter).getRuleType())
			{
				case STARTS_WITH:
				case ENDS_WITH:
					return false;
				default:
					return true;
			}
		}
		else if ((Object)filter instanceof NumberFilter)
		{
			switch(((NumberFilter)(Object)filter).getRuleType())
			{
				case TOP_ITEMS:
				case TOP_PERCENT:
				case ABOVE_AVERAGE:
				case BELOW_AVERAGE:
				case BOTTOM_ITEMS:
				case BOTTOM_PERCENT:
					return false;
				default:
					return true;
			}
		}
		else if ((Object)filter instanceof DateTimeFilter)
		{
			// Only ga:date accepts a date range; other date dimensions such as ga:dateHour or
			// ga:yearMonth are refused. initializeDataSpec puts its default date filter on this
			// same field.
			return field.getFieldName().equals("ga:date");
		}
		
		return false;
	}
	
	/**
	 * Wraps the requested item, plus the data source found for it in the request's list, in a
	 * MetadataItem. The metadata provider's task handle is returned unchanged.
	 */
	public TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request, final DataLayerSchemaSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
        // Delegates to the Google Analytics metadata provider
		MetadataItem metadataItem = new MetadataItem();
		metadataItem.setDataSourceItem(request.getDataSourceItem());
		metadataItem.setDataSource(DashboardModelUtils.getDataSourceFromList(request.getDataSourceItem(), request.getDataSources()));
		
		return _metadataProvider.getSchemaColumns(context, request.getRequestContext(), metadataItem, handler, errorHandler);
	}
	
    /**
     * Chooses the load path from the item's "Resource" property. The value "report" runs a paged
     * report query with the request's summarization, so totals can come back. Any other value
     * lists the account's profiles, and the handler then gets null totals.
     */
    public TaskHandle loadDataWithTotals(IDataLayerContext context, final ProviderDataRequest request, final IDataLoader loader, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
		final TaskHandle taskHandle = new TaskHandle();

        final GoogleAnalyticsDataRequestObject dataRequestObject = new GoogleAnalyticsDataRequestObject();
        // Without the distinct flag, every response row is appended and a profile listing writes
        // both its id and name columns.
        dataRequestObject.setIsDistinct(false);

        boolean isReport = ((String)request.getDataSourceItem().getProperties().getObjectValue("Resource")).equals("report");
        if (isReport)
        {
            // The row count starts at 0 because this is the first page. Later pages are requested
            // from inside getDataRequest itself.
            getDataRequest(context, request, request.getSummarization(), loader, 0, dataRequestObject, handler, errorHandler, taskHandle);
        }
        else
        {
            getProfilesRequest(context, request, loader, dataRequestObject,
                new DataLayerSuccessBlock()
                {
                    public void invoke()
                    {
                        // The profile listing has no totals, so the caller always receives null
                        // here.
                        handler.invoke(null);
                    }
                },
                errorHandler, taskHandle);
        }
		
		return taskHandle;
    }
	
	/**
	 * Loads the distinct values of one field. For a "report" item it runs a columns request
	 * followed by a single-dimension report query; otherwise it lists profiles restricted to the
	 * one requested column. The distinct flag makes the report path drop repeated values.
	 */
	public TaskHandle loadDistinctValues(IDataLayerContext context, final ProviderFieldDataRequest request, final IDataLoader loader, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
		final TaskHandle taskHandle = new TaskHandle();

        // Make call to get report/columns/profiles
        GoogleAnalyticsDataRequestObject dataRequestObject = new GoogleAnalyticsDataRequestObject();
        dataRequestObject.setIsDistinct(true);
        // Initialize schema - we cannot have it as nil
        dataRequestObject.setSchema(new ArrayList());

        boolean isReport = ((String)request.getDataSourceItem().getProperties().getObjectValue("Resource")).equals("report");
        if (isReport)
        {
            // The report path ends in getDataRequest. Its totals are discarded by the callback
            // inside getColumnsRequest, so only completion is passed on.
            getColumnsRequest(context, request, loader, dataRequestObject,
                new DataLayerSuccessBlock()
                {
                    public void invoke()
                    {
                        handler.invoke();
                    }
                },
                errorHandler, taskHandle);
        }
        else
        {
            // The same profile loader as in loadDataWithTotals. With the distinct flag set it
            // builds a one-column schema, either id or name.
            getProfilesRequest(context, request, loader, dataRequestObject,
                new DataLayerSuccessBlock()
                {
                    public void invoke()
                    {
                        handler.invoke();
                    }
                },
                errorHandler, taskHandle);
        }
		
		return taskHandle;
    }
	
	/**
	 * Any successful response to the accounts request counts as a verified connection, and the
	 * response body is not examined. Token lookup failures go straight to errorHandler; request
	 * failures go through this class's handleError.
	 */
	public TaskHandle verifyConnection(final IDataLayerContext context, final ProviderVerifyConnectionRequest request, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{        
		final TaskHandle mainTask = new TaskHandle();
		
		WebBasedProvidersUtility.getTokenState(context, request.getContext(), request.getDataSource(), "Google Analytics",
			new DataLayerObjectSuccessBlock()
			{
				public void invoke(Object tokenStateObject)
				{
					TokenState tokenState = (TokenState)tokenStateObject;
					
					OAuthRequestBase gaRequest = new GoogleAnalyticsAccountsRequest(request.getContext().getApplicationContextId(), "verification", tokenState, quotaUser(context, request.getContext()),
						new RequestSuccessBlock()
						{
							public void invoke(RequestBase r, Object response)
							{
								handler.invoke();
							}
						},
						new RequestErrorBlock()
						{
							public void invoke(RequestBase r, CloudError error)
							{
								// Routes through the override below, so a JSON error body from the
								// service shows its own message, and 401/403 become authentication
								// failures tied to the data source.
								handleError(error, request.getDataSource().getId(), errorHandler, mainTask);
							}
						}
					);
					executeReq(gaRequest);
				}
			},
			errorHandler
		);

		return mainTask;
	}
	
	// XMLA / Tabular
	
	public IXmlaDimensionsAndMeasures xmlaDataServiceAdapter()
	{
		// The same XmlaGaDataService instance is returned for the provider's whole lifetime.
		return _dataService;
	}
	
	/**
	 * Seeds a new XMLA spec with two data filters: a segment filter, then a date filter defaulting
	 * to the last month. Nothing is fetched, so the handler runs synchronously and a fresh
	 * TaskHandle with no pending work is returned.
	 */
	public TaskHandle initializeDataSpec(IDataLayerContext context, RequestContext requestContext, XmlaDataSpec xmlaSpec, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
        // Adding segment filter initially
        xmlaSpec.getDataFilters().add(createGoogleAnalyticsSegmentFilter("ga:segment", "Segment"));
        // The date filter is placed on ga:date, the only field isFilterSupported accepts for
        // DateTimeFilter.
        xmlaSpec.getDataFilters().add(DashboardModelUtils.createXmlaDateFilter("ga:date", "Date", DashboardDateRuleType.LAST_MONTH));

        handler.invoke();
        
        return new TaskHandle();
	}
	
	public TaskHandle toTabularDataSpec(IDataLayerContext context, WidgetDataRequest request, boolean pivotTableSourceDataRequest, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Tabular conversion is left entirely to the static helper on XmlaGaDataService, which
		// gets the same context and callbacks.
		return XmlaGaDataService.getTabularDataSpecForGaRequest(request, context, handler, errorHandler);
	}
	
	// Helpers
	
	private static XmlaDimensionElement createGoogleAnalyticsSegmentFilter(String uniqueName, String caption)
	{
		// Builds a regular hierarchy element whose filter is of type SELECTED_VALUES. It sets no
		// values, so the segment filter starts with nothing selected.
		XmlaHierarchy element = new XmlaHierarchy();
		element.setDimensionType(DashboardXmlaDimensionEnumType.REGULAR);
		element.setUniqueName(uniqueName);
		element.setCaption(caption);
		XmlaRegularFilter filter = new XmlaRegularFilter();
		filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
		XmlaFilter xmlaFilter = new XmlaFilter();
		xmlaFilter.setFilter(filter);
		element.setXmlaFilter(xmlaFilter);
		return element;
	}
	
	private static String quotaUser(IDataLayerContext context, IDataLayerRequestContext requestContext)
	{
		// Every request class here takes the quota user as a constructor argument. Sharing the
		// metadata provider's derivation keeps the value the same across metadata and data calls.
		return GoogleAnalyticsMetadataProvider.quotaUser(context, requestContext);
	}
	
	// Requests 
	
	private TaskHandle getProfilesRequest(final IDataLayerContext context, final ProviderBaseDataRequest request, final IDataLoader loader, final GoogleAnalyticsDataRequestObject dataRequestObject, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler, TaskHandle taskHandle)
    {
		// Lists the profiles under the item's account and writes them to the loader as rows. The
		// handle is returned at once; the token lookup and the request finish later inside the
		// callbacks. The handler runs only after loader.finished succeeds, and any earlier false
		// or null result from the loader ends the work silently.
		final TaskHandle mainTask = new TaskHandle();
		
		WebBasedProvidersUtility.getTokenState(context, request.getRequestContext(), request.getDataSource(), "Google Analytics",
			new DataLayerObjectSuccessBlock()
			{
				public void invoke(Object tokenStateObject)
				{
					TokenState tokenState = (TokenState)tokenStateObject;
					
					// The account id is read from the data source item's properties under
					// EngineConstants.accountIdPropertyName and sent with the profiles request.
					String accId = (String)request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.accountIdPropertyName);
					OAuthRequestBase gaProfilesRequest = new GoogleAnalyticsProfilesRequest(request.getRequestContext().getApplicationContextId(), "profiles", tokenState, accId, quotaUser(context, request.getRequestContext()),
						new RequestSuccessBlock()
						{
							public void invoke(RequestBase r, Object response)
							{
								CPJSONObject jsonObject = (CPJSONObject)response;
                                
								// Each entry of "items" is read as a map with "id" and "name"
								// keys. The loop below assumes this list is present.
								ArrayList itemsList = (ArrayList)jsonObject.resolveObjectForKey("items");
                                
                                // Building schema for filtered values
				                ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();
                                
                                // A distinct request gets one column. The field name "id" selects
                                // the id column, and any other field name selects the name column.
                                // Example: a distinct request on "displayName" still yields the
                                // "name" column.
                                if (dataRequestObject.getIsDistinct())
                                {
                                    ProviderFieldDataRequest fieldDataRequest = (ProviderFieldDataRequest)request;
                                    if (fieldDataRequest.getFieldName().equals("id"))
                                    {
                                        schema.add(new TableSchemaColumn("id", "id", DashboardDataType.STRING1));
                                    }
                                    else
                                    {
                                        schema.add(new TableSchemaColumn("name", "name", DashboardDataType.STRING1));
                                    }
                                }
                                else
                                {
                                    schema.add(new TableSchemaColumn("id", "id", DashboardDataType.STRING1));
                                    schema.add(new TableSchemaColumn("name", "name", DashboardDataType.STRING1));
                                }
                                
                                // Set values in dataRequestObject instance
                                dataRequestObject.setSchema(schema);
                                // The loader prepares a single row object, which is overwritten
                                // and appended once per item. A null row means the loader
                                // declined, so neither finished nor the handler is called.
                                dataRequestObject.setRow(loader.prepare(schema, context, errorHandler));
                                
                                // Stop if prepare() returned no row
                                if (dataRequestObject.getRow() == null)
                                {
                                    return;
                                }
                                
                                for (int i = 0; i < itemsList.size(); i++)
                                {
                                    HashMap itemObject = (HashMap)itemsList.get(i);
                                    
                                    String itemId = (String)itemObject.get("id");
                                    // Profile ids are given a "ga:" prefix unless they already
                                    // have one. Example: "12345" becomes "ga:12345", while
                                    // "ga:12345" is left as it is.
                                    if (!NativeStringUtility.startsWith(itemId, "ga:"))
                                    {
                                        itemId = "ga:" + itemId;
                                    }
                                    String itemName = (String)itemObject.get("name");
                                    
                                    // Distinct profile loads write only column 0, matching the
                                    // one-column schema above. Repeated values are not filtered
                                    // here, unlike in the report path.
                                    if (dataRequestObject.getIsDistinct())
                                    {
                                        ProviderFieldDataRequest fieldDataRequest = (ProviderFieldDataRequest)request;
                                        if (fieldDataRequest.getFieldName().equals("id"))
                                        {
                                            dataRequestObject.getRow().setStringValue(0, itemId);
                                        }
                                        else
                                        {
                                            dataRequestObject.getRow().setStringValue(0, itemName);
                                        }
                                    }
                                    else
                                    {
                                        dataRequestObject.getRow().setStringValue(0, itemId);
                                        dataRequestObject.getRow().setStringValue(1, itemName);
                                    }
                                    
                                    // Append the row to the loader and check return value
			                        boolean result = loader.appendRow(errorHandler);
                                    // A false result from appendRow stops the loop at once.
                                    // finished and the handler are skipped, so the loader is left
                                    // as it stood after the last accepted row.
                                    if (!result)
                                    {
                                       return; 
                                    }
                                }
                                
                                // Finished with rows
                                boolean result = loader.finished(false, errorHandler);
                                if (!result)
                                {
                                    return;
                                }
                                handler.invoke();
							}
						},
						new RequestErrorBlock()
						{
							public void invoke(RequestBase r, CloudError error)
							{
								handleError(error, request.getDataSource().getId(), errorHandler, mainTask);
							}
						}
					);
					executeReq(gaProfilesRequest);
				}
			},
			errorHandler
		);

		return mainTask;
    }
	
	/**
	 * Fetches the columns list. On success it turns the request into a one-dimension report query
	 * for the distinct field and passes control to getDataRequest. The caller's dataRequestObject,
	 * whose schema must already exist, receives the distinct column first.
	 */
	public TaskHandle getColumnsRequest(final IDataLayerContext context, final ProviderFieldDataRequest request, final IDataLoader loader, final GoogleAnalyticsDataRequestObject dataRequestObject, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler, TaskHandle taskHandle)
    {
		final TaskHandle mainTask = new TaskHandle();
		
		WebBasedProvidersUtility.getTokenState(context, request.getRequestContext(), request.getDataSource(), "Google Analytics",
			new DataLayerObjectSuccessBlock()
			{
				public void invoke(Object tokenStateObject)
				{
					TokenState tokenState = (TokenState)tokenStateObject;
					
					OAuthRequestBase gaColumnRequest = new GoogleAnalyticsColumnsRequest(request.getRequestContext().getApplicationContextId(), "columns", tokenState, quotaUser(context, request.getRequestContext()),
						new RequestSuccessBlock()
						{
							public void invoke(RequestBase r, Object response)
							{
                                // Looking only for info on the dimension distinct is run for
                                // Build up a schema with this 
                                dataRequestObject.getSchema().add(new TableSchemaColumn(request.getFieldName(), request.getFieldName(), request.getFieldType()));
                                
                                // Make a report request and call loadData
                                ArrayList<String> columnStringList = new ArrayList<String>();
                                columnStringList.add(request.getFieldName());

	                            // Initialize 'dimensions' parameter in request
                                request.getDataSourceItem().getParameters().setObjectValue("dimensions", columnStringList);
                                
                                // Summarization is null, so processTotals returns null; the
                                // callback ignores totals anyway and only signals completion.
                                getDataRequest(context, request, null, loader, 0, dataRequestObject,
                                    new DataLayerObjectSuccessBlock()
                                    {
                                        public void invoke(Object totals)
                                        {
                                            handler.invoke();
                                        }
                                    },
                                    errorHandler, mainTask);
							}
						},
						new RequestErrorBlock()
						{
							public void invoke(RequestBase r, CloudError error)
							{
								handleError(error, request.getDataSource().getId(), errorHandler, mainTask);
							}
						}
					);
					executeReq(gaColumnRequest);
				}
			},
			errorHandler
		);

		return mainTask;
    }
	
	/**
	 * Runs one page of a report query and calls itself for the next page while a nextPageToken
	 * comes back. totalRows holds the number of rows the earlier pages returned; the maxRows check
	 * relies on it. dataRequestObject is shared by all pages of one load: it holds the schema, the
	 * prepared row, the dimension column names, the distinct-value set and the token.
	 */
	private TaskHandle getDataRequest(final IDataLayerContext context, final ProviderBaseDataRequest request, final SummarizationSpec summarization, final IDataLoader loader, final long totalRows, final GoogleAnalyticsDataRequestObject dataRequestObject, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler, final TaskHandle taskHandle)
    {
		final TaskHandle mainTask = new TaskHandle();
		
		WebBasedProvidersUtility.getTokenState(context, request.getRequestContext(), request.getDataSource(), "Google Analytics",
			new DataLayerObjectSuccessBlock()
			{
				public void invoke(Object tokenStateObject)
				{
					TokenState tokenState = (TokenState)tokenStateObject;
					
					// Get the data object to use as part of this request, depending on the context
	  				GoogleAnalyticsDataObjectBuilder builder = new GoogleAnalyticsDataObjectBuilder();
					final GoogleAnalyticsDataObject dataObject;
					// The builder turns the request and the shared state into the query body and
					// is given errorHandler. A null result ends this load without calling the
					// handler.
					dataObject = builder.buildDataObject(request, dataRequestObject, errorHandler);
                    
					if (dataObject == null)
                    {
                        return;
                    }
					
                    // Handle page token if it exists
                    if (dataRequestObject.getNextPageToken() != null)
                    {
                        dataObject.setPageToken(dataRequestObject.getNextPageToken());
                    }
                    
					OAuthRequestBase gaRequest = new GoogleAnalyticsDataRequest(request.getRequestContext().getApplicationContextId(), "data", tokenState, dataObject, quotaUser(context, request.getRequestContext()),
						new RequestSuccessBlock()
						{
							public void invoke(RequestBase r, Object response)
							{
								CPJSONObject gaRequestObject = (CPJSONObject)response;
                                
                                // The schema persists across pages. It is built only while it is
                                // empty, so later pages reuse the column order fixed on the first
                                // page, as does a schema prepared by getColumnsRequest.
                                ArrayList<TableSchemaColumn> schema;
                                if (dataRequestObject.getSchema() == null)
                                {
                                    schema = new ArrayList<TableSchemaColumn>();
                                }
                                else
                                {
                                    schema = dataRequestObject.getSchema();
                                }
                                
								// The response is read as reports[0].columnHeader. That header
								// holds metricHeader.metricHeaderEntries and an optional
								// "dimensions" list; a missing list is treated as empty.
								ArrayList reportObjectList = (ArrayList)gaRequestObject.resolveObjectForKey("reports");
								HashMap reportObject = (HashMap)reportObjectList.get(0);
								HashMap columnHeaderObject = (HashMap)reportObject.get("columnHeader");
                                
                                HashMap metricHeaderObject = (HashMap)columnHeaderObject.get("metricHeader");
                                ArrayList metricHeadersList = (ArrayList)metricHeaderObject.get("metricHeaderEntries");
                                
                                ArrayList dimensionsColumnList = columnHeaderObject.containsKey("dimensions") ? (ArrayList)columnHeaderObject.get("dimensions") : new ArrayList();
                                
                                // Selected-field requests: columns follow the order of the
                                // selected fields, each captioned with the field's display name. A
                                // selected field that matches neither a returned dimension nor a
                                // returned metric produces no column.
                                if (request instanceof ProviderDataRequest
                                    && ((ProviderDataRequest)request).getSelectedFields() != null
                                    && schema.size() == 0)
                                {
                                    for (int i = 0; i < ((ProviderDataRequest)request).getSelectedFields().size(); i++)
                                    {
                                        Field selectedField = ((ProviderDataRequest)request).getSelectedFields().get(i);
                                        String selectedFieldLabel = DashboardModelUtils.getFieldDisplayName(selectedField);
                                        
                                        // Loop through returned dimensions
                                        for (int j = 0; j < dimensionsColumnList.size(); j++)
                                        {
                                            String dimensionName = (String)dimensionsColumnList.get(j);
                                            if (selectedField.getFieldName().equals(dimensionName))
                                            {
                                                TableSchemaColumn schemaColumn;
                                                
                                                // The segment dimension sets isSegmentInQuery. It
                                                // becomes a string column only when the data object
                                                // reports that the user included it; otherwise
                                                // shouldExcludeSegmentColumn is set, and the segment
                                                // is left out of both the schema and the
                                                // dimension-column list.
                                                if (dimensionName.equals("ga:segment"))
                                                {
                                                    dataRequestObject.setIsSegmentInQuery(true);
                                                    
                                                    if (dataObject.getUserIncludedSegment())
                                                    {
                                                        schemaColumn = new TableSchemaColumn(dimensionName, selectedFieldLabel, DashboardDataType.STRING1);
                                                    }
                                                    else
                                                    {
                                                        dataRequestObject.setShouldExcludeSegmentColumn(true);
                                                        continue;
                                                    }
                                                }
                                                else
                                                {
                                                    // Non-segment dimensions take their type from
                                                    // XmlaGaDataService.getDataTypeForColumn. Date types
                                                    // chosen here are later routed through parseDate.
                                                    DashboardDataType columnType = XmlaGaDataService.getDataTypeForColumn(dimensionName);
                                                    schemaColumn = new TableSchemaColumn(dimensionName, selectedFieldLabel, columnType);
                                                }
                                                
                                                // Dimension names are recorded so the row loop can
                                                // tell, by name, which schema columns read from the
                                                // row's dimension values and which read from its
                                                // metric values.
                                                dataRequestObject.getDimensionColumns().add(dimensionName);
                                                schema.add(schemaColumn);
                                            }
                                        }
                                        // Loop through returned metrics
                                        for (int j = 0; j < metricHeadersList.size(); j++)
                                        {
                                            HashMap metricObject = (HashMap)metricHeadersList.get(j);
                                            String metricName = (String)metricObject.get("name");
                                            
                                            if (selectedField.getFieldName().equals(metricName))
                                            {
                                                // Metric columns are always typed NUMBER, whatever
                                                // the metric is.
                                                TableSchemaColumn schemaColumn = new TableSchemaColumn(metricName, selectedFieldLabel, DashboardDataType.NUMBER);
                                                schema.add(schemaColumn);
                                            }
                                        }
                                    }
                                    // Set schema object
                                    dataRequestObject.setSchema(schema);
                                }
                                else if (request instanceof ProviderFieldDataRequest
                                    && schema.size() == 0)
                                // Handle building schema for fieldDataRequest - distinct values column
                                {
                                    // Distinct requests that arrive with an empty schema build one
                                    // column for the field, whether it is a returned dimension or
                                    // a returned metric. The field name is used as its caption.
                                    String distinctFieldName = ((ProviderFieldDataRequest)request).getFieldName();
                                    
                                    // Loop through returned dimensions
                                    for (int i = 0; i < dimensionsColumnList.size(); i++)
                                    {
                                        String dimensionName = (String)dimensionsColumnList.get(i);
                                        if (distinctFieldName.equals(dimensionName))
                                        {
                                            TableSchemaColumn schemaColumn;
                                            
                                            // A dimension whose name ends with "Count" is typed
                                            // NUMBER, and all others STRING1. Example:
                                            // "ga:sessionCount" becomes a number column, while
                                            // "ga:country" becomes a string column.
                                            if (NativeStringUtility.endsWith(dimensionName, "Count"))
                                            {
                                                schemaColumn = new TableSchemaColumn(dimensionName, dimensionName, DashboardDataType.NUMBER);
                                            }
                                            else
                                            {
                                                schemaColumn = new TableSchemaColumn(dimensionName, dimensionName, DashboardDataType.STRING1);
                                            }
                                            
                                            schema.add(schemaColumn);
                                        }
                                    }
                                    // Loop through returned metrics
                                    for (int i = 0; i < metricHeadersList.size(); i++)
                                    {
                                        HashMap metricObject = (HashMap)metricHeadersList.get(i);
                                        String metricName = (String)metricObject.get("name");
                                        
                                        if (distinctFieldName.equals(metricName))
                                        {
                                            TableSchemaColumn schemaColumn = new TableSchemaColumn(metricName, metricName, DashboardDataType.NUMBER);
                                            
                                            schema.add(schemaColumn);
                                        }
                                    }
                                    
                                    // Set schema object
                                    dataRequestObject.setSchema(schema);
                                }
                                else if (schema.size() == 0)
                                // Handle building the schema for data request
                                {
                                    // Default schema: every returned dimension, then every
                                    // returned metric, in response order, each captioned with its
                                    // own name. The segment rule is the same as in the
                                    // selected-field branch.
                                    for (int i = 0; i < dimensionsColumnList.size(); i++)
                                    {
                                        String dimensionName = (String)dimensionsColumnList.get(i);
                                        
                                        TableSchemaColumn schemaColumn;
                                        
                                        // Special case for segment dimension
                                        if (dimensionName.equals("ga:segment"))
                                        {
                                            dataRequestObject.setIsSegmentInQuery(true);
                                            
                                            if (dataObject.getUserIncludedSegment())
                                            {
                                                schemaColumn = new TableSchemaColumn(dimensionName, dimensionName, DashboardDataType.STRING1);
                                            }
                                            else
                                            {
                                                dataRequestObject.setShouldExcludeSegmentColumn(true);
                                                continue;
                                            }
                                        }
                                        else
                                        {
                                            DashboardDataType columnType = XmlaGaDataService.getDataTypeForColumn(dimensionName);
                                            schemaColumn = new TableSchemaColumn(dimensionName, dimensionName, columnType);
                                        }
                                        
                                        dataRequestObject.getDimensionColumns().add(dimensionName);
                                        
                                        schema.add(schemaColumn);
                                    }
                                    // Add metric columns
                                    for (int i = 0; i < metricHeadersList.size(); i++)
                                    {
                                        HashMap metricObject = (HashMap)metricHeadersList.get(i);
                                        String metricName = (String)metricObject.get("name");
                                        
                                        TableSchemaColumn schemaColumn = new TableSchemaColumn(metricName, metricName, DashboardDataType.NUMBER);
                                        
                                        schema.add(schemaColumn);
                                    }
                                    
                                    // Set schema object
                                    dataRequestObject.setSchema(schema);
                                }
                                // The token is reset to null when the response has none. This
                                // stops the recursion and keeps the next query, if any, from
                                // reusing an old token.
                                HashMap reportDataObject = (HashMap)reportObject.get("data");
                                // Handle nextPageToken
                                dataRequestObject.setNextPageToken(reportObject.containsKey("nextPageToken") ? (String)reportObject.get("nextPageToken") : null);
                                
                                // Check for row count being returned - if not, there are no rows in response
                                // If there is a nextPageToken, then we still have results
                                if (!reportDataObject.containsKey("rowCount") && dataRequestObject.getNextPageToken() == null)
                                {
                                    if (dataRequestObject.getRow() == null)
                                    {
                                        // Prepare
                                        if (loader.prepare(schema, context, errorHandler) == null)
                                        {
                                            return;
                                        }
                                    }
                                    
                                    // Finished with rows
                                    boolean result = loader.finished(false, errorHandler);
                                    if (!result)
                                    {
                                       return; 
                                    }
                                    
                                    handler.invoke(null);
                                    
                                    return;
                                }
                                
								NativeDataLayerUtility.toInt(reportDataObject.get("rowCount"), 0);
                                // More pages are expected exactly when a token came back; the
                                // maxRows check below can still clear this flag.
                                boolean hasMoreRows = dataRequestObject.getNextPageToken() != null;
								ArrayList rowsList = (ArrayList)reportDataObject.get("rows");
								
                                // prepare runs once per load, on the first page that has rows.
                                // Later pages reuse the same row object, which is overwritten for
                                // every appended row.
                                if (dataRequestObject.getRow() == null)
                                {
                                    dataRequestObject.setRow(loader.prepare(schema, context, errorHandler));
                                    if (dataRequestObject.getRow() == null)
                                    {
                                        // Prepare() returned null - exit gracefully
                                        return;
                                    }
                                }
                                boolean skipRow = false;
                                
                                int rowListCount = rowsList.size();
                                // A null maxRows becomes 0, which turns the row limit off.
                                int maxRows = NativeDataLayerUtility.isNullInt(request.getMaxRows()) ? 0 : NativeDataLayerUtility.unwrapInt(request.getMaxRows());
                                boolean truncated = false;
                                
								for (int rowNum = 0; rowNum < rowListCount; rowNum++)
								{
									int dimensionIndex = 0;
									int metricIndex = 0;
                                    skipRow = false;
									HashMap rowObject = (HashMap)rowsList.get(rowNum);
									
									// Only the first entry of "metrics" is read, and its "values"
									// list supplies every metric column of the row.
									ArrayList dimensionValuesList = rowObject.containsKey("dimensions") ? (ArrayList)rowObject.get("dimensions") : new ArrayList();
									ArrayList metricsList = rowObject.containsKey("metrics") ? (ArrayList)rowObject.get("metrics") : new ArrayList();
									HashMap metricsValuesObject = (HashMap)metricsList.get(0);
									ArrayList metricsValuesList = (ArrayList)metricsValuesObject.get("values");
									
                                    // Need to loop through schema that we already made so that positions are in the correct index
                                    for (int i = 0; i < schema.size(); i++)
									{
                                        String schemaColumnName = schema.get(i).getName();
                                        
                                        DashboardDataType schemaColumnType = schema.get(i).getType();
                                        
                                        // Determine if the column name is in the dimensionColumns list
                                        boolean isDimensionColumn = false;
                                        // A linear search by name against the dimension columns
                                        // recorded while the schema was built.
                                        for (int j = 0; j < dataRequestObject.getDimensionColumns().size(); j++)
                                        {
                                            if (dataRequestObject.getDimensionColumns().get(j).equals(schemaColumnName))
                                            {
                                                isDimensionColumn = true;
                                                break;
                                            }
                                        }
                                        
                                        // String columns must be dimensions. A string-typed column
                                        // that is not a dimension reports an error and abandons
                                        // the page without finishing the loader.
                                        if (schemaColumnType == DashboardDataType.STRING1)
                                        {
                                            if (isDimensionColumn)
                                            {
                                                // Distinct values are kept only once
                                                if (dataRequestObject.getIsDistinct())
                                                {
                                                    // Check first for uniqueness
                                                    if (!dataRequestObject.getDistinctValues().containsKey((String)dimensionValuesList.get(dimensionIndex)))
                                                    {
                                                        dataRequestObject.getRow().setStringValue(i, (String)dimensionValuesList.get(dimensionIndex));
                                                        
                                                        dataRequestObject.getDistinctValues().put((String)dimensionValuesList.get(dimensionIndex), "true");
                                                    }
                                                    else
                                                    {
                                                        // If we are skipping, and there is more than one dimension, this will not work properly
                                                        skipRow = true;
                                                    }
                                                }
                                                else
                                                {
                                                    dataRequestObject.getRow().setStringValue(i, (String)dimensionValuesList.get(dimensionIndex));
                                                }
                                                dimensionIndex++;
                                            }
                                            else
                                            {
                                                errorHandler.invoke(new ReportPlusError("String metrics are not supported, remove the metric: " + schemaColumnName));
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            // Determine if we are matching a dimension or metric with current i index
                                            if (isDimensionColumn)
                                            {
                                                // Date, date-time and time dimensions are always
                                                // written through parseDate and never go through the
                                                // distinct check.
                                                if (isDateType(schemaColumnType))
                                                {
                                                    parseDate(dataRequestObject.getRow(), i, (String)dimensionValuesList.get(dimensionIndex), schemaColumnName, schemaColumnType);
                                                    dimensionIndex++;
                                                }
                                                else
                                                {
                                                    // Handle distinct values that are dimensions
                                                    if (dataRequestObject.getIsDistinct())
                                                    {
                                                        // Check first for uniqueness
                                                        if (!dataRequestObject.getDistinctValues().containsKey((String)dimensionValuesList.get(dimensionIndex)))
                                                        {
                                                            dataRequestObject.getRow().setNumericValue(i, NativeDataLayerUtility.toDouble((String)dimensionValuesList.get(dimensionIndex)));
                                                            
                                                            dataRequestObject.getDistinctValues().put((String)dimensionValuesList.get(dimensionIndex), "true");
                                                        }
                                                        else
                                                        {
                                                            // If we are skipping, and there is more than one dimension, this will not work properly
                                                            skipRow = true;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        
                                                        dataRequestObject.getRow().setNumericValue(i, NativeDataLayerUtility.toDouble((String)dimensionValuesList.get(dimensionIndex)));
                                                    }
                                                    
                                                    dimensionIndex++;
                                                }
                                            }
                                            else
                                            {
                                                // Handle distinct values that are metrics
                                                if (dataRequestObject.getIsDistinct())
                                                {
                                                    // Check first for uniqueness
                                                    if (!dataRequestObject.getDistinctValues().containsKey((String)metricsValuesList.get(metricIndex)))
                                                    {
                                                        dataRequestObject.getRow().setNumericValue(i, NativeDataLayerUtility.toDouble((String)metricsValuesList.get(metricIndex)));
                                                        
                                                        dataRequestObject.getDistinctValues().put((String)metricsValuesList.get(metricIndex), "true");
                                                    }
                                                    else
                                                    {
                                                        // If we are skipping, and there is more than one metric, this will not work properly
                                                        skipRow = true;
                                                    }
                                                }
                                                else
                                                {
                                                    dataRequestObject.getRow().setNumericValue(i, NativeDataLayerUtility.toDouble((String)metricsValuesList.get(metricIndex)));
                                                }
                                                
                                                metricIndex++;
                                            } 
                                        }
                                    }
                                    // Skipped rows still leave their values in the shared row
                                    // object, but they are never appended, and the next row
                                    // overwrites them.
                                    if (!skipRow)
                                    {
                                        // Append the row to the loader and check return value
                                        boolean result = loader.appendRow(errorHandler);
                                        if (!result)
                                        {
                                            return; 
                                        }
                                        
                                        // Check maxRows after adding row
                                        if (maxRows > 0 && totalRows + rowNum + 1 >= maxRows)
                                        {
                                            hasMoreRows = false;
                                            truncated = true;
                                            break;
                                        }
                                    }
								}
								
								// On the last page, totals come from this page's response, the
								// loader is finished with the truncated flag, and the handler
								// receives the totals.
								if (!hasMoreRows)
								{
									// Get totals and return data
									ProviderTotalResults totals = processTotals(reportDataObject, summarization);
                                    
                                    // Finished with rows
                                    boolean result = loader.finished(truncated, errorHandler);
                                    if (!result)
                                    {
                                       return; 
                                    }

									handler.invoke(totals);
								}
								else
								{
									// Make another call for the next page of data
									getDataRequest(context, request, summarization, loader, totalRows + rowListCount, dataRequestObject, handler, errorHandler, taskHandle);
								}
							}
						},
						new RequestErrorBlock()
						{
							public void invoke(RequestBase r, CloudError error)
							{
								handleError(error, request.getDataSource().getId(), errorHandler, mainTask);
							}
						}
					);
					// Only the report data request turns off main-thread callback execution; the
					// accounts, profiles and columns requests keep their default.
					gaRequest.setExecuteCallbacksOnMainThread(false);
					executeReq(gaRequest);
				}
			},
			errorHandler
		);

		return mainTask;
    }
	
	// Support Methods
	
	private ProviderTotalResults processTotals(HashMap reportDataObject, SummarizationSpec summarization)
	{
		// Without a summarization no totals are produced. Otherwise the values list of totals[0]
		// is converted to wrapped doubles in response order and passed to loadTotalResults.
		// Example: totals ["10","2.5"] become the cells 10.0 and 2.5.
		if (summarization == null)
		{
			return null;
		}
		
		ArrayList totalsList = (ArrayList)reportDataObject.get("totals");
		HashMap totalsDict = (HashMap)totalsList.get(0);
		ArrayList totalsValues = (ArrayList)totalsDict.get("values");
		
		ArrayList totalCells = new ArrayList();
		for (int i = 0; i < totalsValues.size(); i++)
		{
			double total = NativeDataLayerUtility.toDouble(totalsValues.get(i));
			totalCells.add(NativeDataLayerUtility.wrapDouble(total));
		}
		
		ProviderTotalResults totalResults = new ProviderTotalResults();
		loadTotalResults(totalResults, summarization, totalCells);
		return totalResults;
	}
    
    private boolean isDateType(DashboardDataType type)
    {
        // These three types are the ones the row loop sends to parseDate instead of storing
        // numeric values.
        return type == DashboardDataType.DATE || type == DashboardDataType.DATE_TIME || type == DashboardDataType.TIME;
    }
    
    private void initializeDateTimeParsers()
    {
        // ga:date and ga:yearMonth give their pattern in the second constructor position.
        // ga:dateHour and ga:dateHourMinute give theirs in the first, and the other positions are
        // null. The keys must match the column names exactly, because parseDate looks the parser
        // up by name.
        _dateTimeParsers = new HashMap();
        
        NativeDateTimeParser gaDate = new NativeDateTimeParser(null, "yyyyMMdd", null);
        _dateTimeParsers.put("ga:date", gaDate);
       
        NativeDateTimeParser gaHour = new NativeDateTimeParser("yyyyMMddHH", null, null);
        _dateTimeParsers.put("ga:dateHour", gaHour);
        
        NativeDateTimeParser gaMinute = new NativeDateTimeParser("yyyyMMddHHmm", null, null);
        _dateTimeParsers.put("ga:dateHourMinute", gaMinute);
        
        NativeDateTimeParser gaYearMonth = new NativeDateTimeParser(null, "yyyyMM", null);
        _dateTimeParsers.put("ga:yearMonth", gaYearMonth);
    }
    
    private void parseDate(IDataRow row, int rowIndex, String value, String columnName, DashboardDataType columnType)
    {
        // Precondition: columnName must be one of the four keys registered in
        // initializeDateTimeParsers. For any other name the lookup returns null, and calling a
        // parse method on it throws NullPointerException.
        NativeDateTimeParser parser = (NativeDateTimeParser)_dateTimeParsers.get(columnName);
        
        Calendar dateValue = null;
        // The column's type decides which parse method is used. Example: a DATE-typed ga:date
        // column calls parseDate, while a DATE_TIME-typed ga:dateHour column calls parseDateTime.
        if (columnType == DashboardDataType.DATE)
        {
            dateValue = parser.parseDate(value);
        }
        else if (columnType == DashboardDataType.DATE_TIME)
        {
            dateValue = parser.parseDateTime(value);
        }
        else if (columnType == DashboardDataType.TIME)
        {
            dateValue = parser.parseTime(value);
        }
        
        // A value that cannot be parsed is stored as a null cell rather than failing the row.
        if (NativeNullableUtility.isNullDateTime(dateValue))
        {
            row.setNullValue(rowIndex);
        }
        else
        {
            row.setDateValue(rowIndex, NativeNullableUtility.unwrapDateTime(dateValue));
        }
    }
	
	// Override to handle Google Analytics specific rules
	public void handleError(CloudError cloudError, String dsId, DataLayerErrorBlock errorHandler, TaskHandle mainTask)
	{
		// Checks whether the trimmed error message looks like a JSON object. If it parses and its
		// "error" member is an object with a "message", that message is reported directly. Every
		// other case, including a plain-text message or a string "error", falls back to
		// WebBasedProvidersUtility.handleError.
		String str = cloudError.getErrorMessage();
		if (str != null) str = NativeDataLayerUtility.trim(str);

		if (str != null && str.startsWith("{") && str.endsWith("}"))
		{
			// Parse errors are deliberately swallowed by an empty handler; a null result then
			// falls through to the fallback at the end.
			HashMap json = NativeDataLayerUtility.deserializeFromJson(str, new DataLayerErrorBlock()
			{
				public void invoke(ReportPlusError e)
				{
					// Parsing a Json - ignore any errors
				}
			});
			if (json != null)
			{
				Object error = JsonUtility.loadObject(json, "error");
				// A missing "error" member, or one that is a plain string, skips the custom
				// handling.
				if (!(error instanceof String) && error != null)
				{
					HashMap jsonError = NativeDataLayerUtility.getJsonObject(error);
					JsonUtility.loadInt(jsonError, "code", 0);
					String message = JsonUtility.loadString(jsonError, "message");

					if (message != null)
					{
                        ReportPlusError rpError = null;
                        // A 401 or 403 becomes AUTHENTICATION_FAILED, with the message wrapped by
                        // the localized "ErrorFromProvider" text and the provider's name. Example:
                        // a 401 whose message is "Invalid Credentials" is reported as an
                        // authentication failure that carries that text; any other code keeps the
                        // raw message.
                        if (cloudError.getErrorCode() == 403 || cloudError.getErrorCode() == 401)
                        {
                            String providerName = NativeDataLayerLocalizeUtil.localize(getProviderKey());
                            message = NativeDataLayerLocalizeUtil.localize("ErrorFromProvider", providerName, message);
                            
                            rpError = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, message, null);
                            // The data source id is attached so the receiver can tell which
                            // connection needs new credentials.
                            rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
                        }
                        else
                        {
                            rpError = new ReportPlusError(message);
                        }
                        
						errorHandler.invoke(rpError);
						return;
					}
				}
			}
		}
		// Reached for null, empty or non-JSON messages, and for JSON without a usable error
		// message.
		WebBasedProvidersUtility.handleError(cloudError, dsId, errorHandler, mainTask);
	}

	public FieldAggregationInfo getFieldAggregationInfo(BaseDataSourceItem dsi, String valueFieldName)
	{
		// Every value field gets the same aggregation info, built from its name, true and null,
		// whatever the item.
		return new FieldAggregationInfo(valueFieldName, true, null);
	}
	
	public ArrayList<Field> requiresId(ProviderDataRequest request)
	{
		// Returns null for every request; no id fields are asked for in any data query.
		return null;
	}
}
