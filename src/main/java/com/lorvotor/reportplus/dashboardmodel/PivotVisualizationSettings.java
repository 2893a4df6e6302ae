/*
 * A grid settings type with no state of its own. Every constructor only runs the matching
 * superclass constructor, and clone keeps the pivot type. toJson writes the inherited grid
 * properties under this class's type tag.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class PivotVisualizationSettings extends GridVisualizationSettings implements IDashboardModelObject {
    public PivotVisualizationSettings() {
        super();

    }

    public PivotVisualizationSettings(PivotVisualizationSettings other) {
        super(other);

    }

    public PivotVisualizationSettings(HashMap json) {
        super(json);

    }

    public Object clone() {
        return new PivotVisualizationSettings(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();

        // Because the tag comes from the runtime class, the saved JSON names the pivot type, not
        // the grid type.
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "VisualizationType", getVisualizationType());
        JsonUtility.saveBool(json, "HideGrandTotals", getHideGrandTotals());
        // The font size is converted through DashboardEnumSerialization before saving, instead of
        // being stored as the enum itself.
        JsonUtility.saveObject(json, "FontSize", DashboardEnumSerialization.writeFontSizeType(getFontSize()));
        JsonUtility.saveJsonObject(json, "Style", getStyle());
        JsonUtility.saveContainer(json, "VisualizationColumns", getVisualizationColumns());

        return json;
    }

}
