/*
 * Serves the Instagram "account" sub-provider from a REST configuration merged from the account
 * and common JSON definitions, with no custom parameters; it allows neither column selection nor
 * filters on any field.
 */
package com.lorvotor.reportplus.datalayer.providers.instagram;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.SimpleXmlaHierarchyHelper;

import java.util.HashMap;

/**
 * Implements the logic for "account" reports.
 */
public class InstagramAccountDataProvider extends SimpleXmlaHierarchyHelper {

	/**
	 * Creates the configuration for the account columns only.
	 */
	private static RestApiConfiguration createConfiguration() {
		HashMap json = RestApiConfiguration.readJson(InstagramAccountDataProvider.class, "instagram-account");
		// The insights sub-provider merges the same commons definition, so a change to it affects
		// both.
		JsonUtility.merge(json, RestApiConfiguration.readJson(InstagramAccountDataProvider.class, "instagram-commons"));
		RestApiConfiguration config = new RestApiConfiguration(json, null);
		return config;
	}
	
	public InstagramAccountDataProvider() {
		// Unlike the insights sub-provider, no date field is passed (null where insights passes
		// "end_time"), and the custom parameter map is empty.
		super(createConfiguration(), "account", "Account", null, null, new HashMap());
	}

	public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {
		return false;
	}

	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter) {
		return  false;
	}
	
}
