package com.lorvotor.controls;

import java.util.HashMap;

/**
 * A Box file or folder. Its path identifier is its type and id, "file/123" or "folder/456".
 */
public class BoxFile extends CloudFile {
	public BoxFile(HashMap json) {
		super(json);
		String type = jsonString("type");
		String id = jsonString("id");
		setName(jsonString("name"));
		setIsFolder("folder".equals(type));
		setPathIdentifier(type + "/" + id);
		setModifiedDate(jsonString("modified_at"));
		setOpenUrl("https://app.box.com/" + type + "/" + id);
		Object owner = json.get("owned_by");
		if (owner instanceof HashMap)
			setUserId(String.valueOf(((HashMap)owner).get("id")));
	}

	/**
	 * Items saved with the bare file id, before the type went into the identifier, get the file
	 * type; an identifier that has its type is returned as it is.
	 */
	public static String convertToNewFormat(String pathStoredAsFileId) {
		if (pathStoredAsFileId == null || pathStoredAsFileId.contains("/"))
			return pathStoredAsFileId;
		return "file/" + pathStoredAsFileId;
	}

	static String extractType(String pathIdentifier) {
		int slash = pathIdentifier.indexOf('/');
		return slash >= 0 ? pathIdentifier.substring(0, slash) : "file";
	}

	static String extractId(String pathIdentifier) {
		return pathIdentifier.substring(pathIdentifier.indexOf('/') + 1);
	}
}
