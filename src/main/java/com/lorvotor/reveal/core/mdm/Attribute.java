/*
 * Abstract base for the named items of a multidimensional model, carrying an id, display name,
 * category and description; Dimension and Measure extend it, and Cube holds both kinds in one
 * list.
 */
package com.lorvotor.reveal.core.mdm;

@SuppressWarnings("all")
public abstract class Attribute {

	/**
	 * Cube.getDimension matches on this id with equals, so an attribute needs an id for that
	 * lookup to find it.
	 */
	private String _id;
	public String setId(String value) {
		return _id = value;
	}
	public String getId() {
		return _id;
	}
	
	
	private String _displayName;
	public String setDisplayName(String value) {
		return _displayName = value;
	}
	public String getDisplayName() {
		return _displayName;
	}
	
	
	private String _category;
	public String setCategory(String value) {
		return _category = value;
	}
	public String getCategory() {
		return _category;
	}
	
	
	private String _description;
	public String setDescription(String value) {
		return _description = value;
	}
	public String getDescription() {
		return _description;
	}
}
