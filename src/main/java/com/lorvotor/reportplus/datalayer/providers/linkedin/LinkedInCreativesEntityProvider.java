/*
 * Loads creative rows and, when the selected fields need looked-up values, fills those in after
 * the rows arrive. loadData first asks LinkedInCreativeLookupsHelper which lookups the fields
 * need; with none it just runs the inherited load. Otherwise it obtains a token state, loads the
 * creatives into a fresh data loader, and only on success starts copyAndFillLookups with that
 * loader, the lookup list and the token. A local state object carries these values between the
 * nested callbacks.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkedInCreativesEntityProvider extends LinkedInEntityProvider {
    public LinkedInCreativesEntityProvider() {
        // Creatives are keyed by "ctv.urn" and show their dimensions; the foreign-key map links
        // them to campaigns and campaign groups.
        super(LinkedInProviderModel.ENTITY_CREATIVES, "Creatives", "ctv.urn", LinkedInCreativesEntityProvider.createCreativesEntityToFK(), true);
    }
    public TaskHandle loadData(final IDataLayerContext context, final ProviderDataRequest request, IDataLoader loader, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // Mutable holder, so the anonymous callbacks can read values that are assigned after the
        // callbacks are created.
        class LoadDataState {
            public IDataLayerContext context;
            public ProviderDataRequest request;
            public DataLayerErrorBlock errorHandler;
            public ArrayList lookups;
            public Object token;
            public IDataLoader newLoader;
            public LinkedInCreativeLookupsHelper linkedInCreativeLookupsHelper;
            public TaskHandle th;
        }
        final LoadDataState state = new LoadDataState();

        state.context = context;
        state.request = request;
        state.errorHandler = errorHandler;

        ArrayList<Field> selectedFields = state.request.getSelectedFields();
        // A request with no field selection counts as asking for every connector field, so lookups
        // are computed for all of them.
        if (selectedFields == null) {
            selectedFields = this.getConnector().getAllFields();
        }

        // The ad account id comes from the data source properties and goes to the lookup helper
        // along with the caller's loader and handlers.
        String adAccountId =  state.request.getDataSource().getProperties().getObjectValue(LinkedInProviderModel.AD_ACCOUNT_ID_PROPERTY).toString();

        state.linkedInCreativeLookupsHelper = new LinkedInCreativeLookupsHelper(context, loader, request.getDataSource().getId(), adAccountId, handler, state.errorHandler);
        state.lookups = state.linkedInCreativeLookupsHelper.createLookupMap(selectedFields);

        // With no lookups, the entity rows go straight to the caller's loader and success handler,
        // wrapped in a new TaskHandle.
        if (state.lookups.size() == 0) {
            TaskHandle th = new TaskHandle();
            th.addInternalTask(super.loadData(context, request, loader, handler, state.errorHandler));
            return th;
        }

        return WebBasedProvidersUtility.getTokenState(state.context, request.getRequestContext(), request.getDataSource(), request.getDataSource().getProvider(),
                new DataLayerTaskObjectBlock() {
                    public TaskHandle invoke(Object token) {
                        state.token = token;

                        // Rows load into a separate loader built for the request's user context,
                        // not into the caller's loader.
                        state.newLoader = state.context.getDataset().getNewDataLoader(false, false, state.request.getRequestContext().getUserContext());
                        // Created before the inherited load starts, so that the success callback
                        // can attach the lookup task to this same handle.
                        state.th = new TaskHandle();

                        // The caller's success handler is not passed here; it was given only to
                        // the lookup helper when the helper was built.
                        state.th.addInternalTask(LinkedInCreativesEntityProvider.super.loadData(state.context, state.request, state.newLoader, new DataLayerSuccessBlock() {
                            public void invoke() {

                                state.th.addInternalTask(state.linkedInCreativeLookupsHelper.copyAndFillLookups(state.newLoader, state.lookups, (TokenState)(state.token)));
                            }
                        }, state.errorHandler));

                        return state.th;
                    }
                }, state.errorHandler);



    }
    
    /**
     * Foreign-key columns by related entity, passed on to the base provider.
     */
    private static HashMap createCreativesEntityToFK(){
        HashMap map = new HashMap();
        map.put(LinkedInProviderModel.ENTITY_CAMPAIGNS, "ctv.campaign");
        map.put(LinkedInProviderModel.ENTITY_CAMPAIGN_GROUPS, "ctv.campaignGroup");
        return map;
    }


}
