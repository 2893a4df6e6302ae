/*
 * Collects column and grouping statistics for the rows found at one nesting depth of a parsed JSON
 * document. Dictionary rows come in through startRow, addCurrentColumn and endDictionaryRow. Each
 * such row joins the first Group whose container structure and column overlap pass shouldCoalesce,
 * or else starts a new Group; a group that grew may then absorb other groups. Array rows come in
 * through startRow, onArrayAtom and endArrayRow and are gathered into ArrayGroups from a reusable
 * pool of ArrayColumnInfo objects. end promotes array groups of consistent length into groups and
 * columnInfos, and getBestGroup then picks the group with the most rows.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * For each depth present in the JSON, tracks column info.
 * Implements largest group algo
 *
 */
public class DepthInfo {

    /**
     * Every ColumnInfo created at this depth, across all groups; coalesceGroups removes the ones
     * merged away, and end appends the array columns.
     */
    public ArrayList columnInfos;
    public ArrayList groups;
    public ArrayList arrayGroups;  //only the consistent ones are moved to groups in end()
    private int _index;
    /**
     * Maps each column name of the current row to either its String value or its JsonType; if a
     * name repeats, the later value wins while _currentColumnsList keeps both entries.
     */
    private HashMap _currentColumnsValues = new HashMap();
    /**
     * Reused across array rows; only the first _arrayColumnInfoInstancePoolUsedCount entries
     * belong to the current row, and later entries are stale.
     */
    private ArrayList _arrayColumnInfoInstancePool;
    private int _arrayColumnInfoInstancePoolUsedCount;
    private ArrayList _currentColumnsList = new ArrayList();
    /**
     * A single counter that hands out increasing ids to both Group and ArrayGroup instances.
     */
    private int _groupGen;

    private static int SAMPLE_SIZE = 50;

    public DepthInfo(int index){
        _index = index;
        columnInfos = new ArrayList();
        groups = new ArrayList();
        arrayGroups = new ArrayList();
        _arrayColumnInfoInstancePool = new ArrayList();
    }

    /**
     * Returns null when there are no groups; on equal rowCount the earlier group is kept because
     * biggerThan is strict.
     */
    public Group getBestGroup(){
        Group bestMatch = null;
        for (int i=0; i<groups.size();i++){
            Group group = (Group)groups.get(i);
            if (bestMatch==null || group.biggerThan(bestMatch)){
                bestMatch=group;
            }
        }
        return bestMatch;
    }

    /**
     * Call before each row. Pooled objects are kept and only the used count is reset, so
     * onArrayAtom overwrites them in place.
     */
    public void startRow(){

        _arrayColumnInfoInstancePoolUsedCount=0;
        _currentColumnsList.clear();
        _currentColumnsValues.clear();
    }

    private  ArrayGroup arrayGroupContainingPath(JsonPathList path){
        for (int i=0;i<arrayGroups.size();i++){
            ArrayGroup group = (ArrayGroup)arrayGroups.get(i);

            if (group.commonPath.ancestorOf(path)){
                return group;
            }
        }
        return null;
    }

    /**
     * Returns at once if no atom arrived since startRow. Otherwise it looks first for a group
     * whose commonPath is an ancestor of path, then for one with the same containers, which is
     * widened and absorbs any other array group now under it. If neither exists, it creates a new
     * group.
     */
    public void endArrayRow(JsonPathList path){
        if (_arrayColumnInfoInstancePoolUsedCount==0){
            return;
        }
        ArrayGroup group = arrayGroupContainingPath(path);
        if (group==null){
            group = arrayGroupWithSamePathStructure(path);
                if (group!=null){
                    group.commonPath.update(path);
                    group.commonPathWithAnys.updateWithAnys(path);
                    //join groups that are included by this one
                    ArrayList groupsToJoin = null;
                    for (int i=0; i<arrayGroups.size();i++){
                        ArrayGroup otherGroup = (ArrayGroup)arrayGroups.get(i);
                        if (otherGroup==group){
                            continue;
                        }
                        if (group.commonPath.ancestorOf(otherGroup.commonPath)){
                            if (groupsToJoin==null){
                                groupsToJoin=new ArrayList();
                            }
                            groupsToJoin.add(otherGroup);
                        }
                    }
                    // Returns without change when groupsToJoin is still null, meaning no other
                    // group fell under the widened path.
                    joinArrayGroups(group,groupsToJoin);
                }else{
                    group = new ArrayGroup(_groupGen++,path);
                    arrayGroups.add(group);
                }
        }
        // The count is passed with the pool because entries past it are leftovers from earlier,
        // longer rows.
        group.updateArrayColumns(_arrayColumnInfoInstancePool,_arrayColumnInfoInstancePoolUsedCount);
        group.rowCount++;
    }

