package com.lorvotor.controls;

import java.util.ArrayList;

/**
 * A view of a SharePoint list, from the REST view object with ViewFields expanded.
 */
public class SharePointView {
	private CPJSONObject _json;

	public SharePointView(CPJSONObject json) {
		_json = json;
	}

	/**
	 * Lower case, without braces.
	 */
	public String getId() {
		String id = _json.resolveStringForKey("Id");
		return id != null ? SharePointFileBase.normalizeId(id) : null;
	}

	public String getTitle() {
		return _json.resolveStringForKey("Title");
	}

	public boolean getHidden() {
		return _json.resolveBoolForKey("Hidden", false);
	}

	public boolean getDefaultView() {
		return _json.resolveBoolForKey("DefaultView", false);
	}

	/**
	 * The CAML of the view's query (Where, OrderBy...), without the Query element.
	 */
	public String getViewQuery() {
		String query = _json.resolveStringForKey("ViewQuery");
		return query != null ? query : "";
	}

	/**
	 * The static names of the view's fields, in view order.
	 */
	public ArrayList getViewFields() {
		CPJSONObject viewFields = _json.resolveJSONForKey("ViewFields");
		if (viewFields == null)
			return new ArrayList();
		return SharePointFileManager.results(viewFields.resolveObjectForKey("Items"));
	}
}
