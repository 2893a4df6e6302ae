/*
 * Central access point for the data layer. It looks up resource, data or base providers by name or
 * by content type and lists provider metadata. It also hands out the shared services a request
 * needs, such as caching, file system, task execution, security, datasets, date-time, settings,
 * formatting, localization, event tracking, cloud files and on-premises support. It further
 * reports whether it runs as a remote agent or inside the SDK, and returns a platform context
 * object and platform information.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.datalayer.api.IEditorSupportService;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reveal.e2adapter.IServiceLocatorFactory;

import java.util.ArrayList;

public interface IDataLayerContext {
    /**
     * The three lookups by provider name differ only in the provider type they return.
     */
    IResourceProvider getResourceProvider(String providerName);
    IDataProvider getDataProvider(String providerName);
    IProviderBase getProvider(String providerName);
    ArrayList<ProviderMetadata> getDataProvidersMetadata();
    ArrayList<ProviderMetadata> getResourceProvidersMetadata();

    ICachingService getCache();
    IFileSystemService getFileSystem();
    ITaskExecutionService getTaskExecutor();
    ISecurityLayerService getSecurityLayer();
    IImpersonationService getImpersonation();
    IDatasetService getDataset();
    IDateTimeService getDateTime();
    ISettingsService getSettings();
    IFormattingService getFormatting();
    IWidgetLocalizationService getWidgetLocalization();
    IEventTrackerService getEventTracker();
    ICloudFileService getCloudFileService();
    IHostNameResolver getHostNameResolver();
    IDataProvider getDataProviderForContentType(String contentType);
    IInMemoryDataService getInMemoryData();

    Object getPlatformContext();
    String getPlatformInformation();
    IUserSettingsService getUserSettingsService();
    IOnPremService getOnPremService();
    IOnPremHelperService getOnPremHelper();
    IOnPremRequestManager getOnPremRequestManager();
    boolean getIsRemoteAgent();  
    IRestUrlResolver getRestUrlResolver();
    boolean getIsSDK();
    IEditorSupportService getDataLayerService();
    IServiceLocatorFactory getServiceLocatorFactory();
}
