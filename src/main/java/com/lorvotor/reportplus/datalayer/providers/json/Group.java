package com.lorvotor.reportplus.datalayer.providers.json;

import java.util.ArrayList;

/**
 * A group to determine categories of rows in the schema structure.
 *
 */
public class Group {
    public int rowCount;
    public JsonPathList commonPath;
    public JsonPathList commonPathWithAnys;
    public int depth;
    public ArrayList _columns = new ArrayList();
    public JsonPathList containerTypes;
    private int _groupId;

    public Group(int groupId, JsonPathList theCommonPath){
        _groupId = groupId;
        rowCount = 0;
        // Each path is cloned so that later updates to commonPath leave the caller's path and the
        // fixed containerTypes unchanged.
        commonPath=theCommonPath.deepClone();
        containerTypes=theCommonPath.deepClone();
        commonPathWithAnys = theCommonPath.deepClone();
        depth = containerTypes.getCount();
    }

    public boolean biggerThan(Group another){
        // Equal row counts give false.
        return rowCount > another.rowCount;
    }

    public boolean sameContainers( JsonPathList pathList) {
        // Only the first containerTypes.getCount() entries are compared, so a longer path matches
        // on its prefix.
        for (int i=0;i<containerTypes.getCount();i++){
            if (!containerTypes.get(i).sameContainer(pathList.get(i))){
                return false;
            }
        }
        return true;
    }

    ///check whether another group is included in this one, according to container structure
    public boolean ancestorOf( Group another){
        return containerTypes.ancestorOf(another.containerTypes);
    }

    ///< path of container keys from the given depth on; null if an entry has no key
    public String propertiesPathFrom( int pDepth) {
        // For example, container keys a and b from pDepth give "/a/b/".
        String str="/";
        for (int i=pDepth;i<containerTypes.getCount();i++){
            JsonPathListEntry entry = containerTypes.get(i);
            if (entry.key==null){
                return null;
            }
            str+=entry.key + "/";
        }
        return str;
    }

    public boolean descendantOf(Group group) {
        return group.ancestorOf(this);
    }
}
