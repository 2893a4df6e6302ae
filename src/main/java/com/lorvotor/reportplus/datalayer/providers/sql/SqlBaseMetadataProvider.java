/*
 * Builds the metadata tree that a UI browses for a SQL-style data source: a provider entry, a root
 * node, database nodes, and leaf nodes for tables, views, procedures, functions and synonyms.
 * Subclasses supply the port, icon, id and the asynchronous database and element listings, and
 * getChildren chooses between those listings by the parent item's type, turning SqlDatabaseInfo or
 * SqlElementInfo results into MetadataItem objects. getDbElements and generateSuccessBlock run a
 * list of metadata queries one after another and gather rows through addDbElements into one shared
 * list, so the handler fires once at the end. prepareForSdkModel and unprepareForSdkModel move
 * database names, ids and titles between metadata items and their data source objects, in opposite
 * directions.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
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
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;

/**
 * Abstract base for SQL metadata providers: concrete providers fill in the abstract hooks, and the
 * shared methods here do the tree building, icon selection and query chaining on top of them.
 */
public abstract class SqlBaseMetadataProvider implements IMetadataProvider , ISdkModelAware
{
    /**
     * Property key under which getChildren stores the names of tables, views and synonyms on each
     * data source item. It is assigned "Table" in the static initializer and is not final, so any
     * code that reassigns it changes the key used for every item built afterwards.
     */
    public static String PROPERTY_KEY_TABLE;

    static { PROPERTY_KEY_TABLE = "Table"; }
    
    /**
     * Returns default port number
     * @return default port number
     */
    protected abstract int getDefaultPort();
    
    /**
     * Returns main provider icon data
     * @return main provider icon
     */
    protected abstract String getMainProviderIcon();
    
    /**
     * Returns Id of the provider.
     * @return provider unique Id.
     */
    protected abstract String getProviderId();

    /**
     * Obtains from database asynchronously a collection of SqlDatabaseInfo objects, each object containing the name of the database.
     * @param context The context
     * @param requestContext Contextual object for retrieving context variables from the request
     * @param ds The data source.
     * @param authenticationInfo Authentication used for getting databases.
     * @param successHandler Successful completion handler. This will be called with the resulting collection
     * @param errorHandler Error handler.
     * @return A task handle for tracking the asynchronous request.
     */
    protected abstract TaskHandle getDatabases(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, 
            AuthenticationInfo authenticationInfo, DataLayerListSuccessBlock successHandler, 
            DataLayerErrorBlock errorHandler);
    
    /**
     * Obtains asynchronously a collection of SqlElementInfo  objects from the database
     * @param context The context
     * @param requestContext Contextual object for retrieving context variables from the request
     * @param ds The data source
     @param database - the database to obtain tables for.
     * @param successHandler Successful completion handler. This will be called with the resulting collection
     * @param errorHandler Error handler.
     * @return A task handle for tracking the asynchronous request.
     */
    protected abstract TaskHandle getTablesAndViews(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, 
            String database, DataLayerListSuccessBlock successHandler, DataLayerErrorBlock errorHandler);
    
    /**
     * Gets the provider information to be surfaced in UI.
     * @param context The context
     * @return The provider metadata.
     */
    public ProviderMetadata getProviderMetadata(IDataLayerContext context)
    {
        // The provider entry is a container, so the UI can expand it, and it is not resource
        // based; its display name comes from localizing the provider id.
        ProviderMetadata metadata = new ProviderMetadata();

        metadata.setDisplayName(getProviderLocalizedName());
        metadata.setGroupId("GROUP-DATASTORES");
        metadata.setId(getProviderId());
        // Marking the provider as a container is what lets getRoot and getChildren be reached
        // beneath it.
        metadata.setIsContainer(true);
        metadata.setIsResourceBased(false);
        metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");

        // The new data source form gets two fields: host as a STRING1 descriptor created with the
        // flag true, and port as an INT descriptor created with the flag false.
        ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
        properties.add(ProvidersHelper.createPropertyDescriptor(EngineConstants.hostPropertyName, PropertyDescriptorType.STRING1, true));

        PropertyDescriptor portProperty = ProvidersHelper.createPropertyDescriptor(EngineConstants.portPropertyName, 
                PropertyDescriptorType.INT, false);
        // The port field is prefilled with the subclass's default port, so a user who leaves it
        // alone gets that value.
        portProperty.setDefaultValue(getDefaultPort());
        properties.add(portProperty);
        metadata.setDataSourceProperties(properties);
        return metadata;
    }

