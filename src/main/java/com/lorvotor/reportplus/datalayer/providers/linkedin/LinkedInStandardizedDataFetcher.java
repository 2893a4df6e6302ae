/*
 * Fetches names for one standardized LinkedIn category and stores them in a cache supplied by the
 * caller, keyed by URN. fetchData builds an authenticated request to the LinkedIn REST API and
 * adds the ids query only for categories that allow batch queries. The JSON success handler then
 * parses either the batch results map or the elements list, writes each en_US localized name into
 * cache[0], and calls the success handler once. Errors go to the error handler passed to the
 * request builder.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPJSONObjectBlock;
import com.lorvotor.controls.LinkedInOAuthProvider;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.DataLayerHttpRequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkedInStandardizedDataFetcher
{
	private String _dsId;
	private LinkedInStandardizedDataCategory _standardizedDataCategory;
	/**
	 * A single-element array holding the shared name cache. Only index 0 is written, so the caller
	 * sees the filled map once the success handler runs.
	 */
	private HashMap[] _cache;
	private TokenState _token;
	private DataLayerSuccessBlock _handler;
	private DataLayerErrorBlock _errorHandler;
	private static String apiBase = "https://api.linkedin.com";
	private static String versionHeaderKey = "LinkedIn-Version";
	/**
	 * Sent as the LinkedIn-Version header on every request built by getRequestBuilder.
	 */
	private static String versionHeaderValue = "202601";

	public LinkedInStandardizedDataFetcher(String dsId, LinkedInStandardizedDataCategory standardizedDataCategory, HashMap[] cache, TokenState token, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		_dsId = dsId;
		_standardizedDataCategory = standardizedDataCategory;
		_cache = cache;
		_token = token;
		_handler = handler;
		_errorHandler = errorHandler;
	}

	public TaskHandle fetchData(String idsQuery)
	{
		DataLayerHttpRequestBuilder requestBuilder = getRequestBuilder();
		// For batch categories the URL is apiBase, then /rest/, the resource path, "?" and
		// idsQuery as given. Other categories ignore idsQuery and load the full list.
		if (_standardizedDataCategory.allowsBatchQuery())
		{
			requestBuilder
				.appendStringToURL("/rest/")
				.appendStringToURL(_standardizedDataCategory.toResourcePath())
				.appendStringToURL("?")
				.appendStringToURL(idsQuery);
		}
		else
		{
			requestBuilder
				.appendStringToURL("/rest/")
				.appendStringToURL(_standardizedDataCategory.toResourcePath());
		}
		return requestBuilder.taskHandleBuildAndExecute();
	}

	private void processStandardizedDataResponse(HashMap[] cache, DataLayerSuccessBlock handler, CPJSONObject json)
	{
		if (_standardizedDataCategory.allowsBatchQuery())
		{
			// Batch responses map each requested id to an entry under results. Names come from
			// name.localized.en_US or, failing that, defaultLocalizedName.value. Entries with
			// neither are left out of the cache.
			CPJSONObject results = json.resolveJSONForKey("results");
			ArrayList keys = results.getKeys();
			int i = 0;
			while (i < keys.size())
			{
				String key = (String)keys.get(i);
				CPJSONObject entry = results.resolveJSONForKey(key);
				String lookupCacheKey = _standardizedDataCategory.toPrefix() + key;
				if (entry.containsKey("name"))
				{
					cache[0].put(lookupCacheKey, entry.resolveJSONForKey("name").resolveJSONForKey("localized").resolveStringForKey("en_US"));
				}
				else if (entry.containsKey("defaultLocalizedName"))
				{
					cache[0].put(lookupCacheKey, entry.resolveJSONForKey("defaultLocalizedName").resolveStringForKey("value"));
				}
				i = i + 1;
			}
		}
		else
		{
			// Whole-list responses carry an elements array, and each numeric id becomes the key
			// suffix, e.g. id 3 in seniorities gives urn:li:seniority:3.
			ArrayList elements = json.resolveListForKey("elements");
			int i = 0;
			while (i < elements.size())
			{
				HashMap entry = NativeDataLayerUtility.getJsonObject(elements.get(i));
				long key = ((Number)entry.get("id")).longValue();
				String lookupCacheKey = _standardizedDataCategory.toPrefix() + key;
				cache[0].put(lookupCacheKey, (String)NativeDataLayerUtility.getJsonObject(NativeDataLayerUtility.getJsonObject(entry.get("name")).get("localized")).get("en_US"));
				i = i + 1;
			}
		}
		// Called once after all entries are processed, whether or not any name was found.
		handler.invoke();
	}

	private DataLayerHttpRequestBuilder getRequestBuilder()
	{
		// The request is retained, and its success callback reads the _cache and _handler fields
		// that the constructor set.
		DataLayerHttpRequestBuilder requestBuilder = new DataLayerHttpRequestBuilder(new LinkedInOAuthProvider(null), _token, _dsId, _errorHandler);
		requestBuilder
			.setURL(apiBase)
			.addHeader(versionHeaderKey, versionHeaderValue)
			.setJSONSuccessHandler(new CPJSONObjectBlock() {
				public void invoke(CPJSONObject json)
				{
					processStandardizedDataResponse(_cache, _handler, json);
				}
			})
			.setRetainRequest(true);
		return requestBuilder;
	}
}
