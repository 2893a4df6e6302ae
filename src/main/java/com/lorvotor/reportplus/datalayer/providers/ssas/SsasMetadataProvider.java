/*
 * Exposes an Analysis Services server as a browsable metadata tree: a data source contains
 * catalogs, and each catalog contains cubes that carry data. getProviderMetadata describes the
 * connection settings, where a Native or HTTP mode decides whether host and port or a URL apply.
 * getRoot starts the tree at the data source, or directly at a catalog when the data source names
 * one. getChildren runs on the context's task executor, obtains authentication through
 * AzureASTokenUtils, and asks the native client for DBSCHEMA_CATALOGS or MDSCHEMA_CUBES rows,
 * which parseCatalog and parseCube turn into items. Parameter and additional-item requests answer
 * asynchronously with empty lists.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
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
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorScope;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.ValueDescriptor;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.AzureASTokenUtils;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SDK-model hooks required by ISdkModelAware do nothing here; all real work is in the
 * metadata-provider methods.
 */
public class SsasMetadataProvider implements IMetadataProvider, ISdkModelAware
{
    /**
     * Serves both as the provider id in the metadata and as the localization key for the
     * provider's display name.
     */
    public static final String ProviderId = "ANALYSISSERVICES";

    /**
     * Only read by getProviderMetadata, where it becomes the OAuth-based flag; it does not change
     * how queries are made in this class.
     */
    private boolean isAzureAS;
    /**
     * Performs the schema queries in getChildren; this class only builds requests and converts the
     * returned rows.
     */
    private ISsasNativeClient client;

    public SsasMetadataProvider(boolean isAzureAS, ISsasNativeClient client)
    {
        this.isAzureAS = isAzureAS;
        this.client = client;
    }

    /**
     * No preparation is needed for this provider, so the item is left as it is;
     * unprepareForSdkModel is likewise empty.
     */
    public void prepareForSdkModel(MetadataItem metadataItem)
    {
    }

    public void unprepareForSdkModel(MetadataItem mi)
    {
    }

    /**
     * Builds a fresh descriptor on each call, listing four connection properties in the order
     * mode, host, port, URL, and marks the provider as multidimensional and as a container without
     * blending support.
     */
    public ProviderMetadata getProviderMetadata(IDataLayerContext context)
    {
        ProviderMetadata metadata = new ProviderMetadata();
        metadata.setDisplayName(this.getProviderLocalizedName());
        metadata.setGroupId("GROUP-DATASTORES");
        metadata.setId(ProviderId);
        metadata.setIsContainer(true);
        metadata.setIsResourceBased(false);
        metadata.setIsOAuthBased(this.isAzureAS);
        metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIsBlendingSupported(false);
        metadata.setIsMachineLearningIntegrationSupported(false);

        ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();

        // Mode is required, defaults to Native and accepts exactly the two values added below,
        // each with a localized label.
        PropertyDescriptor modeProperty = ProvidersHelper.createPropertyDescriptor(EngineConstants.modePropertyName, PropertyDescriptorType.STRING1, true);
        modeProperty.setDefaultValue("Native");
        modeProperty.setValidValues(new ArrayList<ValueDescriptor>());
        modeProperty.getValidValues().add(new ValueDescriptor("Native", NativeDataLayerLocalizeUtil.localizeWithContext(this, "Native")));
        modeProperty.getValidValues().add(new ValueDescriptor("HTTP", NativeDataLayerLocalizeUtil.localizeWithContext(this, "HTTP")));
        properties.add(modeProperty);

        // These scopes make a property apply only when the mode property holds the given value:
        // host and port under Native, URL under HTTP.
        PropertyDescriptorScope nativeScope = new PropertyDescriptorScope(EngineConstants.modePropertyName, "Native");
        PropertyDescriptorScope httpScope = new PropertyDescriptorScope(EngineConstants.modePropertyName, "HTTP");

        PropertyDescriptor hostProperty = ProvidersHelper.createPropertyDescriptor(EngineConstants.hostPropertyName, PropertyDescriptorType.STRING1, true);
        hostProperty.setScope(nativeScope);
        properties.add(hostProperty);

        // The port is not required; when it is left empty the default of 2383 set below is used.
        PropertyDescriptor portProperty = ProvidersHelper.createPropertyDescriptor(EngineConstants.portPropertyName, PropertyDescriptorType.INT, false);
        portProperty.setDefaultValue(2383);
        portProperty.setScope(nativeScope);
        properties.add(portProperty);

        PropertyDescriptor urlProperty = ProvidersHelper.createPropertyDescriptor(EngineConstants.urlPropertyName, PropertyDescriptorType.STRING1, true);
        urlProperty.setScope(httpScope);
        properties.add(urlProperty);

        metadata.setDataSourceProperties(properties);
        metadata.setIsMultidimensional(true);
        return metadata;
    }

