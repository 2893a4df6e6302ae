/*
 * Describes a choropleth map's data: location columns held as the inherited labels, one measure in
 * the inherited single value, and an optional map color dimension stored here. getSections,
 * getAllColumns, getIsEmpty and loadFromColumns build their results from scratch instead of
 * extending the base result, so the map exposes only the location, single value and map color
 * sections. Add, insert and remove handle the map color section here and pass every other section
 * to the base class. The JSON constructor and toJson mirror each other on MapColor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ChoroplethMapVisualizationDataSpec extends SingleValueLabelsVisualizationDataSpec implements IDashboardModelObject
{

    /**
     * Optional single dimension that stays null until set; it is replaced rather than appended to.
     */
    private DimensionColumnSpec _mapColor;
    
    public DimensionColumnSpec setMapColor(DimensionColumnSpec value)
    {
        _mapColor = value;
        return value;
    }
    public DimensionColumnSpec getMapColor()
    {
        return _mapColor;
    }


    public ChoroplethMapVisualizationDataSpec()    
    {
        super();
        

    }




    public ChoroplethMapVisualizationDataSpec(ChoroplethMapVisualizationDataSpec other)    
    {
        super(other);

    
        // A null map color stays null in the copy, because cloneObject returns null for null.
        this.setMapColor((DimensionColumnSpec)CloneUtils.cloneObject(other.getMapColor()));
 
    }


    public ChoroplethMapVisualizationDataSpec(HashMap json)
    {
        super(json);

    
        // MapColor is only read when the key is present; otherwise the field keeps its null
        // default.
        if (com.lorvotor.reportplus.datalayer.JsonUtility.containsKey(json, "MapColor")) this.setMapColor(new com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec(NativeDataLayerUtility.<HashMap>getJsonObject(json.get("MapColor"))));
    }


    public Object clone()
    {
        return new ChoroplethMapVisualizationDataSpec(this);
    }

    public HashMap toJson()
    {
        HashMap json = new HashMap();

        
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        

        JsonUtility.saveOptionalInt(json, "AdHocFields", this.getAdHocFields());

        JsonUtility.saveInt(json, "FormatVersion", this.getFormatVersion());

        JsonUtility.saveContainer(json, "AdHocExpandedElements", this.getAdHocExpandedElements());

        JsonUtility.saveContainer(json, "Rows", this.getRows());

        // The measure is written under "Value" and the location columns under "Rows", next to the
        // inherited fields.
        JsonUtility.saveContainer(json, "Value", this.getValue());

        JsonUtility.saveJsonObject(json, "MapColor", this.getMapColor());

        return json;
    }


    @Override
    public boolean getIsEmpty()
    {
        // The base check is not used: the spec is empty unless exactly one measure is visible and
        // there is at least one row. For example, one visible measure with zero rows gives true,
        // and two visible measures also give true.
        return getVisibleMeasureCount(getValue()) != 1 || getRows().size() == 0;
    }

    @Override
    public ArrayList getSections(DataSpec dataSpec, VisualizationSettings settings)
    {
        ArrayList list = new ArrayList();
        // The location section is marked string-only and receives the spec's tabular flag; the
        // other two sections pass false in that position.
        VisualizationEditorSectionInfo locationSectionInfo = new VisualizationEditorSectionInfo(locationSection, 1, false, dataSpec.getIsTabular(), false, true, dataSpec.getIsXmla());
        locationSectionInfo.setIsStringOnly(true);
        list.add(locationSectionInfo);
        list.add(new VisualizationEditorSectionInfo(singleValueSection, 1, true, false, false, false, dataSpec.getIsXmla()));
        list.add(new VisualizationEditorSectionInfo(mapColorSection, 1, false, false, false, true, dataSpec.getIsXmla()));
        return list;
    }

    @Override
    public void addColumn(String section, BaseColumnSpec column)
    {
        if (section.equals(mapColorSection))
        {
            setMapColor((DimensionColumnSpec)column);
        }
        else
        {
            super.addColumn(section, column);
        }
    }

    @Override
    public void insertColumn(String section, int position, BaseColumnSpec column)
    {
        if (section.equals(mapColorSection))
        {
            // Map color is a single column, so position is ignored and the existing one is
            // replaced.
            setMapColor((DimensionColumnSpec)column);
        }
        else
        {
            super.insertColumn(section, position, column);
        }
    }

    @Override
    public int removeColumn(String section, String identifier)
    {
        if (section.equals(mapColorSection))
        {
            // The identifier is not compared: 0 means a map color was cleared, and -1 means none
            // was set.
            int index = getMapColor() == null ? -1 : 0;
            setMapColor(null);
            return index;
        }
        else
        {
            return super.removeColumn(section, identifier);
        }
    }

    @Override
    public ArrayList getAllColumns()
    {
        // Built from scratch in location, value, map color order; the map color is passed to
        // addDimensionColumn even when it is null.
        ArrayList list = new ArrayList();
        addDimensionColumns(list, getLabels(), locationSection);
        addMeasureColumns(list, getValue(), singleValueSection);
        addDimensionColumn(list, getMapColor(), mapColorSection);
        return list;
    }

    @Override
    protected ArrayList loadFromColumns(ArrayList columns)
    {
        // Columns from the rows, label and location sections are all gathered into the location
        // section, in that order, before the map color and the single numeric value are filled.
        // Each call works on the list the previous one returned.
        columns = addSectionColumns(locationSection, columns, VisualizationDataSpec.rowsSection);
        columns = addSectionColumns(locationSection, columns, VisualizationDataSpec.labelSection);
        columns = addSectionColumns(locationSection, columns, VisualizationDataSpec.locationSection);
        columns = addSectionColumns(mapColorSection, columns, mapColorSection, 1);
        columns = addNumericColumns(singleValueSection, columns, 1);
        return columns;
    }
}
