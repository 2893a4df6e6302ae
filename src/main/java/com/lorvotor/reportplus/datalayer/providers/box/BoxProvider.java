/*
 * Connects the shared cloud provider base to Box. It names the provider key and id, hands out the
 * Box metadata and file manager providers, chooses how a stored item locates its file, and turns
 * Box failures into ReportPlus errors. Status 403 and 401 become authentication failures, and for
 * 403 the message is taken from a JSON error body when one parses; other errors go to the base
 * class.
 */
package com.lorvotor.reportplus.datalayer.providers.box;

import com.lorvotor.controls.BoxFile;
import com.lorvotor.controls.CloudError;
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

public class BoxProvider extends BaseCloudProvider {

	@Override
	public String getProviderKey() {
		return ProviderKeys.boxProviderKey;
	}

	@Override
	protected String getDataSourceItemPropertyUrl() {
		return EngineConstants.identifierPropertyName;
	}

	@Override
	public IMetadataProvider getMetadataProvider() {
		return new BoxMetadataProvider(this);
	}

	@Override
	protected BaseCloudFileManagerProvider createFileManagerProvider() {
		return new BoxFileManagerProvider(this.getProviderId());
	}

	@Override
	protected String getProviderId() {
		return BoxMetadataProvider.ProviderId;
	}

	@Override
	protected String getFilePath(IDataLayerContext context, BaseDataSource ds, BaseDataSourceItem dsItem) {
		// Items that carry the identifier property, or that lack a path property, use the base
		// lookup; only items with a path but no identifier take the conversion below.
		if (dsItem.getProperties().containsKey(EngineConstants.identifierPropertyName) || !dsItem.getProperties().containsKey(EngineConstants.pathPropertyName))
			return super.getFilePath(context, ds, dsItem);

		// The path property is cast to String, taken as a file id and passed to
		// BoxFile.convertToNewFormat.
		String pathStoredAsFileId = (String)dsItem.getProperties().getObjectValue(EngineConstants.pathPropertyName);
		return BoxFile.convertToNewFormat(pathStoredAsFileId);
	}

	@Override
	protected ReportPlusError createReportPlusError(CloudError cloudError, String fileName, String dsId) {
		boolean refreshTokenFailed = cloudError.getErrorCode() == 403;
		boolean accessTokenInvalid = cloudError.getErrorCode() == 401;

		if (refreshTokenFailed) {
			String messageText = getErrorMessage(cloudError);
			// Falls back to the fixed text "Token error" when the body gives no message; both
			// authentication branches attach the data source id as additional info.
			ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, messageText != null ? messageText : "Token error", null);
			error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
			return error;
		} if (accessTokenInvalid) {
			ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, "Invalid access token", null);
			error.addAdditionalInfo(ReportPlusError.ADDITIONAL_INFO_DS_ID, dsId);
			return error;
		}

		return super.createReportPlusError(cloudError, fileName, dsId);
	}

	/**
	 * Returns the message from a JSON error body, or null. The trimmed text must start with { and
	 * end with }, and then its error member is read: an object yields its message string, and a
	 * string is returned as is. For example, {"error":{"message":"expired"}} gives expired,
	 * {"error":"bad"} gives bad, and plain text gives null.
	 */
	private static String getErrorMessage(CloudError cloudError) {
		String text = cloudError.getErrorMessage();

		if (text != null) {
			text = NativeDataLayerUtility.trim(text);
			if (text.startsWith("{") && text.endsWith("}")) {
				HashMap responseTextJson = NativeDataLayerUtility.deserializeFromJson(text, new DataLayerErrorBlock() {
					@Override
					public void invoke(ReportPlusError e) {
						// parse errors are ignored
					}
				});
				if (responseTextJson != null) {
					Object errorDetails = JsonUtility.loadObject(responseTextJson, "error");
					if (errorDetails != null) {
						if (NativeDataLayerUtility.isJsonObject(errorDetails)) {
							HashMap errorDetailsJson = NativeDataLayerUtility.getJsonObject(errorDetails);
							return JsonUtility.loadString(errorDetailsJson, "message");
						}

						if (errorDetails instanceof String)
							return (String)errorDetails;
					}
				}
			}
		}

		return null;
	}
}
