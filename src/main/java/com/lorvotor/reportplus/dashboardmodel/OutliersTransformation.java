/*
 * A post transformation for outliers that has no settings of its own. Copying and JSON loading
 * defer entirely to the base class, and toJson writes only the class type tag.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class OutliersTransformation extends PostTransformation implements IDashboardModelObject {
    public OutliersTransformation() {
    }

    public OutliersTransformation(OutliersTransformation other) {
        super(other);
    }

    public OutliersTransformation(HashMap json) {
        super(json);
    }

    public Object clone() {
        return new OutliersTransformation(this);
    }

    /**
     * Builds a fresh map without calling the base class, so nothing from the base transformation
     * is saved by this method.
     */
    public HashMap toJson() {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        return json;
    }


}
