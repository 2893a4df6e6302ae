/*
 * Lists Instagram-linked pages as metadata beneath a data source root. getRoot builds a single
 * data-source-level node with no data and makes no REST call. getChildren first loads the accounts
 * REST definition through the connector. It then reads the loaded rows as an in-memory table and
 * turns each row that has an Instagram user id into a child item. Both steps are asynchronous and
 * reach the request, loader and handlers through one holder object per call. A failure in either
 * step goes to the caller's error handler.
 */
package com.lorvotor.reportplus.datalayer.providers.instagram;

import com.lorvotor.controls.InstagramOAuthProvider;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.api.DataSourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.BaseMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConnector;

import java.util.ArrayList;

public class InstagramMetadataProvider extends BaseMetadataProvider {

    public InstagramMetadataProvider()
    {
        super(ProviderKeys.instagramProviderKey);
        
        // Built once per provider from the accounts definition and reused by every getChildren
        // call.
        connector = new RestApiConnector(new RestApiConfiguration(RestApiConfiguration.readJson(InstagramMetadataProvider.class, "instagram-accounts"), new InstagramOAuthProvider(null)));
    }

    private RestApiConnector connector;
  
      @Override
    public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
      ProviderMetadata pm = super.getProviderMetadata(context);
      // Adds the OAuth-based and multidimensional flags on top of whatever the base metadata
      // reports.
      pm.setIsOAuthBased(true);
      pm.setIsMultidimensional(true);
      return pm;
    }

    /**
     * The root reuses the data source id as its own id and the data source description as both its
     * display name and its item title.
     */
    public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
        BaseDataSource ds = request.getDataSource();
        DataSourceItem dsi = new DataSourceItem();
        dsi.setDataSourceId(ds.getId());
        MetadataItem root = new MetadataItem();
        root.setDataSource(ds);
        root.setDataSourceItem(dsi);
        root.setHasData(false);
        root.setHasResource(false);
        root.setId(ds.getId());
        root.setDisplayName(ds.getDescription());
        dsi.setTitle(root.getDisplayName());
        root.setItemType("METADATA-ITEM-TYPE-DATASOURCE");
        return root;

    }

    /**
     * Holds one getChildren call's arguments and loader so the nested callbacks can reach them; a
     * fresh instance per call keeps separate requests apart.
     */
    class GetChildrenClosure {
      public IDataLoader loader;
      public IDataLayerContext context;
      public MetadataProviderChildrenRequest request;
      public DataLayerMetadataItemListSuccessBlock handler;
      public DataLayerErrorBlock errorHandler;
    }

    public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {

        final GetChildrenClosure closure = new GetChildrenClosure();
        closure.context = context;
        closure.request = request;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        // A new loader for each call, taken from the context's dataset with the request's user
        // context, receives the rows the connector loads.
        closure.loader = closure.context.getDataset().getNewDataLoader(false, false, closure.request.getContext().getUserContext());
        
        // Loads the parent item's data; the table is read only after this load succeeds.
        return this.connector.loadData(closure.context, closure.request.getContext(), null, null, closure.request.getDataSource(), closure.request.getParentItem().getDataSourceItem(), closure.loader, new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                
                // Second asynchronous step: reads the loaded dataset as a table, and its errors go
                // to the same error handler as load errors.
                closure.loader.getDataset().getTabularData(closure.context, closure.request.getContext(), 0, new DataLayerInMemoryTableSuccessBlock() {
                    public void invoke(InMemoryDataTable table)
                    {
                        ArrayList<MetadataItem> children = new ArrayList<MetadataItem>();
                        
                        // Column 0 is read as the page id, column 1 as the title and column 2 as
                        // the Instagram user id, so the accounts definition must keep this order.
                        for (int i = 0; i < table.getRowCount(); i++) {
                          String igUserId = (String)table.getDataColumn(2).getObjectValue(i);
                            // Rows with a null user id are skipped; for example, three rows where
                            // one has no user id give two children.
                            if (!NativeNullableUtility.isNull(igUserId)) {
                              String pageId = (String)table.getDataColumn(0).getObjectValue(i);
                              DataSourceItem dsItem = new DataSourceItem();
                              dsItem.setId(pageId);
                              dsItem.setTitle((String)table.getDataColumn(1).getObjectValue(i));
                              // The page id serves as both the item id and the page parameter, and
                              // the user id is stored as ig-user-id, so both travel in the item's
                              // parameters.
                              dsItem.getParameters().setObjectValue(InstagramProviderModel.PAGE_PARAM, pageId);
                              dsItem.setDataSourceId(closure.request.getDataSource().getId());
                              // The page item itself has no tabular data or asset, while its
                              // metadata entry below is marked as having data.
                              dsItem.setHasTabularData(false);
                              dsItem.setHasAsset(false);
                              dsItem.getParameters().setObjectValue("ig-user-id", igUserId);
                              DataSourceItemMetadata metadataItem = new DataSourceItemMetadata();
                              metadataItem.setId(pageId);
                              metadataItem.setDisplayName(dsItem.getTitle());
                              metadataItem.setDataSource(closure.request.getDataSource());
                              metadataItem.setDataSourceItem(dsItem);
                              metadataItem.setGroupId(InstagramProviderModel.instagramPagesGroupId);
                              metadataItem.setHasData(true);
                              metadataItem.setHasResource(false);
                              children.add(metadataItem);
                            }
                        }
                        
                        // Called once with the whole list, which is empty when no row has a user
                        // id.
                        closure.handler.invoke(children);
                    }
                }, closure.errorHandler);
                
              }
            }, closure.errorHandler);

    }
}
