/*
 * Keeps one shared, synchronized map from string keys to the results of caller-supplied Excel
 * actions, so a stored value can be reused instead of rerunning the action. ensureCachedElement
 * submits its work to the context's task executor under the name ExcelLocalCache and the key. The
 * work looks up the entry and reruns the action when there is no stored value or the action
 * rejects it. It stores the result, hands the value to the success handler and then signals
 * completion. clear drops every entry.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.datalayer.DataLayerBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerScheduledAsyncBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExcelLocalCache {
    /**
     * Created at class load, so every caller of getInstance shares one dictionary.
     */
    private static ExcelLocalCache instance = new ExcelLocalCache();

    public static ExcelLocalCache getInstance() {
        return instance;
    }

    public interface ExcelLocalCacheSuccessBlock {
        void invoke(Object obj);
    }

    public interface ExcelAction {
        Object runAction() throws IOException;

        /**
         * Returning false makes the cache discard the stored value and run the action again.
         */
        boolean isValid(Object obj);
    }

    private static class ExcelLocalCacheEntry {
        public Object value;
        public long created;

        public ExcelLocalCacheEntry(Object obj) {
            this.value = obj;
            this.created = System.currentTimeMillis();
        }

        public boolean wasJustCreated() {
            // For example, 10000 ms after construction this returns true, and at 30000 ms it
            // returns false.
            return System.currentTimeMillis() - this.created < 30000;
        }
    }

    private Map<String, ExcelLocalCacheEntry> dictionary = Collections.synchronizedMap(new HashMap<String, ExcelLocalCacheEntry>());

    public void ensureCachedElement(final IDataLayerContext context, final String key, final ExcelAction action, final ExcelLocalCacheSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        context.getTaskExecutor().executeUniqueTask("ExcelLocalCache", key, new DataLayerScheduledAsyncBlock() {
            @Override
            public void invoke(DataLayerBlock completionBlock) {
                ExcelLocalCacheEntry cacheEntry = ExcelLocalCache.this.dictionary.get(key);
                Object value = isValidCacheEntry(cacheEntry) ? cacheEntry.value : null;
                // Also taken when the stored value is null, so a null result is never served from
                // the cache.
                if (value == null || !action.isValid(value)) {
                    try {
                        value = action.runAction();
                    } catch (Exception ex) {
                        // The return skips storing, the success handler and completionBlock.
                        errorHandler.invoke(ReportPlusError.createError(ex));
                        return;
                    }
                    ExcelLocalCache.this.dictionary.put(key, new ExcelLocalCacheEntry(value));
                }
                handler.invoke(value);
                completionBlock.invoke();
            }
        }, errorHandler);
    }

    public void clear() {
        this.dictionary.clear();
    }

    private boolean isValidCacheEntry(ExcelLocalCacheEntry entry) {
        // Only a missing entry counts as invalid, and the entry's age is not checked here.
        return entry != null;
    }
}
