/*
 * Implements the metadata browsing contract shared by the Salesforce providers and leaves fetching
 * to subclasses through abstract hooks. getChildren picks a branch by the parent item's type: a
 * fixed preset list, or a subclass fetch whose result list is turned into MetadataItem objects and
 * passed to the caller's success block. getParameters turns a report's parameter objects into
 * PropertyDescriptor entries in the same way. Small closure holder classes carry the caller's
 * handler and data source into the anonymous callbacks. Icons, group info, root item and provider
 * metadata are built here synchronously.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import com.lorvotor.controls.Request;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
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

import java.util.ArrayList;

/**
 * Subclasses supply the provider id, the main icon, preset items and the three fetches; each fetch
 * must pass its results to the success block as a list of the element types cast in the callbacks
 * below.
 */
public abstract class SalesForceBaseMetadataProvider implements IMetadataProvider
{
	/**
	 * One manager per provider instance, shared by every request a subclass runs through
	 * executeReq.
	 */
	SimpleRequestManager _reqManager = new SimpleRequestManager();

	/**
	 * Hands the request to the shared manager and returns the string it gives back, the same kind
	 * of key that cancelReq passes to cancelRequest.
	 */
	protected String executeReq(Request req)
	{
		return _reqManager.executeAndManage(req);
	}

	protected void cancelReq(String key)
	{
		_reqManager.cancelRequest(key);
	}

	/**
	 * Holds the caller's handler and data source so the anonymous success blocks can still reach
	 * them once getChildren has returned.
	 */
	class ChildrenClosure
	{
		public DataLayerMetadataItemListSuccessBlock handler;
		public BaseDataSource dataSource;
	}

	public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final ChildrenClosure closure = new ChildrenClosure();
		closure.handler = handler;
		closure.dataSource = request.getDataSource();
		MetadataItem parentItem = request.getParentItem();
		String parentType = parentItem.getItemType();
		// A parent with no type gets an error and an empty handle; the success handler is never
		// called on this path.
		if (parentType == null)
		{
			errorHandler.invoke(new ReportPlusError("Invalid item type: null"));
			return new TaskHandle();
		}

		// Entity-type parents get a fixed list of seven presets built synchronously, so the
		// handler has already run when the handle is returned.
		if (parentType.equals(SalesForceProviderModel.salesForceEntityItemType))
		{
			final ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
			result.add(this.getPresetMetadataItem(closure.dataSource, parentItem, "OPPORTUNITIES", "Opportunity"));
			result.add(this.getPresetMetadataItem(closure.dataSource, parentItem, "LEADS", "Lead"));
			result.add(this.getPresetMetadataItem(closure.dataSource, parentItem, "TASKS", "Task"));
			result.add(this.getPresetMetadataItem(closure.dataSource, parentItem, "ACCOUNTS", "Account"));
			result.add(this.getPresetMetadataItem(closure.dataSource, parentItem, "CONTACTS", "Contact"));
			result.add(this.getPresetMetadataItem(closure.dataSource, parentItem, "CAMPAIGNS", "Campaign"));
			// The preset key and the entity name need not match: "INCIDENTS" is paired with the
			// "Case" entity.
			result.add(this.getPresetMetadataItem(closure.dataSource, parentItem, "INCIDENTS", "Case"));
			closure.handler.invoke(result);
			return new TaskHandle();
		}
		else if (parentType.equals(SalesForceProviderModel.salesForceAllEntityItemType))
		{
			return this.getAllEntities(context, request.getContext(), closure.dataSource, parentItem, new DataLayerListSuccessBlock()
			{
				public void invoke(ArrayList entities)
				{
					ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();

					int entityCount = entities.size();

					for (int i = 0; i < entityCount; i++)
					{
						// Every element of the fetched list must be a SalesForceEntityMetadata, or
						// this cast throws.
						SalesForceEntityMetadata entityMetadata = (SalesForceEntityMetadata) entities.get(i);

						DataSourceItem dsItem = new DataSourceItem();
						// The entity's API name is the id of both the data source item and the
						// metadata item and is also stored under the entity property, while its
						// label is only used for display.
						dsItem.setId(entityMetadata.getName());
						dsItem.setHasAsset(false);
						dsItem.setHasTabularData(true);
						dsItem.setTitle(entityMetadata.getLabel());
						dsItem.setDataSourceId(closure.dataSource.getId());
						dsItem.getProperties().setObjectValue(EngineConstants.entityPropertyName, entityMetadata.getName());

						MetadataItem item = new MetadataItem();
						item.setDataSource(closure.dataSource);
						item.setDataSourceItem(dsItem);
						item.setDisplayName(entityMetadata.getLabel());
						item.setGroupId(SalesForceProviderModel.salesForceAllEntitiesGroupId);
						item.setHasData(true);
						item.setHasResource(false);
						// Using the entity item type as the icon id makes getIcon return the
						// inline entity drawing instead of the provider icon.
						item.setIconId(SalesForceProviderModel.salesForceEntityItemType);
						item.setId(entityMetadata.getName());
						item.setIsContainer(false);
						item.setItemType(SalesForceProviderModel.salesForceEntityItemType);

						result.add(item);
					}

					closure.handler.invoke(result);
				}
			}, errorHandler);
		}
		else if (parentType.equals(SalesForceProviderModel.salesForceReportItemType))
		{
			return this.getAllReports(context, request.getContext(), closure.dataSource, parentItem, new DataLayerListSuccessBlock()
			{
				public void invoke(ArrayList entities)
				{
					ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();

					for (int i = 0; i < entities.size(); i++)
					{
						SalesForceReportMetadata entityMetadata = (SalesForceReportMetadata) entities.get(i);

						DataSourceItem dsItem = new DataSourceItem();
						dsItem.setId(entityMetadata.getId());
						dsItem.setHasAsset(false);
						dsItem.setHasTabularData(true);
						dsItem.setTitle(entityMetadata.getName());
						dsItem.setDataSourceId(closure.dataSource.getId());
						// The report flag and report id stored in the item's properties are what
						// separates these items from the entity items built above.
						dsItem.getProperties().setBoolValue(EngineConstants.isReportPropertyName, true);
						dsItem.getProperties().setObjectValue(EngineConstants.reportIdPropertyName, entityMetadata.getId());

						MetadataItem item = new MetadataItem();
						item.setDataSource(closure.dataSource);
						item.setDataSourceItem(dsItem);
						item.setDisplayName(entityMetadata.getName());
						item.setGroupId(SalesForceProviderModel.salesForceAllReportsGroupId);
						item.setHasData(true);
						item.setHasResource(false);
						item.setIconId("Report");
						item.setId(entityMetadata.getId());
						item.setIsContainer(false);
						item.setItemType(SalesForceProviderModel.salesForceReportItemType);

						result.add(item);
					}

					closure.handler.invoke(result);
				}
			}, errorHandler);
		}

