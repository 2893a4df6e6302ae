/*
 * A mutable description of one table or view: its identifier, name, display name, schema, a view
 * flag, and lists of columns and relationships. Each setter stores its argument and returns that
 * same value, so an assignment can be used inside an expression. Nothing is checked or copied, and
 * every field stays null or false until it is set.
 */
package com.lorvotor.reveal.core.sql;

import java.util.ArrayList;

public class Table {
    private String _id;
    private String _name;
    private String _displayName;
    /**
     * These are raw lists with no declared element type. The getters hand back the stored list
     * itself, so changes a caller makes to it show up in this table.
     */
    private ArrayList _columns;
    private ArrayList _relationships;
    private boolean _isView;
    private String _schema;

    public Table() {
    }

    public String setId(String value) {
        this._id = value;
        return value;
    }

    public String getId() {
        return this._id;
    }

    public String setName(String value) {
        this._name = value;
        return value;
    }

    public String getName() {
        return this._name;
    }

    public String setDisplayName(String value) {
        this._displayName = value;
        return value;
    }

    public String getDisplayName() {
        return this._displayName;
    }

    public ArrayList setColumns(ArrayList value) {
        this._columns = value;
        return value;
    }

    public ArrayList getColumns() {
        return this._columns;
    }

    public ArrayList setRelationships(ArrayList value) {
        this._relationships = value;
        return value;
    }

    public ArrayList getRelationships() {
        return this._relationships;
    }

    public boolean setIsView(boolean value) {
        this._isView = value;
        return value;
    }

    public boolean getIsView() {
        return this._isView;
    }

    public String setSchema(String value) {
        this._schema = value;
        return value;
    }

    public String getSchema() {
        return this._schema;
    }
}
