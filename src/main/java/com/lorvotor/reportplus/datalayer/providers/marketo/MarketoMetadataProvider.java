/*
 * Describes a Marketo data source to the data layer as a two-level tree. getRoot returns a
 * container item for the data source, and getChildren, given that root's item type, lists twelve
 * fixed entity leaves. Each leaf stores its entity name in its data source item properties, and
 * getParameters and getParameterValues read that name back to decide whether the entity takes a
 * date range. Only Activities and Leads do, per doesEntityNeedExportJob. For those two, the leaf
 * is also flagged for long load time and preload, and gets separator and date format parameters.
 * Results go through the success or error callbacks, mostly on the context's task executor.
 */
package com.lorvotor.reportplus.datalayer.providers.marketo;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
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
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.ValueDescriptor;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;

public class MarketoMetadataProvider implements IMetadataProvider {

	/**
	 * Used both as the id in getProviderMetadata and as the localization key for its display name.
	 */
	public static String providerId = "MARKETO";
	public static String marketoEntityItemType = EngineConstants.entityItemType;
	public static String marketoEntitiesGroupId = EngineConstants.entitiesGroupId;
	public static int maxParameterValues = 3000;

	public MarketoMetadataProvider() {
	}

	/**
	 * Only the data source root has children, and getRoot sets its item type to the value checked
	 * below. Entity leaves and any other type are reported through errorHandler as not supported.
	 * Unlike the other list methods, this one calls the handler synchronously, before the handle
	 * is returned.
	 */
	public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		BaseDataSource dataSource = request.getDataSource();
		MetadataItem parentItem = request.getParentItem();
		String parentType = parentItem.getItemType();
		// A null item type is reported as an error, so the equals call below never runs on null.
		if (parentType == null) {
			errorHandler.invoke(new ReportPlusError("Invalid item type: null"));
			return new TaskHandle();
		}
		if (parentType.equals("METADATA-ITEM-TYPE-DATASOURCE")) {

			ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemFiles, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemFolders, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemForms, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemLists, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemStaticLists, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemEmails, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemEmailTemplates, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemPrograms, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemActivities, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemActivityTypes, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemCampaigns, dataSource));
			result.add(createMetadataItemForEntity(EngineConstants.marketoEntityItemLeads, dataSource));
			handler.invoke(result);
		}
		else {
			errorHandler.invoke(new ReportPlusError("Not supported type: " + parentType));
		}
		return new TaskHandle();
	}

	
	/**
	 * Holder read by the anonymous block, which can only capture final locals. The other State
	 * classes follow the same pattern.
	 */
	class GetAdditionalMetadataItemsState {
		public DataLayerMetadataItemListSuccessBlock handler;
	}
	/**
	 * Always yields an empty list, delivered from the task executor; errorHandler is passed along
	 * to executeAsync.
	 */
	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
	
		final GetAdditionalMetadataItemsState state = new GetAdditionalMetadataItemsState();
		state.handler = handler;
	
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				state.handler.invoke(new ArrayList<MetadataItem>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	/**
	 * Builds one leaf for an entity. The entity name serves as the id of both the data source item
	 * and the metadata item, and as the localization key for the title and display name. It is
	 * also the value under entityPropertyName that getParameters and getParameterValues later
	 * read. Example: for Leads, doesEntityNeedExportJob is true, so the item gets the long-load
	 * flag, a "," separator, a UTC date format and preload support. For Forms, none of these are
	 * set.
	 */
	private MetadataItem createMetadataItemForEntity(String entityName, BaseDataSource dataSource) {

		DataSourceItem dsItem = new DataSourceItem();
		dsItem.setId(entityName);
		dsItem.setHasAsset(false);
		dsItem.setHasTabularData(true);
		dsItem.setTitle(NativeDataLayerLocalizeUtil.localizeWithContext(this, entityName));

		dsItem.getProperties().setObjectValue(EngineConstants.entityPropertyName, entityName);
		if (doesEntityNeedExportJob(entityName)) {
			// Applied only to export-job entities; other entities keep the defaults of a new
			// DataSourceItem.
			dsItem.getProperties().setBoolValue(EngineConstants.longLoadTimePropertyName, true);
			dsItem.getParameters().setObjectValue(EngineConstants.paramSeparator, ",");
			dsItem.getParameters().setObjectValue(EngineConstants.paramDateFormat, "yyyy-MM-dd'T'HH:mm:ss'Z'");
		}
		
		// Links the item to its data source by id, while the metadata item below holds the data
		// source object itself.
		dsItem.setDataSourceId(dataSource.getId());

		MetadataItem entityItem = new MetadataItem();
		entityItem.setDataSource(dataSource);
		entityItem.setDataSourceItem(dsItem);
		entityItem.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, entityName));
		entityItem.setGroupId(marketoEntitiesGroupId);
		entityItem.setHasData(true);
		entityItem.setHasResource(false);
		entityItem.setIconId(marketoEntityItemType);
		entityItem.setId(entityName);
		entityItem.setIsContainer(false);
		entityItem.setItemType(marketoEntityItemType);
		// Uses the same test as the export-job settings above, so preload support and those
		// settings always agree for a given entity.
		entityItem.setHasPreLoadSupport(doesEntityNeedExportJob(entityName));

		return entityItem;
	}


	/**
	 * Reports the error through errorHandler and also returns null, so callers must handle both.
	 */
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler) {
		errorHandler.invoke(new ReportPlusError("not supported"));		
		return null;
	}

	/**
	 * No group or icon metadata is supplied; both lookups return null.
	 */
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) {
		return null;
	}

	public MetadataIcon getIcon(IDataLayerContext context, String iconId) {
		return null;
	}

	class GetParametersState{
		public ArrayList<PropertyDescriptor> parameters;
		public DataLayerPropertyDescriptorListSuccessBlock handler;
	}
	/**
	 * Entities other than Activities and Leads get an empty list. Those two get two required,
	 * single-valued DATE_TIME parameters with no dynamic valid values, from-date first, then
	 * to-date. A missing entity name makes doesEntityNeedExportJob throw, and a non-String one
	 * makes the cast throw, in both cases before any callback runs.
	 */
	@Override
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
			
		final GetParametersState state = new GetParametersState();
		state.handler = handler;

		BaseDataSourceItem dsItem = request.getDataSourceItem();
		String entity = (String)dsItem.getProperties().getObjectValue(EngineConstants.entityPropertyName);
		if (!doesEntityNeedExportJob(entity)) {
			context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
				public void invoke() {
					state.handler.invoke(new ArrayList<PropertyDescriptor>());
				}
			}, errorHandler);
			return new TaskHandle();
		}

		// The list is built on the calling thread and only handed to the handler from the
		// executor.
		state.parameters = new ArrayList<PropertyDescriptor>();
		PropertyDescriptor parameter = new PropertyDescriptor();
		parameter.setName(EngineConstants.lK_ParamFromDate);
		parameter.setIsRequired(true);
		parameter.setMultiValued(false);
		parameter.setType(PropertyDescriptorType.DATE_TIME);
		parameter.setHasDynamicValidValues(false);
		state.parameters.add(parameter);

		parameter = new PropertyDescriptor();
		parameter.setName(EngineConstants.lK_ParamToDate);
		parameter.setIsRequired(true);
		parameter.setMultiValued(false);
		parameter.setType(PropertyDescriptorType.DATE_TIME);
		parameter.setHasDynamicValidValues(false);
		state.parameters.add(parameter);
		
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				state.handler.invoke(state.parameters);
			}
		}, errorHandler);

		return new TaskHandle();
	}

	class GetParameterValuesState {
		public ArrayList<ValueDescriptor> valuesList;
		public DataLayerValueDescriptorListSuccessBlock handler;
	}

	/**
	 * Echoes the stored date range back as values. Each value is read under paramFromDate or
	 * paramToDate and paired with the descriptor name getParameters uses, lK_ParamFromDate or
	 * lK_ParamToDate. A value is added only when its key is present, so the list holds zero, one
	 * or two entries; with only a to-date stored, it holds just that one.
	 */
	public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final GetParameterValuesState state = new GetParameterValuesState();
		state.handler = handler;

		String entity = (String)request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.entityPropertyName);
		// Same entity test as getParameters, so entities without a date range get an empty list
		// here too.
		if (!doesEntityNeedExportJob(entity)) {
			context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
				public void invoke() {
					state.handler.invoke(new ArrayList<ValueDescriptor>());
				}
			}, errorHandler);
			return new TaskHandle();
		}

		state.valuesList = new ArrayList<ValueDescriptor>();
		if (request.getDataSourceItem().getParameters().containsKey(EngineConstants.paramFromDate)) {
			state.valuesList.add(new ValueDescriptor(request.getDataSourceItem().getParameters().getObjectValue(EngineConstants.paramFromDate), EngineConstants.lK_ParamFromDate));
		}
		if (request.getDataSourceItem().getParameters().containsKey(EngineConstants.paramToDate)) {
			state.valuesList.add(new ValueDescriptor(request.getDataSourceItem().getParameters().getObjectValue(EngineConstants.paramToDate), EngineConstants.lK_ParamToDate));
		}
		
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			public void invoke() {
				state.handler.invoke(state.valuesList);
			}
		}, errorHandler);
		
		return new TaskHandle();
	}

	/**
	 * Of the account types, only two-legged OAuth is allowed, matching
	 * MarketoOAuthProvider.isTwoLegged. The only data source property declared is UserId, of type
	 * STRING1.
	 */
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
		ProviderMetadata metadata = new ProviderMetadata();
		metadata.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, providerId));
		// getRoot uses the same group id for the data source node.
		metadata.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
		metadata.setId(providerId);
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(false);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");

		ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		properties.add(ProvidersHelper.createPropertyDescriptor("UserId", PropertyDescriptorType.STRING1, true));

		metadata.setDataSourceProperties(properties);
		metadata.setIsMachineLearningIntegrationSupported(false);
		metadata.setAllowsAwsAccountType(false);
		metadata.setAllowsGenericAccountType(false);
		metadata.setAllowsOAuthAccountType(false);
		metadata.setAllowsTwoLeggedOAuthAccountType(true);
		return metadata;
	}

	/**
	 * Root node for a data source: a container with no data, named by the data source's
	 * description and using its id. Its item type is the one getChildren accepts, which lets the
	 * tree expand one level.
	 */
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
		BaseDataSource dataSource = request.getDataSource();
		MetadataItem root = new MetadataItem();
		root.setDataSource(dataSource);
		root.setDataSourceItem(null);
		root.setDisplayName(dataSource.getDescription());
		root.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
		root.setHasData(false);
		root.setHasResource(false);
		root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
		root.setId(dataSource.getId());
		root.setIsContainer(true);
		root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
		return root;
	}
	
	/**
	 * True only for the Activities and Leads entity names. The entity must not be null, since
	 * equals is called on it.
	 */
	public static boolean doesEntityNeedExportJob(String entity) {
		return (entity.equals(EngineConstants.marketoEntityItemActivities) || entity.equals(EngineConstants.marketoEntityItemLeads));
	}
}
