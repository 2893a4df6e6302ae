/*
 * Sets up the search analytics connector on the hierarchy helper base. createConfiguration loads
 * the bundled googlesearch-analytics.json and registers the query body builder, the dimension
 * reader, the date-range parameter and start-and-count pagination. Requests are authorized through
 * Google OAuth for search. Errors go through GoogleSearchApiHelper before the base class handles
 * them.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.GoogleOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.XmlaPretenderDisabilities;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiStartAndCountPagination;
import com.lorvotor.reportplus.datalayer.providers.restapi.SimpleXmlaHierarchyHelper;

import java.util.HashMap;

public class GoogleSearchAnalyticsProvider extends SimpleXmlaHierarchyHelper
{
	/**
	 * Passed to the base class as the root dimension name, next to the date field name.
	 */
	private static String ROOT_DIMENSION_NAME = "All";
	
	public GoogleSearchAnalyticsProvider()
	{
		super(GoogleSearchAnalyticsProvider.createConfiguration(), 
				  "googleSearchAnalytics", 
				  ROOT_DIMENSION_NAME, 
				  GoogleSearchProviderModel.DATE_FIELD, 
				  null, 
				  null,
				  GoogleSearchAnalyticsProvider.createDisabilities());
	}
	
	/**
	 * Declares one disability: date aggregation with non-aggregable metrics.
	 */
	private static HashMap createDisabilities()
	{
		HashMap disabilities = new HashMap();
		XmlaPretenderDisabilities.addDisability(disabilities, XmlaPretenderDisabilities.dateAggregationWithNonAggregableMetrics);

		return disabilities;
	}
	/**
	 * The two prototypes are nested under "configurationExtensionsPrototypes", while "date-range"
	 * and "start-and-count" go in as top-level custom parameters. These keys are the names the
	 * configuration receives them under.
	 */
	private static RestApiConfiguration createConfiguration()
	{
		HashMap protos = new HashMap();
		protos.put("query-body-builder", new GoogleSearchAnalyticsQueryBodyBuilder());
		protos.put("dimension-reader", new GoogleSearchAnalyticsDimensionReader());
		HashMap customParams = new HashMap();
		customParams.put("configurationExtensionsPrototypes", protos);
		customParams.put("date-range", new GoogleSearchDateRangeParameter());
		customParams.put("start-and-count", new RestApiStartAndCountPagination());
		String cfgJsonStr = NativeConnectorsUtility.loadResource(GoogleSearchAnalyticsProvider.class, "googlesearch-analytics.json");
		HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
		RestApiConfiguration cfg = new RestApiConfiguration(cfgJson, customParams, new GoogleOAuthProvider(null, CloudProviderType.GOOGLE_SEARCH));
		return cfg;
	}

	protected void interceptError(ReportPlusError e, DataLayerErrorBlock errorHandler)
	{
		// Replaces the error with the API's own message when there is one, then passes it on to
		// the base handling.
		e = new GoogleSearchApiHelper().processError(e);
		super.interceptError(e, errorHandler);
	}

	/**
	 * Accepts every filter without checking the data source, field or filter kind.
	 */
	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
	{
		return true;
	}
}
