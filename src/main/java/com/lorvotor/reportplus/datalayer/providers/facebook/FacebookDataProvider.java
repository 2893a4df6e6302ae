/*
 * Configures BaseXmlaPretenderProvider with FacebookMarketingApiMetadataProvider, the Facebook
 * provider key, four sub-providers and the date field. It turns widget requests into tabular specs
 * through XmlaToTabularDataSpecConverter.
 */
package com.lorvotor.reportplus.datalayer.providers.facebook;

import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.BaseXmlaPretenderProvider;
import com.lorvotor.reportplus.datalayer.providers.XmlaToTabularDataSpecConverter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Facebook provider: the insights sub-provider first, then the campaigns, ad sets and ads it
 * names by its foreign keys, as InstagramDataProvider joins its three. The date range goes in the
 * item's parameters.
 */
public class FacebookDataProvider extends BaseXmlaPretenderProvider {
    public FacebookDataProvider() {
        // createSubProvs must be static, since it is called before super runs.
        super(new FacebookMarketingApiMetadataProvider(), ProviderKeys.facebookProviderKey, createSubProvs(), FacebookProviderModel.DATE_FIELD, true);
    }

    /**
     * The insights provider comes first. Each entity provider gets its entity constant, a display
     * title, its id field such as campaign.id, and an empty map.
     */
    private static ArrayList createSubProvs() {
        ArrayList list = new ArrayList();
        list.add(new FacebookInsightsProvider());
        list.add(new FacebookAdsEntitiesProvider(FacebookProviderModel.ENTITY_CAMPAIGNS, "Campaigns", "campaign.id", new HashMap()));
        list.add(new FacebookAdsEntitiesProvider(FacebookProviderModel.ENTITY_ADSETS, "Ad Sets", "adset.id", new HashMap()));
        list.add(new FacebookAdsEntitiesProvider(FacebookProviderModel.ENTITY_ADS, "Ads", "ad.id", new HashMap()));
        return list;
    }

    public TaskHandle toTabularDataSpec(IDataLayerContext context, WidgetDataRequest request, final boolean pivotTableSourceDataRequest,
            final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // The date field is found from the data source item of the widget's XMLA data spec, which
        // must be present.
        String dateFieldName = getDateFieldName(request.getWidget().getXmlaDataSpec().getDataSourceItem());
        return new XmlaToTabularDataSpecConverter().getTabularDataSpecForRequest(context, request, dateFieldName, new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object tdsO) {
                TabularDataSpec tds = (TabularDataSpec) tdsO;
                // The item is rebuilt from its JSON into a new DataSourceItem before the flag is
                // set, so the flag lands on an object made here.
                tds.setDataSourceItem(new DataSourceItem(tds.getDataSourceItem().toJson()));
                // pivotTableSourceDataRequest is final so this callback can capture it.
                FacebookProviderModel.setPivotTableSourceDataRequestFlag(tds.getDataSourceItem(), pivotTableSourceDataRequest);
                handler.invoke(tds);
            }
        }, errorHandler);
    }
}
