package com.lorvotor.controls;

import java.util.ArrayList;

/**
 * The fields (SharePointField) and views (SharePointView) of a list.
 */
public class SharePointListMetadata {
	private ArrayList _fields;
	private ArrayList _views;

	public SharePointListMetadata(ArrayList fields, ArrayList views) {
		_fields = fields;
		_views = views;
	}

	public ArrayList getFields() {
		return _fields;
	}

	/**
	 * The view marked default; null when none is.
	 */
	public SharePointView getDefaultView() {
		for (Object o : _views) {
			if (((SharePointView)o).getDefaultView())
				return (SharePointView)o;
		}
		return null;
	}

	/**
	 * id in lower case without braces; null when no view has it.
	 */
	public SharePointView getViewById(String id) {
		for (Object o : _views) {
			if (id.equals(((SharePointView)o).getId()))
				return (SharePointView)o;
		}
		return null;
	}
}
