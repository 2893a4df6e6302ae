/*
 * Plugs a cloud file source into the shared cloud-provider base by supplying its keys and its
 * metadata and file-manager helpers, plus two refinements. The base class calls these overrides.
 * getFilePath decides where an item's file is found. createReportPlusError turns a CloudError
 * whose message is a JSON body into a ReportPlusError; when the body says the item is missing, it
 * produces a file-not-found error with the file name and data source id attached.
 */
package com.lorvotor.reportplus.datalayer.providers.onedrive;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorType;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudFileManagerProvider;
import com.lorvotor.reportplus.datalayer.providers.BaseCloudProvider;

import java.util.HashMap;

public class OneDriveProvider extends BaseCloudProvider {

    /**
     * Keys and code values that createReportPlusError matches against the parsed JSON error body.
     */
    private static String INNER_ERROR_KEY = "innerError";
    private static String CODE_KEY = "code";
    private static String FILE_NOT_FOUND = "itemNotFound";

    public String getProviderKey() {
        return ProviderKeys.oneDriveProviderKey;
    }

    protected String getDataSourceItemPropertyUrl() {
        return EngineConstants.identifierPropertyName;
    }

    public IMetadataProvider getMetadataProvider() {
        return new OneDriveMetadataProvider(this);
    }

    protected BaseCloudFileManagerProvider createFileManagerProvider() {
        // The file manager is built with the id that getProviderId returns, so both use
        // "ONEDRIVEPROVIDER".
        return new OneDriveFileManagerProvider(this.getProviderId());
    }

    protected String getProviderId() {
        return "ONEDRIVEPROVIDER";
    }

    protected String getFilePath(IDataLayerContext context, BaseDataSource ds,
            BaseDataSourceItem dsItem) {
        // The path is used only when the identifier property is absent and a path property exists.
        // An item with an identifier, or with neither property, is resolved by the base class.
        if (!dsItem.getProperties().containsKey(EngineConstants.identifierPropertyName)
                && dsItem.getProperties().containsKey(EngineConstants.pathPropertyName)) {
            // Items without an identifier are addressed by their stored path.
            return (String) dsItem.getProperties().getObjectValue(EngineConstants.pathPropertyName);
        }

        return super.getFilePath(context, ds, dsItem);
    }

    protected ReportPlusError createReportPlusError(CloudError cloudError, String fileName,
            String dsId) {
        // Authorization failures skip the JSON parsing below and keep the base class's handling.
        if (cloudError.getErrorType() == CloudErrorType.NEEDS_OAUTHORIZE) {
            return super.createReportPlusError(cloudError, fileName, dsId);
        }
        String errorMessage = cloudError.getErrorMessage();
        if (errorMessage != null) {
            errorMessage = NativeDataLayerUtility.trim(errorMessage);
        }
        // Only a trimmed message wrapped in braces is treated as JSON; a plain text message goes
        // straight to the base class at the end.
        if (errorMessage != null && errorMessage.startsWith("{") && errorMessage.endsWith("}")) {
            // The error block is empty, so a parse failure is not reported here; a null result
            // falls through to the base class.
            HashMap json = NativeDataLayerUtility.deserializeFromJson(errorMessage,
                    new DataLayerErrorBlock() {
                        public void invoke(ReportPlusError e) {
                        }
                    });
            if (json != null) {
                Object error = JsonUtility.loadObject(json, "error");
                if (error != null) {
                    if (NativeDataLayerUtility.isJsonObject(error)) {
                        HashMap jsonError = NativeDataLayerUtility.getJsonObject(error);
                        String code = JsonUtility.loadString(jsonError, CODE_KEY);
                        String message = JsonUtility.loadString(jsonError, "message");
                        // Example: {"error":{"code":"itemNotFound","message":"Item does not
                        // exist"}} yields a FILE_NOT_FOUND error carrying that message.
                        if (code != null && code.equals(FILE_NOT_FOUND)) {
                            return OneDriveProvider.createFileNotFoundError(fileName, dsId, message);
                        } else if (JsonUtility.containsKey(jsonError, INNER_ERROR_KEY)) {
                            Object innerError = JsonUtility.loadObject(jsonError, INNER_ERROR_KEY);
                            if (NativeDataLayerUtility.isJsonObject(innerError)) {
                                HashMap innerErrorJson = NativeDataLayerUtility
                                        .getJsonObject(innerError);
                                String innerErrorCode = JsonUtility.loadString(innerErrorJson,
                                        CODE_KEY);
                                // A body whose innerError code is invalidResourceId is also
                                // reported as file not found, but without a message.
                                if (innerErrorCode != null
                                        && innerErrorCode.equals("invalidResourceId")) {
                                    return OneDriveProvider.createFileNotFoundError(fileName, dsId, null);
                                }
                            }
                        }
                        // Any other error object with a message becomes a plain error with that
                        // text. Without a message, control reaches the base class.
                        if (message != null) {
                            return new ReportPlusError(message);
                    }
                    } else if (error instanceof String) {
                        return new ReportPlusError((String) error);
                    }
                }
            }
        }
        return super.createReportPlusError(cloudError, fileName, dsId);
    }

    /**
     * Builds a FILE_NOT_FOUND error with the given message, which may be null. It attaches the
     * file name and the data source id as additional info under the not-found and data-source-id
     * keys.
     */
    private static ReportPlusError createFileNotFoundError(String fileName, String dsId,
            String message) {
        ReportPlusError rpError = new ReportPlusError(ReportPlusErrorCode.FILE_NOT_FOUND, message,
                null);
        rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_NOT_FOUND, fileName);
        rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
        return rpError;
    }

}
