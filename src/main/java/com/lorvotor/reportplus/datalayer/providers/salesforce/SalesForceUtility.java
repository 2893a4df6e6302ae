/*
 * Maps Salesforce type names to dashboard data types, builds schema columns from cached entity
 * metadata, and turns cloud request failures into ReportPlusError values. getPresetSchema looks up
 * field metadata in SalesForceEntityMetadataCache and creates columns through
 * createEntitySchemaColumn. That method stores the SOAP type, Salesforce type and groupable flag
 * as column properties under three shared keys. The getEntityField* readers and the
 * wrap*NameIfNeeded methods later read those same keys back. handleRequestError logs each failure,
 * then sorts it by error type and by substrings of the error message before reporting it through
 * the supplied DataLayerErrorBlock.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorType;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.OAuthRequestBase;
import com.lorvotor.controls.TokenObject;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQuery;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQueryField;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderBaseDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesForceUtility
{
    /**
     * A single static logger, shared by logInfo and logError, writes every request failure this
     * class reports.
     */
    private static ILogger _logger = LoggerFactory.getInstance().getLogger("SalesForce");
    /**
     * These three keys link createEntitySchemaColumn, which writes the properties, to the getters
     * and wrap methods, which read them, so all of them must use the same strings.
     */
    private static String PROPERTY_SOAP_TYPE = "soapType";
    private static String PROPERTY_SALESFORCE_TYPE = "salesforceType";
    private static String PROPERTY_GROUPABLE = "groupable";

    public static String SALESFORCE_TYPE_REFERENCE = "reference";

    /**
     * Compares exact, case-sensitive strings and needs a non-null type. For example, "xsd:boolean"
     * maps to NUMBER, "xsd:dateTime" to DATE_TIME, and any unlisted SOAP type such as "xsd:string"
     * falls back to STRING1.
     */
    public static DashboardDataType getProviderColumnType(String type) {
        if (type.equals("xsd:int") || type.equals("xsd:double") || type.equals("xsd:boolean"))
            return DashboardDataType.NUMBER;
        else if (type.equals("xsd:date"))
            return DashboardDataType.DATE;
        else if (type.equals("xsd:dateTime"))
            return DashboardDataType.DATE_TIME;
        else
            return DashboardDataType.STRING1;
    }

    /**
     * Maps report column type names rather than SOAP types. A null or unknown name gives STRING1,
     * booleans count as NUMBER, and matching is case-sensitive, so "DateTime" would not match
     * "datetime".
     */
    public static DashboardDataType convertReportDataType(String field) {
        if (field == null)
            return DashboardDataType.STRING1;
        switch (field) {
            case "boolean":
            case "number":
            case "int":
            case "double":
            case "currency":
            case "percent":
                return DashboardDataType.NUMBER;
            case "datetime":
                return DashboardDataType.DATE_TIME;
            case "date":
                return DashboardDataType.DATE;
            case "time":
                return DashboardDataType.TIME;
            default:
                return DashboardDataType.STRING1;
        }
    }

    /**
     * Reverse mapping toward Salesforce primitives. NUMBER always becomes DOUBLE, and TIME,
     * STRING1 and any other type all become STRING.
     */
    public static SalesForcePrimitivePropertyTypeEnum getPrimitivePropertyFromColumnType(DashboardDataType type)
    {
        if (type == DashboardDataType.DATE_TIME)
            return SalesForcePrimitivePropertyTypeEnum.SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_DATE_TIME;
        else if (type == DashboardDataType.DATE)
            return SalesForcePrimitivePropertyTypeEnum.SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_DATE;
        else if (type == DashboardDataType.NUMBER)
            return SalesForcePrimitivePropertyTypeEnum.SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_DOUBLE;
        else
            return SalesForcePrimitivePropertyTypeEnum.SALES_FORCE_PRIMITIVE_PROPERTY_TYPE_STRING;
    }

    /**
     * Returns null when no branch applies, so callers can tell "no preset schema" apart from an
     * empty list, which comes back when no requested name matches a metadata field. A name that
     * matches several metadata entries adds one column per match.
     */
    public static ArrayList<TableSchemaColumn> getPresetSchema(ProviderBaseDataRequest baseRequest,SalesForceEntityMetadataCache entityMetadataCache, String entityName, TokenObject oauth) {

        // The custom-query check comes first, so a custom query wins even when the request is also
        // a field or data request.
        Boolean customQueryParam = baseRequest.getDataSourceItem().getParameters().containsKey(EngineConstants.rPCustomQuery);
        ArrayList<TableSchemaColumn> presetSchema = new ArrayList<TableSchemaColumn>();
        // Root entity fields are loaded from the cache before branching, even when the request
        // ends up returning null.
        ArrayList sfFields = entityMetadataCache.get(entityName, oauth).getFields();
        if(customQueryParam)
        {
            EntitiesQuery entitiesQuery;
            // The stored query may already be an EntitiesQuery or a plain HashMap; the map form is
            // wrapped in a new EntitiesQuery.
            if (baseRequest.getDataSourceItem().getParameters().getObjectValue(EngineConstants.rPCustomQuery) instanceof EntitiesQuery) {
                entitiesQuery = (EntitiesQuery) baseRequest.getDataSourceItem().getParameters().getObjectValue(EngineConstants.rPCustomQuery);
            } else {
                entitiesQuery = new EntitiesQuery((HashMap<String, Object>)baseRequest.getDataSourceItem().getParameters().getObjectValue(EngineConstants.rPCustomQuery));
            }

            for (int k = 0; k < entitiesQuery.getSelectedFields().size(); k++) {
                EntitiesQueryField tableField = entitiesQuery.getSelectedFields().get(k);

                // An empty path means the field sits directly on the root entity, so its plain
                // name becomes the column name.
                if(tableField.getPath().size() == 0) {
                    for (int i = 0; i < sfFields.size(); i++) {
                        SalesForceField sfField = (SalesForceField) sfFields.get(i);
                        if (sfField.getName().equals(tableField.getName())) {
                            presetSchema.add(createEntitySchemaColumn(tableField.getName(), tableField.getName(), sfField.getSoapType(), sfField.getType(), sfField.getGroupable()));
                        }
                    }
                }
                else if(tableField.getPath().size() >= 1) {
                    String linkedEntity = null ;
                    String name = "";
                    // Traced: with path ["Account","Owner"] and field "Name", the first step looks
                    // up "Account" in the root entity's linked fields. The second step looks up
                    // "Owner" in the entity found by the first step. The column name grows to
                    // "Account.Owner".
                    for(int j = 0; j < tableField.getPath().size(); j++) {
                        String fieldName = tableField.getPath().get(j);
                        if(name.length() == 0) {
                            name += fieldName;
                        } else {
                            name += "." + fieldName;
                        }

                        // The first hop resolves against the root entity, and each later hop
                        // resolves against the entity the previous hop found.
                        if (linkedEntity == null) {
                            linkedEntity = (String) entityMetadataCache.get(entityName, oauth).getLinkedFields().get(fieldName);
                            if (linkedEntity == null) {
                                break;
                            }
                        } else {
                            // A hop is followed only when its entity is already in the cache;
                            // otherwise the walk stops early.
                            if (entityMetadataCache.containsKey(linkedEntity, oauth)) {
                                linkedEntity = (String) entityMetadataCache.get(linkedEntity, oauth).getLinkedFields().get(fieldName);
                                if (linkedEntity == null) {
                                    break;
                                }
                            } else {

                                break;
                            }
                        }
                    }

                    // A hop whose relationship name has no linked entity leaves linkedEntity null,
                    // and the field is then skipped without producing a column.
                    if (linkedEntity == null) {
                        continue;
                    }
                    // The dotted path plus the field name, such as "Account.Owner.Name", serves as
                    // both the column name and the display name.
                    name += "." + tableField.getName();
                    ArrayList linkedFields = entityMetadataCache.get(linkedEntity, oauth).getFields();
                    for (int i = 0; i < linkedFields.size(); i++) {
                        SalesForceField sfField = (SalesForceField) linkedFields.get(i);
                        if (sfField.getName().equals(tableField.getName())) {
                            presetSchema.add(createEntitySchemaColumn(name, name, sfField.getSoapType(), sfField.getType(), sfField.getGroupable()));
                        }
                    }
                }
            }
        }
        else if(baseRequest instanceof ProviderFieldDataRequest)
        {
            // A field request yields at most one column per metadata match, named after the
            // requested field.
            ProviderFieldDataRequest fieldDataRequest = (ProviderFieldDataRequest)baseRequest;
            String column = fieldDataRequest.getFieldName();
            for (int i = 0; i < sfFields.size(); i++) {
                SalesForceField sfField = (SalesForceField) sfFields.get(i);
                if (sfField.getName().equals(column)) {
                    presetSchema.add(createEntitySchemaColumn(column, column, sfField.getSoapType(), sfField.getType(), sfField.getGroupable()));
                }
            }
        }
        else if(baseRequest instanceof ProviderDataRequest && ((ProviderDataRequest)baseRequest).getSelectedFields() != null && ((ProviderDataRequest)baseRequest).getSelectedFields().size() > 0)
        {
            ProviderDataRequest dataRequest = (ProviderDataRequest)baseRequest;
            for (int j = 0; j < dataRequest.getSelectedFields().size(); j++) {
                Field tableField = dataRequest.getSelectedFields().get(j);
                for (int i = 0; i < sfFields.size(); i++) {
                    SalesForceField sfField = (SalesForceField) sfFields.get(i);
                    if (sfField.getName().equals(tableField.getFieldName())) {
                        presetSchema.add(createEntitySchemaColumn(tableField.getFieldName(), tableField.getFieldName(), sfField.getSoapType(), sfField.getType(), sfField.getGroupable()));
                    }
                }
            }
        }
        else {
            return null;
        }
        return presetSchema;
    }

    /**
     * The column type is derived from the SOAP type, so "xsd:double" gives NUMBER. A new property
     * dictionary replaces any existing one before the three values are stored.
     */
    public static TableSchemaColumn createEntitySchemaColumn(String name, String displayName, String soapType, String type, boolean groupable) {
        TableSchemaColumn column = new TableSchemaColumn(name, displayName, getProviderColumnType(soapType));
        column.setProperties(new NativeTypedDictionary());
        column.getProperties().setObjectValue(PROPERTY_SOAP_TYPE, soapType);
        column.getProperties().setObjectValue(PROPERTY_SALESFORCE_TYPE, type);
        column.getProperties().setBoolValue(PROPERTY_GROUPABLE, groupable);
        return column;
    }

    /**
     * Returns null when the field has no properties or no stored SOAP type.
     */
    public static String getEntityFieldSoapType(Field field) {
        if (field.getProperties() != null) {
            if (field.getProperties().containsKey(PROPERTY_SOAP_TYPE)) {
                return (String) field.getProperties().getObjectValue(PROPERTY_SOAP_TYPE);
            }
        }
        return null;
    }

    /**
     * Like getEntityFieldSoapType: null unless createEntitySchemaColumn-style properties carry the
     * Salesforce type.
     */
    public static String getEntityFieldSalesforceType(Field field) {
        if (field.getProperties() != null) {
            if (field.getProperties().containsKey(PROPERTY_SALESFORCE_TYPE)) {
                return (String) field.getProperties().getObjectValue(PROPERTY_SALESFORCE_TYPE);
            }
        }
        return null;
    }

    /**
     * Defaults to false when properties or the flag are absent.
     */
    public static boolean getEntityFieldGroupable(Field field) {
        if (field.getProperties() != null) {
            if (field.getProperties().containsKey(PROPERTY_GROUPABLE)) {
                return field.getProperties().getBoolValue(PROPERTY_GROUPABLE);
            }
        }
        return false;
    }

    /**
     * Picklist fields are wrapped so the query returns their labels, e.g. "Status" becomes
     * "toLabel(Status)". Fields of other types, and fields with no properties, keep the bare name.
     */
    public static String wrapFieldNameIfNeeded(Field field)
    {
        if (field.getProperties() != null)
        {
            String type = (String) field.getProperties().getObjectValue(PROPERTY_SALESFORCE_TYPE);
            if (type.equals("picklist"))
            {
                return "toLabel(" + field.getFieldName() + ")";
            }
        }
        return field.getFieldName();
    }

    public static String wrapColumnNameIfNeeded(TableSchemaColumn tableColumn)
    {
        return wrapColumnNameIfNeeded(tableColumn, false);
    }

    /**
     * With alias set, the bare name is appended after the wrapped expression, e.g.
     * "toLabel(Status) Status". The result then keeps the column's own name instead of the
     * function form.
     */
    public static String wrapColumnNameIfNeeded(TableSchemaColumn tableColumn, boolean alias)
    {
        if (tableColumn.getProperties() != null)
        {
            String type = (String) tableColumn.getProperties().getObjectValue(PROPERTY_SALESFORCE_TYPE);
            if (type.equals("picklist"))
            {
                if(alias)
                    return "toLabel(" + tableColumn.getName() + ") " + tableColumn.getName();
                else
                    return "toLabel(" + tableColumn.getName() + ")";
            }
        }
        return tableColumn.getName();
    }

    /**
     * Builds one JSON string holding the resolved URL, error code and message. The native error is
     * added only when one is present.
     */
    private static String getLogData(CloudError error, OAuthRequestBase request){
        CPJSONObject obj = new CPJSONObject();
        obj.add("Request.URL", request.resolveURL());
        obj.add("ErrorCode", error.getErrorCode());
        obj.add("ErrorMessage", error.getErrorMessage());
        if (error.getNativeError() != null)
            obj.add("NativeError",  NativeStringUtility.nativeErrorToString(error.getNativeError()));
        return obj.convertToString();
    }

    private static void logError(CloudError e, OAuthRequestBase request) {
        String logData = getLogData(e, request);
        _logger.error(logData);
    }

    private static void logInfo(CloudError error, OAuthRequestBase request) {
        String logData = getLogData(error, request);
        _logger.info(logData);
    }

    /**
     * Every failure is logged and then reported through errorHandler, either directly or by
     * WebBasedProvidersUtility.handleError. Authorization failures are logged at info level and
     * all other failures at error level. dataSourceId is attached to each ReportPlusError built
     * here.
     */
    public static void handleRequestError(CloudError e,
                                           TokenState tokenState,
                                           OAuthRequestBase request,
                                           String dataSourceId,
                                           TaskHandle taskHandle,
                                           DataLayerErrorBlock errorHandler) {

        // API_DISABLED_FOR_ORG is kept out of this branch even when flagged as needing
        // authorization. It then reaches the JSON branch below, where the server's own message can
        // be shown.
        if (e.getErrorType() == CloudErrorType.NEEDS_OAUTHORIZE &&
                !NativeStringUtility.contains(e.getErrorMessage(), "API_DISABLED_FOR_ORG"))
        {
            logInfo(e, request);
            ReportPlusError reportPlusError;
            // Token refresh and header failures mean existing credentials were rejected, giving
            // AUTHENTICATION_FAILED. Any other authorization need gives
            // AUTHENTICATION_NOT_CONFIGURED, with the same localized text in both cases.
            if (NativeStringUtility.contains(e.getErrorMessage(), "RefreshTokenError") ||
                    NativeStringUtility.contains(e.getErrorMessage(), "INVALID_AUTH_HEADER")) {
                reportPlusError = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED,
                        NativeDataLayerLocalizeUtil.localize("Salesforce_NeedsAuthentication"), null);
            } else {
                reportPlusError = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_NOT_CONFIGURED,
                        NativeDataLayerLocalizeUtil.localize("Salesforce_NeedsAuthentication"), null);
            }
            // The data source id lets the handler tie the error to the source whose credentials
            // need attention.
            reportPlusError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dataSourceId);
            errorHandler.invoke(reportPlusError);
        } else {
            logError(e, request);
            // An invalid-field response is reported as AUTHENTICATION_FAILED with the signed-in
            // user's email in the message. This needs tokenState and its user info to be present.
            if (NativeStringUtility.contains(e.getErrorMessage(), "INVALID_FIELD"))
            {
                String email = tokenState.getUserInfo().getEmail();
                ReportPlusError reportPlusError = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED,
                        NativeDataLayerLocalizeUtil.localize("Salesforce_InvalidField", email), null);

                reportPlusError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dataSourceId);
                errorHandler.invoke(reportPlusError);
            }
            else if (NativeStringUtility.contains(e.getErrorMessage(), "BAD_REQUEST") ||
                    NativeStringUtility.contains(e.getErrorMessage(), "NOT_FOUND") ||
                    NativeStringUtility.contains(e.getErrorMessage(), "API_DISABLED_FOR_ORG"))
            {
                // For these codes the error message is treated as a JSON body from the server.
                HashMap<String, Object> o = NativeDataLayerUtility.deserializeFromJson(e.getErrorMessage(), errorHandler);
                ArrayList<HashMap<String, Object>> list;
                if (o != null) {
                    // the server's error may have no 'message' property; then the generic handling applies
                    if (o.containsKey("root") && NativeDataLayerUtility.isJsonList(o.get("root"))) {
                        // When the parsed object holds a list under "root", only the first entry
                        // is examined for a message.
                        list = NativeDataLayerUtility.getJsonList(o, "root");
                        o = NativeDataLayerUtility.getJsonObject(list.get(0));
                    }
                    if (o.containsKey("message")) {
                        String errorMessage = (String) o.get("message");
                        String providerName = NativeDataLayerLocalizeUtil.localize("SALESFORCE");
                        String customMsg = NativeDataLayerLocalizeUtil.localize("ErrorFromProvider", providerName, errorMessage);

                        // A 404 is reported as AUTHENTICATION_FAILED and other codes as OTHER. The
                        // raw message and native error are kept alongside the localized text.
                        ReportPlusError reportPlusError = new ReportPlusError(e.getErrorCode() == 404 ? ReportPlusErrorCode.AUTHENTICATION_FAILED : ReportPlusErrorCode.OTHER, customMsg, e.getErrorMessage(), e.getNativeError());
                        reportPlusError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dataSourceId);
                        errorHandler.invoke(reportPlusError);
                        // Returning here keeps the generic handler below from reporting the same
                        // failure a second time.
                        return;
                    }
                }
                // Reached when the body is not JSON or carries no "message" property, so generic
                // web-provider handling reports it.
                WebBasedProvidersUtility.handleError(e, dataSourceId, errorHandler, taskHandle);
            }
            else {
                // Any other failure goes straight to the generic web-provider handling.
                WebBasedProvidersUtility.handleError(e, dataSourceId, errorHandler, taskHandle);
            }
        }
    }

}
