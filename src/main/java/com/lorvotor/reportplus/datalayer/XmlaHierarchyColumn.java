/*
 * Models a table column bound to an XMLA dimension element, with a drill-up flag, a level count
 * and an optional list of hierarchy levels. A column is built from a JSON map, where the "_type"
 * tag of "SourceElement" picks one of four element classes, or by copying another column. toJson
 * writes back the keys the JSON constructor reads, so a column can round-trip through a map. The
 * hierarchy name and sorting come from the source element, with fallbacks when it is absent.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaSet;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlaHierarchyColumn extends TableColumn implements com.lorvotor.reportplus.datalayer.IHierarchyColumn
{

    /**
     * The dimension, hierarchy, level or set this column is built on; stays null when the JSON has
     * no SourceElement or names an unrecognised type.
     */
    private XmlaDimensionElement _sourceElement;
    public XmlaDimensionElement setSourceElement(XmlaDimensionElement value)
    {
        this._sourceElement = value;
        return value;
    }

    public XmlaDimensionElement getSourceElement()
    {
        return this._sourceElement;
    }


    private boolean _isDrillUpEnabled;
    public boolean setIsDrillUpEnabled(boolean value)
    {
        this._isDrillUpEnabled = value;
        return value;
    }

    public boolean getIsDrillUpEnabled()
    {
        return this._isDrillUpEnabled;
    }


    /**
     * Stored and saved independently of the Levels list; nothing in this class keeps the two in
     * step.
     */
    private int _levelsCount;
    public int setLevelsCount(int value)
    {
        this._levelsCount = value;
        return value;
    }

    public int getLevelsCount()
    {
        return this._levelsCount;
    }


    private ArrayList<XmlaHierarchyLevel> _levels;
    public ArrayList<XmlaHierarchyLevel> setLevels(ArrayList<XmlaHierarchyLevel> value)
    {
        this._levels = value;
        return value;
    }

    public ArrayList<XmlaHierarchyLevel> getLevels()
    {
        return this._levels;
    }


    public XmlaHierarchyColumn()
    {
    }

    public String getHierarchyName()
    {
        return this.getSourceElement() == null ? null : this.getSourceElement().getUniqueName();
    }

    public XmlaHierarchyColumn(HashMap json)
    {
        super(json);
        if(JsonUtility.containsKey(json, "SourceElement"))
        {
            HashMap eJson = NativeDataLayerUtility.getJsonObject(json.get("SourceElement"));
            // The type tag selects the concrete element class: for example "XmlaSetType" yields an
            // XmlaSet, and a tag matching none of the four branches leaves the source element
            // null.
            String instanceType = JsonUtility.loadString(eJson, "_type");
            if(instanceType.equals("XmlaDimensionType"))
            {
                this.setSourceElement(new XmlaDimension(eJson));
            }
            else if(instanceType.equals("XmlaHierarchyType"))
            {
                this.setSourceElement(new XmlaHierarchy(eJson));
            }
            else if(instanceType.equals("XmlaHierarchyLevelType"))
            {
                this.setSourceElement(new XmlaHierarchyLevel(eJson));
            }
            else if(instanceType.equals("XmlaSetType"))
            {
                this.setSourceElement(new XmlaSet(eJson));
            }
        }
        // Read unconditionally, unlike SourceElement and Levels, which are only set when their
        // keys are present.
        this.setIsDrillUpEnabled(JsonUtility.loadBool(json, "IsDrillUpEnabled"));
        this.setLevelsCount(JsonUtility.loadInt(json, "LevelsCount"));
        if(JsonUtility.containsKey(json, "Levels"))
        {
            ArrayList jsonLevels = NativeDataLayerUtility.getJsonList(json, "Levels");
            this.setLevels(new ArrayList<XmlaHierarchyLevel>());
            int len = jsonLevels.size();
            for (int i = 0; i < len; i++)
            {
                this.getLevels().add(new XmlaHierarchyLevel(NativeDataLayerUtility.getJsonObject(jsonLevels.get(i))));
            }
        }
    }

    public XmlaHierarchyColumn(XmlaHierarchyColumn other)
    {
        super(other);
        if(other.getSourceElement() != null)
        {
            // Source element and levels go through clone and cloneLevelsList instead of direct
            // assignment; when the other column has none, the field stays null here.
            this.setSourceElement((XmlaDimensionElement)other.getSourceElement().clone());
        }
        this.setIsDrillUpEnabled(other.getIsDrillUpEnabled());
        this.setLevelsCount(other.getLevelsCount());
        if(other.getLevels() != null)
        {
            this.setLevels(DashboardModelUtils.cloneLevelsList(other.getLevels()));
        }
    }

    public DashboardSortingType getSorting()
    {
        // Columns without a source element report NONE instead of failing.
        return this.getSourceElement()==null?DashboardSortingType.NONE:this.getSourceElement().getSorting();
    }
    
    public HashMap toJson()
    {
        HashMap json = super.toJson();
        JsonUtility.saveJsonObject(json, "SourceElement", this.getSourceElement());
        json.put("IsDrillUpEnabled", this.getIsDrillUpEnabled());
        json.put("LevelsCount", this.getLevelsCount());
        JsonUtility.saveContainer(json, "Levels", this.getLevels());
        return json;
    }

    /**
     * Returns the copy constructor's result so the clone keeps the XmlaHierarchyColumn type and
     * all its fields.
     */
    public TableColumn clone()
    {
        return new XmlaHierarchyColumn(this);
    }


}
