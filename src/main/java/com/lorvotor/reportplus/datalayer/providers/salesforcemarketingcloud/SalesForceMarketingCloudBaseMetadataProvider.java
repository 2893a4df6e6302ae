/*
 * Exposes the marketing cloud data as a browsable metadata tree. getRoot and getProviderMetadata
 * describe the provider and its entry point, and getChildren walks from a data source item to its
 * accounts and from an account to its object types. Subclasses supply the provider id, the
 * asynchronous account lookup and the object type list. The parameter and additional-item queries
 * always answer with empty lists through the context's task executor, so callers get results on
 * the same asynchronous path as real lookups. getChildren, like the async methods, reports
 * failures through the error block rather than throwing.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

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
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;

public abstract class SalesForceMarketingCloudBaseMetadataProvider implements IMetadataProvider
{
    /**
     * Holder for the success block so that the asynchronous block below reads it through one
     * shared object.
     */
    class GetAdditionalMetadataItemsState
    {
        public DataLayerMetadataItemListSuccessBlock handler;
    }

    /**
     * Offers no extra items: the handler is invoked later with an empty list, and any failure in
     * that invocation goes to errorHandler through the executor.
     */
    public TaskHandle getAdditionalMetadataItems(final IDataLayerContext context,
                                                 MetadataProviderAdditionalMetadataRequest request,
                                                 DataLayerMetadataItemListSuccessBlock handler,
                                                 final DataLayerErrorBlock errorHandler)
    {
        final GetAdditionalMetadataItemsState state = new GetAdditionalMetadataItemsState();
        state.handler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.handler.invoke(new ArrayList<MetadataItem>());
            }
        }, errorHandler);

        return new TaskHandle();
    }

    /**
     * Identifier used both as the metadata id and as the key for the localized display name.
     */
    protected abstract String getProviderId();

    /**
     * Carries the data source and success block into the anonymous account callback.
     */
    class GetChildrenState
    {
        public BaseDataSource dataSource;
        public DataLayerMetadataItemListSuccessBlock handler;
    }

    /**
     * Resolves children by the parent's item type: the data source level lists accounts
     * asynchronously, while the account level lists object types synchronously. Any other type,
     * including null, is reported to errorHandler and no children are returned.
     */
    public TaskHandle getChildren(final IDataLayerContext context,
                                  MetadataProviderChildrenRequest request,
                                  DataLayerMetadataItemListSuccessBlock handler,
                                  final DataLayerErrorBlock errorHandler)
    {
        final GetChildrenState state = new GetChildrenState();
        state.handler = handler;
        state.dataSource = request.getDataSource();

        final MetadataItem parentItem = request.getParentItem();
        final String parentType = parentItem.getItemType();

        // A null type cannot be compared with equals, so it is rejected first with its own
        // message.
        if (parentType == null)
        {
            errorHandler.invoke(new ReportPlusError("Invalid item type: null"));
            return new TaskHandle();
        }

        if (parentType.equals("METADATA-ITEM-TYPE-DATASOURCE"))
        {
            // Returns the subclass's handle directly, so the caller can track the remote account
            // request rather than getting a fresh handle.
            return getAccounts(context, request.getContext(), state.dataSource, parentItem, new DataLayerListSuccessBlock()
            {
                @Override
                public void invoke(ArrayList accounts)
                {
                    ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
                    // Each entry is cast to BaseDataSourceItem, so getAccounts must deliver only
                    // such items or a ClassCastException is raised inside the callback.
                    for (int i = 0; i < accounts.size(); i++)
                    {
                        BaseDataSourceItem dsItem = (BaseDataSourceItem)accounts.get(i);
                        result.add(SalesForceMarketingCloudProviderModel.createAccountMetadataItem(state.dataSource, dsItem));
                    }

                    state.handler.invoke(result);
                }
            }, errorHandler);
        }
        else if (parentType.equals(SalesForceMarketingCloudProviderModel.smcAccountItemType))
        {
            // For an account, object types come from getObjectTypes with no remote call, so the
            // handler runs on the caller's thread before this method returns.
            final ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
            final ArrayList objectTypes = getObjectTypes(state.dataSource);
            for (int i = 0; i < objectTypes.size(); i++)
            {
                BaseDataSourceItem dsItem = (BaseDataSourceItem)objectTypes.get(i);
                result.add(SalesForceMarketingCloudProviderModel.createObjectTypeMetadataItem(state.dataSource, dsItem));
            }
            state.handler.invoke(result);
        }
        else
        {
            // Unknown types reach only the error block; the success handler is not called.
            errorHandler.invoke(new ReportPlusError("Invalid item type: " + parentType));
        }

        return new TaskHandle();
    }

    /**
     * Always fails through errorHandler and returns null, because the provider is not resource
     * based.
     */
    public MetadataItem getFromResource(IDataLayerContext context,
                                        MetadataProviderResourceRequest request,
                                        DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not a resource provider"));
        return null;
    }

    public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId)
    {
        return null;
    }

    public MetadataIcon getIcon(IDataLayerContext context, String iconId)
    {
        return null;
    }

    class GetParametersState
    {
        public DataLayerPropertyDescriptorListSuccessBlock handler;
    }

    /**
     * Reports that no parameters exist, via an empty list delivered through the executor.
     */
    public TaskHandle getParameters(final IDataLayerContext context,
                                    MetadataProviderParametersRequest request,
                                    DataLayerPropertyDescriptorListSuccessBlock handler,
                                    final DataLayerErrorBlock errorHandler)
    {
        final GetParametersState state = new GetParametersState();
        state.handler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.handler.invoke(new ArrayList<PropertyDescriptor>());
            }
        }, errorHandler);

        return new TaskHandle();
    }

    class GetParameterValuesState
    {
        public DataLayerValueDescriptorListSuccessBlock handler;
    }

    /**
     * Same empty, asynchronous answer as getParameters, for parameter values.
     */
    public TaskHandle getParameterValues(final IDataLayerContext context,
                                         MetadataProviderParameterValuesRequest request,
                                         DataLayerValueDescriptorListSuccessBlock handler,
                                         final DataLayerErrorBlock errorHandler)
    {
        final GetParameterValuesState state = new GetParameterValuesState();
        state.handler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.handler.invoke(new ArrayList<>());
            }
        }, errorHandler);

        return new TaskHandle();
    }

    /**
     * Builds a fresh descriptor on each call: an OAuth-only container in the CRM group, keyed by
     * getProviderId and named by getProviderLocalizedName.
     */
    public ProviderMetadata getProviderMetadata(IDataLayerContext context)
    {
        ProviderMetadata metadata = new ProviderMetadata();

        metadata.setIsOAuthBased(true);
        metadata.setDisplayName(getProviderLocalizedName());
        metadata.setGroupId("GROUP-CUSTOMER-RELATIONSHIP-MANAGERS");
        metadata.setId(getProviderId());
        metadata.setIsContainer(true);
        metadata.setIsResourceBased(false);
        metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setAllowsOAuthAccountType(true);
        // Generic accounts are turned off, so only OAuth accounts can be attached.
        metadata.setAllowsGenericAccountType(false);
        ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
        // The data source carries a single string property, named by
        // smcTenantSubdomainPropertyName.
        properties.add(ProvidersHelper.createPropertyDescriptor(SalesForceMarketingCloudProviderModel.smcTenantSubdomainPropertyName,
                                                                PropertyDescriptorType.STRING1,
                                                                true));
        metadata.setDataSourceProperties(properties);

        metadata.setIsMultidimensional(true);

        return metadata;
    }

    /**
     * Looks up the provider id as a localization key in this provider's context, so subclasses
     * with different ids get different names.
     */
    protected String getProviderLocalizedName()
    {
        return NativeDataLayerLocalizeUtil.localizeWithContext(this, getProviderId());
    }

    /**
     * If the data source already records an account, browsing starts at that account, rebuilt from
     * its stored id and name; otherwise it starts at the generic root item.
     */
    public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
    {
        BaseDataSource ds = request.getDataSource();
        if (SalesForceMarketingCloudProviderModel.hasAccountId(ds))
        {
            String accountId = SalesForceMarketingCloudProviderModel.getAccountId(ds);
            String accountName = SalesForceMarketingCloudProviderModel.getAccountName(ds);
            DataSourceItem dsItem = SalesForceMarketingCloudProviderModel.createAccountDataSourceItem(ds, accountId, accountName);
            return SalesForceMarketingCloudProviderModel.createAccountMetadataItem(ds, dsItem);
        }

        return SalesForceMarketingCloudProviderModel.createRootMetadataItem(ds);
    }

    /**
     * Fetches the accounts for a data source item and must pass a list of BaseDataSourceItem to
     * successHandler, or report through errorHandler; its handle is returned from getChildren.
     */
    protected abstract TaskHandle getAccounts(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, MetadataItem parentItem, DataLayerListSuccessBlock successHandler, DataLayerErrorBlock errorHandler);
    /**
     * Returns the object types under an account as BaseDataSourceItem entries; called
     * synchronously, so it must not block on remote work.
     */
    protected abstract ArrayList getObjectTypes(BaseDataSource dataSource);
}
