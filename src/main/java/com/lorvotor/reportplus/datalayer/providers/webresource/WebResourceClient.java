/*
 * Fetches a web resource over HTTP or HTTPS for a data source, either downloading the body to a
 * file (loadResource) or reading only the response headers (getResourceInfo and verifyConnection).
 * Each public entry point runs its work on the context's task executor, resolves or validates the
 * authentication info, and then calls createHttpRequestBuilder, which maps that info to basic
 * credentials, an OAuth provider or extra headers. The data source's properties then add the HTTP
 * method, request headers and, for PUT or POST, the content type and body. Response headers are
 * turned into a ResourceInfo holding a file name, a content type and a last-modified value. Each
 * call returns a TaskHandle straight away and attaches the real cancellable request to it once the
 * request has started.
 */
package com.lorvotor.reportplus.datalayer.providers.webresource;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.CookieStorageMode;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.FileDownloadedBlock;
import com.lorvotor.controls.GenericOAuthProvider;
import com.lorvotor.controls.GenericRequest;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ProcessHeadersBlock;
import com.lorvotor.controls.RQCredentials;
import com.lorvotor.controls.RQHTTPUtils;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestPreExecuteBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationHeaders;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceInfoSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.BaseResourceMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class WebResourceClient {

    /**
     * Passed unchanged to setTimeout for every request that this client builds.
     */
    private static final int DefaultTimeout = 120000;

    /**
     * Shared by all instances; here it only logs the final failure of the header-only fallback,
     * and it is also handed to the download callback.
     */
    private static ILogger _logger = LoggerFactory.getInstance().getLogger("WebResourceClient");

    /**
     * A null info passes, meaning no authentication. Only credentials, token and header subclasses
     * are accepted. Anything else is reported through errorHandler and returns false, and callers
     * then stop without starting a request.
     */
    private boolean verifyCredentialsType(AuthenticationInfo authenticationInfo, DataLayerErrorBlock errorHandler) {
        if (authenticationInfo != null && !(authenticationInfo instanceof AuthenticationCredentials)
                && !(authenticationInfo instanceof AuthenticationToken)
                && !(authenticationInfo instanceof AuthenticationHeaders)) {
            errorHandler.invoke(new ReportPlusError("Invalid credentials type for WebResource provider"));
            return false;
        }

        return true;
    }

    /**
     * Credentials become basic-auth credentials, sent preemptively when the flag is set, and a
     * token becomes an OAuth provider together with its token state. With null or header auth,
     * both stay null. The pre-execute block runs before each request and can stop it, and every
     * callback is invoked off the main thread.
     */
    private HttpRequestBuilder createHttpRequestBuilder(final IDataLayerRequestContext requestContext, final String url, final SessionHTTPMethod method, final AuthenticationInfo authenticationInfo,
                                                        final ProcessHeadersBlock headersHandler, final FileDownloadedBlock successBlock, final RequestErrorBlock errorBlock,
                                                        final DataLayerErrorBlock dataLayerErrorBlock, boolean preemptiveAuthentication) {
        RQCredentials credentials = null;
        GenericOAuthProvider provider = null;
        TokenState tokenState = null;
        if (authenticationInfo instanceof AuthenticationCredentials) {
            AuthenticationCredentials authCreds = (AuthenticationCredentials)authenticationInfo;
            credentials = new RQCredentials(authCreds.getUser(), authCreds.getPassword(), authCreds.getDomain());
        } else if (authenticationInfo instanceof AuthenticationToken) {
            AuthenticationToken authToken = (AuthenticationToken)authenticationInfo;
            provider = ProvidersHelper.createGenericOAuthProvider(requestContext.getApplicationContextId(), authToken);
            tokenState = authToken.getTokenState();
        }

        HttpRequestBuilder builder = HttpRequestBuilder.create(provider, tokenState)
                .setURL(url)
                .setHttpMethod(method)
                .setBasicAuthCredentials(credentials, preemptiveAuthentication)
                .setTimeout(DefaultTimeout)
                .setCookieStorageMode(CookieStorageMode.REQUEST)
                .setHeadersHandler(headersHandler)
                .setPreExecuteBlock(new RequestPreExecuteBlock() {
                    @Override
                    public IRequest invoke(GenericRequest r, ExecutionBlock completion) {
                        // When the resolved base URL is not http or https, the error is reported
                        // and completion is never invoked, so the request never goes out.
                        if (!isHttpUrl(r.resolveBaseURL()))
                            dataLayerErrorBlock.invoke(new ReportPlusError("Unsupported protocol"));
                        else
                            completion.invoke();
                        return null;
                    }
                })
                .setFileDownloadedHandler(successBlock)
                .setRequestErrorBlock(errorBlock)
                .disableCallbacksOnMainThread();

        // Auth headers are added before the callers add the data source's own headers, so those
        // come later on the same builder.
        if(authenticationInfo instanceof AuthenticationHeaders){
            AuthenticationHeaders authHeader = (AuthenticationHeaders)authenticationInfo;
            addHeaders(builder, authHeader.getHeaders());
        }

        return builder;
    }

    private static boolean isHttpUrl(String url) {
        String lowerUrl = NativeStringUtility.toLowerInvariant(url);

        return NativeStringUtility.startsWith(lowerUrl, "http://") || NativeStringUtility.startsWith(lowerUrl, "https://");
    }

    /**
     * A null map adds nothing; otherwise each value is cast to String and added under its key.
     */
    private static void addHeaders(HttpRequestBuilder builder, HashMap nativeHeaders) {
        if (nativeHeaders == null)
            return;

        ArrayList<String> keys = NativeDataLayerUtility.getCPDictionaryKeys(nativeHeaders);
        for (String k : keys) {
            builder.addHeader(k, (String)nativeHeaders.get(k));
        }
    }

    /**
     * Returns the handle at once. The async block resolves authentication and stores the handle it
     * gets back as the internal task. Any failure before execution is reported through
     * errorHandler and yields an empty TaskHandle, so there is nothing to cancel.
     */
    public TaskHandle loadResource(final IDataLayerContext context, final RequestContext requestContext, final BaseDataSource dataSource, final String url, final DataLayerResourceSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();

        NativeStringUtility.getUrlDomain(url);
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                task.setInternalTask(ProvidersHelper.runWithAuthenticationInfo(context, requestContext, dataSource, false, new DataLayerAuthenticatedSuccessBlock() {
                    @Override
                    public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                        if (!verifyCredentialsType(authenticationInfo, errorHandler)) {
                            return new TaskHandle();
                        }

                        boolean preemptive = dataSource.preemptiveAuthentication();

                        // Shared by the two callbacks below: the headers block fills it, and the
                        // download block passes on whatever it holds when the file is complete.
                        final ResourceInfo resourceInfo = new ResourceInfo();

                        SessionHTTPMethod method = getDataSourceMethod(dataSource);
                        HttpRequestBuilder builder = createHttpRequestBuilder(requestContext, url, method, authenticationInfo, new ProcessHeadersBlock() {
                            @Override
                            public boolean invoke(int statusCode, HashMap headers) {
                                // Headers of error responses are ignored here. The request error
                                // block reports those instead.
                                if (statusCode < 400) {
                                    processResponseHeaders(headers, url, resourceInfo);
                                }

                                // Always returns false here. The header-only path in
                                // getResourceInfoWithMethod returns true once it has delivered its
                                // ResourceInfo.
                                return false;
                            }
                        }, new FileDownloadedBlock() {
                            @Override
                            public void invoke(String filePath) {
                                WebResourceUtils.invokeLoadResourceCallback(context, requestContext, _logger, handler, errorHandler, filePath, resourceInfo);
                            }
                        }, new RequestErrorBlock() {
                            @Override
                            public void invoke(RequestBase r, CloudError e) {
                                // Maps the cloud error to a ReportPlusError, adding the URL and
                                // the data source id.
                                errorHandler.invoke(createErrorFromCloudError(e, url, dataSource.getId()));
                            }
                        }, errorHandler, preemptive);

                        if (builder == null)
                            return new TaskHandle();

                        // The limit comes from the context and the request context through
                        // ProvidersHelper.
                        Number maxDownloadSizeValue = ProvidersHelper.getMaxDownloadSize(context, requestContext);
                        builder.setMaxDownloadSize(maxDownloadSizeValue);

                        // A malformed header has already been reported by
                        // setRequestDataSourceHeaders, so the request is never executed.
                        if (!setRequestDataSourceHeaders(builder, dataSource, errorHandler)) {
                            return new TaskHandle();
                        }

                        // Content type and body are applied only for PUT and POST. A GET ignores
                        // any body property.
                        if (method == SessionHTTPMethod.PUT || method == SessionHTTPMethod.POST) {
                            setRequestDataSourceContentType(builder, dataSource);
                            setRequestDataSourceBody(builder, dataSource);
                        }

                        final Request req = builder.buildAndExecute();

                        // Cancelling this handle cancels the request that is now running.
                        return new TaskHandle(new DataLayerAsyncBlock() {
                            @Override
                            public void invoke() {
                                req.cancel();
                            }
                        });
                    }
                }, errorHandler));
            }
        }, errorHandler);

        return task;
    }

    /**
     * Compares case-insensitively, so "post" or "Post" gives POST and "PUT" gives PUT. A missing
     * property or any other value, such as "DELETE", falls back to GET.
     */
    private SessionHTTPMethod getDataSourceMethod(BaseDataSource ds) {
        if (ds.getProperties().containsKey(EngineConstants.methodPropertyName)) {
            String method = StringHelper.toLowerCaseInvariant((String) ds.getProperties().getObjectValue(EngineConstants.methodPropertyName));
            if (method.equals(StringHelper.toLowerCaseInvariant(EngineConstants.httpMethodPost)))
                return SessionHTTPMethod.POST;
            if (method.equals(StringHelper.toLowerCaseInvariant(EngineConstants.httpMethodPut)))
                return SessionHTTPMethod.PUT;
        }

        return SessionHTTPMethod.GET;
    }

    /**
     * Only an ArrayList is converted, with each element cast to String. Null or any other type
     * gives null, which setRequestDataSourceHeaders treats as having no headers.
     */
    private static ArrayList<String> toStringList(Object o) {
        if (o == null)
            return null;

        if (o instanceof ArrayList) {
            ArrayList list = (ArrayList)o;
            ArrayList<String> strList = new ArrayList<String>();
            int count = list.size();
            for (int i = 0; i < count; ++i) {
                strList.add((String)list.get(i));
            }
            return strList;
        } else {
            return null;
        }
    }

    /**
     * Each entry is split into a key and a value by WebResourceUtils.splitParameter. The first
     * entry that cannot be split is reported with its raw text, and false is returned, so the
     * entries after it are not applied. An "accept" key, in any case such as "ACCEPT", goes to
     * setAccept, and every other key becomes an ordinary header.
     */
    private boolean setRequestDataSourceHeaders(HttpRequestBuilder builder, BaseDataSource ds, DataLayerErrorBlock errorHandler) {
        ArrayList<String> headers = toStringList(ds.getProperties().getObjectValue(EngineConstants.headersPropertyName));
        if (headers != null && headers.size() > 0) {
            for (int i = 0; i < headers.size(); ++i) {
                String[] headerSplit = WebResourceUtils.splitParameter(headers.get(i));
                if (headerSplit == null) {
                    errorHandler.invoke(new ReportPlusError("Malformed request Header [" + headers.get(i) + "]"));
                    return false;
                }

                String key = headerSplit[0];
                if (key.toLowerCase().equals("accept")) {
                    builder.setAccept(headerSplit[1]);
                } else {
                    builder.addHeader(key, headerSplit[1]);
                }
            }
        }

        return true;
    }

    /**
     * A null or empty property leaves the builder's content type unchanged.
     */
    private void setRequestDataSourceContentType(HttpRequestBuilder builder, BaseDataSource ds) {
        String contentType = (String)ds.getProperties().getObjectValue(EngineConstants.contentTypePropertyName);
        if (!StringHelper.isNullOrEmpty(contentType))
            builder.setContentType(contentType);
    }

    /**
     * A null or empty property sends no body.
     */
    private void setRequestDataSourceBody(HttpRequestBuilder builder, BaseDataSource ds) {
        String body = (String)ds.getProperties().getObjectValue(EngineConstants.bodyPropertyName);
        if (!StringHelper.isNullOrEmpty(body))
            builder.setBody(body);
    }

    private void processResponseHeaders(HashMap headers, String url, ResourceInfo resrourceInfo) {
        resrourceInfo.setFileName(getFileNameFromContentDispositionHeader(headers));

        if (resrourceInfo.getFileName() == null) {
            int queryIndex = NativeStringUtility.indexOf(url, "?");
            // The check is index > 0, so a "?" at position 0 is not treated as the start of a
            // query.
            if (queryIndex > 0)
                url = NativeStringUtility.substringToIndex(url, 0, queryIndex);

            int index = NativeStringUtility.lastIndexOf(url, "/");
            if (index >= 0)
                resrourceInfo.setFileName(NativeStringUtility.substringToIndex(url, index + 1, url.length()));
        }

        // Parameters are dropped, so "text/csv; charset=utf-8" becomes "text/csv".
        String contentType = RQHTTPUtils.getHeaderValue(headers, "Content-Type");

        if (contentType != null) {
            contentType = NativeStringUtility.split(contentType, ";")[0];
        }

        // A missing or blank type, or one in the engine's generic list, is replaced by the type
        // that BaseResourceMetadataProvider maps from the file name's extension.
        if (contentType == null || NativeStringUtility.trim(contentType).length() == 0 || EngineUtility.getGenericContentTypes().contains(contentType)) {
            String extension = NativeDataLayerUtility.getFileExtension(resrourceInfo.getFileName());
            contentType = BaseResourceMetadataProvider.getContentType(extension);
        }

        resrourceInfo.setContentType(contentType);
        resrourceInfo.setLastModifiedOn(RQHTTPUtils.getLastModifiedHeaderValue(headers));
    }

    /**
     * The lookup key is exactly "filename". A differently cased name, or "filename*", is stored
     * under its own key and not used.
     */
    private String getFileNameFromContentDispositionHeader(HashMap headers) {
        HashMap parsed = parseContentDispositionHeader(headers);

        return parsed != null ? (String)parsed.get("filename") : null;
    }

    /**
     * Splits the header on ";" and trims each part. Name=value parts are stored by name, with a
     * leading and a trailing double quote each removed on its own. Parts without "=", or beginning
     * with it, are stored under "disposition-type", and a later one overwrites an earlier one. For
     * example, attachment; filename="report.xlsx" gives disposition-type=attachment and
     * filename=report.xlsx. A missing header gives null.
     */
    private HashMap parseContentDispositionHeader(HashMap headers) {
        String value = RQHTTPUtils.getHeaderValue(headers, "Content-Disposition");

        if (value != null) {
            HashMap parsed = new HashMap();
            String[] components = NativeStringUtility.split(value, ";");

            for (int i = 0; i < components.length; ++i) {
                String comp = components[i];

                String param = NativeStringUtility.trim(comp);
                int index = NativeStringUtility.indexOf(param, "=");

                if (index > 0) {
                    String paramName = NativeStringUtility.substringToIndex(param, 0, index);
                    String paramValue = NativeStringUtility.substringToIndex(param, index + 1, param.length());

                    if (NativeStringUtility.startsWith(paramValue, "\"")) {
                        paramValue = NativeStringUtility.substringToIndex(paramValue, 1, paramValue.length());
                    }
                    if (NativeStringUtility.endsWith(paramValue, "\"")) {
                        paramValue = NativeStringUtility.substringToIndex(paramValue, 0, paramValue.length() - 1);
                    }

                    parsed.put(paramName, paramValue);
                } else {
                    parsed.put("disposition-type", param);
                }
            }

            return parsed;
        } else {
            return null;
        }
    }

    /**
     * With no info given, authentication is resolved for the data source first. Otherwise the
     * supplied info goes through unwrapEmptyCredentials and is used directly.
     */
    public TaskHandle getResourceInfo(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final String url, final AuthenticationInfo authenticationInfo, final DataLayerResourceInfoSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        if (authenticationInfo == null) {
            return ProvidersHelper.runWithAuthenticationInfo(context, requestContext, dataSource, false, new DataLayerAuthenticatedSuccessBlock() {
                @Override
                public TaskHandle invoke(AuthenticationInfo authInfo) {
                    return getResourceInfoInternal(context, requestContext, dataSource, url, authInfo, handler, errorHandler);
                }
            }, errorHandler);
        } else {
            return getResourceInfoInternal(context, requestContext, dataSource, url, ProvidersHelper.unwrapEmptyCredentials(authenticationInfo), handler, errorHandler);
        }
    }

    /**
     * Returns the handle at once and starts the request asynchronously. When validation fails, the
     * error is reported and no internal task is set.
     */
    private TaskHandle getResourceInfoInternal(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final String url, final AuthenticationInfo authenticationInfo, final DataLayerResourceInfoSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final TaskHandle task = new TaskHandle();

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            public void invoke() {
                if (!verifyCredentialsType(authenticationInfo, errorHandler)) {
                    return;
                }

                SessionHTTPMethod dsMethod = getDataSourceMethod(dataSource);
                // A GET source is probed with HEAD so that no body is downloaded, while POST and
                // PUT keep their own method.
                final SessionHTTPMethod method = dsMethod == SessionHTTPMethod.GET ? SessionHTTPMethod.HEAD : dsMethod;

                task.setInternalTask(createCancelHandle(getResourceInfoWithMethod(requestContext, url, method, dataSource, authenticationInfo, handler, new CloudErrorBlock() {
                    public void invoke(CloudError e) {
                        // If HEAD fails, the same request is retried with GET. The retry's handle
                        // replaces the internal task, so cancelling then stops the retry. Only the
                        // retry's failure is logged and reported.
                        if (method == SessionHTTPMethod.HEAD) {
                            task.setInternalTask(createCancelHandle(getResourceInfoWithMethod(requestContext, url, SessionHTTPMethod.GET, dataSource, authenticationInfo, handler, new CloudErrorBlock() {
                                public void invoke(CloudError e2) {
                                    _logger.info("GetResourceInfo failed: {}", e2);
                                    errorHandler.invoke(createErrorFromCloudError(e2, url, dataSource.getId()));
                                }
                            }, errorHandler)));
                        } else {
                            // A failed POST or PUT is reported directly, without any retry.
                            errorHandler.invoke(createErrorFromCloudError(e, url, dataSource.getId()));
                        }
                    }
                }, errorHandler)));
            }
        }, errorHandler);

        return task;
    }

    /**
     * The request is null when the builder could not be set up, and cancelling then does nothing.
     */
    private static TaskHandle createCancelHandle(final IRequest request) {
        return new TaskHandle(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                if (request != null)
                    request.cancel();
            }
        });
    }

    /**
     * No download handler is passed, so only the headers are used. Any status below 400 builds a
     * ResourceInfo, hands it to handler and returns true. Failures go through the CloudErrorBlock,
     * which lets the caller decide whether to retry.
     */
    private IRequest getResourceInfoWithMethod(final IDataLayerRequestContext requestContext, final String url, final SessionHTTPMethod method, final BaseDataSource dataSource, final AuthenticationInfo authenticationInfo, final DataLayerResourceInfoSuccessBlock handler, final CloudErrorBlock errorHandler, final DataLayerErrorBlock dataLayerErrorBlock) {
        boolean preemptive = dataSource.preemptiveAuthentication();

        HttpRequestBuilder builder = createHttpRequestBuilder(
                requestContext,
                url,
                method,
                authenticationInfo,
                new ProcessHeadersBlock() {
                    public boolean invoke(int statusCode, HashMap headers) {
                        if (statusCode < 400) {
                            ResourceInfo resourceInfo = new ResourceInfo();
                            processResponseHeaders(headers, url, resourceInfo);
                            handler.invoke(resourceInfo);
                            return true;
                        }

                        return false;
                    }
                }, null, new RequestErrorBlock() {
                    @Override
                    public void invoke(RequestBase r, CloudError e) {
                        errorHandler.invoke(e);
                    }
                },
                dataLayerErrorBlock,
                preemptive);

        if (builder == null)
            return null;

        // A malformed header is wrapped as a CloudError with code 0 so that it takes the same
        // route as a network error. On a HEAD attempt, it therefore reaches the GET retry, which
        // then fails on the same header.
        if (!setRequestDataSourceHeaders(builder, dataSource, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                CloudError e = new CloudError(error.getErrorMessage(), null);
                e.setErrorCode(0);
                errorHandler.invoke(e);
            }
        })) {
            return null;
        }

        if (method == SessionHTTPMethod.PUT || method == SessionHTTPMethod.POST) {
            setRequestDataSourceContentType(builder, dataSource);
            setRequestDataSourceBody(builder, dataSource);
        }

        return builder.buildAndExecute();
    }

    /**
     * Delegates to WebResourceMetadataProvider, so both classes report cloud errors in the same
     * form.
     */
    private ReportPlusError createErrorFromCloudError(CloudError e, String url, String dsId) {
        return WebResourceMetadataProvider.getRPErrorFromCloudError(e, url, dsId);
    }

    /**
     * Succeeds as soon as the header-only request gets a status below 400; the ResourceInfo is
     * discarded, and failures reach errorHandler unchanged.
     */
    public TaskHandle verifyConnection(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource dataSource, final String url, final AuthenticationInfo authenticationInfo, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        return getResourceInfo(context, requestContext, dataSource, url, authenticationInfo, new DataLayerResourceInfoSuccessBlock() {
            @Override
            public void invoke(ResourceInfo info) {
                handler.invoke();
            }
        }, errorHandler);
    }
}
