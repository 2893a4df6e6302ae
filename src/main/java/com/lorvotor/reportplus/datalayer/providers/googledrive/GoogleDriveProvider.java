/*
 * Connects the Google Drive pieces to the cloud provider base: the provider key and id, the
 * metadata provider and the file manager provider. It also turns Drive error responses into
 * ReportPlusError values. When an error message is a JSON object it is parsed for a code and a
 * message; in every other case the base class builds the error.
 */
package com.lorvotor.reportplus.datalayer.providers.googledrive;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.StringHelper;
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

public class GoogleDriveProvider extends BaseCloudProvider 
{	
	public String getProviderKey() 
	{
		return ProviderKeys.googleDriveProviderKey;
	}
	
	protected String getDataSourceItemPropertyUrl()
	{
		return EngineConstants.identifierPropertyName;
	}
	
	public IMetadataProvider getMetadataProvider()
	{
		return new GoogleDriveMetadataProvider(this);
	}
	
	protected BaseCloudFileManagerProvider createFileManagerProvider()
	{
		return new GoogleDriveFileManagerProvider(getProviderId());
	}
	
	protected String getProviderId()
	{
		return GoogleDriveMetadataProvider.ProviderId;
	}
	
	/**
	 * A 403 on the CloudError itself counts as a failed token refresh. If the trimmed message is
	 * JSON whose "error" is an object: code 404 with a non-empty file name gives FILE_NOT_FOUND.
	 * Code 401 or the 403 flag gives AUTHENTICATION_FAILED, and any other code gives a plain
	 * error, both only when there is a message. A string "error" becomes the message. For example,
	 * {"error":{"code":404,"message":"File not found"}} with fileName "a.xlsx" gives
	 * FILE_NOT_FOUND, with "a.xlsx" and dsId attached.
	 */
	protected ReportPlusError createReportPlusError(CloudError cloudError, String fileName, String dsId)
	{
		boolean refreshTokenFailed = cloudError.getErrorCode() == 403;
		String errorMessage = cloudError.getErrorMessage();
		if (errorMessage != null) 
		{
			errorMessage = NativeDataLayerUtility.trim(errorMessage);
			if (errorMessage.startsWith("{") && errorMessage.endsWith("}"))
			{
				// The error block is empty, so parse errors are ignored. A null result simply
				// falls through to the base-class error.
				HashMap json = NativeDataLayerUtility.deserializeFromJson(errorMessage, new DataLayerErrorBlock() {
					public void invoke(ReportPlusError error) 
					{
						
					}
				});
				
				if (json != null)
				{
					Object error = JsonUtility.loadObject(json, "error");
					if (error != null)
					{
						if (NativeDataLayerUtility.isJsonObject(error))
						{
							HashMap jsonError = NativeDataLayerUtility.getJsonObject(error);
							// A missing code reads as 0, which matches neither 404 nor 401.
							int code = JsonUtility.loadInt(jsonError, "code", 0);
							String message = JsonUtility.loadString(jsonError, "message");
							if (code == 404 && !StringHelper.isNullOrEmpty(fileName))
							{
								ReportPlusError rpError = new ReportPlusError(ReportPlusErrorCode.FILE_NOT_FOUND, message, null);
								
								rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_NOT_FOUND, fileName);
								rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
								return rpError;
							}
							else if (message != null)
							{
								boolean authError = code == 401 || refreshTokenFailed;
								if (authError)
								{
									ReportPlusError rpError = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, message, null);
									rpError.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
									
									return rpError;
								}
								else
								{
									return new ReportPlusError(message);
								}
							}
						}
						else if (error instanceof String)
						return new ReportPlusError((String)error);
					}
				}
			}
			
		}

		return super.createReportPlusError(cloudError, fileName, dsId);
	}
}
