package com.lorvotor.controls;

/**
 * A field (column) of a SharePoint list, from the REST field object.
 */
public class SharePointField {
	private CPJSONObject _json;

	public SharePointField(CPJSONObject json) {
		_json = json;
	}

	public String getTitle() {
		return _json.resolveStringForKey("Title");
	}

	public String getStaticName() {
		return _json.resolveStringForKey("StaticName");
	}

	public String getEntityPropertyName() {
		return _json.resolveStringForKey("EntityPropertyName");
	}

	public String getTypeAsString() {
		return _json.resolveStringForKey("TypeAsString");
	}

	public int getFieldTypeKind() {
		return _json.resolveIntegerForKey("FieldTypeKind");
	}

	/**
	 * "DateOnly" or "DateTime" for a date field (REST gives its DisplayFormat as 0 or 1); null for
	 * other fields.
	 */
	public String getFormat() {
		if (_json.containsKey("Format"))
			return _json.resolveStringForKey("Format");
		if (getFieldTypeKind() == 4 && _json.containsKey("DisplayFormat"))
			return _json.resolveIntegerForKey("DisplayFormat") == 0 ? "DateOnly" : "DateTime";
		return null;
	}
}
