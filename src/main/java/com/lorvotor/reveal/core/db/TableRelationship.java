/*
 * Describes a link between two tables as two table names, two column names and a cardinality. The
 * name fields are plain strings with no checks between them.
 */
package com.lorvotor.reveal.core.db;

@SuppressWarnings("all")
public class TableRelationship {

	private String _table1;
	public String setTable1(String value) {
		return _table1 = value;
	}
	public String getTable1() {
		return _table1;
	}
	
	
	private String _table2;
	public String setTable2(String value) {
		return _table2 = value;
	}
	public String getTable2() {
		return _table2;
	}
	
	
	private String _column1;
	public String setColumn1(String value) {
		return _column1 = value;
	}
	public String getColumn1() {
		return _column1;
	}
	
	
	private String _column2;
	public String setColumn2(String value) {
		return _column2 = value;
	}
	public String getColumn2() {
		return _column2;
	}
	
	
	/**
	 * Starts as UNKNOWN through __DEFAULT, so a relationship whose cardinality was never set is
	 * never null.
	 */
	private RelationshipCardinality _cardinality = RelationshipCardinality.__DEFAULT;
	public RelationshipCardinality setCardinality(RelationshipCardinality value) {
		return _cardinality = value;
	}
	public RelationshipCardinality getCardinality() {
		return _cardinality;
	}
	
	
}
