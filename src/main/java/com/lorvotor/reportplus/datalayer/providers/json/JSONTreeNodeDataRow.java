/*
 * Defines the fixed eight-column layout used to describe a JSON node as one table row, and turns
 * the numeric data-type codes held in such rows back into JSONDataType values. The static index
 * fields give each column's position and must match the order in which getJSONTreeNodeSchema adds
 * its columns. The double constants are the codes stored in the numeric DataType column, which is
 * at position dataTypeIndex (4), and getJSONDataType maps them back to enum values.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONDataType;

import java.util.ArrayList;

/**
 * JSONNode generated table Details - the DataRow that stores info about a node
 *
 */
public class JSONTreeNodeDataRow {

    //region JSONTreeNode members

    public static int pathIndex = 0;
    /**
     * Positions run from 0 (Path) to 7 (StringValue) in the same order getJSONTreeNodeSchema adds
     * columns. These fields are public and not final, so reassigning one makes it point at a
     * different column unless the schema order changes with it.
     */
    public static int parentIndex = 1;
    public static int indexIndex = 2;
    public static int keyIndex = 3;
    public static int dataTypeIndex = 4;
    public static int childCountIndex = 5;
    public static int numberValueIndex = 6;
    public static int stringValueIndex = 7;

    //endregion

    //region JSONType enum

    public static double jsonDataTypeString = 0.0;
    /**
     * The codes are doubles because the DataType column is NUMBER typed. getJSONDataType compares
     * with ==, so 1.0 matches jsonDataTypeNumber exactly, while 1.5 matches no code.
     */
    public static double jsonDataTypeNumber = 1.0;
    public static double jsonDataTypeBoolean = 2.0;
    public static double jsonDataTypeNull = 3.0;
    public static double jsonDataTypeArray = 4.0;
    public static double jsonDataTypeDictionary = 5.0;

    //endregion

    //region static functions

    public static ArrayList<TableSchemaColumn> getJSONTreeNodeSchema() {
        // A new list is built on every call, with each column's name equal to its label. Index,
        // DataType, ChildCount and NumberValue are numeric; the other columns are strings.
        ArrayList<TableSchemaColumn> r = new ArrayList<TableSchemaColumn>();
        TableSchemaColumn tableColumn = new TableSchemaColumn("Path", "Path", DashboardDataType.STRING1);
        r.add(tableColumn);

        tableColumn = new TableSchemaColumn("Parent", "Parent", DashboardDataType.STRING1);
        r.add(tableColumn);

        tableColumn = new TableSchemaColumn("Index", "Index", DashboardDataType.NUMBER);
        r.add(tableColumn);

        tableColumn = new TableSchemaColumn("Key", "Key", DashboardDataType.STRING1);
        r.add(tableColumn);

        tableColumn = new TableSchemaColumn("DataType", "DataType", DashboardDataType.NUMBER);
        r.add(tableColumn);

        tableColumn = new TableSchemaColumn("ChildCount", "ChildCount", DashboardDataType.NUMBER);
        r.add(tableColumn);

        tableColumn = new TableSchemaColumn("NumberValue", "NumberValue", DashboardDataType.NUMBER);
        r.add(tableColumn);

        tableColumn = new TableSchemaColumn("StringValue", "StringValue", DashboardDataType.STRING1);
        r.add(tableColumn);

        return r;
    }

    /**
     * The code is tested against each constant in turn. Any value that equals none of the six
     * codes, such as 7.0 or NaN, falls through to STRING1, the same result as code 0.0.
     */
    public static JSONDataType getJSONDataType(double type) {
        if (type == jsonDataTypeString) {
            return JSONDataType.STRING1;
        }
        else if (type == jsonDataTypeNumber) {
            return JSONDataType.NUMBER;
        }
        else if (type == jsonDataTypeBoolean) {
            return JSONDataType.BOOLEAN1;
        }
        else if (type == jsonDataTypeNull) {
            return JSONDataType.NULL;
        }
        else if (type == jsonDataTypeArray) {
            return JSONDataType.ARRAY;
        }
        else if (type == jsonDataTypeDictionary) {
            return JSONDataType.DICTIONARY;
        }
        //default match
        return JSONDataType.STRING1;
    }

    //endregion
}
