/*
 * Holds a table name and an ordered, growable list of DatasetField. It can also turn those fields
 * into TableSchemaColumn schema entries.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;

public class DatasetMetadata {
    private ArrayList<DatasetField> setFields(ArrayList<DatasetField> value) {
        _fields = value;
        return value;
    }
    public ArrayList<DatasetField> getFields() {
        return _fields;
    }
    private ArrayList<DatasetField> _fields;
    
    private String setTableName(String value) {
        _tableName = value;
        return value;
    }
    public String getTableName() {
        return _tableName;
    }
    private String _tableName;
    
    public DatasetMetadata() {
        // With no argument the table name is "dataset".
        this("dataset");
    }
    
    public DatasetMetadata(String table) {
        setTableName(table);
        setFields(new ArrayList<DatasetField>());
    }
    
    public void addField(DatasetField field) {
        getFields().add(field);
    }
    
    /**
     * Linear scan that returns the first field whose name matches, or null if none does; a field
     * with a null name throws on equals.
     */
    public DatasetField getFieldWithName(String fieldName) {
        for (DatasetField field: getFields()) {
            if (field.getName().equals(fieldName))
                return field;
        }
        return null;
    }
    
    /**
     * Copies only name, type and label into each column, in list order; date format, expression
     * and primary-key flag are not carried over.
     */
    public static ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> getSchemaFromDatasetFields(ArrayList<DatasetField> fields) {
        ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> schema = new ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn>();
        for (DatasetField field: fields) {
            com.lorvotor.reportplus.datalayer.TableSchemaColumn column = new com.lorvotor.reportplus.datalayer.TableSchemaColumn();
            column.setName(field.getName());
            column.setType(field.getType());
            column.setLabel(field.getLabel());
            schema.add(column);
        }
        return schema;
    }
}