    /**
     * Holds the handler so the anonymous async block can reach it after this method has returned.
     */
    class GetAdditionalMetadataItemsState
    {
        public DataLayerMetadataItemListSuccessBlock handler;
    }

    /**
     * Has no additional items to offer: it schedules a block that passes an empty list to the
     * handler and returns a new TaskHandle straight away, before that block runs.
     */
    public TaskHandle getAdditionalMetadataItems(final IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        GetAdditionalMetadataItemsState state = new GetAdditionalMetadataItemsState();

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
     * Carries the request, callbacks and derived values across the three nested callbacks of
     * getChildren; dataSource and catalog are filled in only once the async block runs.
     */
    class GetChildrenState
    {
        public BaseDataSource dataSource;
        public String catalog;
        public IDataLayerContext context;
        public MetadataProviderChildrenRequest request;
        public DataLayerMetadataItemListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Returns immediately while the work continues on the executor: derive the catalog from the
     * parent, authenticate, then query either the catalog list or the cubes of one catalog.
     * Results and errors reach the caller only through handler and errorHandler.
     */
    public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        GetChildrenState state = new GetChildrenState();

        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {

            public void invoke()
            {
                state.dataSource = state.request.getDataSource();

                final MetadataItem parentItem = state.request.getParentItem();
                String parentType = parentItem.getItemType();
                // A null catalog selects the catalog listing below; a non-null one selects the
                // cube listing for that catalog.
                state.catalog = null;

                // A catalog item's id is its catalog name, as set by parseCatalog, so the id is
                // used as the catalog directly.
                if (parentType.equals(SsasProviderModel.catalogItemType))
                {
                    state.catalog = state.request.getParentItem().getId();
                }
                else if (parentType.equals("METADATA-ITEM-TYPE-DATASOURCE"))
                {
                    // A data-source parent may name a catalog in its properties; when that value
                    // is null the catalog stays null and the catalogs are listed instead.
                    state.catalog = (String)parentItem.getProperties().getObjectValue(EngineConstants.ssasCatalogPropertyName);
                }
                else
                {
                    // Any other parent type is reported as an error, and the early return means no
                    // authentication or query is attempted.
                    state.errorHandler.invoke(new ReportPlusError("Invalid item type: " + parentType));
                    return;
                }

                // The query runs inside the authentication callback so the client receives the
                // resolved AuthenticationInfo; the TaskHandle from the client call is what this
                // callback returns.
                AzureASTokenUtils.runWithAuthenticationInfo(
                    state.context, state.request.getContext(), state.dataSource, false, true, new DataLayerAuthenticatedSuccessBlock() {

                    @Override
                    public TaskHandle invoke(AuthenticationInfo authenticationInfo)
                    {
	                    // We want to get catalogs for this data source
                        if (state.catalog == null)
                        {
                            // No restrictions are passed, so every catalog row the server reports
                            // is returned; each row arrives as a HashMap keyed by column name.
                            return SsasMetadataProvider.this.client.getSchemaDataset(state.context, state.request.getContext(), state.dataSource, authenticationInfo, "DBSCHEMA_CATALOGS", null, new DataLayerListSuccessBlock()
                            {
                                @SuppressWarnings("unchecked")
                                @Override
                                public void invoke(ArrayList list)
                                {
                                    int size = list.size();
                                    ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();

                                    for (int i = 0; i < size; i++)
                                    {
                                        HashMap properties = (HashMap)list.get(i);

                                        // Rows without the catalog column, or with an empty value,
                                        // are skipped rather than producing an unnamed item.
                                        String catalogProp = properties.containsKey(EngineConstants.ssasCatalogPropertyName) ? (String)properties.get(EngineConstants.ssasCatalogPropertyName) : null;

                                        if (!StringHelper.isNullOrEmpty(catalogProp))
                                        {
                                            MetadataItem catalogItem = SsasMetadataProvider.this.parseCatalog(catalogProp, state.dataSource);
                                            result.add(catalogItem);
                                        }
                                    }

                                    // The handler gets the list even when no rows qualified, in
                                    // which case it is empty.
                                    state.handler.invoke(result);
                                }
                            }, state.errorHandler);
                        }
                        else
                        {
                            // we want info about the cubes for this catalog.
                            HashMap restrictions = new HashMap();

                            // Restricting on the catalog column limits MDSCHEMA_CUBES to the cubes
                            // of the chosen catalog.
                            restrictions.put(EngineConstants.ssasCatalogPropertyName, state.catalog);

                            return SsasMetadataProvider.this.client.getSchemaDataset(state.context, state.request.getContext(), state.dataSource, authenticationInfo, "MDSCHEMA_CUBES", restrictions, new DataLayerListSuccessBlock()
                            {
                                @SuppressWarnings("unchecked")
                                @Override
                                public void invoke(ArrayList list)
                                {
                                    int size = list.size();
                                    ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();

                                    for (int i = 0; i < size; i++)
                                    {
                                        // parseCube yields null for rows lacking a cube or catalog
                                        // name, and those rows are left out of the result.
                                        MetadataItem cubeItem = SsasMetadataProvider.this.parseCube(state.dataSource, (HashMap)list.get(i));

                                        if (cubeItem != null)
                                        {
                                            result.add(cubeItem);
                                        }
                                    }

                                    state.handler.invoke(result);
                                }
                            }, state.errorHandler);
                        }
                    }
                }, state.errorHandler);
            }

        }, state.errorHandler);

        // This handle is created here and is separate from the handle the client call returns
        // inside the callback.
        return new TaskHandle();
    }

