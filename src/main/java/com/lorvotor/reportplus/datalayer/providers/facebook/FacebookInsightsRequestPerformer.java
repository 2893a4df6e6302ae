package com.lorvotor.reportplus.datalayer.providers.facebook;

import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestPerformer;

/**
 * The performer FacebookInsightsProvider sets on its configuration. The callers ask nothing of it
 * beyond what RestApiRequestPerformer does, so it sends requests the same way.
 */
public class FacebookInsightsRequestPerformer extends RestApiRequestPerformer
{
}
