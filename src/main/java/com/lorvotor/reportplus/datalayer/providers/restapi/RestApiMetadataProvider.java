/*
 * Supplies metadata for REST data sources: it declares the properties a REST source needs, turns
 * the root item into one REST item, expands that item into one file item, and lists URL
 * placeholders as required parameters. getChildren and getParameters both read the data source's
 * URL and report an error through the error block when it is empty. URLs come from the context's
 * REST URL resolver when present, otherwise from the stored URL, with item parameters appended.
 * Results travel through success and error callbacks, and each method returns a newly created
 * TaskHandle.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.api.DataSourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.DataSourceItemMetadataRoot;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseResourceMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceParameterInfo;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RestApiMetadataProvider extends WebResourceMetadataProvider {

    /**
     * Public, static and not final; getProviderId returns whatever value this holds at call time.
     */
    public static String providerId = ProviderKeys.restProviderKey;

    @Override
    protected String getProviderId() {
        return providerId;
    }
    @Override
    public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
        // Starts from the inherited metadata and replaces its whole data-source property list with
        // the five descriptors built below.
        ProviderMetadata metadata = super.getProviderMetadata(context);

        ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
        // URL and method are required; content type, result type and headers are optional, and
        // headers is the only object-typed entry.
        properties.add(ProvidersHelper.createPropertyDescriptor(EngineConstants.urlPropertyName, PropertyDescriptorType.STRING1, true));
        PropertyDescriptor methodProperty = ProvidersHelper.createPropertyDescriptor(EngineConstants.methodPropertyName, PropertyDescriptorType.STRING1, true);

        // Method falls back to GET when the user leaves it unset.
        methodProperty.setDefaultValue(EngineConstants.httpMethodGet);
        properties.add(methodProperty);

        properties.add(ProvidersHelper.createPropertyDescriptor(EngineConstants.contentTypePropertyName, PropertyDescriptorType.STRING1, false));
        properties.add(ProvidersHelper.createPropertyDescriptor(EngineConstants.resultTypePropertyName, PropertyDescriptorType.STRING1, false));
        properties.add(ProvidersHelper.createPropertyDescriptor(EngineConstants.headersPropertyName, PropertyDescriptorType.OBJECT1, false));


        metadata.setDataSourceProperties(properties);

        return metadata;
    }

    @Override
    public TaskHandle getChildren(final IDataLayerContext context, final MetadataProviderChildrenRequest request, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final IDataLayerContext capturedContext = context;
        final MetadataProviderChildrenRequest capturedRequest = request;
        final DataLayerMetadataItemListSuccessBlock capturedHandler = handler;

        final MetadataItem capturedParentItem = capturedRequest.getParentItem();
        final BaseDataSource capturedDataSource = capturedRequest.getDataSource();
        final String capturedUrl = (String)capturedDataSource.getProperties().getObjectValue(dataSourcePropertyUrl);

        // Checked before branching, so even expanding the root fails when no URL is stored.
        if(StringHelper.isNullOrEmpty(capturedUrl)){
            errorHandler.invoke(new ReportPlusError("No Url specified for web resource"));
            return new TaskHandle();
        }


        // The root case needs no network call and invokes the handler before this method returns.
        if(capturedParentItem instanceof DataSourceItemMetadataRoot) {
            final DataSourceItemMetadata metadataItem = new DataSourceItemMetadata();
            metadataItem.setDataSource(capturedDataSource);
            metadataItem.setDisplayName(capturedParentItem.getDisplayName());
            // The item carries no data itself but points to a resource, so a client must request
            // its children to reach the file item.
            metadataItem.setHasData(false);
            metadataItem.setHasResource(true);
            metadataItem.setItemType(this.restApiItemType);
            metadataItem.setIconId(capturedRequest.getParentItem().getIconId());

            ArrayList<MetadataItem> items = new ArrayList<MetadataItem>();
            items.add(metadataItem);


            capturedHandler.invoke(items);

        }else if (capturedParentItem.getItemType().equals(this.restApiItemType)) {

            // Parameters saved on the REST item are passed both to URL resolution and to the
            // data-source item built for the file.
            final HashMap capturedParameters = toCPDictionary(capturedParentItem.getProperties().getObjectValue(EngineConstants.dsParametersPropertyName));

            String actualUrl = resolveUrl(capturedContext, capturedRequest.getContext().getUserContext(),  capturedDataSource, capturedParentItem.getDataSourceItem(), capturedParameters);
            if (actualUrl == null) {
                return new TaskHandle();
            }

            // Resource info is fetched for the resolved URL; the handler runs only inside this
            // success block, and failures go straight to the caller's error handler.
            _client.getResourceInfo(capturedContext, capturedRequest.getContext(), capturedDataSource, actualUrl, null,  new DataLayerResourceInfoSuccessBlock (){
                @Override
                public void invoke(ResourceInfo resourceInfo) {
                    DataSourceItem dsItem = dataSourceItem(capturedDataSource, resourceInfo.getFileName(), capturedParameters);

                    ResourceItemMetadata fileItem = new ResourceItemMetadata();
                    fileItem.setDataSource(capturedDataSource);

                    // An explicit result type on the data source wins; otherwise the server's
                    // content type is used, and if that is empty the type is mapped from the file
                    // name's extension, so a name like report.csv gets the type registered for its
                    // extension.
                    if (capturedDataSource.getProperties().containsKey(dataSourcePropertyResultType)) {
                        String resultType = (String)capturedDataSource.getProperties().getObjectValue(dataSourcePropertyResultType);
                        fileItem.setContentType(BaseResourceMetadataProvider.getContentType(resultType));
                    } else {
                        fileItem.setContentType(StringHelper.isNullOrEmpty(resourceInfo.getContentType()) ? BaseResourceMetadataProvider.getContentType(NativeDataLayerUtility.getFileExtension(resourceInfo.getFileName())) : resourceInfo.getContentType());
                    }

                    fileItem.setDisplayName(resourceInfo.getFileName());
                    fileItem.setGroupId("Files");
                    // The id is the stored data-source URL, not the resolved URL with parameters,
                    // so the same source keeps one id across parameter values.
                    fileItem.setId(capturedUrl);
                    fileItem.setIsContainer(false);
                    fileItem.setItemType("WebResourceFile");
                    fileItem.setDataSourceItem(dsItem);

                    ArrayList<MetadataItem> items = new ArrayList<MetadataItem>();

                    // The shared file-item processing may return a different item than fileItem,
                    // so the parent's expiration is set on the returned one.
                    MetadataItem metadataItem = BaseResourceMetadataProvider.processFileItem(capturedContext, capturedRequest.getContext(), fileItem, capturedRequest.getCacheSettings());
                    metadataItem.setExpiration(capturedParentItem.getExpiration());

                    items.add(metadataItem);

                    capturedHandler.invoke(items);
                }
            }, errorHandler);
        }else{
            // Parents that are neither root nor REST items have no children here.
            capturedHandler.invoke(new ArrayList<MetadataItem>());
        }

        return new TaskHandle();
    }

    /**
     * Resolves the URL that a REST item actually requests, used by getChildren before fetching
     * resource info.
     */
    private String resolveUrl(IDataLayerContext context, IDataLayerUserContext userContext, BaseDataSource ds, BaseDataSourceItem dsItem, HashMap parameters){
        String url = null;

        // When a resolver is present and no item was given, a temporary item named restItem is
        // built from the parameters so the resolver still has an item to inspect.
        if (context.getRestUrlResolver() != null) {
            if(dsItem == null){
                dsItem = dataSourceItem(ds, "restItem", parameters);
            }

            url = context.getRestUrlResolver().resolveRestUrl(context, userContext, ds, dsItem);
        }

        // Parameters are read from the item only when the caller passed none, so explicit
        // parameters take precedence over those stored on the item.
        if(parameters == null && dsItem != null) {
            parameters = WebResourceUtils.getParametersAsDictionary(dsItem.getParameters());
        }

        // A null from the resolver, or no resolver at all, falls back to the URL stored on the
        // data source.
        if(url == null) {
            url = (String)ds.getProperties().getObjectValue(dataSourcePropertyUrl);
        }

        return WebResourceUtils.addURLParameters(url, parameters);
    }

    @Override
    public TaskHandle getParameters(final IDataLayerContext context, final MetadataProviderParametersRequest request, final DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final MetadataProviderParametersRequest capturedRequest = request;
        final DataLayerPropertyDescriptorListSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock(){
            @Override
            public void invoke() {
                BaseDataSource dataSource = capturedRequest.getDataSource();

                String url = (String)dataSource.getProperties().getObjectValue("Url");

                if (StringHelper.isNullOrEmpty(url)) {
                    capturedErrorHandler.invoke(new ReportPlusError("No Url specified for REST resource"));
                    return;
                }

                //search for url parameters
                ArrayList placeholders = WebResourceUtils.getURLPlaceHolders(url);
                // Each placeholder found in the URL becomes one parameter descriptor, in the order
                // the list returns them; a URL with two placeholders yields two descriptors.
                int count = placeholders.size();

                ArrayList<PropertyDescriptor> parameters = new ArrayList<PropertyDescriptor>();
                PropertyDescriptor parameter;
                String parameterName;

                for (int i = 0; i < count; i++) {
                    parameterName = ((WebResourceParameterInfo) placeholders.get(i)).getName();

                    parameter = new PropertyDescriptor();
                    parameter.setName(parameterName);
                    parameter.setType( ((WebResourceParameterInfo) placeholders.get(i)).getDataType());
                    // Every placeholder is required because the URL cannot be requested until each
                    // one is filled.
                    parameter.setIsRequired(true);

                    parameters.add(parameter);
                }
                // A URL without placeholders produces an empty list rather than an error.
                capturedHandler.invoke(parameters);
            }
        }, capturedErrorHandler);

        return  new TaskHandle();
    }
}
