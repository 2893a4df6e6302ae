/*
 * Reads a tabular JSON data source's settings from a raw HashMap and turns them into typed values:
 * scalar settings, column metadata entries, schema columns and per-level include rules. The static
 * helpers convert column type codes to and from DashboardDataType. They also parse a column key
 * into path components, including '..' steps and array selector filters; getColumnsConfig uses
 * this parsing for each column it builds.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.CPDateTimeFormatter;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A wrapper class around the config to make access to the bag properties more type-safe.
 *
 */
public class TabularDataSourceConfig {

    public static String DEFAULT_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";
    public static String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";

    private static ILogger logger = LoggerFactory.getInstance().getLogger("TabularDataSourceConfig");

    /**
     * The map is held by reference and read at each call, so nothing is cached and later changes
     * to the map show up in later calls.
     */
    private HashMap json;

    public TabularDataSourceConfig(HashMap json) {
        this.json = json;
    }

    public String getServiceURL()
    {
        return JsonUtility.loadString(json, "serviceUrl");
    }

    public int getIterationDepth()
    {
        // A missing iterationDepth gives 0. getColumnsConfig passes this depth to setKeyFromConfig
        // to resolve '..' steps.
        return JsonUtility.loadInt(json, "iterationDepth", 0);
    }

    public boolean getGenerateRowsWithAnything()
    {
        Boolean v = JsonUtility.loadOptionalBool(json, "generateRowsWithAnything");

        // A flag that is absent or null counts as false.
        return !NativeDataLayerUtility.isNull(v) ? NativeDataLayerUtility.unwrapBool(v) : false;
    }

    public ArrayList getColumnsConfig()
    {

        ArrayList columnsConfig = (ArrayList)JsonUtility.loadObject(json, "columnsConfig");

        ArrayList<JSONMetadataEntry> tmpContainer = new ArrayList<JSONMetadataEntry>();
        // A missing columnsConfig gives an empty list here, unlike getIterationLevelConfig, which
        // returns null.
        if (columnsConfig == null)
            return tmpContainer;

        for (int i = 0; i < columnsConfig.size(); i++) {
            HashMap columnConfig = NativeDataLayerUtility.getJsonObject(columnsConfig.get(i));

            JSONMetadataEntry entry = new JSONMetadataEntry();
            // The column index is the entry's position in the config array, so reordering the
            // array changes the indexes.
            entry.setColumnIndex(i);

            // Depth is set only when the key is present. setKeyFromConfig below can overwrite it
            // when the column key contains '..' steps.
            if (JsonUtility.containsKey(columnConfig, "depth")) {
                entry.setDepth(JsonUtility.loadInt(columnConfig, "depth"));
            }

            // Mapping codes other than 1 and 2 become JSONMAPPING_TYPE_PATH in intToMappingType.
            Number mappingType = JsonUtility.loadOptionalInt(columnConfig, "mappingType");
            if (!NativeDataLayerUtility.isNull(mappingType)) {
                entry.setMappingType(intToMappingType(NativeDataLayerUtility.unwrapInt(mappingType)));
            }

            // A missing key leaves the entry's key and components unset. In that case uniqueName,
            // when absent, falls back to whatever entry.getKey() returns.
            setKeyFromConfig(entry, JsonUtility.loadString(columnConfig, "key"), getIterationDepth());

            entry.setUniqueName(JsonUtility.containsKey(columnConfig, "uniqueName")
                    ? JsonUtility.loadString(columnConfig, "uniqueName") : entry.getKey());

            // A missing type gives code 0, which is STRING1.
            entry.setType(intToDashboardDataType(JsonUtility.loadInt(columnConfig, "type", 0)));

            ValueConverter valueConverter = null;

            // A converter object stored directly in the map takes priority over any date handling.
            // The cast throws ClassCastException if the stored value does not implement
            // ValueConverter.
            if (JsonUtility.containsKey(columnConfig, "valueConverter")) {
                valueConverter = (ValueConverter) columnConfig.get("valueConverter");
            }

            if (valueConverter != null) {
                entry.setValueConverter(valueConverter);
            } else if (entry.getType() == DashboardDataType.DATE || entry.getType() == DashboardDataType.DATE_TIME || entry.getType() == DashboardDataType.TIME) {
                String dateFormat = JsonUtility.loadString(columnConfig, "dateFormat");

                if (dateFormat == null) {
                    entry.setValueConverter(ISO8601DateTimeValueConverter.instance);
                } else {
                    entry.setDateFormat(dateFormat);
                    entry.setDateFormatter(new CPDateTimeFormatter(dateFormat));
                }
            }

            tmpContainer.add(entry);
        }

        return tmpContainer;
    }