    /**
     * Reads the catalog under catalogPropertyName, a different constant from the
     * ssasCatalogPropertyName used elsewhere in this class. With no catalog the root is a
     * container for the whole data source, using its id and description; otherwise the root is
     * that catalog's item, so browsing starts at its cubes.
     */
    public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
    {
        String catalogProp = (String)request.getDataSource().getProperties().getObjectValue(EngineConstants.catalogPropertyName);

        if (catalogProp == null)
        {
            MetadataItem root = new MetadataItem();

            root.setDataSource(request.getDataSource());
            root.setDataSourceItem(null);
            root.setHasData(false);
            root.setHasResource(false);
            root.setIsContainer(true);
            root.setId(request.getDataSource().getId());
            root.setDisplayName(request.getDataSource().getDescription());
            root.setGroupId("GROUP-DATASTORES");
            root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
            root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");

            return root;
        }
        else
        {
            return this.parseCatalog(catalogProp, request.getDataSource());
        }
    }

    private String getProviderLocalizedName()
    {
        return NativeDataLayerLocalizeUtil.localizeWithContext(this, ProviderId);
    }

    /**
     * Reports "Not implemented" synchronously through the error handler and returns null, so
     * callers must not rely on a returned item.
     */
    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
        return null;
    }

    /**
     * Returns null for any group id; getIcon below does the same for any icon id.
     */
    public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId)
    {
        return null;
    }

    public MetadataIcon getIcon(IDataLayerContext context, String iconId)
    {
        return null;
    }

    /**
     * Holds the handler for the async block in getParameters.
     */
    class GetParametersState
    {
        public DataLayerPropertyDescriptorListSuccessBlock handler;
    }

    /**
     * Cubes expose no parameters here: an empty list is delivered asynchronously and a new handle
     * returned immediately.
     */
    @Override
    public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        GetParametersState state = new GetParametersState();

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

    /**
     * Holds the handler for the async block in getParameterValues.
     */
    class GetParameterValuesState
    {
        public DataLayerValueDescriptorListSuccessBlock handler;

    }

    /**
     * Works like getParameters, delivering an empty value list on the executor.
     */
    public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        GetParameterValuesState state = new GetParameterValuesState();

        state.handler = handler;

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke()
            {

                state.handler.invoke(new ArrayList<ValueDescriptor>());
            }
        }, errorHandler);

        return new TaskHandle();
    }

    /**
     * Builds a data-bearing leaf for one MDSCHEMA_CUBES row, or null when the cube or catalog name
     * is missing or empty. For cube "Orders" in catalog "Sales" the id becomes "Sales_Orders",
     * which keeps equally named cubes in different catalogs apart.
     */
    @SuppressWarnings("unchecked")
    private MetadataItem parseCube(BaseDataSource ds, HashMap values)
    {
        String cubeName = values.containsKey(EngineConstants.ssasCubePropertyName) ? (String)values.get(EngineConstants.ssasCubePropertyName) : null;
        String catalogName = values.containsKey(EngineConstants.ssasCatalogPropertyName) ? (String)values.get(EngineConstants.ssasCatalogPropertyName) : null;

        if (StringHelper.isNullOrEmpty(cubeName) || StringHelper.isNullOrEmpty(catalogName))
        {
            return null;
        }

        MetadataItem cube = new MetadataItem();

        cube.setDisplayName(cubeName);
        cube.setDataSource(ds);
        cube.setHasData(true);
        cube.setHasResource(false);
        cube.setId(catalogName + "_" + cubeName);
        cube.setIsContainer(false);
        cube.setItemType(SsasProviderModel.cubeItemType);

        // The DataSourceItem records cube and catalog under the generic cube and catalog property
        // names and points back to the data source by id; it is marked as having neither tabular
        // data nor an asset.
        DataSourceItem dsItem = new DataSourceItem();

        dsItem.setHasTabularData(false);
        dsItem.setHasAsset(false);
        dsItem.setId(cube.getId());
        dsItem.setTitle(cubeName);
        dsItem.getProperties().setObjectValue(EngineConstants.cubePropertyName, cubeName);
        dsItem.getProperties().setObjectValue(EngineConstants.catalogPropertyName, catalogName);

        dsItem.setDataSourceId(ds.getId());

        cube.setDataSourceItem(dsItem);

        return cube;
    }

    /**
     * Produces a container item whose id, display name and stored catalog property all equal the
     * given name. Because the id is the name, getChildren can use it as the catalog when this item
     * is later the parent.
     */
    private MetadataItem parseCatalog(String name, BaseDataSource dataSource)
    {
        MetadataItem catalogItem = new MetadataItem();

        catalogItem.setDataSource(dataSource);
        catalogItem.setDisplayName(name);
        catalogItem.setGroupId(SsasProviderModel.catalogGroupId);
        catalogItem.setHasData(false);
        catalogItem.setHasResource(false);
        catalogItem.setIconId(SsasProviderModel.catalogItemType);
        catalogItem.setId(name);
        catalogItem.setIsContainer(true);
        catalogItem.setItemType(SsasProviderModel.catalogItemType);

        catalogItem.getProperties().setObjectValue(EngineConstants.ssasCatalogPropertyName, name);

        return catalogItem;
    }
}
