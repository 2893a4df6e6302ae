/*
 * Supports a Dynamics CRM data provider in two ways: it runs authenticated requests for
 * organizations, CRM tickets and SOAP authorization, and it builds table schemas from entity
 * metadata. Each request method copies its arguments into a small closure object and calls
 * getTDLAuthenticationCredentials. Inside the credentials callback it builds a request, which
 * SimpleRequestManager executes for the request context's application id, and results and errors
 * come back only through the success and error blocks. getFirstOrganizationRequest sits on top of
 * getOrganizationsRequest. On the schema side, native type names are mapped through
 * getProviderColumnType, and shouldSkipEntityAttribute fills the static preset field maps through
 * initializePresetFields on first use.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.DynamicsNTLMCrmTicketRequest;
import com.lorvotor.controls.DynamicsNTLMOrganizationsRequest;
import com.lorvotor.controls.DynamicsSoapAuthorizationRequest;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.NativeXmlProxy;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionRequestBase;
import com.lorvotor.controls.SimpleRequestManager;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQuery;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQueryField;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.BaseRequestContext;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ProviderBaseDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All members are static. The only shared state is the five public preset field maps, which stay
 * null until initializePresetFields runs.
 */
public class DynamicsUtility {

    /**
     * Only delegates to WebResourceUtils. getCrmAuthorization does not call it and rewrites its
     * URL through correctOnlineBaseUrl in every case.
     */
    public static boolean isOnlineRequest(String hostName){
        return WebResourceUtils.isDynamicsOnline(hostName);
    }

    /**
     * Does two substring rewrites: a base URL that begins with "http:" and contains ".crm" comes
     * back beginning with "https:" and with ".api.crm" in that place. A URL that already holds
     * ".api.crm" still contains ".crm", so pass in only the uncorrected form.
     */
    public static String correctOnlineBaseUrl(String baseUrl) {
        String updatedUrl = NativeStringUtility.replace(baseUrl, "http:", "https:");
        updatedUrl = NativeStringUtility.replace(updatedUrl, ".crm", ".api.crm");
        return updatedUrl;
    }

    /**
     * Carries the callbacks into the anonymous block below. Every closure class in this file plays
     * this role for its own method.
     */
    static class TdlAuthenticationCredentialsClosure {
        public DataLayerAuthenticatedSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Resolves credentials and hands them to handler. Credentials passed in are used directly;
     * otherwise they are looked up through ProvidersHelper.runWithAuthenticationInfo.
     */
    public static TaskHandle getTDLAuthenticationCredentials(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource ds, final AuthenticationInfo authInfo, final DataLayerAuthenticatedSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final TdlAuthenticationCredentialsClosure closure = new TdlAuthenticationCredentialsClosure();
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        // Credentials given as explicit AuthenticationCredentials skip the lookup. handler then
        // runs synchronously, before this method returns, and the caller gets a fresh TaskHandle
        // instead of whatever handler returned.
        if (authInfo != null && authInfo  instanceof AuthenticationCredentials)
        {
            closure.handler.invoke( authInfo );
            return new TaskHandle();
        }
        else
        {
            // Otherwise the caller gets whatever ProvidersHelper.runWithAuthenticationInfo
            // returns, and the wrapper block below checks the type of the info it delivers before
            // passing it on.
            return ProvidersHelper.runWithAuthenticationInfo(context, requestContext, ds, true, new DataLayerAuthenticatedSuccessBlock() {
                public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                    // A null result passes this check and reaches handler as null. Only a non-null
                    // object of another type is rejected; it is reported through errorHandler and
                    // a fresh handle is returned.
                    if (authenticationInfo != null && !(authenticationInfo instanceof AuthenticationCredentials))
                    {
                        closure.errorHandler.invoke(new ReportPlusError("Invalid credentials type"));
                        return new TaskHandle();
                    }
                    return closure.handler.invoke( authenticationInfo );
                }
            },
            closure.errorHandler );
        }
    }

