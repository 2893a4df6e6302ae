/*
 * Provides Facebook Insights data through the REST hierarchy helper. Its configuration merges the
 * common and insights JSON resources and adds three custom entries: time ranges, filtering and the
 * cost-per-action aggregation builder. The constructor finds the configuration's
 * RequestParameterHierarchy, which requiresTupleId uses to test whether the fields to fetch can be
 * aggregated. interceptError turns generic errors whose message is a Facebook JSON error body into
 * readable messages, then hands them to the base class.
 */
package com.lorvotor.reportplus.datalayer.providers.facebook;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.FacebookOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.RequestParameterHierarchy;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.SimpleXmlaHierarchyHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FacebookInsightsProvider extends SimpleXmlaHierarchyHelper
{
    private static final String INSIGHTS_TITLE = "Insights";
    
    public FacebookInsightsProvider()
    {
        super(createConfiguration(),  FacebookProviderModel.ENTITY_INSIGHTS, INSIGHTS_TITLE, FacebookProviderModel.DATE_FIELD, null, createEntityToFK()); 
	// Keeps the first RequestParameterHierarchy among the request parameters. requiresTupleId
	// depends on this field, so the configuration must contain one.
	for (int i = 0; i < getConfiguration().getRestApiRequestParameters().size();i++)
        {
	    Object p = getConfiguration().getRestApiRequestParameters().get(i);
	    if (p instanceof RequestParameterHierarchy)
            {
		requestParameterHierarchy = (RequestParameterHierarchy)p;
		break;
	    }
	}
    }
    
    /**
     * Maps each parent entity to the insights field that links rows to it, for example campaigns
     * to campaign_id.
     */
    private static HashMap createEntityToFK() 
    {
	HashMap dict = new HashMap();
        dict.put(FacebookProviderModel.ENTITY_CAMPAIGNS,"campaign_id");
        dict.put(FacebookProviderModel.ENTITY_ADSETS,"adset_id");
        dict.put(FacebookProviderModel.ENTITY_ADS,"ad_id");
        return dict;
    }
    
    public String getProviderKey()
    {
	return ProviderKeys.facebookProviderKey;
    }
    
    public IMetadataProvider getMetadataProvider()
    {
	return  new FacebookMarketingApiMetadataProvider();
    }
    
    private static RestApiConfiguration createConfiguration()
    {
	String commonsJsonStr = NativeConnectorsUtility.loadResource(FacebookInsightsProvider.class, "facebook-commons.json");
        HashMap commonsJson = NativeJSONUtility.deserialize(commonsJsonStr);
        
        String cfgJsonStr = NativeConnectorsUtility.loadResource(FacebookInsightsProvider.class, "facebook-insights.json");
        HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
        
        HashMap customParams = new HashMap();
        customParams.put("time_ranges", new FacebookTimeRangesParameter());
	// The filtering entry is built with the no-argument constructor and acts only as a factory for
	// configured parameters.
	customParams.put("facebook_filtering", new FacebookFilteringParameter());
	customParams.put("cost_per_action_type_agg_expr_builder", new FacebookCostPerActionTypeAggExprBuilder());
        
        JsonUtility.merge(cfgJson, commonsJson);
        RestApiConfiguration cfg = new RestApiConfiguration(cfgJson, customParams, new FacebookOAuthProvider(null));
	// Unlike the entities provider, insights requests go through a dedicated request performer.
	cfg.setRequestPerformer(new FacebookInsightsRequestPerformer());
         
        return cfg;
    }
    private RequestParameterHierarchy requestParameterHierarchy;
    /**
     * Mutable holder so the anonymous error callback can record a value, since a captured local
     * variable must be final.
     */
    class RequiresTupleIdState {public String requiredFieldName;};
    public Field requiresTupleId(ArrayList<Field> fields)
    {
	final RequiresTupleIdState state = new RequiresTupleIdState();
	state.requiredFieldName = null;
        
	// maxLevel is called only for the errors it reports, and its result is discarded. An
	// AGGREGATION_OF_NON_AGGREGATABLE_MEASURE error carries the tuple identity field name; other
	// errors are ignored.
	requestParameterHierarchy.maxLevel(
            WebBasedProvidersUtility.getFieldNames(getConnector().createFieldsToFetchList(fields)), getConfiguration(), true, new DataLayerErrorBlock()
	{
	    public void invoke(ReportPlusError e)
            {
		if (e.getErrorCode() == ReportPlusErrorCode.AGGREGATION_OF_NON_AGGREGATABLE_MEASURE)
		    state.requiredFieldName = e.getAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_TUPLE_IDENTITY_FIELD_NAME);
            }
	});
	// With no such error, the result is null; otherwise the field is looked up by the reported
	// name.
	if (state.requiredFieldName != null)
	    return getField(state.requiredFieldName);
	else
	    return null;
    }
    
    protected void interceptError(ReportPlusError e, DataLayerErrorBlock errorHandler)
    {
	// Only errors of kind OTHER are examined; all others pass unchanged to the base class.
	if (e.getErrorCode() == ReportPlusErrorCode.OTHER)
	{
	    CPJSONObject json = null;
	    // Parsing is tried only when the message starts like a JSON object.
	    if (e.getErrorMessage() != null && NativeStringUtility.startsWith(e.getErrorMessage(), "{"))
		json = CPJSONObject.createFromString(e.getErrorMessage());
	    if (json != null)
	    {
		CPJSONObject errorJson = json.resolveJSONForKey("error");
		if (errorJson != null)
                {
		    // For a body {"error":{"code":100,"message":"Invalid parameter"}}, the localized
		    // FacebookApiMessageCode100 text is used with %@ replaced by Invalid parameter.
		    int code = errorJson.resolveIntegerForKey("code");
		    String message = errorJson.resolveStringForKey("message");
		    if (100 == code && message != null)
                    {
			e = new ReportPlusError(ReportPlusErrorCode.OTHER, NativeStringUtility.replace(
                                NativeDataLayerLocalizeUtil
					.localize("FacebookApiMessageCode100"), 
                                    "%@", message), null);
		    }
		    else if (message != null)
                    {
			// Any other code with a message gets a generic prefix. Without a message, or without
			// an error key, the original error is kept.
			e = new ReportPlusError(ReportPlusErrorCode.OTHER, "Facebook API call failed.\n" + message, null);
		    }
		}
	    }
	}
	    
	// Whether rewritten or not, the error always goes on to the base class's handling.
	super.interceptError(e, errorHandler);
    }
}