    public void joinArrayGroups(ArrayGroup group, ArrayList groupsToJoin){
        if (groupsToJoin== null){
            return;
        }
        group.join(groupsToJoin);
        for (int i=0; i<groupsToJoin.size();i++){
            arrayGroups.remove(groupsToJoin.get(i));
        }
    }

    /**
     * The first group in list order whose container structure contains the given group's; null
     * when none does.
     */
    public Group ancestorGroupMatching(Group group){
        for (int i=0;i<groups.size();i++){
            Group candidate = (Group)groups.get(i);
            if (candidate.ancestorOf(group)){
                return candidate;
            }
        }
        return null;
    }

    private ArrayGroup arrayGroupWithSamePathStructure(JsonPathList path){
        for (int i=0;i<arrayGroups.size();i++){
            ArrayGroup group = (ArrayGroup)arrayGroups.get(i);
            if (group.sameContainers(path)){
                return group;
            }
        }
        return null;
    }

    /**
     * Linear scan giving -1 when absent; key must be non-null since equals is called on it.
     */
    public int indexOfFirstColumnWithKey(String key){
        for (int i=0;i<columnInfos.size();i++){
            ColumnInfo colInfo = (ColumnInfo)columnInfos.get(i);
            if (key.equals(colInfo.getKey())){
                return i;
            }
        }
        return -1;
    }

    /**
     * With no array groups yet this answers true, so early rows always get a date-format attempt.
     */
    private boolean hasArrayColumnOfUnknownType(int column){
        if (arrayGroups.size()==0){
            return true;
        }
        for (int i=0;i<arrayGroups.size();i++){
            ArrayGroup arrayGroup = (ArrayGroup)arrayGroups.get(i);
            if (arrayGroup.hasArrayColumnOfUnknownType(column)){
                return true;
            }
        }
        return false;
    }

    /**
     * A non-empty STRING1 value is tested for a date format only while its column's type is still
     * unknown; a match replaces type with the matching date type and keeps the format.
     */
    public void onArrayAtom(int column, JsonPathList path, JsonType type, String value){
        String guessedDate = null;
        if (type==JsonType.STRING1 && value.length()>0 && hasArrayColumnOfUnknownType(column)){
            //try to guess date format
            String format = DateTimeFormatMatcher.formatForDateTime(value);
            if (format!=null){
                type = ColumnInfo.jsonTypeForDateTimeFormat(format);
                guessedDate=format;
            }
        }
        ArrayColumnInfo colInfo = null;

        if (_arrayColumnInfoInstancePoolUsedCount<_arrayColumnInfoInstancePool.size()){
            colInfo = (ArrayColumnInfo)_arrayColumnInfoInstancePool.get(_arrayColumnInfoInstancePoolUsedCount);
            colInfo.index = column;
        }else{
            colInfo = new ArrayColumnInfo(column);
            _arrayColumnInfoInstancePool.add(colInfo);
        }
        colInfo.setJsonType( type);
        // Assigning null for non-dates clears a format left on a reused pooled entry.
        colInfo.guessedDateTimeFormat = guessedDate;
        _arrayColumnInfoInstancePoolUsedCount++;
    }