    private JSONMappingType intToMappingType(int mappingType) {
        switch (mappingType) {
            case 0:
                return JSONMappingType.JSONMAPPING_TYPE_PATH;
            case 1:
                return JSONMappingType.JSONMAPPING_TYPE_DICTIONARY_KEY;
            case 2:
                return JSONMappingType.JSONMAPPING_TYPE_DICTIONARY_VALUE;
            default:
                return JSONMappingType.JSONMAPPING_TYPE_PATH;
        }
    }

    /**
     * Builds one schema column per entry of the same columnsConfig array that getColumnsConfig
     * reads, so both lists have the same order. The name falls back from columnName to key, and
     * the label from uniqueName to the name. If both name sources are absent, the name takes the
     * label; if all three are absent, both stay null.
     */
    public ArrayList<TableSchemaColumn> getTableSchemaColumns()
    {
        ArrayList<TableSchemaColumn> columns = new ArrayList<TableSchemaColumn>();

        String columnName, columnLabel;
        DashboardDataType columnType;

        ArrayList colsConfig = (ArrayList)JsonUtility.loadObject(json, "columnsConfig");
        if (colsConfig == null)
            return columns;

        for (int i = 0; i < colsConfig.size(); i++) {
            HashMap colCfg = NativeDataLayerUtility.getJsonObject(colsConfig.get(i));

            columnName = JsonUtility.loadString(colCfg, "columnName");
            if (columnName == null)
                columnName = JsonUtility.loadString(colCfg, "key");

            columnLabel = JsonUtility.loadString(colCfg, "uniqueName");
            if (columnLabel == null)
                columnLabel = columnName;

            if (columnName == null)
                columnName = columnLabel;

            columnType = intToDashboardDataType(JsonUtility.loadInt(colCfg, "type", 0));

            TableSchemaColumn sc = new TableSchemaColumn(columnName, columnLabel, columnType);
            columns.add(sc);
        }

        return columns;
    }

    public ArrayList getIterationLevelConfig()
    {
        ArrayList cfgList = (ArrayList)JsonUtility.loadObject(json, "iterationLevelConfig");
        // Returns null, not an empty list, when iterationLevelConfig is missing.
        if (cfgList == null)
            return null;

        ArrayList r = new ArrayList();

        Object includeRule = null;

        for (int i = 0; i < cfgList.size(); i++) {
            includeRule = null;
            // One element is added per level, in order. A null level, or one with no include key,
            // adds a wrapped null so later levels keep their positions.
            Object level = cfgList.get(i);

            if (!NativeDataLayerUtility.isNull(level)) {
                HashMap levelRules = NativeDataLayerUtility.getJsonObject(level);

                includeRule = levelRules.get("include");
            }

            r.add(NativeDataLayerUtility.wrapNull(includeRule));
        }

        return r;
    }

    public String getSuggestedTitle()
    {
        return JsonUtility.loadString(json, "suggestedTitle");
    }

    /**
     * Codes 0 to 4 map to their types. Any other code, such as 7, is logged and treated as
     * STRING1.
     */
    public static DashboardDataType intToDashboardDataType(int num)
    {
        switch (num) {
            case 0:
                return DashboardDataType.STRING1;
            case 1:
                return DashboardDataType.NUMBER;
            case 2:
                return DashboardDataType.DATE;
            case 3:
                return DashboardDataType.DATE_TIME;
            case 4:
                return DashboardDataType.TIME;
        }

        logger.info("Unexpected dashboard type: {}", num );
        return DashboardDataType.STRING1;
    }


