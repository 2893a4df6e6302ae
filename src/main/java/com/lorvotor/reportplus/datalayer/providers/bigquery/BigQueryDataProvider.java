/*
 * Provides BigQuery as a SQL data source: queries are built with BigQueryBuilder or
 * BigQueryGenerator and executed through BigQueryClient, with the provider acting as its own SQL
 * client. Plain data queries stream rows into a loader, optionally renaming columns to match the
 * requested fields. Aggregation requests are not run here; getAggregationDataset returns a dataset
 * whose storage holds the table name and metadata, including calculated-field expressions, so
 * aggregation SQL is generated and sent later. Table references are backtick-quoted
 * project.dataset.table names, and a connection check lists projects.
 */
package com.lorvotor.reportplus.datalayer.providers.bigquery;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IServerSideProcessingTransformer;
import com.lorvotor.reportplus.datalayer.ITableAggregationDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.ColumnRenamingDataLoaderAdapter;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.db.DbDataset;
import com.lorvotor.reportplus.datalayer.engine.transformations.CalculatedFieldsTransformation;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseProvider;

import java.util.ArrayList;

public class BigQueryDataProvider extends SqlBaseProvider implements ISqlClient, ITableAggregationDataProvider, IServerSideProcessingTransformer {

	/**
	 * One metadata provider instance per data provider, returned on every getMetadataProvider
	 * call.
	 */
	private BigQueryMetadataProvider metadataProvider = new BigQueryMetadataProvider();
	
	public BigQueryDataProvider()
	{
		// The base provider applies no identifier delimiter; getTableName adds backticks itself.
		super(SqlIdentifierDelimiterType.NONE);
	}
	
	public String getProviderKey()
	{
		return ProviderKeys.bigQueryProviderKey;
	}
	
	public IMetadataProvider getMetadataProvider()
	{
		return metadataProvider;
	}
	
	public String getProviderId()
	{
		return getProviderKey();
	}

	protected ISqlClient createClient(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		// The provider is its own client for every data source, so runDataQuery below serves as
		// the client's query method.
		return this;
	}

	@Override
	public TaskHandle runDataQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, String query, ArrayList<Field> fieldList, IDataLoader loaderOriginal, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final IDataLoader loader;
		// With a non-empty field list the loader is wrapped so incoming columns are renamed to the
		// requested field schema; with a null or empty list rows go to the original loader
		// untouched.
		if (fieldList != null && fieldList.size() > 0)
		{
			loader = new ColumnRenamingDataLoaderAdapter(loaderOriginal, EngineUtility.tableSchemaColumnList(fieldList));
		}
		else
		{
			loader = loaderOriginal;
		}
		return BigQueryClient.runQuery(context, requestContext, query, ds, dsItem, loader, handler, errorHandler);
	}

	public TaskHandle runMetadataQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, String query, boolean isDatabasesQuery, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // Reported synchronously; the returned handle refers to no running task.
        errorHandler.invoke(new ReportPlusError("Metadata query doesn't apply for this provider"));
        return new TaskHandle();
    }

	public TaskHandle verifyConnection(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, AuthenticationInfo authenticationInfo, final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
        // Listing projects serves as the connection test: any successful listing counts as
        // verified, and the project list itself is discarded.
        return BigQueryClient.projects(context, requestContext, ds, new DataLayerMetadataItemListSuccessBlock() {
			@Override
			public void invoke(ArrayList<MetadataItem> result) {
				handler.invoke();
			}
		}, errorHandler);
	}

	public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization)
	{
		// Aggregation is claimed for every data source, item and summarization.
		return true;
	}
	
	public TaskHandle getAggregationDataset(IDataLayerContext context, ProviderDataRequest request, ArrayList<Field> sortedCalculatedFields, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// The table name or subquery and the metadata of the selected fields form the dataset;
		// nothing is queried at this point.
		String tableName = getTableNameOrSubQuery(request.getDataSource(), request.getDataSourceItem(), false);
		DatasetMetadata metadata = EngineUtility.getMetadataFromFields(tableName, request.getSelectedFields());
		
		// calculated fields are added to the dataset metadata as SQL expressions
		int calcCount = sortedCalculatedFields == null ? 0 : sortedCalculatedFields.size();
		if (calcCount > 0)
		{
			CalculatedFieldsTransformation calcTransformation = new CalculatedFieldsTransformation(sortedCalculatedFields, sortedCalculatedFields);
			// The clause list must line up with sortedCalculatedFields, one clause per field in
			// the same order, because the loop below pairs them by index; this generator sees the
			// metadata before any calculated fields are appended.
			ArrayList<String> selectClauses = calcTransformation.getSelectClause(context, metadata, new BigQueryGenerator(tableName, metadata), null, errorHandler);
			// A null list ends the request without calling the success handler; reporting the
			// error is left to the transformation through errorHandler.
			if (selectClauses == null)
				return new TaskHandle();
			
			for (int i = 0; i < calcCount; i++)
			{
				Field field = sortedCalculatedFields.get(i);
				DatasetField dsField = new DatasetField(field.getFieldName(), field.getFieldType());
				dsField.setExpression(selectClauses.get(i));
				// Appending to the metadata's field list makes each calculated field visible to
				// the generator that the storage builds later.
				metadata.getFields().add(dsField);
			}
		}
		
		// The success handler runs synchronously, before the empty task handle is returned.
		handler.invoke(new DbDataset(new BigQueryAggregationDatasetStorage(context, request.getRequestContext().getUserContext(), tableName, metadata, request.getDataSource(), request.getDataSourceItem())));
		return new TaskHandle();
	}

	protected SqlBaseQueryBuilder getQueryBuilder(String tableName, ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
	{
		BigQueryBuilder builder = new BigQueryBuilder(tableName, filters, dataLayerContext, requestContext);
		builder.setSelectedFields(selectedFields);
		return builder;
	}

	protected BaseSqlQueryGenerator createQueryGenerator(String tableName, DatasetMetadata metadata)
	{
		return new BigQueryGenerator(tableName, metadata);
	}

	protected String getTableName(BaseDataSource dataSource, BaseDataSourceItem dsItem)
	{
		// A table expression starting with ML.PREDICT( is used as-is, without a project or dataset
		// prefix and without quoting.
		String tableName = BigQueryProviderModel.tableName(dsItem);
		if (tableName.startsWith("ML.PREDICT("))
			return tableName;
		// fully qualified name, quoted with backticks
		String fqn = BigQueryProviderModel.projectId(dsItem, dataSource) + "." + 
				BigQueryProviderModel.datasetId(dsItem) + "." +
				tableName;
		// A backtick anywhere in the combined name makes this return null instead of a quoted
		// name; otherwise project p, dataset d and table t give `p.d.t`.
		if (NativeStringUtility.contains(fqn, '`'))
		{
			return null;
		}

		return "`" + fqn + "`";
	}
	
	
	
}