    /**
     * Call once after all rows, since a second call adds the same groups and columns again; groups
     * without consistentLength stay only in arrayGroups.
     */
    public void end(){
        for (int i=0;i<arrayGroups.size();i++){
            ArrayGroup group = (ArrayGroup)arrayGroups.get(i);
            if (group.consistentLength){
                groups.add(group);

                ArrayList columns = group.arrayColumns;
                for (int j=0; j<columns.size();j++){
                    columnInfos.add(columns.get(j));
                }
            }
        }
    }

    public void addCurrentColumn( String colName,  String value){
        _currentColumnsList.add(colName);
        _currentColumnsValues.put(colName,value);
    }

    /**
     * The JsonType overload records only a type, while the String overload also supplies a sample;
     * endDictionaryRow tells them apart with instanceof.
     */
    public void addCurrentColumn( String colName,  JsonType value){
        _currentColumnsList.add(colName);
        _currentColumnsValues.put(colName,value);
    }

    public void endDictionaryRow(JsonPathList currentPath){
        //
        //connect this row with the first matching group, or start a new one
        //
        Group group = groupMatching(currentPath);
        boolean foundMatchingGroup = group!=null;
        if (!foundMatchingGroup){
            group = new Group(_groupGen++,currentPath);
            groups.add(group);
        }else{
            group.commonPath.update(currentPath);
            group.commonPathWithAnys.updateWithAnys(currentPath);
        }
        group.rowCount++;

        //iterate row columns and update info on matched group
        for (int i=0; i<_currentColumnsList.size();i++){
            String key = (String)_currentColumnsList.get(i);
            // Passing i as the guessed position assumes rows often repeat column order. A new
            // group gets a fresh ColumnInfo for every key.
            ColumnInfo colInfo = foundMatchingGroup?column(group,key,i):null;
            if (colInfo==null){
                colInfo =  new ColumnInfo(key);
                colInfo.group=group;
                group._columns.add(colInfo);
                columnInfos.add(colInfo);
            }

            // A key added twice is visited twice, and both visits read the last stored value.
            Object colEntryValue  = _currentColumnsValues.get(key);
            if (colEntryValue instanceof String){
                colInfo.updateJsonTypeToHoldNewType(JsonType.STRING1);
                if (colInfo.sampleList.size()<SAMPLE_SIZE){
                    colInfo.sampleList.add(colEntryValue);
                }
            }else{
                colInfo.updateJsonTypeToHoldNewType((JsonType)colEntryValue);
            }
        }
        // Only a group whose paths were just widened is checked for merging with the others.
        if (foundMatchingGroup){
            coalesceGroups(group);
        }
    }
                        
    /**
     * The first candidate in list order wins, even if a later group overlaps more.
     */
    private Group groupMatching(JsonPathList currentPath) {
        Group group = null;
        for (int i=0; i<groups.size();i++){
            Group candidate = (Group)groups.get(i);
            if (maybeSameGroup(candidate,currentPath)){
                group=candidate;
                break;
            }
        }
        return group;
    }

