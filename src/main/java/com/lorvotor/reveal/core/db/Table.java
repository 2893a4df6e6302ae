/*
 * Describes one database table or view by its id, name, display name, schema, columns and
 * relationships. Setters return the value they store. Nothing is filled in on construction, so
 * both lists stay null until set.
 */
package com.lorvotor.reveal.core.db;

import java.util.ArrayList;

public class Table {

	private String _id;
	public String setId(String value) {
		return _id = value;
	}
	public String getId() {
		return _id;
	}



	private String _name;
	public String setName(String value) {
		return _name = value;
	}
	public String getName() {
		return _name;
	}

	
	private String _displayName;
	public String setDisplayName(String value) {
		return _displayName = value;
	}
	public String getDisplayName() {
		return _displayName;
	}
	
	
	
	/**
	 * Raw list with no element type, and the getter hands back this same list, so changes made
	 * through it show here.
	 */
	private ArrayList _columns;
	public ArrayList setColumns(ArrayList value) {
		return _columns = value;
	}
	public ArrayList getColumns() {
		return _columns;
	}
	
	
	private ArrayList _relationships;
	public ArrayList setRelationships(ArrayList value) {
		return _relationships = value;
	}
	public ArrayList getRelationships() {
		return _relationships;
	}

	
	
	/**
	 * False until set, so a table not marked as a view reads as a plain table.
	 */
	private boolean _isView;
	public boolean setIsView(boolean value) {
		return _isView = value;
	}
	
	public boolean getIsView() {
		return _isView;
	}
	


	
	private String _schema;
	public String setSchema(String value) {
		return _schema = value;
	}
	public String getSchema() {
		return _schema;
	}
}