    /**
     * This is the inverse of intToDashboardDataType for NUMBER, DATE, DATE_TIME and TIME. STRING1
     * and every other type give 0.
     */
    public static int dashboardDataTypeToInt (DashboardDataType dataType)
    {
        switch (dataType) {
            case NUMBER:
                return 1;
            case DATE:
                return 2;
            case DATE_TIME:
                return 3;
            case TIME:
                return 4;
            default:
                return 0;
        }
    }


    /**
     * Keys beginning with '/' or '..' are split on '/' into components; any other key is kept as
     * one component. For example, '../../name' with iterationDepth 3 gives components '..', '..'
     * and 'name'. Only 'name' is stored, and the depth becomes 3 + 1 - 2 = 2.
     */
    public static void setKeyFromConfig(JSONMetadataEntry entry, String key, int iterationDepth) {
        if (key == null) return;

        ArrayList kc = new ArrayList();

        String[] tmpComps;

        if (NativeStringUtility.startsWith(key, "/")) {
            tmpComps = NativeStringUtility.split(NativeStringUtility.substring(key, 1, key.length() - 1), "/");
        } else if (NativeStringUtility.startsWith(key, "..")) {
            tmpComps = NativeStringUtility.split(key, "/");
        } else {
            tmpComps = new String[1];
            tmpComps[0] = key;
        }

        int depth = 0;

        for (int i = 0; i < tmpComps.length; i++) {
            String keyComponent = tmpComps[i];
            // Components that parse as non-negative integers become array indexes. Because -1 is
            // the fallback, text such as 'abc', or a negative number such as '-2', is not treated
            // as an index.
            int intParse = NativeStringUtility.convertToInt(keyComponent, -1);

            if (intParse >= 0) {
                kc.add(intParse);
            } else if (keyComponent.equals("..")) {
                // Each '..' lowers the depth by one and adds no component.
                depth--;
            }
            // check for [?(@.
            else if (NativeStringUtility.startsWith(keyComponent, "[?(@.")) {
                //[?(@.propName=='propValue')]

                String[] condition = NativeStringUtility.split(NativeStringUtility.substringToIndex(keyComponent, 5, keyComponent.length() - 2), "==");

                // For [?(@.status=='open')], the text between the five-character prefix and the
                // trailing ')]' is split on '==' into a property name and a value. A quoted value
                // has its quotes removed and stays a string; an unquoted value is converted to a
                // double.
                String propName = condition[0];
                String valuePart = condition[1];

                Object value;
                if (NativeStringUtility.startsWith(valuePart, "'")) {
                    value = NativeStringUtility.substringToIndex(valuePart, 1, valuePart.length() - 1);
                } else {
                    value = NativeDataLayerUtility.toDouble(valuePart);
                }

                kc.add(new JSONArraySelectorMatcher(propName, value));
            } else {
                kc.add(keyComponent);
            }
        }

        // Depth is overridden only when the key climbs, using iterationDepth + 1 + depth. A key
        // with no '..' keeps any depth that was set earlier.
        if (depth < 0) {
            entry.setDepth(iterationDepth + 1 + depth);
        }

        // The original key string is stored unchanged alongside its parsed components.
        entry.setKey(key);
        entry.setKeyComponents(kc);
    }


    /**
     * Returns the first config whose columnName, or key when columnName is absent, equals
     * identifier. It returns null for a null list or when nothing matches. identifier must not be
     * null, because equals is called on it.
     */
    public static HashMap columnConfigJson (ArrayList columnsConfig, String identifier)
    {
        if (columnsConfig == null)
            return null;

        for (int i = 0; i < columnsConfig.size(); i++) {
            HashMap columnConfigJson = NativeDataLayerUtility.getJsonObject(columnsConfig.get(i));
            String columnName = JsonUtility.loadString(columnConfigJson, "columnName");
            if (columnName == null)
                columnName = JsonUtility.loadString(columnConfigJson, "key");

            if (identifier.equals(columnName))
                return columnConfigJson;
        }

        return null;
    }
}