    /**
     * Merges the first other group that matches changingGroup into that group and removes
     * changingGroup. Paths are widened, rowCounts summed, unmatched columns moved over, and
     * matched ones merge type and samples, with the discarded duplicates also removed from
     * columnInfos. Each step removes one group, so the recursion on the survivor ends once nothing
     * else matches.
     */
    private void coalesceGroups(Group changingGroup) {
        Group group = null;
        for (int i=0; i<groups.size();i++){
            Group candidate = (Group)groups.get(i);
            if (candidate!=changingGroup && maybeSameGroup(changingGroup,candidate)){
                group=candidate;
                break;
            }
        }
        if (group==null){
            return;
        }

        //coalesce
        groups.remove(changingGroup);
        group.commonPath.update(changingGroup.commonPath);
        group.commonPathWithAnys.updateWithAnys(changingGroup.commonPathWithAnys);

        //merge column info, tracked in changingGroup
        group.rowCount+=changingGroup.rowCount;
        ArrayList toRemove = new ArrayList();
        ArrayList changingGroupColumns = changingGroup._columns;
        for (int i=0; i<changingGroupColumns.size();i++){
            ColumnInfo colInfo = (ColumnInfo)changingGroupColumns.get(i);
            ColumnInfo colInfo2 = column(group,colInfo.getKey(),i);
            if (colInfo2==null){
                colInfo.group=group;
                group._columns.add(colInfo);
            }else{
                //the colInfo will be discarded, need to take its data to the final column colInfo entry
                toRemove.add(colInfo);
                colInfo2.updateJsonTypeToHoldNewType(colInfo.getJsonType());
                // The cap is checked before addAll, so the list can pass SAMPLE_SIZE, e.g. 49 + 30
                // = 79 samples.
                if (colInfo2.sampleList.size()<SAMPLE_SIZE){
                    colInfo2.sampleList.addAll(colInfo.sampleList);
                }
            }
        }
        columnInfos.removeAll(toRemove);
        coalesceGroups(group);
    }

    /**
     * Checks the slot at guessedPosition first and falls back to a full scan; null if no column
     * has the name.
     */
    private ColumnInfo column( Group group,String colName, int guessedPosition){

        ArrayList cols = group._columns;
        if ( guessedPosition<cols.size()){
            ColumnInfo colInfo = (ColumnInfo)cols.get(guessedPosition);
            if (colInfo.getKey().equals(colName)){
                return colInfo;
            }
        }
        for (int i=0; i<cols.size();i++){
            ColumnInfo colInfo = (ColumnInfo)cols.get(i);
            if (colInfo.getKey().equals(colName)){
                return colInfo;
            }
        }
        return null;
    }

    //compares a group with the current row, by container structure and shared columns
    private boolean maybeSameGroup( Group group, JsonPathList currentPath) {
        if (!group.sameContainers(currentPath)){
            return false;
        }

        // Counts the group's columns whose names also occur in the current row.
        int commonColumns = 0;
        ArrayList cols = group._columns;
        for (int i=0;i<cols.size();i++){
            ColumnInfo col = (ColumnInfo)cols.get(i);
            if (_currentColumnsValues.containsKey(col.getKey())){
                commonColumns++;
            }
        }

        return shouldCoalesce(group.commonPath,currentPath,cols.size(),_currentColumnsValues.size(),commonColumns);
    }

    /**
     * totalColumns counts the columns present on only one side. For example, with 5 group columns,
     * 4 row columns and 3 shared, total = 4+5-3-3 = 3. With the same dictionary keys, 3<=3 merges;
     * otherwise 3<2 refuses.
     */
    private static boolean shouldCoalesce(JsonPathList aGroupPath, JsonPathList otherGroupPath,int groupColumnsCount, int otherGroupColumnsCount,int commonColumnsCount){
        int totalColumns = otherGroupColumnsCount + groupColumnsCount - commonColumnsCount -commonColumnsCount;
        if (aGroupPath.sameDictionaryKeys(otherGroupPath)){
            return totalColumns <= commonColumnsCount;
        }else{
            return totalColumns < 2;
        }
    }

    //compares two groups by container structure and shared columns
    private boolean maybeSameGroup( Group group,  Group otherGroup) {
        // Both groups' container structures are compared, not their widened common paths.
        if (!group.sameContainers(otherGroup.containerTypes)){
            return false;
        }

        int commonColumns = 0;
        ArrayList cols = group._columns;
        for (int i=0;i<cols.size();i++){

            ColumnInfo col = (ColumnInfo)cols.get(i);
            if (null!=column(otherGroup,col.getKey(),i)){
                commonColumns++;
            }
        }
        return shouldCoalesce(group.commonPath,otherGroup.commonPath,cols.size(),otherGroup._columns.size(),commonColumns);
    }
}
