/*
 * A mutable record that links a column of one table to a column of another and carries the link's
 * cardinality. Its setters store their argument and return it.
 */
package com.lorvotor.reveal.core.sql;

public class TableRelationship {
    /**
     * These hold the names of the two tables and of the matching columns. Nothing here checks that
     * they are set or that they agree.
     */
    private String _table1;
    private String _table2;
    private String _column1;
    private String _column2;

    public TableRelationship() {
    }

    public String setTable1(String value) {
        this._table1 = value;
        return value;
    }

    public String getTable1() {
        return this._table1;
    }

    public String setTable2(String value) {
        this._table2 = value;
        return value;
    }

    public String getTable2() {
        return this._table2;
    }

    public String setColumn1(String value) {
        this._column1 = value;
        return value;
    }

    public String getColumn1() {
        return this._column1;
    }

    public String setColumn2(String value) {
        this._column2 = value;
        return value;
    }

    public String getColumn2() {
        return this._column2;
    }

    /**
     * The instance initializer below sets this to RelationshipCardinality.__DEFAULT. A new
     * relationship therefore reports that value, not null, unless setCardinality is given null.
     */
    private RelationshipCardinality _cardinality;

    {
        this._cardinality = RelationshipCardinality.__DEFAULT;
    }

    public RelationshipCardinality setCardinality(RelationshipCardinality value) {
        this._cardinality = value;
        return value;
    }

    public RelationshipCardinality getCardinality() {
        return this._cardinality;
    }
}
