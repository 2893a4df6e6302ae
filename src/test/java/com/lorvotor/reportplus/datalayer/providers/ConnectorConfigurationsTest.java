/*
 * Constructs every connector's providers in one go, so a shipped JSON resource that fails to load
 * or parse surfaces as a thrown exception and fails the test. It then checks that two
 * configurations read through static or instance accessors really hold content, beyond merely
 * loading.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.datalayer.providers.appfigures.AppFiguresConfiguration;
import com.lorvotor.reportplus.datalayer.providers.facebook.FacebookInsightsProvider;
import com.lorvotor.reportplus.datalayer.providers.facebook.FacebookMarketingApiMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.googleanalytics4.GoogleAnalytics4DataProvider;
import com.lorvotor.reportplus.datalayer.providers.googleanalytics4.GoogleAnalytics4MetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.googlesearch.GoogleSearchAnalyticsProvider;
import com.lorvotor.reportplus.datalayer.providers.googlesearch.GoogleSearchMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.hubspot.HubspotProvider;
import com.lorvotor.reportplus.datalayer.providers.instagram.InstagramAccountDataProvider;
import com.lorvotor.reportplus.datalayer.providers.instagram.InstagramInsightsDataProvider;
import com.lorvotor.reportplus.datalayer.providers.instagram.InstagramMediaDataProvider;
import com.lorvotor.reportplus.datalayer.providers.instagram.InstagramMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.linkedin.LinkedInProvider;
import com.lorvotor.reportplus.datalayer.providers.quickbooks.QuickBooksDataProvider;
import com.lorvotor.reportplus.datalayer.providers.quickbooks.QuickBooksSchemeMan;
import com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud.SalesForceMarketingCloudProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConnectorConfigurationsTest {

	/**
	 * Every connector builds its configurations from the JSON resources shipped beside it; a
	 * missing or malformed one fails the constructor (or the class initializer).
	 */
	@Test
	void everyConnectorBuildsFromItsShippedConfiguration() {
		// All constructors share one lambda, so the first one that throws skips the rest and the
		// failure names only that connector.
		assertDoesNotThrow(() -> {
			new HubspotProvider();
			new LinkedInProvider();
			new QuickBooksDataProvider();
			new SalesForceMarketingCloudProvider();
			new FacebookMarketingApiMetadataProvider();
			new FacebookInsightsProvider();
			new InstagramMetadataProvider();
			new InstagramAccountDataProvider();
			new InstagramMediaDataProvider();
			new InstagramInsightsDataProvider();
			new GoogleSearchMetadataProvider();
			new GoogleSearchAnalyticsProvider();
			new GoogleAnalytics4MetadataProvider();
			new GoogleAnalytics4DataProvider();
		});
		// A QuickBooks configuration that parses but lists no entities would pass the constructor
		// check, so the entity list must also be non-empty.
		assertFalse(QuickBooksSchemeMan.entityNames().isEmpty());
		// The AppFigures settings must resolve a value under the key "resources"; a missing key
		// fails here with a null.
		assertNotNull(new AppFiguresConfiguration().getAppFiguresSettings().resolveListForKey("resources"));
	}

}
