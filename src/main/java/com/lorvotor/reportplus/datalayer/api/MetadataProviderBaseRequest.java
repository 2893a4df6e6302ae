/*
 * Base of metadata provider requests: fixes the cache settings at construction and gives each
 * request its own fresh MetadataProviderRequestContext, which is also returned as its base request
 * context.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.BaseDataLayerRequest;
import com.lorvotor.reportplus.datalayer.BaseRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;

public abstract class MetadataProviderBaseRequest extends BaseDataLayerRequest {
    private MetadataProviderRequestContext _context;

    public MetadataProviderRequestContext setContext(MetadataProviderRequestContext value) {
        _context = value;

        return value;
    }

    public MetadataProviderRequestContext getContext() {
        return _context;
    }

    @Override
    public BaseRequestContext getBaseRequestContext() {
        return this.getContext();
    }

    public MetadataProviderBaseRequest() {
        // Accepts cached data no older than 60 minutes before construction time.
        super(RequestCacheSettings
                .createNotOlderThanSettings(NativeDataLayerUtility.getDateTimeWithMinutesFromNow(-60)));

        this.setContext(new MetadataProviderRequestContext());
    }

    public MetadataProviderBaseRequest(boolean forceRefresh) {
        // With forceRefresh the cutoff is now (0 minutes), so only data at least as new as this
        // moment qualifies; otherwise -60 gives the same hour-long window as the no-argument
        // constructor.
        super(RequestCacheSettings
                .createNotOlderThanSettings(NativeDataLayerUtility.getDateTimeWithMinutesFromNow(forceRefresh ? 0 : -60)));

        this.setContext(new MetadataProviderRequestContext());
    }
}
