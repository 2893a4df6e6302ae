/*
 * Pages a REST request with two query parameters, a start offset and a page size. prepare writes
 * both on the first request only, while the page count is still zero. process runs after each
 * page: while the row count matches full pages it keeps the current URL as the next request and
 * moves the start parameter forward by one page, and otherwise it clears the next URL so paging
 * stops.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class RestApiStartAndCountPagination extends Object implements IRestApiRequestPreparer, IRestApiResponseProcessor, IConfigurationObjectFactory
{
	private int pageSize;
	private String startParameterName;
	private String pageSizeParameterName;

	public RestApiStartAndCountPagination()
	{
	}

	/**
	 * Reads the page size and the two parameter names from the configuration map under the keys
	 * "pageSize", "startParameterName" and "pageSizeParameterName".
	 */
	public RestApiStartAndCountPagination(HashMap cfg)
	{
		pageSize = JsonUtility.loadInt(cfg, "pageSize");
		startParameterName = JsonUtility.loadString(cfg, "startParameterName");
		pageSizeParameterName = JsonUtility.loadString(cfg, "pageSizeParameterName");
	}

	public RestApiStartAndCountPagination(int pageSize, String startParameterName, String pageSizeParameterName)
	{
		this.pageSize = pageSize;
		this.startParameterName = startParameterName;
		this.pageSizeParameterName = pageSizeParameterName;
	}

	public void prepare(RestApiExecution execution)
	{
		if (execution.getPageCount() == 0)
		{
			int firstItem;
			firstItem = 0;
			execution.setCurrentPageUrlQueryParam(startParameterName, NativeStringUtility.toString(firstItem));
			execution.setCurrentPageUrlQueryParam(pageSizeParameterName, NativeStringUtility.toString(pageSize));
		}
	}

	public void process(RestApiExecution execution)
	{
		// A short page ends paging: with pageSize 50 after the first page (page count 0), 50 rows
		// gives 50*1 == 50, so the next start becomes 50, while 37 rows stops.
		if (pageSize * (execution.getPageCount() + 1) != execution.getRowCount())
		{
			execution.setNextPageRequestURL(null);
		}
		else
		{
			execution.setNextPageRequestURL(execution.getCurrentPageUrl());
			execution.setCurrentPageUrlQueryParam(startParameterName, NativeStringUtility.toString((execution.getPageCount() + 1) * pageSize));
		}
	}

	/**
	 * Factory hook that builds an instance from a JSON configuration map through the map
	 * constructor.
	 */
	public Object create(HashMap json)
	{
		return new RestApiStartAndCountPagination(json);
	}
}
