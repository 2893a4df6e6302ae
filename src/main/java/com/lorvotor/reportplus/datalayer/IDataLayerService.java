/*
 * Main data-layer operations: loading widget data, datasets, quick filter data, global filter
 * data, data statistics, resources and metadata roots. It also reads cached resource dates, looks
 * up provider metadata and clears the cache. Every call takes the data-layer context. Results and
 * failures arrive through success and error blocks, except for getProviderMetadata, which returns
 * its result directly. getCachedResourceDate and clearCache return nothing, and the remaining
 * operations return a TaskHandle.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface IDataLayerService {
    /**
     * The three widget calls share WidgetDataRequest. The preload only signals success, while the
     * other two deliver widget data or a transformed dataset.
     */
    TaskHandle preLoadWidgetData(IDataLayerContext context, WidgetDataRequest request, DataLayerSuccessBlock success, DataLayerErrorBlock error);
    TaskHandle getWidgetData(IDataLayerContext context, WidgetDataRequest request, DataLayerWidgetSuccessBlock success, DataLayerErrorBlock error);
    TaskHandle getWidgetDataset(IDataLayerContext context, WidgetDataRequest request, DataLayerTransformDatasetSuccessBlock success, DataLayerErrorBlock error);
    TaskHandle getQuickFilterData(IDataLayerContext context, QuickFilterDataRequest request, DataLayerQuickFilterSuccessBlock success, DataLayerErrorBlock error);
    /**
     * Takes a GlobalFilterDataRequest, whose filter and context must both be resolved for its data
     * source lookup to work.
     */
    TaskHandle getGlobalFilterData(IDataLayerContext context, GlobalFilterDataRequest request, DataLayerGlobalFilterSuccessBlock success, DataLayerErrorBlock error);
    TaskHandle getDataStats(IDataLayerContext context, DataStatsRequest request, DataLayerStatsSuccessBlock success, DataLayerErrorBlock error);
    void getCachedResourceDate(IDataLayerContext context, CachedResourceDateRequest request, DataLayerObjectSuccessBlock success, DataLayerErrorBlock error);
    TaskHandle loadResource(IDataLayerContext context, WidgetResourceRequest resourceRequest, DataLayerResourceSuccessBlock success, DataLayerErrorBlock error);
    ProviderMetadata getProviderMetadata(IDataLayerContext context, String providerKey);
    void clearCache(IDataLayerContext context, DataLayerSuccessBlock success, DataLayerErrorBlock error);
    TaskHandle getRoot(IDataLayerContext context, MetadataProviderRootRequest request, DataLayerItemMetadataSuccessBlock success, DataLayerErrorBlock error);
}
