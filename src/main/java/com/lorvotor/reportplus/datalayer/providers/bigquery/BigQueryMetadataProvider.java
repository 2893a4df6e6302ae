/*
 * Describes the BigQuery provider to the data layer and serves its browsable metadata tree.
 * getProviderMetadata advertises capabilities, including the fixed list of pre-calculated function
 * names. getRoot picks the starting item. getChildren walks down the levels by dispatching on the
 * parent item's type to BigQueryClient calls, which receive the success and error handlers.
 * Requests with nothing to return still hand an empty list to the handler through the context's
 * task executor and return a newly created TaskHandle.
 */
package com.lorvotor.reportplus.datalayer.providers.bigquery;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.GroupMetadata;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataIcon;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderAdditionalMetadataRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParameterValuesRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRequestContext;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public class BigQueryMetadataProvider implements IMetadataProvider {

	private static ArrayList<String> supportedPreCalculatedFunctions()
	{
		// A new list is built on every call, so a caller changing it does not affect later
		// metadata.
		ArrayList<String> result = new ArrayList<String>();
		
		result.add("TRUE");
		result.add("FALSE");
		
		//STRING
		result.add("FIND");
		result.add("LEN");
		
		//NUMERIC
		result.add("ABS");
		result.add("LOG10");
		result.add("LOG");
		result.add("SIGN");
		result.add("SQRT");
		result.add("EXP");
		result.add("TRUNC");
		result.add("MOD");
		result.add("RAND");
		
		//STRING
		result.add("UPPER");
		result.add("LOWER");
		result.add("MID");
		result.add("TRIM");
		result.add("NOT");
		
		//OTHER
		result.add("IF");
		
		//DATE
		result.add("TIME");
		result.add("DATE");
		result.add("ISEMPTY");
		result.add("ENDOFMONTH");
		result.add("DATEDIFF");
		result.add("YEAR");
		result.add("MONTH");
		result.add("REPLACE");
		result.add("MINUTE");
		result.add("SECOND");
		result.add("DAY");
		result.add("HOUR");
		result.add("WEEKDAY");
		result.add("QUARTER");
		result.add("MONTHNAME");
		result.add("MONTHSHORTNAME");
		result.add("EMPTY");
		result.add("RANDBETWEEN");
		
		return result;
	}
	
	@Override
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
		BaseDataSource ds = request.getDataSource();
		
		// A data source that already carries a dataset id starts browsing at that dataset;
		// otherwise browsing starts at the root item.
		if (BigQueryProviderModel.hasDatasetId(ds)) {
			return BigQueryProviderModel.metadataItemDataset(ds);	
		} else {
			return BigQueryProviderModel.metadataItemRoot(ds);
		}
	}

	@Override
	public TaskHandle getAdditionalMetadataItems(
			final IDataLayerContext context,
			MetadataProviderAdditionalMetadataRequest request,
			final DataLayerMetadataItemListSuccessBlock handler,
			final DataLayerErrorBlock errorHandler) {
		// The empty result is delivered through the task executor, and any failure there goes to
		// errorHandler.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				ArrayList<MetadataItem> items = new ArrayList<MetadataItem>();
				handler.invoke(items);
			}
		}, errorHandler);
		// The returned handle is newly constructed and not linked to the submitted block.
		return new TaskHandle();
	}

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
		ProviderMetadata pm = new ProviderMetadata();
		// The same provider key serves as the localisation key for the display name and as the
		// provider id.
		pm.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, ProviderKeys.bigQueryProviderKey));
		pm.setGroupId("GROUP-DATASTORES");
		pm.setId(ProviderKeys.bigQueryProviderKey);
		pm.setIsContainer(true);
		pm.setIsResourceBased(false);
		pm.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		pm.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		ArrayList<PropertyDescriptor> dsProperties = new ArrayList<PropertyDescriptor>();
		// No data-source properties are declared; the provider is marked OAuth-based just below.
		pm.setDataSourceProperties(dsProperties);

		pm.setIsOAuthBased(true);
		
		pm.setIsBlendingSupported(BigQueryProviderModel.getIsBlendingSupported());
		pm.setSameDatasourceServerSideCompositeSupported(true);
		pm.setIsMachineLearningIntegrationSupported(true);
		
		pm.setPostCalculatedFieldsSupported(true);
		pm.setPreCalculatedFieldsSupported(true);

		// Pre-calculated fields get the explicit name list above, while post-calculated functions
		// are set to null.
		pm.setSupportedPreCalculatedFunctions(supportedPreCalculatedFunctions());
		pm.setSupportedPostCalculatedFunctions(null);
		
		pm.setServerSideAggregationSupported(true);
		// Server-side aggregation is declared as supported and not optional.
		pm.setServerSideAggregationOptional(false);

		return pm;
	}
	
	@Override
	public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request,
			DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		
	    MetadataItem metadataItem = request.getParentItem();
	    // The parent's item type selects the next level to list, and the ids it needs are read
	    // back from the parent item by BigQueryProviderModel accessors.
	    String type = metadataItem.getItemType();
	    MetadataProviderRequestContext metadataProviderRequestContext = request.getContext();
		// The branches map data source to projects and project to that project's datasets. A
		// datasets item maps to tables for its project and dataset ids, models to models, and a
		// model to its columns for its project, dataset and model ids.
		if (type.equals("METADATA-ITEM-TYPE-DATASOURCE")) {
			return BigQueryClient.projects(context, metadataProviderRequestContext, request.getDataSource(), handler, errorHandler);	
		} else if (type.equals(BigQueryProviderModel.METADATA_ITEM_TYPE_PROJECT)) {
			return BigQueryClient.datasets(context, metadataProviderRequestContext, request.getDataSource(), 
					BigQueryProviderModel.projectMetadataItemProjectId(metadataItem),
					handler, errorHandler);	
		} else if (type.equals(BigQueryProviderModel.METADATA_ITEM_TYPE_DATASETS)) {
			return BigQueryClient.tables(context, metadataProviderRequestContext, request.getDataSource(), 
					BigQueryProviderModel.tableMetadataItemProjectId(metadataItem),
					BigQueryProviderModel.tableMetadataItemDatasetId(metadataItem),
					handler, errorHandler);
		} else if (type.equals(BigQueryProviderModel.METADATA_ITEM_TYPE_MODELS)) {
			return BigQueryClient.models(context, metadataProviderRequestContext, request.getDataSource(), handler, errorHandler);			
		} else if (type.equals(BigQueryProviderModel.METADATA_ITEM_TYPE_MODEL)) {
			return BigQueryClient.modelColumns(context, metadataProviderRequestContext, request.getDataSource(),
					BigQueryProviderModel.tableMetadataItemProjectId(metadataItem),
					BigQueryProviderModel.tableMetadataItemDatasetId(metadataItem),
					BigQueryProviderModel.tableMetadataItemModelId(metadataItem),					
					handler, errorHandler);			
		} else{
			// Unrecognised types are reported, the success handler is not called, and a new handle
			// is still returned.
			errorHandler.invoke(new ReportPlusError("Unknown item type " + type));
			return new TaskHandle();	
		}
	}

	@Override
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler) {
		// Always fails, consistent with setIsResourceBased(false) in the provider metadata.
		errorHandler.invoke(new ReportPlusError("Not a resource provider"));
		return null;
	}

	@Override
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) {
		// No group info is supplied; the group id is set only in the provider metadata.
		return null;
	}

	@Override
	public MetadataIcon getIcon(IDataLayerContext context, String iconId) {
		// No icon is supplied for any icon id.
		return null;
	}

	@Override
	public TaskHandle getParameters(final IDataLayerContext context, MetadataProviderParametersRequest request, final DataLayerPropertyDescriptorListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		// This provider exposes no parameters, so the handler receives an empty list through the
		// task executor.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				ArrayList<PropertyDescriptor> items = new ArrayList<PropertyDescriptor>();
				handler.invoke(items);
			}
		}, errorHandler);
		return new TaskHandle();
	}

	@Override
	public TaskHandle getParameterValues(final IDataLayerContext context, MetadataProviderParameterValuesRequest request, final DataLayerValueDescriptorListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				// Parameter values are likewise always an empty list.
				handler.invoke(new ArrayList<>());
			}
		}, errorHandler);
		return new TaskHandle();
	
	}
}