		// Reached only when the type matches none of the three branches, since each one returns.
		errorHandler.invoke(new ReportPlusError("Invalid item type: " + parentType));
		return new TaskHandle();
	}

	class AdditionalMetadataClosure
	{
		public DataLayerMetadataItemListSuccessBlock handler;
	}

	/**
	 * Always delivers an empty list; the work is queued on the task executor, so the handler runs
	 * after this method returns, and the handle returned is not tied to that task.
	 */
	public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, DataLayerMetadataItemListSuccessBlock handler,
			final DataLayerErrorBlock errorHandler)
	{
		final AdditionalMetadataClosure closure = new AdditionalMetadataClosure();
		closure.handler = handler;
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				closure.handler.invoke(new ArrayList<MetadataItem>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	/**
	 * Resource-based items are not supported: the error block runs before this returns and the
	 * result is null.
	 */
	public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, final DataLayerErrorBlock errorHandler)
	{
		errorHandler.invoke(new ReportPlusError("Not supported"));
		return null;
	}

	/**
	 * Builds group info synchronously; the group id is also used as the icon id, so every group
	 * except one whose id equals the entity item type gets the main provider icon.
	 */
	public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId)
	{
		GroupMetadata metadata = new GroupMetadata();
		metadata.setId(groupId);
		metadata.setIcon(this.getIcon(context, groupId));
		// Only the entities group gets a localized display name; any other group id leaves it
		// unset.
		if (groupId.equals(SalesForceProviderModel.salesForceEntitiesGroupId))
		{
			metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("EntitiesGroupLabel"));
		}
		return metadata;
	}

	/**
	 * Every icon shares the same content type and colours; only the drawing data depends on the
	 * id.
	 */
	public MetadataIcon getIcon(IDataLayerContext context, String iconId)
	{
		MetadataIcon icon = new MetadataIcon();
		icon.setContentType("text/xaml");
		icon.setBackgroundColor("#E02327");
		icon.setForegroundColor("#FFFFFF");
		// The entity item type gets the inline drawing below; every other id, including "Report"
		// and the group ids, falls through to the subclass's main icon.
		if (iconId.equals(SalesForceProviderModel.salesForceEntityItemType))
		{
			icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" Width=\"14\" Height=\"18\"><Path  Data=\"M 13.7313 4.4208 C 13.5983 4.639 13.4113 4.848 13.1776 5.0444 C 11.9966 6.0376 9.6135 6.7164 6.8657 6.7164 C 3.5741 6.7164 0.8055 5.7423 0 4.4208 L 0 6.9851 C 0 8.6172 3.0739 9.9403 6.8657 9.9403 C 10.6576 9.9403 13.7313 8.6172 13.7313 6.9851 L 13.7313 4.4208 ZM 13.1582 5.0399 L 13.1776 5.0444 L 13.4329 4.8 L 13.1582 5.0399 ZM 11.9895 9.7965 C 12.4612 9.5352 12.8617 9.241 13.1761 8.9535 L 13.1283 8.9445 C 12.6007 9.3553 12.0273 9.731 11.4329 10.0229 C 10.198 10.4745 8.605 10.7462 6.8657 10.7462 C 3.5741 10.7462 0.8055 9.7721 0 8.4506 L 0 11.0149 C 0 12.6471 3.0739 13.9701 6.8657 13.9701 C 10.6576 13.9701 13.7313 12.6471 13.7313 11.0149 L 13.7313 8.4506 C 13.4186 8.9637 12.8101 9.4248 11.9895 9.7965 ZM 13.0492 13.2075 C 11.8292 14.1442 9.5172 14.7761 6.8657 14.7761 C 3.5741 14.7761 0.8055 13.802 0 12.4805 L 0 15.0448 C 0 16.6769 3.0739 18 6.8657 18 C 10.6576 18 13.7313 16.6769 13.7313 15.0448 L 13.7313 12.4805 C 13.616 12.6698 13.4603 12.8512 13.2687 13.0244 L 13.4329 12.9 C 13.3226 13.007 13.1936 13.1095 13.0492 13.2075 ZM 13.0492 13.2075 C 13.1936 13.1095 13.3226 13.007 13.4329 12.9 L 13.2687 13.0244 L 13.0492 13.2075 ZM 11.8552 13.812 C 12.309 13.632 12.7195 13.4313 13.0492 13.2075 L 13.2687 13.0244 C 12.834 13.3408 12.3352 13.594 11.8329 13.803 L 11.8552 13.812 ZM 12.2478 4.7985 L 12.2747 4.8075 C 12.9723 4.4226 13.5472 3.8788 13.7313 3.3 C 13.681 3.4308 13.6061 3.5664 13.5105 3.702 C 13.6544 3.4636 13.7313 3.2129 13.7313 2.9552 C 13.7313 1.3231 10.6576 0 6.8657 0 C 3.0739 0 0 1.3231 0 2.9552 C 0 4.5874 3.0739 5.9104 6.8657 5.9104 C 9.1621 5.9104 11.1953 5.4253 12.4418 4.6799 L 12.2478 4.7985 Z\" Fill=\"#F4511E\"/></Grid>");
		}
		else
		{
			icon.setData(this.getMainProviderIcon());
		}
		return icon;
	}

	/**
	 * Carries the caller's handler into the anonymous block of getParameters.
	 */
	class ParametersClosure
	{
		public DataLayerPropertyDescriptorListSuccessBlock handler;
	}

	@Override
	public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler,
			final DataLayerErrorBlock errorHandler)
	{
		final ParametersClosure closure = new ParametersClosure();
		closure.handler = handler;
		BaseDataSource dataSource = request.getDataSource();
		BaseDataSourceItem dsItem = request.getDataSourceItem();

		// The subclass fetches the report's parameters; each one becomes a PropertyDescriptor in
		// the same order and the whole list is passed on in one call.
		return this.getParametersForReport(context, request.getContext(), dataSource, dsItem, new DataLayerListSuccessBlock()
		{
			public void invoke(ArrayList reportParams)
			{
				ArrayList<PropertyDescriptor> parameters = new ArrayList<PropertyDescriptor>();

				for (int i = 0; i < reportParams.size(); i++)
				{
					SalesForceParam param = (SalesForceParam) reportParams.get(i);

					PropertyDescriptor parameter = new PropertyDescriptor();
					// Every parameter is required, single-valued, and has a fixed list of valid
					// values.
					parameter.setIsRequired(true);
					parameter.setMultiValued(false);
					parameter.setHasDynamicValidValues(false);

					// Scope parameters use a localized description instead of a label taken from
					// the parameter.
					if (param instanceof SalesForceScopeParam)
					{
						SalesForceScopeParam scope = (SalesForceScopeParam) param;
						parameter.setName(scope.getName());
						parameter.setDescription(NativeDataLayerLocalizeUtil.localize("Salesforce_ShowMe"));
						parameter.setDefaultValue(scope.getValue());
						parameter.setType(PropertyDescriptorType.STRING1);
					}
					else if (param instanceof SalesForceStandardFilterInfo)
					{
						SalesForceStandardFilterInfo filter = (SalesForceStandardFilterInfo) param;
						parameter.setName(filter.getName());
						parameter.setDescription(filter.getLabel());
						parameter.setDefaultValue(filter.getDefaultValue());
						parameter.setType(PropertyDescriptorType.STRING1);
					}
					else
					{
                        // Anything that is neither a scope nor a standard filter is taken to be a
                        // date filter; any other SalesForceParam subclass makes this cast throw.
                        SalesForceStandardDateFilter filter = (SalesForceStandardDateFilter) param;
						parameter.setName(filter.getName());
						parameter.setDescription(filter.getLabel());
						parameter.setDefaultValue(filter.getDefaultValue());
						// Date filters are typed as objects and keep their column under the
						// "column" property so later steps can tell which field the filter
						// targets.
						parameter.setType(PropertyDescriptorType.OBJECT1);
						parameter.getProperties().setObjectValue("column", filter.getColumn());
					}

					// Valid values are set only when there is at least one; with an empty list the
					// descriptor's valid values are left untouched.
					if (param.getValidValues().size() > 0)
					{
						ArrayList<ValueDescriptor> descriptorList = new ArrayList<ValueDescriptor>();
						for (int j = 0; j < param.getValidValues().size(); j++)
						{
							SalesForceParamValidValue value = (SalesForceParamValidValue) param.getValidValues().get(j);
							// Each valid value becomes a descriptor holding the raw value and its
							// display label, in that order.
							ValueDescriptor valueDescriptor = new ValueDescriptor(value.getValue(), value.getLabel());
							descriptorList.add(valueDescriptor);
						}

						parameter.setValidValues(descriptorList);
					}

					parameters.add(parameter);
				}

				closure.handler.invoke(parameters);
			}
		}, errorHandler);
	}

	class ParameterValuesClosure
	{
		public DataLayerValueDescriptorListSuccessBlock handler;
	}

	/**
	 * Always delivers an empty list, asynchronously, like getAdditionalMetadataItems.
	 */
	public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler,
			final DataLayerErrorBlock errorHandler)
	{
		final ParameterValuesClosure closure = new ParameterValuesClosure();
		closure.handler = handler;
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			public void invoke()
			{
				closure.handler.invoke(new ArrayList<ValueDescriptor>());
			}
		}, errorHandler);
		return new TaskHandle();
	}

	/**
	 * The provider is OAuth based, acts as a container and needs no data source properties, so the
	 * list it gets is empty.
	 */
	public ProviderMetadata getProviderMetadata(IDataLayerContext context)
	{
		ProviderMetadata metadata = new ProviderMetadata();
		metadata.setIsOAuthBased(true);
		metadata.setDisplayName(this.getProviderLocalizedName());
		metadata.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
		metadata.setId(this.getProviderId());
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(false);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		metadata.setDataSourceProperties(properties);
		return metadata;
	}

	protected abstract String getProviderId();

	protected abstract String getMainProviderIcon();

	/**
	 * Looks up the localized name using the provider id as the key, so subclasses that only supply
	 * an id also get a display name.
	 */
	protected String getProviderLocalizedName()
	{
		return NativeDataLayerLocalizeUtil.localizeWithContext(this, this.getProviderId());
	}

	/**
	 * The root is a container bound to the data source itself, with no data source item; its id
	 * and display name come from the data source's id and description.
	 */
	public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
	{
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
	 * Returns the fixed item for one preset entity; getChildren calls it once for each of the
	 * seven presets, in a fixed order.
	 */
	protected abstract MetadataItem getPresetMetadataItem(BaseDataSource dataSource, MetadataItem parentItem, String entityName, String displayName);

	/**
	 * Must pass SalesForceEntityMetadata elements to successHandler, or the cast in getChildren
	 * fails.
	 */
	protected abstract TaskHandle getAllEntities(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, MetadataItem parentItem,
			DataLayerListSuccessBlock successHandler, DataLayerErrorBlock errorHandler);

	/**
	 * Must pass SalesForceReportMetadata elements to successHandler.
	 */
	protected abstract TaskHandle getAllReports(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, MetadataItem parentItem,
			DataLayerListSuccessBlock successHandler, DataLayerErrorBlock errorHandler);

	/**
	 * Must pass SalesForceParam elements, each a scope parameter, a standard filter or a standard
	 * date filter.
	 */
	protected abstract TaskHandle getParametersForReport(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource,
			BaseDataSourceItem dataSourceItem, DataLayerListSuccessBlock successHandler, DataLayerErrorBlock errorHandler);
}
