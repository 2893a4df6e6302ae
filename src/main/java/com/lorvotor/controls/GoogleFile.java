package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Google Drive file or folder. Its path identifier is its id, or "driveId/id" for an item of a
 * shared drive. Google's own documents keep their Google type (a spreadsheet goes to the Google
 * Sheets provider); they are exported when downloaded.
 */
public class GoogleFile extends CloudFile {
	static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

	public GoogleFile(HashMap json) {
		super(json);
		String id = jsonString("id");
		String driveId = jsonString("driveId");
		String mimeType = jsonString("mimeType");
		setName(jsonString("name"));
		setPathIdentifier(driveId != null ? driveId + "/" + id : id);
		setIsFolder(FOLDER_TYPE.equals(mimeType));
		setMimeType(mimeType);
		setModifiedDate(jsonString("modifiedTime"));
		setOpenUrl(jsonString("webViewLink"));
		Object owners = json.get("owners");
		if (owners instanceof ArrayList && ((ArrayList)owners).size() > 0 && ((ArrayList)owners).get(0) instanceof HashMap)
			setUserId((String)((HashMap)((ArrayList)owners).get(0)).get("permissionId"));
	}

	public static boolean isInSharedDrive(String fileId) {
		return fileId.contains("/");
	}

	static String extractFileId(String pathIdentifier) {
		return pathIdentifier.substring(pathIdentifier.lastIndexOf('/') + 1);
	}

	static String extractDriveId(String pathIdentifier) {
		int slash = pathIdentifier.indexOf('/');
		return slash >= 0 ? pathIdentifier.substring(0, slash) : null;
	}

	/**
	 * The type a Google document is exported as; null for any other file.
	 */
	static String exportType(String mimeType) {
		if ("application/vnd.google-apps.spreadsheet".equals(mimeType))
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		if ("application/vnd.google-apps.document".equals(mimeType))
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		if ("application/vnd.google-apps.presentation".equals(mimeType))
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		return null;
	}
}
