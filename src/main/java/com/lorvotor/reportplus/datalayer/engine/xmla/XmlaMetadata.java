/*
 * Indexes XMLA cube metadata by unique name, covering dimensions, hierarchies, levels, measures,
 * sets, the key hierarchy of each dimension, and the ordered level list of each hierarchy. The set
 * and add methods never clear the maps, so a repeated name replaces its entry while other earlier
 * entries stay. Getters return null for names that are not present. getLevelUniqueName and the
 * date checks are built on these lookups, so the matching levels, dimensions or hierarchies must
 * be loaded before they are called.
 */
package com.lorvotor.reportplus.datalayer.engine.xmla;

import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaSet;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlaMetadata {

    /**
     * These maps are raw and values are cast on read, so each map must only receive the type its
     * getter casts to.
     */
    private HashMap dimensions = new HashMap<>();
    private HashMap hierarchies = new HashMap<>();
    /**
     * Maps a hierarchy unique name to its levels in insertion order. A level's index in this list
     * is the level number used by getLevelUniqueName.
     */
    private HashMap hierarchyLevels = new HashMap<>();
    private HashMap levels = new HashMap<>();
    private HashMap measures = new HashMap<>();
    private HashMap keyHierarchy = new HashMap<>();
    private HashMap sets = new HashMap<>();    //key=set unique name (across all dimensions)

    public void setDimensions(ArrayList<XmlaDimension> dimensionList) {
        for (XmlaDimension d : dimensionList)
            dimensions.put(d.getUniqueName(), d);
    }

    public void setHierarchies(ArrayList<XmlaHierarchy> hierarchyList) {
        for (XmlaHierarchy h : hierarchyList)
            hierarchies.put(h.getUniqueName(), h);
    }

    public void setAllSets(ArrayList<XmlaSet> setList) {
        for (XmlaSet s : setList)
            sets.put(s.getUniqueName(), s);
    }

    /**
     * Stores the given list object itself, so a later setAllLevels call for the same hierarchy
     * appends to this list.
     */
    public void setHierarchyLevels(String hierarchyUniqueName, ArrayList<XmlaHierarchyLevel> levelList) {
        hierarchyLevels.put(hierarchyUniqueName, levelList);
        for (XmlaHierarchyLevel l : levelList)
            levels.put(l.getUniqueName(), l);
    }

    /**
     * Groups levels by their hierarchy name as they arrive. Calling it twice, or after
     * setHierarchyLevels for the same hierarchy, appends repeated entries to that hierarchy's
     * list. For example, X.All then X.Year become levels 0 and 1 of X.
     */
    public void setAllLevels(ArrayList<XmlaHierarchyLevel> levelList) {
        for (XmlaHierarchyLevel l : levelList) {
            levels.put(l.getUniqueName(), l);
            ArrayList<XmlaHierarchyLevel> hLevels;
            if (hierarchyLevels.containsKey(l.getHierarchyUniqueName()))
                hLevels = (ArrayList)hierarchyLevels.get(l.getHierarchyUniqueName());
            else {
                hLevels = new ArrayList<>();
                hierarchyLevels.put(l.getHierarchyUniqueName(), hLevels);
            }
            hLevels.add(l);
        }
    }

    public void setMeasures(ArrayList<XmlaMeasure> measureList) {
        for (XmlaMeasure m : measureList)
            measures.put(m.getUniqueName(), m);
    }

    /**
     * Returns the stored list rather than a copy, so the caller's changes affect later lookups.
     */
    public ArrayList<XmlaHierarchyLevel> getHierarchyLevels(String hierarchyUniqueName) {
        return hierarchyLevels.containsKey(hierarchyUniqueName) ? (ArrayList<XmlaHierarchyLevel>)hierarchyLevels.get(hierarchyUniqueName) : null;
    }

    /**
     * Replaces any hierarchy already stored under the same unique name.
     */
    public void addHierarchy(XmlaHierarchy h) {
        hierarchies.put(h.getUniqueName(), h);
    }

    public XmlaHierarchy getHierarchy(String uniqueName) {
        return hierarchies.containsKey(uniqueName) ? (XmlaHierarchy)hierarchies.get(uniqueName) : null;
    }

    public XmlaDimension getDimension(String uniqueName) {
        return dimensions.containsKey(uniqueName) ? (XmlaDimension)dimensions.get(uniqueName) : null;
    }

    public XmlaHierarchyLevel getLevel(String uniqueName) {
        return levels.containsKey(uniqueName) ? (XmlaHierarchyLevel)levels.get(uniqueName) : null;
    }

    public void setKeyHierarchy(String dimensionUniqueName, String hierarchyUniqueName) {
        keyHierarchy.put(dimensionUniqueName, hierarchyUniqueName);
    }

    public String getKeyHierarchy(String dimensionUniqueName) {
        return keyHierarchy.containsKey(dimensionUniqueName) ? (String)keyHierarchy.get(dimensionUniqueName) : null;
    }

    public XmlaMeasure getMeasure(String uniqueName) {
        return measures.containsKey(uniqueName) ? (XmlaMeasure)measures.get(uniqueName) : null;
    }

    public XmlaSet getSet(String setUniqueName) {
        return sets.containsKey(setUniqueName) ? (XmlaSet) sets.get(setUniqueName) : null;
    }

    /**
     * @param level 0-based, ALL level is 0
     */
    public String getLevelUniqueName(String hierarchyUniqueName, int level) {
        ArrayList<XmlaHierarchyLevel> levels = getHierarchyLevels(hierarchyUniqueName);
        // For a hierarchy with 3 levels, level 2 returns the name of the last level and level 3
        // returns null.
        return levels == null || level >= levels.size() ? null : levels.get(level).getUniqueName();
    }

    public boolean isDateDimension(String uniqueName) {
        XmlaDimension dimension = getDimension(uniqueName);
        // A dimension that is not present counts as not being a date dimension.
        return dimension != null && dimension.getDimensionType() == DashboardXmlaDimensionEnumType.DATE;
    }

    public boolean isDateHierarchy(String uniqueName) {
        XmlaHierarchy hierarchy = getHierarchy(uniqueName);
        // Reads the hierarchy's own dimension type, so it works even if the dimension itself was
        // never loaded.
        return hierarchy != null && hierarchy.getDimensionType() == DashboardXmlaDimensionEnumType.DATE;
    }
}
