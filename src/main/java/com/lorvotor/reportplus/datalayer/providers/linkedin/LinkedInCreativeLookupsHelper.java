package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.FourObjectsBlock;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.TokenState;
import com.lorvotor.controls.TwoObjectsBlock;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.FillDatasetLookupsHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkedInCreativeLookupsHelper {

    private IDataLayerContext _context;
    private DataLayerErrorBlock _errorHandler;
    private DataLayerSuccessBlock _handler;

    private String _dsId;
    private String _adAccountId;
    private IDataLoader _loader;

    public LinkedInCreativeLookupsHelper(IDataLayerContext context,
                                         IDataLoader loader,
                                         String dsId, String adAccountId,
                                         DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {

        _context = context;
        _loader = loader;
        _dsId = dsId;
        _adAccountId = adAccountId;
        _handler = handler;
        _errorHandler = errorHandler;
    }

    /**
     * Returns the positions, within selectedFields, of the fields whose names are recognised
     * creative columns. For fields [a, ctv.share, b, ctv.campaignGroup] it returns [1, 3]. The
     * positions follow the field order, and copyAndFillLookups reads entry 0 as the share column
     * and entry 1 as the campaign column.
     */
    public ArrayList createLookupMap(ArrayList<Field> selectedFields) {
        ArrayList lookupMap = new ArrayList();
        int i = 0;

        for (Field f : selectedFields) {
            String fieldName = f.getFieldName();
            // a field without a name is never a lookup column
            switch (fieldName == null ? "" : fieldName) {
                case "ctv.share":
                case "ctv.status":
                case "ctv.type":
                case "ctv.derived_name":
                case "ctv.derived_title":
                case "ctv.derived_text":
                case "ctv.campaignGroup":
                    lookupMap.add(i);
                    break;
            }
            i++;
        }

        return lookupMap;
    }

    /**
     * Holder for values captured by the anonymous callbacks below.
     */
    class CopyAndFillLookupsState {
        public ArrayList lookups;
        public TokenState tokenState;
    }

    /**
     * Returns the TaskHandle at once; the handle is passed to the helper, which drives the
     * batches. If prepare or the iterator yields null, it returns that handle without starting any
     * work.
     */
    public TaskHandle copyAndFillLookups(IDataLoader newLoader, ArrayList lookups, TokenState tokenState) {
        final CopyAndFillLookupsState state = new CopyAndFillLookupsState();
        state.lookups = lookups;
        state.tokenState = tokenState;

        TaskHandle th = new TaskHandle();

        // The schema comes from the new loader's dataset, while the row is prepared on this
        // helper's original loader.
        ArrayList<TableSchemaColumn> schema = DatasetMetadata.getSchemaFromDatasetFields(newLoader.getDataset().getMetadata().getFields());
        IDataRow row = _loader.prepare(schema, _context, _errorHandler);
        if (row == null) {
            return th;
        }

        IDatasetIterator iterator = newLoader.getDataset().iterator(_errorHandler);
        if (iterator == null) {
            return th;
        }

        FillDatasetLookupsHelper flp = new FillDatasetLookupsHelper(iterator, schema,
                                                                    state.lookups, newLoader.getRowCount(), _loader, row, th,
                new TwoObjectsBlock() {
                    // Reads the share and campaign values from the current row. If both are null
                    // it returns false, so no keys are built for that row. Otherwise key slot 1
                    // gets the campaign URN and every other slot gets the share URN; with three
                    // lookups the keys are [share, campaign, share].
                    public Object invoke(Object rowIterator, Object lookupKeys) {
                        String shareUrnValue = (String)((IDatasetIterator)rowIterator).getObjectValue((Integer)state.lookups.get(0));
                        String campaignUrnValue = (String)((IDatasetIterator)rowIterator).getObjectValue((Integer)state.lookups.get(1));
                        if (shareUrnValue == null && campaignUrnValue == null) {
                            return NativeNullableUtility.wrapBool(false);
                        }
                        for (int i = 0; i < state.lookups.size(); i++) {
                            if (i == 1) {
                                ((String[])lookupKeys)[i] = campaignUrnValue;
                            } else {
                                ((String[])lookupKeys)[i] = shareUrnValue;
                            }
                        }
                        return NativeNullableUtility.wrapBool(true);
                    }
                },
                new FourObjectsBlock() {
                    // Runs once per batch, passing the helper's per-batch cache and callbacks
                    // through to fetchLookups.
                    public Object invoke(Object lookupValues, Object cache, Object handler, Object errorHandler) {
                        return fetchLookups(_dsId, (ArrayList[])lookupValues, (HashMap[])cache, state.tokenState,
                                (DataLayerSuccessBlock)handler, (DataLayerErrorBlock)errorHandler);
                    }
                }, _handler, _errorHandler);
        // Starts the first batch; later batches are driven by the helper itself.
        flp.processNextBatch();

        return th;
    }

    /**
     * Shared by the countdown and error callbacks of one fetchLookups call. The count and the
     * error flag use separate locks, so an error report never waits on the countdown.
     */
    class FetchLookupsState {
        public int pendingQueries;
        public boolean errored;
        public Object lockObj;
        public Object errorLockObj;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * lookupValues[0] holds share URNs and lookupValues[1] holds campaign URNs, matching the key
     * slots filled per row. An empty array finishes at once by calling the handler.
     */
    private TaskHandle fetchLookups(String dsId, ArrayList[] lookupValues, final HashMap[] cache, TokenState token,
                                  DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final FetchLookupsState state = new FetchLookupsState();
        state.handler = handler;
        state.errorHandler = errorHandler;

        TaskHandle taskHandle = new TaskHandle();

        if (lookupValues.length == 0) {
            state.handler.invoke();
            return taskHandle;
        }

        LinkedinCreativeCategory sharesCategory = LinkedinCreativeCategory.shares;
        LinkedinCreativeCategory postsCategory = LinkedinCreativeCategory.posts;
        LinkedinCreativeCategory inMailContentsCategory = LinkedinCreativeCategory.inMailContents;
        LinkedinCreativeCategory campaignsCategory = LinkedinCreativeCategory.campaigns;

        String sharesIdsQuery = "";
        String postsIdsQuery = "";
        String adInMailContentIdsQuery = "";
        String campaignsIdsQuery = "";

        ArrayList lookupValues0 = lookupValues[0];
        ArrayList lookupValues1 = lookupValues[1];

        // Walks to the longer of the two lists; past the end of the shorter list, that side's
        // value is left null for this index.
        int maxCount = Math.max(lookupValues0.size(), lookupValues1.size());
        for (int i = 0; i < maxCount; i++) {
            String share = null;
            String campaign = null;

            if (i < lookupValues0.size()) {
                share = (String)lookupValues0.get(i);
            }
            if (i < lookupValues1.size()) {
                campaign = (String)lookupValues1.get(i);
            }

            campaignsIdsQuery = addIdToCampaignIds(campaignsIdsQuery, campaign);

            // A share value goes into the first query whose category prefix it starts with, giving
            // for example "ids=A&ids=B". A value matching none of the three prefixes is not
            // requested.
            if (NativeStringUtility.startsWith(share, sharesCategory.toPrefix())) {
                if (sharesIdsQuery.length() > 0) {
                    sharesIdsQuery += "&";
                }
                sharesIdsQuery += "ids=" + share;
            } else if (NativeStringUtility.startsWith(share, postsCategory.toPrefix())) {
                if (postsIdsQuery.length() > 0) {
                    postsIdsQuery += "&";
                }
                postsIdsQuery += "ids=" + share;
            } else if (NativeStringUtility.startsWith(share, inMailContentsCategory.toPrefix())) {
                if (adInMailContentIdsQuery.length() > 0) {
                    adInMailContentIdsQuery += "&";
                }
                adInMailContentIdsQuery += "ids=" + share;
            }
        }

        // pendingQueries counts the issued requests plus one held until all of them are started.
        // Each completion decrements it, and the caller's handler runs once it reaches zero. Each
        // increment is made before its request starts.
        state.pendingQueries = 1;
        state.errored = false;
        state.lockObj = new Object();
        state.errorLockObj = new Object();

        // Runs once per finished request and once more at the end of setup. It decrements under
        // lockObj, and only the call that brings the count to zero or below sees the flag set; the
        // caller's handler is then invoked outside the lock.
        DataLayerSuccessBlock fetchingHandler = new DataLayerSuccessBlock() {
            public void invoke() {
                boolean shouldCallHandler = false;

                synchronized (state.lockObj) {
                    state.pendingQueries--;
                    if (state.pendingQueries <= 0) {
                        shouldCallHandler = true;
                    }
                }

                if (shouldCallHandler) {
                    state.handler.invoke();
                }
            }
        };

        // Forwards only the first error from any of the fetchers; later ones are dropped. An error
        // does not change pendingQueries.
        DataLayerErrorBlock fetchingErrorHandler = new DataLayerErrorBlock() {
            public void invoke(ReportPlusError error) {
                boolean shouldCallErrorHandler = false;

                synchronized (state.errorLockObj) {
                    if (!state.errored) {
                        state.errored = true;
                        shouldCallErrorHandler = true;
                    }
                }

                if (shouldCallErrorHandler) {
                    state.errorHandler.invoke(error);
                }
            }
        };

        // Every fetcher receives the same cache array and the same pair of callbacks, and its
        // request handle is attached to taskHandle.
        if (campaignsIdsQuery.length() > 0) {
            synchronized (state.lockObj) { state.pendingQueries++; }
            LinkedInCreativeFetcher linkedInCreativeCampaignsDataFetcher = new LinkedInCreativeFetcher(dsId, _adAccountId, campaignsCategory, cache, token, fetchingHandler, fetchingErrorHandler);
            taskHandle.addInternalTask(linkedInCreativeCampaignsDataFetcher.fetchData(campaignsIdsQuery));
        }

        if (sharesIdsQuery.length() > 0) {
            synchronized (state.lockObj) { state.pendingQueries++; }
            LinkedInCreativeFetcher linkedInCreativeSharesDataFetcher = new LinkedInCreativeFetcher(dsId, _adAccountId, sharesCategory, cache, token, fetchingHandler, fetchingErrorHandler);
            taskHandle.addInternalTask(linkedInCreativeSharesDataFetcher.fetchData(sharesIdsQuery));
        }

        if (postsIdsQuery.length() > 0) {
            synchronized (state.lockObj) { state.pendingQueries++; }
            LinkedInCreativeFetcher linkedInCreativePostsDataFetcher = new LinkedInCreativeFetcher(dsId, _adAccountId, postsCategory, cache, token, fetchingHandler, fetchingErrorHandler);
            taskHandle.addInternalTask(linkedInCreativePostsDataFetcher.fetchData(postsIdsQuery));
        }

        if (adInMailContentIdsQuery.length() > 0) {
            synchronized (state.lockObj) { state.pendingQueries++; }
            LinkedInCreativeFetcher linkedInCreativeInMailContentsDataFetcher = new LinkedInCreativeFetcher(dsId, _adAccountId, inMailContentsCategory, cache, token, fetchingHandler, fetchingErrorHandler);
            taskHandle.addInternalTask(linkedInCreativeInMailContentsDataFetcher.fetchData(adInMailContentIdsQuery));
        }

        // Releases the extra count held while the requests were being started.
        fetchingHandler.invoke();

        return taskHandle;
    }

    /**
     * Returns the query unchanged for a null or non-campaign value. Otherwise it appends the id
     * with the campaign prefix removed, since processCampaignsResponse adds the prefix back. For
     * the prefix followed by 123 it appends "ids=123", with "&" first if the query is not empty.
     */
    private static String addIdToCampaignIds(String campaignsIdsQuery, String campaign) {
        LinkedinCreativeCategory campaignCategory = LinkedinCreativeCategory.campaigns;
        if (!NativeStringUtility.startsWith(campaign, campaignCategory.toPrefix())) {
            return campaignsIdsQuery;
        }
        if (campaignsIdsQuery.length() > 0) {
            campaignsIdsQuery += "&";
        }
        String campaignId = NativeStringUtility.substring(campaign, campaignCategory.toPrefix().length(), campaign.length() - campaignCategory.toPrefix().length());
        campaignsIdsQuery += "ids=" + campaignId;
        return campaignsIdsQuery;
    }

}