    /**
     * Obtains the root metadata item for the supplied data source.
     * @param context The context
     * @param request The get root node request structure
     * @return The root metadata item
     */
    public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
    {
        // The cast to String means this property must hold a String or null. A null value yields a
        // data source node whose children are databases. A set value skips that level, and the
        // named database itself becomes the root.
        String databaseProp = (String)request.getDataSource().getProperties().getObjectValue(EngineConstants.databasePropertyName);
        if (databaseProp == null)
        {
            // Builds the data source level node: a container with no data and no data source item,
            // because its children are listed later by getChildren.
            MetadataItem root = new MetadataItem();

            root.setDataSource(request.getDataSource());
            root.setDataSourceItem(null);

            root.setHasData(false);
            root.setHasResource(false);
            root.setIsContainer(true);

            // The node's id is the data source id and its label is the data source description,
            // not a database name.
            root.setId(request.getDataSource().getId());
            root.setDisplayName(request.getDataSource().getDescription());
            root.setGroupId("GROUP-DATASTORES");
            root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
            // getChildren matches this exact item type string to treat the node as a data source
            // parent and read the database from its properties.
            root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");

            return root;
        }
        else // No need to get the database asynchronously
            return createDBItem(databaseProp, request.getDataSource());
    }

    /**
     * Obtains additional metadata items asynchronously as the result of additional variables being indicated or selected in a datasource parameter dialog -- new variables may now be valid
     * @param context The context.
     * @param request The additional metadata items request structure
     * @param handler To be invoked when the additional metadata items have been obtained asynchronously
     * @param errorHandler To be invoked to report an error
     * @return
     */
    public TaskHandle getAdditionalMetadataItems(final IDataLayerContext context, final MetadataProviderAdditionalMetadataRequest request, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        // These final aliases are what the anonymous async block and the nested success block
        // capture.
        final IDataLayerContext closureContext = context;
        final MetadataProviderAdditionalMetadataRequest closureRequest = request;
        final DataLayerMetadataItemListSuccessBlock closureHandler = handler;
        final DataLayerErrorBlock closureErrorHandler = errorHandler;
        // This handle goes back to the caller before the async block runs. The getDatabases task
        // is attached through setInternalTask only once the block executes on the task executor.
        final TaskHandle closureTaskHandle = new TaskHandle(); 
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                // Database choices are offered only when the parameter being edited is the
                // database property and the settings enable server-side data sources. Any other
                // parameter, or disabled server-side sources, reports success with an empty list.
                if (closureRequest.getParameterName().equals(EngineConstants.databasePropertyName) && closureContext.getSettings().getGeneral().getServerSideDataSourcesEnabled())
                {
                    // Unlike getChildren, this lookup passes the request's authentication info, so
                    // the list can be fetched with credentials that the user has just entered in
                    // the dialog.
                    closureTaskHandle.setInternalTask(getDatabases(closureContext, closureRequest.getContext(), closureRequest.getDataSource(), closureRequest.getAuthenticationInfo(), new DataLayerListSuccessBlock()
                    {
                        public void invoke(ArrayList databases)
                        {
                            ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
                            // Each SqlDatabaseInfo becomes a bare item with its name as both id
                            // and label. No data source, group or item type is set, unlike
                            // createDBItem. For example, databases "sales" and "hr" give two items
                            // with ids "sales" and "hr".
                            for (int i = 0, dbCount = databases.size(); i < dbCount; i++)
                            {
                                SqlDatabaseInfo dbInfo = (SqlDatabaseInfo)databases.get(i);
                                MetadataItem metadataItem = new MetadataItem();
                                metadataItem.setId(dbInfo.getName());
                                metadataItem.setDisplayName(dbInfo.getName());
                                result.add(metadataItem);
                            }
                            
                            // The handler is called once with the whole list. An empty database
                            // list reports an empty result instead of an error.
                            closureHandler.invoke(result);
                        }
                    }, closureErrorHandler));
                }
                else
                    closureHandler.invoke(new ArrayList<MetadataItem>());
            }
        }, closureErrorHandler);

        return closureTaskHandle;
    }
    
    /**
     * Looks up the localized display name, using the provider id as the key and this provider as
     * the localization context.
     */
    protected String getProviderLocalizedName()
    {
        return NativeDataLayerLocalizeUtil.localizeWithContext(this, getProviderId());
    }
    
    /**
     * Not supported; reports an error through the error handler.
     * @param context The context
     * @param request The resource based metadata item structure
     * @param errorHandler To be called to report an error
     * @return null
     */
    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler)
    {
        // The error is reported synchronously, before returning, and the null return carries no
        // item, so callers should rely on the error handler only.
        errorHandler.invoke(new ReportPlusError("Not supported"));
        return null;
    }

    /**
     * Gets the parameters for the specified parent metadata item asynchronously.
     * @param context The context
     * @param request The request structure
     * @param handler To be invoked on success  indicating the parameters obtained asynchronously
     * @param errorHandler To be invoked on error
     * @return
     */
    public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, final DataLayerPropertyDescriptorListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        // No provider-specific parameters exist, so success is always an empty list, delivered on
        // the task executor and not inline.
        final DataLayerPropertyDescriptorListSuccessBlock closureHandler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                closureHandler.invoke(new ArrayList<PropertyDescriptor>());                
            }
        }, errorHandler);
        // The returned handle is created here, separately from the block that was scheduled on the
        // executor.
        return new TaskHandle();
    }

    /**
     * Obtains the values for the specified parent metadata item asynchronously for the given parameter name.
     * @param context The context
     * @param request The request structure
     * @param handler To be invoked on success  indicating the parameters obtained asynchronously
     * @param errorHandler To be invoked on error
     * @return
     */
    public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, final DataLayerValueDescriptorListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        // Parameter values are never offered: the handler always receives an empty list on the
        // task executor.
        final DataLayerValueDescriptorListSuccessBlock closureHandler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                closureHandler.invoke(new ArrayList<>());
            }
        }, errorHandler);
        return new TaskHandle();
    }

    /**
     * Obtains Group information for a particular Id.
     * @param context The context
     * @param groupId The group id
     * @return The group information corresponding to the supplied Id.
     */
    public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId)
    {
        // The group's icon comes from getIcon with the group id used as the icon id, so a group id
        // that matches none of the item types gets the subclass's main provider icon.
        GroupMetadata metadata = new GroupMetadata();

        metadata.setId(groupId);
        metadata.setIcon(getIcon(context, groupId));

        // Only the databases, tables and views groups get a localized label. Any other id,
        // including the procedures, functions and synonyms groups used by getChildren, keeps the
        // id and icon but no display name.
        if (groupId.equals(SqlBaseMetadataModel.databasesGroupId))
            metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("DatabasesGroupLabel"));
        else if (groupId.equals(SqlBaseMetadataModel.tablesGroupId))
            metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("TablesGroupLabel"));
        else if (groupId.equals(SqlBaseMetadataModel.viewsGroupId))
            metadata.setDisplayName(NativeDataLayerLocalizeUtil.localize("ViewsGroupLabel"));

        return metadata;
    }

    /**
     * Obtains icon information for a particular Id.
     * @param context The context
     * @param iconId The icon id
     * @return The icon information corresponding to the supplied Id.
     */
    public MetadataIcon getIcon(IDataLayerContext context, String iconId)
    {
        // Every icon shares the same content type and colors, and only the drawing data depends on
        // the id.
        MetadataIcon icon = new MetadataIcon();
        icon.setContentType("text/xaml");
        icon.setBackgroundColor("#E02327");
        icon.setForegroundColor("#FFFFFF");

        // The database item type gets its own drawing, while table and view item types share a
        // second one. Every other id, such as the procedure, function and synonym types or any
        // group id, falls through to the subclass's main icon.
        if (iconId.equals(SqlBaseMetadataModel.databaseItemType))
        {
            icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" " +
                    "Width=\"20\" Height=\"18\"><Path  Data=\"M 13.7313 4.4208 C 13.5983 4.639 13.4113 4.848 13.1776 5.0444 C 11.9966 6.0376 9.6135 6.7164 6.8657 6.7164 C 3.5741 6.7164 0.8055 5.7423 0 4.4208 L 0 6.9851 C 0 8.6172 3.0739 9.9403 6.8657 9.9403 C 10.6576 9.9403 13.7313 8.6172 13.7313 6.9851 L 13.7313 4.4208 ZM 13.1582 5.0399 L 13.1776 5.0444 C 13.2701 4.9612 13.356 4.8784 13.4329 4.8 L 13.1582 5.0399 ZM 14.3284 8.2574 C 14.6184 8.2808 14.9178 8.2925 15.2239 8.2925 C 17.8617 8.2925 20 7.3884 20 6.2731 L 20 4.5209 C 19.4396 5.4238 17.5137 6.0895 15.2239 6.0895 C 14.9231 6.0895 14.6278 6.0774 14.3418 6.0554 C 14.359 6.4708 14.3806 7.1326 14.3284 7.5 L 14.3284 8.2574 ZM 14.3387 11.3115 C 14.6255 11.3341 14.9216 11.3462 15.2239 11.3462 C 17.8617 11.3462 20 10.4421 20 9.3269 L 20 7.5746 C 19.4396 8.4777 17.5137 9.1433 15.2239 9.1433 C 14.9292 9.1433 14.6401 9.1322 14.3597 9.111 C 14.3536 9.4539 14.3284 9.7677 14.3284 9.9 C 14.3284 10.0419 14.3947 10.7869 14.3387 11.3115 ZM 11.9895 9.7965 C 12.4612 9.5352 12.8617 9.241 13.1761 8.9535 L 13.1283 8.9445 C 12.6007 9.3553 12.0273 9.731 11.4329 10.0229 C 10.198 10.4745 8.605 10.7462 6.8657 10.7462 C 3.5741 10.7462 0.8055 9.7721 0 8.4506 L 0 11.0149 C 0 12.6471 3.0739 13.9701 6.8657 13.9701 C 10.6576 13.9701 13.7313 12.6471 13.7313 11.0149 L 13.7313 8.4506 C 13.4186 8.9637 12.8101 9.4248 11.9895 9.7965 ZM 14.2836 14.361 C 14.5875 14.3866 14.9021 14.4 15.2239 14.4 C 17.8617 14.4 20 13.4958 20 12.3806 L 20 10.6283 C 19.4396 11.5314 17.5137 12.197 15.2239 12.197 C 14.9181 12.197 14.6188 12.1847 14.3284 12.162 L 14.3284 12.3 C 14.403 12.825 14.3284 13.575 14.3284 13.8 C 14.3284 13.8627 14.3151 14.0825 14.2836 14.361 ZM 13.4329 12.9 C 13.3793 12.9427 13.3245 12.9838 13.2687 13.0244 C 13.2001 13.0864 13.1268 13.1479 13.0492 13.2075 C 13.1936 13.1095 13.3226 13.007 13.4329 12.9 ZM 13.0492 13.2075 C 11.8292 14.1442 9.5172 14.7761 6.8657 14.7761 C 3.5741 14.7761 0.8055 13.802 0 12.4805 L 0 15.0448 C 0 16.6769 3.0739 18 6.8657 18 C 10.6576 18 13.7313 16.6769 13.7313 15.0448 L 13.7313 12.4805 C 13.616 12.6698 13.4603 12.8512 13.2687 13.0244 C 13.3245 12.9838 13.3793 12.9427 13.4329 12.9 C 13.3226 13.007 13.1936 13.1095 13.0492 13.2075 ZM 11.8552 13.812 C 12.309 13.632 12.7195 13.4313 13.0492 13.2075 C 13.1268 13.1479 13.2001 13.0864 13.2687 13.0244 C 12.834 13.3408 12.3352 13.594 11.8329 13.803 L 11.8552 13.812 ZM 12.988 1.434 L 12.8851 1.458 C 13.3046 1.7242 13.5967 2.0309 13.7313 2.4 C 13.6156 1.9919 13.3508 1.6812 12.988 1.434 ZM 14.3507 5.205 C 14.6339 5.2272 14.9258 5.2388 15.2239 5.2388 C 17.8617 5.2388 20 4.3347 20 3.2194 C 20 2.1041 17.8617 1.2 15.2239 1.2 C 14.6565 1.2 14.1122 1.2419 13.6074 1.3185 C 14.0532 1.7681 14.3284 2.3206 14.3284 3 L 14.3284 4.2 C 14.3722 4.5081 14.3645 4.8936 14.3507 5.205 ZM 12.2478 4.7985 L 12.2747 4.8075 C 12.9723 4.4226 13.5472 3.8788 13.7313 3.3 C 13.681 3.4308 13.6061 3.5664 13.5105 3.702 C 13.6544 3.4636 13.7313 3.2129 13.7313 2.9552 C 13.7313 1.3231 10.6576 0 6.8657 0 C 3.0739 0 0 1.3231 0 2.9552 C 0 4.5874 3.0739 5.9104 6.8657 5.9104 C 9.1621 5.9104 11.1953 5.4253 12.4418 4.6799 C 12.3788 4.7206 12.3138 4.76 12.2478 4.7985 Z\" Fill=\"#F4511E\"/></Grid>");
        }
        else if (iconId.equals(SqlBaseMetadataModel.tableItemType) || iconId.equals(SqlBaseMetadataModel.viewItemType))
        {
            icon.setData("<Grid xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\" xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\" " +
                    "Width=\"14\" Height=\"18\"><Path  Data=\"M 13.7313 4.4208 C 13.5983 4.639 13.4113 4.848 13.1776 5.0444 C 11.9966 6.0376 9.6135 6.7164 6.8657 6.7164 C 3.5741 6.7164 0.8055 5.7423 0 4.4208 L 0 6.9851 C 0 8.6172 3.0739 9.9403 6.8657 9.9403 C 10.6576 9.9403 13.7313 8.6172 13.7313 6.9851 L 13.7313 4.4208 ZM 13.1582 5.0399 L 13.1776 5.0444 L 13.4329 4.8 L 13.1582 5.0399 ZM 11.9895 9.7965 C 12.4612 9.5352 12.8617 9.241 13.1761 8.9535 L 13.1283 8.9445 C 12.6007 9.3553 12.0273 9.731 11.4329 10.0229 C 10.198 10.4745 8.605 10.7462 6.8657 10.7462 C 3.5741 10.7462 0.8055 9.7721 0 8.4506 L 0 11.0149 C 0 12.6471 3.0739 13.9701 6.8657 13.9701 C 10.6576 13.9701 13.7313 12.6471 13.7313 11.0149 L 13.7313 8.4506 C 13.4186 8.9637 12.8101 9.4248 11.9895 9.7965 ZM 13.0492 13.2075 C 11.8292 14.1442 9.5172 14.7761 6.8657 14.7761 C 3.5741 14.7761 0.8055 13.802 0 12.4805 L 0 15.0448 C 0 16.6769 3.0739 18 6.8657 18 C 10.6576 18 13.7313 16.6769 13.7313 15.0448 L 13.7313 12.4805 C 13.616 12.6698 13.4603 12.8512 13.2687 13.0244 L 13.4329 12.9 C 13.3226 13.007 13.1936 13.1095 13.0492 13.2075 ZM 13.0492 13.2075 C 13.1936 13.1095 13.3226 13.007 13.4329 12.9 L 13.2687 13.0244 L 13.0492 13.2075 ZM 11.8552 13.812 C 12.309 13.632 12.7195 13.4313 13.0492 13.2075 L 13.2687 13.0244 C 12.834 13.3408 12.3352 13.594 11.8329 13.803 L 11.8552 13.812 ZM 12.2478 4.7985 L 12.2747 4.8075 C 12.9723 4.4226 13.5472 3.8788 13.7313 3.3 C 13.681 3.4308 13.6061 3.5664 13.5105 3.702 C 13.6544 3.4636 13.7313 3.2129 13.7313 2.9552 C 13.7313 1.3231 10.6576 0 6.8657 0 C 3.0739 0 0 1.3231 0 2.9552 C 0 4.5874 3.0739 5.9104 6.8657 5.9104 C 9.1621 5.9104 11.1953 5.4253 12.4418 4.6799 L 12.2478 4.7985 Z\" Fill=\"#F4511E\"/></Grid>");
        }
        else
        {
             // The subclass supplies the icon data returned for the provider itself and for every
             // id not matched above.
             icon.setData(getMainProviderIcon());
        }

        return icon;
    }
    
    /**
     * Obtains children metadata items asynchronously.
     * @param context The context
     * @param request The get children request structure
     * @param handler To be invoked with the children retrieved asynchronously
     * @param errorHandler To be invoked to report an error.
     * @return
     */
    public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        // The parent item's type decides which database to list. A database node supplies its own
        // id. A data source node supplies its database property, which may be null. Any other type
        // is rejected.
        final MetadataProviderChildrenRequest closureRequest = request;
        final DataLayerMetadataItemListSuccessBlock closureHandler = handler;

        String parentType = closureRequest.getParentItem().getItemType();
        final String closureDatabase;
        if (SqlBaseMetadataModel.databaseItemType.equals(parentType))
        {
            closureDatabase = closureRequest.getParentItem().getId();
        }
        else if ("METADATA-ITEM-TYPE-DATASOURCE".equals(parentType))
        {
            closureDatabase = (String)closureRequest.getDataSource().getProperties().getObjectValue(EngineConstants.databasePropertyName);
        }
        else
        {
            // An unknown parent type is reported synchronously, and an empty handle is returned
            // without starting any work.
            errorHandler.invoke(new ReportPlusError("Invalid item type: " + parentType));
            return new TaskHandle();
        } 

        // A null database can come only from a data source node without a fixed database, so this
        // lists databases, without authentication info, instead of tables. Because of the return,
        // the table branch below is never reached in this case.
        if (closureDatabase == null)  // It should be a datasource
            return getDatabases(context, closureRequest.getContext(), closureRequest.getDataSource(), null, new DataLayerListSuccessBlock()
            {
                @Override
                public void invoke(ArrayList databases)
                {
                    ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
                    // Each database name becomes a full container node through createDBItem, so
                    // expanding it later comes back into getChildren through the database branch.
                    // For example, a server returning "a" and "b" yields two database nodes.
                    for (int i = 0, dbCount = databases.size(); i < dbCount; i++)
                    {
                        SqlDatabaseInfo dbInfo = (SqlDatabaseInfo) databases.get(i);
                        MetadataItem dbItem = createDBItem(dbInfo.getName(), closureRequest.getDataSource());
                        result.add(dbItem);
                    }
                    closureHandler.invoke(result);
                }
            }, errorHandler);

        // With a known database, the subclass lists that database's elements, and each
        // SqlElementInfo becomes a leaf item with a data source item attached.
        return getTablesAndViews(context, closureRequest.getContext(), closureRequest.getDataSource(), closureDatabase, 
                new DataLayerListSuccessBlock()
        {
            @Override
            @SuppressWarnings("unchecked")
            public void invoke(ArrayList items)
            {
                // Items keep the order in which getTablesAndViews returned them, and the handler
                // fires once after the loop.
                ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
                for (int i = 0, itemCount = items.size(); i < itemCount; i++)
                {
                    SqlElementInfo tableInfo = (SqlElementInfo) items.get(i);

                    DataSourceItem dsItem = new DataSourceItem();
                    // The data source item id is the database, then the schema when it is present,
                    // then the name, joined by dots. For example, database "sales", schema "dbo"
                    // and name "Orders" give "sales.dbo.Orders", and with no schema the id is
                    // "sales.Orders".
                    StringBuilder idBuilder = new StringBuilder();
                    idBuilder.append(closureDatabase);
                    idBuilder.append(".");
                    
                    if (tableInfo.getSchema() != null)
                    {
                        idBuilder.append(tableInfo.getSchema());
                        idBuilder.append(".");
                    }

                    idBuilder.append(tableInfo.getName());
                    dsItem.setId(NativeDataLayerUtility.getStringFromBuilder(idBuilder));
                    dsItem.setHasAsset(false);
                    dsItem.setHasTabularData(true);
                    dsItem.setTitle(tableInfo.getName());
                    // Linking the data source item back to its data source by id lets the item be
                    // resolved against that data source later.
                    dsItem.setDataSourceId(closureRequest.getDataSource().getId());
                    
                    // The database is written onto the item only when it differs from the data
                    // source's own database property or that property is null. For example,
                    // browsing "hr" under a data source with no database sets "hr" on the item,
                    // but browsing "hr" under a data source fixed to "hr" leaves the item without
                    // it.
                    String dataSourceDatabase = (String) closureRequest.getDataSource().getProperties().getObjectValue(EngineConstants.databasePropertyName);
                    if (dataSourceDatabase == null || !dataSourceDatabase.equals(closureDatabase))
                    {
                        dsItem.getProperties().setObjectValue(EngineConstants.databasePropertyName, closureDatabase);
                    }
                    
                    // The element type decides where the name is stored: procedures go through the
                    // helper, functions use the function key, and tables, views and synonyms use
                    // PROPERTY_KEY_TABLE.
                    if (tableInfo.getElementType() == SqlElementType.PROCEDURE)
                    {
                        SqlBasedDataSourceHelper.setProcedure(dsItem, tableInfo.getName());
                    }
                    else if (tableInfo.getElementType() == SqlElementType.FUNCTION)
                    {
                        dsItem.getProperties().setObjectValue(EngineConstants.functionPropertyName, tableInfo.getName());
                    }
                    else
                    {
                        dsItem.getProperties().setObjectValue(PROPERTY_KEY_TABLE, tableInfo.getName());
                    }

                    // The schema is stored separately so that the raw name in the table, function
                    // or procedure property stays unqualified.
                    if (tableInfo.getSchema() != null)
                    {
                        dsItem.getProperties().setObjectValue(EngineConstants.schemaPropertyName, tableInfo.getSchema());
                    }
                    
                    // In the base class both hooks return false, so the server aggregation key is
                    // written only when a subclass enables it for this element type.
                    if (elementSupportsServerAggregation(tableInfo.getElementType()))
                    {
                        dsItem.getProperties().setBoolValue(ProviderKeys.serverAggregationMode, getDefaultServerAggregationMode(tableInfo.getElementType()));
                    }

                    MetadataItem item = new MetadataItem();

                    item.setDataSource(closureRequest.getDataSource());
                    item.setDataSourceItem(dsItem);

                    // The label defaults to the raw name. For procedures, the helper splits that
                    // name into a label and an argument signature, which is shown as the
                    // description.
                    item.setDisplayName(tableInfo.getName());
                    if (tableInfo.getElementType() == SqlElementType.PROCEDURE)
                    {
                        item.setDisplayName(SqlBasedDataSourceHelper.getProcedureName(tableInfo.getName()));
                        item.setDescription(SqlBasedDataSourceHelper.getProcedureArgumentSignature(tableInfo.getName()));
                    }
                    item.setHasData(true);
                    item.setHasResource(false);
                    // The metadata item id is the raw element name, not the dotted id given to the
                    // data source item, so two elements with the same name in different schemas
                    // share a metadata id.
                    item.setId(tableInfo.getName());
                    item.setIsContainer(false);

                    // Set Icon, Group and Item Type
                    switch (tableInfo.getElementType())
                    {
                        // Each handled element type sets a matching group, icon and item type. A
                        // value outside these five cases, such as __DEFAULT, leaves all three
                        // unset.
                        case TABLE:
                            item.setGroupId(SqlBaseMetadataModel.tablesGroupId);
                            item.setIconId(SqlBaseMetadataModel.tableItemType);
                            item.setItemType(SqlBaseMetadataModel.tableItemType);
                            break;
                        case VIEW:
                            item.setGroupId(SqlBaseMetadataModel.viewsGroupId);
                            item.setIconId(SqlBaseMetadataModel.viewItemType);
                            item.setItemType(SqlBaseMetadataModel.viewItemType);
                            break;
                        case PROCEDURE:
                            item.setGroupId(SqlBaseMetadataModel.proceduresGroupId);
                            item.setIconId(SqlBaseMetadataModel.procedureItemType);
                            item.setItemType(SqlBaseMetadataModel.procedureItemType);
                            break;
                        case FUNCTION:
                            item.setGroupId(SqlBaseMetadataModel.functionsGroupId);
                            item.setIconId(SqlBaseMetadataModel.functionItemType);
                            item.setItemType(SqlBaseMetadataModel.functionItemType);
                            break;
                        case SYNONYM:
                            item.setGroupId(SqlBaseMetadataModel.synonymGroupId);
                            item.setIconId(SqlBaseMetadataModel.synonymItemType);
                            item.setItemType(SqlBaseMetadataModel.synonymItemType);
                            break;
                    }

                    result.add(item);
                }
                // The handler receives every converted element at once, and an empty listing gives
                // an empty list.
                closureHandler.invoke(result);
            }
        }, errorHandler);
    }

    /**
     * Builds a database level container node whose id and label are the database name. It has no
     * data source item, and its item type is the value that getChildren, prepareForSdkModel and
     * unprepareForSdkModel test for.
     */
    private static MetadataItem createDBItem(String name, BaseDataSource dataSource)
    {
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
     * Hook for subclasses: returning true for an element type makes getChildren write the server
     * aggregation mode onto that element's data source item.
     */
    protected boolean elementSupportsServerAggregation(SqlElementType elementType)
    {
        return false;
    }

    /**
     * Hook for subclasses: supplies the initial server aggregation value, which is read only when
     * elementSupportsServerAggregation returns true for the same type.
     */
    protected boolean getDefaultServerAggregationMode(SqlElementType elementType)
    {
        return false;
    }

    /**
     * Runs queries[position] and, through the success block, each later entry in turn, appending
     * every batch of rows to the same result list. The position must be a valid index, so calling
     * this with an empty list fails at queries.get.
     */
    protected TaskHandle getDbElements(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, ISqlClient client,
            String database, ArrayList queries, int position, ArrayList result,
            DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Collects this step's query task and, after it succeeds, the handle of the next step, so
        // that one cancel reaches the whole chain.
        final TaskHandle mainTask = new TaskHandle();

        // A QueryInfo entry runs as a plain metadata query, and a PreparedStatementInfo entry
        // needs a client that implements ISqlClientPreparedStatements. An entry of any other type
        // starts no query here.
        if (queries.get(position) instanceof QueryInfo)
        {
            QueryInfo queryInfoItem = (QueryInfo) queries.get(position);

            TaskHandle queryTask = client.runMetadataQuery(context, requestContext, ds, queryInfoItem.getQuery(), false,
                generateSuccessBlock(context, requestContext, ds, client, database, queries, position, result, handler, errorHandler, queryInfoItem, mainTask), errorHandler);

            mainTask.addInternalTask(queryTask);
        }
        else if (queries.get(position) instanceof PreparedStatementInfo)
        {
            // Only clients that implement the prepared-statement interface can take a
            // parameterized query, so the client is tested before the cast.
            if (client instanceof ISqlClientPreparedStatements)
            {
                ISqlClientPreparedStatements psSqlClient = (ISqlClientPreparedStatements)client;
                PreparedStatementInfo preparedStatementItem = (PreparedStatementInfo) queries.get(position);

                TaskHandle queryTask = psSqlClient.runMetadataQueryUsingPreparedStatements(context, requestContext, ds, null, preparedStatementItem.getQuery(),
                    preparedStatementItem.getParameters(), false,
                    generateSuccessBlock(context, requestContext, ds, client, database, queries, position, result, handler, errorHandler, preparedStatementItem, mainTask), errorHandler);

                mainTask.addInternalTask(queryTask);
            }
            else
            {
                // A prepared-statement entry given to a plain client is reported synchronously,
                // and no query task is added for it.
                errorHandler.invoke(new ReportPlusError("Database client does not support prepared statements."));
            }
        }

        // The caller gets a wrapper whose cancel block cancels mainTask, and with it every query
        // task and nested step handle added to mainTask so far.
        return new TaskHandle(new DataLayerAsyncBlock()
        {
            @Override
            public void invoke()
            {
                mainTask.cancel();
            }
        });
    }

    /**
     * Captures all of one step's state, so that when the query succeeds the rows are stored and
     * the chain moves on to position plus one.
     */
    private DataLayerListSuccessBlock generateSuccessBlock(final IDataLayerContext context,
            final IDataLayerRequestContext requestContext, final BaseDataSource ds,
            final ISqlClient client,
            final String database, final ArrayList queries,
            final int position,
            final ArrayList result,
            final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler, final Object infoItem,
            final TaskHandle mainTask)
    {
        return new DataLayerListSuccessBlock()
        {
            @Override
            public void invoke(ArrayList dbRecords)
            {
                // The starting value is always replaced, because getDbElements passes only
                // QueryInfo or PreparedStatementInfo entries as the info item.
                SqlElementType type = SqlElementType.__DEFAULT;

                if (infoItem instanceof QueryInfo)
                    type = ((QueryInfo)infoItem).getElementType();
                else
                    type = ((PreparedStatementInfo)infoItem).getElementType();

                // The subclass converts the raw records and appends them to the shared result,
                // tagged with the element type of the query that produced them.
                addDbElements(database, result, dbRecords, type);

                // With three queries, positions 0 and 1 each start the next step, and position 2
                // equals size minus one, so it calls the handler once with the rows of all three
                // queries.
                if (position < queries.size() - 1)
                {
                    TaskHandle internalTask = getDbElements(context, requestContext, ds, client, database, queries, position + 1, result, handler, errorHandler);
                    // The nested step's handle is added to this step's mainTask, so cancelling the
                    // first wrapper can reach every query started later in the chain.
                    mainTask.addInternalTask(internalTask);
                }
                else
                {
                    handler.invoke(result);
                }
            }
        };
    }

    protected abstract void addDbElements(String database, ArrayList resultArray, ArrayList dbRecords, SqlElementType elementType);

    /**
     * For a database node, writes its id into the data source's database property, which changes
     * the shared data source object. For table, procedure and view nodes, copies the label onto
     * the data source item's title. Other item types are left unchanged.
     */
    public void prepareForSdkModel(MetadataItem mi)
    {
        if (mi.getItemType().equals(SqlBaseMetadataModel.databaseItemType))
        {
            BaseDataSource ds = mi.getDataSource();
            ds.getProperties().setObjectValue(EngineConstants.databasePropertyName , mi.getId());
        }
        else if (mi.getItemType().equals(SqlBaseMetadataModel.tableItemType) || mi.getItemType().equals(SqlBaseMetadataModel.procedureItemType)
                || mi.getItemType().equals(SqlBaseMetadataModel.viewItemType))
        {
            BaseDataSourceItem dsi = mi.getDataSourceItem();
            dsi.setTitle(mi.getDisplayName());
        }
    }

    public void unprepareForSdkModel(MetadataItem mi)
    {
        // Reverses prepareForSdkModel for a database node: the label comes back from the data
        // source description and the id from its database property.
        if (mi.getItemType().equals(SqlBaseMetadataModel.databaseItemType))
        {
            BaseDataSource ds = mi.getDataSource();
            mi.setDisplayName(ds.getDescription());
            mi.setId((String)ds.getProperties().getObjectValue(EngineConstants.databasePropertyName));
        }
        else if (mi.getItemType().equals(SqlBaseMetadataModel.tableItemType) || mi.getItemType().equals(SqlBaseMetadataModel.procedureItemType)
                || mi.getItemType().equals(SqlBaseMetadataModel.viewItemType))
        {
            // For table, view and procedure nodes, the label is restored from the data source item
            // title.
            BaseDataSourceItem dsi = mi.getDataSourceItem();
            mi.setDisplayName(dsi.getTitle());
            if (mi.getItemType().equals(SqlBaseMetadataModel.procedureItemType))
            {
                // Procedures restore their id from the procedure property, while tables and views
                // read the table property key from EngineConstants.
                mi.setId((String)dsi.getProperties().getObjectValue(EngineConstants.procedurePropertyName));
            }
            else
            {
                mi.setId((String)dsi.getProperties().getObjectValue(EngineConstants.tablePropertyName));
            }
        }
    }
}
