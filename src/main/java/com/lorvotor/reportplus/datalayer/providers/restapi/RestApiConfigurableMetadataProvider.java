/*
 * Builds the metadata tree for a REST API data source when the configuration declares a hierarchy,
 * and otherwise defers to RestApiMetadataProvider. getRoot returns a root bound to a single data
 * source item when the data source properties already hold the secondary id, or else a container.
 * getChildren loads that container's children by fetching every hierarchy field through a
 * RestApiConnector built from the hierarchy configuration. Each row of the resulting table becomes
 * a MetadataItem. Column 0 gives its identifier, column 1 its display name, and any further
 * columns become properties. Subclasses can filter children through isValidChildren and handle
 * errors through interceptError.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataColumn;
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
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.ArrayList;

public class RestApiConfigurableMetadataProvider extends RestApiMetadataProvider {
    private Configuration _configuration;
    protected Configuration setConfiguration(Configuration value) {
        _configuration = value;
        return value;
    }
    protected Configuration getConfiguration() {
        return _configuration;
    }
    /**
     * Built from the hierarchy configuration, not the full one, so it fetches the rows that list
     * the hierarchy's children.
     */
    private RestApiConnector _connector;
    protected RestApiConnector setConnector(RestApiConnector value) {
        _connector = value;
        return value;
    }
    protected RestApiConnector getConnector() {
        return _connector;
    }
    private String _providerId;

    /**
     * The configuration must be set first, because the connector is built from getConfiguration().
     */
    public RestApiConfigurableMetadataProvider(String providerId, Configuration configuration) {
        setConfiguration( configuration);
        setConnector (new RestApiConnector(getConfiguration().getHierarchyConfiguration()));
        _providerId = providerId;
    }

    protected String getProviderId() {
        return _providerId;
    }

    public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
        ProviderMetadata metadata = super.getProviderMetadata(context);
        // Starts from the base metadata and only adds the OAuth flag.
        metadata.setIsOAuthBased(true);
        return metadata;
    }

    public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
    {
        if (getConfiguration().getHasHierarchy())
        {
            BaseDataSource dataSource = request.getDataSource();
            MetadataItem root = new MetadataItem();
            root.setDataSource( dataSource);
            root.setId(dataSource.getId());
            root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
            // The secondary id property is present: the data source already names one item, so the
            // root is a leaf bound to it.
            if (dataSource.getProperties().containsKey(getConfiguration().getSecondaryDataSourceIdProperty()))
            {
                // The display name property, when set, serves as both title and subtitle; without
                // it the data source's description and subtitle are used.
                String subTitle = (String)dataSource.getProperties().getObjectValue(EngineConstants.displayNamePropertyName);
                String title = subTitle;
                if (subTitle == null)
                {
                    title = dataSource.getDescription();
                    subTitle = dataSource.getSubtitle();
                }
                root.setDataSourceItem(dataSourceItem(title, subTitle, (String)dataSource.getProperties().getObjectValue(getConfiguration().getSecondaryDataSourceIdProperty()), root.getId(), dataSource.getProperties()));
                root.setDisplayName(root.getDataSourceItem().getTitle());
            }
            else
            {
                // No secondary id yet, so the root is a container whose items come from
                // getChildren.
                root.setIsContainer(true);
            }
            return root;
        }
        else
            return super.getRoot(context, request);
    }

    /**
     * Builds the item that ties an identifier to its parent data source id. Tabular data is marked
     * unavailable when the configuration is an XMLA pretender. The properties are passed through
     * CloneUtils.cloneDictionary rather than set directly.
     */
    private DataSourceItem dataSourceItem(String title, String subTitle, String identifier, String dsId, NativeTypedDictionary properties)
    {
        DataSourceItem dsi = new DataSourceItem();
        dsi.setId(identifier);
        dsi.setDataSourceId(dsId);
        dsi.setHasTabularData(!getConfiguration().getIsXmlaPretender());
        dsi.setTitle(title);
        dsi.setSubtitle(subTitle);
        dsi.setProperties(CloneUtils.cloneDictionary(properties));
        return dsi;
    }

    public TaskHandle getChildren(final IDataLayerContext context, final MetadataProviderChildrenRequest request, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        if (getConfiguration().getHasHierarchy())
        {
            final IDataLoader loader = context.getDataset().getNewDataLoader(false, false, request.getContext().getUserContext());
            // Requests every hierarchy field, passing null for the other optional arguments, and
            // reads the result from the new loader's dataset once loading succeeds.
            return getConnector().loadData(context, request.getContext(), getConfiguration().getHierarchyConfiguration().allFieldNames(), null, request.getDataSource(), null, loader, new DataLayerSuccessBlock()
            {
                public void invoke()
                {
                    loader.getDataset().getTabularData(context, request.getContext(), 0, new DataLayerInMemoryTableSuccessBlock()
                    {
                        public void invoke(InMemoryDataTable table)
                        {
                            // Turns each row into a child item, so an empty table yields an empty
                            // list for the handler.
                            ArrayList<MetadataItem> mitemList = new ArrayList<MetadataItem>();
                            for (int i = 0; i < table.getRowCount(); i++)
                            {
                                MetadataItem mi = new MetadataItem();    
                                mi.setDataSource(request.getDataSource());
                                mi.setDisplayName(NativeDataLayerUtility.cellValueToString(table.getDataColumn(1).getObjectValue(i)));
                                // The identifier column is cast to String, so that column's values
                                // must be strings or null.
                                String identifier = (String)table.getDataColumn(0).getObjectValue(i);
                                // Storing the identifier under the secondary id property is what
                                // lets getRoot treat a data source with these properties as a
                                // leaf.
                                mi.getProperties().setObjectValue(getConfiguration().getSecondaryDataSourceIdProperty(), identifier);
                                // Starts at column 2 because columns 0 and 1 were already used for
                                // the identifier and display name.
                                for (int j = 2; j < table.getDataColumns().size(); j++)
                                {
                                    DataColumn dc = table.getDataColumn(j);
                                    mi.getProperties().setObjectValue(dc.name, dc.getObjectValue(i));
                                }
                                // The display name doubles as title and subtitle; the item's
                                // properties already include the secondary id and the extra
                                // columns.
                                mi.setDataSourceItem(dataSourceItem(mi.getDisplayName(), mi.getDisplayName(), identifier, request.getDataSource().getId(), mi.getProperties()));
                                mi.setId(identifier);
                                if (isValidChildren(mi))
                                    mitemList.add(mi);
                            }
                            handler.invoke(mitemList);
                        }
                    }, errorHandler);
                }
            }, new DataLayerErrorBlock()
            {
                public void invoke(ReportPlusError e)
                {
                    // Load errors go through the hook, so subclasses can replace or swallow them.
                    interceptError(e, errorHandler);
                }
            });
        }
        else
            return super.getChildren(context, request, handler, errorHandler);
    }

    /**
     * Hook for subclasses to drop rows; every row is kept here.
     */
    protected boolean isValidChildren(MetadataItem mi) {
        return true;
    }

    /**
     * Hook for subclasses; the error is passed on unchanged here.
     */
    protected void interceptError(ReportPlusError e, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(e);
    }		
}
