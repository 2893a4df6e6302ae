/*
 * Listens to push-parser events for one JSON document, records per nesting depth which columns and
 * container groups appear, and proposes table configurations from those statistics. Container
 * start and end events move _currentDepth and _currentPath in step and open or close a row in the
 * matching DepthInfo, while scalar events feed either an array atom or a dictionary column at the
 * current depth; didEndDocument then calls end() on every DepthInfo. makeBestGuess returns the
 * configuration of the largest group across depths, and configurationsByDepth and
 * sortedConfigurations return every group's suggestion with its row count. A configuration holds
 * the iteration depth, column entries with relative keys ("../" climbs one level), per-level
 * row-id columns, optional per-level include rules and a suggested title.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.ArrayListHelper;
import com.lorvotor.controls.JsonPushEventHandler;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONEditorModel;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONPathExpression;

import java.util.ArrayList;
import java.util.HashMap;

public class JSONTabularDataFinder implements JsonPushEventHandler
{
    
    /**
     * Index into _depthsInfo of the container now being parsed; -1 before the root container
     * opens.
     */
    private int _currentDepth;
    
    
    
    /**
     * One entry per open container carrying its current key or array index; while inside
     * containers its count equals _currentDepth + 1.
     */
    private JsonPathList _currentPath = new JsonPathList();
    
    
    
    /**
     * One DepthInfo per depth reached, at the index equal to that depth; it only grows, so every
     * container seen at a depth accumulates into the same DepthInfo.
     */
    private ArrayList _depthsInfo; // DepthInfo
    
    
    public JSONTabularDataFinder()
    {
        this._currentDepth = -1;
        this._depthsInfo = new ArrayList();
    }
    
    
    /**
     * The outer list has one inner list per depth, in depth order; a depth whose groups yield no
     * configuration still contributes an empty list, keeping the outer index equal to the depth.
     */
    public ArrayList configurationsByDepth()
    {
        ArrayList configurations = new ArrayList(); // ArrayList<ArrayList<HashMap>>
        
        
        for (int i = 0; i < this._depthsInfo.size(); i++)
        {
            DepthInfo depthInfo = (DepthInfo)this._depthsInfo.get(i);
            
            
            ArrayList list = new ArrayList(); // HashMap
            
            configurations.add(list);
            for (int j = 0; j < depthInfo.groups.size(); j++)
            {
                Group group = (Group)depthInfo.groups.get(j);
                HashMap suggestion = this.suggestion(group);
                if ((suggestion != null))
                {
                    list.add(NativeDataLayerUtility.wrapNull(suggestion));
                }
            }
        }
        
        return configurations;
    }
    
    public ArrayList sortedConfigurations()
    {
        ArrayList allConfigs = new ArrayList(); // HashMap
        
        ArrayList configsByDepth = this.configurationsByDepth(); // ArrayList<ArrayList<HashMap>>
        
        for (int i = 0; i < configsByDepth.size(); i++)
        {
            ArrayList depthConfigs = (ArrayList)configsByDepth.get(i);
            
            for (int j = 0; j < depthConfigs.size(); j++)
            {
                HashMap config = (HashMap)depthConfigs.get(j);
                allConfigs.add(config);
            }
        }
        
        
        // Higher row counts sort first, e.g. counts 3, 10 and 7 come out as 10, 7, 3.
        NativeDataLayerUtility.sortList(allConfigs, new DataLayerCompareBlock()
        {
            public int invoke(Object a, Object b)
            {
                int rowCountA = ((Integer)((HashMap)a).get(JSONTabularDataFinder.ROWCOUNT_KEY)).intValue();
                int rowCountB = ((Integer)((HashMap)b).get(JSONTabularDataFinder.ROWCOUNT_KEY)).intValue();
                
                return rowCountA > rowCountB ? -1 : rowCountA == rowCountB ? 0 : 1;
            }
        });
        
        return allConfigs;
    }
    
    /**
     * Each depth offers its own best group, and a later depth replaces the current winner only
     * when biggerThan says it is larger. The result is null when no depth has a group or when the
     * winner's configuration has no data columns.
     */
    public HashMap makeBestGuess()
    {
        Group bestGroup = null;
        
        for (int i = 0; i < this._depthsInfo.size(); i++)
        {
            
            DepthInfo depthInfo = (DepthInfo)this._depthsInfo.get(i);
            
            
            Group depthBestGroup = depthInfo.getBestGroup();
            if (bestGroup == null)
            {
                bestGroup = depthBestGroup;
            }
            else if (depthBestGroup != null && depthBestGroup.biggerThan(bestGroup))
            {
                bestGroup = depthBestGroup;
            }
            
        }
        
        if (bestGroup != null)
        {
            return this.configuration(bestGroup);
        }
        else
        {
            return null;
        }
    }
    
    public static final String COLUMNS_CONFIG_KEY = "columnsConfig";
    public static final String CONFIG_KEY = "configuration";
    public static final String ROWCOUNT_KEY = "rowCount";
    public static final String ITERATION_DEPTH_KEY = "iterationDepth";
    /**
     * Returns null when configuration finds no data columns, so callers skip groups that cannot
     * form a table.
     */
    private HashMap suggestion(Group group)
    {
        HashMap suggestion = new HashMap();
        HashMap config = this.configuration(group);
        
        if (config == null)
        {
            return null;
        }
        
        suggestion.put(JSONTabularDataFinder.CONFIG_KEY, this.configuration(group));
        suggestion.put(JSONTabularDataFinder.ROWCOUNT_KEY, group.rowCount);
        
        return suggestion;
    }
    
    /**
     * Columns are gathered in a fixed order: the group's own, those of its nested objects, then
     * each ancestor walking upward, with one more "../" per level. E.g. for a group at depth 2 the
     * depth-1 ancestor uses the prefix "../" and the depth-0 ancestor "../../". Row-id columns are
     * added only after the empty check, so they alone never make a configuration.
     */
    private HashMap configuration(Group group)
    {
        if (group == null)
        {
            return null;
        }
        int groupDepth = group.depth;
        HashMap config = new HashMap();
        
        // The iteration depth is one less than the group's depth;
        // JSONMetadataEntry.getEffectiveDepth adds the one back for entries with no explicit
        // depth.
        config.put(JSONTabularDataFinder.ITERATION_DEPTH_KEY, groupDepth - 1);
        ArrayList columnsConfig = new ArrayList(); // HashMap
        config.put(JSONTabularDataFinder.COLUMNS_CONFIG_KEY, columnsConfig);
        this.addColumnsToConfig(group, columnsConfig, "", group);
        
        this.addColumnsFromNestedObjects(group, columnsConfig, "");
        
        String keyPrefix = "";
        for (int i = groupDepth - 1; i >= 0; i--)
        {
            keyPrefix = keyPrefix + "../";
            DepthInfo ancestorDepthInfo = (DepthInfo)this._depthsInfo.get(i);
            Group ancestorGroup = ancestorDepthInfo.ancestorGroupMatching(group);
            if (ancestorGroup != null)
            {
                this.addColumnsToConfig(ancestorGroup, columnsConfig, keyPrefix, group);
                this.processAncestorToFindNestedProps(ancestorGroup, group, columnsConfig, keyPrefix);
            }
        }
        
        if (columnsConfig.size() == 0)
        {
            return null;
        }
        
        this.addRowIdColumns(group, columnsConfig);
        
        // Each dictionary key or array index on the common path becomes an {"include": value}
        // rule, while a null key or an index of -1 becomes a wrapped-null placeholder. E.g. [key
        // "items", index -1] gives [{"include":"items"}, placeholder], which rTrim cuts to
        // [{"include":"items"}].
        JsonPathList commonPathWithAnys = group.commonPathWithAnys;
        if (commonPathWithAnys != null && commonPathWithAnys.getCount() > 0)
        {
            ArrayList iterationLevelConfig = new ArrayList();
            
            for (int entryIndex = 0; entryIndex < commonPathWithAnys.getCount(); entryIndex++)
            {
                JsonPathListEntry entry = commonPathWithAnys.get(entryIndex);
                
                if (entry.isDictionary)
                {
                    String key = entry.key;
                    if (key == null)
                    {
                        iterationLevelConfig.add(NativeDataLayerUtility.wrapNull(null));
                    }
                    else
                    {
                        HashMap keyIncludeRule = new HashMap();
                        keyIncludeRule.put("include", key);
                        iterationLevelConfig.add(keyIncludeRule);
                    }
                }
                else if (entry.isArray)
                {
                    int index = entry.index;
                    if (index > -1)
                    {
                        HashMap indexIncludeRule = new HashMap();
                        indexIncludeRule.put("include", index);
                        iterationLevelConfig.add(indexIncludeRule);
                    }
                    else
                    {
                        iterationLevelConfig.add(NativeDataLayerUtility.wrapNull(null));
                    }
                }
            }
            
            // Trailing placeholders are dropped; if only placeholders remained the list empties
            // and no iterationLevelConfig key is written.
            JSONTabularDataFinder.rTrim(iterationLevelConfig);
            
            if (iterationLevelConfig.size() > 0)
            {
                config.put("iterationLevelConfig", iterationLevelConfig);
            }
        }
        
        String suggestedTitle = JSONTabularDataFinder.titleSuggested(config);
        if (suggestedTitle != null)
        {
            config.put("suggestedTitle", suggestedTitle);
        }
        
        return config;
    }
    
    /**
     * Adds one column per level from the group's depth up to 1, keyed "~" with one more "../" per
     * step up and named "Level i". Its type comes from containerTypes entry i-1: an array gives an
     * integer index, a dictionary key that matches a date-time format gives that date type plus
     * dateFormat, and any other key gives a string. E.g. depth 2 yields "~"/"Level 2" from entry
     * 1, then "../~"/"Level 1" from entry 0.
     */
    private void addRowIdColumns(Group group, ArrayList columnsConfig)
    {
        int groupDepth = group.depth;
        String keyPrefix = "";
        
        for (int i = groupDepth; i > 0; i--)
        {
            HashMap column = new HashMap();
            column.put("key", keyPrefix + "~");
            column.put("uniqueName", "Level " + i);
            
            JsonPathListEntry entry = group.containerTypes.get(i - 1);
            
            JsonType jsonType = JsonType.__DEFAULT;
            if (entry.isArray)
            {
                jsonType = JsonType.INTEGER;
            }
            else
            {
                String format = DateTimeFormatMatcher.formatForDateTime(entry.key);
                if (format == null)
                {
                    jsonType = JsonType.STRING1;
                }
                else
                {
                    jsonType = ColumnInfo.jsonTypeForDateTimeFormat(format);
                    column.put("dateFormat", format);
                }
            }
            
            column.put("type", JSONTabularDataFinder.dashboardType(jsonType));
            columnsConfig.add(column);
            keyPrefix = keyPrefix + "../";
        }
    }
    
    /**
     * If the iteration path ends with the wildcard, the segment just before it is used when it is
     * a string, e.g. ["data","items",ANY] gives "items"; otherwise a string last segment is the
     * title, and anything else gives null.
     */
    private static String titleSuggested(HashMap config)
    {
        TabularDataSourceConfig tdsc = new TabularDataSourceConfig(config);
        JSONPathExpression pathOrRoot = JSONEditorModel.iterationPathOrRoot(tdsc);
        
        String title = null;
        // The wildcard is matched by reference, so the last segment must be that exact ANY object.
        if ((pathOrRoot.getSegmentsCount() >= 2 && pathOrRoot.getLastSegment() == JSONPathExpression.ANY))
        {
            Object s = pathOrRoot.segment(pathOrRoot.getSegmentsCount() - 2);
            if (s instanceof String)
            {
                title = (String)s;
            }
        }
        else if (pathOrRoot.getSegmentsCount() >= 1 && pathOrRoot.getLastSegment() instanceof String)
        {
            title = (String)pathOrRoot.getLastSegment();
        }
        
        return title;
    }
    
    private void processAncestorToFindNestedProps(Group ancestorGroup, Group mainGroup, ArrayList columnsConfig, String keyPrefix)
    {
        // Looks one depth below the ancestor for non-array subgroups under it (the ancestor's
        // nested objects), skipping those whose key sits at or after the key that leads to the
        // iteration group. The index is always in range, because configuration passes ancestors
        // shallower than the main group, whose depth already exists.
        DepthInfo nextDepth = (DepthInfo)this._depthsInfo.get(ancestorGroup.depth + 1);
        for (int i = 0; i < nextDepth.groups.size(); i++)
        {
            Group subgroup = (Group)nextDepth.groups.get(i);
            
            if (!(subgroup instanceof ArrayGroup)
                    && subgroup.descendantOf(ancestorGroup)
                    && !this.isAncestorColumnAfterIterationGroupIfKnowable(subgroup.containerTypes.getLast().key, ancestorGroup, mainGroup))
            {
                String subgroupKeyPrefix = keyPrefix + subgroup.containerTypes.getLast().key;
                
                this.addColumnsToConfig(subgroup, columnsConfig, subgroupKeyPrefix + "/", mainGroup);
                this.addColumnsFromNestedObjects(subgroup, columnsConfig, subgroupKeyPrefix);
            }
        }
    }
    
    /**
     * Scans every deeper depth for non-array descendants of the group and prefixes their columns
     * with the property path from the group's depth; a descendant whose path is null contributes
     * nothing.
     */
    private void addColumnsFromNestedObjects(Group group, ArrayList columnsConfig, String keyPrefix)
    {
        int groupDepth = group.depth;
        for (int i = groupDepth + 1; i < this._depthsInfo.size(); i++)
        {
            DepthInfo descDepthInfo = (DepthInfo)this._depthsInfo.get(i);
            for (int j = 0; j < descDepthInfo.groups.size(); j++)
            {
                Group descGroup = (Group)descDepthInfo.groups.get(j);
                if (!(descGroup instanceof ArrayGroup) && descGroup.descendantOf(group))
                {
                    String descPathKey = descGroup.propertiesPathFrom(groupDepth);
                    if (descPathKey != null)
                    {
                        this.addColumnsToConfig(descGroup, columnsConfig, keyPrefix + descPathKey, group);
                    }
                }
            }
        }
    }
    
    /**
     * Only this group's non-array columns at its depth qualify, and dictionary columns are always
     * skipped. For an ancestor group, columns at or after the key leading to the iteration group
     * are skipped too. Array-element columns are keyed by their index as a string.
     */
    private void addColumnsToConfig(Group group, ArrayList columnsConfig, String keyPrefix, Group iterationGroup)
    {
        int groupDepth = group.depth;
        boolean isAncestorGroup = iterationGroup != null && groupDepth < iterationGroup.depth;
        
        DepthInfo depthInfo = (DepthInfo)this._depthsInfo.get(groupDepth);
        for (int i = 0; i < depthInfo.columnInfos.size(); i++)
        {
            ColumnInfo column = (ColumnInfo)depthInfo.columnInfos.get(i);
            
            if (!(column.group == group && column.getJsonType() != JsonType.ARRAY))
            {
                continue;
            }
            
            if (isAncestorGroup)
            {
                if (this.isAncestorColumnAfterIterationGroupIfKnowable(column.getKey(), group, iterationGroup)
                        || column.getJsonType() == JsonType.DICTIONARY)
                {
                    continue;
                }
            }
            else if (column.getJsonType() == JsonType.DICTIONARY)
            {
                continue;
            }
            
            HashMap colConfig = new HashMap();
            
            String key;
            if (column instanceof ArrayColumnInfo)
            {
                key = NativeDataLayerUtility.intToString(((ArrayColumnInfo)column).index);
            }
            else
            {
                key = column.getKey();
            }
            if (!keyPrefix.equals(""))
            {
                if (NativeStringUtility.startsWith(key, "/"))
                {
                    key = NativeStringUtility.substring(key, 1, key.length() - 1);
                }
                key = keyPrefix + key;
            }
            
            colConfig.put("key", key);
            
            // The type is inferred from the samples before it is read for "type", so the filters
            // above saw the type recorded during parsing, not the inferred one.
            column.inferTypeBasedOnSamples();
            
            colConfig.put("type", JSONTabularDataFinder.dashboardType(column.getJsonType()));
            
            if (column.guessedDateTimeFormat != null)
            {
                colConfig.put("dateFormat", column.guessedDateTimeFormat);
            }
            
            columnsConfig.add(colConfig);
        }
    }
    
    /**
     * Returns true only when the iteration group's path passes through a known dictionary key at
     * this depth and both that key and columnKey occur among the depth's columns, with columnKey's
     * first index at or after the branch key's. E.g. with columns [id, name, items, footer] and
     * iteration through "items", "footer" (3 ≥ 2) gives true and "name" (1 < 2) gives false. Any
     * unknown part gives false, keeping the column.
     */
    private boolean isAncestorColumnAfterIterationGroupIfKnowable(String columnKey, Group group, Group iterationGroup)
    {
        
        int groupDepth = group.depth;
        JsonPathList containerTypes = iterationGroup.containerTypes;
        if (groupDepth >= containerTypes.getCount())
        {
            return false;
        }
        
        JsonPathListEntry entry = containerTypes.get(groupDepth);
        if (!entry.isDictionary || entry.key == null)
        {
            return false;
        }
        
        DepthInfo depthInfo = (DepthInfo)this._depthsInfo.get(groupDepth);
        
        int iterationGroupAncestorColumnIndex = depthInfo.indexOfFirstColumnWithKey(entry.key);
        int columnIndex = depthInfo.indexOfFirstColumnWithKey(columnKey);
        
        if (iterationGroupAncestorColumnIndex < 0 || columnIndex < 0)
        {
            return false;
        }
        
        return (columnIndex >= iterationGroupAncestorColumnIndex);
    }
    
    /**
     * Removes trailing elements that isNull reports, e.g. [a, null, b, null, null] becomes [a,
     * null, b]; a list of only nulls empties completely, since lastNonEmpty stays -1.
     */
    public static void rTrim(ArrayList list)
    {
        if (list == null || list.size() == 0)
        {
            return;
        }
        int count = list.size();
        
        int lastNonEmpty = -1;
        for (int i = count - 1; i >= 0; i--)
        {
            if (!NativeDataLayerUtility.isNull(list.get(i)))
            {
                lastNonEmpty = i;
                break;
            }
        }
        
        if (lastNonEmpty < count - 1)
        {
            ArrayListHelper.removeRange(list, lastNonEmpty + 1, count - lastNonEmpty - 1);
        }
    }
    
    
    // maps a JSON type to the numeric dashboard data type code
    private static int dashboardType(JsonType jsonType)
    {
        // Integers, floats and booleans share code 1, the three guessed date kinds get 3, 2 and 4,
        // and every other type, strings and unknown included, falls to 0.
        switch (jsonType)
        {
            case FLOAT:
            case INTEGER:
            case BOOLEAN1:
                return 1;
            case GUESSED_DATE_TIME:
                return 3;
            case GUESSED_DATE:
                return 2;
            case GUESSED_TIME:
                return 4;
            default:
                return 0;
        }
    }
    
    
    /**
     * Depth grows by one step at a time, so a new DepthInfo is appended exactly when a depth is
     * reached for the first time, keeping list index equal to depth.
     */
    private void incCurrentDepth()
    {
        this._currentDepth = this._currentDepth + 1;
        if (this._currentDepth >= this._depthsInfo.size())
        {
            DepthInfo depthInfo = new DepthInfo(this._currentDepth);
            this._depthsInfo.add(depthInfo);
        }
    }
    
    public void didStartDocument()
    {
        
    }
    
    public void didEndDocument()
    {
        
        for (int i = 0; i < this._depthsInfo.size(); i++)
        {
            ((DepthInfo)this._depthsInfo.get(i)).end();
        }
    }
    
    /**
     * The new dictionary is first recorded as an element or column of its parent while the depth
     * still points at the parent; only then is the depth raised, a row started and the path entry
     * pushed. Reversing these steps would file the dictionary under its own depth.
     */
    public void didStartDictionary()
    {
        
        this.handleAddIfContainerIsArray(JsonType.DICTIONARY);
        
        this.setTypeIfContainerIsDictionary(JsonType.DICTIONARY);
        this.incCurrentDepth();
        
        ((DepthInfo)this._depthsInfo.get(this._currentDepth)).startRow();
        
        this._currentPath.addDictionary();
        
    }
    
    public void didEndDictionary()
    {
        
        // The path entry is popped first, so endDictionaryRow receives the parent's path, and the
        // depth drops last.
        this._currentPath.removeLast();
        ((DepthInfo)this._depthsInfo.get(this._currentDepth)).endDictionaryRow(this._currentPath);
        this._currentDepth = this._currentDepth - 1;
    }
    
    public void didStartArray()
    {
        
        this.handleAddIfContainerIsArray(JsonType.ARRAY);
        
        
        this.setTypeIfContainerIsDictionary(JsonType.ARRAY);
        this.incCurrentDepth();
        ((DepthInfo)this._depthsInfo.get(this._currentDepth)).startRow();
        
        this._currentPath.addArray();
        
    }
    
    public void didEndArray()
    {
        
        this._currentPath.removeLast();
        
        ((DepthInfo)this._depthsInfo.get(this._currentDepth)).endArrayRow(this._currentPath);
        this._currentDepth = this._currentDepth - 1;
    }
    
    /**
     * The key is stored on the top path entry, where the next value event reads it to name the
     * dictionary column.
     */
    public void didMapKey(String key)
    {
        
        this._currentPath.getLast().key = key;
    }
    
    /**
     * A null value is recorded with type UNKNOWN, leaving its type to the other samples.
     */
    public void didAddNull()
    {
        
        this.handleAddIfContainerIsArray(JsonType.UNKNOWN);
        
        this.setTypeIfContainerIsDictionary(JsonType.UNKNOWN);
    }
    
    public void didAddBoolean(boolean value)
    {
        
        this.handleAddIfContainerIsArray(JsonType.BOOLEAN1);
        
        this.setTypeIfContainerIsDictionary(JsonType.BOOLEAN1);
    }
    
    public void didAddString(String value)
    {
        
        this.handleAddIfContainerIsArray(JsonType.STRING1, value);
        
        this.setStringTypeIfContainerIsDictionary(value);
    }
    
    public void didAddFloat(double value)
    {
        
        this.handleAddIfContainerIsArray(JsonType.FLOAT);
        
        this.setTypeIfContainerIsDictionary(JsonType.FLOAT);
    }
    
    public void didAddInteger(long value)
    {
        
        this.handleAddIfContainerIsArray(JsonType.INTEGER);
        
        
        this.setTypeIfContainerIsDictionary(JsonType.INTEGER);
    }
    
    private void handleAddIfContainerIsArray(JsonType jsonType)
    {
        this.handleAddIfContainerIsArray(jsonType, null);
    }
    
    /**
     * Each element advances the array's index. Only scalars are reported as atoms here; nested
     * containers get their own row one depth deeper. While reporting, the path is shortened to
     * exclude the array's own entry and is then restored to _currentDepth + 1 entries, relying on
     * the invariant that the path count equals depth plus one.
     */
    private void handleAddIfContainerIsArray(JsonType jsonType, String valueForStringType)
    {
        
        JsonPathListEntry last = this._currentPath.getLast();
        if ((last != null && last.isArray))
        {
            last.index = last.index + 1;
            if (jsonType != JsonType.ARRAY && jsonType != JsonType.DICTIONARY)
            {
                this._currentPath.setCount(this._currentPath.getCount() - 1);
                ((DepthInfo)this._depthsInfo.get(this._currentDepth)).onArrayAtom(last.index, this._currentPath, jsonType, valueForStringType);
                this._currentPath.setCount(this._currentDepth + 1);
            }
        }
    }
    
    /**
     * For containers this runs before the depth is raised, so the column lands in the parent's
     * DepthInfo under the parent's current key.
     */
    private void setTypeIfContainerIsDictionary(JsonType jsonType)
    {
        
        JsonPathListEntry last = this._currentPath.getLast();
        if ((last != null && last.isDictionary))
        {
            ((DepthInfo)this._depthsInfo.get(this._currentDepth)).addCurrentColumn(last.key, jsonType);
        }
    }
    
    /**
     * Strings use the overload that takes the text itself instead of a JsonType, matching
     * valueForStringType on the array path.
     */
    private void setStringTypeIfContainerIsDictionary(String value)
    {
        
        JsonPathListEntry last = this._currentPath.getLast();
        if ((last != null && last.isDictionary))
        {
            ((DepthInfo)this._depthsInfo.get(this._currentDepth)).addCurrentColumn(last.key, value);
        }
    }
}
