/*
 * Connects the report engine's SQL pipeline to Athena through a provider that also acts as its own
 * SQL client, so queries built by AthenaQueryBuilder, DefaultSqlQueryGenerator and
 * AthenaDatasetQueryVisitor end up in runDataQuery. Each Athena call goes through
 * AthenaUtils.runWithClient, which passes a client object to a callback block; the block casts it
 * to AthenaClientAdapter and sends results to the caller's success or error handler. Per-call
 * arguments and intermediate results live in small closure objects that the anonymous callbacks
 * read and fill in. Catalog, database and workgroup come from AthenaProviderModel lookups on the
 * data source, and ensureConnectionParameters rejects a data source with no region.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IServerSideProcessingTransformer;
import com.lorvotor.reportplus.datalayer.ITableAggregationDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderVerifyDataSourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.BaseAggregationDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlDatasetQueryVisitor;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.DefaultSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.IQueryBuilderFactory;
import com.lorvotor.reportplus.datalayer.engine.IQueryVisitorFactory;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reportplus.datalayer.providers.LoaderToQueryResultAdapter;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBasedDataSourceHelper;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlDatabaseInfo;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementInfo;

import java.util.ArrayList;

public class AthenaDataProvider extends SqlBaseProvider implements ISqlClient, ITableAggregationDataProvider, IQueryBuilderFactory, IQueryVisitorFactory, IServerSideProcessingTransformer {

	/**
	 * Created once per provider instance in the constructor and returned as is from
	 * getMetadataProvider.
	 */
	private AthenaMetadataProvider metadataProvider;

	public AthenaDataProvider() {
		// Tells the base provider to delimit SQL identifiers with double quotes.
		super(SqlIdentifierDelimiterType.DOUBLE_QUOTE);
		metadataProvider = new AthenaMetadataProvider();
	}

	@Override
	public String getProviderKey() {
		return ProviderKeys.athenaProviderKey;
	}

	@Override
	public IMetadataProvider getMetadataProvider() {
		return metadataProvider;
	}

	@Override
	public String getProviderId() {
		// The id is the provider key itself, so the two values cannot differ.
		return this.getProviderKey();
	}

	/**
	 * Holds the arguments of runDataQuery so the anonymous callback can reach them through one
	 * effectively final local.
	 */
	class RunDataQueryClosure {

		public BaseDataSource ds;
		public String query;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;

	}

	@Override
	public TaskHandle runDataQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, String query, ArrayList<Field> fieldList,
			IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		RunDataQueryClosure closure = new RunDataQueryClosure();

		closure.ds = ds;
		closure.query = query;
		closure.loader = loader;
		closure.handler = handler;
		closure.errorHandler = errorHandler;

		// Unlike verifyConnection and verifyDataSource, no AuthenticationInfo is passed here. The
		// callback runs the query against the data source's catalog, database and workgroup, hands
		// results to the loader, and uses the same error handler for client setup and for the
		// query.
		return AthenaUtils.runWithClient(context, requestContext, closure.ds, null, new DataLayerTaskObjectBlock() {

			@Override
			public TaskHandle invoke(Object clientObj) {
				return ((AthenaClientAdapter) clientObj).executeQuery(AthenaProviderModel.dataCatalog(closure.ds), AthenaProviderModel.database(closure.ds), closure.query,
						AthenaProviderModel.workgroup(closure.ds), closure.loader, closure.handler, closure.errorHandler);
			}

		}, closure.errorHandler);
	}

	@Override
	public TaskHandle runMetadataQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, String query, boolean isDatabasesQuery,
			DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		return null;
	}

	/**
	 * Carries the two handlers of verifyConnection into the nested callbacks.
	 */
	class VerifyConnectionClosure {
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}

	@Override
	public TaskHandle verifyConnection(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, AuthenticationInfo authenticationInfo,
			DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {

		VerifyConnectionClosure closure = new VerifyConnectionClosure();

		closure.handler = handler;
		closure.errorHandler = errorHandler;

		return AthenaUtils.runWithClient(context, requestContext, ds, authenticationInfo, new DataLayerTaskObjectBlock() {

			@Override
			public TaskHandle invoke(Object clientObj) {
				// Listing data catalogs serves as the connection check. Any successful list, even
				// an empty one, calls the success handler, and the catalogs themselves are
				// ignored.
				return ((AthenaClientAdapter) clientObj).listDataCatalogs(new DataLayerListSuccessBlock() {

					@Override
					public void invoke(ArrayList catalogs) {
						closure.handler.invoke();
					}

				}, closure.errorHandler);
			}

		}, closure.errorHandler);
	}

	/**
	 * Shared state of the verifyDataSource chain. clientObj, catalogs and dbInfo start null and
	 * are filled in by successive callbacks so that later steps can reuse them.
	 */
	class VerifyDataSourceClosure {
		public BaseDataSource ds;

		public SqlDatabaseInfo dbInfo;
		public IDataLayerContext context;
		public ProviderVerifyDataSourceRequest request;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;

		public Object clientObj;
		public ArrayList catalogs;

	}

	/**
	 * Verifies a data source by descending one step at a time: it lists the catalogs, then the
	 * first catalog's databases, then the first database's tables, and finally runs a COUNT(*)
	 * over the first table.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public TaskHandle verifyDataSource(IDataLayerContext context, ProviderVerifyDataSourceRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {

		VerifyDataSourceClosure closure = new VerifyDataSourceClosure();

		closure.context = context;
		closure.request = request;
		closure.handler = handler;
		closure.errorHandler = errorHandler;
		closure.ds = closure.request.getDataSource();
		return AthenaUtils.runWithClient(closure.context, closure.request.getContext(), closure.ds, closure.request.getAuthenticationInfo(), new DataLayerTaskObjectBlock() {

			@Override
			public TaskHandle invoke(Object clientObj) {
				closure.clientObj = clientObj;

				return ((AthenaClientAdapter) closure.clientObj).listDataCatalogs(new DataLayerListSuccessBlock() {

					@Override
					public void invoke(ArrayList catalogs) {
						closure.catalogs = catalogs;
						// No catalogs, a catalog with no databases, and a database with no tables
						// all count as verified. In each case the chain stops and calls the
						// success handler without running a query.
						if (closure.catalogs == null || closure.catalogs.size() == 0) {
							closure.handler.invoke();
							return;
						}

						((AthenaClientAdapter) closure.clientObj).listDatabases((String) closure.catalogs.get(0), new DataLayerListSuccessBlock() {

							@Override
							public void invoke(ArrayList lDbs) {
								if (lDbs == null || lDbs.size() == 0) {
									closure.handler.invoke();
									return;
								}
								// Only the first database of the first catalog is inspected;
								// database entries are cast to SqlDatabaseInfo and table entries
								// to SqlElementInfo.
								closure.dbInfo = (SqlDatabaseInfo) lDbs.get(0);
								((AthenaClientAdapter) closure.clientObj).listTables((String) closure.catalogs.get(0), closure.dbInfo.getName(), new DataLayerListSuccessBlock() {

									@Override
									public void invoke(ArrayList lTables) {
										if (lTables == null || lTables.size() == 0) {
											closure.handler.invoke();
											return;
										}
										SqlElementInfo tableInfo = (SqlElementInfo) lTables.get(0);

										// The COUNT(*) result goes into a new
										// LoaderToQueryResultAdapter built from the context's
										// dataset storage parameters. The success handler takes no
										// arguments, so only success or failure reaches the
										// caller.
										LoaderToQueryResultAdapter loader = new LoaderToQueryResultAdapter(EngineUtility.datasetStorageParams(closure.context, closure.request.getContext()));
										((AthenaClientAdapter) closure.clientObj).executeQuery((String) closure.catalogs.get(0), closure.dbInfo.getName(),
												"SELECT COUNT(*) FROM " + tableInfo.getName(), AthenaProviderModel.workgroup(closure.ds), loader, closure.handler, closure.errorHandler);
									}

								}, closure.errorHandler);
							}

						}, closure.errorHandler);
					}

				}, closure.errorHandler);

			}

		}, closure.errorHandler);

	}

	@Override
	protected ISqlClient createClient(BaseDataSource ds, BaseDataSourceItem dsItem) {
		// The provider is its own ISqlClient, so queries the base class sends through the client
		// land in this class's runDataQuery.
		return this;
	}

	@Override
	public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization) {
		// Aggregation is reported as supported for every data source, item and summarization spec.
		return true;
	}

	/**
	 * database.table: the item's schema is its Athena database (as listed), else the data source's.
	 */
	@Override
	protected String getTableName(BaseDataSource dataSource, BaseDataSourceItem dsItem) {
		// Example: for an item whose schema is blank or whitespace, with data source database
		// "sales" and table "orders", the result is the two names, each passed through
		// getSafeIdentifier, joined with a dot.
		String database = SqlBasedDataSourceHelper.getSchema(dataSource, dsItem);
		if (database == null || database.trim().isEmpty())
			database = AthenaProviderModel.database(dataSource);
		return getSafeIdentifier(database) + "." + getSafeIdentifier(SqlBasedDataSourceHelper.getTable(dsItem));
	}

	@Override
	protected BaseSqlQueryGenerator createQueryGenerator(String tableName, DatasetMetadata metadata) {
		// The provider implements both IQueryBuilderFactory and IQueryVisitorFactory, so it is
		// passed in both trailing positions.
		return new DefaultSqlQueryGenerator(tableName, metadata, this, this);
	}

	@Override
	protected IDbDatasetStorage createAggregationDatasetStorage(IDataLayerContext context, IDataLayerUserContext userContext, String tableName, ISqlClient client, DatasetMetadata metadata,
			BaseDataSource ds, BaseDataSourceItem dsItem) {
		// The provider fills the same two factory roles for the aggregation storage, which uses
		// the client it was given.
		return new BaseAggregationDbDatasetStorage(context, ds, dsItem, metadata, client, this, this);
	}

	@Override
	protected SqlBaseQueryBuilder getQueryBuilder(String tableName, ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext,
			IDataLayerRequestContext requestContext) {
		// Builds a plain field selection with filters; unlike getNewQueryBuilder, it carries no
		// summarization spec or metadata.
		AthenaQueryBuilder builder = new AthenaQueryBuilder(tableName, filters, dataLayerContext, requestContext);
		builder.setSelectedFields(selectedFields);
		return builder;
	}

	@Override
	public SqlBaseQueryBuilder getNewQueryBuilder(String tableName, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext,
			SummarizationSpec summarizationSpec, DatasetMetadata metadata) {
		return new AthenaQueryBuilder(tableName, filters, dataLayerContext, requestContext, summarizationSpec, metadata);
	}

	@Override
	public BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext context) {
		// Each call returns a new visitor bound to the given context, which visitNow reads its
		// clock from.
		return new AthenaDatasetQueryVisitor(context);
	}

	/**
	 * Reports a missing or empty region through errorHandler and returns false. Because the
	 * handler has already been invoked by then, the caller must not continue when false comes
	 * back.
	 */
	protected boolean ensureConnectionParameters(BaseDataSource baseDataSource, DataLayerErrorBlock errorHandler) {
		String region = (String) baseDataSource.getProperties().getObjectValue(EngineConstants.regionPropertyName);
		if (StringHelper.isNullOrEmpty(region)) {
			errorHandler.invoke(new ReportPlusError("Invalid 'Region'. A value is required."));
			return false;
		}

		return true;
	}

}
