/*
 * Loads rows from a paged JSON source into a data loader. loadDataForEntity picks the output
 * properties, gives the loader a schema, and builds one column spec per property: key, key
 * components, type, date handling and converter. runRequests then sends one request per page. Each
 * request gets a JSONFlattener that pushes every flattened row into the loader. After each page
 * the subclass's getNextPageParameter decides the next offset, and runRequests calls itself with
 * the running row count. Paging stops when there is no offset, when the row limit is reached, or
 * when a page yields no rows. The completion block then stores the collected info and finishes the
 * loader. Subclasses supply request creation and paging rules, and the configuration fields must
 * be set before loading.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class JSONClient 
{
	public String setPath(String value) { return this._path = value; }
	private String _path;
	public String getPath() { return _path; }
	
	public JSONPropertiesMapping setPropertiesMapping(JSONPropertiesMapping value) { return this._propertiesMapping = value; }
	private JSONPropertiesMapping _propertiesMapping;
	public JSONPropertiesMapping getPropertiesMapping() { return _propertiesMapping; }
	
	public TokenState setTokenState(TokenState value) { return this._tokenState = value; }
	private TokenState _tokenState;
	public TokenState getTokenState() { return _tokenState; }
	
	/**
	 * Sent as the value of the limit parameter, and only when a limit parameter name is set.
	 */
	public int setPageSize(int value) { return this._pageSize = value; }
	private int _pageSize;
	public int getPageSize() { return _pageSize; }
	
	public String setLimitParameterName(String value) { return this._limitParameterName = value; }
	private String _limitParameterName;
	public String getLimitParameterName() { return _limitParameterName; }
	
	public String setOffsetResultAttributeName(String value) { return this._offsetResultAttributeName = value; }
	private String _offsetResultAttributeName;
	public String getOffsetResultAttributeName() { return _offsetResultAttributeName; }
	
	public String setOffsetParameterName(String value) { return this._offsetParameterName = value; }
	private String _offsetParameterName;
	public String getOffsetParameterName() { return _offsetParameterName; }
	
	public boolean setSupportsPropertySelection(boolean value) { return this._supportsPropertySelection = value; }
	private boolean _supportsPropertySelection;
	public boolean getSupportsPropertySelection() { return _supportsPropertySelection; }
	
	/**
	 * Used as the offset parameter value only for a request that has no offset of its own, which
	 * is the first page.
	 */
	public String setNextPageToken(String value) { return this._nextPageToken = value; }
	private String _nextPageToken;
	public String getNextPageToken() { return _nextPageToken; }
	
	public String setHasMoreResultAttributeName(String value) { return this._hasMoreResultAttributeName = value; }
	private String _hasMoreResultAttributeName;
	public String getHasMoreResultAttributeName() { return _hasMoreResultAttributeName; }
	
	public String setDateTimeFormat(String value) { return this._dateTimeFormat = value; }
	private String _dateTimeFormat;
	public String getDateTimeFormat() { return _dateTimeFormat; }
	
	public String setDateFormat(String value) { return this._dateFormat = value; }
	private String _dateFormat;
	public String getDateFormat() { return _dateFormat; }
	
	/**
	 * When true, every column without its own date format is marked as a Unix timestamp instead of
	 * getting a formatter, whatever its type.
	 */
	public boolean setDateIsUnixTimestamp(boolean value) { return this._dateIsUnixTimestamp = value; }
	private boolean _dateIsUnixTimestamp;
	public boolean getDateIsUnixTimestamp() { return _dateIsUnixTimestamp; }
	
	/**
	 * Each key here becomes a one-component JSONPathValueListener on the flattener of every page
	 * request.
	 */
	public ArrayList setJSONKeysForPagingInfo(ArrayList value) { return this._jSONKeysForPagingInfo = value; }
	private ArrayList _jSONKeysForPagingInfo;
	public ArrayList getJSONKeysForPagingInfo() { return _jSONKeysForPagingInfo; }
	
	public int setIterationDepth(int value) { return this._iterationDepth = value; }
	private int _iterationDepth;
	public int getIterationDepth() { return _iterationDepth; }
	
	public ArrayList setIterationPath(ArrayList value) { return this._iterationPath = value; }
	private ArrayList _iterationPath;
	public ArrayList getIterationPath() { return _iterationPath; }
	
	/**
	 * Added to the flattener of every page request; their last values are reset to null before
	 * each request is sent.
	 */
	public ArrayList setJSONPathListeners(ArrayList value) { return this._jSONPathListeners = value; }
	private ArrayList _jSONPathListeners;
	public ArrayList getJSONPathListeners() { return _jSONPathListeners; }
	
	/**
	 * Overwritten at the end of loadDataForEntity with the info collected on the final page.
	 */
	public HashMap setCollectedInfo(HashMap value) { return this._collectedInfo = value; }
	private HashMap _collectedInfo;
	public HashMap getCollectedInfo() { return _collectedInfo; }
	
	public ILogger setLogger(ILogger value) { return this._logger = value; }
	private ILogger _logger;
	public ILogger getLogger() { return _logger; }
	
	
	public JSONClient()
	{
		// Defaults used when a property has no date format of its own and the source is not in
		// Unix timestamp mode.
		this.setIterationDepth( 1);
		this.setDateTimeFormat( "yyyy-MM-dd HH:mm:ss");
		this.setDateFormat( "yyyy-MM-dd");
		_reqManager = new SimpleRequestManager();
	}
	 
	/**
	 * Tracks running requests by key, so the cancel blocks added in runRequests can reach them.
	 */
	SimpleRequestManager _reqManager;
	protected String executeReq(Request req) {
		return _reqManager.executeAndManage(req);
	}
	protected void cancelReq(String key) {
		_reqManager.cancelRequest(key);
	}
	/**
	 * Joins the element names with a leading slash, for example names a and b give "/a/b", and an
	 * empty path gives "". Array indexes and attributes are left out of this key.
	 */
	private String createJSONFlattenerColumnKey(ArrayList path)
	{
		String k = "";

		for ( int i = 0; i < path.size(); i++ )
		{
			k += "/" + ((JSONPathElement)path.get(i)).getName();
		}

		return k;
	}

	/* 
	 * Builds the key components for the flattener from the property path:
	 * element names, array indexes, attribute names and JSONArraySelectorMatcher objects
	 * for array element selectors.
	 */
	private ArrayList createJSONFlattenerKeyComponents(JSONProperty prop)
	{
		ArrayList path = prop.getPath();
		ArrayList kc = new ArrayList();

		for ( int i = 0; i < path.size(); i++ )
		{
			JSONPathElement pe = (JSONPathElement)path.get(i);
			// Index -1 is set only by the attribute-selector constructor of JSONPathElement. For
			// example, name "items", attribute "id" and value "7" give ["items", matcher(id, 7)].
			// A plain-name element keeps index 0 and arrayLookup false, so it takes the last
			// branch.
			if (pe.getArrayIndex() == -1)
			{
				// insert the array name
				kc.add(pe.getName());

				// then the matcher selecting the element by attribute name and value
				kc.add(new JSONArraySelectorMatcher( pe.getAttributeName(), pe.getAttributeValue() ));
			}
			else if (pe.getArrayLookup())
			{
				// explicitly check for array index
				// first, insert name into keyComponents
				kc.add( pe.getName() );

				// next, insert the array index of interest
				kc.add( pe.getArrayIndex() );

				// last, insert the attribute name, if any
				if (pe.getAttributeName() != null)
					kc.add( pe.getAttributeName() );
			}
			else
			{
				// A plain property contributes only its name.
				kc.add( pe.getName() );
			}
		}

		return kc;
	}
	
	/**
	 * Holds the caller's loader and handlers so the completion block can reach them.
	 */
	class LoadDataForEntityState
	{
		public com.lorvotor.reportplus.datalayer.IDataLoader loader;
		public com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock handler;
		public com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandler;
	}

	/**
	 * Returns a handle that cancels every page request issued for this load. If loader.prepare
	 * returns null, no request is sent and neither handler is called here.
	 */
	public com.lorvotor.reportplus.datalayer.api.TaskHandle loadDataForEntity(com.lorvotor.reportplus.datalayer.IDataLayerContext context, com.lorvotor.reportplus.datalayer.IDataLayerRequestContext requestContext, NativeTypedDictionary parameters, ArrayList<String> selectedProperties, com.lorvotor.reportplus.datalayer.IDataLoader loader, int maxRows, com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock handler, com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandler)
	{
		LoadDataForEntityState state = new LoadDataForEntityState();
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
				{
			ArrayList jsonProperties = this.getOutputProperties( selectedProperties );
			// Schema and column specs come from the same property list, so column i of the schema
			// matches spec i.
			ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> outputSchema = getOutputSchema( jsonProperties );
			com.lorvotor.reportplus.datalayer.IDataRow dataRow = state.loader.prepare( outputSchema, context, state.errorHandler );

			if ( dataRow == null )
				return new com.lorvotor.reportplus.datalayer.api.TaskHandle();

			ArrayList flattenerColumnsSpec = new ArrayList();
			for ( int i = 0; i < jsonProperties.size(); i++ )
			{
				JSONProperty o = (JSONProperty)jsonProperties.get(i);
				JSONMetadataEntry fcol = new JSONMetadataEntry();
				fcol.setKey(createJSONFlattenerColumnKey( o.getPath() ));
				fcol.setKeyComponents(createJSONFlattenerKeyComponents( o ));

				fcol.setType(o.getType());
				// Date handling is chosen in order: the property's own format, then the
				// source-wide Unix timestamp flag, then the default format for DATE_TIME or DATE
				// types. Other types get no date handling.
				if (o.getDateTimeFormat() != null)
					fcol.setDateFormatter(new CPDateTimeFormatter(o.getDateTimeFormat()));
				else if(this.getDateIsUnixTimestamp())
				{
					fcol.setDateIsUnixTimestamp(true);
				}
				else if(o.getType() ==DashboardDataType.DATE_TIME)
				{
					fcol.setDateFormatter(new CPDateTimeFormatter(o.getDateTimeFormat() != null ? o.getDateTimeFormat() : this.getDateTimeFormat()));
				}
				else if(o.getType() ==DashboardDataType.DATE)
				{
					fcol.setDateFormatter(new CPDateTimeFormatter(o.getDateTimeFormat() != null ? o.getDateTimeFormat() : this.getDateFormat()));
				}
				fcol.setValueConverter(o.getValueConverter());

				flattenerColumnsSpec.add(fcol);
			}

			// Paging starts with a null offset and a row count of zero. The success handler runs
			// only if loader.finished returns true.
			return this.runRequests( requestContext, parameters, selectedProperties, null, flattenerColumnsSpec, dataRow, state.loader, 0, maxRows, new DataLayerObjectSuccessBlock(){
				public void invoke(Object collectedInfo)
				{
					JSONClient.this.setCollectedInfo((HashMap)collectedInfo);
					boolean result = state.loader.finished( false, state.errorHandler );
					if ( !result )
						return;

					state.handler.invoke();
				}
			}, state.errorHandler);
		}
	}
	
	/**
	 * Turns a request failure into the data-layer error passed to the error handler; subclasses
	 * may override it.
	 */
	protected ReportPlusError createError(CloudError error)
	{
		return new ReportPlusError(error.getErrorMessage());
	}
	/**
	 * One instance per page request, captured by that request's anonymous callbacks.
	 */
	class RunRequestsState
	{
		public TaskHandle taskHandle;
		public int currentRequestReadRows;
		public JSONFlattener flattener;
		public String reqKey;
		public IDataLayerRequestContext requestContext;
		public NativeTypedDictionary parameters;
		public ArrayList<String> selectedProperties;
		public ArrayList columnsSpec;
		public IDataRow dataRow;
		public IDataLoader loader;
		public int rowCountSoFar;
		public int maxRows;
		public DataLayerObjectSuccessBlock completionHandler;
		public DataLayerErrorBlock errorHandler;
	}

	/**
	 * Sends one page request and, on success, either chains the next page or calls
	 * completionHandler. rowCountSoFar counts the rows appended by earlier pages.
	 */
	private com.lorvotor.reportplus.datalayer.api.TaskHandle runRequests(IDataLayerRequestContext requestContext, NativeTypedDictionary parameters, ArrayList<String> selectedProperties, String offset, ArrayList columnsSpec, com.lorvotor.reportplus.datalayer.IDataRow dataRow, com.lorvotor.reportplus.datalayer.IDataLoader loader, int rowCountSoFar, int maxRows, DataLayerObjectSuccessBlock completionHandler, com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandler)
	{
		RunRequestsState state = new RunRequestsState();
		state.requestContext = requestContext;
		state.parameters = parameters;
		state.selectedProperties = selectedProperties;
		state.columnsSpec = columnsSpec;
		state.dataRow = dataRow;
		state.loader = loader;
		state.rowCountSoFar = rowCountSoFar;
		state.maxRows = maxRows;
		state.completionHandler = completionHandler;
		state.errorHandler = errorHandler;
		state.taskHandle = new com.lorvotor.reportplus.datalayer.api.TaskHandle();
		state.currentRequestReadRows = 0;
		// The first block runs once per flattened row and the second flushes the loader.
		state.flattener = new JSONFlattener(this.getIterationDepth(), false, state.columnsSpec, this.getIterationPath(), state.dataRow, 
		new ExecutionBlock()
		{
			public void invoke()
			{
				// maxRows of zero or less means no limit. For example, with maxRows 100 and 90
				// rows so far, rows after the 10th on this page are dropped.
				if (state.maxRows > 0 && state.rowCountSoFar + state.currentRequestReadRows >= state.maxRows)
					return;

				state.loader.appendRow(new com.lorvotor.reportplus.datalayer.DataLayerErrorBlock(){
					public void invoke(ReportPlusError e)
					{
						// An append failure cancels this page and any later pages before reporting
						// the error.
						state.taskHandle.cancel();
						state.errorHandler.invoke(e);
					}
				});
				state.currentRequestReadRows++;
			}
		}, new ExecutionBlock(){
			public void invoke()
			{
				state.loader.flush();
			}
		});
		if (this.getJSONKeysForPagingInfo() != null)
		{
			for ( int i = 0; i < this.getJSONKeysForPagingInfo().size(); i++ )
			{
				String key = (String)this.getJSONKeysForPagingInfo().get(i);
				JSONPathValueListener valueListener = new JSONPathValueListener();
				// The listener matches a single top-level key, so the paging values can be read
				// from the collected info.
				valueListener.setPathComponents( new String[1] ); 
				valueListener.getPathComponents()[0] = key;
				state.flattener.getPathListeners().add(valueListener);
			}
		}

		// Process value listeners added by extending classes
		if (this.getJSONPathListeners() != null)
		{
			// The same listener objects are shared by every page request.
			state.flattener.getPathListeners().addAll(this.getJSONPathListeners());
			// Clear all listeners old values
			for ( int j = 0; j < this.getJSONPathListeners().size(); j++ )
			{
				// Reset so that a value from the previous page is not mistaken for one on this
				// page.
				JSONPathValueListener kv = (JSONPathValueListener)this.getJSONPathListeners().get(j);
					kv.setLastValue(null);
			}
		}

		// The offset goes both to createRequest and into the query parameters built by
		// getRequestParameters.
		IRequest request = this.createRequest( state.requestContext, offset, this.getPath(), this.getRequestParameters( state.parameters, state.selectedProperties, offset ), state.flattener,
		new RequestSuccessBlock(){
			public void invoke(RequestBase r, Object value)
			{
				// continue reading data?
				if (state.currentRequestReadRows > 0 && (state.maxRows <= 0 || state.rowCountSoFar + state.currentRequestReadRows < state.maxRows))
				{
					// Reached only if this page produced rows and the limit is not yet hit. For
					// example, with maxRows 50, 30 rows so far and 20 on this page, the condition
					// fails and loading completes.
					String newOffset = JSONClient.this.getNextPageParameter( state.flattener.getCollectedInfo(), state.currentRequestReadRows, state.rowCountSoFar + state.currentRequestReadRows );
					
					// request the next page
					if (newOffset != null)
					{
						// The recursive call carries the cumulative count and the same
						// completionHandler, so completion fires once, from the last page.
						TaskHandle internalTask = JSONClient.this.runRequests( state.requestContext, state.parameters, state.selectedProperties, newOffset, state.columnsSpec, state.dataRow, state.loader,
							state.rowCountSoFar + state.currentRequestReadRows, state.maxRows, state.completionHandler, state.errorHandler );
						// The next page's handle is attached so that cancelling the first handle
						// also cancels later pages.
						state.taskHandle.addInternalTask(internalTask);

						return;
					}
				}

				// Runs when paging stops, and passes on the flattener's getCollectedInfo2 rather
				// than the getCollectedInfo used for paging.
				state.completionHandler.invoke(state.flattener.getCollectedInfo2());
			}
		}, new RequestErrorBlock(){
			public void invoke (RequestBase r, CloudError ce)
			{
				if ( JSONClient.this.getLogger() != null )
				{
					JSONClient.this.getLogger().error( "[JSONClient] Request finished with error. ErrorMessage: {}", ce.getErrorMessage() );
				}
				// The logger is optional; the error handler is always told.
				state.errorHandler.invoke(JSONClient.this.createError( ce ));
			}
		} );
		state.reqKey = this.executeReq((Request)request);
		// Cancelling the returned handle cancels the request through the request manager, using
		// the key recorded above.
		state.taskHandle.addInternalTask(new TaskHandle(new DataLayerAsyncBlock(){
			public void invoke()
			{
				JSONClient.this.cancelReq( state.reqKey );
			}
		}));

		return state.taskHandle;
	}
	/**
	 * A null return ends paging after the current page; rowCount includes the rows of the current
	 * page.
	 */
	protected abstract String getNextPageParameter(HashMap collectedInfo, int currentRequestReadRows, int rowCount);
    protected abstract IRequest createRequest(IDataLayerRequestContext requestContext, String offset, String path, HashMap parameters, JSONPushEventHandlerWithInfo flattener, RequestSuccessBlock successBlock, RequestErrorBlock errorBlock);
	/**
	 * Builds the query parameters for one page. List values are joined with commas, for example
	 * [1, 2, 3] gives "1,2,3"; other values pass through unchanged. Later puts for property, limit
	 * or offset names overwrite data-source parameters with the same key.
	 */
	protected HashMap getRequestParameters (NativeTypedDictionary dsParameters, ArrayList<String> selectedProperties, String offset)
	{
		HashMap outputParameters = new HashMap();

		if (dsParameters != null)
		{
			ArrayList<String> allKeys = dsParameters.getAllKeys();

			for (String key : allKeys)
			{
				Object value = dsParameters.getObjectValue(key);
				if(value instanceof  ArrayList){
					ArrayList list = (ArrayList)value;
					int count = list.size();
					StringBuilder builder = new StringBuilder();
					for ( int i = 0; i < count; i++ )
					{
						if ( i > 0 )
							builder.append(",");

						builder.append(list.get( i ).toString());
					}

					outputParameters.put( key, NativeDataLayerUtility.getStringFromBuilder(builder) );
					continue;
				}
				outputParameters.put( key, value );
			}
		}

		if (this.getSupportsPropertySelection())
		{
			if (selectedProperties != null && selectedProperties.size() > 0)
			{
				ArrayList propertyList = new ArrayList();
				for (String propertyName : selectedProperties)
				{
					// Names without a mapped property, and non-selectable properties, are left out
					// of the request.
					JSONProperty jsonProperty = this.getPropertiesMapping().getPropertyWithName( propertyName );
					if (jsonProperty != null && jsonProperty.getIsSelectable())
						propertyList.add( propertyName );
				}

				// If no selected name maps to a selectable property, the parameter is omitted
				// altogether.
				if (propertyList.size() > 0)
					outputParameters.put(this.getPropertiesQueryParameterName(), propertyList );
			}
			else
			{
				// fill all schema properties
				ArrayList allProperties = this.getPropertiesMapping().getAllProperties();
				int propertyCount = allProperties.size();
				ArrayList propertyList = new ArrayList();
				for (int p = 0; p < propertyCount; p++)
				{
					JSONProperty hp = (JSONProperty)allProperties.get(p);
					if (hp.getIsSelectable())
						propertyList.add( hp.getName() );
				}
				// With no selection, every selectable property is requested, and the parameter is
				// put even if the list is empty.
				outputParameters.put(this.getPropertiesQueryParameterName(), propertyList);
			}
		}

		// set the limit and offset parameters, if specified
		if (this.getLimitParameterName() != null)
		{
					outputParameters.put(this.getLimitParameterName(), this.getPageSize());
		}

		// An explicit offset takes priority over the configured next page token.
		if (offset != null)
		{
			outputParameters.put(this.getOffsetParameterName(), offset);
		}
		else if (this.getNextPageToken() != null )
		{
			outputParameters.put(this.getOffsetParameterName(), this.getNextPageToken());
		}

		return outputParameters;
	}
	protected String getPropertiesQueryParameterName()
	{
		return "properties";
	}

	/**
	 * Non-selectable properties are always kept. Selectable ones are kept when selection is
	 * unsupported or empty, or when their name is selected. The mapping's order is kept.
	 */
	protected ArrayList getOutputProperties(ArrayList<String> selectedProperties)
	{
		ArrayList allProperties = this.getPropertiesMapping().getAllProperties();
		int propertyCount = allProperties.size();

		boolean hasSelectedProperties = this.getSupportsPropertySelection() && selectedProperties != null && selectedProperties.size() > 0;

		ArrayList outputProperties = new ArrayList();

		for (int p = 0; p < propertyCount; p++)
		{
			JSONProperty property = (JSONProperty)allProperties.get(p);
			if (!property.getIsSelectable() || !hasSelectedProperties || isSelectedProperty(selectedProperties, property.getName()))
					outputProperties.add(property);
		}

		return outputProperties;
	}
	/**
	 * Copies name, type and label of each property into a schema column, in the same order.
	 */
	public static ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> getOutputSchema(ArrayList outputProperties)
	{
		int propertyCount = outputProperties.size();
		ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> schema = new ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn>();
		for (int p = 0; p < propertyCount; p++)
		{
			JSONProperty property = (JSONProperty)outputProperties.get(p);

			com.lorvotor.reportplus.datalayer.TableSchemaColumn schemaColumn = new com.lorvotor.reportplus.datalayer.TableSchemaColumn();
			schemaColumn.setName(property.getName());
			schemaColumn.setType(property.getType());
			schemaColumn.setLabel(property.getLabel());

			schema.add(schemaColumn);
		}

		return schema;
	}
	private static boolean isSelectedProperty(ArrayList<String> selectedProperties, String name)
	{
		// A null or empty selection counts every name as selected.
		if (selectedProperties == null || selectedProperties.size() == 0 )
			return true;

		for (String propertyName : selectedProperties)
		{
			// Matching is exact and case-sensitive.
			if (propertyName.equals(name))
				return true;
		}

		return false;
	}
}
