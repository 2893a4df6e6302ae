/*
 * Presents a SQL data source to the data layer as a browsable metadata tree of a root item, then
 * either database items or table and view items, and reports the provider's capabilities.
 * getChildren picks the branch by asking the database checker whether the data source already
 * names a database: if so, tables and views come from the database metadata provider, otherwise
 * database names come from the database store when one was supplied. Both branches are
 * asynchronous, turning each returned object into a MetadataItem inside a callback before handing
 * the whole list to the success handler. The constructor used fixes the query-interpreter flags
 * that getProviderMetadata reports.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.controls.Action__1;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.GroupMetadata;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ISdkModelAware;
import com.lorvotor.reportplus.datalayer.api.MetadataIcon;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderAdditionalMetadataRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParameterValuesRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.blending.IProvideServerSideProcessingDelegate;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseMetadataModel;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBasedDataSourceHelper;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlDatabaseInfo;
import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.core.db.IDatabaseMetadataProvider;
import com.lorvotor.reveal.core.db.Table;
import com.lorvotor.reveal.core.sql.SqlDialect;

import java.util.ArrayList;

public class SqlMetadataProviderAdapter implements IMetadataProvider, ISdkModelAware
{
    @Override
    public void prepareForSdkModel(MetadataItem mi)
    {        
    }
    
    @Override
    public void unprepareForSdkModel(MetadataItem mi)
    {        
    }   
        
    
	/**
	 * Reported as the id of the ProviderMetadata built by getProviderMetadata.
	 */
	private String connectorId;
	private IDatabaseMetadataProvider dbMetadataProvider;
	/**
	 * Names reported as supported pre-calculated functions; the query-interpreter constructor
	 * never assigns it, so it stays null there unless setSupportedFunctions is called.
	 */
	private ArrayList<String> _supportedFunctions;
	/**
	 * True only when built through the constructor that takes a server-side processing delegate;
	 * it makes server-side aggregation optional and, together with the next flag, decides
	 * same-datasource compositing.
	 */
	private boolean isQueryInterpreter;
        private boolean isServerSideProcessingDelegateProvider;
	private ISqlDataSourceDatabaseChecker sqlDataSourceDatabaseChecker;
	/**
	 * May be null, in which case getChildren cannot list databases and reports an error for a data
	 * source that is not a database.
	 */
	private ISqlDatabaseStore sqlDatabaseStore;
    /**
     * Optional hook, run last in getProviderMetadata so it can adjust or override any default set
     * there.
     */
    private Action__1<ProviderMetadata> setupProviderMetadata;


	/**
	 * Main constructor: both capability flags are false, so the provider is reported as a
	 * non-query-interpreter.
	 */
	public SqlMetadataProviderAdapter(IDatabaseMetadataProvider dbMetadataProvider, SqlDialect sqlDialect, 
			String connectorId, ISqlDataSourceDatabaseChecker sqlDataSourceRootChecker,
			ISqlDatabaseStore sqlDatabaseStore,
			Action__1<ProviderMetadata> setupProviderMetadata) {
		isQueryInterpreter = false;
                isServerSideProcessingDelegateProvider = false;
		
		this.connectorId = connectorId;
		this.dbMetadataProvider = dbMetadataProvider;
		
		_supportedFunctions = NativeDataLayerUtility.getCPDictionaryKeys(sqlDialect.getFunctions());
		
		// Always add the And and Or functions
		if (_supportedFunctions.indexOf(Functions.AND) < 0)
			_supportedFunctions.add(Functions.AND);
		if (_supportedFunctions.indexOf(Functions.OR) < 0)
			_supportedFunctions.add(Functions.OR);
		
		this.sqlDataSourceDatabaseChecker = sqlDataSourceRootChecker;
		this.sqlDatabaseStore = sqlDatabaseStore;

        this.setupProviderMetadata = setupProviderMetadata;
	}

	// set supported functions
	public ArrayList<String> setSupportedFunctions(ArrayList<String> value) {
		_supportedFunctions = value;
		return value;
	}
	public ArrayList<String> getSupportedFunctions() {
		return _supportedFunctions;
	}
	
	/**
	 * Passes no database store and no metadata hook, so this instance can only browse data sources
	 * that already name a database.
	 */
	public SqlMetadataProviderAdapter(IDatabaseMetadataProvider dbMetadataProvider, SqlDialect sqlDialect, 
			String connectorId, ISqlDataSourceDatabaseChecker sqlDataSourceRootChecker) {
		this(dbMetadataProvider, sqlDialect, connectorId, 
				sqlDataSourceRootChecker, null, null);
	}

        /**
         * Query-interpreter constructor: no dialect, database store or metadata hook is kept, and
         * the delegate itself is not stored, only whether it was non-null.
         */
        public SqlMetadataProviderAdapter(IDatabaseMetadataProvider dbMetadataProvider, 
        String connectorId,
        ISqlDataSourceDatabaseChecker sqlDataSourceRootChecker,
        IProvideServerSideProcessingDelegate psspdp) {
            isQueryInterpreter = true;
            isServerSideProcessingDelegateProvider = (psspdp != null);

            this.connectorId = connectorId;
            this.dbMetadataProvider = dbMetadataProvider;

            this.sqlDataSourceDatabaseChecker = sqlDataSourceRootChecker;
        }

    @Override
	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request,
			DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// The failure is reported synchronously through errorHandler and the returned TaskHandle
		// is a fresh one not tied to any work.
		errorHandler.invoke(new ReportPlusError("not implemented"));
		return new TaskHandle();
	}

        
    @Override
	public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request,
			DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// The database check comes first, so a data source that names a database always lists
		// tables and views even when a database store is present.
		if (sqlDataSourceDatabaseChecker.isDatabase(request.getDataSource()))
			return getTablesAndViews(context, request, handler, errorHandler);
		else if(sqlDatabaseStore != null)
			return getDatabases(context, request, handler, errorHandler);
		else {
			errorHandler.invoke(new ReportPlusError("Invalid item type: " + request.getParentItem().getItemType()));
			return new TaskHandle();
		}
	}

	protected TaskHandle getDatabases(final IDataLayerContext context, final MetadataProviderChildrenRequest request,
									  final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		// The service locator is built from the data-layer context plus the request's own context
		// and is handed to the store for the lookup.
		IServiceLocator serviceLocator = context.getServiceLocatorFactory().create(context, request.getContext());
		return sqlDatabaseStore.getDatabases(serviceLocator, request.getDataSource(),
				new DataLayerListSuccessBlock() {
					@Override
					public void invoke(ArrayList databases) {
						final ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
						int dbCount = databases.size();
						for (int i = 0; i < dbCount; i++) {
							SqlDatabaseInfo dbInfo = (SqlDatabaseInfo)databases.get(i);
							MetadataItem dbItem = createDBItem(dbInfo.getName(), request.getDataSource());
							result.add(dbItem);
						}
						handler.invoke(result);
					}
				},
				errorHandler);
	}

	/**
	 * Builds a container item with no data and no DataSourceItem; the database name serves as both
	 * id and display name, and databaseItemType as both icon and item type.
	 */
	private static MetadataItem createDBItem(String name, BaseDataSource dataSource) {
		MetadataItem dbItem = new MetadataItem();
		dbItem.setDataSource(dataSource);
		dbItem.setDataSourceItem(null);
		dbItem.setDisplayName(name);
		dbItem.setGroupId(SqlBaseMetadataModel.databasesGroupId);
		dbItem.setHasData(false);
		dbItem.setHasResource(false);
		dbItem.setIconId(SqlBaseMetadataModel.databaseItemType);
		dbItem.setId(name);
		dbItem.setIsContainer(true);
		dbItem.setItemType(SqlBaseMetadataModel.databaseItemType);
		
		return dbItem;
	}
	
	/**
	 * Runs asynchronously: the provider calls back with the tables and views of the request's data
	 * source, and errors go straight to errorHandler.
	 */
	protected TaskHandle getTablesAndViews(IDataLayerContext context, final MetadataProviderChildrenRequest request,
			final DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		IServiceLocator serviceLocator = context.getServiceLocatorFactory().create(context, request.getContext());
		return dbMetadataProvider.getDatabaseObjects(serviceLocator, request.getDataSource(), 
			new DataLayerListSuccessBlock() {
				@Override
				public void invoke(ArrayList availableTables) {
					final ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
					for (int i = 0; i < availableTables.size(); i++) {
						// Elements must be Table instances; each becomes one leaf item, in the
						// order the provider returned them.
						Table table = (Table)availableTables.get(i);
						MetadataItem item = createTableMetadataItem(table, request.getDataSource());
						result.add(item);
					}
					handler.invoke(result);
				}
			},
			errorHandler);
	}	
	
	/**
	 * Builds a leaf item with data whose id is the table id and whose display name is the table's
	 * display name, taken through the DataSourceItem title.
	 */
	private static MetadataItem createTableMetadataItem(Table table, BaseDataSource dataSource) {
		DataSourceItem dsItem = createDataSourceItem(dataSource.getId(), table);
		
		MetadataItem item = new MetadataItem();
		item.setDataSource(dataSource);
		item.setDataSourceItem(dsItem);
		item.setDisplayName(dsItem.getTitle());
		item.setHasData(true);
		item.setHasResource(false);
		item.setId(table.getId());
		item.setIsContainer(false);					

		// Views and tables share every field except group, icon and item type, which this flag
		// alone selects.
		if (table.getIsView()) {
			item.setGroupId(SqlBaseMetadataModel.viewsGroupId);
			item.setIconId(SqlBaseMetadataModel.viewItemType);
			item.setItemType(SqlBaseMetadataModel.viewItemType);
		}
		else {
			item.setGroupId(SqlBaseMetadataModel.tablesGroupId);
			item.setIconId(SqlBaseMetadataModel.tableItemType);
			item.setItemType(SqlBaseMetadataModel.tableItemType);
		}
		
		return item;
	}	
	
	/**
	 * The table name is always recorded on the item through the SQL helper, while the schema is
	 * recorded only when the table has one.
	 */
	public static DataSourceItem createDataSourceItem(String dataSourceId, Table table)
	{
		DataSourceItem dsItem = new DataSourceItem();
		dsItem.setId(table.getId());
		dsItem.setHasAsset(false);
		dsItem.setHasTabularData(true);
		dsItem.setTitle(table.getDisplayName());
		dsItem.setDataSourceId(dataSourceId);
		
		SqlBasedDataSourceHelper.setTable(dsItem, table.getName());
		
		if (table.getSchema() != null)
			SqlBasedDataSourceHelper.setSchema(dsItem, table.getSchema());
		
		return dsItem;
	}


	@Override
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request,
			DataLayerErrorBlock errorHandler) {
		// Not implemented
		errorHandler.invoke(new ReportPlusError("not implemented"));
		// Returns null after reporting the error, so callers must not use the result.
		return null;
	}


	@Override
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) {
		return null;  // not implemented
	}


	@Override
	public MetadataIcon getIcon(IDataLayerContext context, String iconId) {
		return null;  // not implemented
	}


	@Override
	public TaskHandle getParameters(IDataLayerContext context, 
			MetadataProviderParametersRequest request, 
			DataLayerPropertyDescriptorListSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		// This provider doesn't have any custom parameters.
		handler.invoke(new ArrayList<PropertyDescriptor>());
		return new TaskHandle();
	}

	@Override
	public TaskHandle getParameterValues(IDataLayerContext context, 
			MetadataProviderParameterValuesRequest request,
			DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		errorHandler.invoke(new ReportPlusError("not implemented"));
		return new TaskHandle();
	}	

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
		// A new object is built on each call, so changes made by the hook do not carry over to
		// later calls.
		ProviderMetadata metadata = new ProviderMetadata();
		metadata.setDisplayName("Connector Display Name");
		metadata.setGroupId("GROUP-DATASTORES");
		metadata.setId(connectorId);
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(false);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");

		ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		metadata.setDataSourceProperties(properties);

		metadata.setIsOAuthBased(true);
		metadata.setIsBlendingSupported(true);
		metadata.setPostCalculatedFieldsSupported(true);
		metadata.setPreCalculatedFieldsSupported(true);
		// The list is passed by reference and is null for the query-interpreter constructor unless
		// setSupportedFunctions was called.
		metadata.setSupportedPreCalculatedFunctions(_supportedFunctions);
		metadata.setSupportedPostCalculatedFunctions(null);
		
		metadata.setServerSideAggregationSupported(true);
		// Aggregation is always supported but optional only for query interpreters.
		metadata.setServerSideAggregationOptional(isQueryInterpreter);
               
                // Same datasource server-side compositing is only supported by non query-interpreter providers,
                // or by query interpreters that provide a server-side processing delegate
		metadata.setSameDatasourceServerSideCompositeSupported(!isQueryInterpreter || isServerSideProcessingDelegateProvider);
		
		metadata.setIsAnonymousAuthenticationSupported(true);

		// The hook runs after every default is set, so it can change any of them.
		if (setupProviderMetadata != null)
            setupProviderMetadata.invoke(metadata);
		
		return metadata;
	}


	@Override
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
		// The root takes its id and display name from the data source's id and description.
		BaseDataSource ds = request.getDataSource();
		MetadataItem root = new MetadataItem();
		root.setDataSource(ds);
		root.setDataSourceItem(null);
		root.setHasData(false);
		root.setHasResource(false);
		root.setIsContainer(true);
		root.setId(ds.getId());
		root.setDisplayName(ds.getDescription());
		
		// A data source that already names a database gets the same group, icon and type as items
		// from createDBItem; any other data source becomes a generic data-source container.
		if(sqlDataSourceDatabaseChecker.isDatabase(ds))
		{
			root.setGroupId(SqlBaseMetadataModel.databasesGroupId);
			root.setIconId(SqlBaseMetadataModel.databaseItemType);
			root.setItemType(SqlBaseMetadataModel.databaseItemType);			
		}
		else
		{
			root.setGroupId("GROUP-DATASTORES");
			root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
			root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");			
		}
		
		return root;
	}

    
    
    
    
}
