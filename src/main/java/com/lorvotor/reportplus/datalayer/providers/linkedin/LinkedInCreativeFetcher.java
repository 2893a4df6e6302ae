/*
 * Fetches one category of LinkedIn ad creative data in a single batched REST call and stores the
 * returned fields in a shared array of maps keyed by URN. fetchData builds the URL from the
 * category's resource path, with the account id filled in, plus a caller-supplied ids query. It
 * sends the request through DataLayerHttpRequestBuilder using the OAuth token. On a JSON reply,
 * processResponse picks a parser by category. The parser writes into fixed slots of the cache
 * array under a lock on that array, and then calls the success handler; request errors go to the
 * error handler given to the builder.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPJSONObjectBlock;
import com.lorvotor.controls.LinkedInOAuthProvider;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.DataLayerHttpRequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkedInCreativeFetcher {

    private String _dsId;
    private String _adAccountId;
    /**
     * Slots used by this class: 0 share URN, 1 campaign group, 2 status, 3 ad type, 4 name, 5
     * title or subject, 6 commentary. The array is shared with the other fetchers of the same
     * batch, so every write happens while holding its monitor.
     */
    private HashMap[] _cache;
    private TokenState _token;

    private LinkedinCreativeCategory _creativeCategory;

    private DataLayerSuccessBlock _handler;
    private DataLayerErrorBlock _errorHandler;

    private static String apiBase = "https://api.linkedin.com";
    private static String versionHeaderKey = "LinkedIn-Version";
    private static String versionHeaderValue = "202601";
    private static String methodHeaderKey = "X-RestLi-Method";
    /**
     * Sent as the Rest.li method header so the endpoint reads the repeated ids parameters as one
     * batch get.
     */
    private static String methodHeaderValue = "BATCH_GET";

    public LinkedInCreativeFetcher(String dsId, String adAccountId, LinkedinCreativeCategory creativeCategory,
                                   HashMap[] cache, TokenState token,
                                   DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        _dsId = dsId;
        _adAccountId = adAccountId;
        _creativeCategory = creativeCategory;
        _cache = cache;
        _token = token;
        _handler = handler;
        _errorHandler = errorHandler;
    }

    /**
     * Fills the literal {adAccountId} placeholder that a category's resource path may contain; a
     * path without it comes back unchanged.
     */
    private String replaceAccountId(final String value) {
        return NativeStringUtility.replace(value, "{adAccountId}", _adAccountId);
    }

    /**
     * The URL is base + "/rest/" + resolved path + "?" + idsQuery, so idsQuery must be a bare
     * query such as "ids=A&ids=B" with no leading "?". The returned handle belongs to the request
     * now running; results arrive later through the JSON success handler.
     */
    public TaskHandle fetchData(String idsQuery) {
        DataLayerHttpRequestBuilder requestBuilder = getRequestBuilder();
        requestBuilder
                .appendStringToURL("/rest/")
                .appendStringToURL(replaceAccountId(_creativeCategory.toResourcePath()))
                .appendStringToURL("?")
                .appendStringToURL(idsQuery);
        TaskHandle result = requestBuilder.taskHandleBuildAndExecute();
        return result;
    }

    /**
     * Each key under "results" is a share or post URN whose object fills slots 0 and 2 to 6.
     * Concurrent fetchers write the same plain HashMaps, so the loop holds the array's lock, but
     * the handler runs after the lock is released so it can take other locks safely.
     */
    private void processSharesResponse(HashMap[] cache, DataLayerSuccessBlock handler, CPJSONObject json) {
        synchronized (cache) {
            CPJSONObject results = json.resolveJSONForKey("results");
            ArrayList keys = results.getKeys();
            for (int i = 0; i < keys.size(); i++) {
                String shareUrn = (String)keys.get(i);
                CPJSONObject item = results.resolveJSONForKey(shareUrn);
                // Slot 0 maps the URN to itself, so the share lookup column gets back the URN it
                // was keyed by.
                cache[0].put(shareUrn, shareUrn);
                if (item.containsKey("adContext")) {
                    CPJSONObject adContext = item.resolveJSONForKey("adContext");
                    cache[2].put(shareUrn, adContext.resolveStringForKey("dscStatus"));
                    cache[3].put(shareUrn, adContext.resolveStringForKey("dscAdType"));
                    cache[4].put(shareUrn, adContext.resolveStringForKey("dscName"));
                } else {
                    // A missing adContext still stores wrapped nulls, so the key is present in
                    // slots 2 to 4 for every returned item.
                    cache[2].put(shareUrn, NativeNullableUtility.wrapNull(null));
                    cache[3].put(shareUrn, NativeNullableUtility.wrapNull(null));
                    cache[4].put(shareUrn, NativeNullableUtility.wrapNull(null));
                }
                if (item.containsKey("content")) {
                    CPJSONObject content = item.resolveJSONForKey("content");
                    // An article title is used before a media title; content with neither, or no
                    // content at all, stores a wrapped null.
                    if (content.containsKey("article")) {
                        CPJSONObject article = content.resolveJSONForKey("article");
                        cache[5].put(shareUrn, article.resolveStringForKey("title"));
                    } else if (content.containsKey("media")) {
                        CPJSONObject media = content.resolveJSONForKey("media");
                        cache[5].put(shareUrn, media.resolveStringForKey("title"));
                    } else {
                        cache[5].put(shareUrn, NativeNullableUtility.wrapNull(null));
                    }
                } else {
                    cache[5].put(shareUrn, NativeNullableUtility.wrapNull(null));
                }
                cache[6].put(shareUrn, item.resolveStringForKey("commentary"));
            }
        }
        handler.invoke();
    }

    /**
     * InMail content only has a name and a subject, stored in slots 4 and 5; slots 2, 3 and 6 get
     * wrapped nulls so the key still appears in each.
     */
    private void processInMailContentsResponse(HashMap[] cache, DataLayerSuccessBlock handler, CPJSONObject json) {
        synchronized (cache) {
            CPJSONObject results = json.resolveJSONForKey("results");
            ArrayList keys = results.getKeys();
            for (int i = 0; i < keys.size(); i++) {
                String adInMailContentUrn = (String)keys.get(i);
                CPJSONObject item = results.resolveJSONForKey(adInMailContentUrn);
                cache[2].put(adInMailContentUrn, NativeNullableUtility.wrapNull(null));
                cache[3].put(adInMailContentUrn, NativeNullableUtility.wrapNull(null));
                cache[4].put(adInMailContentUrn, item.resolveStringForKey("name"));
                cache[5].put(adInMailContentUrn, item.resolveStringForKey("subject"));
                cache[6].put(adInMailContentUrn, NativeNullableUtility.wrapNull(null));
            }
        }
        handler.invoke();
    }

    /**
     * The campaigns request sends bare ids with the prefix removed, so the response keys are bare
     * too. Each key is re-prefixed here so it matches the campaign URNs used as lookup keys: for
     * the key 123 the entry is stored under prefix + "123", while the JSON item is still read with
     * the bare key.
     */
    private void processCampaignsResponse(HashMap[] cache, DataLayerSuccessBlock handler, CPJSONObject json) {
        synchronized (cache) {
            LinkedinCreativeCategory campaignCategory = LinkedinCreativeCategory.campaigns;
            CPJSONObject results = json.resolveJSONForKey("results");
            ArrayList keys = results.getKeys();
            for (int i = 0; i < keys.size(); i++) {
                String originalCampaignId = (String)keys.get(i);
                String campaignId = campaignCategory.toPrefix() + originalCampaignId;
                CPJSONObject item = results.resolveJSONForKey(originalCampaignId);
                cache[1].put(campaignId, item.resolveStringForKey("campaignGroup"));
            }
        }
        handler.invoke();
    }

    /**
     * Shares and posts return the same shape and share one parser; a category with no parser still
     * calls the handler so the caller's countdown is not left waiting.
     */
    private void processResponse(HashMap[] cache, DataLayerSuccessBlock handler, CPJSONObject json) {
        if (_creativeCategory.equals(LinkedinCreativeCategory.shares) || _creativeCategory.equals(LinkedinCreativeCategory.posts)) {
            processSharesResponse(cache, handler, json);
            return;
        }
        if (_creativeCategory.equals(LinkedinCreativeCategory.inMailContents)) {
            processInMailContentsResponse(cache, handler, json);
            return;
        }
        if (_creativeCategory.equals(LinkedinCreativeCategory.campaigns)) {
            processCampaignsResponse(cache, handler, json);
            return;
        }
        handler.invoke();
    }

    /**
     * Each call returns a new builder with the base URL, both headers and a success handler bound
     * to this instance's cache and handler; fetchData then appends the path and query.
     */
    private DataLayerHttpRequestBuilder getRequestBuilder() {
        DataLayerHttpRequestBuilder requestBuilder;

        requestBuilder = new DataLayerHttpRequestBuilder(new LinkedInOAuthProvider(null), _token, _dsId, _errorHandler);
        requestBuilder
                .setURL(apiBase)
                .addHeader(versionHeaderKey, versionHeaderValue)
                .addHeader(methodHeaderKey, methodHeaderValue)
                .setJSONSuccessHandler(new CPJSONObjectBlock() {
                    public void invoke(CPJSONObject json) {
                        processResponse(_cache, _handler, json);
                    }
                })
                .setRetainRequest(true);

        return requestBuilder;
    }

}
