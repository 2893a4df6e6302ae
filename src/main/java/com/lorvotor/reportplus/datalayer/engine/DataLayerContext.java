/*
 * Holds the data layer's service registry. It keeps maps of resource providers and data providers
 * keyed by provider key, a content-type index onto data providers, and one field per service. The
 * constructor fills the maps with four built-in resource providers and four built-in data
 * providers and installs default services. Other services, such as caching, stay null until their
 * setters run. Provider lookups and registration synchronize on the map they touch, while the
 * service fields are plain fields read and written with no locking.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.ICachingService;
import com.lorvotor.reportplus.datalayer.ICloudFileService;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataProvider;
import com.lorvotor.reportplus.datalayer.IDatasetService;
import com.lorvotor.reportplus.datalayer.IDateTimeService;
import com.lorvotor.reportplus.datalayer.IEventTrackerService;
import com.lorvotor.reportplus.datalayer.IFileDataProvider;
import com.lorvotor.reportplus.datalayer.IFileSystemService;
import com.lorvotor.reportplus.datalayer.IFormattingService;
import com.lorvotor.reportplus.datalayer.IHostNameResolver;
import com.lorvotor.reportplus.datalayer.IImpersonationService;
import com.lorvotor.reportplus.datalayer.IInMemoryDataService;
import com.lorvotor.reportplus.datalayer.IOnPremHelperService;
import com.lorvotor.reportplus.datalayer.IOnPremRequestManager;
import com.lorvotor.reportplus.datalayer.IOnPremService;
import com.lorvotor.reportplus.datalayer.IProviderBase;
import com.lorvotor.reportplus.datalayer.IResourceProvider;
import com.lorvotor.reportplus.datalayer.IRestUrlResolver;
import com.lorvotor.reportplus.datalayer.ISecurityLayerService;
import com.lorvotor.reportplus.datalayer.ISettingsService;
import com.lorvotor.reportplus.datalayer.ITaskExecutionService;
import com.lorvotor.reportplus.datalayer.IUserSettingsService;
import com.lorvotor.reportplus.datalayer.IWidgetLocalizationService;
import com.lorvotor.reportplus.datalayer.InMemorySecurityLayerService;
import com.lorvotor.reportplus.datalayer.api.IEditorSupportService;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.engine.eventtracker.SkipEventTrackerService;
import com.lorvotor.reportplus.datalayer.providers.asset.AssetProvider;
import com.lorvotor.reportplus.datalayer.providers.composite.CompositeDataProvider;
import com.lorvotor.reportplus.datalayer.providers.csv.CsvDataProvider;
import com.lorvotor.reportplus.datalayer.providers.inmemory.InMemoryDataProvider;
import com.lorvotor.reportplus.datalayer.providers.json.JSONProvider;
import com.lorvotor.reportplus.datalayer.providers.local.LocalResourceProvider;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProvider;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceProvider;
import com.lorvotor.reveal.e2adapter.IServiceLocatorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataLayerContext implements IDataLayerContext {

    //************* Services section **************/
    protected Map<String, IResourceProvider> resourceProviders = new HashMap<String, IResourceProvider>();
    /**
     * Data providers by provider key, guarded by their own lock in the same way as
     * resourceProviders.
     */
    protected Map<String, IDataProvider> dataProviders = new HashMap<String, IDataProvider>();
    /**
     * Maps a lower-cased content type to a data provider; it has no lock of its own and is read
     * and written only while holding the dataProviders lock.
     */
    protected Map<String, IDataProvider> contentTypeMapping = new HashMap<String, IDataProvider>();

    protected IFileSystemService fsService;
    protected ITaskExecutionService taskExecutor;
    /**
     * Not set by the constructor, so getCache returns null until setCachingService or
     * SetCachingService assigns it.
     */
    protected ICachingService cachingService;
    protected IImpersonationService impersonationService;
    protected ISecurityLayerService securityLayerService;
    protected IDatasetService datasetService;
    protected IDateTimeService dateTimeService;
    protected ISettingsService settingsService;
    protected IFormattingService formattingService;
    protected IEventTrackerService eventTrackerService;
    protected IHostNameResolver hostNameResolver;
    /**
     * This and the following fields through restUrlResolver, along with serviceLocatorFactory, are
     * left null by this constructor and get a value only through their setters.
     */
    protected IInMemoryDataService inMemoryData;
    protected ICloudFileService cloudService;
    protected IWidgetLocalizationService widgetLocalization;
    protected Object platformContext;
    protected String platformInformation;
    protected IUserSettingsService userSettingsService;
    protected IRestUrlResolver restUrlResolver;
    /**
     * Holds the forServer flag exactly as passed to the constructor and is what getIsSDK returns.
     */
    private final boolean isSDK;
    /**
     * Returned unchanged by getDataLayerService.
     */
    private final IEditorSupportService editorSupportService;

    protected IServiceLocatorFactory serviceLocatorFactory;

    public IServiceLocatorFactory getServiceLocatorFactory() {
        return serviceLocatorFactory;
    }

    public void setServiceLocatorFactory(IServiceLocatorFactory serviceLocatorFactory) {
        this.serviceLocatorFactory = serviceLocatorFactory;
    }

    //**** Constructor **********
    public DataLayerContext(boolean forServer, IEditorSupportService editorSupportService) {
        // Built-in resource providers are put into the map directly; a later registerProvider call
        // with the same key replaces the entry.
        this.resourceProviders.put("LOCALFILE", new LocalResourceProvider(this));
        this.resourceProviders.put("WEBSERVICE", new WebResourceProvider());
        this.resourceProviders.put(ProviderKeys.restProviderKey, new RestApiProvider());
        this.resourceProviders.put(ProviderKeys.assetProviderKey, new AssetProvider());

        // Data providers go through registerProvider so that their supported content types are
        // indexed as well, and a provider that is also a resource provider lands in both maps.
        this.registerProvider(new CsvDataProvider(), null);
        this.registerProvider(new InMemoryDataProvider(), null);
        this.registerProvider(new CompositeDataProvider(), null);
        this.registerProvider(new JSONProvider(), null);

        this.fsService = new FileSystemService(this);
        // Uses the shared instance from TaskExecutionService.getInstance, so contexts do not each
        // get their own executor.
        this.taskExecutor = TaskExecutionService.getInstance();
        this.securityLayerService = new InMemorySecurityLayerService();
        this.impersonationService = new NullImpersonationService();

        // DatasetService receives the inverse of forServer: a server context passes false, any
        // other passes true.
        this.datasetService = new DatasetService(this, !forServer);
        this.dateTimeService = new DateTimeService();
        this.settingsService = new SettingsService();
        this.formattingService = new DefaultFormattingService();
        this.hostNameResolver = new NullHostNameResolver();
        this.eventTrackerService = new SkipEventTrackerService();

        this.isSDK = forServer;
        this.editorSupportService = editorSupportService;
    }

    /**
     * Assigns the same field as setCachingService; either spelling has the same effect.
     */
    public void SetCachingService(ICachingService cachingService) {
        this.cachingService = cachingService;
    }

    /**
     * Returns null for an unknown key; the lock covers only the map read, not the later use of the
     * provider.
     */
    public IResourceProvider getResourceProvider(String providerId) {
        IResourceProvider provider;
        synchronized (this.resourceProviders) {
            provider = this.resourceProviders.get(providerId);
        }

        return provider;
    }

    public IDataProvider getDataProvider(String providerId) {
        IDataProvider provider;
        synchronized (this.dataProviders) {
            provider = this.dataProviders.get(providerId);
        }

        return provider;
    }

    /**
     * Data providers take precedence: when a key is registered in both maps, the data provider is
     * returned, and null comes back only when neither map has the key.
     */
    public IProviderBase getProvider(String providerId) {
        IProviderBase p;
        p = (IProviderBase) getDataProvider(providerId);
        if (p == null) {
            p = (IProviderBase) getResourceProvider(providerId);
        }

        return p;
    }

    public ICachingService getCache() {
        return this.cachingService;
    }

    public IFileSystemService getFileSystem() {
        return this.fsService;
    }

    /**
     * Replaces the FileSystemService built in the constructor.
     */
    public void setFileSystemService(IFileSystemService fileSystemService) {
        this.fsService = fileSystemService;
    }

    public ITaskExecutionService getTaskExecutor() {
        return this.taskExecutor;
    }

    public IImpersonationService getImpersonation() {
        return this.impersonationService;
    }

    public ISecurityLayerService getSecurityLayer() {
        return this.securityLayerService;
    }

    /**
     * Setters of this form return the value just assigned, so the call can be used inside an
     * expression.
     */
    public ISecurityLayerService setSecurityLayer(ISecurityLayerService service) {
        return (this.securityLayerService = service);
    }

    public IDatasetService getDataset() {
        return this.datasetService;
    }

    public IDateTimeService getDateTime() {
        return this.dateTimeService;
    }

    public void setDateTime(IDateTimeService dt) {
        this.dateTimeService = dt;
    }

    public ISettingsService getSettings() {
        return this.settingsService;
    }

    public IEventTrackerService getEventTracker() {
        return this.eventTrackerService;
    }

    public IEventTrackerService setEventTracker(IEventTrackerService eventTracker) {
        return this.eventTrackerService = eventTracker;
    }

    public IFormattingService getFormatting() {
        return this.formattingService;
    }

    public void setFormatting(IFormattingService formatting) {
        this.formattingService = formatting;
    }

    public IHostNameResolver getHostNameResolver() {
        return this.hostNameResolver;
    }

    public IInMemoryDataService getInMemoryData() {
        return this.inMemoryData;
    }

    public IInMemoryDataService setInMemoryData(IInMemoryDataService value) {
        return this.inMemoryData = value;
    }

    public IWidgetLocalizationService getWidgetLocalization() {
        return this.widgetLocalization;
    }

    public IWidgetLocalizationService setWidgetLocalization(IWidgetLocalizationService value) {
        return this.widgetLocalization = value;
    }

    public ICloudFileService getCloudFileService() {
        return this.cloudService;
    }

    public ICloudFileService setCloudFileService(ICloudFileService value) {
        return this.cloudService = value;
    }

    public Object getPlatformContext() {
        return this.platformContext;
    }

    public Object setPlatformContext(Object value) {
        return this.platformContext = value;
    }

    /**
     * Allows the services to output information specific to the platform to be used for diagnosing issues with the run-time. For example web user agent, mobile device type, etc.
     *
     * @return The platform information that was set, if any.
     */
    public String getPlatformInformation() {
        return this.platformInformation;
    }

    public String setPlatformInformation(String value) {
        return this.platformInformation = value;
    }

    public IUserSettingsService getUserSettingsService() {
        return userSettingsService;
    }

    public void setUserSettingsService(IUserSettingsService userSettingsService) {
        this.userSettingsService = userSettingsService;
    }

    public IRestUrlResolver getRestUrlResolver() {
        return restUrlResolver;
    }

    public void setRestUrlResolver(IRestUrlResolver restUrlResolver) {
        this.restUrlResolver = restUrlResolver;
    }

    /**
     * Dispatches on the interfaces the provider implements. An IDataProvider goes into
     * dataProviders, an IResourceProvider into resourceProviders, one implementing both goes into
     * both, and one implementing neither is not stored.
     */
    public void registerProvider(IProviderBase provider, Object o) {
        if (provider instanceof IDataProvider) {
            synchronized (this.dataProviders) {
                // Registering an existing key replaces the earlier provider, but content-type
                // entries added for the earlier provider stay unless the new one lists the same
                // types.
                this.dataProviders.put(provider.getProviderKey(), (IDataProvider) provider);

                // Add the supported content types into the map
                if (provider instanceof IFileDataProvider) {
                    IFileDataProvider fdp = (IFileDataProvider) provider;
                    ArrayList<String> contentTypes = fdp.getSupportedContentTypes();
                    if (contentTypes != null) {
                        for (String contentType : contentTypes) {
                            // Keys are lower-cased here and at lookup, so matching ignores case: a
                            // provider listing "Text/CSV" is found for "text/csv". When two
                            // providers list the same type, the one registered last wins.
                            this.contentTypeMapping.put(contentType.toLowerCase(), (IDataProvider) provider);
                        }
                    }
                }
            }
        }

        if (provider instanceof IResourceProvider) {
            synchronized (this.resourceProviders) {
                this.resourceProviders.put(provider.getProviderKey(), (IResourceProvider) provider);
            }
        }
    }

    /**
     * Builds a new list on each call, skipping providers whose getMetadataProvider returns null.
     * Order follows HashMap iteration rather than registration order, and the metadata calls run
     * while the map lock is held.
     */
    public ArrayList<ProviderMetadata> getDataProvidersMetadata() {
        ArrayList<ProviderMetadata> metadatas = new ArrayList<ProviderMetadata>();

        synchronized (this.dataProviders) {
            for (IDataProvider provider : this.dataProviders.values()) {
                IMetadataProvider metadataProvider = provider.getMetadataProvider();
                if (metadataProvider != null) {
                    metadatas.add(metadataProvider.getProviderMetadata(this));
                }


            }
        }

        return metadatas;
    }

    /**
     * Same as getDataProvidersMetadata, but over the resource provider map and its lock.
     */
    public ArrayList<ProviderMetadata> getResourceProvidersMetadata() {
        ArrayList<ProviderMetadata> metadatas = new ArrayList<ProviderMetadata>();

        synchronized (this.resourceProviders) {
            for (IResourceProvider provider : this.resourceProviders.values()) {
                IMetadataProvider metadataProvider = provider.getMetadataProvider();
                if (metadataProvider != null) {
                    metadatas.add(metadataProvider.getProviderMetadata(this));
                }
            }
        }

        return metadatas;
    }

    /**
     * contentType must be non-null because it is lower-cased before the lookup; the result is null
     * when no registered provider lists that type.
     */
    public IDataProvider getDataProviderForContentType(String contentType) {
        IDataProvider provider = null;

        synchronized (this.dataProviders) {
            // Read under the dataProviders lock because registerProvider writes contentTypeMapping
            // under that same lock.
            provider = this.contentTypeMapping.get(contentType.toLowerCase());
        }

        return provider;
    }

    /**
     * A context of this class always reports that it is not a remote agent and has no on-prem
     * service, helper or request manager.
     */
    public boolean getIsRemoteAgent() {
        return false;
    }

    public IOnPremService getOnPremService() {
        return null;
    }

    public IOnPremHelperService getOnPremHelper() {
        return null;
    }

    public IOnPremRequestManager getOnPremRequestManager() {
        return null;
    }

    public boolean getIsSDK() {
        return isSDK;
    }

    @Override
    public IEditorSupportService getDataLayerService() { return editorSupportService; }

    public void setCachingService(ICachingService cachingService) {
        this.cachingService = cachingService;
    }
}
