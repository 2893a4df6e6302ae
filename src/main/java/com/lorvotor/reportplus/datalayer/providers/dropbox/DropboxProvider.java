/*
 * Ties Dropbox into the cloud provider framework: it names the provider key and id, builds its
 * metadata and file manager providers, and turns Dropbox cloud errors into ReportPlusError values.
 * Status 401 and 403 are turned into authentication failures, with a message taken from Dropbox's
 * JSON error body when one can be found; every other error goes to the base class.
 */
package com.lorvotor.reportplus.datalayer.providers.dropbox;

import com.lorvotor.controls.CloudError;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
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

public class DropboxProvider extends BaseCloudProvider
{
    public String getProviderKey()
    {
        return ProviderKeys.dropboxProviderKey;
    }

    protected String getDataSourceItemPropertyUrl()
    {
        return EngineConstants.pathPropertyName;
    }

    /**
     * A new metadata provider is built on each call, holding a reference back to this provider.
     */
    public IMetadataProvider getMetadataProvider()
    {
        return new DropboxMetadataProvider(this);
    }

    protected BaseCloudFileManagerProvider createFileManagerProvider()
    {
        return new DropboxFileManagerProvider(getProviderId());
    }

    protected String getProviderId()
    {
        return DropboxMetadataProvider.ProviderId;
    }

    /**
     * Status 401 and 403 both become AUTHENTICATION_FAILED, with the data source id attached under
     * ADDITIONAL_INFO_DS_ID; any other status, such as 404 or 500, is handed to the base class
     * unchanged.
     */
    protected ReportPlusError createReportPlusError(CloudError cloudError, String cloudKey, String dsId)
    {
        boolean refreshTokenError = (cloudError.getErrorCode() == 403);
        boolean accessTokenInvalid = (cloudError.getErrorCode() == 401);
        String errorMessage = getErrorMessage(cloudError);

        if (refreshTokenError || accessTokenInvalid)
        {
            // When no message can be taken from the body, the fixed text "Token error" is used;
            // for example a 401 whose body is plain text, not JSON, ends up with that text.
            ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED,
                    (errorMessage != null) ? errorMessage: "Token error", null);

            error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
            return error;
        }

        return super.createReportPlusError(cloudError, cloudKey, dsId);
    }


    /**
     * Returns a message only when the trimmed error text is brace-delimited JSON: error_summary
     * wins, otherwise error is used, either as an object's message field or as a plain string.
     * Text without braces, a failed parse, or a body with neither key yields null.
     */
    private static String getErrorMessage(CloudError cloudError)
    {
        String errorMessage = cloudError.getErrorMessage();

        if (errorMessage != null)
        {
            errorMessage = NativeDataLayerUtility.trim(errorMessage);


            if (errorMessage.startsWith("{") && errorMessage.endsWith("}"))
            {
                // The error callback ignores what it receives; the code goes on only if json comes
                // back non-null.
                HashMap json = NativeDataLayerUtility.<HashMap>deserializeFromJson(errorMessage, new DataLayerErrorBlock()
                {
                    @Override
                    public void invoke(ReportPlusError error)
                    {
                    }
                });

                if (json != null)
                {
                    if (JsonUtility.containsKey(json, "error_summary"))
                    {
                        return JsonUtility.loadString(json, "error_summary");
                    }
                    Object errorObject = JsonUtility.loadObject(json, "error");

                    if (errorObject != null)
                    {
                        if (NativeDataLayerUtility.isJsonObject(errorObject))
                        {
                            HashMap errorJson = NativeDataLayerUtility.getJsonObject(errorObject);
                            return JsonUtility.loadString(errorJson, "message");
                        }
                        else if (errorObject instanceof String)
                        {
                            return (String) errorObject;
                        }
                    }
                }
            }
        }

        return null;
    }
}