    /**
     * taskHandle holds the caller's handle, which may be null. The error path passes it on as is.
     */
    static class OrganizationsRequestClosure {
        public IDataLayerRequestContext requestContext;
        public BaseDataSource datasource;
        public DataLayerListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        public TaskHandle taskHandle;
    }
    /**
     * Lists the organizations available at the data source's "Url" using NTLM credentials (user,
     * password and domain). The list goes to handler as received.
     */
    public static TaskHandle getOrganizationsRequest(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource datasource, final AuthenticationInfo authInfo, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler, TaskHandle taskHandle)
    {
        final OrganizationsRequestClosure closure = new OrganizationsRequestClosure();
        closure.requestContext = requestContext;
        closure.datasource = datasource;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        closure.taskHandle = taskHandle;
        // A cancelled handle ends the call early only when there is no errorHandler. If an
        // errorHandler is present, the request goes ahead even though the handle is cancelled.
        boolean usingExistingTask = closure.taskHandle != null;
        if (usingExistingTask && closure.taskHandle.getIsCancelled() && closure.errorHandler == null)
        {
            return closure.taskHandle;
        }
        // The caller's authInfo is passed on, so explicit credentials skip the lookup here, unlike
        // getCrmAuthorization and getCrmTicketRequest, which always pass null.
        return DynamicsUtility.getTDLAuthenticationCredentials(context, closure.requestContext, closure.datasource, authInfo, new DataLayerAuthenticatedSuccessBlock() {
            public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                // The cast relies on getTDLAuthenticationCredentials having rejected other
                // non-null types. User, password and domain all go into the NTLM request.
                AuthenticationCredentials credentials = (AuthenticationCredentials)authenticationInfo;
                // The stored "Url" is used exactly as saved and is not passed through
                // correctOnlineBaseUrl.
                String baseUrl = (String)closure.datasource.getProperties().getObjectValue("Url");

                DynamicsNTLMOrganizationsRequest request = new DynamicsNTLMOrganizationsRequest(baseUrl, credentials.getUser(), credentials.getPassword(), credentials.getDomain(), 
                    new RequestSuccessBlock() {
                        public void invoke(RequestBase r, Object obj) {
                            // The response object is cast to ArrayList. This method does not check
                            // whether the list is empty; getFirstOrganizationRequest does that.
                            ArrayList organizations = (ArrayList)obj;
                            closure.handler.invoke(organizations);
                        }
                    },
                    new RequestErrorBlock() {
                        public void invoke(RequestBase r, CloudError error) {
                            // Errors are handed to WebBasedProvidersUtility.handleError together
                            // with the data source id and the caller's handle, which is null when
                            // none was passed in.
                            WebBasedProvidersUtility.handleError(error, closure.datasource.getId(), closure.errorHandler, closure.taskHandle);
                        }
                    }
                );
                // The request is submitted to the manager for the request context's application
                // id. The two blocks above are the only way its result comes back.
                SimpleRequestManager.manager(closure.requestContext.getApplicationContextId()).executeAndManage(request);
                // The credentials step gets back the caller's own handle, which may be null.
                return closure.taskHandle;
            }
        }, closure.errorHandler);
    }

    static class FirstOrganizationRequestClosure {
        public DataLayerStringSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Resolves the first organization name by calling getOrganizationsRequest. A null or empty
     * list is reported to errorHandler as "No organizations found". Example: for the list ["orgA",
     * "orgB"], handler receives "orgA".
     */
    public static TaskHandle getFirstOrganizationRequest(final IDataLayerContext context, final BaseRequestContext requestContext, final BaseDataSource datasource, final AuthenticationInfo credentials, final DataLayerStringSuccessBlock handler, final DataLayerErrorBlock errorHandler, TaskHandle taskHandle)
    {
        final FirstOrganizationRequestClosure closure = new FirstOrganizationRequestClosure();
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        boolean usingExistingTask = taskHandle != null;
        // Same early exit as getOrganizationsRequest: it returns at once only for a cancelled
        // handle with no errorHandler.
        if (usingExistingTask && taskHandle.getIsCancelled() && closure.errorHandler == null)
            return taskHandle;
        TaskHandle mainTask = taskHandle == null ? new TaskHandle() : taskHandle;
        // The caller's taskHandle, possibly null, is passed on, and mainTask then takes the handle
        // that getOrganizationsRequest returns.
        mainTask = DynamicsUtility.getOrganizationsRequest(context, requestContext, datasource, credentials, new DataLayerListSuccessBlock() {
            public void invoke(ArrayList organization) {
                if (organization != null && organization.size() > 0)
                {
                    // The first element is cast to String, so the list is expected to hold
                    // organization names.
                    closure.handler.invoke((String)organization.get(0));
                }
                else
                {
                    closure.errorHandler.invoke(new ReportPlusError("No organizations found"));
                }
            }
        }, closure.errorHandler, taskHandle);
        // This is the handle from getOrganizationsRequest, which in turn comes from the
        // credentials step.
        return mainTask;
    }

    /**
     * task is assigned only inside the credentials callback. It is null until credentials have
     * been delivered, and each delivery replaces it.
     */
    static class CrmAuthorizationClosure {
        public TaskHandle task;
        public BaseRequestContext requestContext;
        public BaseDataSource ds;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Sends a SOAP authorization request to the corrected online URL with the data source's user
     * and password (no domain), and passes the response object unchanged to handler. Credentials
     * are always looked up, because null is passed as authInfo.
     */
    public static TaskHandle getCrmAuthorization(final IDataLayerContext context, final BaseRequestContext requestContext, final BaseDataSource ds, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final CrmAuthorizationClosure closure = new CrmAuthorizationClosure();
        closure.requestContext = requestContext;
        closure.ds = ds;
        closure.handler = handler;
        closure.errorHandler = errorHandler;

        return DynamicsUtility.getTDLAuthenticationCredentials(context, closure.requestContext, closure.ds, null, new DataLayerAuthenticatedSuccessBlock() {
            public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                // A fresh handle is created for each credentials delivery. Both request callbacks
                // read its cancelled flag, so cancelling it suppresses success and error alike.
                closure.task = new TaskHandle();

                AuthenticationCredentials credentials = (AuthenticationCredentials)authenticationInfo;
                // The stored "Url" is rewritten to https with ".api.crm" before use.
                String baseUrl = DynamicsUtility.correctOnlineBaseUrl((String)closure.ds.getProperties().getObjectValue("Url"));
                SessionRequestBase authorizationRequest = new com.lorvotor.controls.DynamicsSoapAuthorizationRequest("authorization", baseUrl,
                    credentials.getUser(), credentials.getPassword(),
                    new RequestSuccessBlock() {
                        public void invoke(RequestBase r, Object obj) {
                            // If the handle was cancelled after the request was submitted, the
                            // result is dropped, and neither handler nor errorHandler runs.
                            if (!closure.task.getIsCancelled())
                            {
                                closure.handler.invoke(obj);
                            }
                        }
                    },
                    new RequestErrorBlock() {
                        public void invoke(RequestBase rb, CloudError error) {
                            if (!closure.task.getIsCancelled())
                            {
                                // Only the CloudError's message text is kept. This path calls
                                // neither handleError, so fault XML in the message is passed on as
                                // is.
                                closure.errorHandler.invoke(new ReportPlusError(error.getErrorMessage()));
                            }
                        }
                    }
                );

                SimpleRequestManager.manager(closure.requestContext.getApplicationContextId()).executeAndManage(authorizationRequest);
                // This handle goes back to ProvidersHelper.runWithAuthenticationInfo, and that
                // method's own return value is what getCrmAuthorization gives its caller.
                return closure.task;
            }
        }, closure.errorHandler );
    }

    static class CrmTicketRequestClosure {
        public TaskHandle mainTask;
        public BaseRequestContext requestContext;
        public BaseDataSource datasource;
        public DataLayerStringSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        /**
         * The organization is stored here so the request can be given it before submission.
         */
        public String organization;
    }
    /**
     * Obtains a CRM ticket over NTLM for the given organization and passes the first ticket to
     * handler.
     */
    public static TaskHandle getCrmTicketRequest(final IDataLayerContext context, final BaseRequestContext requestContext, final BaseDataSource datasource, final DataLayerStringSuccessBlock handler, final DataLayerErrorBlock errorHandler, TaskHandle taskHandle, String organization)
    {
        final CrmTicketRequestClosure closure = new CrmTicketRequestClosure();
        closure.requestContext = requestContext;
        closure.datasource = datasource;
        closure.handler = handler;
        closure.errorHandler = errorHandler;
        closure.organization = organization;
        boolean usingExistingTask = taskHandle != null;
        // Same early exit as the other request methods: a cancelled handle returns at once only
        // when errorHandler is null.
        if (usingExistingTask && taskHandle.getIsCancelled() && closure.errorHandler == null)
        {
            return taskHandle;
        }


        // From here on mainTask is never null. The caller's handle is reused when one was given,
        // so the error path and the caller share one handle.
        closure.mainTask = taskHandle == null ? new TaskHandle() : taskHandle;
        // The handle from the credentials step is attached to mainTask with setInternalTask, but
        // mainTask itself is what gets returned.
        closure.mainTask.setInternalTask(DynamicsUtility.getTDLAuthenticationCredentials(context, closure.requestContext, closure.datasource, null, new DataLayerAuthenticatedSuccessBlock() {
            public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                AuthenticationCredentials credentials = (AuthenticationCredentials)authenticationInfo;
                // The stored "Url" is used uncorrected, as in getOrganizationsRequest, and the
                // NTLM request also receives the domain.
                String baseUrl = (String)closure.datasource.getProperties().getObjectValue("Url");
                SessionRequestBase crmTicketRequest = new com.lorvotor.controls.DynamicsNTLMCrmTicketRequest(baseUrl,
                    credentials.getUser(), credentials.getPassword(), credentials.getDomain(),
                    new RequestSuccessBlock() {
                        public void invoke(RequestBase r, Object obj) {
                            ArrayList crmTickets = (ArrayList)obj;
                            closure.handler.invoke((String) crmTickets.get(0));
                        }
                    },
                    new RequestErrorBlock() {
                        public void invoke(RequestBase r, CloudError error) {
                            // Unlike getCrmAuthorization, errors go through
                            // WebBasedProvidersUtility.handleError with mainTask, which always
                            // exists at this point.
                            WebBasedProvidersUtility.handleError(error, closure.datasource.getId(), closure.errorHandler, closure.mainTask);
                        }
                    }
                );
                ((com.lorvotor.controls.DynamicsNTLMCrmTicketRequest)crmTicketRequest).setOrganization(closure.organization);
                // Submission comes after setOrganization, so the request carries the organization
                // before the manager runs it.
                SimpleRequestManager.manager( closure.requestContext.getApplicationContextId() ).executeAndManage(crmTicketRequest);

                return new TaskHandle();
            }
        }, closure.errorHandler));

        // The caller gets back the handle it passed in, or the fresh one when none was given.
        return closure.mainTask;
    }

    /**
     * Maps a native type name, whose "AttributeMetadata" suffix callers strip first, to a
     * dashboard type. Boolean, Integer, Decimal, Double, Money and BigInt give NUMBER; DateTime
     * gives DATE_TIME; any other name, including unknown ones, gives STRING1. Matching is
     * case-sensitive, so "datetime" gives STRING1, and a null argument throws
     * NullPointerException.
     */
    public static DashboardDataType getProviderColumnType(String nativeType){
        if(!nativeType.equals("Boolean") && !nativeType.equals("Integer") && !nativeType.equals("Decimal") && !nativeType.equals("Double") && !nativeType.equals("Money") && !nativeType.equals("BigInt") ){
            if(nativeType.equals("DateTime")){
                return DashboardDataType.DATE_TIME;
            }else{
                return DashboardDataType.STRING1;
            }
        }else{
            return DashboardDataType.NUMBER;
        }
    }

    /**
     * Builds the column list for a request against entity. The branch is chosen in this order: a
     * custom query in the data source item's parameters, a single-field request, a data request
     * with selected fields, and otherwise the fixed preset columns of one of five known entities.
     * Only an unknown entity in that last case returns null.
     */
    public static ArrayList<TableSchemaColumn> getPresetSchema(ProviderBaseDataRequest request, HashMap entityMetadata, String entity)
    {
        // The lowercased name is used only to match presets. Metadata lookups use entity exactly
        // as given.
        String entityLower = StringHelper.toLowerCaseInvariant(entity);
        // The custom-query branch is chosen by the presence of the key alone; its value is
        // inspected further down.
        boolean isCustomQuery = request.getDataSourceItem().getParameters().containsKey(EngineConstants.rPCustomQuery);

        ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();
        // The metadata cast and getAttributes run before any branch, so a missing entity key
        // throws even when the preset branch would have been used.
        ArrayList fields = ((DynamicsEntityMetadata)entityMetadata.get(entity)).getAttributes();

        if (isCustomQuery)
        {
            EntitiesQuery entitiesQuery;

            // The stored query may already be an EntitiesQuery, or a HashMap form that the
            // EntitiesQuery constructor wraps.
            if (request.getDataSourceItem().getParameters().getObjectValue(EngineConstants.rPCustomQuery) instanceof EntitiesQuery)
            {
                entitiesQuery = (EntitiesQuery) request.getDataSourceItem().getParameters().getObjectValue(EngineConstants.rPCustomQuery);
            }
            else
            {
                entitiesQuery = new EntitiesQuery((HashMap) request.getDataSourceItem().getParameters().getObjectValue(EngineConstants.rPCustomQuery));
            }

            // Columns are appended in the order of the selected fields, so the schema order
            // follows the query.
            for (int i = 0; i < entitiesQuery.getSelectedFields().size(); i++)
            {
                EntitiesQueryField queryField = entitiesQuery.getSelectedFields().get(i);
                // A selected field with an empty path belongs to the root entity and is matched
                // against its attributes.
                if (queryField.getPath().size() == 0)
                {
                    for (int j = 0; j < fields.size(); j++)
                    {
                        DynamicsAttributeMetadata field = (DynamicsAttributeMetadata) fields.get(j);
                        // A selected name such as "ownerid@name" or "statuscode@value" matches the
                        // attribute whose name has that suffix removed. The column keeps the full
                        // selected name, and each matching attribute adds a column.
                        if (field.getLogicalName().equals(NativeStringUtility.replace(queryField.getName(), "@name", ""))
                                ||  field.getLogicalName().equals(NativeStringUtility.replace(queryField.getName(), "@value", "")))
                        {
                            String columnType = DynamicsAttributeMetadata.getTypeStringForType(field.getMetadataTypeCode()).replace("AttributeMetadata", "");
                            schema.add(new TableSchemaColumn(queryField.getName(), field.getDisplayName(), DynamicsUtility.getProviderColumnType(columnType)));
                        }
                        else if (NativeStringUtility.startsWith(queryField.getName(), "createdby"))
                        {
                            schema.add(new TableSchemaColumn(queryField.getName(), field.getDisplayName(), DashboardDataType.STRING1));
                            break;
                        }
                    }
                }
                else if (queryField.getPath().size() >= 1)
                {
                    // Walks the link path from the root entity. Each segment is looked up in the
                    // current entity's linked-fields map to get the next entity's name; for
                    // example, with path [a, b], a is resolved in entity's map and b in the map of
                    // the entity a leads to. Every early break leaves currentLinkedEntity null or
                    // naming an entity with no metadata, so the check after the loop skips the
                    // field.
                    String currentLinkedEntity = null;
                    String columnName = "";
                    for (int j = 0; j < queryField.getPath().size(); j++)
                    {
                        String pathName = queryField.getPath().get(j);
                        // Segments are joined with dots, so the path [a, b] gives "a.b".
                        if (columnName.length() == 0)
                        {
                            columnName = columnName + pathName;
                        }
                        else
                        {
                            columnName = columnName + "." + pathName;
                        }
                        // The first segment is resolved against the root entity's linked fields,
                        // and an empty map ends the walk at once.
                        if (currentLinkedEntity == null)
                        {
                            if (((DynamicsEntityMetadata) entityMetadata.get(entity)).getLinkedFields().size() == 0)
                            {
                                break;
                            }
                            if (((DynamicsEntityMetadata) entityMetadata.get(entity)).getLinkedFields().containsKey(pathName))
                            {
                                currentLinkedEntity = (String)((DynamicsEntityMetadata) entityMetadata.get(entity)).getLinkedFields().get(pathName);
                                if (currentLinkedEntity == null)
                                {
                                    break;
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                        else
                        {
                            // Each later segment needs the previous target entity to be in
                            // entityMetadata. A missing target ends the walk with
                            // currentLinkedEntity still naming it.
                            if (entityMetadata.containsKey(currentLinkedEntity))
                            {
                                currentLinkedEntity = (String)((DynamicsEntityMetadata) entityMetadata.get(currentLinkedEntity)).getLinkedFields().get(pathName);
                                if (currentLinkedEntity == null)
                                {
                                    break;
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                    // The field name comes last: the path [a, b] with the field "name@name" gives
                    // the column "a.b.name@name".
                    columnName = columnName + "." + queryField.getName();
                    // The attribute scan is reached only when every segment resolved to an entity
                    // that has metadata.
                    if (currentLinkedEntity != null && entityMetadata.containsKey(currentLinkedEntity))
                    {
                        ArrayList linkedEntityFields = ((DynamicsEntityMetadata) entityMetadata.get(currentLinkedEntity)).getAttributes();
                        for (int j = 0; j < linkedEntityFields.size(); j++)
                        {
                            DynamicsAttributeMetadata field = (DynamicsAttributeMetadata) linkedEntityFields.get(j);
                            // Only "@name" is stripped here, not "@value" as in the root-entity
                            // branch.
                            String queryFieldName = queryField.getName().replace("@name", "");
                            if (field.getLogicalName().equals(queryFieldName))
                            {
                                String columnType = DynamicsAttributeMetadata.getTypeStringForType(field.getMetadataTypeCode()).replace("AttributeMetadata", "");
                                schema.add(new TableSchemaColumn(columnName, field.getDisplayName(), DynamicsUtility.getProviderColumnType(columnType)));
                            }
                        }
                    }
                    else
                    {
                        // An unresolved link path skips only this field; selected fields after it
                        // are still processed.
                        continue;
                    }
                }
            }
        }
        else if (request instanceof ProviderFieldDataRequest)
        {
            // The column keeps the requested name including "@name", while matching uses the
            // cleaned name. There is no break, so attributes with the same logical name each add a
            // column.
            String fieldName = ((ProviderFieldDataRequest)request).getFieldName();
            String fieldNameClean = fieldName.replace("@name", "");
            for(int i = 0; i < fields.size(); i++) {
                DynamicsAttributeMetadata field = (DynamicsAttributeMetadata)fields.get(i);
                if (field.getLogicalName().equals(fieldNameClean))
                {
                    String columnType = DynamicsAttributeMetadata.getTypeStringForType(field.getMetadataTypeCode()).replace("AttributeMetadata", "");
                    schema.add(new TableSchemaColumn(fieldName, field.getDisplayName(), DynamicsUtility.getProviderColumnType(columnType)));
                }
            }
        }
        else if (request instanceof ProviderDataRequest && ((ProviderDataRequest)request).getSelectedFields() != null && ((ProviderDataRequest)request).getSelectedFields().size() > 0)
        {
            ProviderDataRequest dataRequest = (ProviderDataRequest) request;
            for(int i = 0; i < dataRequest.getSelectedFields().size(); i++)
            {
                Field tableColumn = dataRequest.getSelectedFields().get(i);
                String fieldName = tableColumn.getFieldName();
                // A dotted name such as "productid.producttypecode@name" is matched by its last
                // segment only, against the root entity's attributes.
                if (NativeStringUtility.contains(fieldName, "."))
                {
                    String[] paths = NativeStringUtility.split(fieldName, ".");
                    fieldName = paths[paths.length -1];
                }
                for (int j = 0; j < fields.size(); j++)
                {
                    DynamicsAttributeMetadata field = (DynamicsAttributeMetadata) fields.get(j);
                    // A requested name containing "@name" becomes a STRING1 column whatever the
                    // attribute's type, and the scan goes on. Any other match takes the mapped
                    // type and stops at the first hit.
                    if (tableColumn.getFieldName().contains("@name") && field.getLogicalName().equals(NativeStringUtility.replace(fieldName, "@name", "")))
                    {
                        schema.add(new TableSchemaColumn(tableColumn.getFieldName(), field.getDisplayName(), DashboardDataType.STRING1));
                    }
                    else if (field.getLogicalName().equals(fieldName))
                    {
                        String columnType = DynamicsAttributeMetadata.getTypeStringForType(field.getMetadataTypeCode()).replace("AttributeMetadata", "");
                        schema.add(new TableSchemaColumn(tableColumn.getFieldName(), field.getDisplayName(), DynamicsUtility.getProviderColumnType(columnType)));
                        break;
                    }
                }
            }
        }
        else
        {
            // Fixed layouts per entity. Each list has the same keys and types as the matching map
            // built by initializePresetFields, so a column added to one should be added to the
            // other.
            if (entityLower.equals("opportunity"))
            {
                schema.add(new TableSchemaColumn("name", "Topic", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("customerid@name", "Potential Customer", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("createdon", "Created On", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("ownerid@name", "Owner", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("statecode@name", "Status", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("statuscode@name", "Status Reason", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("stepname", "Pipeline Phase", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("estimatedvalue", "Est. Revenue", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("estimatedvalue_base", "Est. Revenue (Base)", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("estimatedclosedate", "Est. Close Date", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("closeprobability", "Probability", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("actualvalue", "Actual Revenue", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("actualvalue_base", "Actual Revenue (Base)", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("actualclosedate", "Actual Close Date", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("opportunityratingcode@name", "Rating", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("campaignid@name", "Source Campaign", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("opportunityid", "Opportunity", DashboardDataType.STRING1));
            }
            else if (entityLower.equals("opportunityproduct"))
            {
                schema.add(new TableSchemaColumn("createdon", "Created On", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("description", "Description", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("lineitemnumber", "Line Item Number", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("opportunityid@name", "Opportunity", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("opportunitystatecode@name", "Opportunity Status", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("ownerid@name", "Owner", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("productid@name", "Existing Product", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("baseamount", "Amount", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("baseamount_base", "Amount (Base)", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("extendedamount", "Extended Amount", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("extendedamount_base", "Extended Amount (Base)", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("productid.producttypecode@name", "Product Type", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("opportunityproductid", "Opportunity Product", DashboardDataType.STRING1));
            }
            else if (entityLower.equals("lead"))
            {
                schema.add(new TableSchemaColumn("createdon", "Created On", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("customerid@name", "Parent Customer", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("estimatedvalue", "Est. Value (deprecated)", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("estimatedclosedate", "Est. Close Date", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("industrycode@name", "Industry", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("leadsourcecode@name", "Lead Source", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("statecode@name", "Status", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("statuscode@name", "Status Reason", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("campaignid@name", "Source Campaign", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("leadid", "Lead", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("ownerid@name", "Owner", DashboardDataType.STRING1));
            }
            else if (entityLower.equals("incident"))
            {
                schema.add(new TableSchemaColumn("caseorigincode@name", "Case Origin", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("casetypecode@name", "Case Type", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("contractservicelevelcodename", "Contract Service Level", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("createdby@name", "Created By", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("createdon", "Created On", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("customerid@name", "Customer", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("customersatisfactioncode@name", "Satisfaction", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("followupby", "Follow Up By", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("incidentid", "Case", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("incidentstagecode", "Case Stage", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("ownerid@name", "Owner", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("prioritycode@name", "Priority", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("productid@name", "Product", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("servicestage@name", "Service Stage", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("severitycode@name", "Severity", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("statecode@name", "Status", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("statuscode@name", "Status Reason", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("title", "Summary", DashboardDataType.STRING1));
            }
            else if (entityLower.equals("task"))
            {
                schema.add(new TableSchemaColumn("activityid", "Task", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("actualdurationminutes", "Duration", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("actualend", "Actual End", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("actualstart", "Actual Start", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("createdby@name", "Created By", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("createdon", "Created On", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("isbilled", "Is Billed", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("isregularactivity", "Is Regular Activity", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("ownerid@name", "Owner", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("percentcomplete", "Percent Complete", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("prioritycode@name", "Priority", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("regardingobjectid@name", "Regarding", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("scheduleddurationminutes", "Scheduled Duration", DashboardDataType.NUMBER));
                schema.add(new TableSchemaColumn("scheduledend", "Due Date", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("scheduledstart", "Start Date", DashboardDataType.DATE_TIME));
                schema.add(new TableSchemaColumn("statecode@name", "Status", DashboardDataType.STRING1));
                schema.add(new TableSchemaColumn("statuscode@name", "Status Reason", DashboardDataType.STRING1));
            }
            else
            {
                // An unknown entity returns null rather than an empty list, so callers must check
                // for null.
                return null;
            }
        }


        // The three request-driven branches return an empty list when nothing matched, unlike the
        // null of the unknown-preset case.
        return schema;
    }

    public static String getSpecialColumnName(String key)
    {
        String SPECIAL_COLUMNS = "customerid@name,ownerid@name,statecode@name,statuscode@name,opportunityratingcode@name," +
                "campaignid@name,opportunityid@name,opportunitystatecode@name,productid@name,industrycode@name,leadsourcecode@name," +
                "campaignid@name,caseorigincode@name,casetypecode@name,createdby@name,customersatisfactioncode@name,prioritycode@name," +
        "servicestage@name,severitycode@name,regardingobjectid@name,producttypecode@name";
        // The producttypecode test must come first, because the general branch below would also
        // match it and return the form without the prefix.
        if (key.equals("producttypecode") && SPECIAL_COLUMNS.contains(key + "@"))
        {
            return "productid." + key + "@name";
        }
        else if (SPECIAL_COLUMNS.contains(key + "@"))
        {
            return key + "@name";
        }
        else
        {
            return key;
        }
    }

    /**
     * Turns SOAP fault XML into a plain message before calling errorHandler, and reports nothing
     * when the task is cancelled or errorHandler is null. taskHandle must not be null, because its
     * cancelled flag is read first.
     */
    public static void handleError(ReportPlusError error, DataLayerErrorBlock errorHandler, TaskHandle taskHandle)
    {
        if (!taskHandle.getIsCancelled() && errorHandler != null)
        {
            // "<s:Fault>" is tested before "<soap:Fault>", so a message holding both takes the
            // s:Text path, which uses the text of the first s:Text element.
            if (error.getErrorMessage() != null && NativeStringUtility.contains(error.getErrorMessage(), "<s:Fault>"))
            {
                NativeXmlProxy xmlProxy = new NativeXmlProxy(error.getErrorMessage());
                String errorMessage = (String)xmlProxy.findElementTextByName("s:Text").get(0);
                errorHandler.invoke(new ReportPlusError(errorMessage));
            }
            else if (error.getErrorMessage() != null && NativeStringUtility.contains(error.getErrorMessage(), "<soap:Fault>"))
            {
                NativeXmlProxy xmlProxy = new NativeXmlProxy(error.getErrorMessage());
                String errorMessage = "";
                // When a soap fault has no soap:Text element, the text of the first description
                // element is used instead.
                if (xmlProxy.findElementTextByName("soap:Text").size() == 0)
                {
                    errorMessage = (String)xmlProxy.findElementTextByName("description").get(0);
                }
                else
                {
                    errorMessage = (String)xmlProxy.findElementTextByName("soap:Text").get(0);
                }
                errorHandler.invoke(new ReportPlusError(errorMessage));
            }
            else
            {
                // Messages with no fault markup, including a null message, reach errorHandler as
                // the original error object.
                errorHandler.invoke(error);
            }
        }
    }

    /**
     * Preset field maps from attribute key to DashboardDataType. They stay null until
     * initializePresetFields runs, and shouldSkipEntityAttribute triggers that on first use by
     * testing OPPORTUNITY_FIELDS alone.
     */
    public static HashMap OPPORTUNITY_FIELDS;
    public static HashMap OPPORTUNITYPRODUCT_FIELDS;
    public static HashMap LEAD_FIELDS;
    public static HashMap INCIDENT_FIELDS;
    public static HashMap TASK_FIELDS;
    /**
     * Replaces all five maps with new instances on every call. Keys use the forms
     * getSpecialColumnName produces, such as "ownerid@name".
     */
    public static void initializePresetFields()
    {
        OPPORTUNITY_FIELDS = new HashMap();
        OPPORTUNITY_FIELDS.put("name", DashboardDataType.STRING1);
        OPPORTUNITY_FIELDS.put("customerid@name", DashboardDataType.STRING1);
        OPPORTUNITY_FIELDS.put("createdon", DashboardDataType.DATE_TIME);
        OPPORTUNITY_FIELDS.put("ownerid@name", DashboardDataType.STRING1);
        OPPORTUNITY_FIELDS.put("statecode@name", DashboardDataType.STRING1);
        OPPORTUNITY_FIELDS.put("statuscode@name", DashboardDataType.STRING1);
        OPPORTUNITY_FIELDS.put("stepname", DashboardDataType.STRING1);
        OPPORTUNITY_FIELDS.put("estimatedvalue", DashboardDataType.NUMBER);
        OPPORTUNITY_FIELDS.put("estimatedvalue_base", DashboardDataType.NUMBER);
        OPPORTUNITY_FIELDS.put("estimatedclosedate", DashboardDataType.DATE_TIME);
        OPPORTUNITY_FIELDS.put("closeprobability", DashboardDataType.NUMBER);
        OPPORTUNITY_FIELDS.put("actualvalue", DashboardDataType.NUMBER);
        OPPORTUNITY_FIELDS.put("actualvalue_base", DashboardDataType.NUMBER);
        OPPORTUNITY_FIELDS.put("actualclosedate", DashboardDataType.DATE_TIME);
        OPPORTUNITY_FIELDS.put("opportunityratingcode@name", DashboardDataType.STRING1);
        OPPORTUNITY_FIELDS.put("campaignid@name", DashboardDataType.STRING1);
        OPPORTUNITY_FIELDS.put("opportunityid", DashboardDataType.STRING1);

        OPPORTUNITYPRODUCT_FIELDS = new HashMap();
        OPPORTUNITYPRODUCT_FIELDS.put("createdon", DashboardDataType.DATE_TIME);
        OPPORTUNITYPRODUCT_FIELDS.put("description", DashboardDataType.STRING1);
        OPPORTUNITYPRODUCT_FIELDS.put("lineitemnumber", DashboardDataType.NUMBER);
        OPPORTUNITYPRODUCT_FIELDS.put("opportunityid@name", DashboardDataType.STRING1);
        OPPORTUNITYPRODUCT_FIELDS.put("opportunitystatecode@name", DashboardDataType.STRING1);
        OPPORTUNITYPRODUCT_FIELDS.put("ownerid@name", DashboardDataType.STRING1);
        OPPORTUNITYPRODUCT_FIELDS.put("productid@name", DashboardDataType.STRING1);
        OPPORTUNITYPRODUCT_FIELDS.put("baseamount", DashboardDataType.NUMBER);
        OPPORTUNITYPRODUCT_FIELDS.put("baseamount_base", DashboardDataType.NUMBER);
        OPPORTUNITYPRODUCT_FIELDS.put("extendedamount", DashboardDataType.NUMBER);
        OPPORTUNITYPRODUCT_FIELDS.put("extendedamount_base", DashboardDataType.NUMBER);
        // The only dotted key in these maps. It equals what getSpecialColumnName returns for
        // "producttypecode".
        OPPORTUNITYPRODUCT_FIELDS.put("productid.producttypecode@name", DashboardDataType.STRING1);
        OPPORTUNITYPRODUCT_FIELDS.put("opportunityproductid", DashboardDataType.STRING1);

        LEAD_FIELDS = new HashMap();
        LEAD_FIELDS.put("createdon", DashboardDataType.DATE_TIME);
        LEAD_FIELDS.put("customerid@name", DashboardDataType.STRING1);
        LEAD_FIELDS.put("estimatedvalue", DashboardDataType.NUMBER);
        LEAD_FIELDS.put("estimatedclosedate", DashboardDataType.DATE_TIME);
        LEAD_FIELDS.put("industrycode@name", DashboardDataType.STRING1);
        LEAD_FIELDS.put("leadsourcecode@name", DashboardDataType.STRING1);
        LEAD_FIELDS.put("statecode@name", DashboardDataType.STRING1);
        LEAD_FIELDS.put("statuscode@name", DashboardDataType.STRING1);
        LEAD_FIELDS.put("campaignid@name", DashboardDataType.STRING1);
        LEAD_FIELDS.put("leadid", DashboardDataType.STRING1);
        LEAD_FIELDS.put("ownerid@name", DashboardDataType.STRING1);

        INCIDENT_FIELDS = new HashMap();
        INCIDENT_FIELDS.put("caseorigincode@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("casetypecode@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("contractservicelevelcodename", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("createdby@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("createdon", DashboardDataType.DATE_TIME);
        INCIDENT_FIELDS.put("customerid@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("customersatisfactioncode@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("followupby", DashboardDataType.DATE_TIME);
        INCIDENT_FIELDS.put("incidentid", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("incidentstagecode", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("ownerid@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("prioritycode@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("productid@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("servicestage@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("severitycode@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("statecode@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("statuscode@name", DashboardDataType.STRING1);
        INCIDENT_FIELDS.put("title", DashboardDataType.STRING1);

        TASK_FIELDS = new HashMap();
        TASK_FIELDS.put("activityid", DashboardDataType.STRING1);
        TASK_FIELDS.put("actualdurationminutes", DashboardDataType.NUMBER);
        TASK_FIELDS.put("actualend", DashboardDataType.DATE_TIME);
        TASK_FIELDS.put("actualstart", DashboardDataType.DATE_TIME);
        TASK_FIELDS.put("createdby@name", DashboardDataType.STRING1);
        TASK_FIELDS.put("createdon", DashboardDataType.DATE_TIME);
        TASK_FIELDS.put("isbilled", DashboardDataType.NUMBER);
        TASK_FIELDS.put("isregularactivity", DashboardDataType.NUMBER);
        TASK_FIELDS.put("ownerid@name", DashboardDataType.STRING1);
        TASK_FIELDS.put("percentcomplete", DashboardDataType.NUMBER);
        TASK_FIELDS.put("prioritycode@name", DashboardDataType.STRING1);
        TASK_FIELDS.put("regardingobjectid@name", DashboardDataType.STRING1);
        TASK_FIELDS.put("scheduleddurationminutes", DashboardDataType.NUMBER);
        TASK_FIELDS.put("scheduledend", DashboardDataType.DATE_TIME);
        TASK_FIELDS.put("scheduledstart", DashboardDataType.DATE_TIME);
        TASK_FIELDS.put("statecode@name", DashboardDataType.STRING1);
        TASK_FIELDS.put("statuscode@name", DashboardDataType.STRING1);
    }

    /**
     * Returns true when entity is one of the five preset entities and attribute is found in that
     * entity's map neither as given nor in getSpecialColumnName form; any other entity returns
     * false. Example: ("Opportunity", "ownerid") is kept because "ownerid@name" is a key, while
     * ("opportunity", "description") is skipped.
     */
    public static boolean shouldSkipEntityAttribute(String entity, String attribute)
    {
        // Lazy initialization checks one map only. The same call fills all five maps, so the other
        // four are ready as well.
        if (OPPORTUNITY_FIELDS == null)
        {
            DynamicsUtility.initializePresetFields();
        }

        // The entity is compared case-insensitively, but attribute keys must match exactly, so
        // "OwnerId" is skipped for opportunity.
        String lowerEntity = StringHelper.toLowerCaseInvariant(entity);
        if (lowerEntity.equals("opportunity"))
        {
            if (!OPPORTUNITY_FIELDS.containsKey(attribute) && !OPPORTUNITY_FIELDS.containsKey(DynamicsUtility.getSpecialColumnName(attribute)))
            {
                return true;
            }
        }
        else if (lowerEntity.equals("opportunityproduct"))
        {
            if (!OPPORTUNITYPRODUCT_FIELDS.containsKey(attribute) && !OPPORTUNITYPRODUCT_FIELDS.containsKey(DynamicsUtility.getSpecialColumnName(attribute)))
            {
                return true;
            }
        }
        else if (lowerEntity.equals("lead"))
        {
            if (!LEAD_FIELDS.containsKey(attribute) && !LEAD_FIELDS.containsKey(DynamicsUtility.getSpecialColumnName(attribute)))
            {
                return true;
            }
        }
        else if (lowerEntity.equals("incident"))
        {
            if (!INCIDENT_FIELDS.containsKey(attribute) && !INCIDENT_FIELDS.containsKey(DynamicsUtility.getSpecialColumnName(attribute)))
            {
                return true;
            }
        }
        else if (lowerEntity.equals("task"))
        {
            if (!TASK_FIELDS.containsKey(attribute) && !TASK_FIELDS.containsKey(DynamicsUtility.getSpecialColumnName(attribute)))
            {
                return true;
            }
        }

        return false;
    }

    // Keeps only relationships whose referencing attribute occurs exactly once.
    public static ArrayList removePolymorphicRelationships(ArrayList rels)
    {
        // The first pass counts the occurrences of each referencingAttribute. The second pass
        // keeps, in input order, the relationships whose count is one. Example: attributes
        // [customerid, customerid, ownerid] keep only the ownerid relationship, and an empty input
        // gives an empty list.
        HashMap dict = new HashMap();
        for (int i = 0; i < rels.size(); i++)
        {
            DynamicsManyToOneRelationship rel = (DynamicsManyToOneRelationship)rels.get(i);
            int currentCount = 0;
            boolean hasReferencingAttribute = dict.containsKey(rel.referencingAttribute);
            if (hasReferencingAttribute)
            {
                currentCount = ((Integer)dict.get(rel.referencingAttribute)).intValue() + 1;
            }
            else
            {
                currentCount = 1;
            }
            // The count is autoboxed to Integer, and the second pass unboxes it through the cast.
            dict.put(rel.referencingAttribute, currentCount);
        }



        ArrayList results = new ArrayList();

        for (int i = 0; i < rels.size(); i++)
        {
            DynamicsManyToOneRelationship rel = (DynamicsManyToOneRelationship)rels.get(i);
            if (((Integer)dict.get(rel.referencingAttribute)).intValue() == 1)
            {
                results.add(rel);
            }
        }

        return results;
    }

}
