/*
 * Lists Google Analytics 4 accounts and their properties as a two-level metadata tree, and
 * supplies the account and property choices for data source settings. Accounts come from the base
 * REST provider, which is driven by the accounts configuration. Each returned account is retyped
 * to propertiesItemType and marked as a container, so expanding one sends getChildren to a second
 * connector built from the properties configuration. Both connectors fill a loader, whose dataset
 * is then read as a table: column 0 becomes the item id and column 1 its display name. Connector
 * errors pass through interceptError before they reach the caller.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.GoogleOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderAdditionalMetadataRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.InMemoryDataLoader;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.Configuration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfigurableMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConnector;

import java.util.ArrayList;
import java.util.HashMap;

// Google Analytics metadata provider
// Account select is handled by the generic restapi provider.
// Property select is handled with a separate properties configuration and connector
public class GoogleAnalytics4MetadataProvider extends RestApiConfigurableMetadataProvider {

    /**
     * Built once in the constructor and shared by getChildren and getAdditionalMetadataItems; the
     * connector reads this same configuration, whose allFieldNames are passed to each load.
     */
    private RestApiConfiguration _propertiesConfiguration;
    private RestApiConnector _propertiesConnector;

    /**
     * The accounts configuration comes from a static method because it must exist before the super
     * constructor runs, when no instance fields can be used yet.
     */
    public GoogleAnalytics4MetadataProvider() {
        super(ProviderKeys.googleAnalytics4ProviderKey, createAccountsConfiguration());
        _propertiesConfiguration = createPropertiesConfiguration();
        _propertiesConnector = new RestApiConnector(_propertiesConfiguration);
    }

    /**
     * Registers a prefix remover prototype under the key "prefix-remover-value-converter" in the
     * configuration extension prototypes, then builds the accounts Configuration from the bundled
     * JSON resource. The configuration is keyed by accountIdProperty and authenticates through
     * Google OAuth for the GA4 cloud type.
     */
    private static Configuration createAccountsConfiguration() {
        HashMap protos = new HashMap();
        protos.put("prefix-remover-value-converter", new GoogleAnalytics4PrefixRemoverValueConverter());

        HashMap customParams = new HashMap();
        customParams.put("configurationExtensionsPrototypes", protos);


        String cfgJsonStr = NativeConnectorsUtility.loadResource(GoogleAnalytics4MetadataProvider.class, "googleAnalytics4-accounts.json");
        HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
        Configuration configuration = new Configuration(GoogleAnalytics4ProviderModel.accountIdProperty, cfgJson, customParams, new GoogleOAuthProvider(null, CloudProviderType.GOOGLE_ANALYTICS4));
		// Marks the accounts configuration as an XMLA pretender, which matches the model
		// implementing IXmlaPretenderProviderModel.
		configuration.setIsXmlaPretender(true);
        return configuration;
    }

    /**
     * Registers the same prototype as the accounts configuration, but builds a plain
     * RestApiConfiguration with no id property and no XMLA flag; it never goes to the base class
     * and is used only by _propertiesConnector.
     */
    private static RestApiConfiguration createPropertiesConfiguration() {
        HashMap protos = new HashMap();
        protos.put("prefix-remover-value-converter", new GoogleAnalytics4PrefixRemoverValueConverter());

        HashMap customParams = new HashMap();
        customParams.put("configurationExtensionsPrototypes", protos);


        String cfgJsonStr = NativeConnectorsUtility.loadResource(GoogleAnalytics4MetadataProvider.class, "googleAnalytics4-account-properties.json");
        HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
        RestApiConfiguration configuration = new RestApiConfiguration(cfgJson, customParams, new GoogleOAuthProvider(null, CloudProviderType.GOOGLE_ANALYTICS4));



        return configuration;
    }


    /**
     * Holds the call's arguments and the loader created during the call, so the nested
     * asynchronous callbacks can reach them once the load finishes.
     */
    class GetChildrenClosure {
        public IDataLoader loader;
        public IDataLayerContext context;
        public MetadataProviderChildrenRequest request;
        public DataLayerMetadataItemListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    @Override
    public TaskHandle getChildren(final IDataLayerContext context , final MetadataProviderChildrenRequest request , final DataLayerMetadataItemListSuccessBlock handler , final DataLayerErrorBlock errorHandler)
    {
        GetChildrenClosure closure = new GetChildrenClosure();
        closure.context = context;
        closure.request = request;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        // Only account items carry propertiesItemType, because the else branch sets it on them, so
        // this branch loads properties. Every other parent, including the root, goes to the base
        // class, which lists accounts.
        if (closure.request.getParentItem().getItemType().equals(GoogleAnalytics4ProviderModel.propertiesItemType))
        {
            // A fresh loader is taken from the dataset for each request; the connector fills it,
            // and its dataset is read back in the success block.
            closure.loader = closure.context.getDataset().getNewDataLoader(false, false, closure.request.getContext().getUserContext());
            // Loads every field of the properties configuration and passes the account's data
            // source item to the connector.
            return _propertiesConnector.loadData(closure.context,
                    closure.request.getContext(),
                    _propertiesConfiguration.allFieldNames(),
                    null,
                    closure.request.getDataSource(),
                    closure.request.getParentItem().getDataSourceItem(),
                    closure.loader,
                    new DataLayerSuccessBlock()
                    {
                        @Override
                        public void invoke() {
                            // Runs only after loadData reports success, so the loader's dataset
                            // already holds the property rows.
                            closure.loader.getDataset().getTabularData(closure.context,
                                    closure.request.getContext(),
                                    0,
                                    new DataLayerInMemoryTableSuccessBlock() {
                                        public void invoke(InMemoryDataTable table) {
                                            ArrayList<MetadataItem> mitemList = new ArrayList();
                                            for (int i = 0; i < table.getRowCount(); i++) {
                                                // Column order in the properties configuration
                                                // matters: the first field must be the id, as a
                                                // String (the cast fails otherwise), and the second
                                                // field the name. The name goes through
                                                // cellValueToString, so any cell type is accepted
                                                // there.
                                                String propertyId = (String)table.getDataColumn(0).getObjectValue(i);
                                                String propertyName = NativeDataLayerUtility.cellValueToString(table.getDataColumn(1).getObjectValue(i));

                                                MetadataItem mi = new MetadataItem();
                                                mi.setId(propertyId);
                                                mi.setDisplayName(propertyName);
                                                mi.setDataSource(closure.request.getDataSource());
                                                // The account id is read from the parent account
                                                // item, and the account's display name becomes the
                                                // subtitle. The metadata item's own properties
                                                // dictionary is handed over as the data source
                                                // item's properties.
                                                mi.setDataSourceItem(createPropertyDataSourceItem(propertyId,
                                                        propertyName,
                                                        closure.request.getDataSource().getId(),
                                                        getAccountId(closure.request.getParentItem()),
                                                        closure.request.getParentItem().getDisplayName(), mi.getProperties()));
                                                mitemList.add(mi);
                                            }
                                            // The handler is called once with the whole list; a
                                            // table with zero rows yields an empty list.
                                            closure.handler.invoke(mitemList);
                                        }
                                    },
                                    closure.errorHandler);
                        }
                    },
                    new DataLayerErrorBlock()
                    {
                        @Override
                        public void invoke(ReportPlusError e) {
                            // Errors are passed through interceptError before they reach the
                            // caller's handler.
                            interceptError(e, closure.errorHandler);
                        }
                    });
        } else {
            // The base class lists the accounts; an account's children are its properties
            return super.getChildren(closure.context, closure.request, new DataLayerMetadataItemListSuccessBlock() {
                public void invoke(ArrayList<MetadataItem> accounts) {
                    for (MetadataItem account : accounts) {
                        // This retyping is what makes the branch above fire when the user later
                        // expands one of these accounts.
                        account.setItemType(GoogleAnalytics4ProviderModel.propertiesItemType);
                        account.setIsContainer(true);
                    }
                    closure.handler.invoke(accounts);
                }
            }, closure.errorHandler);
        }
    }

    /**
     * Builds a non-tabular item for one property. The model setters write the account id, property
     * id and property name under the same keys that the model's static getters read back later.
     */
    private DataSourceItem createPropertyDataSourceItem(
            String propertyId,
            String propertyName,
            String dsId,
            String accountId,
            String accountName,
            NativeTypedDictionary properties
    )
    {
        DataSourceItem dsi = new DataSourceItem();
        dsi.setId(propertyId);
        dsi.setDataSourceId(dsId);
        dsi.setHasTabularData(false);
        dsi.setTitle(propertyName);
        dsi.setSubtitle(accountName);
        dsi.setProperties(properties);

        GoogleAnalytics4ProviderModel.setAccountId(dsi, accountId);
        GoogleAnalytics4ProviderModel.setPropertyId(dsi, propertyId);
        GoogleAnalytics4ProviderModel.setPropertyName(dsi, propertyName);

        return dsi;
    }

    private String getAccountId(MetadataItem metadataItem) {
        return getPropertyValue(metadataItem, GoogleAnalytics4ProviderModel.accountIdProperty);
    }

    /**
     * Looks first in the item's data source item and then in its data source, and returns null
     * when neither holds the key. The value is cast to String.
     */
    private String getPropertyValue(MetadataItem metadataItem, String property) {
        if (metadataItem.getDataSourceItem() != null && metadataItem.getDataSourceItem().getProperties().containsKey(property))
            return (String)metadataItem.getDataSourceItem().getProperties().getObjectValue(property);
        if (metadataItem.getDataSource() != null && metadataItem.getDataSource().getProperties().containsKey(property))
            return (String)metadataItem.getDataSource().getProperties().getObjectValue(property);
        return null;
    }

    //Customize provider metadata
    @Override
    public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
        // Starts from the base metadata but replaces its data source property list with a new
        // list. Exactly two descriptors follow, account and then property, and any descriptors the
        // base class supplied are discarded.
        ProviderMetadata pm = super.getProviderMetadata(context);
        pm.setAllowsGenericAccountType(false);
        pm.setDataSourceProperties(new ArrayList<PropertyDescriptor>());

        // Account
        PropertyDescriptor gaAccountProperty = new PropertyDescriptor();
        gaAccountProperty.setName(GoogleAnalytics4ProviderModel.accountIdProperty);
        gaAccountProperty.setDescription("Account");
        gaAccountProperty.setIsRequired(true);
        // The descriptor names are the same strings that getAdditionalMetadataItems matches
        // against request.getParameterName() when it fills in the dynamic values.
        gaAccountProperty.setHasDynamicValidValues(true);
        gaAccountProperty.setType(PropertyDescriptorType.STRING1);
        pm.getDataSourceProperties().add(gaAccountProperty);

        // Property, depends on the selected account
        PropertyDescriptor propertyIdProperty = new PropertyDescriptor();
        propertyIdProperty.setName(GoogleAnalytics4ProviderModel.propertyIdProperty);
        propertyIdProperty.setDescription("Property");
        propertyIdProperty.setIsRequired(true);
        propertyIdProperty.setHasDynamicValidValues(true);
        propertyIdProperty.setType(PropertyDescriptorType.STRING1);
        propertyIdProperty.setDependencies(new ArrayList<String>());
        // The property list depends on the selected account, so the account must be chosen first.
        propertyIdProperty.getDependencies().add(gaAccountProperty.getName());
        pm.getDataSourceProperties().add(propertyIdProperty);

        return pm;
    }

    /**
     * Closure for getMetadataItemsFromInternalConnector; the loader is supplied by the caller
     * rather than created here.
     */
    class GetMetadataItemsFromInternalConnectorClosure {
        public IDataLayerContext context;
        public MetadataProviderAdditionalMetadataRequest request;
        public DataLayerMetadataItemListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        public InMemoryDataLoader loader;
    }

    /**
     * Runs one connector load with the given fields and the request's authentication info, passing
     * no data source item. It then maps each table row to a bare MetadataItem: column 0 is the id
     * and column 1 the display name. Unlike getChildren, it sets no data source, data source item
     * or item type.
     */
    private TaskHandle getMetadataItemsFromInternalConnector(
            RestApiConnector connector,
            ArrayList<String> fields,
            final IDataLayerContext context,
            final MetadataProviderAdditionalMetadataRequest request,
            final DataLayerMetadataItemListSuccessBlock handler,
            final DataLayerErrorBlock errorHandler,
            final InMemoryDataLoader loader)
    {
        GetMetadataItemsFromInternalConnectorClosure closure = new GetMetadataItemsFromInternalConnectorClosure();
        closure.context = context;
        closure.request = request;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        closure.loader = loader;
        // This loadData call also takes the request's authentication info, which sits between the
        // loader and the success block.
        return connector.loadData(closure.context,
                closure.request.getContext(),
                fields,
                null,
                closure.request.getDataSource(),
                null,
                closure.loader,
                closure.request.getAuthenticationInfo(),
                new DataLayerSuccessBlock()
                {
                    @Override
                    public void invoke() {
                        closure.loader.getDataset().getTabularData(closure.context,
                                closure.request.getContext(),
                                0,
                                new DataLayerInMemoryTableSuccessBlock() {
                                    public void invoke(InMemoryDataTable table) {
                                        ArrayList<MetadataItem> mitemList = new ArrayList();
                                        for (int i = 0; i < table.getRowCount(); i++) {
                                            MetadataItem mi = new MetadataItem();
                                            mi.setId((String)table.getDataColumn(0).getObjectValue(i));
                                            mi.setDisplayName(NativeDataLayerUtility.cellValueToString(table.getDataColumn(1).getObjectValue(i)));
                                            mitemList.add(mi);
                                        }
                                        closure.handler.invoke(mitemList);
                                    }
                                },
                                closure.errorHandler);
                    }
                },
                new DataLayerErrorBlock()
                {
                    @Override
                    public void invoke(ReportPlusError e) {
                        interceptError(e, closure.errorHandler);
                    }
                });
    }

    // With server side data sources enabled, accounts and properties are loaded through the internal connectors
    @Override
    public TaskHandle getAdditionalMetadataItems(
            IDataLayerContext context,
            MetadataProviderAdditionalMetadataRequest request ,
            DataLayerMetadataItemListSuccessBlock handler,
            DataLayerErrorBlock errorHandler) {
        // With server side data sources disabled, choices are resolved entirely by the base class.
        if (!context.getSettings().getGeneral().getServerSideDataSourcesEnabled())
            return super.getAdditionalMetadataItems(context, request, handler, errorHandler);
        // A new in-memory loader is used for this one request and handed to whichever connector
        // runs.
        final InMemoryDataLoader loader = new InMemoryDataLoader();
        String parameterName = request.getParameterName();
        if (parameterName.equals(GoogleAnalytics4ProviderModel.accountIdProperty)) {
            // Accounts use the base class's connector with the field names of its hierarchy
            // configuration; properties use the internal properties connector and all of its
            // fields.
            return getMetadataItemsFromInternalConnector(
                    getConnector(),
                    getConfiguration().getHierarchyConfiguration().allFieldNames(),
                    context, request, handler, errorHandler, loader);
        } else if (parameterName.equals(GoogleAnalytics4ProviderModel.propertyIdProperty)) {
            return getMetadataItemsFromInternalConnector(_propertiesConnector, _propertiesConfiguration.allFieldNames(), context, request, handler, errorHandler, loader);
        } else {
            // An unknown parameter is reported synchronously through errorHandler, and an empty
            // TaskHandle is returned because no load was started.
            errorHandler.invoke(new ReportPlusError("Unknown parameter: " + parameterName));
            return new TaskHandle();
        }
    }

}
